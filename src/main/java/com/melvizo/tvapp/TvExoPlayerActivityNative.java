/*
 * Plays live TV full screen. It loads a category list and per-category channel lists as XML from
 * the API, decrypts each channel's stream URL with a key from a native library, and plays the
 * result as HLS in ExoPlayer. onCreate wires the views and calls loadCategories. That method
 * starts the channel passed in the Intent and then selects a category, whose listener loads that
 * category's channels; clicking a channel calls playChannel, which also fetches the programme
 * guide. Remote keys drive an overlay that hides itself on a CountDownTimer, a volume SeekBar
 * bound to the music stream, and zapping by number or by prev/next through the server. Delayed
 * Runnables compare random tokens kept in fields, so only the newest request of each kind acts.
 */
package com.melvizo.tvapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.uplay.v3.R;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Expects the launching Intent to carry LASTCHANNEL (a channel code) and the ints CATPOSITION and
 * SUBCATPOSITION.
 */
public class TvExoPlayerActivityNative extends Activity {

    static {
        // Loading the "keys" library in the static initializer binds getNativeKey before any
        // instance can call it.
        System.loadLibrary("keys");
    }

    private PlayerView playerView;
    private SimpleExoPlayer player;
    ProgressBar loader;
    /**
     * Channel rows keyed channel_code, channel_name, channel_icon and have_package. The list is
     * replaced on each category load, and the channel gallery's click listeners index into it by
     * position.
     */
    ArrayList<HashMap<String, String>> channels = new ArrayList<HashMap<String, String>>();
    /**
     * Rows keyed category_id and category_name. After loading, the list is repeated many times
     * over so the gallery can scroll a long way in either direction.
     */
    ArrayList<HashMap<String, String>> categories = new ArrayList<HashMap<String, String>>();
    RelativeLayout overlayLayout;
    Gallery categoryGallery;
    Gallery channelGallery;
    int catPosition;
    int channelPosition;
    /**
     * Mirrors the "lastselcat" preference: read in onCreate, written by loadChannelsForCategory.
     */
    Integer lastCategoryIndex = 9999;
    ImageLoader imageLoader;
    ImageView channelThumb;
    TextView dateView;
    SeekBar volumeBar;
    CountDownTimer hideTimer;
    LinearLayout topBarLayout;
    LinearLayout bottomBarLayout;
    /**
     * Stays 0 until the first category selection; after that it holds a random value from 99 to
     * 9998 that identifies the newest selection.
     */
    int catRequestToken = 0;
    /**
     * Identifies the newest zap response; only the delayed runnable holding the same value
     * switches the channel.
     */
    int zapRequestToken = 0;
    /**
     * Identifies the newest digit typed; only the timeout holding the same value starts a zap by
     * number.
     */
    int numberEntryToken = 0;
    /**
     * Set when playChannel opens the PIN screen instead of playing. It is read only in the
     * category loader's onPostExecute, which replays the channel.
     */
    Boolean pendingAutoPlay = Boolean.valueOf(false);
    /**
     * True while the channel row holds focus (set on DPAD_DOWN from the category row). It decides
     * which gallery showOverlay focuses.
     */
    Boolean categoryFocused = Boolean.valueOf(false);
    private AudioManager audioManager = null;
    /**
     * Lets showOverlay choose between showing the overlay and only restarting its hide timer.
     */
    Boolean overlayVisible = Boolean.valueOf(false);
    TextView zapInfoView;
    /**
     * Identifies the newest showZapInfo call; only its hide runnable clears the zap text.
     */
    int zapHideToken;
    String lastChannelCode;
    /**
     * Digits typed on the remote, at most four. Cleared after each zap attempt.
     */
    String zapInput = "";
    /**
     * Zap number of the playing channel, taken from the play response and sent as czap with
     * prev/next zaps.
     */
    String currentZapNumber = "";
    TextView epgTextView;
    TextView nowPlayingView;
    TextView nextProgramView;
    TextView laterProgramView;
    Boolean zapInProgress;
    /**
     * True from a delayed category selection until that category's channels arrive; while true,
     * DPAD_DOWN cannot move into the channel row.
     */
    Boolean channelLoading = Boolean.valueOf(false);
    /**
     * Returns the key string from the native library; playChannel uses its UTF-8 bytes as the
     * Blowfish key.
     */
    public static native String getNativeKey();
    /**
     * Static reference set in onCreate; the session-failure path in playChannel uses it to start
     * the login screen.
     */
    public static Activity currentActivity = null;

