/*
 * Shows one movie's details from the extras of its starting intent, and lets the user play it,
 * watch its trailer, mark it as a favorite or open a related movie. onCreate picks tablet or phone
 * widgets from HomeActivity.deviceType and wires the buttons. It then calls populateMovieData,
 * which fills the views and starts loadFavoriteStatus, and then loadCategoryMovies, which fills
 * the grid. Each network step runs in an AsyncTask that builds a URL from the api_url resource and
 * HomeActivity.sessionId, fetches and parses XML through XmlApiClient, and changes views only in
 * onPostExecute. Playback goes to a built-in player activity, or through a server play request to
 * an external player whose returned position is sent back through savelastpos.
 */
package com.melvizo.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.uplay.v3.R;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * openMovieDetails starts a fresh instance and finishes the current one, so moving between related
 * movies replaces this screen instead of stacking new ones on it.
 */
public class MovieDetails extends AppCompatActivity {

    ImageView thumbView;
    ImageView backgroundView;
    TextView titleView;
    TextView imdbView;
    TextView detailsView;
    TextView directorView;
    TextView castView;
    TextView descriptionView;
    TextView audioView;
    TextView subtitlesView;
    /**
     * Set from the "movie_code" extra in populateMovieData, with "na" when missing. The listener,
     * favorite and play URLs read it, so it must be set before any of those requests run.
     */
    String movieCode;
    String movieNameEn;
    /**
     * Trailer id from the "movie_youtubeid" extra, passed on to TrailerActivity. Other methods
     * read the same extra again and treat the value "xxx" as a switch for the play request's
     * vod_type and the built-in player's TYPE.
     */
    String youtubeId;
    Button playButton;
    Button favButton;
    Button trailerButton;
    GridView tabletGridView;
    HListView phoneGridView;
    public ImageLoader imageLoader;
    String movieAudio;
    String movieSubtitles;
    /**
     * Raw "lastpos" extra. It picks the play button label and is passed unchanged to the built-in
     * player as LASTPOS_ID.
     */
    String lastPosition;
    /**
     * Local copy of the favorite state. loadFavoriteStatus sets it from the server, setFavorite
     * flips it after each request, and the favorite click handler reads it to choose between "add"
     * and "rem".
     */
    Boolean isFavorite = false;
    /**
     * Assigned in onCreate, so it points at the instance most recently created.
     */
    public static Activity activeInstance = null;

