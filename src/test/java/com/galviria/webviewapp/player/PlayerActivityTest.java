/*
 * Robolectric tests that launch the player with chosen intent extras and compare a one-line
 * summary of its screen: the stream being played with its Cookie header, or nothing, followed by
 * the error text.
 */
package com.galviria.webviewapp.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import android.widget.VideoView;

import com.galviria.webviewapp.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /** What the player's screen shows: the stream it plays with its Cookie header, and its text. */
    public static String screen(PlayerActivity player) {
        VideoView video = player.findViewById(R.id.video_view);
        String playing = "nothing";
        // Only a started video counts as playing, and the error path never calls start, so its
        // summary reads "nothing".
        if (shadowOf(video).getCurrentVideoState() == ShadowVideoView.START) {
            // The URI and headers are read by reflection from the fields VideoView keeps them in.
            Map<String, String> headers = ReflectionHelpers.getField(video, "mHeaders");
            playing = ReflectionHelpers.getField(video, "mUri") + " with Cookie: " + headers.get("Cookie");
        }
        return "Player plays " + playing + "; text: " + ((TextView) player.findViewById(R.id.error_text)).getText();
    }

    static PlayerActivity start(Intent extras) {
        // The given extras are copied onto an explicit intent for PlayerActivity, so each test
        // lists only the extras it needs.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtras(extras);
        // setup() drives the activity through create, start and resume, so onCreate has run before
        // it is returned.
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    }

    @Test
    public void playsTheUrlWithItsCookie() {
        PlayerActivity player = start(new Intent().putExtra("is_Error", false)
                .putExtra("videoURL", "http://localhost:8765/videoplayback?itag=22").putExtra("cookie", "a=1; b=2"));
        // On success the error text stays empty, so the summary ends with "text: " and nothing
        // after it.
        assertEquals("Player plays http://localhost:8765/videoplayback?itag=22 with Cookie: a=1; b=2; text: ",
                screen(player));
    }

    @Test
    public void showsTheErrorAndPlaysNothing() {
        PlayerActivity player = start(new Intent().putExtra("is_Error", true)
                .putExtra("error_name", "err_get_from_db_1").putExtra("error_content", "Connection refused"));
        assertEquals("Player plays nothing; text: err_get_from_db_1: Connection refused", screen(player));
    }
}
