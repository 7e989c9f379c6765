/*
 * Looks up playable stream links for a video code and then opens a player screen or a quality
 * picker. doInBackground reads the "video_code" query parameter from the given URL and calls
 * get_from_db, which blocks on HTTP calls. get_from_db fills cookie, token and VideoLinks, or
 * records a failure in is_Error, error_name and error_content. onPostExecute runs after the
 * background work ends: it dismisses the loading dialog passed in, then calls showPlayer("Error")
 * or playDialog. The picker buttons and showPlayer read the same VideoLinks and cookie fields.
 */
package com.galviria.webviewapp.player;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galviria.webviewapp.R;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects three params in this order: URL string, Context and Dialog. The Boolean result is always
 * true, so success or failure is carried only by is_Error.
 */
public class ThreadWorker extends AsyncTask<Object, Integer, Boolean> {
    Dialog loadingDialog;
    String video_code;
    Context _context;

    /**
     * Written during doInBackground and read in onPostExecute and showPlayer once the background
     * work has finished. Only the first failure is stored, because every error branch ends the
     * lookup.
     */
    Boolean is_Error = false;
    String error_name;
    String error_content;

    /**
     * Set only on the "token" branch. On the "ok" branch it stays null and is passed to the player
     * as null.
     */
    String token;
    String cookie;
    /**
     * Each row is {quality, url}. The initial 4x2 array holds only nulls and is replaced by an
     * array sized to the received list whenever a list is parsed.
     */
    String[][] VideoLinks = new String [4][2];


    /**
     * Assigned in playDialog; set_spacing dereferences all four, so it must run after those
     * lookups.
     */
    ImageView q_1080p;
    ImageView q_720p;
    ImageView q_480p;
    ImageView q_360p;
    ImageView button_cancel;

    @Override
    protected void onPreExecute() {
        // Things to be done before execution of long running operation. For
        // example showing ProgessDialog
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        // The casts throw ClassCastException if the caller passes the arguments in any other
        // order.
        String url = (String) params[0];
        _context = (Context) params[1];
        loadingDialog = (Dialog) params[2];
        Uri uri = Uri.parse(url);
        video_code = uri.getQueryParameter("video_code");
        get_from_db();
        // Returns true even when get_from_db recorded an error.
        return true;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Things to be done while execution of long running operation is in
        // progress. For example updating ProgessDialog
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // onPostExecute runs on the main thread, so the loading dialog is closed here before any
        // new dialog or activity appears.
        closeLoading();
        // On error, showPlayer skips the link lookup and starts PlayerActivity with an empty
        // videoURL plus the error fields.
        if(is_Error) showPlayer("Error");
        else playDialog();
    }

