package com.galviria.webviewapp;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.galviria.webviewapp.player.ThreadWorker;

/**
 * Opened by a video link: shows a loading dialog while ThreadWorker looks the link's video up.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Dialog loadingDialog = new Dialog(this);
        loadingDialog.setContentView(new ProgressBar(this));
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        String url = getIntent().getDataString();
        new ThreadWorker().execute(url, this, loadingDialog);
    }
}
