package com.galviria.webviewapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.galviria.webviewapp.player.PlayerActivity;
import com.galviria.webviewapp.player.PlayerActivityTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start, not a test: opens -Durl in the app as a tap on the link would, lets the
 * lookup finish and prints what the screen shows; -Dquality then taps that quality in the chooser.
 *   mvn -q test -Dtest=OpenLink -Durl='http://localhost:8765/watch?video_code=abc' [-Dquality=720p]
 */
@RunWith(RobolectricTestRunner.class)
public class OpenLink {
    static final String[] QUALITIES = {"1080p", "720p", "480p", "360p"};

    @Test
    public void openAndPrint() throws InterruptedException {
        MainActivity main = open(System.getProperty("url"));
        Dialog chooser = chooser();
        String quality = System.getProperty("quality");
        if (chooser != null && quality != null) {
            button(chooser, quality).performClick();
            chooser = null;
        }
        PlayerActivity player = player(main);
        if (player != null) System.out.println(PlayerActivityTest.screen(player));
        else if (chooser != null) System.out.println("Chooser offers " + qualities(chooser));
        else System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** Opens the link in the activity that the app's manifest gives it to, and waits for the lookup. */
    static MainActivity open(String url) throws InterruptedException {
        Intent tap = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo app = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(tap, 0);
        tap.setClassName(app.activityInfo.packageName, app.activityInfo.name);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Dialog loading = ShadowDialog.getShownDialogs().get(0);
        for (int wait = 0; wait < 500 && loading.isShowing(); wait++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return main;
    }

    /** The chooser, if it is showing. */
    static Dialog chooser() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest.isShowing() ? latest : null;
    }

    static View button(Dialog chooser, String quality) {
        return chooser.findViewById(chooser.getContext().getResources().getIdentifier("q_" + quality, "id", chooser.getContext().getPackageName()));
    }

    static List<String> qualities(Dialog chooser) {
        List<String> shown = new ArrayList<>();
        for (String quality : QUALITIES) {
            if (button(chooser, quality).getVisibility() == View.VISIBLE) shown.add(quality);
        }
        return shown;
    }

    /** The player that the activity started, if any. */
    static PlayerActivity player(Activity from) {
        Intent started = shadowOf(from).getNextStartedActivity();
        return started == null ? null : Robolectric.buildActivity(PlayerActivity.class, started).setup().get();
    }
}