    /**
     * Makes up to three blocking calls and so must run off the main thread. First it asks the
     * backend for cached links. If the backend answers "token", it fetches video info from
     * drive_host with that bearer token. It then posts the raw reply and its cookies back to the
     * backend and parses the backend's answer. Each failure sets a distinct error_name and
     * returns.
     */
    public void get_from_db() {
        OkHttpClient client = new OkHttpClient();
        MediaType mediaType = MediaType.parse("application/json");
        Request request = new Request.Builder()
                .url(HttpUrl.get(_context.getString(R.string.host_name)+"/gdrive_video/get/").newBuilder().addQueryParameter("video_code", video_code).build())
                .get()
                .addHeader("Accept", "application/json")
                .addHeader("content-type", "application/json")
                .addHeader("cache-control", "no-cache")
                .build();

        try {
            Response response = client.newCall(request).execute();
            // A non-2xx reply is closed to release the connection without reading its body.
            if (!response.isSuccessful()) {
                response.close();
                is_Error = true;
                error_name = "err_get_from_db_2";
                error_content = "Request Not Successful";
                Log.e(error_name, error_content);
                return;
            } else {
                // string() reads the whole body into memory and closes it.
                String responseBody = response.body().string();
                try {
                    JSONObject mainJSON = new JSONObject(responseBody);
                    String status = mainJSON.getString("status");
                    // Three outcomes are handled: "ok" means links are ready, "token" means they
                    // must be fetched, and any other status is treated as an invalid code.
                    if (status.equals("ok")) {
                        // "data" is read as text and parsed again, so it may arrive either as a
                        // nested JSON object or as a JSON-encoded string.
                        String data = mainJSON.getString("data");
                        JSONObject video_info = new JSONObject(data);
                        cookie = video_info.getString("cookie");
                        JSONArray videos = video_info.getJSONArray("videos");
                        int video_count = videos.length();
                        // The array is sized to the received list. For example, two entries for
                        // 720p and 360p give {{"720p", url1}, {"360p", url2}}. An empty list gives
                        // a zero-row array.
                        VideoLinks = new String [video_count][2];

                        for(int i = 0; i < video_count; i++) {
                            JSONObject video = videos.getJSONObject(i);
                            String quality = video.getString("quality");
                            String url = video.getString("url");
                            VideoLinks[i][0]=quality;
                            VideoLinks[i][1]=url;
                        }
                    }
                    else if (status.equals("token")) {
                        // Get token
                        token = mainJSON.getString("token");

                        // Get Video link
                        OkHttpClient client2 = new OkHttpClient();
                        MediaType mediaType2 = MediaType.parse("application/json");
                        Request request2 = new Request.Builder()
                                .url(_context.getString(R.string.drive_host)+"/get_video_info?docid="+video_code)
                                .get()
                                .addHeader("Accept", "application/json")
                                .addHeader("content-type", "application/json")
                                .addHeader("cache-control", "no-cache")
                                .addHeader("Authorization", "Bearer " + token)
                                .build();

                        try {
                            Response response2 = client2.newCall(request2).execute();
                            if (!response2.isSuccessful()) {
                                response2.close();
                                is_Error = true;
                                error_name = "err_get_from_db_6";
                                error_content = "Request Not Successful";
                                Log.e(error_name, error_content);
                                return;
                            }
                            else {
                                String responseBody2 = response2.body().string();
                                // Joins every Set-Cookie value with a trailing "##". Two headers a
                                // and b give "a##b##", and no headers give an empty string.
                                String allSetCookies = "";

                                Headers linkHeaders = response2.headers();
                                // The loop variable shadows the cookie field, so the field is not
                                // changed here.
                                for (String cookie : linkHeaders.values("Set-Cookie")) {
                                    allSetCookies = allSetCookies + cookie + "##";
                                }

                                //Update Database
                                OkHttpClient client3 = new OkHttpClient();
                                // Sends the code, the unparsed info body and the joined cookies as
                                // form fields. The reply is expected in the same shape as the "ok"
                                // answer of the first request.
                                RequestBody body3 = new MultipartBody.Builder()
                                        .setType(MultipartBody.FORM)
                                        .addFormDataPart("video_code", video_code)
                                        .addFormDataPart("video_links", responseBody2)
                                        .addFormDataPart("video_cookies", allSetCookies)
                                        .build();
                                Request request3 = new Request.Builder()
                                        .url(_context.getString(R.string.host_name)+"/gdrive_video/set/")
                                        .post(body3)
                                        .addHeader("cache-control", "no-cache")
                                        .build();

                                try {
                                    Response response3 = client3.newCall(request3).execute();
                                    if (!response3.isSuccessful()) {
                                        response3.close();
                                        is_Error = true;
                                        error_name = "err_get_from_db_8";
                                        error_content = "Request Not Successful";
                                        Log.e(error_name, error_content);
                                        return;
                                    }
                                    else {
                                        String responseBody3 = response3.body().string();
                                        try {
                                            JSONObject mainJSON2 = new JSONObject(responseBody3);
                                            String status2 = mainJSON2.getString("status");
                                            // Parsed the same way as the first "ok" branch, so
                                            // VideoLinks and cookie end up filled from the
                                            // backend's answer on both paths.
                                            if (status2.equals("ok")) {
                                                String data2 = mainJSON2.getString("data");
                                                JSONObject video_info2 = new JSONObject(data2);
                                                cookie = video_info2.getString("cookie");
                                                JSONArray videos2 = video_info2.getJSONArray("videos");
                                                int video_count2 = videos2.length();
                                                VideoLinks = new String [video_count2][2];

                                                for(int i = 0; i < video_count2; i++) {
                                                    JSONObject video2 = videos2.getJSONObject(i);
                                                    String quality2 = video2.getString("quality");
                                                    String url2 = video2.getString("url");
                                                    VideoLinks[i][0]=quality2;
                                                    VideoLinks[i][1]=url2;
                                                }
                                            }
                                            else {
                                                // No return follows, but nothing else runs after
                                                // this branch, so the method ends with is_Error set.
                                                is_Error = true;
                                                error_name = "err_get_from_db_10";
                                                error_content = "Last thing is an error";
                                                Log.e(error_name, error_content);
                                            }
                                        } catch (JSONException e) {
                                            is_Error = true;
                                            error_name = "err_get_from_db_9";
                                            error_content = e.getMessage();
                                            Log.e(error_name, error_content);
                                            return;
                                        }
                                    }
                                } catch (IOException e) {
                                    is_Error = true;
                                    error_name = "err_get_from_db_7";
                                    error_content = e.getMessage();
                                    Log.e(error_name, error_content);
                                    return;
                                }
                            }
                        } catch (IOException e) {
                            is_Error = true;
                            error_name = "err_get_from_db_5";
                            error_content = e.getMessage();
                            Log.e(error_name, error_content);
                            return;
                        }
                    }
                    else {
                        is_Error = true;
                        error_name = "err_get_from_db_4";
                        error_content = "Video Code Invalid";
                        Log.e(error_name, error_content);
                        return;
                    }
                } catch (JSONException e) {
                    is_Error = true;
                    error_name = "err_get_from_db_3";
                    error_content = e.getMessage();
                    Log.e(error_name, error_content);
                    return;
                }
            }
        } catch (IOException e) {
            is_Error = true;
            error_name = "err_get_from_db_1";
            error_content = e.getMessage();
            Log.e(error_name, error_content);
            return;
        }
    }


