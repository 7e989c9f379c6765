/*
 * Shows one screen that either plays a video stream with a Cookie request header or, when the
 * intent flags an error, prints the error's name and content instead.
 */
package com.galviria.webviewapp.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.VideoView;

import com.galviria.webviewapp.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Started by ThreadWorker.showPlayer: plays videoURL with its cookie, or shows the error that the
 * lookup ended in.
 */
public class PlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        Intent intent = getIntent();
        // The error flag defaults to false, so an intent without it is treated as a playback
        // request.
        if (intent.getBooleanExtra("is_Error", false)) {
            TextView errorText = findViewById(R.id.error_text);
            errorText.setText(intent.getStringExtra("error_name") + ": " + intent.getStringExtra("error_content"));
            // Returning here leaves the video view without a URI, so nothing plays on the error
            // path.
            return;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", intent.getStringExtra("cookie"));
        VideoView videoView = findViewById(R.id.video_view);
        videoView.setVideoURI(Uri.parse(intent.getStringExtra("videoURL")), headers);
        videoView.start();
    }
}
