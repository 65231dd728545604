/*
 * Plays a rerun stream whose address it asks the server for, full screen, with an overlay of
 * playback controls driven by remote keys and touch. onCreate binds the views, shows the overlay
 * and calls loadStreamUrl. That fetches XML in the background, takes the clear_url from it and
 * hands it to setVideoUrl; onVideoPrepared then starts playback and a refresh thread. A single
 * hideTimer is replaced on each key press, list selection or control click, and hides the overlay
 * 5 seconds after the last one. Next and previous report the position, ask the series check
 * endpoint, and on "yes" fetch the stream again with episodeNumber and resumePosition changed.
 */
package com.melvizo.tvapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.uplay.v3.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RerunPlayerActivity2 extends Activity {
    /**
     * Owns playback. Its listeners are attached again for each new stream in setVideoUrl.
     */
    VideoViewCustom videoView;
    SubtitleView subtitles;

    ListView audioList;
    ListView subList;
    ListView qualityList;

    TextView timeText;
    TextView qualityLabel;
    TextView audioLabel;
    TextView subLabel;
    TextView titleText;
    TextView aspectText;

    ImageButton rewindButton;
    ImageButton forwardButton;
    ImageButton playButton;
    ImageButton nextButton;
    ImageButton prevButton;

    RelativeLayout overlayLayout;

    SeekBar seekBar;

    /**
     * Null until the first setVideoUrl call. While true, the refresh thread started in
     * onVideoPrepared keeps looping.
     */
    Boolean prepared;
    /**
     * Created first by the showControls call in onCreate. Every later cancel relies on that call
     * having run, so it must come before any key or selection can arrive.
     */
    CountDownTimer hideTimer;

    /**
     * Replaced in onCreate by the EPISODE extra. Next and previous parse it as a whole number, so
     * it must then hold digits.
     */
    String episodeNumber = "auto";

    /**
     * Milliseconds to seek to once a stream is prepared. 0 plays from the start; next and previous
     * set it to 1.
     */
    Integer resumePosition = 0;

    /**
     * Written by the background fetch in loadStreamUrl and read by its onPostExecute on the main
     * thread.
     */
    String responseBody = "";
    Boolean paused = false;
    Boolean controlsVisible = false;

    /**
     * Runs when the stream ends and closes the player without reporting the position.
     */
    private void finishOnCompletion(MediaPlayer player) {
        finish();
    }

    /**
     * Returning true tells MediaPlayer the error is handled, so the completion listener is not
     * called as well.
     */
    private boolean onVideoError(MediaPlayer player, int what, int extra) {
        Toast.makeText(getApplicationContext(), "Can't play this video", Toast.LENGTH_LONG).show();
        finish();
        return true;
    }

    /**
     * Adds one to episodeNumber (the EPISODE extra, or the episode last checked) as it stands when
     * this runs, then fetches the stream again.
     */
    private void goNextEpisode() {
        // Before the refetch, so onVideoPrepared seeks to 1 ms instead of skipping its seek.
        resumePosition = 1;
        episodeNumber = String.valueOf(Integer.valueOf(episodeNumber) + 1);
        loadStreamUrl();
    }

    private void playUrl(String url) {
        setVideoUrl(url);
    }

    /**
     * The request URL is built only from the LASTCHANNEL and start_time extras, the api_url
     * resource and the session id. Plain execute runs it on the serial executor, and onPostExecute
     * starts playback on the main thread.
     */
    private void loadStreamUrl() {
        final String[] result = new String[1];
        class AsyncSeries extends AsyncTask<Void, Void, String> {
            @Override
            protected String doInBackground(Void... voids) {
                String channelCode = getIntent().getStringExtra("LASTCHANNEL");
                String url = getResources().getString(R.string.api_url) + "tv/ch/play/?rerun=1&start_time=" + getIntent().getStringExtra("start_time") + "&duration=10800&q=auto&c=" + channelCode + "&user_loggedsession=" + HomeActivity.sessionId;
                result[0] = new XmlApiClient().fetchXml(url);
                Log.e("result", "result---" + result[0]);
                // Kept in the field because onPostExecute reads responseBody, not its response
                // parameter.
                responseBody = result[0];
                return result[0];
            }

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);
                // Set on every fetch, including those made by next and previous, from the
                // title_name_tha extra.
                titleText.setText(getIntent().getStringExtra("title_name_tha"));
                // Takes the first <clear_url>…</clear_url> in the response. The match is
                // non-greedy and "." does not cross line breaks, so the URL must sit on one line.
                // If there is no match (an error answer or a failed request), the player says so
                // and closes.
                Pattern clearUrlPattern = Pattern.compile("<clear_url>(.+?)</clear_url>");
                Matcher matcher = clearUrlPattern.matcher(responseBody);
                if (!matcher.find()) {
                    Toast.makeText(getApplicationContext(), "Can't play this video", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                String streamUrl = matcher.group(1);
                Log.e("furl", streamUrl);
                playUrl(streamUrl);
            }
        }
        new AsyncSeries().execute();
    }

    private void goPrevEpisode() {
        // Mirrors goNextEpisode. With episodeNumber "4", the refetch runs with "3".
        resumePosition = 1;
        episodeNumber = String.valueOf(Integer.valueOf(episodeNumber) - 1);
        loadStreamUrl();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setVideoUrl(String url) {
        // Setting a new URI replaces the current stream.
        videoView.setVideoURI(Uri.parse(url));
        // The refresh loop of the old stream exits on its next pass, before onVideoPrepared sets
        // the flag again for the new one.
        prepared = false;
        videoView.setOnPreparedListener(player -> onVideoPrepared(player));
        videoView.setOnCompletionListener(player -> finishOnCompletion(player));
        videoView.setOnErrorListener((player, what, extra) -> onVideoError(player, what, extra));
    }

    /**
     * Reached from handleKeyNavigation when Back is pressed on the seek bar. With the overlay
     * hidden, it reports the position and closes the player. With the overlay shown, it closes the
     * first open list in the order quality, subtitles, audio and returns focus to that list's
     * label. If no list is open, it hides the overlay.
     */
    private void handleBack() {
        if (overlayLayout.getVisibility() != RelativeLayout.VISIBLE) {
            saveLastPosition(String.valueOf(videoView.getCurrentPosition()));
            finish();
        } else {
            if (qualityList.getVisibility() == RelativeLayout.VISIBLE) {
                qualityList.setVisibility(ListView.GONE);
                qualityLabel.requestFocus();
            } else if (subList.getVisibility() == RelativeLayout.VISIBLE) {
                subList.setVisibility(ListView.GONE);
                subLabel.requestFocus();
            } else if (audioList.getVisibility() == RelativeLayout.VISIBLE) {
                audioList.setVisibility(ListView.GONE);
                audioLabel.requestFocus();
            } else {
                hideAllLists();
            }
        }
    }

    /**
     * Reports the playback position (milliseconds, as text) in the background. Items flagged
     * is_xxx go to the xxx listener, and everything else goes to the vod listener. Series
     * additionally report season, current episode and position to the series listener.
     */
    private void saveLastPosition(final String position) {
        // Read on the calling thread. The background task also reads getIntent for is_xxx, TYPE
        // and SEASON.
        final String code = getIntent().getStringExtra("CODE");
        final AsyncTask<String, Void, Object> videoSession = new AsyncTask<String, Void, Object> () {
            @Override
            protected Object doInBackground(String... strings) {
                XmlApiClient apiClient = new XmlApiClient();
                String url = getResources().getString(R.string.api_url) + "vod/listener/?movie_code=" + code + "&movie_lastposition=" + position + "&user_loggedsession=" + HomeActivity.sessionId;
                // Exactly one of the two listener URLs is requested. The vod URL built above is
                // reused only when is_xxx is false.
                String xml = apiClient.fetchXml(getIntent().getExtras().getBoolean("is_xxx", false) ?
                        getResources().getString(R.string.api_url) + "xxx/listener/?movie_code=" + code + "&movie_lastposition=" + position + "&user_loggedsession=" + HomeActivity.sessionId :
                        url);
                Log.e("XML", xml);
                // The TYPE extra is compared with equals, so it must be present. "serie" and
                // "series" are both accepted.
                if (getIntent().getStringExtra("TYPE").equals("serie") || getIntent().getStringExtra("TYPE").equals("series")) {
                    url = getResources().getString(R.string.api_url) + "series/listener/?serie_code=" + code + "&serie_season=" +
                            getIntent().getStringExtra("SEASON") + "&serie_episode=" + episodeNumber + "&episode_lastposition=" + position + "&user_loggedsession=" + HomeActivity.sessionId;
                    XmlApiClient apiClient2 = new XmlApiClient();
                    String xml2 = apiClient2.fetchXml(url);
                    Log.e("xmlurllistenerserie", xml2);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object obj) {
                super.onPostExecute(obj);
            }
        };

        videoSession.execute();
    }

    /**
     * serieEpisode is the episode number to ask about, for example "4" when episodeNumber is "3".
     * The one-element array carries the answer from the background thread to onPostExecute.
     */
    private void checkNextEpisode(final String serieEpisode) {
        final String[] result = new String[1];
        class AsyncSeries extends AsyncTask<RerunPlayerActivity2, Void, RerunPlayerActivity2> {
            @Override
            protected RerunPlayerActivity2 doInBackground(RerunPlayerActivity2... activity) {
                XmlApiClient apiClient = new XmlApiClient();
                String usecode = getIntent().getStringExtra("CODE");
                String xmlurl = getResources().getString(R.string.api_url) + "series/get/episodes/check/?serie_code=" + usecode + "&season=" + getIntent().getStringExtra("SEASON") + "&episode=" + serieEpisode;
                Log.e("xmlurl", xmlurl);
                String xml = apiClient.fetchXml(xmlurl);
                Log.e("xml", xml);
                Document doc = null;
                try {
                    // A DOMException leaves doc null, which leaves result[0] null and closes the
                    // player in onPostExecute.
                    doc = apiClient.parseXml(xml);
                } catch (DOMException e) {

                }
                if (doc != null) {
                    Element e = null;
                    NodeList nl = doc.getElementsByTagName("ep_valid");
                    // If several ep_valid elements come back, the ep_result of the last one wins.
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        e = (Element) nl.item(i);
                        result[0] = apiClient.getValue(e, "ep_result");
                    }
                }
                return null;
            }

            /**
             * The server answer decides what happens next. "yes" plays the following episode, and
             * "no" closes the player. Any other value is taken as the next episode number to
             * check, and episodeNumber moves to the one just checked. result[0] stays null if no
             * ep_valid element came back (an error answer or a failed request); the player then
             * says so and closes.
             */
            @Override
            protected void onPostExecute(RerunPlayerActivity2 activity) {
                super.onPostExecute(activity);
                if (result[0] == null) {
                    Toast.makeText(getApplicationContext(), "Can't play this video", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                Log.e("pinresult", result[0]);
                if (result[0].equals("yes")) {
                    // Example: episodeNumber "3", so "4" was checked. On "yes", goNextEpisode
                    // moves episodeNumber to "4" and refetches.
                    goNextEpisode();
                } else if (result[0].equals("no")) {
                    finish();
                } else {
                    episodeNumber = serieEpisode;
                    checkNextEpisode(result[0]);
                }
            }
        }
        // Runs on the thread pool, so it does not queue behind the position report that
        // playNextEpisode has just started on the serial executor.
        new AsyncSeries().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this);
    }

    /**
     * Same request and parsing as checkNextEpisode. Only the answer handling steps backwards.
     */
    private void checkPrevEpisode(final String serieEpisode) {
        final String[] result = new String[1];
        class AsyncSeries extends AsyncTask<RerunPlayerActivity2, Void, RerunPlayerActivity2> {
            @Override
            protected RerunPlayerActivity2 doInBackground(RerunPlayerActivity2... activity) {
                XmlApiClient apiClient = new XmlApiClient();
                String usecode = getIntent().getStringExtra("CODE");
                String xmlurl = getResources().getString(R.string.api_url) + "series/get/episodes/check/?serie_code=" + usecode + "&season=" + getIntent().getStringExtra("SEASON") + "&episode=" + serieEpisode;
                Log.e("xmlurl", xmlurl);
                String xml = apiClient.fetchXml(xmlurl);
                Document doc = null;
                try {
                    doc = apiClient.parseXml(xml);
                } catch (DOMException e) {

                }
                if (doc != null) {
                    Element e = null;
                    NodeList nl = doc.getElementsByTagName("ep_valid");
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        e = (Element) nl.item(i);
                        result[0] = apiClient.getValue(e, "ep_result");
                    }
                }
                return null;
            }

            /**
             * Same decision as checkNextEpisode, stepping backwards. "yes" plays the previous
             * episode, "no" closes the player, and any other value is checked next as an episode
             * number. No ep_valid element closes the player as checkNextEpisode does.
             */
            @Override
            protected void onPostExecute(RerunPlayerActivity2 activity) {
                super.onPostExecute(activity);
                if (result[0] == null) {
                    Toast.makeText(getApplicationContext(), "Can't play this video", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                if (result[0].equals("yes")) {
                    // Example: episodeNumber "4", so "3" was checked. On "yes", goPrevEpisode
                    // moves episodeNumber to "3" and refetches.
                    goPrevEpisode();
                } else if (result[0].equals("no")) {
                    finish();
                } else {
                    episodeNumber = serieEpisode;
                    checkPrevEpisode(result[0]);
                }
            }
        }
        new AsyncSeries().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this);
    }

    /**
     * Runs when hideTimer finishes. It closes any open list and the overlay, so the next Enter or
     * touch shows the overlay again.
     */
    private void hideControls() {
        hideTimer.cancel();
        if (qualityList.getVisibility() == RelativeLayout.VISIBLE) {
            qualityList.setVisibility(ListView.GONE);
        }
        if (subList.getVisibility() == RelativeLayout.VISIBLE) {
            subList.setVisibility(ListView.GONE);
        }
        if (audioList.getVisibility() == RelativeLayout.VISIBLE) {
            audioList.setVisibility(ListView.GONE);
        }
        overlayLayout.setVisibility(RelativeLayout.GONE);
        controlsVisible = false;
    }

    /**
     * Takes whole seconds. Hours wrap at 24: 3725 gives "1:02:05", and 90000 gives "1:00:00".
     */
    public static String formatTime(long seconds) {
        long sec = seconds % 60;
        long min = (seconds / 60) % 60;
        long hour = (seconds / 3600) % 24;
        return String.format("%d:%02d:%02d", hour, min, sec);
    }

    /**
     * Installed as the seek bar's key listener. It returns true for every key and action, so the
     * seek bar's own key handling never runs.
     */
    private boolean handleKeyNavigation(View view, int keyCode, KeyEvent event) {
        if (controlsVisible) {
            // Each key press while the overlay is shown pushes the hide back to 5 seconds from
            // now.
            hideTimer.cancel();

            // The tick interval equals the total, so onTick does nothing useful and only onFinish
            // matters.
            hideTimer = new CountDownTimer(5000, 5000) {
                public void onTick(long millisUntilFinished) {}

                public void onFinish() {
                    hideControls();
                }
            };
            hideTimer.start();
        }

        // Only the key press acts; its release would seek or go back a second time.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // Steps are 30000 ms. Going below 0 or past the duration is left to VideoView.seekTo.
            videoView.seekTo(videoView.getCurrentPosition() - 30000);
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            videoView.seekTo(videoView.getCurrentPosition() + 30000);
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            playButton.requestFocus();
        }
        // Back reaches here only while the seek bar has focus. Elsewhere, onBackPressed closes the
        // player without reporting the position.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
        }

        return true;
    }

    /**
     * Every touch on the video shows the overlay and restarts the hide timer. Returning true
     * consumes the touch.
     */
    private boolean onVideoTouch(View view, MotionEvent event) {
        showControls();
        return true;
    }

    private void onVideoPrepared(MediaPlayer player) {
        Log.e("fu","addTimedTextSource preparing a");
        subtitles.setPlayer(player);
        // Duration and progress are both in milliseconds, so seek bar positions can be passed
        // straight to seekTo.
        seekBar.setMax(videoView.getDuration());
        // Captured once per stream. The loop ends when the position reaches this value.
        final int duration = videoView.getDuration();

        // The refresh loop below runs only while this stays true. setVideoUrl resets it to false,
        // which ends the loop of the previous stream before a new one starts, and onDestroy does
        // so when the player is left.
        prepared = true;
        // Refreshes the time label and seek bar every half second while playing
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        do {
                            // Views may only be touched on the main thread, so the update is
                            // posted to timeText. One post is made each pass, even while paused.
                            timeText.post(new Runnable() {
                                @Override
                                public void run() {
                                    double currentTime = videoView.getCurrentPosition();
                                    double maxTime = duration;
                                    // Milliseconds are divided down to whole seconds for
                                    // formatTime, for example 65432 ms becomes "0:01:05".
                                    String tcurrent = formatTime((long) (currentTime / 1000));
                                    String tmax = formatTime((long) (maxTime / 1000));
                                    String date = tcurrent + "/" + tmax;
                                    timeText.setText(date);

                                    seekBar.setProgress(videoView.getCurrentPosition());
                                }
                            });
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } while (prepared && videoView.getCurrentPosition() < duration);
                    }
                }
        ).start();
        videoView.start();
        // Seeks only after start, and only when resumePosition is positive, so the first stream
        // plays from 0.
        if (resumePosition > 0) {
            videoView.seekTo(resumePosition);
        }
    }
    /**
     * Shows the overlay, moves focus to the play button and starts a fresh 5-second hide timer.
     * The old timer is cancelled only when the overlay was already marked visible.
     */
    public void showControls()
    {
        if (controlsVisible) {
            hideTimer.cancel();
        }
        overlayLayout.setVisibility(RelativeLayout.VISIBLE);
        playButton.requestFocus();

        hideTimer = new CountDownTimer(5000, 5000) {
            public void onTick(long millisUntilFinished) {}

            public void onFinish() {
                hideControls();
            }
        };
        hideTimer.start();

        controlsVisible = true;
    }

    /**
     * Same as showControls except that focus stays where it is. The buttons call this so the
     * button just pressed keeps focus.
     */
    public void resetControlsTimer()
    {
        if (controlsVisible) {
            hideTimer.cancel();
        }
        overlayLayout.setVisibility(RelativeLayout.VISIBLE);

        hideTimer = new CountDownTimer(5000, 5000) {
            public void onTick(long millisUntilFinished) {}

            public void onFinish() {
                hideControls();
            }
        };
        hideTimer.start();

        controlsVisible = true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Fonts come from the Calligraphy wrapper. The configuration below is copied, not changed
        // in place.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());

        // Called after super.attachBaseContext, since getSharedPreferences needs the base context
        // to be set.
        SharedPreferences preferences = getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE);
        // The saved screen_scale overrides the display density for every resource this activity
        // loads. 240 is used when none is saved.
        configuration.densityDpi = preferences.getInt("screen_scale", 240);
        applyOverrideConfiguration(configuration);
    }

    public void btnFfClick(View view) {
        resetControlsTimer();
        videoView.seekTo(videoView.getCurrentPosition() + 30000);
    }

    public void btnFrClick(View view) {
        resetControlsTimer();
        videoView.seekTo(videoView.getCurrentPosition() - 30000);
    }

    public void btnNextClick(View view) {
        resetControlsTimer();
        playNextEpisode();
    }

    public void btnPlayClick(View view) {
        resetControlsTimer();
        // paused starts false, so the first press pauses. The icon then shows play, the action of
        // the next press.
        if (paused == false)
        {
            paused = true;
            playButton.setImageDrawable(getResources().getDrawable(R.drawable.play));
            videoView.pause();
        } else {
            paused = false;
            playButton.setImageDrawable(getResources().getDrawable(R.drawable.pause));
            videoView.start();
        }
    }

    public void btnPrevClick(View view) {
        resetControlsTimer();
        playPrevEpisode();
    }
    public void btnSubSizeMinusClick(View view) {
        // Steps the subtitle size by 2 units either way. No lower or upper bound is enforced here.
        subtitles.setTextSize(subtitles.getTextSize() - 2);
    }

    public void btnSubSizePlusClick(View view) {
        subtitles.setTextSize(subtitles.getTextSize() + 2);
    }

    /**
     * Same steps as hideControls. handleBack calls it when the overlay is shown and no list is
     * open.
     */
    public void hideAllLists()
    {
        hideTimer.cancel();
        if (qualityList.getVisibility() == RelativeLayout.VISIBLE) {
            qualityList.setVisibility(ListView.GONE);
        }
        if (subList.getVisibility() == RelativeLayout.VISIBLE) {
            subList.setVisibility(ListView.GONE);
        }
        if (audioList.getVisibility() == RelativeLayout.VISIBLE) {
            audioList.setVisibility(ListView.GONE);
        }
        overlayLayout.setVisibility(RelativeLayout.GONE);
        controlsVisible = false;
    }

    public void playNextEpisode()
    {
        // The position is reported before the check, even for items that are not series.
        saveLastPosition(String.valueOf(videoView.getCurrentPosition()));
        // For any other TYPE, only the position report happens.
        if (getIntent().getStringExtra("TYPE").equals("serie") || getIntent().getStringExtra("TYPE").equals("series")) {
            checkNextEpisode(String.valueOf(Integer.valueOf(episodeNumber) + 1));
        }
    }
    public void playPrevEpisode()
    {
        saveLastPosition(String.valueOf(videoView.getCurrentPosition()));
        if (getIntent().getStringExtra("TYPE").equals("serie") || getIntent().getStringExtra("TYPE").equals("series")) {
            // Stops at episode "1", so no check for episode 0 is made.
            if (!episodeNumber.equals("1")) {
                checkPrevEpisode(String.valueOf(Integer.valueOf(episodeNumber) - 1));
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Closes the player without the position report that handleBack makes.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Ends the refresh loop, which would otherwise keep posting updates after the player is
        // closed.
        prepared = false;
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the app-wide default font, taken from the font string resource under fonts/.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/" + getResources().getString(R.string.font))
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decorView = getWindow().getDecorView();
        // Sticky immersive mode hides the status and navigation bars. The layout flags let content
        // draw under them without jumping when they reappear.
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

        // Must come before the findViewById calls below, which would otherwise return null.
        setContentView(R.layout.activity_rerun_player2);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        videoView = findViewById(R.id.videoView);
        subtitles = findViewById(R.id.subs_box);

        audioList = findViewById(R.id.listView2);
        subList = findViewById(R.id.listView3);
        qualityList = findViewById(R.id.listView4);

        seekBar = findViewById(R.id.seekBar);

        timeText = findViewById(R.id.textView11);
        qualityLabel = findViewById(R.id.textView5);
        audioLabel = findViewById(R.id.textView7);
        subLabel = findViewById(R.id.textView10);
        titleText = findViewById(R.id.textView4);
        aspectText = findViewById(R.id.textView9);

        LinearLayout aLayout = findViewById(R.id.alayout);
        overlayLayout = findViewById(R.id.overlay);
        RelativeLayout b1Layout = findViewById(R.id.b1);
        RelativeLayout b2Layout = findViewById(R.id.b2);
        RelativeLayout b3Layout = findViewById(R.id.b3);
        RelativeLayout b4Layout = findViewById(R.id.b4);

        rewindButton = findViewById(R.id.imageButton1);
        forwardButton = findViewById(R.id.imageButton2);
        playButton = findViewById(R.id.imageButton3);
        nextButton = findViewById(R.id.imageButton4);
        prevButton = findViewById(R.id.imageButton5);

        // Moving through a list's rows restarts the 5-second hide timer, so the overlay stays up
        // while the user browses. The audio and subtitle lists below do the same.
        qualityList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                hideTimer.cancel();

                hideTimer = new CountDownTimer(5000, ( 5000 )) {
                    public void onTick(long millisUntilFinished) {}

                    public void onFinish() {
                        hideControls();
                    }
                };
                hideTimer.start();
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        audioList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                hideTimer.cancel();

                hideTimer = new CountDownTimer(5000, ( 5000 )) {
                    public void onTick(long millisUntilFinished) {}

                    public void onFinish() {
                        hideControls();
                    }
                };
                hideTimer.start();
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        subList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                hideTimer.cancel();

                hideTimer = new CountDownTimer(5000, ( 5000 )) {
                    public void onTick(long millisUntilFinished) {}

                    public void onFinish() {
                        hideControls();
                    }
                };
                hideTimer.start();
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // A focused button is fully opaque and the others are half transparent, which marks the
        // remote's focus. The same rule is applied to all five buttons.
        rewindButton.setOnFocusChangeListener((view, b)->{
            if (b){
                view.setAlpha(1.0f);
            }else{
                view.setAlpha(0.5f);
            }
        });
        forwardButton.setOnFocusChangeListener((view, b)->{
            if (b){
                view.setAlpha(1.0f);
            }else{
                view.setAlpha(0.5f);
            }
        });
        playButton.setOnFocusChangeListener((view, b)->{
            if (b){
                view.setAlpha(1.0f);
            }else{
                view.setAlpha(0.5f);
            }
        });
        nextButton.setOnFocusChangeListener((view, b)->{
            if (b){
                view.setAlpha(1.0f);
            }else{
                view.setAlpha(0.5f);
            }
        });
        prevButton.setOnFocusChangeListener((view, b)->{
            if (b){
                view.setAlpha(1.0f);
            }else{
                view.setAlpha(0.5f);
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // When the user releases the seek bar, we go to that position
                videoView.seekTo(seekBar.getProgress());
            }
        });

        seekBar.setOnKeyListener((view, keyCode, event)->{
            return handleKeyNavigation(view, keyCode, event);
        });
        videoView.setOnTouchListener((view, event)->onVideoTouch(view, event));

        // Must run before loadStreamUrl and before any input, because it creates the first
        // hideTimer.
        showControls();

        // Overwrites the "auto" default. If the extra is absent, episodeNumber becomes null.
        episodeNumber = getIntent().getStringExtra("EPISODE");
        loadStreamUrl();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With the overlay hidden, Enter or the centre key only brings it back and is consumed. It
        // does not also press the focused button.
        if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                && overlayLayout.getVisibility() != RelativeLayout.VISIBLE) {
            showControls();
            return true;
        }
        if (controlsVisible) {
            hideTimer.cancel();

            hideTimer = new CountDownTimer(5000, 5000) {
                public void onTick(long millisUntilFinished) {}

                public void onFinish() {
                    hideControls();
                }
            };
            hideTimer.start();
        }
        // Any other key still gets the default handling after the timer restart.
        return super.onKeyDown(keyCode, event);
    }

    public void txtAspectRatioClick(View view) {

        RelativeLayout layout = findViewById(R.id.videoWrapper);


        String aspectRatiomode = "";

        // The label text is the only state of the cycle AUTO → 16:9 → 4:3 → FIT → AUTO. All four
        // checks read the label before it changes, so at most one matches. Any other label text
        // leaves the mode "", which clears the label and keeps the full screen size.
        if (aspectText.getText().toString().equals("Aspect Ratio: AUTO")) {
            aspectRatiomode = "Aspect Ratio: 16:9";
        }
        if (aspectText.getText().toString().equals("Aspect Ratio: 16:9")) {
            aspectRatiomode = "Aspect Ratio: 4:3";
        }
        if (aspectText.getText().toString().equals("Aspect Ratio: 4:3")) {
            aspectRatiomode = "Aspect Ratio: FIT";
        }
        if (aspectText.getText().toString().equals("Aspect Ratio: FIT")) {
            aspectRatiomode = "Aspect Ratio: AUTO";
        }

        aspectText.setText(aspectRatiomode);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // Sizes are fractions of the display. On 1920×1080, 16:9 gives 1920×864, 4:3 gives
        // 1536×1080, FIT gives 1728×972, and AUTO keeps 1920×1080.
        switch (aspectRatiomode) {
            case "Aspect Ratio: AUTO":
                break;
            case "Aspect Ratio: 16:9":
                height = (int) (height*0.8);
                break;
            case "Aspect Ratio: 4:3":
                width = (int) (width*0.8);
                break;
            case "Aspect Ratio: FIT":
                width = (int) (width*0.9);
                height = (int) (height*0.9);
                break;
        }

        // Replaces the video view's layout params with a centred box of the chosen size.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        videoView.setLayoutParams(params);
        videoView.invalidate();
    }

    /**
     * Toggles the audio list. Opening it closes the other two lists, selects its first row and
     * gives it focus, so remote keys move within it. The quality and subtitle handlers below
     * follow the same pattern.
     */
    public void txtAudioClick(View view) {
        if (audioList.getVisibility() == RelativeLayout.VISIBLE) {
            audioList.setVisibility(ListView.GONE);
        } else {
            subList.setVisibility(ListView.GONE);
            qualityList.setVisibility(ListView.GONE);
            audioList.setVisibility(ListView.VISIBLE);
            audioList.setSelection(0);
            audioList.requestFocus();
        }

    }

    public void txtQualityClick(View view) {
        if (qualityList.getVisibility() == RelativeLayout.VISIBLE) {
            qualityList.setVisibility(ListView.GONE);
        } else {
            audioList.setVisibility(ListView.GONE);
            subList.setVisibility(ListView.GONE);
            qualityList.setVisibility(ListView.VISIBLE);
            qualityList.setSelection(0);
            qualityList.requestFocus();
        }
    }

    public void txtSubClick(View view) {
        if (subList.getVisibility() == RelativeLayout.VISIBLE) {
            subList.setVisibility(ListView.GONE);
        } else {
            audioList.setVisibility(ListView.GONE);
            qualityList.setVisibility(ListView.GONE);
            subList.setVisibility(ListView.VISIBLE);
            subList.setSelection(0);
            subList.requestFocus();
        }
    }
}
