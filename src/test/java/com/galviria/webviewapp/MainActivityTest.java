/*
 * Runs whole link openings through OpenLink against a HostStub on port 8765. The HostStub is
 * created before each test and stopped after it, so every test starts with an empty store. Each
 * test either seeds a code with store or leaves it unknown, then checks what the chooser offers,
 * what PlayerActivityTest.screen reports, or the latest toast. The expected qualities and URLs
 * follow from HostStub's itag table and from its Drive answer, which offers itags 22 and 18.
 */
package com.galviria.webviewapp;

import static com.galviria.webviewapp.OpenLink.button;
import static com.galviria.webviewapp.OpenLink.chooser;
import static com.galviria.webviewapp.OpenLink.open;
import static com.galviria.webviewapp.OpenLink.player;
import static com.galviria.webviewapp.OpenLink.qualities;
import static com.galviria.webviewapp.player.PlayerActivityTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.HostStub;

/** Opens links against the host and Drive stand-in, on the port that host_name gives. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * OpenLink.open taps this link with the test's video code appended, so its port must match the
     * one passed to HostStub.
     */
    static final String WATCH = "http://localhost:8765/watch?video_code=";
    HostStub host;

    @Before
    public void startHost() throws IOException {
        host = new HostStub(8765);
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** Stores a video on the host with the form that ThreadWorker posts after asking Drive. */
    static void store(String videoCode, String fmtStreamMap, String setCookies) throws IOException {
        // HostStub.set reads these three fields. video_links is a url-encoded info string and must
        // carry status=ok, or nothing is stored. video_cookies holds Set-Cookie lines joined by
        // ##.
        MultipartBody form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("video_code", videoCode)
                .addFormDataPart("video_links", "status=ok&fmt_stream_map=" + URLEncoder.encode(fmtStreamMap, "UTF-8"))
                .addFormDataPart("video_cookies", setCookies)
                .build();
        Request request = new Request.Builder().url("http://localhost:8765/gdrive_video/set/").post(form).build();
        // The reply is closed unread: HostStub puts the code into its store before it answers.
        new OkHttpClient().newCall(request).execute().close();
    }

    @Test
    public void storedCodeOffersItsQualitiesAndPlaysTheTappedOne() throws Exception {
        // In HostStub, itag 37 maps to 1080p and itag 59 maps to 480p. Only the text before each
        // cookie's first ';' is kept, so the stored cookie becomes "a=1; b=2".
        store("two", "37|http://cdn/two/37,59|http://cdn/two/59", "a=1; Path=/##b=2; HttpOnly##");
        MainActivity main = open(WATCH + "two");
        assertEquals(Arrays.asList("1080p", "480p"), qualities(chooser()));
        button(chooser(), "480p").performClick();
        assertEquals("Player plays http://cdn/two/59 with Cookie: a=1; b=2; text: ", screen(player(main)));
    }

    @Test
    public void storedCodeWithOneLinkPlaysItWithoutChooser() throws Exception {
        // With one stored quality, the test expects no chooser to be showing once the loading
        // dialog has closed.
        store("one", "22|http://cdn/one/22", "a=1##");
        MainActivity main = open(WATCH + "one");
        assertNull(chooser());
        assertEquals("Player plays http://cdn/one/22 with Cookie: a=1; text: ", screen(player(main)));
    }

    @Test
    public void unknownCodeIsFetchedFromDriveStoredAndOffered() throws Exception {
        // Nothing is stored, so the host answers with a token, and the Drive info yields itags 22
        // and 18, which map to 720p and 360p.
        open(WATCH + "new");
        assertEquals(Arrays.asList("720p", "360p"), qualities(chooser()));
    }

    @Test
    public void linkWithoutCodeShowsInvalidError() throws Exception {
        // The link has no video_code parameter, so HostStub.get answers invalid.
        MainActivity main = open("http://localhost:8765/watch");
        assertEquals("Player plays nothing; text: err_get_from_db_4: Video Code Invalid", screen(player(main)));
    }

    @Test
    public void noHostShowsConnectionError() throws Exception {
        // The host is stopped before the open, so the lookup request fails. Only the error-name
        // prefix is checked, because the rest of the text comes from the failed connection.
        host.stop();
        MainActivity main = open(WATCH + "abc");
        assertTrue(screen(player(main)).startsWith("Player plays nothing; text: err_get_from_db_1: "));
    }

    @Test
    public void storedCodeWithoutCookieToastsAndPlaysNothing() throws Exception {
        // An empty video_cookies field stores an empty cookie string. The test expects an "Error"
        // toast and no started PlayerActivity.
        store("nocookie", "22|http://cdn/nocookie/22", "");
        MainActivity main = open(WATCH + "nocookie");
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        assertNull(player(main));
    }

    @Test
    public void cancelClosesTheChooser() throws Exception {
        // The unknown code gives a two-quality chooser, so a dialog is showing when cancel is
        // clicked.
        open(WATCH + "new");
        Dialog chooser = chooser();
        chooser.findViewById(R.id.button_cancel).performClick();
        assertFalse(chooser.isShowing());
    }
}