    @SuppressLint({"SetTextI18n", "NewApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature must run before setContentView, or the window refuses it.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // These layout flags let content extend behind the system bars; hideOverlay later adds the
        // flags that actually hide them.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(R.layout.activity_tv_exo_player_native);

        loader = findViewById(R.id.loader);
        // Initialize the player view.
        playerView = findViewById(R.id.player_view2);
        // Returning true from onPlayerTouch consumes the touch, so the view's own touch handling
        // does not run for it.
        playerView.setOnTouchListener((view, event) -> TvExoPlayerActivityNative.this.onPlayerTouch(view, event));
        currentActivity = this;

        // Sets the default font for text views to the asset under fonts/ named by the font string
        // resource.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/" + this.getResources().getString(R.string.font))
                .setFontAttrId(R.attr.fontPath).build());

        channelThumb = findViewById(R.id.chThumb);
        dateView = findViewById(R.id.txtDateStr);
        volumeBar = findViewById(R.id.volBar);

        overlayLayout = findViewById(R.id.tvOverlay);
        topBarLayout = findViewById(R.id.linearLayout2);
        bottomBarLayout = findViewById(R.id.linayout22);
        loader = findViewById(R.id.loader);

        categoryGallery = findViewById(R.id.galleryTvCats);
        channelGallery = findViewById(R.id.galleryTvChannels);

        // The same preferences file is read in attachBaseContext and written in
        // loadChannelsForCategory.
        SharedPreferences prefs = getSharedPreferences(
                "ihdfiveUserInfo", MODE_PRIVATE);

        lastCategoryIndex = prefs.getInt("lastselcat", 9999);

        ImageView pauseImage = findViewById(R.id.pauseImg);
        epgTextView = findViewById(R.id.textView);
        nowPlayingView = findViewById(R.id.titlenamechannel);
        nextProgramView = findViewById(R.id.nexttitlenamechannel);
        laterProgramView = findViewById(R.id.nexttitlenamechannel2);
        TextView txtTitle3 = findViewById(R.id.nexttitlenamechannel3);
        TextView txtDesc = findViewById(R.id.textDesc);
        zapInfoView = findViewById(R.id.txtZapInfo);

        overlayLayout.setOnClickListener(v -> TvExoPlayerActivityNative.this.onOverlayClick(v));
        playerView.setOnClickListener(v -> TvExoPlayerActivityNative.this.onPlayerClick(v));

        // loadCategories starts playback and the category fetch together; updateDate and
        // initVolume fill the date text and bind the volume bar.
        loadCategories();
        updateDate();
        initVolume();
    }

