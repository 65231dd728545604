/*
 * Plays a rerun of a TV channel full-screen: onCreate builds the video view and its controller,
 * reads the channel code from the intent and calls startRerunPlayback, which asks the XML API on a
 * background thread for the stream address at the intent's start_time. The address lands in the
 * shared url field, which onPostExecute checks and setupVideoView parses, so the fetch has to
 * finish before the view is set up. When the player is prepared, the loader hides and playback
 * starts; on the app_public/tv path the controller's seek bar also gets the D-pad seek handler.
 */
package com.melvizo.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.uplay.v3.R;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RerunPlayerActivity extends Activity {

    VideoView videoView;
    ProgressBar progressBar;
    /**
     * Stream address written by the background fetch; it stays null when no channel element came
     * back, and onPostExecute treats that as a failed load.
     */
    String url;
    MediaController mediaController;

    private void playResolvedUrl(String resolvedUrl) {
        setupVideoView();
    }
    // D-pad left/right seeks 30 seconds back/forward
    private boolean onSeekKey(View view, int keyCode, KeyEvent event) {
        // Only the key press seeks; its release would seek a second time.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        // Example: at 95,000 ms, left seeks to 65,000 ms and right seeks to 125,000 ms.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) videoView.seekTo(videoView.getCurrentPosition() - 30000);
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) videoView.seekTo(videoView.getCurrentPosition() + 30000);
        // Returning false leaves the key unconsumed, so the seek bar's own key handling still runs
        // after the seek.
        return false;
    }
    private void onVideoPrepared(MediaPlayer mediaPlayer) {
        // The controller's progress bar has no public id constant, so its id is looked up by name
        // in the android package.
        int progId = this.getResources().getIdentifier("mediacontroller_progress", "id", "android");
        SeekBar progress = this.mediaController.findViewById(progId);
        if (MainActivity.publicAppPath.equals("app_public/tv")) {
            // On this path the seek bar gets a listener whose callbacks do nothing, and D-pad
            // presses on it go through onSeekKey.
            progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            progress.setOnKeyListener(this::onSeekKey);
        }
        // Runs once the stream is ready: the loader shown by startRerunPlayback is hidden and
        // playback begins.
        progressBar.setVisibility(View.GONE);
        videoView.start();
    }
    private boolean onVideoError(MediaPlayer mp, int what, int extra) {
        Toast.makeText(getApplicationContext(), "Can't load stream", Toast.LENGTH_LONG).show();
        // Returning false lets VideoView go on with its own error handling after the toast.
        return false;
    }
    private void startRerunPlayback(String ch_code, String quality) {
        // Stops any stream still playing before the new request, and lastChannelCode records the
        // channel for HomeActivity.
        videoView.stopPlayback();
        HomeActivity.lastChannelCode = ch_code;
        progressBar.setVisibility(View.VISIBLE);
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                XmlApiClient apiClient = new XmlApiClient();

                String start_time = getIntent().getStringExtra("start_time");
                // Requests a 10800-second (three-hour) window from the intent's start_time, at the
                // given quality, for this channel and the HomeActivity session.
                String results = apiClient.fetchXml(getResources().getString(R.string.api_url) + "tv/ch/play/?rerun=1&start_time=" + start_time + "&duration=10800&q=" + quality + "&c=" + ch_code + "&user_loggedsession=" + HomeActivity.sessionId);
                Log.e("XML", results);
                Document document = null;
                try {
                    // A DOMException leaves document null, so the loop below is skipped and url
                    // stays null.
                    document = apiClient.parseXml(results);
                } catch (DOMException e) {
                }
                if (document != null) {
                    NodeList nList = document.getElementsByTagName("channel");
                    // With several channel elements, the clear_url of the last one is kept.
                    for (int i = 0; i < nList.getLength(); i++) {
                        Element channel = (Element) nList.item(i);
                        String linkCode = apiClient.getValue(channel, "clear_url");
                        url = linkCode;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // If the response had no channel element (an error answer or a failed request),
                // url is still null here: there is no stream, so the player says so and closes.
                if (url == null) {
                    Toast.makeText(getApplicationContext(), "Can't load stream", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                Log.e("url", url);
                playResolvedUrl(url);
            }
        };
        // Channel codes containing "xxx-" open PinActivity when privateMode is "no", and no stream
        // is fetched on that path.
        if (ch_code.contains("xxx-")) {
            if (HomeActivity.privateMode.equals("no")) {
                Intent intent = new Intent(this, PinActivity.class);
                intent.putExtra("from", "tv");
                startActivity(intent);
            } else {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
            }
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        }
    }
    private void setupVideoView() {
        // Only reached after the fetch has set url; the stream itself opens later, and
        // onVideoPrepared starts it.
        Uri uri = Uri.parse(this.url);
        this.videoView.setVideoURI(uri);
        this.videoView.setOnPreparedListener(this::onVideoPrepared);
        this.videoView.setOnErrorListener(this::onVideoError);
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        // Copies the current configuration and replaces its density with the stored screen_scale
        // value, or 240 dpi when none is stored.
        Configuration overrideConfiguration = new Configuration(newBase.getResources().getConfiguration());
        // Placed after super.attachBaseContext, because reading preferences needs the base context
        // to be attached.
        SharedPreferences prefs = getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE);
        int densityDpi = prefs.getInt("screen_scale", 240);
        overrideConfiguration.densityDpi = densityDpi;
        applyOverrideConfiguration(overrideConfiguration);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/" + getResources().getString(R.string.font)).setFontAttrId(R.attr.fontPath).build());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_rerun_player);
        this.videoView = findViewById(R.id.videoView);
        this.progressBar = findViewById(R.id.loader);
        // Passing false leaves out the controller's fast-forward and rewind buttons.
        this.mediaController = new MediaController(this, false);
        this.mediaController.setAnchorView(this.videoView);
        this.videoView.setMediaController(this.mediaController);
        getIntent();
        String ch_code = getIntent().getStringExtra("LASTCHANNEL");
        // The quality is always "auto" here, so it is the value sent in the request's q parameter.
        String quality = "auto";
        startRerunPlayback(ch_code, quality);
    }
}
