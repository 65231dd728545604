/*
 * Plays one movie, VIP title or series episode as an HLS stream with ExoPlayer, on a full-screen
 * screen driven by a remote. onCreate wires the views and calls loadStreamData, which asks the API
 * for the stream on a background thread. It then picks the stream URL, labels and the audio,
 * subtitle and quality choices out of the XML with regular expressions, and calls startPlayback.
 * startPlayback builds a new player and starts a 60-second timer that reports the position through
 * saveLastPosition. Choosing another audio track, quality or burned-in subtitle stores the
 * position in lastPosition, releases the player and runs loadStreamData again, so player is null
 * between a release and the next response. The control overlay hides itself through a 10-second
 * CountDownTimer that interactions restart, and a finished series episode asks the server for the
 * next one.
 */
package com.melvizo.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerView;
import com.uplay.v3.R;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Reads its input from intent extras. TYPE is dereferenced without a null check in onCreate, so it
 * must be present; CODE names the title, and series playback also reads SEASON, EPISODE and
 * EPISODE_ID. TYPE "vod" hides the previous and next buttons, "tvr" and any ISRERUN extra hide the
 * action layout, and "serie" and "series" are treated alike throughout.
 */
public class VodPlayer2 extends Activity {

    /**
     * Null before the first stream arrives and after every releasePlayer; each startPlayback
     * assigns a new instance.
     */
    private ExoPlayer player;
    PlayerView playerView;