    /**
     * Asks PackageManager for the package info. The lookup throws NameNotFoundException when the
     * package is absent, and that exception becomes false.
     */
    private boolean isPackageInstalled(String packagename) {

        PackageManager pm = getPackageManager();

        boolean app_installed = true;
        try {

            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);

        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;

        }
        return app_installed;
    }

    /**
     * Sends a playback position to the server on a background thread, together with movieCode and
     * the session id. The "is_xxx" extra switches the path from vod/listener to xxx/listener. When
     * "is_serie" is true, a second request also goes to series/listener with the season and
     * episode extras, each "na" if missing. Responses are only logged. For example, position
     * "5400000" produces a query containing movie_lastposition=5400000.
     */
    private void savelastpos(final String position) {
        // execute() queues this task on AsyncTask's default serial executor, unlike the favorite
        // and category tasks, which use THREAD_POOL_EXECUTOR.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {

                Boolean is_serie = getIntent().getExtras().getBoolean("is_serie", false);

                XmlApiClient xmlclient = new XmlApiClient();
                String urllistener = getResources().getString(R.string.api_url) + "vod/listener/?movie_code=" + movieCode + "&movie_lastposition=" + position + "&user_loggedsession=" + HomeActivity.sessionId;
                Boolean is_xxx = getIntent().getExtras().getBoolean("is_xxx", false);

                if (is_xxx) {
                    urllistener = getResources().getString(R.string.api_url) + "xxx/listener/?movie_code=" + movieCode + "&movie_lastposition=" + position + "&user_loggedsession=" + HomeActivity.sessionId;
                }

                String rs = xmlclient.fetchXml(urllistener);
                Log.e("XML", rs);

                if (is_serie) {

                    String serieurl = getResources().getString(R.string.api_url) + "series/listener/?serie_code=" + movieCode + "&serie_season=" + getIntent().getExtras().getString("serie_season", "na") + "&serie_episode=" + getIntent().getExtras().getString("serie_episode", "na") + "&episode_lastposition=" + position + "&user_loggedsession=" + HomeActivity.sessionId;

                    XmlApiClient xmlclient1 = new XmlApiClient();
                    String rs1 = xmlclient1.fetchXml(serieurl);
                    Log.e("xmlurllistenerserie", rs1);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object obj) {
                super.onPostExecute(obj);
            }
        }.execute();
    }


    /**
     * Opens TrailerActivity with the id held in the youtubeId field. The clicked view is not used.
     */
    private void gotoUplay(View v) {

        Intent q = new Intent(this, TrailerActivity.class);
        String youtubeid = youtubeId;
        q.putExtra("movie_youtubeid", youtubeid);

        startActivity(q);
    }

    //Set selector background on tablets
    private void handleFocus(View v, boolean hasFocus) {
        // Only the tablet focus listener calls this, and tabletGridView is assigned only on
        // tablets. The grid shows the selector drawable while it has focus and a transparent
        // selector otherwise, so no item looks highlighted once focus leaves.
        GridView grid = tabletGridView;

        if (hasFocus) {
            grid.setSelector(R.drawable.selector);
        } else {
            grid.setSelector(R.color.transparent);
        }
    }

    //Set selector background on phones
    private void handleFocus(View v, boolean b, View v1) {
        // The phone variant receives the list as its third argument and casts it to HListView. Its
        // focus listener passes phoneGridView.
        HListView grid = (HListView) v1;

        if (b) {
            grid.setSelector(R.drawable.selector);
        } else {
            grid.setSelector(R.color.transparent);

        }
    }


    //Configuration override
    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context lets Calligraphy apply the configured font as views are
        // inflated.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(base));

        // Copies the current configuration so that only densityDpi changes. An override
        // configuration has to be applied before the activity first reads its resources, which is
        // why this happens in attachBaseContext.
        Configuration newConfig = new Configuration(base.getResources().getConfiguration());
        SharedPreferences sp = getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE);

        // Density comes from the "screen_scale" preference and is 240 when it is unset. At 240 one
        // dp is 1.5 px; a stored 320 makes it 2 px, so every dp-sized layout draws a third larger.
        newConfig.densityDpi = sp.getInt("screen_scale", 240);
        applyOverrideConfiguration(newConfig);


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // MX Player is started with return_result true, so its result intent carries the playback
        // position in milliseconds under "position"; 0 is used when that extra is absent. A
        // cancelled player, or one that returns no data, leaves the saved position as it is.
        if (resultCode == RESULT_OK && data != null) {
            int position = data.getIntExtra("position", 0);
            savelastpos(String.valueOf(position));
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //We set fullscreen flag for tablets
        if (HomeActivity.deviceType.equals("tablet")) {
            // On tablets the action bar is hidden and the window goes fullscreen. Any other
            // deviceType value is locked to portrait instead.
            getSupportActionBar().hide();
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        //Calligraphy font setting
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/" + getResources().getString(R.string.font))
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        // The Calligraphy default is set just above, before this inflation, so the views created
        // here already get the font.
        setContentView(R.layout.activity_movie_details);
        // Published for other classes as the current details screen.
        activeInstance = this;

        thumbView = findViewById(R.id.imgThumb);
        backgroundView = findViewById(R.id.imgBg);
        titleView = findViewById(R.id.txtMovieTitle);
        imdbView = findViewById(R.id.txtImdb);
        detailsView = findViewById(R.id.txtMovDet);
        directorView = findViewById(R.id.txtDirector);
        castView = findViewById(R.id.txtCast);
        descriptionView = findViewById(R.id.txtDesc);
        audioView = findViewById(R.id.txtAudio);
        subtitlesView = findViewById(R.id.txtSubs);
        ListView categoryView = findViewById(R.id.listView2);
        playButton = findViewById(R.id.btnPlay);
        favButton = findViewById(R.id.btnFav);
        trailerButton = findViewById(R.id.btnTrailer);

        // Only the widget that matches the device type is looked up, and the other field stays
        // null. Every later use of the grid therefore branches on deviceType the same way.
        if (HomeActivity.deviceType.equals("tablet")) {
            tabletGridView = findViewById(R.id.gridView);
        } else {
            phoneGridView = findViewById(R.id.gridView_phone);
        }


        if (HomeActivity.deviceType.equals("tablet")) {
            tabletGridView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    handleFocus(v, hasFocus);

                }
            });
        } else {
            phoneGridView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    handleFocus(v, hasFocus, phoneGridView);

                }
            });
        }
        //Play button click
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the external player enabled, the stream URL and package check come from the
                // server first; otherwise the built-in player (VodPlayerClassic when the classic
                // player setting is on, else VodPlayer2) is started directly.
                if (HomeActivity.extPlayerEnabled) {
                    checkPackageAndPlay(movieCode, "auto", movieNameEn, "auto");
                } else {
                    launchVodPlayer();
                }
            }
        });

        //Set favorite button click
        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isFavorite starts false, as the button's first label says, until
                // loadFavoriteStatus finishes.
                if (isFavorite) {

                    setFavorite("rem");
                } else {
                    setFavorite("add");
                }
            }
        });


        //Set focus on play button
        playButton.requestFocus();

        // This must run before any button can be clicked, because it sets movieCode and
        // lastPosition, which the play, trailer and favorite paths read.
        populateMovieData();


        // Fills the related grid from category id "rel".
        loadCategoryMovies("rel");


    }


    private void populateMovieData() {
        // Each extra falls back to "na" when it is missing. getExtras() itself must return a
        // bundle, so this activity has to be started with extras.
        movieCode = getIntent().getExtras().getString("movie_code", "na");
        movieNameEn = getIntent().getExtras().getString("movie_name_en", "na");
        final String movieDescription, movieDirector, movieActors, movieYear, movieStudio, movieRuntime, moviePoster, movieBackground, movieRating, movieImdbRating, availableRes, movie_audio_id;
        youtubeId = getIntent().getExtras().getString("movie_youtubeid", "na");
        movieDescription = getIntent().getExtras().getString("movie_description", "na");
        movieDirector = getIntent().getExtras().getString("movie_director", "na");
        movieActors = getIntent().getExtras().getString("movie_actors", "na");
        movieYear = getIntent().getExtras().getString("movie_year", "na");
        movieStudio = getIntent().getExtras().getString("movie_studio", "na");
        movieRuntime = getIntent().getExtras().getString("movie_runtime", "na");
        moviePoster = getIntent().getExtras().getString("movie_poster", "na");
        movieBackground = getIntent().getExtras().getString("movie_background", "na");
        movieRating = getIntent().getExtras().getString("movie_rating", "na");
        movieImdbRating = getIntent().getExtras().getString("movie_imdbrating", "na");
        availableRes = getIntent().getExtras().getString("available_res", "na");
        movieAudio = getIntent().getExtras().getString("movie_audio", "na");
        movie_audio_id = getIntent().getExtras().getString("movie_audio_id", "na");
        movieSubtitles = getIntent().getExtras().getString("movie_subtitles", "na");
        lastPosition = getIntent().getExtras().getString("lastpos", "na");

        imageLoader = new ImageLoader(this);

        // Any value other than exactly "0", including the "na" fallback, shows the resume label.
        if (!lastPosition.equals("0")) {
            playButton.setText(getString(R.string.play_resume_button));
        } else {
            playButton.setText(getString(R.string.play_button));
        }
        // When the id equals "NA", the trailer button is hidden. Otherwise a click opens
        // TrailerActivity through gotoUplay.
        if (youtubeId.equals("NA")) {
            trailerButton.setVisibility(View.GONE);
        } else {
            trailerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoUplay(v);
                }
            });

        }
        Log.e("img_url", moviePoster);
        imageLoader.displayImage(moviePoster, thumbView);

        // The poster is always requested, but the background is loaded only when its extra is not
        // "NA".
        if (!movieBackground.equals("NA")) {
            imageLoader.displayImage(movieBackground, backgroundView);

        }
        titleView.setText(movieNameEn);
        imdbView.setText(movieImdbRating);
        // For example, year "2010", runtime "148" and rating "PG-13" give "2010 | 148 min |
        // PG-13".
        detailsView.setText(movieYear + " | " + movieRuntime + " min | " + movieRating);
        directorView.setText(movieDirector);
        castView.setText(movieActors);
        descriptionView.setText(movieDescription);
        audioView.setText(movieAudio);
        subtitlesView.setText(movieSubtitles);

        // Started last, once movieCode is set, because the favorite URL includes it.
        loadFavoriteStatus();
    }


    /**
     * Asks the server whether this movie is a favorite, then sets isFavorite and the button label
     * on the UI thread. A one-element array carries the answer from the background half to
     * onPostExecute. It is set to "0" before parsing, so an unparsable reply or one with no movie
     * element shows the add label. With several movie elements, the last isfav value wins.
     */
    private void loadFavoriteStatus() {
        final String[] isFav = new String[1];
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {

                XmlApiClient xmlclient = new XmlApiClient();

                String urlfav = getResources().getString(R.string.api_url) + "user/fav/get/vod/?movie_code=" + movieCode + "&user_loggedsession=" + HomeActivity.sessionId;
                String rs = xmlclient.fetchXml(urlfav);
                isFav[0] = "0";
                Log.e("XML", rs);
                Document dom = null;
                try {
                    dom = xmlclient.parseXml(rs);
                } catch (DOMException ex) {

                }

                if (dom != null) {
                    NodeList nl = dom.getElementsByTagName("movie");
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);
                        isFav[0] = xmlclient.getValue(e, "isfav");

                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object obj) {
                super.onPostExecute(obj);

                // Only "0" means not a favorite; any other isfav text counts as a favorite.
                if (isFav[0].equals("0")) {
                    isFavorite = false;
                    favButton.setText(getResources().getString(R.string.addfav));
                } else {
                    isFavorite = true;
                    favButton.setText(getResources().getString(R.string.remfav));
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Fetches the movies of category newcat in the background and stores one map per movie
     * element, with the keys openMovieDetails passes on. onPostExecute then binds the list to the
     * tablet grid or the phone list. Because parse failures are swallowed, a bad reply simply
     * leaves the grid empty.
     */
    private void loadCategoryMovies(final String newcat) {
        // Filled only in doInBackground and read only from onPostExecute onward, so the UI thread
        // never sees it while it is still growing.
        final ArrayList<HashMap<String, String>> movieList = new ArrayList<HashMap<String, String>>();
        new AsyncTask<Object, Void, Object>() {

            @Override
            protected Object doInBackground(Object[] params) {

                XmlApiClient xmlclient = new XmlApiClient();
                String youtubeid = getIntent().getExtras().getString("movie_youtubeid");
                String category_url;
                if (youtubeid.equals("xxx")) {
                    category_url = getResources().getString(R.string.api_url) + "vod/get/cat/?lang=" + HomeActivity.language + "&catid=" + newcat + "&user_loggedsession=" + HomeActivity.sessionId;
                } else {
                    category_url = getResources().getString(R.string.api_url) + "vod/get/cat/?lang=" + HomeActivity.language + "&catid=" + newcat + "&user_loggedsession=" + HomeActivity.sessionId;
                }
                String rs = xmlclient.fetchXml(category_url);
                Log.e("XML", rs);
                Document dom = null;
                try {
                    dom = xmlclient.parseXml(rs);
                } catch (DOMException ex) {

                }

                if (dom != null) {
                    NodeList nl = dom.getElementsByTagName("movie");
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> pair = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);
                        pair.put("movie_code", xmlclient.getValue(e, "movie_code"));
                        pair.put("movie_name_en", xmlclient.getValue(e, "movie_name_en"));
                        // When the current movie's id extra is "xxx", every related entry also
                        // gets "xxx". Opening one of them therefore keeps the same play request
                        // type and player TYPE as this movie.
                        youtubeid = getIntent().getExtras().getString("movie_youtubeid");
                        if (youtubeid.equals("xxx")) {
                            pair.put("movie_youtubeid", "xxx");
                        } else {
                            pair.put("movie_youtubeid", xmlclient.getValue(e, "movie_youtubeid"));
                        }

                        pair.put("movie_director", xmlclient.getValue(e, "movie_director"));
                        pair.put("movie_actors", xmlclient.getValue(e, "movie_actors"));
                        pair.put("movie_year", xmlclient.getValue(e, "movie_year"));
                        pair.put("movie_studio", xmlclient.getValue(e, "movie_studio"));
                        pair.put("movie_runtime", xmlclient.getValue(e, "movie_runtime"));
                        pair.put("movie_rating", xmlclient.getValue(e, "movie_rating"));
                        pair.put("movie_poster", xmlclient.getValue(e, "movie_poster"));
                        pair.put("movie_background", xmlclient.getValue(e, "movie_background"));
                        pair.put("movie_imdbrating", xmlclient.getValue(e, "movie_imdbrating"));
                        pair.put("available_res", xmlclient.getValue(e, "available_res"));
                        pair.put("movie_description", xmlclient.getValue(e, "movie_description"));
                        pair.put("movie_audio", xmlclient.getValue(e, "movie_audio"));
                        pair.put("movie_subtitles", xmlclient.getValue(e, "movie_subtitles"));
                        pair.put("lastpos", xmlclient.getValue(e, "lastpos"));
                        pair.put("has_mkv", xmlclient.getValue(e, "has_mkv"));
                        pair.put("tag1", xmlclient.getValue(e, "tag1"));

                        movieList.add(pair);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object obj) {
                super.onPostExecute(obj);

                // One adapter over movieList serves both layouts.
                TvModeMovieListAdapter list = new TvModeMovieListAdapter(MovieDetails.this, movieList);

                //Populate grid view for tablets
                if (HomeActivity.deviceType.equals("tablet")) {
                    tabletGridView.setAdapter(list);
                    // The clicked position indexes movieList directly, so the list must stay
                    // unchanged after it is bound.
                    tabletGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            openMovieDetails(movieList.get(position).get("movie_code"), movieList.get(position).get("movie_name_en"), movieList.get(position).get("movie_youtubeid"), movieList.get(position).get("movie_poster"), movieList.get(position).get("movie_background"), movieList.get(position).get("movie_director"), movieList.get(position).get("movie_actors"), movieList.get(position).get("movie_year"), movieList.get(position).get("movie_studio"), movieList.get(position).get("movie_runtime"), movieList.get(position).get("movie_rating"), movieList.get(position).get("movie_imdbrating"), movieList.get(position).get("available_res"), movieList.get(position).get("movie_description"), movieList.get(position).get("movie_audio"), movieList.get(position).get("movie_subtitles"), movieList.get(position).get("lastpos"), movieList.get(position).get("has_mkv"));
                        }
                    });

                    // The tablet grid shows two columns.
                    tabletGridView.setNumColumns(2);
                } else {
                    phoneGridView.setAdapter(list);
                    // HListView uses its library's own AdapterView listener type, not the platform
                    // one.
                    phoneGridView.setOnItemClickListener(new it.sephiroth.android.library.widget.AdapterView.OnItemClickListener() {
                        public void onItemClick(it.sephiroth.android.library.widget.AdapterView<?> arg0, View v, int position, long arg3) {
                            openMovieDetails(movieList.get(position).get("movie_code"), movieList.get(position).get("movie_name_en"), movieList.get(position).get("movie_youtubeid"), movieList.get(position).get("movie_poster"), movieList.get(position).get("movie_background"), movieList.get(position).get("movie_director"), movieList.get(position).get("movie_actors"), movieList.get(position).get("movie_year"), movieList.get(position).get("movie_studio"), movieList.get(position).get("movie_runtime"), movieList.get(position).get("movie_rating"), movieList.get(position).get("movie_imdbrating"), movieList.get(position).get("available_res"), movieList.get(position).get("movie_description"), movieList.get(position).get("movie_audio"), movieList.get(position).get("movie_subtitles"), movieList.get(position).get("lastpos"), movieList.get(position).get("has_mkv"));

                        }
                    });

                }

                // Puts focus back on the play button once the grid is bound, as onCreate does.
                playButton.requestFocus();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);

    }


    /**
     * Opens a details screen for a related movie by copying each field into the same extra keys
     * that populateMovieData reads. It then finishes this screen.
     */
    private void openMovieDetails(String moviecode, String movienameen, String youtubeid,
                                  String movieposter, String moviebackground, String moviedirector, String movieactors,
                                  String movieyear, String moviestudio, String movieruntime, String movierating, String movieimdbrating, String available_res, String movie_description, String movie_audio, String movie_subtitles, String lastpos, String has_mkv) {

        // An explicit intent to this same class, so the new screen runs the same onCreate flow.
        Intent q = new Intent(this, MovieDetails.class);
        q.putExtra("movie_code", moviecode);
        q.putExtra("movie_name_en", movienameen);
        q.putExtra("movie_youtubeid", youtubeid);

        q.putExtra("movie_director", moviedirector);
        q.putExtra("movie_actors", movieactors);
        q.putExtra("movie_year", movieyear);
        q.putExtra("movie_studio", moviestudio);
        q.putExtra("movie_runtime", movieruntime);
        q.putExtra("movie_rating", movierating);
        q.putExtra("movie_poster", movieposter);
        q.putExtra("movie_background", moviebackground);
        q.putExtra("movie_imdbrating", movieimdbrating);
        q.putExtra("available_res", available_res);
        q.putExtra("movie_description", movie_description);
        q.putExtra("movie_audio", movie_audio);
        q.putExtra("movie_subtitles", movie_subtitles);
        q.putExtra("lastpos", lastpos);
        q.putExtra("has_mkv", has_mkv);

        startActivity(q);
        finish();
    }

    /**
     * Starts the built-in player for this movie: VodPlayerClassic when
     * HomeActivity.classicPlayerEnabled is set, VodPlayer2 otherwise. Server, season and episode
     * are all "0" for a movie, and the saved position is passed on as text, unchanged.
     */
    private void launchVodPlayer() {
        Intent i = new Intent(getApplicationContext(), HomeActivity.classicPlayerEnabled ? VodPlayerClassic.class : VodPlayer2.class);
        i.putExtra("TYPE", "movie");
        i.putExtra("CODE", movieCode); //the current movie code
        i.putExtra("SERVER", "0");
        i.putExtra("SEASON", "0");
        i.putExtra("EPISODE", "0");
        i.putExtra("LASTPOS_ID", lastPosition); // the last position
        Log.e("youtubeid", getIntent().getExtras().getString("movie_youtubeid"));
        // The final TYPE is "vip" when the current movie's id extra is "xxx" and "vod" in every
        // other case.
        String vodType = "vod";
        if (getIntent().getExtras().getString("movie_youtubeid").equals("xxx")) {
            vodType = "vip";
        }
        i.putExtra("TYPE", vodType); //overrides the type set above: vod or vip
        startActivity(i);
    }

    /**
     * Asks the vod/play endpoint for the stream URL, the saved position and the package flag. The
     * request uses the movieCode field, with vod_type "xxx" instead of "movie" when the id extra
     * is "xxx". On the UI thread it then either shows a no-package message and closes this screen,
     * or hands the URL to playWithMxPlayer.
     */
    private void checkPackageAndPlay(final String moviecode, final String resolution, final String movienameen, final String moviedirector) {

        // These one-element arrays carry results from doInBackground to onPostExecute. They start
        // as empty strings, so a missing element leaves "".
        final String[] streamUrl = {""};
        final String[] lastpositionMSec = {""};
        final String[] has_package = {""};

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {

                XmlApiClient xmlclient = new XmlApiClient();

                String urlplay = getResources().getString(R.string.api_url) + "vod/play/?user_loggedsession=" + HomeActivity.sessionId + "&vod_type=movie&vod_content_id=" + movieCode;
                if (getIntent().getExtras().getString("movie_youtubeid").equals("xxx")) {
                    urlplay = getResources().getString(R.string.api_url) + "vod/play/?user_loggedsession=" + HomeActivity.sessionId + "&vod_type=xxx&vod_content_id=" + movieCode;
                }
                String rs = xmlclient.fetchXml(urlplay);
                Log.e("XML", rs);

                Document dom = null;
                try {
                    dom = xmlclient.parseXml(rs);
                } catch (DOMException ex) {

                }

                // has_package comes from the last user element, while url and lastpos come from
                // the last movie element.
                if (dom != null) {
                    NodeList nl = dom.getElementsByTagName("user");
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);
                        has_package[0] = xmlclient.getValue(e, "has_package");

                    }
                }
                if (dom != null) {
                    NodeList nl = dom.getElementsByTagName("movie");
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);
                        streamUrl[0] = xmlclient.getValue(e, "url");
                        lastpositionMSec[0] = xmlclient.getValue(e, "lastpos");

                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object obj) {
                super.onPostExecute(obj);
                Log.e("url", streamUrl[0]);

                String urlplay = streamUrl[0];

                // The lastpos text from the play response becomes the start position given to MX
                // Player; it is 0 when it is empty, for example when no movie element was returned.
                int lastpositionMSecInt = lastpositionMSec[0].isEmpty() ? 0 : Integer.valueOf(lastpositionMSec[0]);

                // Only the exact value "0" blocks playback. An empty flag, as when no user element
                // came back, still goes on to the player.
                if (has_package[0].equals("0")) {

                    Toast.makeText(getApplicationContext(), "You do not have a package for this content", Toast.LENGTH_SHORT).show();
                    // Closing the screen returns the user to whatever was below it.
                    finish();
                } else {

                    playWithMxPlayer(urlplay, movienameen, lastpositionMSecInt);
                }

            }
        }.execute();

    }


    /**
     * Sends an "add" or "rem" request for this movie, then flips isFavorite and the button label
     * once the request finishes. The response text is not read, so the new state follows the mode
     * that was sent.
     */
    private void setFavorite(final String mode) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {

                XmlApiClient xmlclient = new XmlApiClient();
                String urlfav = getResources().getString(R.string.api_url) + "user/fav/set/vod/?movie_code=" + movieCode + "&mode=" + mode + "&user_loggedsession=" + HomeActivity.sessionId;
                xmlclient.fetchXml(urlfav);

                return null;
            }

            @Override
            protected void onPostExecute(Object obj) {
                super.onPostExecute(obj);


                if (isFavorite) {
                    isFavorite = false;
                    favButton.setText(getResources().getString(R.string.addfav));
                } else {
                    isFavorite = true;
                    favButton.setText(getResources().getString(R.string.remfav));
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    //Launch MX Player
    public void playWithMxPlayer(final String url, String title, final int lastpos) {
        //Check if MX Player Pro or the free edition is installed
        if (isPackageInstalled("com.mxtech.videoplayer.pro") || isPackageInstalled("com.mxtech.videoplayer.ad")) {


            // Builds a view intent for the stream URL aimed at an external player package. The pro
            // package is preferred when it is installed. The intent passes the title and start
            // position in milliseconds, and it is started for a result so that onActivityResult
            // can save the position the player returns.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            final Uri uri = Uri.parse(url);
            // Data and type are set in one call because setting them separately with setData and
            // setType clears the other value.
            intent.setDataAndType(uri, "*/mkv");

            // Each package has its own activity class name, so the explicit component is set to
            // match the package chosen.
            if (!isPackageInstalled("com.mxtech.videoplayer.pro")) {
                intent.setPackage("com.mxtech.videoplayer.ad");
                intent.setClassName("com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.ad.ActivityScreen");
            } else {
                intent.setPackage("com.mxtech.videoplayer.pro");
                intent.setClassName("com.mxtech.videoplayer.pro", "com.mxtech.videoplayer.ActivityScreen");
            }

            intent.putExtra("secure_uri", true);
            //Pass title
            intent.putExtra("title", title);

            //Pass position
            intent.putExtra("position", lastpos);


            // onActivityResult does not check request code 0, so it handles the result of any
            // request.
            intent.putExtra("return_result", true);
            startActivityForResult(intent, 0);
        } else {
            // When neither package is installed, a market: URI opens the store page for the free
            // package.
            Toast.makeText(getApplicationContext(), "Please install MX Player", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.mxtech.videoplayer.ad")));
        }


    }

    /**
     * Every branch returns the default handling, so D-pad keys move focus as usual.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            return super.onKeyDown(keyCode, event);
        } else if (HomeActivity.deviceType.equals("tablet")) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && tabletGridView.hasFocus()) {
                return super.onKeyDown(keyCode, event);
            } else {
                return super.onKeyDown(keyCode, event);
            }

        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * Runs each time the screen comes back to the front, including after the external player
     * returns.
     */
    @Override
    protected void onResume() {
        super.onResume();

        //Check if session is valid
        if (HomeActivity.sessionId.length() < 3) {
            // A session id shorter than 3 characters opens ErrorActivity in a new task. This
            // screen is not finished here.
            Intent intent = new Intent(this, ErrorActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }


    }
}