    public void closeLoading() {
        // The dialog comes from params[2], so doInBackground must have run before this is called.
        loadingDialog.dismiss();
    }

    public void playDialog() {
        // Builds a full-screen, untitled dialog with a transparent background, anchored to the
        // bottom of the screen.
        final Dialog playDialog = new Dialog(_context, R.style.Theme_Dialog);
        playDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        playDialog.setCancelable(true);
        playDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        Window window = playDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        playDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        wlp.gravity = Gravity.BOTTOM;
        window.setAttributes(wlp);
        playDialog.setContentView(R.layout.dialog_play);

        // Each button passes a fixed label that must match the backend's quality string exactly,
        // since showPlayer compares with equals.
        q_1080p = playDialog.findViewById(R.id.q_1080p);
        q_1080p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlayer("1080p");
            }
        });
        q_720p = playDialog.findViewById(R.id.q_720p);
        q_720p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlayer("720p");
            }
        });
        q_480p = playDialog.findViewById(R.id.q_480p);
        q_480p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlayer("480p");
            }
        });
        q_360p = playDialog.findViewById(R.id.q_360p);
        q_360p.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPlayer("360p");
            }
        });

        button_cancel = playDialog.findViewById(R.id.button_cancel);
        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only dismisses the picker; no player is started.
                playDialog.dismiss();
            }
        });


        // Returns true for every key, so the dialog consumes all key events; only Back also
        // dismisses it.
        playDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK){
                    playDialog.dismiss();
                }
                return true;
            }
        });


        // With exactly one link the picker is skipped and that quality plays directly. With zero
        // rows the loop runs no times and the picker is shown without making any button visible.
        if(VideoLinks.length != 1){
            for(int i=0; i < VideoLinks.length; i++) {
                String quality = VideoLinks[i][0];
                // A quality outside these four labels leaves its row without a button, although it
                // still counts toward the length used for spacing.
                if(quality.equals("1080p")) q_1080p.setVisibility(View.VISIBLE);
                else if(quality.equals("720p")) q_720p.setVisibility(View.VISIBLE);
                else if(quality.equals("480p")) q_480p.setVisibility(View.VISIBLE);
                else if(quality.equals("360p")) q_360p.setVisibility(View.VISIBLE);
                // Called on each pass with the same length, so the result is the same as calling
                // it once.
                set_spacing(VideoLinks.length);
            }
            playDialog.show();
        }
        else showPlayer(VideoLinks[0][0]);
    }

    /**
     * Searches VideoLinks for the requested quality and starts PlayerActivity with the link,
     * cookie, token and error fields as extras.
     */
    public void showPlayer(String quality) {
        String video_url = "";
        if(!quality.equals("Error")) {
            // The search does not stop at the first match, so with duplicate qualities the last
            // matching row wins.
            for (int i = 0; i < VideoLinks.length; i++) {
                if (VideoLinks[i][0].equals(quality)) {
                    video_url = VideoLinks[i][1];
                }
            }
            // A quality without a link, or a missing cookie, shows a toast and returns without
            // starting the player. The "Error" path bypasses this check.
            if(video_url==null || video_url.isEmpty() || cookie==null || cookie.isEmpty()){
                Log.e("err_QUALITY", "Invalid Quality");
                Toast.makeText(_context, "Error", Toast.LENGTH_LONG).show();
                return;
            }
        }
        Intent player = new Intent(_context, PlayerActivity.class);
        player.putExtra("cookie",cookie);
        player.putExtra("videoURL",video_url);
        player.putExtra("is_Error",is_Error);
        player.putExtra("error_name",error_name);
        player.putExtra("error_content",error_content);
        player.putExtra("video_code",video_code);
        player.putExtra("token",token);

        _context.startActivity(player);
    }

    /**
     * Gives all four buttons one shared LayoutParams with width 0, so width comes from the weight.
     * For example, length 2 gives weight 0.5 and height 140, length 3 gives weight about 0.33 and
     * height 100, and 4 or more gives 0.25 and height 100. Heights are in pixels.
     */
    public void set_spacing(int length) {
        LinearLayout.LayoutParams params;
        Float weight = new Float(0.25);
        int height = 100;
        // The length-1 case is never reached from playDialog, which calls this only when the
        // length is not 1.
        if (length == 1) {
            weight = new Float(1.0);
            height = 150;
        }
        else if (length == 2) {
            weight = new Float(0.5);
            height = 140;
        }
        else if (length == 3) {
            weight = new Float(0.33333334f);
        }
        params = new LinearLayout.LayoutParams(0, height, weight);

        q_1080p.setLayoutParams(params);
        q_720p.setLayoutParams(params);
        q_480p.setLayoutParams(params);
        q_360p.setLayoutParams(params);
    }
}
