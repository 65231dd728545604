/*
 * Runs the home screen of a streaming client. On creation it measures the screen to choose a
 * tablet or phone layout, then starts parallel background requests to an XML API, each carrying
 * the static session id; their replies fill horizontal rows of movies, series, recent items and TV
 * channels. The newest-movie reply also fills a hero banner with play, favourite and trailer
 * buttons. Static fields hold the session, user details and player switches shared with other
 * screens; the switches are read from preferences in onCreate and written back on every onResume.
 * A static timer calls a keepalive endpoint every minute, and a reply other than "ok" logs out and
 * returns to the login screen. Playback goes either to an in-app player or to an external player
 * app, whose returned position is reported back to the server.
 */
package com.melvizo.tvapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.uplay.v3.R;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * One activity holds every row. Each loader is an anonymous AsyncTask that fetches and parses in
 * doInBackground and touches views only in onPostExecute, so every view field must be bound in
 * onCreate before loadAllHomeSections starts the loads. Results travel from worker to UI thread
 * through final lists or one-element arrays captured by the task.
 */
public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * clientIp and userName are only read in this class; they build the "User: ... IP: ..." line
     * in the tablet header text and the phone drawer header.
     */
    public static String clientIp;
    public static String userName;
    public static String contactInfo = "";
    public static Boolean playbackStarted;
    /**
     * Overwritten from MainActivity.currentLanguage at the start of onCreate, before the locale is
     * applied; it is sent as the lang parameter of the movie category, latest-content and series
     * category requests, but not of the latest-episodes request.
     */
    public static String language = "th";
    /**
     * Appended as user_loggedsession to every request made here. onResume opens the error screen
     * whenever it is shorter than three characters, so the value must be set before this activity
     * resumes.
     */
    public static String sessionId = "";
    public static String userRegion = "";
    /**
     * Written in the summary reply handler with each "|" replaced by a space; it is public and
     * static, so it outlives this instance.
     */
    public static String packageSummary = "";
    public static String tvServer;
    public static String tvQuality;
    public static String serverName;
    public static String vodQuality;
    public static String vodAudio;
    public static String vodSubs;
    public static Boolean defaultPlayerEnabled = false;
    /**
     * These player switches are read from preferences in onCreate and saved back on every onResume
     * under livepause, mxplayer, classicplayer and extplayer. classicPlayerEnabled picks the
     * in-app player class in openVodPlayer, and extPlayerEnabled sends hero playback to the
     * external player path instead.
     */
    public static Boolean livePauseEnabled = false;
    public static Boolean mxPlayerEnabled = false;
    public static Boolean classicPlayerEnabled = false;
    public static Boolean extPlayerEnabled = false;
    /**
     * Filled from the image_url string resource in onCreate.
     */
    public static String imageBaseUrl = "";
    /**
     * Becomes "tablet" in onCreate when the measured diagonal is above 6.75; every layout, header
     * and click branch in this class tests equals("tablet"), and any other value takes the phone
     * path. Being static, it is never set back in this class once set.
     */
    public static String deviceType = "";
    /**
     * The last channel chosen from a row click, handed to the TV player by openSection. Both
     * defaults match the ones loadPlayerPreferences uses, and each resume writes both values back
     * to preferences.
     */
    public static String lastChannelCode = "hd-ch3";
    public static String lastChannelIcon = "hd-ch3";
    /**
     * Set to this at the end of onCreate. Several toasts use it as their Context, and logout and
     * session expiry finish it in addition to the running instance.
     */
    public static Activity currentActivity = null;
    /**
     * When true, the next resume with private mode "no" rebuilds the account header once and
     * clears the flag; with any other private mode it stays true until such a resume.
     */
    public static Boolean needsNavRefresh = false;
    /**
     * Static, so a single keepalive schedule is shared by all instances. onCreate cancels any
     * leftover timer, onResume cancels before scheduling a new one, and session expiry and full
     * exit cancel it as well.
     */
    static Timer sessionTimer;
    public static Boolean loggedIn;
    /**
     * Stored under overlayDelay, with 5000 as the default when loading.
     */
    public static int overlayDelay = 5000;
    /**
     * In this class it holds "no", "yes", "maybe" or "maybetv". onResume shows or hides the
     * private menu entries from it first, and only then turns either "maybe" value into "yes".
     */
    public static String privateMode = "no";
    /**
     * Keeps the previous hero image visible beneath backgroundImage while the new image fades in,
     * then receives the new image when the fade ends.
     */
    ImageView secondaryBackgroundImage;
    /**
     * Its alpha follows the vertical scroll of cat_scroll, from transparent at the top to fully
     * opaque from 450 pixels down.
     */
    ImageView darkOverlayImage;
    /**
     * Each list and title pair starts in the layout's own visibility and is made visible by the
     * loader that fills it; the list keeps the adapter and click listener bound to that load's
     * result list until the next load of the same row.
     */
    HListView recentList;
    TextView recentTitle;
    HListView popularVodList;
    TextView popularVodTitle;
    HListView updatedVodList;
    TextView updatedVodTitle;
    HListView popularSeriesList;
    TextView popularSeriesTitle;
    HListView newSeriesList;
    TextView newSeriesTitle;
    HListView seriesRerunList;
    TextView seriesRerunTitle;
    HListView tvGenreSeriesList;
    TextView tvGenreSeriesTitle;
    HListView otherGenreSeriesList;
    TextView otherGenreSeriesTitle;
    HListView tvChannelList;
    TextView tvChannelTitle;
    /**
     * One loader shared by all row loads: each load shows it when it starts and hides it when its
     * own reply has been drawn.
     */
    ProgressBar loadingBar;
    /**
     * The vertical scroll view holding the rows; its scroll changes drive the dark overlay through
     * updateHeroAlphaOnScroll.
     */
    ScrollView cat_scroll;

    /**
     * Code of the movie shown in the hero banner. checkFavorite, toggleFavorite and the playback
     * position report all send this value, so it must be updated before any of them runs for a new
     * hero item.
     */
    String currentMovieCode;
    /**
     * Local favourite state of the hero movie. checkFavorite sets it from the server,
     * toggleFavorite flips it after each request, and onHeroFavClicked reads it to choose between
     * "add" and "rem".
     */
    Boolean isFavorite = false;
    NavigationView navigationView;
    ImageView accountIcon;
    TextView accountPhoneText;
    TextView accountPackageText;
    Button heroPlayButton;
    Button heroFavButton;
    Button heroTrailerButton;
    /**
     * Trailer id of the current hero item, set by updateHeroSection and handed to TrailerActivity.
     */
    String trailerYoutubeId;
    TextView heroTitleText;
    TextView heroDescriptionText;
    /**
     * Position of the last channel clicked in the channel row, sent as SUBCATPOSITION. Opening a
     * channel from the recent row leaves the previous value in place.
     */
    int selectedChannelIndex;
    HListView mainGridList;
    TextView mainGridTitle;
    LinearLayout noContentLayout;
    ImageView backgroundImage;
    /**
     * Scratch buffers for building the serie_seasons text while parsing; both are cleared for each
     * series node that has season children, before that node's entries are added.
     */
    List<String> seasonEntries = new ArrayList<>();
    StringBuilder seasonBuilder = new StringBuilder();
    /**
     * Holds the status from the most recent summary check in openAccountScreen.
     */
    String sessionStatus = "";
    /**
     * The drawer, its toggle and navigationView are created only in the phone layout branch of
     * onCreate; on tablets they stay null.
     */
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private Button menuButton;
    Boolean firstResume = true;
    /**
     * Becomes true at the end of the first onResume and stays true.
     */
    Boolean resumedOnce = false;

    /**
     * Asks the server whether currentMovieCode is a favourite, then sets isFavorite and the hero
     * favourite button label from the reply. The code is read on the worker thread when the
     * request is built, so the hero movie must already be set when this is called.
     */
    private void checkFavorite() {
        // A one-element array lets the anonymous task carry the result from doInBackground to
        // onPostExecute.
        final String[] favResult = new String[1];
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                // Starts as "0", which leads to the add label, so a reply without a movie node, or
                // a document whose parsing throws DOMException, ends as "not favourite".
                favResult[0] = "0";
                XmlApiClient xmlApiClient = new XmlApiClient();
                String url = getResources().getString(R.string.api_url) + "user/fav/get/vod/?movie_code=" + currentMovieCode + "&user_loggedsession=" + sessionId;
                String xml = xmlApiClient.fetchXml(url);
                // Logs the URL cut just before the session parameter, so the session id is not
                // written to the log.
                Log.e("XMLURL", url.substring(0, url.indexOf("user_loggedsession=")));
                Document doc = null;
                try {
                    doc = xmlApiClient.parseXml(xml);
                } catch (DOMException e) {
                }
                if (doc != null) {
                    // Each movie node overwrites the result, so with several nodes the last one's
                    // isfav value decides.
                    NodeList nodeList = doc.getElementsByTagName("movie");
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Element element = (Element) nodeList.item(i);
                        favResult[0] = xmlApiClient.getValue(element, "isfav");
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                // Only the exact string "0" means "not favourite"; any other value sets isFavorite
                // and shows the remove label.
                if (favResult[0].equals("0")) {
                    isFavorite = false;
                    heroFavButton.setText(getResources().getString(R.string.addfav));
                } else {
                    isFavorite = true;
                    heroFavButton.setText(getResources().getString(R.string.remfav));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Fetches one movie category and binds it to a row chosen by the id. The list is filled only
     * on the worker and read only after onPostExecute, so the adapter and the click handlers see
     * the same finished list in the same order.
     */
    private void loadCategoryMovies(final String cat_id) {
        // Clears the empty-state panel and shows the shared loader before the request starts.
        noContentLayout.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        final ArrayList<HashMap<String, String>> movies = new ArrayList<>();
        new AsyncTask() {
            // Used only by the main grid. currentMovieCode is set before checkFavorite so that the
            // favourite request asks about the newly chosen movie.
            private void onMovieClick(ArrayList<HashMap<String, String>> list, AdapterView<?> parent, View view, int position, long id) {
                // a different entry updates the hero section, the one already shown opens its details
                if (list.get(position).get("movie_code") != currentMovieCode) {
                    currentMovieCode = list.get(position).get("movie_code");
                    checkFavorite();
                    updateHeroSection(list.get(position).get("movie_code"), list.get(position).get("movie_name_en"), list.get(position).get("movie_youtubeid"), list.get(position).get("movie_poster"), list.get(position).get("movie_background"), list.get(position).get("movie_director"), list.get(position).get("movie_actors"), list.get(position).get("movie_year"), list.get(position).get("movie_studio"), list.get(position).get("movie_runtime"), list.get(position).get("movie_rating"), list.get(position).get("movie_imdbrating"), list.get(position).get("available_res"), list.get(position).get("movie_description"), list.get(position).get("movie_audio"), list.get(position).get("movie_audio_id"), list.get(position).get("movie_subtitles"), list.get(position).get("lastpos"), list.get(position).get("has_mkv"));
                    return;
                }
                openMovieDetails(list.get(position).get("movie_code"), list.get(position).get("movie_name_en"), list.get(position).get("movie_youtubeid"), list.get(position).get("movie_poster"), list.get(position).get("movie_background"), list.get(position).get("movie_director"), list.get(position).get("movie_actors"), list.get(position).get("movie_year"), list.get(position).get("movie_studio"), list.get(position).get("movie_runtime"), list.get(position).get("movie_rating"), list.get(position).get("movie_imdbrating"), list.get(position).get("available_res"), list.get(position).get("movie_description"), list.get(position).get("movie_audio"), list.get(position).get("movie_audio_id"), list.get(position).get("movie_subtitles"), list.get(position).get("lastpos"), list.get(position).get("has_mkv"));
            }

            // Popular-row clicks open MovieDetails at once and leave the hero banner,
            // currentMovieCode and favourite state untouched.
            private void onPopMovieClick(ArrayList<HashMap<String, String>> list, AdapterView<?> parent, View view, int position, long id) {
                openMovieDetails(list.get(position).get("movie_code"), list.get(position).get("movie_name_en"), list.get(position).get("movie_youtubeid"), list.get(position).get("movie_poster"), list.get(position).get("movie_background"), list.get(position).get("movie_director"), list.get(position).get("movie_actors"), list.get(position).get("movie_year"), list.get(position).get("movie_studio"), list.get(position).get("movie_runtime"), list.get(position).get("movie_rating"), list.get(position).get("movie_imdbrating"), list.get(position).get("available_res"), list.get(position).get("movie_description"), list.get(position).get("movie_audio"), list.get(position).get("movie_audio_id"), list.get(position).get("movie_subtitles"), list.get(position).get("lastpos"), list.get(position).get("has_mkv"));
            }

            // The updated row behaves exactly like the popular row: a click opens MovieDetails
            // with the entry's fields.
            private void onUpdatedMovieClick(ArrayList<HashMap<String, String>> list, AdapterView<?> parent, View view, int position, long id) {
                openMovieDetails(list.get(position).get("movie_code"), list.get(position).get("movie_name_en"), list.get(position).get("movie_youtubeid"), list.get(position).get("movie_poster"), list.get(position).get("movie_background"), list.get(position).get("movie_director"), list.get(position).get("movie_actors"), list.get(position).get("movie_year"), list.get(position).get("movie_studio"), list.get(position).get("movie_runtime"), list.get(position).get("movie_rating"), list.get(position).get("movie_imdbrating"), list.get(position).get("available_res"), list.get(position).get("movie_description"), list.get(position).get("movie_audio"), list.get(position).get("movie_audio_id"), list.get(position).get("movie_subtitles"), list.get(position).get("lastpos"), list.get(position).get("has_mkv"));
            }

            @Override
            protected Object doInBackground(Object[] params) {
                XmlApiClient xmlApiClient = new XmlApiClient();
                // The request carries language, category id and session; the log line that follows
                // repeats the URL with the session value left off.
                String xml = xmlApiClient.fetchXml(getResources().getString(R.string.api_url) + "vod/get/cat/?lang=" + language + "&catid=" + cat_id + "&user_loggedsession=" + sessionId);
                Log.e("XMLURL", getResources().getString(R.string.api_url) + "vod/get/cat/?lang=" + language + "&catid=" + cat_id + "&user_loggedsession=");
                Document doc = null;
                try {
                    doc = xmlApiClient.parseXml(xml);
                } catch (DOMException e) {
                }
                if (doc != null) {
                    // Each movie node becomes one map keyed by the same tag names, and the adapter
                    // and click handlers read fields through these keys. A null document leaves
                    // the list empty, and onPostExecute then still shows the row title with an
                    // empty row.
                    NodeList nodeList = doc.getElementsByTagName("movie");
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        HashMap<String, String> movie = new HashMap<>();
                        Element element = (Element) nodeList.item(i);
                        movie.put("movie_code", xmlApiClient.getValue(element, "movie_code"));
                        movie.put("movie_name_en", xmlApiClient.getValue(element, "movie_name_en"));
                        movie.put("movie_youtubeid", xmlApiClient.getValue(element, "movie_youtubeid"));
                        movie.put("movie_director", xmlApiClient.getValue(element, "movie_director"));
                        movie.put("movie_actors", xmlApiClient.getValue(element, "movie_actors"));
                        movie.put("movie_year", xmlApiClient.getValue(element, "movie_year"));
                        movie.put("movie_poster", xmlApiClient.getValue(element, "movie_poster"));
                        movie.put("movie_background", xmlApiClient.getValue(element, "movie_background"));
                        movie.put("movie_studio", xmlApiClient.getValue(element, "movie_studio"));
                        movie.put("movie_runtime", xmlApiClient.getValue(element, "movie_runtime"));
                        movie.put("movie_rating", xmlApiClient.getValue(element, "movie_rating"));
                        movie.put("movie_imdbrating", xmlApiClient.getValue(element, "movie_imdbrating"));
                        movie.put("available_res", xmlApiClient.getValue(element, "available_res"));
                        movie.put("movie_description", xmlApiClient.getValue(element, "movie_description"));
                        movie.put("movie_audio", xmlApiClient.getValue(element, "movie_audio"));
                        movie.put("movie_audio_id", xmlApiClient.getValue(element, "movie_audio_id"));
                        movie.put("movie_subtitles", xmlApiClient.getValue(element, "movie_subtitles"));
                        movie.put("lastpos", xmlApiClient.getValue(element, "lastpos"));
                        movie.put("has_mkv", xmlApiClient.getValue(element, "has_mkv"));
                        movie.put("tag1", xmlApiClient.getValue(element, "tag1"));
                        movies.add(movie);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                TvModeMovieListAdapter adapter = new TvModeMovieListAdapter(HomeActivity.this, movies);
                AdapterView.OnItemClickListener onItemClickListener;
                // Routing by id: "new" fills the main grid and the hero, "pop" the popular row,
                // and anything else, such as "upd" from loadAllHomeSections, the updated row.
                if (cat_id.equals("new")) {
                    // The first "new" entry becomes the hero. An empty reply leaves the hero as
                    // it was.
                    if (!movies.isEmpty()) {
                        updateHeroSection(movies.get(0).get("movie_code"), movies.get(0).get("movie_name_en"), movies.get(0).get("movie_youtubeid"), movies.get(0).get("movie_poster"), movies.get(0).get("movie_background"), movies.get(0).get("movie_director"), movies.get(0).get("movie_actors"), movies.get(0).get("movie_year"), movies.get(0).get("movie_studio"), movies.get(0).get("movie_runtime"), movies.get(0).get("movie_rating"), movies.get(0).get("movie_imdbrating"), movies.get(0).get("available_res"), movies.get(0).get("movie_description"), movies.get(0).get("movie_audio"), movies.get(0).get("movie_audio_id"), movies.get(0).get("movie_subtitles"), movies.get(0).get("lastpos"), movies.get(0).get("has_mkv"));
                        currentMovieCode = movies.get(0).get("movie_code");
                        checkFavorite();
                    }
                    mainGridTitle.setVisibility(View.VISIBLE);
                    mainGridList.setVisibility(View.VISIBLE);
                    mainGridList.setAdapter(adapter);
                    // The lambda captures this load's list, so a click reads the same position the
                    // adapter drew.
                    onItemClickListener = (parent, view, position, id) -> onMovieClick(movies, parent, view, position, id);
                    mainGridList.setOnItemClickListener(onItemClickListener);
                } else if (cat_id.equals("pop")) {
                    popularVodTitle.setVisibility(View.VISIBLE);
                    popularVodList.setVisibility(View.VISIBLE);
                    popularVodList.setAdapter(adapter);
                    onItemClickListener = (parent, view, position, id) -> onPopMovieClick(movies, parent, view, position, id);
                    popularVodList.setOnItemClickListener(onItemClickListener);
                } else {
                    updatedVodTitle.setVisibility(View.VISIBLE);
                    updatedVodList.setVisibility(View.VISIBLE);
                    updatedVodList.setAdapter(adapter);
                    onItemClickListener = (parent, view, position, id) -> onUpdatedMovieClick(movies, parent, view, position, id);
                    updatedVodList.setOnItemClickListener(onItemClickListener);
                }
                // Each finished load hides the shared loader as soon as its own row is drawn.
                loadingBar.setVisibility(View.GONE);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Fills the recent row from the user's latest items. While parsing, entries whose content_type
     * is "tv" are left out, so the row holds movies and series only.
     */
    private void loadLatestContent() {
        noContentLayout.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        final ArrayList<HashMap<String, String>> contents = new ArrayList<>();
        new AsyncTask() {
            // A long press acts only on "tv" entries by toggling the channel favourite, and it
            // always returns true so the press is consumed and no click follows.
            private boolean onContentLongClick(ArrayList<HashMap<String, String>> list, AdapterView<?> parent, View view, int position, long id) {
                if (list.get(position).get("content_type").equals("tv")) {
                    toggleChannelFavorite(list.get(position).get("content_code"));
                }
                return true;
            }

            // Dispatches by content_type: "tv" with have_package "1" stores the last channel and
            // opens the TV player, "movie" with have_package "1" opens MovieDetails, "serie" or
            // "series" opens SerieDetails without a package check, and any other type does
            // nothing. A missing package for tv or movie only shows a toast.
            private void onContentClick(ArrayList<HashMap<String, String>> list, AdapterView<?> parent, View view, int position, long id) {
                if (list.get(position).get("content_type").equals("tv")) {
                    if (list.get(position).get("have_package").equals("1")) {
                        lastChannelCode = list.get(position).get("content_code");
                        lastChannelIcon = list.get(position).get("content_poster");
                        openSection("tv");
                    } else {
                        Toast.makeText(getApplicationContext(), "You do not have a package for this content", Toast.LENGTH_SHORT).show();
                    }
                }
                if (list.get(position).get("content_type").equals("movie")) {
                    if (list.get(position).get("have_package").equals("1")) {
                        // The content_ fields go in the positional order openMovieDetails expects,
                        // with content_lastpos as the resume value and content_available_res as
                        // the resolutions.
                        openMovieDetails(list.get(position).get("content_code"), list.get(position).get("content_name_en"), list.get(position).get("content_youtubeid"), list.get(position).get("content_poster"), list.get(position).get("content_background"), list.get(position).get("content_director"), list.get(position).get("content_actors"), list.get(position).get("content_year"), list.get(position).get("content_studio"), list.get(position).get("content_runtime"), list.get(position).get("content_rating"), list.get(position).get("content_imdbrating"), list.get(position).get("content_available_res"), list.get(position).get("content_description"), list.get(position).get("content_audio"), list.get(position).get("content_audio_id"), list.get(position).get("content_subtitles"), list.get(position).get("content_lastpos"), list.get(position).get("has_mkv"));
                    } else {
                        Toast.makeText(getApplicationContext(), "You do not have a package for this content", Toast.LENGTH_SHORT).show();
                    }
                }
                if (list.get(position).get("content_type").equals("serie") || list.get(position).get("content_type").equals("series")) {
                    openSerieDetails(list.get(position).get("content_code"), list.get(position).get("content_name_en"), list.get(position).get("content_youtubeid"), list.get(position).get("content_poster"), list.get(position).get("content_background"), list.get(position).get("content_director"), list.get(position).get("content_actors"), list.get(position).get("content_year"), list.get(position).get("content_studio"), list.get(position).get("content_rating"), list.get(position).get("content_imdbrating"), list.get(position).get("content_country"), list.get(position).get("content_audio"), list.get(position).get("content_subtitles"), list.get(position).get("content_description"), list.get(position).get("content_available_res"), list.get(position).get("content_seasons"), list.get(position).get("content_tags"));
                }
            }

            @Override
            protected Object doInBackground(Object[] params) {
                XmlApiClient xmlApiClient = new XmlApiClient();
                // The latest endpoint takes only language and session; no category id is sent.
                String xml = xmlApiClient.fetchXml(getResources().getString(R.string.api_url) + "user/latest/?lang=" + language + "&user_loggedsession=" + sessionId);
                Log.e("XMLURL", getResources().getString(R.string.api_url) + "user/latest/?lang=" + language + "&user_loggedsession=");
                Document doc = null;
                try {
                    doc = xmlApiClient.parseXml(xml);
                } catch (DOMException e) {
                }
                if (doc != null) {
                    // Items come from scontent nodes, each read with the same content_ tag names
                    // used as map keys.
                    NodeList nodeList = doc.getElementsByTagName("scontent");
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        HashMap<String, String> content = new HashMap<>();
                        Element element = (Element) nodeList.item(i);
                        content.put("content_type", xmlApiClient.getValue(element, "content_type"));
                        content.put("content_code", xmlApiClient.getValue(element, "content_code"));
                        content.put("content_poster", xmlApiClient.getValue(element, "content_poster"));
                        content.put("content_background", xmlApiClient.getValue(element, "content_background"));
                        content.put("content_name_en", xmlApiClient.getValue(element, "content_name_en"));
                        content.put("content_youtubeid", xmlApiClient.getValue(element, "content_youtubeid"));
                        content.put("content_director", xmlApiClient.getValue(element, "content_director"));
                        content.put("content_actors", xmlApiClient.getValue(element, "content_actors"));
                        content.put("content_year", xmlApiClient.getValue(element, "content_year"));
                        content.put("content_studio", xmlApiClient.getValue(element, "content_studio"));
                        content.put("content_runtime", xmlApiClient.getValue(element, "content_runtime"));
                        content.put("content_rating", xmlApiClient.getValue(element, "content_rating"));
                        content.put("content_imdbrating", xmlApiClient.getValue(element, "content_imdbrating"));
                        content.put("content_country", xmlApiClient.getValue(element, "content_country"));
                        content.put("content_audio", xmlApiClient.getValue(element, "content_audio"));
                        content.put("content_subtitles", xmlApiClient.getValue(element, "content_subtitles"));
                        content.put("content_description", xmlApiClient.getValue(element, "content_description"));
                        content.put("content_available_res", xmlApiClient.getValue(element, "content_available_res"));
                        content.put("content_tags", xmlApiClient.getValue(element, "content_tags"));
                        content.put("content_lastpos", xmlApiClient.getValue(element, "content_lastpos"));
                        content.put("have_package", xmlApiClient.getValue(element, "have_package"));
                        content.put("content_seasons", xmlApiClient.getValue(element, "content_seasons"));
                        content.put("has_mkv", xmlApiClient.getValue(element, "has_mkv"));
                        content.put("tag1", xmlApiClient.getValue(element, "tag1"));
                        content.put("content_seasons", xmlApiClient.getValue(element, "content_seasons"));
                        // The type is read again from the element; a "tv" entry is built but never
                        // added to the list.
                        if (!xmlApiClient.getValue(element, "content_type").equals("tv")) {
                            contents.add(content);
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                recentList.setVisibility(View.VISIBLE);
                recentTitle.setVisibility(View.VISIBLE);
                TvModeContentListAdapter adapter = new TvModeContentListAdapter(HomeActivity.this, contents);
                recentList.setAdapter(adapter);
                // Both listeners capture the same list the adapter shows, so positions line up
                // between drawn items and handled clicks.
                recentList.setOnItemClickListener((parent, view, position, id) -> onContentClick(contents, parent, view, position, id));
                recentList.setOnItemLongClickListener((parent, view, position, id) -> onContentLongClick(contents, parent, view, position, id));
                loadingBar.setVisibility(View.GONE);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Loads one series category into its row. "latest_eps" uses the latest-episodes endpoint with
     * session only; every other id goes to the category endpoint with language and catid.
     * onPostExecute binds a row only for "pop", "new" and the three cat_rerun ids, so for any
     * other id the result is parsed and no row is updated, though the loader is still hidden.
     */
    private void loadSeriesCategory(final String cat_id) {
        noContentLayout.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        final ArrayList<HashMap<String, String>> series = new ArrayList<>();
        new AsyncTask() {
            // The five series click handlers open SerieDetails with identical fields; they differ
            // only in the row each one is bound to.
            private void onPopSerieClick(ArrayList<HashMap<String, String>> list, AdapterView<?> parent, View view, int position, long id) {
                openSerieDetails(list.get(position).get("serie_code"), list.get(position).get("serie_name"), list.get(position).get("serie_youtubeid"), list.get(position).get("serie_poster"), list.get(position).get("serie_background"), list.get(position).get("serie_director"), list.get(position).get("serie_actors"), list.get(position).get("serie_year"), list.get(position).get("serie_studio"), list.get(position).get("serie_rating"), list.get(position).get("serie_imdbrating"), list.get(position).get("serie_country"), list.get(position).get("serie_audio"), list.get(position).get("serie_subtitles"), list.get(position).get("serie_description"), list.get(position).get("available_res"), list.get(position).get("serie_seasons"), list.get(position).get("serie_tags"));
            }

            private void onNewSerieClick(ArrayList<HashMap<String, String>> list, AdapterView<?> parent, View view, int position, long id) {
                openSerieDetails(list.get(position).get("serie_code"), list.get(position).get("serie_name"), list.get(position).get("serie_youtubeid"), list.get(position).get("serie_poster"), list.get(position).get("serie_background"), list.get(position).get("serie_director"), list.get(position).get("serie_actors"), list.get(position).get("serie_year"), list.get(position).get("serie_studio"), list.get(position).get("serie_rating"), list.get(position).get("serie_imdbrating"), list.get(position).get("serie_country"), list.get(position).get("serie_audio"), list.get(position).get("serie_subtitles"), list.get(position).get("serie_description"), list.get(position).get("available_res"), list.get(position).get("serie_seasons"), list.get(position).get("serie_tags"));
            }

            private void onRerun1SerieClick(ArrayList<HashMap<String, String>> list, AdapterView<?> parent, View view, int position, long id) {
                openSerieDetails(list.get(position).get("serie_code"), list.get(position).get("serie_name"), list.get(position).get("serie_youtubeid"), list.get(position).get("serie_poster"), list.get(position).get("serie_background"), list.get(position).get("serie_director"), list.get(position).get("serie_actors"), list.get(position).get("serie_year"), list.get(position).get("serie_studio"), list.get(position).get("serie_rating"), list.get(position).get("serie_imdbrating"), list.get(position).get("serie_country"), list.get(position).get("serie_audio"), list.get(position).get("serie_subtitles"), list.get(position).get("serie_description"), list.get(position).get("available_res"), list.get(position).get("serie_seasons"), list.get(position).get("serie_tags"));
            }

            private void onRerun2SerieClick(ArrayList<HashMap<String, String>> list, AdapterView<?> parent, View view, int position, long id) {
                openSerieDetails(list.get(position).get("serie_code"), list.get(position).get("serie_name"), list.get(position).get("serie_youtubeid"), list.get(position).get("serie_poster"), list.get(position).get("serie_background"), list.get(position).get("serie_director"), list.get(position).get("serie_actors"), list.get(position).get("serie_year"), list.get(position).get("serie_studio"), list.get(position).get("serie_rating"), list.get(position).get("serie_imdbrating"), list.get(position).get("serie_country"), list.get(position).get("serie_audio"), list.get(position).get("serie_subtitles"), list.get(position).get("serie_description"), list.get(position).get("available_res"), list.get(position).get("serie_seasons"), list.get(position).get("serie_tags"));
            }

            private void onRerun3SerieClick(ArrayList<HashMap<String, String>> list, AdapterView<?> parent, View view, int position, long id) {
                openSerieDetails(list.get(position).get("serie_code"), list.get(position).get("serie_name"), list.get(position).get("serie_youtubeid"), list.get(position).get("serie_poster"), list.get(position).get("serie_background"), list.get(position).get("serie_director"), list.get(position).get("serie_actors"), list.get(position).get("serie_year"), list.get(position).get("serie_studio"), list.get(position).get("serie_rating"), list.get(position).get("serie_imdbrating"), list.get(position).get("serie_country"), list.get(position).get("serie_audio"), list.get(position).get("serie_subtitles"), list.get(position).get("serie_description"), list.get(position).get("available_res"), list.get(position).get("serie_seasons"), list.get(position).get("serie_tags"));
            }

            @Override
            protected Object doInBackground(Object[] params) {
                XmlApiClient xmlApiClient = new XmlApiClient();
                String url;
                // Worked routing: "latest_eps" builds series/get/episodes/latest/, while "pop"
                // builds series/get/cat/ with catid=pop and the current language.
                if (cat_id.equals("latest_eps")) {
                    url = getResources().getString(R.string.api_url) + "series/get/episodes/latest/?user_loggedsession=" + sessionId;
                } else {
                    url = getResources().getString(R.string.api_url) + "series/get/cat/?lang=" + language + "&catid=" + cat_id + "&user_loggedsession=" + sessionId;
                }

                String xml = xmlApiClient.fetchXml(url);
                // The log line is cut before the session parameter, as in the other loaders.
                Log.e("xurl", url.substring(0, url.indexOf("user_loggedsession=")));
                Document doc = null;
                try {
                    doc = xmlApiClient.parseXml(xml);
                } catch (DOMException e) {
                }
                if (doc != null) {
                    // Replies may use either serie or series nodes; the series tag is tried only
                    // when no serie node is found at all.
                    NodeList nodeList = doc.getElementsByTagName("serie");
                    if (nodeList.getLength() == 0) {
                        nodeList = doc.getElementsByTagName("series");
                    }
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        HashMap<String, String> serie = new HashMap<>();
                        Element element = (Element) nodeList.item(i);
                        serie.put("serie_code", xmlApiClient.getValue(element, "serie_code"));
                        serie.put("serie_name", xmlApiClient.getValue(element, "serie_name"));
                        serie.put("serie_youtubeid", xmlApiClient.getValue(element, "serie_youtubeid"));
                        serie.put("serie_director", xmlApiClient.getValue(element, "serie_director"));
                        serie.put("serie_actors", xmlApiClient.getValue(element, "serie_actors"));
                        serie.put("serie_year", xmlApiClient.getValue(element, "serie_year"));
                        serie.put("serie_studio", xmlApiClient.getValue(element, "serie_studio"));
                        serie.put("serie_rating", xmlApiClient.getValue(element, "serie_rating"));
                        serie.put("serie_poster", xmlApiClient.getValue(element, "serie_poster"));
                        serie.put("serie_background", xmlApiClient.getValue(element, "serie_background"));
                        serie.put("serie_imdbrating", xmlApiClient.getValue(element, "serie_imdbrating"));
                        serie.put("serie_country", xmlApiClient.getValue(element, "serie_country"));
                        serie.put("serie_audio", xmlApiClient.getValue(element, "serie_audio"));
                        serie.put("serie_subtitles", xmlApiClient.getValue(element, "serie_subtitles"));
                        serie.put("serie_description", xmlApiClient.getValue(element, "serie_description"));
                        serie.put("available_res", xmlApiClient.getValue(element, "available_res"));
                        serie.put("serie_seasons", xmlApiClient.getValue(element, "serie_seasons"));
                        serie.put("serie_tags", xmlApiClient.getValue(element, "serie_tags"));
                        serie.put("ep_number", xmlApiClient.getValue(element, "ep_number"));
                        serie.put("has_mkv", xmlApiClient.getValue(element, "has_mkv"));
                        // Season children override the serie_seasons tag: each season becomes
                        // "number;title;poster" and the entries are joined with "@". For seasons
                        // 1/A/p1 and 2/B/p2 the builder holds "@1;A;p1@2;B;p2" and "1;A;p1@2;B;p2"
                        // is stored. A node without season children keeps the value from its
                        // serie_seasons tag.
                        NodeList seasonNodes = element.getElementsByTagName("season");
                        int seasonIndex;
                        if (seasonNodes.getLength() > 0) {
                            // Both buffers are cleared first; otherwise the seasons of the
                            // previous series node would be carried into this one.
                            seasonEntries.clear();
                            seasonBuilder.setLength(0);
                            for (int j = 0; j < seasonNodes.getLength(); j++) {
                                Element seasonElement = (Element) seasonNodes.item(j);
                                seasonEntries.add(xmlApiClient.getValue(seasonElement, "number") + ";" + xmlApiClient.getValue(seasonElement, "title") + ";" + xmlApiClient.getValue(seasonElement, "poster"));
                            }
                            seasonIndex = 0;
                            while (seasonIndex < seasonEntries.size()) {
                                seasonBuilder.append("@").append(seasonEntries.get(seasonIndex));
                                seasonIndex++;
                            }
                            try {
                                // substring(1) drops the "@" added before the first entry; a
                                // failure here only logs the series name and the builder text and
                                // keeps the tag value.
                                serie.put("serie_seasons", seasonBuilder.substring(1).toString());
                            } catch (Exception e) {
                                Log.e("Error", xmlApiClient.getValue(element, "serie_name") + " " + String.valueOf(seasonBuilder));
                            }
                        }
                        series.add(serie);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                SeriesAdapter adapter = new SeriesAdapter(HomeActivity.this, series);
                AdapterView.OnItemClickListener onItemClickListener;
                // Each recognised id binds its own row: "pop" the popular row, "new" the new row,
                // and cat_rerun1, cat_rerun2 and cat_rerun3 in that order the rerun, TV-genre and
                // other-genre rows.
                if (cat_id.equals("pop")) {
                    popularSeriesList.setVisibility(View.VISIBLE);
                    popularSeriesTitle.setVisibility(View.VISIBLE);
                    popularSeriesList.setAdapter(adapter);
                    onItemClickListener = (parent, view, position, id) -> onPopSerieClick(series, parent, view, position, id);
                    popularSeriesList.setOnItemClickListener(onItemClickListener);
                } else if (cat_id.equals("new")) {
                    newSeriesList.setVisibility(View.VISIBLE);
                    newSeriesTitle.setVisibility(View.VISIBLE);
                    newSeriesList.setAdapter(adapter);
                    onItemClickListener = (parent, view, position, id) -> onNewSerieClick(series, parent, view, position, id);
                    newSeriesList.setOnItemClickListener(onItemClickListener);
                } else if (cat_id.equals("cat_rerun1")) {
                    seriesRerunList.setVisibility(View.VISIBLE);
                    seriesRerunTitle.setVisibility(View.VISIBLE);
                    seriesRerunList.setAdapter(adapter);
                    onItemClickListener = (parent, view, position, id) -> onRerun1SerieClick(series, parent, view, position, id);
                    seriesRerunList.setOnItemClickListener(onItemClickListener);
                } else if (cat_id.equals("cat_rerun2")) {
                    tvGenreSeriesList.setVisibility(View.VISIBLE);
                    tvGenreSeriesTitle.setVisibility(View.VISIBLE);
                    tvGenreSeriesList.setAdapter(adapter);
                    onItemClickListener = (parent, view, position, id) -> onRerun2SerieClick(series, parent, view, position, id);
                    tvGenreSeriesList.setOnItemClickListener(onItemClickListener);
                } else if (cat_id.equals("cat_rerun3")) {
                    otherGenreSeriesList.setVisibility(View.VISIBLE);
                    otherGenreSeriesTitle.setVisibility(View.VISIBLE);
                    otherGenreSeriesList.setAdapter(adapter);
                    onItemClickListener = (parent, view, position, id) -> onRerun3SerieClick(series, parent, view, position, id);
                    otherGenreSeriesList.setOnItemClickListener(onItemClickListener);
                }
                // The shared loader is hidden here even when the id matched no row.
                loadingBar.setVisibility(View.GONE);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Starts the in-app player, VodPlayerClassic when classicPlayerEnabled is set and VodPlayer2
     * otherwise. The intent carries type "vod", the movie code, the resume id and "0" for server,
     * season and episode; the other arguments do not go into the intent.
     */
    private void openVodPlayer(String code, String title, String youtube, String director, String actors, String year, String studio, String runtime, String rating, String imdb_rating, String available_res, String description, String audio, String subtitles, String lastpos_id, String has_mkv) {
        Intent intent = new Intent(getApplicationContext(), classicPlayerEnabled ? VodPlayerClassic.class : VodPlayer2.class);
        intent.putExtra("TYPE", "vod");
        intent.putExtra("CODE", code);
        intent.putExtra("SERVER", "0");
        intent.putExtra("SEASON", "0");
        intent.putExtra("EPISODE", "0");
        intent.putExtra("LASTPOS_ID", lastpos_id);
        startActivity(intent);
    }

    /**
     * Returns false only when the package manager throws NameNotFoundException for the name, and
     * true otherwise.
     */
    private boolean isPackageInstalled(String name) {
        PackageManager packageManager = getPackageManager();
        boolean installed = true;
        try {
            packageManager.getPackageInfo(name, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Copies the series fields into SerieDetails extras. All arguments are Strings passed by
     * position, so swapping two of them in a caller still compiles and only shows up as wrong text
     * on the details screen.
     */
    private void openSerieDetails(String code, String name, String youtube, String poster, String background, String director, String actors, String year, String studio, String rating, String imdb, String country, String audio, String subtil, String description, String availres, String seasons, String tags) {
        Intent intent = new Intent(this, SerieDetails.class);
        intent.putExtra("serie_code", code);
        intent.putExtra("serie_name", name);
        intent.putExtra("serie_youtubeid", youtube);
        intent.putExtra("serie_director", director);
        intent.putExtra("serie_actors", actors);
        intent.putExtra("serie_year", year);
        intent.putExtra("serie_studio", studio);
        intent.putExtra("serie_rating", rating);
        intent.putExtra("serie_poster", poster);
        intent.putExtra("serie_background", background);
        intent.putExtra("serie_imdbrating", imdb);
        intent.putExtra("serie_country", country);
        intent.putExtra("serie_audio", audio);
        intent.putExtra("serie_subtitles", subtil);
        intent.putExtra("serie_description", description);
        intent.putExtra("available_res", availres);
        intent.putExtra("serie_seasons", seasons);
        intent.putExtra("serie_tags", tags);
        startActivity(intent);
    }

    /**
     * Calls the keepalive endpoint with the app version and session. Any result other than "ok" is
     * treated as an ended session: a toast is shown, the timer cancelled, the logout request sent,
     * currentActivity finished, the login screen started and this instance finished. The timer
     * runs this every 60000 ms from its own thread.
     */
    private void checkSessionValid() {
        final String[] keepAliveResult = new String[1];
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                XmlApiClient xmlApiClient = new XmlApiClient();
                String xml = xmlApiClient.fetchXml(getResources().getString(R.string.api_url) + "user/keepalive/?appversion=" + MainActivity.appVersion + "&user_loggedsession=" + sessionId);
                Document doc = null;
                try {
                    doc = xmlApiClient.parseXml(xml);
                } catch (DOMException e) {
                }
                if (doc != null) {
                    NodeList nodeList = doc.getElementsByTagName("sdata");
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Element element = (Element) nodeList.item(i);
                        // Each sdata node overwrites the result, so the last one decides.
                        keepAliveResult[0] = xmlApiClient.getValue(element, "result");
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                String status = keepAliveResult[0];

                // With no sdata node the status stays null, the equals call throws, and the catch
                // only prints the message, so the user stays on the home screen until a later
                // check receives a reply.
                try {
                    if (!status.equals("ok")) {
                        Toast.makeText(getApplicationContext(), "Session Expired, please log in again", Toast.LENGTH_LONG).show();
                        if (sessionTimer != null) {
                            sessionTimer.cancel();
                        }
                        logoutUser();
                        // Finishes both currentActivity and this instance; they are the same
                        // object when this is the most recently created home screen.
                        HomeActivity.currentActivity.finish();
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } catch (Exception e) {
                    System.out.println("Error " + e.getMessage());
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Asks the playmx endpoint for a stream URL and resume position, then hands both to the
     * external player. It is started with execute(), so it runs on the serial executor and waits
     * behind any hero image download started the same way.
     */
    private void fetchAndPlayMovie(final String movieCode, final String resolution, final String title, final String hasMkv) {
        final String[] streamUrl = new String[]{""};
        final String[] lastPosition = new String[]{""};
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                XmlApiClient xmlApiClient = new XmlApiClient();
                // From openPlayerForItem both resolution and has_mkv arrive as "auto".
                String url = getResources().getString(R.string.api_url) + "vod/playmx/?has_mkv=" + hasMkv + "&movie_code=" + movieCode + "&res=" + resolution + "&user_loggedsession=" + sessionId;
                String xml = xmlApiClient.fetchXml(url);
                Log.e("xmlurl", url.substring(0, url.indexOf("user_loggedsession=")));
                Document doc = null;
                try {
                    doc = xmlApiClient.parseXml(xml);
                } catch (DOMException e) {
                }
                if (doc != null) {
                    NodeList nodeList = doc.getElementsByTagName("movie");
                    // Each movie node overwrites both values, so the last node decides; with no
                    // movie node the URL stays empty and is still passed on to the player.
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Element element = (Element) nodeList.item(i);
                        streamUrl[0] = xmlApiClient.getValue(element, "url");
                        lastPosition[0] = xmlApiClient.getValue(element, "lastpos");
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                String url = streamUrl[0];
                // An empty lastpos, as when the reply has no movie node, starts from the beginning.
                int position = lastPosition[0].isEmpty() ? 0 : Integer.valueOf(lastPosition[0]);
                playInMxPlayer(url, title, position);
            }
        }.execute();
    }

    /**
     * Reports the position returned by the external player to the listener endpoint for
     * currentMovieCode; the reply is not read.
     */
    private void onPlaybackPositionReturned(final String position) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                new XmlApiClient().fetchXml(getResources().getString(R.string.api_url) + "vod/listener/?movie_code=" + currentMovieCode + "&movie_lastposition=" + position + "&user_loggedsession=" + sessionId);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Shows the user and IP line at once on tablets, then fetches the package summary and writes
     * it, once the reply arrives, to the tablet text view or, on phones, to the package line in
     * the drawer header.
     */
    private void loadUserSummary() {
        final TextView userText = this.findViewById(R.id.textView2);
        final TextView packageText = this.findViewById(R.id.textView3);
        if (deviceType.equals("tablet")) {
            userText.setText("User: " + userName + " IP: " + clientIp);
        }
        // Starts empty, so a reply without a packages node clears the summary text; with several
        // nodes the last one wins.
        final String[] packageRecap = new String[]{""};
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                XmlApiClient xmlApiClient = new XmlApiClient();
                String xml = xmlApiClient.fetchXml(getResources().getString(R.string.api_url) + "user/summary/?user_loggedsession=" + sessionId);
                Document doc = null;
                try {
                    doc = xmlApiClient.parseXml(xml);
                } catch (DOMException e) {
                }
                if (doc != null) {
                    NodeList nodeList = doc.getElementsByTagName("packages");
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Element element = (Element) nodeList.item(i);
                        packageRecap[0] = xmlApiClient.getValue(element, "pack_recap_v3");
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                // For example, a reply of "A|B" is stored and shown as "A B".
                packageSummary = packageRecap[0].replace("|", " ");
                TextView summaryView;
                if (deviceType.equals("tablet")) {
                    summaryView = packageText;
                } else {
                    // On phones the drawer header's package text view is bound here, and the
                    // navigation listener is registered again on the same view.
                    NavigationView navView = findViewById(R.id.nav_view);
                    navView.setNavigationItemSelectedListener(HomeActivity.this);
                    View header = navView.getHeaderView(0);
                    accountPackageText = header.findViewById(R.id.accountText_phone_package);
                    summaryView = accountPackageText;
                }

                summaryView.setText(packageSummary);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Sends the logout request on the thread pool and returns at once; every caller goes on to
     * finish or exit without waiting for the reply.
     */
    private void logoutUser() {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                XmlApiClient xmlApiClient = new XmlApiClient();
                xmlApiClient.fetchXml(getResources().getString(R.string.api_url) + "user/logout/?user_loggedsession=" + sessionId);
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Writes the static player fields to private preferences with commit(), which writes
     * synchronously on the UI thread. The keys must stay identical to those read by
     * loadPlayerPreferences.
     */
    private void savePlayerPreferences() {
        SharedPreferences.Editor sharedPref = getSharedPreferences("StreamBoxUltra", Context.MODE_PRIVATE).edit();
        sharedPref.putString("userLastChannel", lastChannelCode);
        sharedPref.putString("userLastChannelIcon", lastChannelIcon);
        sharedPref.putBoolean("livepause", livePauseEnabled);
        sharedPref.putBoolean("mxplayer", mxPlayerEnabled);
        sharedPref.putBoolean("classicplayer", classicPlayerEnabled);
        sharedPref.putBoolean("extplayer", extPlayerEnabled);
        sharedPref.putInt("overlayDelay", overlayDelay);
        sharedPref.commit();
    }

    /**
     * Estimates the physical diagonal in inches from pixel size and dpi, and counts anything above
     * 6.75 as a tablet. A dpi above 2000 on either axis is replaced by 120 before dividing.
     * Example: 1920×1080 at 160 dpi gives 12 × 6.75 inches, a diagonal near 13.8, so tablet;
     * 1080×1920 at 440 dpi gives about 2.45 × 4.36, near 5.0, so phone.
     */
    private boolean isTabletScreen() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float densityX = metrics.xdpi;
        if (densityX > 2000.0f) {
            densityX = 120.0f;
        }

        float densityY = metrics.ydpi;
        if (densityY > 2000.0f) {
            densityY = 120.0f;
        }

        float actualWidth = metrics.widthPixels / densityX;
        float actualHeight = metrics.heightPixels / densityY;
        double screenSize = Math.sqrt(Math.pow(actualWidth, 2) + Math.pow(actualHeight, 2));
        return screenSize > 6.75d;
    }

    /**
     * Checks the session through the summary endpoint before opening settings. "nosession" logs
     * out and opens login instead. A reply without a session node opens nothing.
     */
    private void openAccountScreen() {
        // Filled on the worker with one map per session node and read only in onPostExecute.
        final ArrayList<HashMap<String, String>> sessions = new ArrayList<>();
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                XmlApiClient xmlApiClient = new XmlApiClient();
                String xml = xmlApiClient.fetchXml(getResources().getString(R.string.api_url) + "user/summary/?user_loggedsession=" + sessionId);
                Document doc = null;
                try {
                    doc = xmlApiClient.parseXml(xml);
                } catch (DOMException e) {
                }
                if (doc != null) {
                    NodeList nodeList = doc.getElementsByTagName("session");
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Element element = (Element) nodeList.item(i);
                        HashMap<String, String> session = new HashMap<>();
                        session.put("status", xmlApiClient.getValue(element, "status"));
                        sessions.add(session);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                if (sessions.isEmpty()) {
                    return;
                }
                // Only the first session node's status is used, and sessionStatus keeps it after
                // this check.
                String status = sessions.get(0).get("status");
                sessionStatus = status;
                Intent settingsIntent;
                if (status.equals("nosession")) {
                    Toast.makeText(currentActivity, "Session Fail ,Please Login Again", Toast.LENGTH_SHORT).show();
                    logoutUser();
                    Intent loginIntent = new Intent(HomeActivity.currentActivity, MainActivity.class);
                    HomeActivity.currentActivity.startActivity(loginIntent);
                } else {
                    // Tablets open OtherSetting and phones OtherSetting_Phone.
                    settingsIntent = deviceType.equals("tablet") ? new Intent(getApplicationContext(), OtherSetting.class) : new Intent(HomeActivity.this, OtherSetting_Phone.class);
                    startActivity(settingsIntent);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Sends the mode for currentMovieCode, and once the request returns flips isFavorite and the
     * button label without reading the reply. Example: isFavorite true makes onHeroFavClicked send
     * "rem", after which isFavorite is false and the button shows the add label.
     */
    private void toggleFavorite(final String mode) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                new XmlApiClient().fetchXml(getResources().getString(R.string.api_url) + "user/fav/set/vod/?movie_code=" + currentMovieCode + "&mode=" + mode + "&user_loggedsession=" + sessionId);
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                if (isFavorite) {
                    isFavorite = false;
                    heroFavButton.setText(getResources().getString(R.string.addfav));
                } else {
                    isFavorite = true;
                    heroFavButton.setText(getResources().getString(R.string.remfav));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Chooses the playback path: with extPlayerEnabled the stream is fetched with "auto" for
     * resolution and has_mkv and handed to the external player; otherwise the in-app player starts
     * directly.
     */
    private void openPlayerForItem(String code, String title, String youtube, String director, String actors, String year, String studio, String runtime, String rating, String imdb_rating, String available_res, String description, String audio, String subtitles, String lastpos_id, String has_mkv) {
        if (extPlayerEnabled) {
            fetchAndPlayMovie(code, "auto", title, "auto");
        } else {
            openVodPlayer(code, title, youtube, director, actors, year, studio, runtime, rating, imdb_rating, available_res, description, audio, subtitles, lastpos_id, has_mkv);
        }
    }

    /**
     * Reads back what savePlayerPreferences wrote, with defaults equal to the field initialisers.
     * It runs in onCreate, before the first onResume saves the same fields again.
     */
    private void loadPlayerPreferences() {
        SharedPreferences sharedPref = getSharedPreferences("StreamBoxUltra", Context.MODE_PRIVATE);
        lastChannelCode = sharedPref.getString("userLastChannel", "hd-ch3");
        lastChannelIcon = sharedPref.getString("userLastChannelIcon", "hd-ch3");
        livePauseEnabled = sharedPref.getBoolean("livepause", false);
        mxPlayerEnabled = sharedPref.getBoolean("mxplayer", false);
        classicPlayerEnabled = sharedPref.getBoolean("classicplayer", false);
        extPlayerEnabled = sharedPref.getBoolean("extplayer", false);
        overlayDelay = sharedPref.getInt("overlayDelay", 5000);
    }

    /**
     * Phone only: registers this activity for drawer item clicks and writes the user and IP line
     * into the header. onResume calls it again when needsNavRefresh is set.
     */
    private void setupNavigationHeader() {
        navigationView.setNavigationItemSelectedListener(this);
        View view = navigationView.getHeaderView(0);
        accountPhoneText = view.findViewById(R.id.accountText_phone);
        accountPhoneText.setText("User: " + userName + " IP: " + clientIp);
    }

    /**
     * Runs when exit is confirmed in the back dialog: starts the logout request, stops the
     * keepalive timer, brings the launcher home screen to the front, finishes every activity of
     * this affinity and then ends the process.
     */
    private void exitAppFully(DialogInterface dialog, int which) {
        logoutUser();
        if (sessionTimer != null) {
            sessionTimer.cancel();
        }

        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.HOME");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finishAffinity();
        System.exit(0);
    }

    /**
     * Toggles a channel in the favourites. The server decides, and "add" in the reply means it was
     * added. Any other reply, or none at all, shows the removed message. The loader shows until
     * the reply is in.
     */
    private void toggleChannelFavorite(final String channel_code) {
        loadingBar.setVisibility(View.VISIBLE);
        final String[] favResult = new String[1];
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                XmlApiClient xmlApiClient = new XmlApiClient();
                String url = getResources().getString(R.string.api_url) + "tv/fav/?channel_code=" + channel_code + "&user_loggedsession=" + sessionId;
                String xml = xmlApiClient.fetchXml(url);
                Log.e("XMLURL", url.substring(0, url.indexOf("user_loggedsession=")));
                Document doc = null;
                try {
                    doc = xmlApiClient.parseXml(xml);
                } catch (DOMException e) {
                }
                if (doc != null) {
                    // Each favaction node overwrites the result, so the last favresult decides
                    // which message is shown.
                    NodeList nodeList = doc.getElementsByTagName("favaction");
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Element element = (Element) nodeList.item(i);
                        favResult[0] = xmlApiClient.getValue(element, "favresult");
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object obj) {
                super.onPostExecute(obj);
                loadingBar.setVisibility(View.GONE);
                if ("add".equals(favResult[0])) {
                    Toast.makeText(HomeActivity.currentActivity, "Channel Added to Favorites", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(HomeActivity.currentActivity, "Channel Removed to Favorites", Toast.LENGTH_LONG).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Sets the shared selector drawable while this list has focus and a transparent ColorDrawable
     * when it loses focus, so only the focused row shows a highlight. The other update...Selector
     * methods follow the same rule for their own rows.
     */
    private void updateMainGridSelector(Drawable selectorDrawable, View view, boolean hasFocus) {
        if (hasFocus) {
            mainGridList.setSelector(selectorDrawable);
        } else {
            mainGridList.setSelector(new ColorDrawable(0));
        }
    }

    private void updateTvChannelSelector(Drawable selectorDrawable, View view, boolean hasFocus) {
        if (hasFocus) {
            tvChannelList.setSelector(selectorDrawable);
        } else {
            tvChannelList.setSelector(new ColorDrawable(0));
        }
    }

    /**
     * The tablet account icon runs the same session check as the drawer's account item.
     */
    private void onAccountIconClick(View view) {
        openAccountScreen();
    }

    /**
     * Fades the dark overlay in as the rows scroll: scrollY 0 gives alpha 0, 225 gives 0.5, and
     * 450 or more holds it at 1.
     */
    private void updateHeroAlphaOnScroll() {
        int scrollY = cat_scroll.getScrollY();
        if (scrollY > 450) {
            darkOverlayImage.setAlpha(1.0f);
        } else {
            darkOverlayImage.setAlpha((float) scrollY / 450.0f);
        }
    }

    private void updateRecentSelector(Drawable selectorDrawable, View view, boolean hasFocus) {
        if (hasFocus) {
            recentList.setSelector(selectorDrawable);
        } else {
            recentList.setSelector(new ColorDrawable(0));
        }
    }

    private void updateNewSeriesSelector(Drawable selectorDrawable, View view, boolean hasFocus) {
        if (hasFocus) {
            newSeriesList.setSelector(selectorDrawable);
        } else {
            newSeriesList.setSelector(new ColorDrawable(0));
        }
    }

    private void updateOtherGenreSelector(Drawable selectorDrawable, View view, boolean hasFocus) {
        if (hasFocus) {
            otherGenreSeriesList.setSelector(selectorDrawable);
        } else {
            otherGenreSeriesList.setSelector(new ColorDrawable(0));
        }
    }

    private void updatePopularSeriesSelector(Drawable selectorDrawable, View view, boolean hasFocus) {
        if (hasFocus) {
            popularSeriesList.setSelector(selectorDrawable);
        } else {
            popularSeriesList.setSelector(new ColorDrawable(0));
        }
    }

    private void updatePopularVodSelector(Drawable selectorDrawable, View view, boolean hasFocus) {
        if (hasFocus) {
            popularVodList.setSelector(selectorDrawable);
        } else {
            popularVodList.setSelector(new ColorDrawable(0));
        }
    }

    private void updateSeriesRerunSelector(Drawable selectorDrawable, View view, boolean hasFocus) {
        if (hasFocus) {
            seriesRerunList.setSelector(selectorDrawable);
        } else {
            seriesRerunList.setSelector(new ColorDrawable(0));
        }
    }

    private void updateTvGenreSelector(Drawable selectorDrawable, View view, boolean hasFocus) {
        if (hasFocus) {
            tvGenreSeriesList.setSelector(selectorDrawable);
        } else {
            tvGenreSeriesList.setSelector(new ColorDrawable(0));
        }
    }

    private void updateUpdatedSelector(Drawable selectorDrawable, View view, boolean hasFocus) {
        if (hasFocus) {
            updatedVodList.setSelector(selectorDrawable);
        } else {
            updatedVodList.setSelector(new ColorDrawable(0));
        }
    }

    /**
     * Passes the item straight to openPlayerForItem.
     */
    private void playHeroItemDirect(String code, String title, String youtube, String director, String actors, String year, String studio, String runtime, String rating, String imdb_rating, String available_res, String description, String audio, String subtitles, String lastpos_id, String has_mkv, View view) {
        openPlayerForItem(code, title, youtube, director, actors, year, studio, runtime, rating, imdb_rating, available_res, description, audio, subtitles, lastpos_id, has_mkv);
    }

    /**
     * A current favourite sends "rem"; any other state sends "add".
     */
    private void onHeroFavClicked(View view) {
        String action;
        if (isFavorite) {
            action = "rem";
        } else {
            action = "add";
        }
        toggleFavorite(action);
    }

    /**
     * Opens TrailerActivity with the id stored by the last hero update.
     */
    private void onHeroTrailerClicked(View view) {
        Intent trailerIntent = new Intent(this, TrailerActivity.class);
        trailerIntent.putExtra("movie_youtubeid", trailerYoutubeId);

        startActivity(trailerIntent);
    }

    /**
     * Loads a channel category into the channel row; the row is hidden while loading and shown
     * again with a new adapter once the reply is in. A click opens a channel only when the user
     * has its package; a long press toggles the channel favourite without a package check.
     */
    private void loadTvChannels(final String cat_id) {
        noContentLayout.setVisibility(View.GONE);
        tvChannelList.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        final ArrayList<HashMap<String, String>> channels = new ArrayList<>();
        new AsyncTask() {
            private void onChannelClick(ArrayList<HashMap<String, String>> list, AdapterView<?> parent, View view, int position, long id) {
                // have_package must be exactly "1"; any other value only shows a toast and leaves
                // the stored channel unchanged.
                if (list.get(position).get("have_package").equals("1")) {
                    lastChannelCode = list.get(position).get("channel_code");
                    lastChannelIcon = list.get(position).get("channel_icon");
                    // The stored position is sent to the TV player as SUBCATPOSITION through
                    // openSection.
                    selectedChannelIndex = position;
                    openSection("tv");
                } else {
                    Toast.makeText(getApplicationContext(), "You do not have a package for this content", Toast.LENGTH_SHORT).show();
                }
            }

            private boolean onChannelLongClick(ArrayList<HashMap<String, String>> list, AdapterView<?> parent, View view, int position, long id) {
                toggleChannelFavorite(list.get(position).get("channel_code"));
                return true;
            }

            @Override
            protected Object doInBackground(Object[] params) {
                XmlApiClient xmlApiClient = new XmlApiClient();
                String url = getResources().getString(R.string.api_url) + "tv/ch/get/cat/?catid=" + cat_id + "&user_loggedsession=" + sessionId;
                String xml = xmlApiClient.fetchXml(url);
                // The log line is cut before the session parameter.
                Log.e("XML_url", url.substring(0, url.indexOf("user_loggedsession=")));
                Document doc = null;
                try {
                    doc = xmlApiClient.parseXml(xml);
                } catch (DOMException e) {
                }
                if (doc != null) {
                    NodeList nodeList = doc.getElementsByTagName("channel");
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        HashMap<String, String> channel = new HashMap<>();
                        Element element = (Element) nodeList.item(i);
                        channel.put("channel_code", xmlApiClient.getValue(element, "channel_code"));
                        channel.put("channel_name", xmlApiClient.getValue(element, "channel_name"));
                        channel.put("channel_icon", xmlApiClient.getValue(element, "channel_icon"));
                        channel.put("have_package", xmlApiClient.getValue(element, "have_package"));
                        channels.add(channel);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object obj) {
                super.onPostExecute(obj);
                tvChannelList.setVisibility(View.VISIBLE);
                tvChannelTitle.setVisibility(View.VISIBLE);
                HomeChannelListAdapter channelAdapter = new HomeChannelListAdapter(HomeActivity.this, channels);
                tvChannelList.setAdapter(channelAdapter);
                tvChannelList.setOnItemClickListener((parent, view, position, id) -> onChannelClick(channels, parent, view, position, id));
                tvChannelList.setOnItemLongClickListener((parent, view, position, id) -> onChannelLongClick(channels, parent, view, position, id));
                loadingBar.setVisibility(View.GONE);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Only "tv" and "account" do anything. "tv" starts the TV player at the last channel and icon,
     * with category position 0 and the stored channel index; any other value is ignored.
     */
    public void openSection(String open_type) {
        if (open_type.equals("tv")) {
            Intent tvIntent = new Intent(HomeActivity.this, TvExoPlayerActivityNative.class);
            tvIntent.putExtra("LASTCHANNEL", lastChannelCode);
            tvIntent.putExtra("LASTCHANNELICON", lastChannelIcon);
            tvIntent.putExtra("CATPOSITION", 0);
            tvIntent.putExtra("SUBCATPOSITION", selectedChannelIndex);
            startActivity(tvIntent);
        }
        if (open_type.equals("account")) {
            Intent accountIntent = new Intent(getApplicationContext(), AccountActivity.class);
            startActivity(accountIntent);
        }
    }

    /**
     * Hands a stream to an external player app. When neither of the two checked packages is
     * installed, it shows a toast, opens the store page for the second package and stops.
     * Otherwise it targets the first package if present and the second one if not.
     */
    public void playInMxPlayer(String url, String title, int last_position) {
        if (!isPackageInstalled("com.mxtech.videoplayer.pro") && !isPackageInstalled("com.mxtech.videoplayer.ad")) {
            Toast.makeText(getApplicationContext(), "Please install MX Player", Toast.LENGTH_SHORT).show();
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.mxtech.videoplayer.ad")));
            return;
        }
        Intent mxPlayerIntent = new Intent("android.intent.action.VIEW");
        mxPlayerIntent.setDataAndType(Uri.parse(url), "*/mkv");
        if (isPackageInstalled("com.mxtech.videoplayer.pro")) {
            mxPlayerIntent.setPackage("com.mxtech.videoplayer.pro");
            mxPlayerIntent.setClassName("com.mxtech.videoplayer.pro", "com.mxtech.videoplayer.ActivityScreen");
        } else {
            mxPlayerIntent.setPackage("com.mxtech.videoplayer.ad");
            mxPlayerIntent.setClassName("com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.ad.ActivityScreen");
        }

        mxPlayerIntent.putExtra("secure_uri", true);

        mxPlayerIntent.putExtra("decode_mode", 2);
        mxPlayerIntent.putExtra("title", title);
        // position carries the resume value from the playmx reply, or 0 when that reply had none.
        mxPlayerIntent.putExtra("position", last_position);

        // return_result together with startActivityForResult brings a reply back through
        // onActivityResult, which reports the returned position.
        mxPlayerIntent.putExtra("return_result", true);
        startActivityForResult(mxPlayerIntent, 0);
    }

    /**
     * Fills the hero banner: picks the wide background image on tablets and the poster on phones,
     * then fades it in and rebinds the play, favourite and trailer buttons to this item. The image
     * is fetched and decoded on a worker thread, one banner update after another. Any exception,
     * such as a malformed URL or a failed download, is only printed, and the banner then shows the
     * item's texts and listeners without its picture.
     */
    public void updateHeroSection(String code, String title, String youtube, String poster, String background, String director, String actors, String year, String studio, String runtime, String rating, String imdb_rating, String available_res, String description, String audio, String audio_id, String subtitles, String lastpos_id, String has_mkv) {
        final Bitmap[] bitmap = new Bitmap[1];
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    URL imageUrl;
                    if (deviceType.equals("tablet")) {
                        imageUrl = new URL(background);
                    } else {
                        imageUrl = new URL(poster);
                    }

                    bitmap[0] = BitmapFactory.decodeStream(imageUrl.openConnection().getInputStream());
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                // When the download failed, bitmap[0] is null and the drawable is built from it
                // anyway, so the text and listeners below are still applied.
                final Drawable backgroundDrawable = new BitmapDrawable(getResources(), bitmap[0]);
                heroTitleText.setText(title);
                heroDescriptionText.setText(description);
                // lastpos "0" shows the play label, and any other value shows the resume label.
                if (!lastpos_id.equals("0")) {
                    heroPlayButton.setText(getString(R.string.play_resume_button));
                } else {
                    heroPlayButton.setText(getString(R.string.play_button));
                }

                // Cross-fades the images: backgroundImage gets the new picture at the start while
                // its alpha goes from 0 to 1 over 500 ms, with the old picture still in
                // secondaryBackgroundImage underneath; at the end the secondary view also takes
                // the new picture, ready for the next fade.
                final ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(backgroundImage, View.ALPHA, 0.0f, 1.0f);
                objectAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        secondaryBackgroundImage.setImageDrawable(backgroundDrawable);
                    }

                    @Override
                    public void onAnimationStart(Animator animator) {
                        backgroundImage.setImageDrawable(backgroundDrawable);
                    }
                });

                objectAnimator.setDuration(500);
                objectAnimator.start();
                trailerYoutubeId = youtube;
                // The play button is rebound to a listener built from this item's fields, so a
                // later hero update replaces what play starts.
                heroPlayButton.setOnClickListener(new PlayClickListener(HomeActivity.this,
                        code, title, youtube, director, actors, year, studio, runtime, rating, imdb_rating, available_res, description, audio, subtitles, lastpos_id, has_mkv));
                heroFavButton.setOnClickListener(view -> onHeroFavClicked(view));
                // "NA" is the value that marks a title with no trailer; the trailer button is then
                // hidden until an item with a trailer is shown.
                if (trailerYoutubeId.equals("NA")) {
                    heroTrailerButton.setVisibility(View.GONE);
                } else {
                    heroTrailerButton.setVisibility(View.VISIBLE);
                    heroTrailerButton.setOnClickListener(view -> onHeroTrailerClicked(view));
                }
            }
        }.execute();
    }

    /**
     * Copies the movie fields into MovieDetails extras; lastpos_id is stored under "lastpos" and
     * hasmkv under "has_mkv". All arguments are Strings passed by position, so callers must keep
     * this exact order.
     */
    public void openMovieDetails(String code, String title, String youtube, String poster, String background, String director, String actors, String year, String studio, String runtime, String rating, String imdb_rating, String available_res, String description, String audio, String audio_id, String subtitles, String lastpos_id, String hasmkv) {
        Intent detailsIntent = new Intent(this, MovieDetails.class);
        detailsIntent.putExtra("movie_code", code);
        detailsIntent.putExtra("movie_name_en", title);
        detailsIntent.putExtra("movie_youtubeid", youtube);
        detailsIntent.putExtra("movie_director", director);
        detailsIntent.putExtra("movie_actors", actors);
        detailsIntent.putExtra("movie_year", year);
        detailsIntent.putExtra("movie_studio", studio);
        detailsIntent.putExtra("movie_runtime", runtime);
        detailsIntent.putExtra("movie_poster", poster);
        detailsIntent.putExtra("movie_background", background);
        detailsIntent.putExtra("movie_rating", rating);
        detailsIntent.putExtra("movie_imdbrating", imdb_rating);
        detailsIntent.putExtra("available_res", available_res);
        detailsIntent.putExtra("movie_description", description);
        detailsIntent.putExtra("movie_audio", audio);
        detailsIntent.putExtra("movie_audio_id", audio_id);
        detailsIntent.putExtra("movie_subtitles", subtitles);
        detailsIntent.putExtra("lastpos", lastpos_id);
        detailsIntent.putExtra("has_mkv", hasmkv);
        this.startActivity(detailsIntent);
    }

    /**
     * Puts a locale built from the code into this activity's resource configuration, using
     * setLocale from API 17 on and the public locale field below it, and applies it with
     * updateConfiguration.
     */
    public void setAppLanguage(String language_code) {
        Locale locale = new Locale(language_code);

        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(locale);
        } else {
            conf.locale = locale;
        }

        resources.updateConfiguration(conf, dm);
    }

    /**
     * Wraps the base context for the font library, then overrides densityDpi with the screen_scale
     * value stored in preferences, or 240 when none is stored. applyOverrideConfiguration must run
     * before resources are first read, which keeps it here rather than in onCreate.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        override.densityDpi = getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE).getInt("screen_scale", 240);
        this.applyOverrideConfiguration(override);
    }

    public void btnPackClick(View v) {
        Intent packageIntent = new Intent(getApplicationContext(), ActivityPackage.class);
        startActivity(packageIntent);
    }

    public void btnPayClick(View v) {
        Intent payIntent = new Intent(getApplicationContext(), ActivityPay.class);
        startActivity(payIntent);
    }

    /**
     * Every item marks itself checked and closes the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        menuItem.setChecked(true);
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.nav_account:
                openAccountScreen();
                break;
            // Logout sends the request, finishes currentActivity and this instance, and starts the
            // login screen.
            case R.id.nav_logout:
                logoutUser();
                currentActivity.finish();
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                finish();
                break;
            case R.id.nav_movie:
                intent = new Intent(getApplicationContext(), MovieActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_private:
                // With private mode "no" the PIN screen opens first, tagged as coming from "tv";
                // any other mode opens the private section directly.
                if (privateMode.equals("no")) {
                    intent = new Intent(this, PinActivity.class);
                    intent.putExtra("from", "tv");
                    this.startActivity(intent);
                } else {
                    intent = new Intent(getApplicationContext(), PrivateActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.nav_rerun:
                intent = new Intent(getApplicationContext(), RerunActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_search:
                intent = new Intent(getApplicationContext(), SearchActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_series:
                intent = new Intent(getApplicationContext(), SeriesActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_setting:
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_sport:
                intent = new Intent(getApplicationContext(), SportActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_tv:
                intent = new Intent(getApplicationContext(), Tv_Home.class);
                startActivity(intent);
                break;
            default:
                break;
        }
        drawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only finished replies that carry data are handled; a cancelled player keeps the saved
        // position. The position defaults to 0 when the extra is absent.
        if (resultCode == RESULT_OK && data != null) {
            onPlaybackPositionReturned(String.valueOf(data.getIntExtra("position", 0)));
        }
    }

    @Override
    public void onBackPressed() {

        String closeTitle = getResources().getString(R.string.app_close_title);
        String closeText = getResources().getString(R.string.app_close_text);
        // The confirm dialog is built from two string resources: "no" only dismisses it, while
        // "ok" runs exitAppFully.
        String closeHtml = "<font color='#ffffff'><b>" + closeTitle + "</b><br><br>" + closeText + "</font>";
        String closeMessage = Html.fromHtml(closeHtml).toString();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(closeMessage);
        alertDialogBuilder.setNegativeButton(Html.fromHtml("<font color='#ffffff'>" + getResources().getString(R.string.generic_no) + "</font>"), null);
        alertDialogBuilder.setPositiveButton(Html.fromHtml("<font color='#ffffff'>" + getResources().getString(R.string.generic_ok) + "</font>"), (dialogInterface, which) -> exitAppFully(dialogInterface, which));
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        // The buttons exist only after show().
        // Both get a dark fill that switches to the accent colour while focused, so remote-control
        // focus is visible.
        final Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        final Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        negativeButton.setBackgroundColor(Color.parseColor("#333333"));
        negativeButton.setFocusable(true);
        positiveButton.setBackgroundColor(Color.parseColor("#333333"));
        positiveButton.setFocusable(true);
        negativeButton.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                negativeButton.setBackgroundResource(R.color.accent_material_dark_1);
            } else {
                negativeButton.setBackgroundColor(Color.parseColor("#333333"));
            }
        });

        positiveButton.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                positiveButton.setBackgroundResource(R.color.accent_material_dark_1);
            } else {
                positiveButton.setBackgroundColor(Color.parseColor("#333333"));
            }
        });

    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The language is applied before super.onCreate, so the layout inflated below already uses
        // it.
        language = MainActivity.currentLanguage;
        setAppLanguage(language);
        super.onCreate(bundle);
        // The tablet test runs once per creation; the layout, orientation and header setup below
        // all branch on its result.
        if (isTabletScreen()) {
            deviceType = "tablet";
        }
        Log.e("screensize: ", deviceType);
        if (deviceType.equals("tablet")) {
            // Tablet path: full screen, no title, the classic layout, landscape orientation and a
            // hidden action bar. requestWindowFeature has to come before setContentView.
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.setContentView(R.layout.activity_home_classic);
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            getSupportActionBar().hide();
            new TabletSetup(this).setupHeader();
        } else {
            // Phone path: a portrait drawer layout with a custom action bar view, and a toggle
            // that is attached to the drawer and synced before the header is filled.
            this.setContentView(R.layout.activity_drawer_home);
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.abs_layout);
            navigationView = findViewById(R.id.nav_view);
            drawerLayout = findViewById(R.id.drawer_layout);
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
            drawerToggle.syncState();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setupNavigationHeader();
        }

        // Sets the default font from the font string resource under fonts/.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/" + getResources().getString(R.string.font)).setFontAttrId(R.attr.fontPath).build());
        // Cancels a timer left by an earlier instance; onResume schedules the new one.
        if (sessionTimer != null) {
            sessionTimer.cancel();
        }
        imageBaseUrl = getResources().getString(R.string.image_url);

        ImageView coachImage = findViewById(R.id.imgCoach);
        accountIcon = findViewById(R.id.accountIcon);

        LinearLayout settingLayout = this.findViewById(R.id.linearLayout_setting);
        recentList = this.findViewById(R.id.ListCatR);
        recentTitle = this.findViewById(R.id.textCatR);
        popularVodList = this.findViewById(R.id.ListCatPopV);
        popularVodTitle = this.findViewById(R.id.textCatPopV);
        updatedVodList = this.findViewById(R.id.ListCatUpd);
        updatedVodTitle = this.findViewById(R.id.textCatUpd);
        popularSeriesList = this.findViewById(R.id.ListCatPopS);
        popularSeriesTitle = this.findViewById(R.id.textCatPopS);
        newSeriesList = this.findViewById(R.id.ListCatNS);
        newSeriesTitle = this.findViewById(R.id.textCatNS);
        seriesRerunList = this.findViewById(R.id.ListCatSR);
        seriesRerunTitle = this.findViewById(R.id.textCatSR);
        tvGenreSeriesList = this.findViewById(R.id.ListCatTGS);
        tvGenreSeriesTitle = this.findViewById(R.id.textCatTGS);
        otherGenreSeriesList = this.findViewById(R.id.ListCatOGS);
        otherGenreSeriesTitle = this.findViewById(R.id.textCatOGS);
        tvChannelTitle = this.findViewById(R.id.textCatTV);
        tvChannelList = this.findViewById(R.id.ListCatTv);

        mainGridTitle = this.findViewById(R.id.textItems);
        mainGridList = this.findViewById(R.id.gridItems);
        noContentLayout = this.findViewById(R.id.layoutNoContents);
        backgroundImage = this.findViewById(R.id.page_background);
        secondaryBackgroundImage = this.findViewById(R.id.page_background2);
        darkOverlayImage = this.findViewById(R.id.page_background_dark);
        cat_scroll = this.findViewById(R.id.cat_scroll);

        menuButton = this.findViewById(R.id.btnMenuXxx);
        loadingBar = this.findViewById(R.id.loader);
        // The loader starts hidden; each row load shows it again when it starts.
        loadingBar.setVisibility(View.GONE);
        Button heroTrailerButtonAlt = this.findViewById(R.id.button7);
        heroPlayButton = this.findViewById(R.id.heroPlay);
        heroFavButton = this.findViewById(R.id.heroFav);
        heroTrailerButton = this.findViewById(R.id.heroTrailer);
        getResources();

        LinearLayout genreLayout = this.findViewById(R.id.luGen);
        TextView fileSizeText = this.findViewById(R.id.txtFileSize);
        TextView fileDateText = this.findViewById(R.id.txtFileDate);
        TextView fileDurationText = this.findViewById(R.id.txtFileDuration);
        heroTitleText = this.findViewById(R.id.heroTitle);
        heroDescriptionText = this.findViewById(R.id.heroDescription);
        Chronometer chronometer = this.findViewById(R.id.chronometer);

        // A single selector drawable instance is shared by all rows; each row sets or clears it on
        // its own focus changes.
        Drawable selectorDrawable = getResources().getDrawable(R.drawable.selector);
        mainGridList.setOnFocusChangeListener((view, hasFocus) -> {
            updateMainGridSelector(selectorDrawable, view, hasFocus);
        });

        tvChannelList.setOnFocusChangeListener((view, hasFocus) -> {
            updateTvChannelSelector(selectorDrawable, view, hasFocus);
        });

        recentList.setOnFocusChangeListener((view, hasFocus) -> {
            updateRecentSelector(selectorDrawable, view, hasFocus);
        });

        newSeriesList.setOnFocusChangeListener((view, hasFocus) -> {
            updateNewSeriesSelector(selectorDrawable, view, hasFocus);
        });

        otherGenreSeriesList.setOnFocusChangeListener((view, hasFocus) -> {
            updateOtherGenreSelector(selectorDrawable, view, hasFocus);
        });

        popularSeriesList.setOnFocusChangeListener((view, hasFocus) -> {
            updatePopularSeriesSelector(selectorDrawable, view, hasFocus);
        });

        popularVodList.setOnFocusChangeListener((view, hasFocus) -> {
            updatePopularVodSelector(selectorDrawable, view, hasFocus);
        });

        seriesRerunList.setOnFocusChangeListener((view, hasFocus) -> {
            updateSeriesRerunSelector(selectorDrawable, view, hasFocus);
        });

        tvGenreSeriesList.setOnFocusChangeListener((view, hasFocus) -> {
            updateTvGenreSelector(selectorDrawable, view, hasFocus);
        });

        updatedVodList.setOnFocusChangeListener((view, hasFocus) -> {
            updateUpdatedSelector(selectorDrawable, view, hasFocus);
        });


        noContentLayout.setVisibility(View.GONE);
        mainGridList.setVisibility(View.VISIBLE);
        // The rows start loading before the summary and the player preferences are read; the
        // loaders do not read those fields, and only the later click handlers do.
        loadAllHomeSections();
        if (deviceType.equals("tablet")) {
            // Only tablets get the account icon click; phones reach the same check through the
            // drawer.
            accountIcon.setOnClickListener(view -> onAccountIconClick(view));
        }
        loadUserSummary();
        loadPlayerPreferences();
        // Every scroll change of the rows updates the overlay alpha.
        cat_scroll.getViewTreeObserver().addOnScrollChangedListener(() -> {
            updateHeroAlphaOnScroll();
        });
        // currentActivity is set last, after every load has been started.
        currentActivity = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the activity is destroyed without finishing, as on a
        // configuration change; Glide requests for the application context are then paused.
        if (!isFinishing()) {
            com.bumptech.glide.Glide.with(getApplicationContext()).pauseRequests();
        }
    }

    @Override
    public boolean onKeyDown(int press_key, KeyEvent key_event) {
        // Down, left and right are passed on like every other key, so the default
        // focus movement handles them.
        String actual_template = getResources().getString(R.string.home_template);
        if (press_key == KeyEvent.KEYCODE_DPAD_DOWN) {
            return super.onKeyDown(press_key, key_event);
        } else if (press_key == KeyEvent.KEYCODE_DPAD_LEFT) {
            return super.onKeyDown(press_key, key_event);
        } else if (press_key == KeyEvent.KEYCODE_DPAD_RIGHT) {
            return super.onKeyDown(press_key, key_event);
        }

        return super.onKeyDown(press_key, key_event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The drawer toggle consumes the home button to open or close the drawer; other items fall
        // through to the default handling.
        if (drawerToggle.onOptionsItemSelected(menuItem)) {
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        // On each resume the keepalive timer restarts with a check at once and then every 60000
        // ms, the player fields are saved, private-mode menu entries are updated, and a session id
        // that is too short opens the error screen.
        super.onResume();
        if (sessionTimer != null) {
            sessionTimer.cancel();
        }
        sessionTimer = new Timer();
        sessionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkSessionValid();
            }
        }, 0L, 60000L);
        savePlayerPreferences();
        // On tablets the menu button is hidden while private mode is "no" and shown for any other
        // value.
        if (deviceType.equals("tablet")) {
            if (privateMode.equals("no")) {
                menuButton.setVisibility(View.GONE);
                if (needsNavRefresh) {
                    needsNavRefresh = false;
                    new TabletSetup(this).setupHeader();
                }
            } else {
                menuButton.setVisibility(View.VISIBLE);
            }
        } else {
            // On phones the private drawer item follows the same rule as the tablet menu button.
            Menu menu = navigationView.getMenu();
            boolean isPrivateDisabled = privateMode.equals("no");
            MenuItem nav_private_item = menu.findItem(R.id.nav_private);
            if (isPrivateDisabled) {
                nav_private_item.setVisible(false);
                if (needsNavRefresh) {
                    needsNavRefresh = false;
                    setupNavigationHeader();
                }
            } else {
                nav_private_item.setVisible(true);
            }
        }
        // This check runs after the timer has been scheduled; the error screen is started as a new
        // task and this activity is not finished.
        if (sessionId.length() < 3) {
            Intent errorIntent = new Intent(this, ErrorActivity.class);
            errorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(errorIntent);
        }

        if (firstResume) {
            resumedOnce.booleanValue();
        }
        // Both pending values become "yes" only after the visibility decision above, which already
        // treats them as different from "no".
        if (privateMode.equals("maybe")) {
            privateMode = "yes";
        }
        if (privateMode.equals("maybetv")) {
            privateMode = "yes";
        }

        resumedOnce = true;

    }

    /**
     * Public entry that forwards the hero item to playHeroItemDirect.
     */
    public void onHeroPlayClicked(String code, String title, String youtube, String director, String actors, String year, String studio, String runtime, String rating, String imdb_rating, String available_res, String description, String audio, String subtitles, String lastpos_id, String has_mkv, View itemClicked) {
        this.playHeroItemDirect(code, title, youtube, director, actors, year, studio, runtime, rating, imdb_rating, available_res, description, audio, subtitles, lastpos_id, has_mkv, itemClicked);
    }


    /**
     * Starts ten independent loads on the thread pool. Replies arrive in any order and each fills
     * only its own row, so the order here does not set display order; only the "new" movie load
     * updates the hero banner.
     */
    public void loadAllHomeSections() {
        this.loadingBar.setVisibility(View.VISIBLE);

        this.loadCategoryMovies("new");
        this.loadLatestContent();

        this.loadTvChannels("pop");
        this.loadCategoryMovies("upd");
        this.loadCategoryMovies("pop");


        this.loadSeriesCategory("pop");
        this.loadSeriesCategory("new");
        this.loadSeriesCategory("cat_rerun1");
        this.loadSeriesCategory("cat_rerun2");
        this.loadSeriesCategory("cat_rerun3");

    }
}