    DefaultTimeBar progressBar;
    /**
     * Sent as the res parameter of the play request; it is "pref" until a row of the quality list
     * is chosen, then that row's text.
     */
    String quality="pref";
    /**
     * Written by the load task on its background thread and read again in onPostExecute, which
     * runs on the main thread after doInBackground returns.
     */
    String responseXml = "";
    RelativeLayout controlOverlay;
    LinearLayout actionLayout;
    TextView qualityLabel;
    ListView qualityList;
    ListView audioList;
    ListView subtitleList;
    ImageButton prevButton,rewindButton,playButton,forwardButton,nextButton;
    TextView titleText;
    TextView aspectLabel;
    TextView audioLabel;
    ProgressBar bufferLoader;
    Timer positionTimer;
    /**
     * Tells showControls and revealOverlay whether a hide timer is already running that must be
     * cancelled before a new one starts.
     */
    Boolean controlsVisible = false;
    /**
     * Mirrors the play/pause toggle; the play button and the media keys flip it together with
     * playWhenReady and the button icon.
     */
    Boolean paused = false;
    /**
     * Each restartHideTimer stores a fresh CountDownTimer here. It stays null until the first
     * showControls in onCreate, and several listeners cancel it without a null check, so that call
     * must come first.
     */
    private CountDownTimer hideControlsTimer;
    /**
     * Position in milliseconds to seek to when the next player starts. While it is 0 the lastpos
     * value of the next stream response is taken. Audio, quality and subtitle reloads store the
     * current position, and episode changes set it to 1, so the saved position of the new episode
     * is not used.
     */
    Integer lastPosition = 0;
    /**
     * Row of the chosen audio language, so the audio list reopens on it.
     */
    int audioIndex = 0;
    TextView subtitleLabel;
    SubtitleView subtitleView;
    /**
     * It is "na" until a subtitle row is picked in this activity; the srt and off handlers use
     * that value to reload the stream only on the first choice.
     */
    String subtitleUrl = "na";
    String subtitleLangCode;
    /**
     * Sent as vod_sound; it is "pref" until a row of the audio list is picked, then the matching
     * code from the response's audio list.
     */
    String audioCode = "pref";
    /**
     * It is "auto" for movies. For series it holds the episode number from the EPISODE extra,
     * which next and previous step by one with Integer.valueOf, so there it must be numeric.
     */
    String episode = "auto";
    /**
     * For series this id, not CODE, is sent as vod_content_id. It comes first from EPISODE_ID and
     * later from each episode check.
     */
    String episodeId = "auto";
    /**
     * Each parse handler shows its toast and finishes only while this is false, and every handler
     * sets it, so only the first failure is announced. Nothing resets it, so it stays set through
     * later reloads too.
     */
    public boolean errorReported = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its fonts to everything this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        // Copies the current configuration and overrides densityDpi with the stored "screen_scale"
        // value, or 240 when unset. All dp sizes scale by it: at 240 one dp is 240/160 = 1.5
        // pixels, and at 320 it is 2.
        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        SharedPreferences settings = this.getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE);
        int scaleScreen = settings.getInt("screen_scale", 240);
        configuration.densityDpi = scaleScreen;
        applyOverrideConfiguration(configuration);
    }

    /**
     * Runs once per activity. It builds the screen, hooks every listener, shows the controls and
     * starts the first stream load. The listeners are wired before loadStreamData because its
     * response arrives later on the main thread and fills the lists they manage.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the default font from the font string resource before setContentView inflates the
        // layout, so the inflated text views pick it up.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/"+getResources().getString(R.string.font))
                .setFontAttrId(R.attr.fontPath)
                .build());

        ((MelviZo) getApplication()).init();
        // requestWindowFeature has to come before setContentView; Android rejects it once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Hides the status and navigation bars. showControls later drops the two hide flags while
        // the overlay is up, and hideControls puts them back.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        setContentView(R.layout.activity_vod_player2);
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        progressBar = findViewById(R.id.exo_progress);
        playerView = findViewById(R.id.videoView);
        subtitleView = findViewById(R.id.subs_box);
        audioList = findViewById(R.id.listView2);
        subtitleList = findViewById(R.id.listView3);
        qualityList = findViewById(R.id.listView4);
        qualityLabel = findViewById(R.id.textView5);
        audioLabel = findViewById(R.id.textView7);
        subtitleLabel = findViewById(R.id.textView10);
        titleText = findViewById(R.id.textView4) ;
        aspectLabel  = findViewById(R.id.textView9);
        bufferLoader = findViewById(R.id.bufferLoader);
        actionLayout = findViewById(R.id.alayout);
        controlOverlay = findViewById(R.id.overlay);
        RelativeLayout b1 = findViewById(R.id.b1);
        RelativeLayout b2 = findViewById(R.id.b2);
        RelativeLayout b3 = findViewById(R.id.b3);
        RelativeLayout b4 = findViewById(R.id.b4);

        prevButton = findViewById(R.id.imageButton1);
        rewindButton = findViewById(R.id.imageButton2);
        playButton = findViewById(R.id.imageButton3);
        forwardButton = findViewById(R.id.imageButton4);
        nextButton = findViewById(R.id.imageButton5);
        // A click on the overlay follows the same steps as handleBackPress. With the overlay
        // hidden it saves the position, releases the player and closes. With the overlay shown it
        // closes the first open list in the order quality, subtitle, audio, or hides the overlay
        // when no list is open.
        controlOverlay.setOnClickListener(view -> {
            if (controlOverlay.getVisibility()!=View.VISIBLE) {
                String progress = String.valueOf(player.getCurrentPosition());
                if (positionTimer!=null) {
                    positionTimer.cancel();
                }
                saveLastPosition(progress);
                releasePlayer();
                finish();
            }
            else {
                // Closing a list hands focus back to its label. The timer is cancelled here and
                // restarted below, so the overlay gets a full 10 seconds again.
                if (qualityList.getVisibility() == View.VISIBLE) {
                    qualityList.setVisibility(View.GONE);
                    qualityLabel.requestFocus();
                    if (hideControlsTimer != null)
                        hideControlsTimer.cancel();

                } else if (subtitleList.getVisibility() == View.VISIBLE) {
                    subtitleList.setVisibility(View.GONE);
                    subtitleLabel.requestFocus();
                    if (hideControlsTimer != null)
                        hideControlsTimer.cancel();

                } else if (audioList.getVisibility() == View.VISIBLE) {

                    audioList.setVisibility(View.GONE);
                    audioLabel.requestFocus();
                    if (hideControlsTimer != null)
                        hideControlsTimer.cancel();

                } else {
                    // The return skips the restart below, so no new timer is left to call
                    // hideControls again.
                    hideOverlay();
                    return;
                }
                restartHideTimer();
            }
        });

        // TYPE "tvr" hides the action layout and any other type shows it; the ISRERUN check below
        // then hides it whatever the type.
        if (getIntent().getStringExtra("TYPE").equals("tvr")) {
            actionLayout.setVisibility(View.GONE);
        } else {
            actionLayout.setVisibility(View.VISIBLE);
        }
        if (getIntent().getStringExtra("ISRERUN")!=null) {
            actionLayout.setVisibility(View.GONE);

        }

        // Focus on the seek bar brightens it and restarts the 10-second hide timer; losing focus
        // dims it to 60 % opacity.
        progressBar.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                progressBar.setAlpha(1.0f);
                hideControlsTimer.cancel();
                restartHideTimer();
            } else {
                progressBar.setAlpha(0.6f);
            }
        });

        // Moving the selection inside any of the three lists counts as activity and restarts the
        // hide timer, so scrolling through a list keeps the overlay up.
        qualityList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                hideControlsTimer.cancel();
                restartHideTimer();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        audioList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                hideControlsTimer.cancel();
                restartHideTimer();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        subtitleList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                hideControlsTimer.cancel();
                restartHideTimer();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Each transport button is fully opaque while focused and half transparent otherwise,
        // which marks the focused one for a remote user.
        prevButton.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                prevButton.setAlpha(1.0f);
            } else {
                prevButton.setAlpha(0.5f);
            }
        });


        rewindButton.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                rewindButton.setAlpha(1.0f);
            } else {
                rewindButton.setAlpha(0.5f);
            }
        });

        playButton.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                playButton.setAlpha(1.0f);
            } else {
                playButton.setAlpha(0.5f);
            }
        });

        forwardButton.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                forwardButton.setAlpha(1.0f);
            } else {
                forwardButton.setAlpha(0.5f);
            }
        });

        nextButton.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                nextButton.setAlpha(1.0f);
            } else {
                nextButton.setAlpha(0.5f);
            }
        });

        // Stays visible until the player reports STATE_READY.
        bufferLoader.setVisibility(View.VISIBLE);

        // Any touch on the video shows the controls; returning true consumes the event.
        playerView.setOnTouchListener((view, motionEvent) -> {

            showControls();

            return true;
        });

        // Previous and next step between episodes, so movies (TYPE "vod") hide both.
        if (getIntent().getStringExtra("TYPE").equals("vod")) {
            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
        }
        // This first showControls creates the first hide timer, which the later cancel calls rely
        // on.
        showControls();
        // The episode fields have to be set before loadStreamData, because the series play URL is
        // built from episodeId.
        if (!getIntent().getStringExtra("TYPE").equals("vod")) {
            episode =  getIntent().getStringExtra("EPISODE");
            episodeId = getIntent().getStringExtra("EPISODE_ID");
        }
        // Starts the request that ends in startPlayback.
        loadStreamData();
    }

    @Override
    protected void onDestroy() {
        // The save timer would otherwise keep reading the released player every 60 s.
        if (positionTimer!=null) {
            positionTimer.cancel();
        }
        if (hideControlsTimer != null)
            hideControlsTimer.cancel();
        // releasePlayer does nothing when the player was already released, for example at
        // STATE_ENDED or during a pending reload.
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Builds a new player for url and attaches it to the video view and the subtitle view. Every
     * reload path calls releasePlayer before loadStreamData, so the previous player is gone before
     * this runs.
     */
    private void startPlayback(String url) {

        player = new SimpleExoPlayer.Builder(this).setTrackSelector(new DefaultTrackSelector()).build();
        playerView.setPlayer(player);
        subtitleView.setPlayer(player);
        // Data source factory used for every request of the stream, with a user agent derived from
        // "exo-demo".
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "exo-demo"));

        // The URL is always played as HLS; no other media source type is built here.
        HlsMediaSource videoSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url));
        player.prepare(videoSource);
        player.setPlayWhenReady(true);
        // Seeks to lastPosition and starts the 60-second report timer, after prepare has given the
        // new player its source.
        startPositionTimer();
        playerView.setUseController(true);
        showControls();

        player.addListener(new Player.EventListener() {
            @Override
            public void onSeekProcessed() {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            // Maps player states to the loader and the controls. Buffering shows both, ready hides
            // the loader, and idle shows the controls without the loader.
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                switch (playbackState) {
                    // At the end the timer is stopped and the player released first, so no tick
                    // reads a finished player. Series then look for the next episode, and every
                    // other type closes the screen.
                    case Player.STATE_ENDED:
                        bufferLoader.setVisibility(View.GONE);
                        if (positionTimer!=null)
                            positionTimer.cancel();
                        releasePlayer();
                        if (getIntent().getStringExtra("TYPE").equals("serie")||getIntent().getStringExtra("TYPE").equals("series")) {
                           nextEpisode();
                        }
                        else {
                            finish();
                        }
                        break;
                    case Player.STATE_IDLE:
                        showControls();
                        bufferLoader.setVisibility(View.GONE);
                        break;
                    case Player.STATE_BUFFERING:
                        bufferLoader.setVisibility(View.VISIBLE);
                        showControls();
                        break;
                    case Player.STATE_READY:
                        bufferLoader.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean b) {

            }

            // A playback error moves ExoPlayer to STATE_IDLE, which the state handler above
            // answers by showing the controls.
            @Override
            public void onPlayerError(ExoPlaybackException exception) {

            }
            @Override
            public void onRepeatModeChanged(int i) {}

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}

        });
    }

    /**
     * Every key release restarts the 10-second hide timer. D-pad moves set the controller timeout
     * to 0, which makes PlayerView keep its controller up until it is hidden. BACK runs
     * handleBackPress, and the media keys drive pause and play. Enter or center shows a hidden
     * overlay and reports the key as handled; other keys reset the controller timeout to 10
     * seconds while the overlay is up and go to the base class.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (hideControlsTimer != null)
            hideControlsTimer.cancel();
        restartHideTimer();

        // The up-arrow checks below repeat the same restart for each button and label that can
        // hold focus.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && prevButton.hasFocus()) {
            hideControlsTimer.cancel();
            restartHideTimer();
            playerView.setControllerShowTimeoutMs(0);

        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && rewindButton.hasFocus()) {
            hideControlsTimer.cancel();
            restartHideTimer();
            playerView.setControllerShowTimeoutMs(0);

        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && playButton.hasFocus()) {
            hideControlsTimer.cancel();
            restartHideTimer();
            playerView.setControllerShowTimeoutMs(0);

        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && forwardButton.hasFocus()) {
            hideControlsTimer.cancel();
            restartHideTimer();
            playerView.setControllerShowTimeoutMs(0);

        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && nextButton.hasFocus()) {
            hideControlsTimer.cancel();
            restartHideTimer();
            playerView.setControllerShowTimeoutMs(0);

        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && aspectLabel.hasFocus()) {
            hideControlsTimer.cancel();
            restartHideTimer();
            playerView.setControllerShowTimeoutMs(0);

        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && qualityLabel.hasFocus()) {
            hideControlsTimer.cancel();
            restartHideTimer();
            playerView.setControllerShowTimeoutMs(0);

        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            hideControlsTimer.cancel();
            restartHideTimer();
            playerView.setControllerShowTimeoutMs(0);
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            hideControlsTimer.cancel();
            restartHideTimer();
            playerView.setControllerShowTimeoutMs(0);
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            hideControlsTimer.cancel();
            restartHideTimer();
            playerView.setControllerShowTimeoutMs(0);
        }

        // Play/pause flips paused, the button icon and playWhenReady together. MEDIA_PLAY and
        // MEDIA_PAUSE below act only when they change the state, so pressing play twice does
        // nothing more.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (paused != true) {
                paused = true;
                playButton.setImageDrawable(getResources().getDrawable(R.drawable.play));
                player.setPlayWhenReady(false);
            }
            else {
                paused = false;
                playButton.setImageDrawable(getResources().getDrawable(R.drawable.pause));
                player.setPlayWhenReady(true);
            }
        }

        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY && paused == true) {
            paused = false;
            playButton.setImageDrawable(getResources().getDrawable(R.drawable.pause));
            player.setPlayWhenReady(true);
        }

        if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE && paused == false) {
            paused = true;
            playButton.setImageDrawable(getResources().getDrawable(R.drawable.play));
            player.setPlayWhenReady(false);
        }

        // Enter and center show a hidden overlay with the controller kept up, restart the hide
        // timer and return true.
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (controlOverlay.getVisibility() != View.VISIBLE) {
                showControls();
                playerView.setControllerShowTimeoutMs(0);
            }
        restartHideTimer();

        return true;
    } else {
            // For any other key, while the overlay is up, the controller goes back to a 10-second
            // timeout.
            if (controlsVisible)
                playerView.setControllerShowTimeoutMs(10000);
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Releases the player and nulls the field. The position tick, handleBackPress and a second
     * call all check that null, so repeated calls do nothing.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Seeks to lastPosition when it is positive, then replaces any earlier timer with one that
     * fires at once and every 60000 ms after that. The first tick therefore reports the position
     * reached just after the seek.
     */
    private void startPositionTimer() {
        if (lastPosition>0) {
            player.seekTo(lastPosition);
        }
        // Cancelling the old timer first keeps a single report loop running after a reload.
        if (positionTimer!=null) {
            positionTimer.cancel();
        }
        positionTimer = new Timer();
        try {
            positionTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Timer runs its task on its own background thread, and ExoPlayer expects
                    // calls from the thread it was built on, so the read is moved to the UI
                    // thread.
                    runOnUiThread(() -> {
                        // A tick that comes while a stream reloads, or after leaving, finds no player.
                        if (player == null) {
                            return;
                        }
                        String progress = String.valueOf(player.getCurrentPosition());
                        // A position of "0" is not sent, so a tick before playback moves cannot
                        // store 0 over the saved value. For example, after two minutes and five
                        // seconds the tick sends "125000".
                        if (!progress.equals("0")) {
                            saveLastPosition(progress);
                        }
                    });
                }
            }, 0, 60000);
        } catch (Exception exp) {
            // Any exception from scheduling shows a toast and closes the player screen.
            Toast.makeText(getApplicationContext(),"General Playback Error, try again later",Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Starts a new 10-second countdown with 1-second ticks that calls hideControls when it ends.
     * It does not cancel the timer it replaces, so callers cancel first when only one should run;
     * an older timer left running still fires hideControls.
     */
    public void restartHideTimer()  {
        hideControlsTimer = new CountDownTimer(10000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                Log.e("Timer",""+millisUntilFinished);

            }

            @Override
            public void onFinish() {
                 hideControls();
            }

        }.start();
    }

 /**
  * Closes any open list, hides the overlay, cancels the hide timer and restores the full-screen
  * flags; the body matches hideControls. hideControlsTimer must already exist, which the
  * showControls call in onCreate ensures.
  */
 public void hideOverlay() {
     hideControlsTimer.cancel();
     if (qualityList.getVisibility()==View.VISIBLE)
         qualityList.setVisibility(View.GONE);
     if (subtitleList.getVisibility()==View.VISIBLE)
         subtitleList.setVisibility(View.GONE);
     if (audioList.getVisibility()==View.VISIBLE)
         audioList.setVisibility(View.GONE);
     controlOverlay.setVisibility(View.GONE);
     controlsVisible = false;
     getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);


 }

 @Override
    public void onBackPressed() {
     handleBackPress();
 }

    /**
     * Back works in two stages. With the overlay hidden it stops the report timer, saves the
     * position when a player exists, releases the player and closes. With the overlay shown it
     * closes the first open list (quality, then subtitles, then audio) and restarts the hide
     * timer, or hides the overlay when no list is open.
     */
    private void handleBackPress() {
        if (controlOverlay.getVisibility()!=View.VISIBLE) {
            if (positionTimer!=null) {
                positionTimer.cancel();
            }
            // While a stream is still loading there is no player and no position to save.
            if (player != null)
                saveLastPosition(String.valueOf(player.getCurrentPosition()));
            releasePlayer();
            finish();
        }
        else {
            if (qualityList.getVisibility() == View.VISIBLE) {
                qualityList.setVisibility(View.GONE);
                qualityLabel.requestFocus();
                if (hideControlsTimer != null)
                    hideControlsTimer.cancel();

            } else if (subtitleList.getVisibility() == View.VISIBLE) {
                subtitleList.setVisibility(View.GONE);
                subtitleLabel.requestFocus();
                if (hideControlsTimer != null)
                    hideControlsTimer.cancel();

            } else if (audioList.getVisibility() == View.VISIBLE) {

                audioList.setVisibility(View.GONE);
                audioLabel.requestFocus();
                if (hideControlsTimer != null)
                    hideControlsTimer.cancel();

            } else {
                hideOverlay();
                return;
            }
            restartHideTimer();
        }
    }

    /**
     * Runs when the hide countdown ends. It closes any open list and the overlay, marks the
     * controls hidden and hides the system bars again.
     */
    private void hideControls() {
        hideControlsTimer.cancel();
        if (qualityList.getVisibility()==View.VISIBLE)
            qualityList.setVisibility(View.GONE);
        if (subtitleList.getVisibility()==View.VISIBLE)
            subtitleList.setVisibility(View.GONE);
        if (audioList.getVisibility()==View.VISIBLE)
            audioList.setVisibility(View.GONE);
        controlOverlay.setVisibility(View.GONE);
        controlsVisible = false;
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Shows ExoPlayer's own controller with a 10-second timeout and the custom overlay, moves
     * focus to the play button and starts a new hide timer. The old timer is cancelled only when
     * controlsVisible says one is running.
     */
    public void showControls() {
        playerView.showController();
        playerView.setControllerShowTimeoutMs(10000);
        if (controlsVisible)
            hideControlsTimer.cancel();
        controlOverlay.setVisibility(View.VISIBLE);
        playButton.requestFocus();
        restartHideTimer();
        controlsVisible = true;
        // Leaving out the two hide flags lets the status and navigation bars come back while the
        // controls are up, with the layout still full-screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Same as showControls, except that ExoPlayer's controller is left as it is; the transport
     * buttons call this so that a click keeps the overlay up.
     */
    public void revealOverlay() {
        if (controlsVisible)
            hideControlsTimer.cancel();
        controlOverlay.setVisibility(View.VISIBLE);
        playButton.requestFocus();
        restartHideTimer();
        controlsVisible = true;
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Reports progress, in milliseconds as text, to the listener endpoint for the TYPE on
     * AsyncTask's serial executor. "vod" and "vip" send movie_code and movie_lastposition on
     * different paths, and series add the season and the current episode. For TYPE "vod", CODE
     * "m1" and progress "125000", the path is
     * "vod/listener/?movie_code=m1&movie_lastposition=125000&user_loggedsession=" followed by
     * HomeActivity.sessionId.
     */
    private void saveLastPosition(String progress) {
        final String code = getIntent().getStringExtra("CODE");
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                String xml="";
                XmlApiClient client = new XmlApiClient();
                String pingUrl="";
                if (getIntent().getStringExtra("TYPE").equals("vod")) {
                    pingUrl = getResources().getString(R.string.api_url) + "vod/listener/?movie_code=" + code + "&movie_lastposition=" + progress + "&user_loggedsession=" + HomeActivity.sessionId;
                }
                if (getIntent().getStringExtra("TYPE").equals("vip")) {
                    pingUrl = getResources().getString(R.string.api_url) + "xxx/listener/?movie_code=" + code + "&movie_lastposition=" + progress + "&user_loggedsession=" + HomeActivity.sessionId;
                }
                // The episode field is read when the task runs, not when it was queued.
                if ((getIntent().getStringExtra("TYPE").equals("serie")||getIntent().getStringExtra("TYPE").equals("series"))) {
                    pingUrl = getResources().getString(R.string.api_url) + "series/listener/?serie_code=" + code + "&serie_season="+getIntent().getStringExtra("SEASON") +"&serie_episode="+episode+"&episode_lastposition="+progress+"&user_loggedsession=" + HomeActivity.sessionId;
                }
                xml = client.fetchXml(pingUrl); // getting Xml
                // The reply is only logged; nothing else reads it.
                Log.e("XML", xml);
                return null;
            }
            @Override
            protected void onPostExecute(Object result) {

                super.onPostExecute(result);

            }
        }.execute();
    }

    /**
     * Requests the play response for the current TYPE, audioCode and quality on a background
     * thread. On the main thread it then parses the response, fills the three choice lists and
     * starts playback. Each reload builds a new task, so the lists and labels always come from the
     * newest response.
     */
    private void loadStreamData() {
        final String[] result = {""};
        class LoadStreamTask extends AsyncTask<Void, Void, String> {
            @Override
            protected String doInBackground(Void... voids) {
                String URL;
                String code = getIntent().getStringExtra("CODE");
                switch(getIntent().getStringExtra("TYPE")) {
                    case "vod":
                        // Movies, VIP titles and series differ in vod_type, and series send
                        // episodeId instead of CODE as vod_content_id.
                        URL = getResources().getString(R.string.api_url)+"vod/play/?user_loggedsession="+ HomeActivity.sessionId+"&vod_type=movie&vod_content_id="+code+"&vod_sound="+audioCode+"&res="+quality;
                        break;

                    case "vip":
                        URL = getResources().getString(R.string.api_url)+"vod/play/?user_loggedsession="+ HomeActivity.sessionId+"&vod_type=xxx&vod_content_id="+code+"&vod_sound="+audioCode+"&res="+quality;
                        break;
                    case "series":
                        URL = getResources().getString(R.string.api_url)+"vod/play/?user_loggedsession="+ HomeActivity.sessionId+"&vod_type=series&vod_content_id="+episodeId+"&vod_sound="+audioCode+"&res="+quality;
                        break;

                    case  "serie":
                        URL = getResources().getString(R.string.api_url)+"vod/play/?user_loggedsession="+ HomeActivity.sessionId+"&vod_type=series&vod_content_id="+episodeId+"&vod_sound="+audioCode+"&res="+quality;
                        break;

                    default:
                        URL
                        = "";
                        break;


                }
                // The one-item array lets the body be stored and returned; responseXml keeps the
                // copy that onPostExecute parses.
                result[0] = new XmlApiClient().fetchXml(URL);
                Log.e("result","result---"+ result[0]);
                responseXml = result[0];
                return result[0];

            }

            @Override
            protected void onPostExecute(String result) {

                super.onPostExecute(result);
                // The user left while the stream was loading.
                if (isFinishing()) {
                    return;
                }


                final Pattern pattern;


                    // Every field below is taken with find() and group(1). The non-greedy "(.+?)"
                    // stops at the first closing tag, and because '.' does not match line breaks,
                    // a value split over lines does not match. When find() fails, group(1) throws
                    // IllegalStateException, which each block catches.
                    pattern = Pattern.compile("<has_package>(.+?)</has_package>");
                    Matcher matcher2 = pattern.matcher(responseXml);
                    matcher2.find();
                    try {
                        // A has_package value of "0" shows the no-package toast and finishes.
                        if (matcher2.group(1).equals("0")) {
                            Toast.makeText(getApplicationContext(),"You do not have a package for this content", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                    catch(IllegalStateException ex) {

                        // A response without has_package is taken as a failed session. The session
                        // is logged out, the detail and home screens held in static fields are
                        // finished along with this one, and MainActivity is started.
                        if (!errorReported) {
                            Toast.makeText(getApplicationContext(),"Error Session Failed , Please You Login Again.", Toast.LENGTH_LONG).show();
                            logout();
                            if (getIntent().getStringExtra("TYPE").equals("movie")) {
                                MovieDetails.activeInstance.finish();
                            }
                            else if (getIntent().getStringExtra("TYPE").equals("serie")) {
                                SerieDetails.currentActivity.finish();
                            }
                            HomeActivity.currentActivity.finish();

                            finish();

                            Intent i =  new Intent(getApplicationContext(), MainActivity.class);
                            startActivity(i);

                        }
                        errorReported = true;


                    }
                    // matcher1 takes the first url tag in the whole response, so the stream URL
                    // has to come before any subtitle entry's url.
                    Pattern pattern0 = Pattern.compile("<url>(.+?)</url>");
                    Matcher matcher1 = pattern0.matcher(responseXml);
                    matcher1.find();

                String streamUrl ="";
                    try {
                        // The URL comes escaped inside the XML. For example, "a?x=1&amp;y=2"
                        // becomes "a?x=1&y=2", and any CDATA wrapper is removed.
                        streamUrl = matcher1.group(1).replace("&amp;", "&");
                        streamUrl= streamUrl.replace("<![CDATA[","");
                        streamUrl= streamUrl.replace("]]>","");
                    }
                    catch(IllegalStateException ex) {
                        if (!errorReported) {
                            Toast.makeText(getApplicationContext(),"Video link Error", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                        errorReported = true;

                    }
                     final Pattern pattern3 = Pattern.compile("<audio>(.+?)</audio>");
                    Matcher matcher3 = pattern3.matcher(responseXml);
                    matcher3.find();
                    try {
                        // A single code, such as "en", hides the audio label; a list such as
                        // "en,fr" keeps it so that another track can be picked.
                        if (!matcher3.group(1).contains(",")) {
                            audioLabel.setVisibility(View.GONE);

                        }
                    }
                    catch(IllegalStateException ex) {

                        if (!errorReported) {
                            Toast.makeText(getApplicationContext(),"Multiple Audio Error", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                        errorReported = true;


                    }

                final Pattern pattern4 = Pattern.compile("<audio_selected>(.+?)</audio_selected>");
                Matcher matcher4 = pattern4.matcher(responseXml);
                matcher4.find();
                try {
                    String audio_selected = matcher4.group(1);
                    audioLabel.setText("Audio: "+audio_selected);
                }
                catch(IllegalStateException ex) {

                    if (!errorReported) {
                        Toast.makeText(getApplicationContext(),"Selected Audio Error", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    errorReported = true;


                }
                final Pattern pattern5 = Pattern.compile("<subs_selected>(.+?)</subs_selected>");
                Matcher matcher5 = pattern5.matcher(responseXml);
                matcher5.find();
                try {
                    String subs_selected = matcher5.group(1);
                    subtitleLabel.setText("Subs: "+subs_selected);
                }
                catch(IllegalStateException ex) {

                    if (!errorReported) {
                        Toast.makeText(getApplicationContext(),"Selected Subtitle Error", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    errorReported = true;


                }

                final Pattern pattern6 = Pattern.compile("<res_selected>(.+?)</res_selected>");
                Matcher matcher6 = pattern6.matcher(responseXml);
                matcher6.find();
                try {
                    String res_selected = matcher6.group(1);
                    qualityLabel.setText("Quality: "+res_selected);
                }
                catch(IllegalStateException ex) {

                    if (!errorReported) {
                        Toast.makeText(getApplicationContext(),"Selected Resolution Error", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    errorReported = true;


                }

                // The same audio tag is read again, now as the list of codes. Its order must match
                // audio_full, since row i shows name i and a click sends code i.
                final Pattern pattern7 = Pattern.compile("<audio>(.+?)</audio>");
                Matcher matcher7 = pattern7.matcher(responseXml);
                matcher7.find();
                String availableAudioCodes="";
                try {
                    availableAudioCodes = matcher7.group(1);
                }
                catch(IllegalStateException ex) {

                    if (!errorReported) {
                        Toast.makeText(getApplicationContext(),"Available Audio Code Error", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    errorReported = true;


                }
                // On a failed match the text stays empty, and "".split(",") still gives one blank
                // item.
                final String[] availableAudioLanguagesCodes = availableAudioCodes.split(",");
                final Pattern pattern8 = Pattern.compile("<audio_full>(.+?)</audio_full>");
                Matcher matcher8 = pattern8.matcher(responseXml);
                matcher8.find();
                String availableAudioLanguages= "";
                try {

                    availableAudioLanguages = matcher8.group(1);
                }
                catch(IllegalStateException ex) {
                    // A VIP response may lack audio_full without a toast, though errorReported is
                    // still set.
                    if (!getIntent().getStringExtra("TYPE").equals("vip")) {
                        if (!errorReported) {
                            Toast.makeText(getApplicationContext(),"Available Language Error", Toast.LENGTH_SHORT).show();
                            finish();
                         }
                    }
                    errorReported = true;

                     }
                final String[] availableAudioLanguagesArray = availableAudioLanguages.split(",");
                final List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();

                // Example: audio "en,fr" with audio_full "English,French" gives the rows English
                // and French, and clicking French sets audioCode to "fr".
                for (int i = 0; i < availableAudioLanguagesArray.length; i++) {
                    HashMap<String, String> hm = new HashMap<String, String>();
                    hm.put("audiocode", availableAudioLanguagesArray[i]);
                    aList.add(hm);
                }
                String[] from = {"audiocode"};
                int[] to = {R.id.item1};
                SimpleAdapter simpleAdapter = new SimpleAdapter(getApplicationContext(), aList, R.layout.grid_item, from, to);
                audioList.setAdapter(simpleAdapter);
                // A new audio track means a new stream. The current position is kept in
                // lastPosition, the player is released, and the response is fetched again with the
                // new vod_sound before the player seeks back. At 125000 ms the new stream starts
                // at 125000.
                audioList.setOnItemClickListener((parent, view, position, id) -> {
                    audioList.setVisibility(View.GONE);
                    audioCode= availableAudioLanguagesCodes[position];
                    lastPosition = (int) player.getCurrentPosition();
                    audioLabel.setText("Audio: "+availableAudioLanguagesArray[position]);
                    audioIndex = position;
                    audioLabel.requestFocus();
                    releasePlayer();
                    loadStreamData();
                });

                String availableSubLanguages="";

                final List<HashMap<String, String>> aListSub = new ArrayList<HashMap<String, String>>();
                // Row 0 is always "Off", with subtype "off", ahead of the entries from the
                // response.
                HashMap<String, String> hm = new HashMap<String, String>();
                hm.put("lang", "Off");
                hm.put("langcode", "none");
                hm.put("subtype", "off");
                hm.put("suburl", "off");
                aListSub.add(hm);

                    // The subs block is only read when at least one sub tag is present.
                    if (responseXml.contains("<sub>")) {
                        Pattern pattern10 = Pattern.compile("<subs>(.+?)</subs>");
                        Matcher matcher10 = pattern10.matcher(responseXml);
                        matcher10.find();

                        try {
                            availableSubLanguages = matcher10.group(1);
                        } catch (IllegalStateException ex) {
                            if (!errorReported) {
                                Toast.makeText(getApplicationContext(),"Data cannot be loaded (ERR CODE 1103)", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                            errorReported = true;


                        }
                        // Splitting on "<sub>" leaves the text before the first entry in item 0,
                        // which the loop skips. For "<sub>A</sub><sub>B</sub>" the items are "",
                        // "A</sub>" and "B</sub>".
                        final String[] subLanguages = availableSubLanguages.split("<sub>");


                        for (int i = 1; i < subLanguages.length; i++) {

                            // Each entry's lang, langcode, subtype and url are searched only
                            // inside its own piece, so one entry's values are not taken from
                            // another.
                            Pattern pattern12 = Pattern.compile("<lang>(.+?)</lang>");
                            Matcher matcher12 = pattern12.matcher(subLanguages[i]);
                            matcher12.find();
                            String lang = "";

                            try {
                                lang = matcher12.group(1);
                            } catch (IllegalStateException ex) {
                                if (!errorReported) {
                                    Toast.makeText(getApplicationContext(),"Data cannot be loaded (ERR CODE 1104)", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                                errorReported = true;


                            }

                            Pattern pattern13 = Pattern.compile("<langcode>(.+?)</langcode>");
                            Matcher matcher13 = pattern13.matcher(subLanguages[i]);
                            matcher13.find();
                            String langcode = "";

                            try {
                                langcode = matcher13.group(1);
                            } catch (IllegalStateException ex) {
                                if (!errorReported) {
                                    Toast.makeText(getApplicationContext(),"Data cannot be loaded (ERR CODE 1105)", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                                errorReported = true;


                            }

                            Pattern pattern14 = Pattern.compile("<subtype>(.+?)</subtype>");
                            Matcher matcher14 = pattern14.matcher(subLanguages[i]);
                            matcher14.find();
                            String subtype = "";

                            try {
                                subtype = matcher14.group(1);
                            } catch (IllegalStateException ex) {
                                if (!errorReported) {
                                    Toast.makeText(getApplicationContext(),"Data cannot be loaded (ERR CODE 1106)", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                                errorReported = true;


                            }


                            Pattern pattern15 = Pattern.compile("<url>(.+?)</url>");
                            Matcher matcher15 = pattern15.matcher(subLanguages[i]);
                            matcher15.find();
                            String subUrl = "";

                            try {
                                subUrl = matcher15.group(1);
                            } catch (IllegalStateException ex) {
                                if (!errorReported) {
                                    Toast.makeText(getApplicationContext(),"Data cannot be loaded (ERR CODE 1107)", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                                errorReported = true;


                            }
                            Log.e("sss", subLanguages[i]);
                            HashMap<String, String> hm0 = new HashMap<String, String>();
                            hm0.put("lang", lang);
                            hm0.put("langcode", langcode);
                            hm0.put("subtype", subtype);
                            hm0.put("suburl", subUrl);
                            aListSub.add(hm0);

                        }
                    }

                String[] subFrom = {"lang"};
                int[] subTo = {R.id.item1};
                SimpleAdapter simpleAdapterSub = new SimpleAdapter(getApplicationContext(), aListSub, R.layout.grid_item, subFrom, subTo);
                subtitleList.setAdapter(simpleAdapterSub);
                // Handles three subtypes. "burn" turns the side subtitle view off and reloads the
                // stream at the current position. "srt" loads the entry's file into the subtitle
                // view as SubRip, and reloads the stream only when no subtitle was picked before.
                // "off" reloads only on a first pick, storing "off" in subtitleUrl; after that it
                // just turns the subtitle view off.
                subtitleList.setOnItemClickListener((parent, view, position, id) -> {
                    subtitleList.setVisibility(View.GONE);
                    String subType = aListSub.get(position).get("subtype");
                    subtitleLabel.setText("Subs: "+aListSub.get(position).get("lang"));
                    subtitleLabel.requestFocus();
                    if (subType.equals("burn")) {
                        subtitleView.setSubtitleSource("off",null);
                        subtitleLangCode = aListSub.get(position).get("langcode");
                        subtitleUrl = aListSub.get(position).get("suburl");
                        lastPosition = (int) player.getCurrentPosition();
                        releasePlayer();
                        loadStreamData();
                    }
                    if (subType.equals("srt")) {
                        boolean reload = false;
                        if (subtitleUrl.equals("na"))
                            reload =true;
                        subtitleLangCode = aListSub.get(position).get("langcode");
                        subtitleUrl = aListSub.get(position).get("suburl");
                        subtitleView.setSubtitleSource(subtitleUrl,"application/x-subrip");

                        if (reload) {
                            lastPosition = (int) player.getCurrentPosition();
                            releasePlayer();
                            loadStreamData();
                        }
                    }

                    if (subType.equals("off")) {
                        if (subtitleUrl.equals("na")) {
                            subtitleLangCode = "none";
                            subtitleUrl = aListSub.get(position).get("suburl");
                            lastPosition = (int) player.getCurrentPosition();
                            releasePlayer();
                            loadStreamData();
                        }
                        else {
                            subtitleView.setSubtitleSource("off",null);
                        }


                    }
                });

                // Qualities come as a comma list, such as "720,1080", with one row per item.
                final Pattern pattern16 = Pattern.compile("<res>(.+?)</res>");
                Matcher matcher16 = pattern16.matcher(responseXml);
                matcher16.find();
                String availableResolution = "";
                try {
                    availableResolution = matcher16.group(1);
                }
                catch(IllegalStateException ex) {
                    if (!errorReported) {
                        Toast.makeText(getApplicationContext(),"Data cannot be loaded (ERR CODE 1108)", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    errorReported = true;


                }
                final String[] availableResolutionArray = availableResolution.split(",");
                List<HashMap<String, String>> aListRes = new ArrayList<HashMap<String, String>>();

                for (int i = 0; i < availableResolutionArray.length; i++) {
                    HashMap<String, String> hmRes = new HashMap<String, String>();
                    hmRes.put("res", availableResolutionArray[i]);
                    aListRes.add(hmRes);
                }
                String[] resFrom = {"res"};
                int[] resTo = {R.id.item1};
                SimpleAdapter simpleAdapterRes = new SimpleAdapter(getApplicationContext(), aListRes, R.layout.grid_item, resFrom, resTo);
                qualityList.setAdapter(simpleAdapterRes);
                // Picking a quality stores it in quality, keeps the position, shows the loader and
                // fetches a new stream with that res value.
                qualityList.setOnItemClickListener((parent, view, position, id) -> {
                    quality = availableResolutionArray[position];
                    lastPosition = (int) player.getCurrentPosition();
                    qualityLabel.setText("Quality: "+quality);
                    qualityList.setVisibility(View.GONE);
                    qualityLabel.requestFocus();
                    bufferLoader.setVisibility(View.VISIBLE);
                    releasePlayer();
                    loadStreamData();
                });



                final Pattern pattern17 = Pattern.compile("<title>(.+?)</title>");
                Matcher matcher17 = pattern17.matcher(responseXml);
                matcher17.find();

                String title = "";
                try {
                    title = matcher17.group(1);
                }
                catch(IllegalStateException ex) {

                    if (!errorReported) {
                        Toast.makeText(getApplicationContext(),"Data cannot be loaded (ERR CODE 1109)", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    errorReported = true;


                }
                // A missing title tag leaves the title empty.
                titleText.setText(title);


                final Pattern pattern18 = Pattern.compile("<lastpos>(.+?)</lastpos>");
                Matcher matcher18 = pattern18.matcher(responseXml);
                matcher18.find();

                // The default "0" stays when the tag is missing, which leads to no seek.
                String lastpos = "0";

                try {
                    lastpos = matcher18.group(1);

                }
                catch(IllegalStateException ex) {
                    if (!errorReported) {
                        Toast.makeText(getApplicationContext(),"Data cannot be loaded (ERR CODE 1112)", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    errorReported = true;


                }
                // Only a zero lastPosition takes the server's value. A first load with lastpos
                // "125000" starts at 125000 ms, while a reload or an episode change keeps the
                // lastPosition it set.
                if (lastPosition==0&&lastpos.equals(0)) {
                    lastPosition = 0;
                }
                else if (lastPosition==0&&!lastpos.equals(0)) {
                    lastPosition = Integer.parseInt(lastpos);

                }

                Log.e("furl",streamUrl);
                // Builds the player for the URL taken from the url tag.
                startPlayback(streamUrl);
            }
        }

        // execute runs the task on AsyncTask's serial executor, so it queues behind any
        // saveLastPosition task already waiting there.
        LoadStreamTask getStream = new LoadStreamTask(); // New instance of Async task class to get stream url in thread.
        getStream.execute();


    }

    /**
     * Sends the logout request on the thread-pool executor and ignores the reply. The activity
     * passed to executeOnExecutor is not read by doInBackground.
     */
    private void logout() {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                String xml = "";
                XmlApiClient client = new XmlApiClient();
                xml = client.fetchXml(getResources().getString(R.string.api_url) + "user/logout/?user_loggedsession=" + HomeActivity.sessionId); // getting Xml
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {

                super.onPostExecute(result);

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, VodPlayer2.this);

    }

    /**
     * Cycles the resize mode from Original (FIT) to Stretch (FILL) to Full (ZOOM) and back to
     * Original. The label is changed only after all three checks, so one click moves one step.
     */
    public void txtAspectRatioClick(View v) {
        if (hideControlsTimer != null)
            hideControlsTimer.cancel();
        restartHideTimer();
        String nextLabel="";
       if (aspectLabel.getText().toString().equals("Aspect Ratio: Original")) {
           playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
           nextLabel="Aspect Ratio: Stretch";
       }

       if (aspectLabel.getText().toString().equals("Aspect Ratio: Stretch")) {
           playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
           nextLabel="Aspect Ratio: Full";
       }
       if (aspectLabel.getText().toString().equals("Aspect Ratio: Full")) {
           playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
           nextLabel="Aspect Ratio: Original";
       }
       aspectLabel.setText(nextLabel);
      playerView.invalidate();
    }

    /**
     * Opening the audio list closes the other two and selects the current audio row. In both
     * branches the hide timer is restarted, so the overlay can close while the list is open.
     */
    public void txtAudioClick(View v) {
        if (audioList.getVisibility()==View.VISIBLE) {
            audioList.setVisibility(View.GONE);
        }
        else {
            subtitleList.setVisibility(View.GONE);
            qualityList.setVisibility(View.GONE);
            audioList.setVisibility(View.VISIBLE);
            audioList.setSelection(audioIndex);
            audioList.requestFocus();
            if (hideControlsTimer != null)
                hideControlsTimer.cancel();

        }
        restartHideTimer();

    }

    /**
     * Opening the quality list closes the other two, selects row 0 and cancels the hide timer
     * without starting one here, unlike the audio list. Closing it restarts the timer.
     */
    public void txtQualityClick(View v) {
        if (qualityList.getVisibility()==View.VISIBLE) {
            qualityList.setVisibility(View.GONE);
            restartHideTimer();
        }
        else {
            audioList.setVisibility(View.GONE);
            subtitleList.setVisibility(View.GONE);
            qualityList.setVisibility(View.VISIBLE);
            qualityList.setSelection(0);
            qualityList.requestFocus();
            if (hideControlsTimer != null)
                hideControlsTimer.cancel();


        }

    }

    /**
     * Works like the quality list, for subtitles.
     */
    public void txtSubClick(View v) {
        if (subtitleList.getVisibility()==View.VISIBLE) {
            subtitleList.setVisibility(View.GONE);
            restartHideTimer();
        }
        else {
            audioList.setVisibility(View.GONE);
            qualityList.setVisibility(View.GONE);
            subtitleList.setVisibility(View.VISIBLE);
            subtitleList.setSelection(0);
            subtitleList.requestFocus();
            if (hideControlsTimer != null)
                hideControlsTimer.cancel();

        }

    }

    /**
     * Stops the report timer and, for series only, asks whether the next episode exists: episode
     * "3" checks "4".
     */
    public void nextEpisode() {
        if (positionTimer!=null) {
            positionTimer.cancel();
        }
        if (getIntent().getStringExtra("TYPE").equals("serie")||getIntent().getStringExtra("TYPE").equals("series")) {
            checkNextEpisode(String.valueOf(Integer.valueOf(episode)+1));
        }
    }

    /**
     * Asks the episode-check endpoint about episodeToCheck for CODE and SEASON, and the last
     * ep_valid element decides. An ep_result of "yes" stores ep_id and starts the episode, and
     * null or "no" finishes. Any other value is checked next as an episode number, after episode
     * is set to the one just checked. A DOMException while parsing leaves the document null, which
     * ends in the null case.
     */
    private void checkNextEpisode(final String episodeToCheck) {
        final String[] result = new String[2];
        final String code = getIntent().getStringExtra("CODE");
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                XmlApiClient client = new XmlApiClient();
                Document doc = null;
                String xml = "";
                String pingUrl="";
                pingUrl = getResources().getString(R.string.api_url)+"series/get/episodes/check/?serie_code="+code+"&season="+getIntent().getStringExtra("SEASON")+"&episode="+episodeToCheck;

                Log.e("xmlurl",pingUrl);
                xml = client.fetchXml(pingUrl);
                Log.e("xml",xml);
                try {
                    doc = client.parseXml(xml);

                } catch (DOMException e) {

                }
                NodeList nl;
                if (doc != null) {
                    nl = doc.getElementsByTagName("ep_valid");
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);

                        result[0] = client.getValue(e, "ep_result");
                        result[1] = client.getValue(e, "ep_id");


                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object xml) {
                super.onPostExecute(xml);
                Log.e("pinresult",String.valueOf(result[0]));
                if ("yes".equals(result[0])) {
                    episodeId = result[1];
                    startNextEpisode();
                }
                else if (result[0] == null || result[0].equals("no")) {
                    // A failed check, or one without an answer, ends playback as "no" does.
                    finish();
                }
                else {

                    episode = episodeToCheck;
                    episodeId = result[1];
                    checkNextEpisode(result[0]);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Setting lastPosition to 1 keeps the saved position of the new episode from being applied.
     * episode moves up by one before the stream for the new episodeId is fetched.
     */
    private void startNextEpisode() {
        if (positionTimer!=null) {
            positionTimer.cancel();
        }
        lastPosition = 1;
        episode = String.valueOf(Integer.valueOf(episode)+1);

        releasePlayer();
        loadStreamData();
    }

    public void btnNextClick(View v) {
        revealOverlay();
        nextEpisode();
    }

    /**
     * Keeps the overlay up and seeks 30 seconds back, for example from 95000 to 65000 ms.
     */
    public void btnFrClick(View v) {
        revealOverlay();
        player.seekTo(player.getCurrentPosition()-30000);
    }

    /**
     * Toggles pause as the media play/pause key does, after keeping the overlay up.
     */
    public void btnPlayClick(View v) {
        revealOverlay();
        if (paused!=true) {
            paused = true;
            playButton.setImageDrawable(getResources().getDrawable(R.drawable.play));
            player.setPlayWhenReady(false);
        }
        else {
            paused = false;
            playButton.setImageDrawable(getResources().getDrawable(R.drawable.pause));
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Keeps the overlay up and seeks 30 seconds forward, for example from 95000 to 125000 ms.
     */
    public void btnFfClick(View v) {
        revealOverlay();
        player.seekTo(player.getCurrentPosition()+30000);
    }

    public void btnPrevClick(View v) {
        revealOverlay();
        previousEpisode();
    }

    /**
     * Does nothing on episode "1"; otherwise it checks the episode before, so "3" checks "2".
     */
    public void previousEpisode() {
        if (positionTimer!=null) {
            positionTimer.cancel();
        }
        if (getIntent().getStringExtra("TYPE").equals("serie")||getIntent().getStringExtra("TYPE").equals("series")) {
            if (!episode.equals("1"))
                checkPreviousEpisode(String.valueOf(Integer.valueOf(episode)-1));
        }
    }

    /**
     * Follows checkNextEpisode for the previous episode, with the same reading of ep_result and
     * ep_id.
     */
    private void checkPreviousEpisode(String episodeToCheck) {
        final String[] result = new String[2];
        final String code = getIntent().getStringExtra("CODE");
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                XmlApiClient client = new XmlApiClient();
                Document doc = null;
                String xml = "";
                String pingUrl="";
                pingUrl = getResources().getString(R.string.api_url)+"series/get/episodes/check/?serie_code="+code+"&season="+getIntent().getStringExtra("SEASON")+"&episode="+episodeToCheck;

                Log.e("xmlurl",pingUrl);
                xml = client.fetchXml(pingUrl);
                try {
                    doc = client.parseXml(xml);

                } catch (DOMException e) {

                }
                NodeList nl;
                if (doc != null) {
                    nl = doc.getElementsByTagName("ep_valid");
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);

                        result[0] = client.getValue(e, "ep_result");
                        result[1] = client.getValue(e, "ep_id");

                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object xml) {
                super.onPostExecute(xml);
                if ("yes".equals(result[0])) {
                    episodeId = result[1];
                    startPreviousEpisode();
                }
                else if (result[0] == null || result[0].equals("no")) {
                    // A failed check, or one without an answer, ends playback as "no" does.
                    finish();
                }
                else {

                    episode = episodeToCheck;
                    episodeId = result[1];
                    checkPreviousEpisode(result[0]);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Same as startNextEpisode, but steps episode down by one.
     */
    private void startPreviousEpisode() {
        if (positionTimer!=null) {
            positionTimer.cancel();
        }
        lastPosition = 1;
        episode = String.valueOf(Integer.valueOf(episode)-1);

        releasePlayer();
        loadStreamData();
    }
}