    @SuppressLint({"SetTextI18n", "NewApi"})
    public void loadCategories() {

        Intent i = getIntent();
        Bundle extras = i.getExtras();
        // This channel starts playing right away, before any category list has arrived.
        lastChannelCode = extras.getString("LASTCHANNEL");
        Log.e("sentdata", lastChannelCode);
        loader.setVisibility(View.VISIBLE);
        playChannel(lastChannelCode, "auto");
        // A fresh list is built on each call, so rows from an earlier load are not kept.
        categories = new ArrayList<HashMap<String, String>>();
        AsyncTask loadCategoriesTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {

                XmlApiClient xaclient = new XmlApiClient();
                // Category request: the language and private-mode values from HomeActivity are
                // passed as query parameters.
                String URL = getResources().getString(R.string.api_url) + "cats/get/tv/?lang=" + HomeActivity.language + "&vip=" + HomeActivity.privateMode;
                String xmlData = xaclient.fetchXml(URL);
                Log.e("XML", xmlData);

                Document doc = null;

                try {
                    // A DOMException is swallowed. doc then stays null and the list stays empty,
                    // so the gallery shows nothing.
                    doc = xaclient.parseXml(xmlData);
                } catch (DOMException e) {
                }

                if (doc != null) {

                    NodeList nList = doc.getElementsByTagName("category");
                    // looping through all <category> nodes
                    for (int j = 0; j < nList.getLength(); j++) {
                        // creating new HashMap
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nList.item(j);
                        // adding each child node to HashMap key => value
                        map.put("category_id", xaclient.getValue(e, "category_id"));
                        map.put("category_name", xaclient.getValue(e, "category_name"));
                        categories.add(map);
                    }
                }

                return null;
            }

            @SuppressLint("NewApi")
            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // Each addAll(categories) doubles the list, and ArrayList copies its argument to
                // an array first, so adding a list to itself is well defined. Eight calls repeat
                // the list 256 times: 5 categories become 1280 entries.
                categories.addAll(categories);
                categories.addAll(categories);
                categories.addAll(categories);
                categories.addAll(categories);
                categories.addAll(categories);
                categories.addAll(categories);
                categories.addAll(categories);
                categories.addAll(categories);
                CategoryAdapter categoryGalleryAdapter = new CategoryAdapter(TvExoPlayerActivityNative.this, categories);
                categoryGallery.setAdapter(categoryGalleryAdapter);
                Intent i = getIntent();
                Bundle extras = i.getExtras();
                // The category position passed by the caller is used unless the saved category is
                // id "99".
                int catPosition = extras.getInt("CATPOSITION");
                TvExoPlayerActivityNative.this.catPosition = catPosition;
                // The listener is set before setSelection below, so the initial selection reaches
                // it and loads that category's channels.
                TvExoPlayerActivityNative.this.categoryGallery.setOnItemSelectedListener(TvExoPlayerActivityNative.this.new CategorySelectListener(getApplicationContext()));

                if (lastCategoryIndex != 9999 && lastCategoryIndex < categories.size()) {

                    // lastCategoryIndex is a position in the repeated list saved by
                    // loadChannelsForCategory, not a category id; 9999 means nothing has been
                    // saved yet, and a position beyond this list (none loaded) is not used.
                    HashMap<String, String> lastCategory = categories.get(lastCategoryIndex);
                    String lastCategoryId = lastCategory.get("category_id");

                    if (lastCategoryId.equals("99")) {

                        // The count is 256 copies of n categories, so count / 2 is 128 × n and
                        // always lands on the first category of a copy. With 5 categories, 1280 /
                        // 2 = 640, and 640 % 5 = 0.
                        categoryGallery.setSelection(categoryGallery.getCount() / 2);
                    } else {

                        categoryGallery.setSelection(TvExoPlayerActivityNative.this.catPosition);
                    }

                } else {

                    categoryGallery.setSelection(categoryGallery.getCount() / 2);
                }


                // playChannel set this flag when it opened the PIN screen for the starting
                // channel; the channel is replayed here now that the categories are in.
                if (pendingAutoPlay) {
                    pendingAutoPlay = false;

                    // A code containing "xxx-" is replaced by "hd-ch3", so this replay never opens
                    // the PIN screen again.
                    if (lastChannelCode.contains("xxx-")) {
                        lastChannelCode = "hd-ch3";
                    }
                    Log.e("sentdata", lastChannelCode);
                    playChannel(lastChannelCode, "auto");
                }
            }

        };
        // The thread-pool executor lets this fetch run alongside the play request started above,
        // instead of queuing behind it on the default serial executor.
        loadCategoriesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    @Override
    public void onBackPressed() {
        // A first back press only hides the overlay; a back press with the overlay already hidden
        // stops playback and closes the screen.
        if (overlayLayout.getVisibility() != View.INVISIBLE) {
            hideTimer.cancel();
            hideOverlay();
        } else if (overlayLayout.getVisibility() == View.INVISIBLE) {
            if (player != null) {
                player.release();
                player.setPlayWhenReady(false);
            }
            finish();
            super.onBackPressed();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the default font set in onCreate.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));

        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        // super.attachBaseContext has already run, so the preferences lookup can go through this
        // context.
        SharedPreferences settingPreferences = getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE);
        // The screen density comes from the "screen_scale" setting, 240 dpi when none is saved, so
        // the whole layout scales with that setting instead of the device value.
        configuration.densityDpi = settingPreferences.getInt("screen_scale", 240);

        applyOverrideConfiguration(configuration);
    }

    /**
     * Debounces category selection so that scrolling past many categories fetches channels only
     * for the one the user stops on.
     */
    private class CategorySelectListener implements Gallery.OnItemSelectedListener {
        private android.view.View selectedView = null;

        public CategorySelectListener(Context ctx) {
        }

        @TargetApi(16)
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Any move along the category row shows the overlay with its bars and restarts the
            // hide timer.
            showOverlay(Boolean.valueOf(false));
            if (selectedView != null) {
                TextView txtcatName = selectedView.findViewById(R.id.txtCatName);
            }

            TextView txtCatName = view.findViewById(R.id.txtCatName);
            selectedView = view;
            categoryGallery.requestFocus();

            // The first selection (token still 0) loads at once. Later ones wait 600 ms: scrolling
            // past three categories within that time posts three runnables, but only the last one
            // still matches catRequestToken, so a single request is made.
            if (catRequestToken != 0) {
                channelLoading = true;
                // only the last selection within the delay loads its channels
                Random rand = new Random();
                int token = rand.nextInt(9900) + 99;
                catRequestToken = token;

                Runnable myRunnable = () -> {
                    if (catRequestToken == token) {
                        // pos is captured when the selection happens, so the runnable loads the
                        // category that was selected when it was posted.
                        loadChannelsForCategory(TvExoPlayerActivityNative.this.categories.get(pos).get("category_id"));
                    }
                };

                Handler mHandler = new Handler();
                mHandler.postDelayed(myRunnable, 600);
            } else {
                Random rand = new Random();
                int token = rand.nextInt(9900) + 99;
                catRequestToken = token;
                loadChannelsForCategory(TvExoPlayerActivityNative.this.categories.get(pos).get("category_id"));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    @SuppressLint({"SetTextI18n", "NewApi"})
    private void loadChannelsForCategory(String cat) {

        // Saves the gallery position, not the category id; loadCategories maps it back to a row of
        // the repeated list.
        lastCategoryIndex = categoryGallery.getSelectedItemPosition();

        SharedPreferences.Editor preferencesEditor = getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE).edit();
        preferencesEditor.putInt("lastselcat", lastCategoryIndex);

        // commit writes synchronously, so the position is stored before the fetch starts.
        preferencesEditor.commit();

        loader.setVisibility(View.VISIBLE);
        // Each call gets its own list captured by its task, and onPostExecute makes it the current
        // channel list.
        ArrayList<HashMap<String, String>> loadedChannels = new ArrayList<HashMap<String, String>>();
        AsyncTask loadChannelsAsyncTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {

                XmlApiClient xaclient = new XmlApiClient();
                String URL = getResources().getString(R.string.api_url) + "tv/ch/get/cat/?catid=" + cat + "&user_loggedsession="+HomeActivity.sessionId;
                String xmlData = xaclient.fetchXml(URL);
                Log.e("XML", xmlData);

                Document doc = null;

                try {
                    doc = xaclient.parseXml(xmlData);
                } catch (DOMException e) {
                }

                if (doc != null) {

                    NodeList nList = doc.getElementsByTagName("channel");
                    // looping through all <channel> nodes
                    for (int j = 0; j < nList.getLength(); j++) {
                        // creating new HashMap
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nList.item(j);
                        // adding each child node to HashMap key => value
                        map.put("channel_code", xaclient.getValue(e, "channel_code"));
                        map.put("channel_name", xaclient.getValue(e, "channel_name"));
                        map.put("channel_icon", xaclient.getValue(e, "channel_icon"));
                        map.put("have_package", xaclient.getValue(e, "have_package"));
                        // Only channels whose have_package is "1" are shown; the others are parsed
                        // and dropped.
                        if (xaclient.getValue(e, "have_package").equals("1")) {

                            loadedChannels.add(map);
                        }
                    }
                }

                return null;
            }

            @SuppressLint({"SetTextI18n", "NewApi"})
            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                channels = loadedChannels;
                // Non-favourite lists are shown twice (10 channels give 20 entries); the "fav"
                // list is shown once.
                if (!cat.equals("fav")) {

                    channels.addAll(channels);
                }

                ChannelIconListAdapter channelIconListAdapter = new ChannelIconListAdapter(getApplicationContext(), channels);
                channelGallery.setAdapter(channelIconListAdapter);
                channelGallery.setOnItemClickListener((parent, view, position, id) -> {

                    // position indexes the list set just above, so it lines up with the gallery's
                    // entries, duplicates included.
                    playChannel(channels.get(position).get("channel_code"), "auto");
                });

                channelGallery.setOnItemLongClickListener((parent, view, pos, id) -> {

                    // The long-press toggles the pressed channel.
                    toggleFavorite(channels.get(pos).get("channel_code"));
                    return true;
                });

                Intent i = getIntent();
                Bundle extras = i.getExtras();
                // SUBCATPOSITION from the Intent is applied after every category load, not only
                // the first.
                int subCatPosition = extras.getInt("SUBCATPOSITION");

                channelPosition = subCatPosition;
                channelGallery.setSelection(channelPosition);
                channelGallery.setOnItemSelectedListener(new ChannelSelectListener(getApplicationContext()));
                loader.setVisibility(View.GONE);
                // Clearing the flag lets DPAD_DOWN move focus into the new channel row.
                channelLoading = false;
            }
        };
        loadChannelsAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Moving along the channel row only refreshes the overlay and its timer; playback starts on
     * click.
     */
    private class ChannelSelectListener implements Gallery.OnItemSelectedListener {
        private android.view.View selectedView = null;

        public ChannelSelectListener(Context ctx) {
        }

        @TargetApi(16)
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            showOverlay(Boolean.valueOf(false));
            if (categoryFocused) {

            }
            selectedView = view;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    private void toggleFavorite(String channelCode) {

        loader.setVisibility(View.VISIBLE);
        // A one-element array lets the background task store a result that onPostExecute can read.
        String [] favResult = new String[1];
        AsyncTask toggleFavoriteTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {

                XmlApiClient xaclient = new XmlApiClient();
                String URL = getResources().getString(R.string.api_url) + "tv/fav/?channel_code=" + channelCode + "&user_loggedsession="+HomeActivity.sessionId;
                String xmlData = xaclient.fetchXml(URL);
                Log.e("XML", xmlData);

                Document doc = null;

                try {
                    doc = xaclient.parseXml(xmlData);
                } catch (DOMException e) {
                }
                if (doc != null) {

                    NodeList nList = doc.getElementsByTagName("favaction");
                    // looping through all <favaction> nodes
                    for (int j = 0; j < nList.getLength(); j++) {
                        // creating new HashMap
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nList.item(j);
                        // When several favaction nodes arrive, the last one's favresult is kept.
                        favResult[0] = xaclient.getValue(e, "favresult");
                    }
                }

                return null;

            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                loader.setVisibility(View.GONE);
                // Only "add" counts as added. Any other value, including none at all after a
                // failed request, shows the removal message.
                if ("add".equals(favResult[0])) {

                    Toast.makeText(getApplicationContext(), "Channel Added to Favorites", Toast.LENGTH_LONG).show();
                } else {

                    Toast.makeText(getApplicationContext(), "Channel Removed to Favorites", Toast.LENGTH_LONG).show();
                }

            }
        };
        toggleFavoriteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    private void updateDate() {

        // Day and month are not zero-padded. The text is set once in onCreate and is not
        // refreshed.
        String pattern = "d/M/yyyy";
        @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
        String date = simpleDateFormat.format(Calendar.getInstance().getTime());

        dateView.setText(date);
    }

    private void zapChannel(String zapMode) {

        loader.setVisibility(View.VISIBLE);
        String [] newChannel = new String[1];
        String [] newChannelZap = new String[1];
        String [] newChannelName = new String[1];
            // Empty defaults keep the equals checks below working when the response holds no
            // channel node.
            newChannel[0] = "";
            newChannelZap[0] = "";
            newChannelName[0] = "";

        AsyncTask zapChannelTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {

                XmlApiClient xaclient = new XmlApiClient();
                String zapURL = "";
                // prev and next send the playing channel's zap number; zapid sends the typed
                // digits. Any other mode leaves the URL empty.
                if (zapMode.equals("prev")) {
                    zapURL = getResources().getString(R.string.api_url) + "tv/ch/get/zap/?mode=prev&czap=" + currentZapNumber + "&user_loggedsession="+HomeActivity.sessionId;
                }
                if (zapMode.equals("next")) {
                    zapURL = getResources().getString(R.string.api_url) + "tv/ch/get/zap/?mode=next&czap=" + currentZapNumber + "&user_loggedsession="+HomeActivity.sessionId;
                }
                if (zapMode.equals("zapid")) {
                    zapURL = getResources().getString(R.string.api_url) + "tv/ch/get/zap/?mode=zapid&czap=" + zapInput + "&user_loggedsession="+HomeActivity.sessionId;
                }

                String xmlData = xaclient.fetchXml(zapURL);
                Log.e("XML", xmlData);

                Document doc = null;

                try {
                    doc = xaclient.parseXml(xmlData);
                } catch (DOMException e) {
                }

                if (doc != null) {

                    NodeList nList = doc.getElementsByTagName("channel");
                    // looping through all <channel> nodes
                    for (int j = 0; j < nList.getLength(); j++) {
                        // creating new HashMap
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nList.item(j);
                        // When several channel nodes arrive, the last one's values are kept.
                        newChannel[0] = xaclient.getValue(e, "channel_code");
                        newChannelZap[0] = xaclient.getValue(e, "zap");
                        newChannelName[0] = xaclient.getValue(e, "channel_name");
                    }
                }

                return null;
            }

            @SuppressLint({"SetTextI18n", "NewApi"})
            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                // The channel code "na" marks a zap with no match; otherwise the number and name
                // are shown at once, before the switch.
                if(!newChannel[0].equals("na")) {
                    currentZapNumber = newChannelZap[0];
                    String zapTextToShow = newChannelZap[0] + ": " + newChannelName[0];
                    zapInfoView.setText(zapTextToShow);
                    zapInfoView.setVisibility(View.VISIBLE);
                    showZapInfo();
                }
                // only the latest zap request switches the channel
                Random rand = new Random();
                int uniqueToken = rand.nextInt(9900) + 99;
                zapRequestToken = uniqueToken;

                Runnable myRunnable = () -> {

                    if (TvExoPlayerActivityNative.this.zapRequestToken == uniqueToken) {
                        if (newChannel[0].equals("na")) {

                            zapInfoView.setText("No Channel Found for Zap ID " + zapInput);
                            zapInfoView.setVisibility(View.VISIBLE);
                            showZapInfo();
                        } else {
                            lastChannelCode = newChannel[0];
                            playChannel(newChannel[0], "auto");
                            if (zapMode.equals("zapid")) {
                                // After a zap by number, the typed digits become the base for
                                // later prev/next zaps.
                                currentZapNumber = zapInput;
                            }
                        }
                        zapInProgress = false;
                        // Clearing the input lets the next digit start a new number.
                        zapInput = "";
                    }
                };

                Handler mHandler = new Handler();
                mHandler.postDelayed(myRunnable, 1000);
            }
        };
        zapChannelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    private void playChannel (String chCode, String autoplay) {

        // The channel icon URL is built from the code alone, so it shows before the play request
        // answers.
        imageLoader = new ImageLoader(this);
        imageLoader.displayImage(getResources().getString(R.string.image_url) + "tv/channels_icons/" + chCode + ".png", channelThumb);
        Log.e("chThumb", getResources().getString(R.string.image_url) + "tv/channels_icons/" + chCode + ".png");
        lastChannelCode = chCode;
        loader.setVisibility(View.VISIBLE);

        AsyncTask playChannelTask = new AsyncTask() {
            // each request keeps its own answer, so quick channel switches don't mix them
            String playResponse = "";
            String cryptUrl = "";
            // The default "0" sends a response with no channel node down the no-package path.
            String hasPackage = "0";
            String streamUrl = "";

            @Override
            protected Object doInBackground(Object[] params) {

                XmlApiClient xaclient = new XmlApiClient();
                String URL = getResources().getString(R.string.api_url) + "tv/ch/play_v3/?c=" + chCode + "&user_loggedsession="+HomeActivity.sessionId;
                playResponse = xaclient.fetchXml(URL);
                Log.e("XML", playResponse);

                Document doc = null;

                try {
                    doc = xaclient.parseXml(playResponse);
                } catch (DOMException e) {
                }

                if (doc != null) {

                    NodeList nList = doc.getElementsByTagName("channel");
                    // looping through all <channel> nodes
                    for (int j = 0; j < nList.getLength(); j++) {
                        Element e = (Element) nList.item(j);
                        cryptUrl = xaclient.getValue(e, "crypt_url");
                        // This channel's zap number becomes the czap value for later prev/next
                        // zaps.
                        currentZapNumber = xaclient.getValue(e, "zap");
                        Log.e("currzap",currentZapNumber);
                        hasPackage = xaclient.getValue(e, "has_package");
                        byte [] encrypted = Base64.decode(cryptUrl, Base64.DEFAULT);
                        String key = getNativeKey();
                        // The native key's UTF-8 bytes form the Blowfish key.
                        SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
                        // the first 8 bytes are the IV, the rest is the cipher text
                        byte[] iv = Arrays.copyOfRange(encrypted, 0, 8);
                        byte[] cipherText = Arrays.copyOfRange(encrypted, 8, encrypted.length);
                        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
                        Cipher cipher = null;
                        try {
                            // Blowfish has a 64-bit block, which is why the IV taken above is 8
                            // bytes.
                            cipher = Cipher.getInstance("BLOWFISH/CBC/PKCS5Padding");
                        } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
                            noSuchAlgorithmException.printStackTrace();
                        } catch (NoSuchPaddingException noSuchPaddingException) {
                            noSuchPaddingException.printStackTrace();
                        }
                        try {
                            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
                        } catch (InvalidKeyException e1) {
                            e1.printStackTrace();
                        } catch (InvalidAlgorithmParameterException e1) {
                            e1.printStackTrace();
                        }
                        byte[] original = new byte[0];
                        try {
                            original = cipher.doFinal(cipherText);
                        } catch (BadPaddingException badPaddingException) {
                            badPaddingException.printStackTrace();
                        } catch (IllegalBlockSizeException illegalBlockSizeException) {
                            illegalBlockSizeException.printStackTrace();
                        }
                        // new String without a charset uses the platform default, which is UTF-8
                        // on Android.
                        streamUrl = new String(original);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // a screen closed while the request ran plays nothing
                if (isFinishing()) {
                    return;
                }
                // "session failed" is compared with the whole raw response text, not with a parsed
                // field.
                if (hasPackage.equals("0") || playResponse.equals("session failed")) {
                    if (player != null) {
                        player.release();
                    }

                    if (playResponse.equals("session failed")) {

                        // The logout request is sent and the login screen opened; this screen and
                        // the home screen are then closed.
                        logout();
                        Intent loginIntent = new Intent(currentActivity, MainActivity.class);
                        currentActivity.startActivity(loginIntent);
                        Toast.makeText(currentActivity, "Session Fail ,Please Login Again", Toast.LENGTH_SHORT).show();

                        finish();
                        HomeActivity.currentActivity.finish();
                    } else {
                        Toast.makeText(getApplicationContext(), "You do not have a package for this content", Toast.LENGTH_SHORT).show();
                        // Without a package the player is released and the screen closes; no
                        // stream is prepared.
                        finish();
                    }
                } else {

                    Log.e("url_channel", streamUrl);
                    if (player != null) {
                        player.setPlayWhenReady(true);
                        // The old player is released before preparePlayer builds a new one, so two
                        // players never share the view.
                        player.release();
                    }
                    preparePlayer(streamUrl);
                    // The programme guide is fetched only after a successful play response.
                    loadNowPlaying(chCode);
                }
            }
        };
        // Codes containing "xxx-" open the PIN screen when privateMode is "no", and the play task
        // is not run. In every other mode they play directly.
        if (chCode.contains("xxx-")) {
            if (HomeActivity.privateMode.equals("no")) {
                pendingAutoPlay = true;
                Intent pinIntent = new Intent(TvExoPlayerActivityNative.this, PinActivity.class);
                pinIntent.putExtra("from", "tv");
                startActivity(pinIntent);
            } else {
                playChannelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
            }
        } else {
            playChannelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        }
    }

    @SuppressLint({"SetTextI18n", "NewApi"})
    private void loadNowPlaying (String channelCode) {

        ArrayList<HashMap<String, String>> epg = new ArrayList<HashMap<String, String>>();

        AsyncTask loadNowPlayingTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {

                XmlApiClient xaclient = new XmlApiClient();
                // The guide request sends only the channel code, with no session.
                String URL = getResources().getString(R.string.api_url) + "epg/nowplaying/?channel=" + channelCode;
                String xmlData = xaclient.fetchXml(URL);
                Log.e("XML", xmlData);

                Document doc = null;

                try {
                    doc = xaclient.parseXml(xmlData);
                } catch (DOMException e) {
                }

                if (doc != null) {

                    NodeList nList = doc.getElementsByTagName("show");
                    // looping through all <show> nodes
                    for (int j = 0; j < nList.getLength(); j++) {
                        // creating new HashMap
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nList.item(j);
                        // adding each child node to HashMap key => value
                        map.put("title_name_tha", xaclient.getValue(e, "title_name_tha"));
                        map.put("start_time_human", xaclient.getValue(e, "start_time_human"));
                        map.put("desc", xaclient.getValue(e, "desc"));
                        epg.add(map);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                // Up to three shows are used: index 0 is shown as NOW, indexes 1 and 2 as "time -
                // title". With two shows, NOW and next are visible and the third line stays
                // hidden.
                int epgCount = epg.size();
                // All three lines are hidden first, so lines left over from the previous channel
                // do not stay on screen.
                epgTextView.setText("");
                nowPlayingView.setVisibility(View.INVISIBLE);
                nextProgramView.setVisibility(View.INVISIBLE);
                laterProgramView.setVisibility(View.INVISIBLE);

                if (epgCount != 0) {

                    String nowTitle = epg.get(0).get("title_name_tha");
                    String nowTime = epg.get(0).get("start_time_human");

                    String nowDesc = epg.get(0).get("desc");
                    nowPlayingView.setVisibility(View.VISIBLE);
                    nowPlayingView.setText("NOW:  " + nowTitle);
                    if (epgCount >= 2) {
                        String nextProgramTitle = epg.get(1).get("title_name_tha");
                        String nextProgramTime = epg.get(1).get("start_time_human");
                        String nextProgramDesc = epg.get(1).get("desc");

                        nextProgramView.setVisibility(View.VISIBLE);
                        nextProgramView.setText(nextProgramTime + " - " + nextProgramTitle);

                        if (epgCount >= 3) {
                            String laterProgramTitle = epg.get(2).get("title_name_tha");
                            String laterProgramTime = epg.get(2).get("start_time_human");
                            String laterProgramDesc = epg.get(2).get("desc");
                            laterProgramView.setVisibility(View.VISIBLE);
                            laterProgramView.setText(laterProgramTime + " - " + laterProgramTitle);
                        }
                    }

                } else {

                    // An empty or failed guide response shows "Unknown Program" on the first line.
                    nowPlayingView.setVisibility(View.VISIBLE);
                    nextProgramView.setVisibility(View.INVISIBLE);
                    laterProgramView.setVisibility(View.INVISIBLE);
                    nowPlayingView.setText("Unknown Program");
                    nextProgramView.setText("");
                    laterProgramView.setText("");
                }
            }
        };
        loadNowPlayingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }
    //Initialize AudioManager

    private void initVolume() {

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The bar's range matches the music stream's maximum and starts at its current level, so
        // one bar step is one volume step.
        volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Every progress change, including setProgress from adjustVolume, goes through
                // here. Flag 0 sets the volume without showing the system volume panel.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void adjustVolume(String mode) {

        if (mode.equals("up")) {

            // SeekBar clamps progress to 0..max, so presses at either end leave the volume
            // unchanged.
            volumeBar.setProgress(volumeBar.getProgress() + 1);
        }
        if (mode.equals("down")) {

            volumeBar.setProgress(volumeBar.getProgress() - 1);
        }
        if (mode.equals("mute")) {

            // Mute sets the level to 0; the previous level is not kept, so the volume has to be
            // raised again step by step.
            volumeBar.setProgress(0);
        }
    }

    @SuppressLint("NewApi")
    private void logout() {
        // Sends the logout request and ignores the response.
        AsyncTask logoutTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {

                XmlApiClient xaclient = new XmlApiClient();
                String URL = getResources().getString(R.string.api_url) + "user/logout/?user_loggedsession="+HomeActivity.sessionId;
                String xmlData = xaclient.fetchXml(URL);

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);


            }
        };
        logoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);

    }

    private void appendDigit(String digit) {

        // A fifth digit is ignored until the input is cleared after a zap.
        if (zapInput.length() < 4) {
            zapInput = zapInput + digit;
            showZapInput();
        }
    }

    private void checkZapTimeout(int checkToken) {
        // Only the timeout posted for the newest digit still matches the token.
        if (numberEntryToken == checkToken) {
            zapChannel("zapid");
        }
    }

    private void hideZapInfo(int checkToken) {
        // Only the newest showZapInfo call's runnable hides the text.
        if (zapHideToken == checkToken) {
            zapInfoView.setVisibility(View.INVISIBLE);
        }
    }

    private void showZapInput() {
        zapInfoView.setText(zapInput);
        zapInfoView.setVisibility(View.VISIBLE);
        showZapInfo();
        // zap to the entered number once no further digit arrives for 2 seconds
        Random rand2 = new Random();
        // Typing 1 then 2 within 2 seconds posts two timeouts. The first no longer matches the
        // token and does nothing, and the second zaps with "12".
        int uniqueToken = rand2.nextInt(9900) + 99;
        numberEntryToken = uniqueToken;
        Runnable myRunnable2 = () -> checkZapTimeout(uniqueToken);

        Handler mHandler2 = new Handler();
        mHandler2.postDelayed(myRunnable2, 2000);
    }

    public void showZapInfo() {
        // Each call restarts the five-second hide, so text updated again within that time stays
        // visible for a full five seconds after the last update.
        Random rand = new Random();
        int uniqueToken = rand.nextInt(9900) + 99;
        zapHideToken = uniqueToken;
        Runnable myRunnable = () -> hideZapInfo(uniqueToken);

        Handler mHandler = new Handler();
        mHandler.postDelayed(myRunnable, 5000);
    }

    private boolean onPlayerTouch(View view, MotionEvent motionEvent) {

        // Any touch on the player shows the overlay with its bars.
        showOverlay(Boolean.valueOf(false));
        return true;
    }

    private void onPlayerClick(View view) {

        Log.d("Click","playerView");
        // When the overlay is already up, a click shows it with the bars hidden; otherwise it
        // shows it with the bars.
        Boolean hideBottom = overlayLayout.getVisibility() != View.INVISIBLE ? true : false;
        showOverlay(hideBottom);
    }

    private void onOverlayClick(View view) {

        // Same two-step behaviour as onBackPressed: hide the overlay first, close the screen when
        // it is already hidden.
        if (overlayLayout.getVisibility() != View.INVISIBLE) {
            Log.d("Click","tvOverlayVisible");
            hideTimer.cancel();
            hideOverlay();
        } else if (overlayLayout.getVisibility() == View.INVISIBLE) {
            Log.d("Click","tvOverlayInvisible");
            player.release();
            player.setPlayWhenReady(false);
            finish();
            super.onBackPressed();
        }
    }

    public void showOverlay(Boolean hideCats) {
        // true is used for volume changes: the overlay shows with both bars hidden.
        if (hideCats) {
            topBarLayout.setVisibility(View.INVISIBLE);
            bottomBarLayout.setVisibility(View.INVISIBLE);
        } else {
            topBarLayout.setVisibility(View.VISIBLE);
            bottomBarLayout.setVisibility(View.VISIBLE);
        }
        // Focus is given only when the overlay appears; on a repeat call the running timer is
        // cancelled, so only one timer can hide it.
        if (!overlayVisible) {
            overlayLayout.setVisibility(View.VISIBLE);
            Gallery focusTarget = categoryFocused ? channelGallery : categoryGallery;
            focusTarget.requestFocus();
        } else {
            hideTimer.cancel();
        }
        // Both the total and the interval are HomeActivity.overlayDelay milliseconds, so onTick
        // does nothing and onFinish hides the overlay once the delay has passed since the last
        // call.
        hideTimer = new CountDownTimer(HomeActivity.overlayDelay, HomeActivity.overlayDelay) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                hideOverlay();
            }
        }.start();
        overlayVisible = true;
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    private void hideOverlay() {
        overlayLayout.setVisibility(View.INVISIBLE);
        overlayVisible = false;
        // Adding HIDE_NAVIGATION and FULLSCREEN hides the system bars while the overlay is off.
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    private void preparePlayer(String streamUrlToPlay) {

        // The decrypted URL is played as an HLS stream.
        Uri uri = Uri.parse(streamUrlToPlay);
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "exo-demo"));
        HlsMediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        // A new player is built on every call; playChannel releases the previous one before
        // calling here.
        player = new SimpleExoPlayer.Builder(this).setTrackSelector(new DefaultTrackSelector()).build();
        playerView.setPlayer(player);
        // RESIZE_MODE_FILL stretches the video to the view and ignores its aspect ratio.
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        player.prepare(mediaSource);
        player.setPlayWhenReady(true);
        // The loader hides as soon as the player is prepared, before the first frame is shown.
        loader.setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Log.d("KeyDown",""+keyCode);
        Boolean hideBars;
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
            zapChannel("next");
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
            zapChannel("prev");
        }
        // With the overlay up and its bars hidden, ENTER does nothing; otherwise it shows the
        // overlay with its bars. The key is consumed in both cases.
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {

            if (overlayLayout.getVisibility() != View.INVISIBLE && bottomBarLayout.getVisibility() == View.INVISIBLE) {
            } else {
                showOverlay(false);
            }
            return true;
        }
        // With the overlay and bars visible, DPAD_UP is left for gallery navigation; otherwise it
        // raises the volume and shows the overlay without bars.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP &&
                (overlayLayout.getVisibility() == View.VISIBLE && bottomBarLayout.getVisibility() == View.VISIBLE)) {
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {

            adjustVolume("up");
            showOverlay(true);
            return true;
        }
        // The same rule as DPAD_UP, lowering the volume instead.
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN &&
                (overlayLayout.getVisibility() == View.VISIBLE && bottomBarLayout.getVisibility() == View.VISIBLE)) {
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {

            adjustVolume("down");
            showOverlay(true);
            return true;
        }
        // Moving up from the channel row returns to categories: the category name goes back to
        // white, and super moves the focus.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP &&
                channelGallery.hasFocus() && overlayLayout.getVisibility() == View.VISIBLE) {
            categoryFocused = Boolean.valueOf(false);
            TextView txtCatName = categoryGallery.getSelectedView().findViewById(R.id.txtCatName);
            txtCatName.setTextColor(getResources().getColor(R.color.colorWhite));
            hideBars = Boolean.valueOf(false);
            showOverlay(hideBars);
            return super.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN &&
                categoryGallery.hasFocus() && overlayLayout.getVisibility() == View.VISIBLE) {
            // With no channel adapter or an empty one, DPAD_DOWN is consumed, so focus cannot
            // reach an empty row.
            if (channelGallery.getAdapter() == null || channelGallery.getAdapter().getCount() <= 0) {
                return true;
            } else {
                // While a delayed category load is pending, DPAD_DOWN is consumed, so focus does
                // not land in a row about to be replaced.
                if (!channelLoading) {
                    categoryFocused = Boolean.valueOf(true);
                    TextView txtCatName = categoryGallery.getSelectedView().findViewById(R.id.txtCatName);
                    // Red marks the category that owns the focused channel row.
                    txtCatName.setTextColor(Color.parseColor("#ff0000"));
                    hideBars = Boolean.valueOf(false);
                    showOverlay(hideBars);
                    return super.onKeyDown(keyCode, event);
                } else {
                    return true;
                }
            }
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            // With live pause on (settings), the key pauses the live stream and resumes it.
            if (HomeActivity.livePauseEnabled && player != null) {
                player.setPlayWhenReady(!player.getPlayWhenReady());
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

            adjustVolume("up");
            showOverlay(true);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

            adjustVolume("down");
            showOverlay(true);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MUTE) {

            adjustVolume("mute");
            showOverlay(true);
            return true;
        }
        // Digit keys 1–9 always append; each digit restarts the two-second zap timeout.
        if (keyCode == KeyEvent.KEYCODE_1) {

            appendDigit("1");
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_2) {

            appendDigit("2");
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_3) {

            appendDigit("3");
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_4) {

            appendDigit("4");
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_5) {

            appendDigit("5");
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_6) {

            appendDigit("6");
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_7) {

            appendDigit("7");
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_8) {

            appendDigit("8");
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_9) {

            appendDigit("9");
            return true;
        }
        // A leading 0 is ignored, so pressing 0 then 5 gives "5"; later zeros append.
        if (keyCode == KeyEvent.KEYCODE_0) {

            if (!zapInput.equals("")) {

                appendDigit("0");
            }
            return true;
        }
        // Any other key while the overlay is shown restarts the hide timer, so browsing keeps the
        // overlay open.
        if (overlayVisible) {
            hideTimer.cancel();
            hideTimer = new CountDownTimer(HomeActivity.overlayDelay, HomeActivity.overlayDelay) {
                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {
                    hideOverlay();
                }
            }.start();
        }

        // Keys not consumed above get the Activity's default handling, including back.
        return super.onKeyDown(keyCode, event);
    }
}
