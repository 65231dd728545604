/*
 * Shows video categories in a horizontal gallery and the movies of the selected category in a
 * grid, loading both from the XML API on background threads. onCreate finds the views, picks phone
 * or tablet layout behaviour and calls loadCategories. Selecting a category schedules loadMovies
 * after a one-second delay, and the load runs only if no newer selection has happened. loadMovies
 * parses each movie into a string map, binds the grid and, on a "session failed" reply, logs out
 * and returns to MainActivity. Clicking a movie hands its fields to MovieDetails. onKeyDown moves
 * D-pad focus between menu, gallery and grid, using the same page arithmetic as pageCount.
 */
package com.melvizo.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.uplay.v3.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MovieActivity extends AppCompatActivity {


    /**
     * Top menu buttons; when any of them or mainLogo has focus, DPAD_DOWN in onKeyDown moves focus
     * to the category gallery.
     */
    Button vodMenuButton, seriesMenuButton, xxxMenuButton, tvMenuButton, searchMenuButton;

    ImageView mainLogo;
    TextView noDataText;

    GridView movieGrid;

    Gallery categoryGallery;

    ProgressBar loader;
    Boolean flag = false;

    /**
     * Shared by every instance; onCreate overwrites it from MainActivity.currentLanguage before
     * any request URL is built with it.
     */
    public static String language = "th";
    /**
     * Set in onCreate and used as the Context for the movie adapter, the session-failure intent
     * and the toast in loadMovies.
     */
    public static Activity currentActivity;

    /**
     * Written on the background thread of loadMovies and read in its onPostExecute to detect the
     * "session failed" reply; each load overwrites it.
     */
    String responseXml;
    /**
     * Token of the latest gallery selection; the delayed callback in loadCategories compares
     * against it to drop stale selections.
     */
    int requestId;

    /**
     * Sends the logout request for HomeActivity.sessionId and ignores the reply; nothing happens
     * after it completes.
     */
    private void logout() {
        AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... objects) {
                XmlApiClient client = new XmlApiClient();
                client.fetchXml(getResources().getString(R.string.api_url) + "user/logout/?user_loggedsession=" + HomeActivity.sessionId);
                Log.e("callLogout", getResources().getString(R.string.api_url) + "user/logout/");

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

            }
        };
        // The thread pool executor lets this request run alongside the movie and category loads
        // instead of queueing behind them.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Estimates the diagonal in inches from pixels and reported dpi. Example: 1920x1080 at 160 dpi
     * gives 12 by 6.75 inches, a diagonal of about 13.8, so true; 1080x1920 at 440 dpi gives about
     * 2.45 by 4.36, a diagonal of about 5.0, so false.
     */
    private boolean isTablet() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float widthDpi = metrics.xdpi;
        float heightDpi = metrics.ydpi;
        // A reported dpi above 2000 is replaced by 120 before dividing, so 1920 pixels then count
        // as 16 inches.
        if (metrics.xdpi > 2000) widthDpi = 120;
        if (metrics.ydpi > 2000) heightDpi = 120;
        float widthInches = metrics.widthPixels / widthDpi;
        float heightInches = metrics.heightPixels / heightDpi;
        double diagonalInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
        return diagonalInches > 6.75;
    }


    /**
     * Shows the highlight selector only while the grid itself has focus; otherwise the selector is
     * transparent so no item looks selected.
     */
    private void updateSelector(View v, boolean hasFocus) {
        if (hasFocus) {
            Drawable myIcon = getResources().getDrawable(R.drawable.selector);
            movieGrid.setSelector(myIcon);
        } else {
            movieGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));

        }

    }

    /**
     * Hides the grid and shows the loader on the UI thread, then fetches and parses the category's
     * movies in the background and binds them in onPostExecute.
     */
    private void loadMovies(final String catId) {

        movieGrid.setVisibility(View.GONE);

        loader.setVisibility(View.VISIBLE);

        // Filled only in doInBackground and read only after it finishes, in onPostExecute and the
        // click listener.
        final ArrayList<HashMap<String, String>> movies = new ArrayList<HashMap<String, String>>();


        AsyncTask<Object, Object, Object> task1 = new AsyncTask<Object, Object, Object>() {


            @Override
            protected Object doInBackground(Object... objects) {


                XmlApiClient client = new XmlApiClient();

                // calling webservice to get xml
                responseXml = client.fetchXml(getResources().getString(R.string.api_url) + "vod/get/cat/?lang=" + language + "&catid=" + catId + "&user_loggedsession=" + HomeActivity.sessionId);
                Log.e("XMLURL", getResources().getString(R.string.api_url) + "vod/get/cat/?lang=" + language + "&catid=" + catId);

                Log.e("XML", responseXml);

                Document doc = null;
                try {
                    doc = client.parseXml(responseXml);
                } catch (DOMException e) {

                }
                // A parse failure leaves doc null, movies stays empty and the grid shows the
                // no-data text rather than crashing.
                if (doc != null) {
                    // Each movie element becomes one map whose keys are the child tag names read
                    // through getValue; an empty NodeList leaves the list empty.
                    NodeList items = doc.getElementsByTagName("movie");

                    for (int i = 0; i < items.getLength(); i++) {
                        // creating new HashMap
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element cat = (Element) items.item(i);
                        map.put("movie_code", client.getValue(cat, "movie_code"));
                        map.put("movie_name_en", client.getValue(cat, "movie_name_en"));
                        map.put("movie_youtubeid", client.getValue(cat, "movie_youtubeid"));
                        map.put("movie_poster", client.getValue(cat, "movie_poster"));
                        map.put("movie_background", client.getValue(cat, "movie_background"));
                        map.put("movie_director", client.getValue(cat, "movie_director"));
                        map.put("movie_actors", client.getValue(cat, "movie_actors"));
                        map.put("movie_year", client.getValue(cat, "movie_year"));
                        map.put("movie_studio", client.getValue(cat, "movie_studio"));
                        map.put("movie_runtime", client.getValue(cat, "movie_runtime"));
                        map.put("movie_rating", client.getValue(cat, "movie_rating"));
                        map.put("movie_imdbrating", client.getValue(cat, "movie_imdbrating"));
                        map.put("available_res", client.getValue(cat, "available_res"));
                        map.put("movie_description", client.getValue(cat, "movie_description"));
                        map.put("movie_audio", client.getValue(cat, "movie_audio"));
                        map.put("movie_subtitles", client.getValue(cat, "movie_subtitles"));
                        map.put("lastpos", client.getValue(cat, "lastpos"));
                        map.put("has_mkv", client.getValue(cat, "has_mkv"));
                        map.put("tag1", client.getValue(cat, "tag1"));

                        movies.add(map);

                    }

                }


                return null;


            }

            @Override
            protected void onPostExecute(Object o) {
                // Runs on the UI thread, so view changes are allowed here.
                super.onPostExecute(o);
                movieGrid.setVisibility(View.VISIBLE);
                // The grid stays non-focusable until DPAD_DOWN from the gallery in onKeyDown makes
                // it focusable and selects item 0.
                movieGrid.setFocusable(false);
                TvModeMovieListAdapter adapter = new TvModeMovieListAdapter(MovieActivity.currentActivity, movies);

                movieGrid.setAdapter(adapter);


                // A reply of exactly "session failed" takes the logout path whether or not any
                // movies were parsed; an empty list otherwise swaps the grid for the no-data text.
                if (movies.size() == 0 || responseXml.equals("session failed")) {

                    if (responseXml.equals("session failed")) {
                        logout();
                        Intent intent = new Intent(MovieActivity.currentActivity, MainActivity.class);
                        MovieActivity.currentActivity.startActivity(intent);
                        Toast.makeText(MovieActivity.currentActivity, "Session Fail ,Please Login Again", Toast.LENGTH_SHORT).show();

                        // Finishing both this screen and HomeActivity leaves MainActivity as the
                        // screen the user returns to.
                        finish();
                        HomeActivity.currentActivity.finish();
                    } else {
                        movieGrid.setVisibility(View.GONE);
                        noDataText.setVisibility(View.VISIBLE);
                    }
                } else {
                    noDataText.setVisibility(View.GONE);
                }

                // Looks the clicked position up in the same list the adapter was built from.
                // movie_audio_id is never put into the map, so null is passed for it, and tag1 is
                // stored but not passed on.
                movieGrid.setOnItemClickListener((parent, view, position, id) ->
                        {
                            openMovieDetails(movies.get(position).get("movie_code"), movies.get(position).get("movie_name_en"), movies.get(position).get("movie_youtubeid"), movies.get(position).get("movie_poster"), movies.get(position).get("movie_background"), movies.get(position).get("movie_director"), movies.get(position).get("movie_actors"), movies.get(position).get("movie_year"), movies.get(position).get("movie_studio"), movies.get(position).get("movie_runtime"), movies.get(position).get("movie_rating"), movies.get(position).get("movie_imdbrating"), movies.get(position).get("available_res"), movies.get(position).get("movie_description"), movies.get(position).get("movie_audio"), movies.get(position).get("movie_audio_id"), movies.get(position).get("movie_subtitles"), movies.get(position).get("lastpos"), movies.get(position).get("has_mkv"));
                        }

                );
                movieGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });


                // Seven columns matches the page size of 7 that onKeyDown uses to work out the
                // grid's rows.
                if (HomeActivity.deviceType.equals("phone"))
                    movieGrid.setNumColumns(2);
                else movieGrid.setNumColumns(7);


                // onKeyDown checks this visibility; while the loader shows, DPAD_DOWN from the
                // gallery is swallowed.
                loader.setVisibility(View.GONE);


            }
        };

        task1.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);


    }

    /**
     * Ceiling division: count 15 with pageSize 7 gives (15+6)/7 = 3, count 14 gives 2 and count 0
     * gives 0. A pageSize of 0 throws ArithmeticException.
     */
    public static long pageCount(long count, long pageSize) {
        return (count + pageSize - 1) / pageSize;

    }

    /**
     * Called once from onCreate. Fetches the category list in the background, then binds the
     * gallery and installs the selection listener that drives loadMovies.
     */
    public void loadCategories() {

        loader.setVisibility(View.VISIBLE);

        // Read by the adapter and by the delayed selection callbacks, which index it by gallery
        // position.
        final ArrayList<HashMap<String, Object>> categories = new ArrayList<HashMap<String, Object>>();


        AsyncTask<Object, Object, Object> task1 = new AsyncTask<Object, Object, Object>() {


            @Override
            protected Object doInBackground(Object... objects) {


                XmlApiClient client = new XmlApiClient();

                // calling webservice to get xml
                String xml = client.fetchXml(getResources().getString(R.string.api_url) + "cats/get/vod/?lang=" + language);


                Log.e("XML", xml);

                Document doc = null;
                try {
                    doc = client.parseXml(xml);
                } catch (DOMException e) {

                }
                // If parsing fails, the list stays empty and the gallery is bound with no items.
                if (doc != null) {
                    NodeList items = doc.getElementsByTagName("category");

                    for (int i = 0; i < items.getLength(); i++) {
                        // creating new HashMap
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        Element cat = (Element) items.item(i);
                        map.put("category_id", client.getValue(cat, "category_id"));
                        map.put("category_name", client.getValue(cat, "category_name"));

                        categories.add(map);

                    }


                }

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                CategoryAdapter adapter = new CategoryAdapter(MovieActivity.this, categories);

                categoryGallery.setAdapter(adapter);

                // previousView persists across selections because it is a field of this single
                // listener instance.
                categoryGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    private View previousView;

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // nextInt(9900) gives 0..9899, so the token lies in 99..9998.
                        final int requestThisMovies = new Random().nextInt(9900) + 99;

                        // Each new selection replaces the token, so any callback still pending
                        // from an earlier selection no longer matches it.
                        MovieActivity.this.requestId = requestThisMovies;


                        // only the latest selection within the delay loads its movies
                        final Handler handler = new Handler();
                        // The delay is 1000 ms; the position captured here indexes categories,
                        // which is fixed once the adapter is built, so it stays valid when the
                        // callback runs.
                        handler.postDelayed(() -> {
                            // Example: scrolling across three categories within one second posts
                            // three callbacks, but only the last one still matches requestId and
                            // calls loadMovies.
                            if (MovieActivity.this.requestId == requestThisMovies)
                                loadMovies((String) categories.get(position).get("category_id"));
                        }, 1000);
                        if (previousView != null) {
                            TextView previousLabel = previousView.findViewById(R.id.txtCatName);
                        }
                        if (flag) {

                        }

                        previousView = view;

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                // Hides the loader once the gallery is bound; loadMovies shows it again for its
                // own request.
                loader.setVisibility(View.GONE);


            }
        };

        task1.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);


    }

    /**
     * Copies each argument into an Intent extra under the same key and opens MovieDetails; extras
     * are matched by key, so the order of putExtra calls does not matter.
     */
    public void openMovieDetails(String movie_code, String movie_name_en, String movie_youtubeid, String movie_poster, String movie_background
            , String movie_director, String movie_actors, String movie_year, String movie_studio, String movie_runtime, String movie_rating
            , String movie_imdbrating, String available_res, String movie_description, String movie_audio, String movie_audio_id, String movie_subtitles
            , String lastpos, String has_mkv) {

        Intent intent = new Intent(this, MovieDetails.class);
        intent.putExtra("movie_code", movie_code);
        intent.putExtra("movie_name_en", movie_name_en);
        intent.putExtra("movie_youtubeid", movie_youtubeid);
        intent.putExtra("movie_director", movie_director);
        intent.putExtra("movie_actors", movie_actors);
        intent.putExtra("movie_year", movie_year);
        intent.putExtra("movie_studio", movie_studio);
        intent.putExtra("movie_runtime", movie_runtime);
        intent.putExtra("movie_poster", movie_poster);
        intent.putExtra("movie_background", movie_background);
        intent.putExtra("movie_rating", movie_rating);
        intent.putExtra("movie_imdbrating", movie_imdbrating);
        intent.putExtra("available_res", available_res);
        intent.putExtra("movie_description", movie_description);
        intent.putExtra("movie_audio", movie_audio);
        intent.putExtra("movie_audio_id", movie_audio_id);
        intent.putExtra("movie_subtitles", movie_subtitles);
        intent.putExtra("lastpos", lastpos);
        intent.putExtra("has_mkv", has_mkv);
        startActivity(intent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context must be attached first, since getSharedPreferences below needs it.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        // Overrides the density from the saved "screen_scale" value, 240 if unset, which rescales
        // resources and layouts for this activity; applyOverrideConfiguration must run before
        // resources are first used.
        override.densityDpi = getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE).getInt("screen_scale", 240);
        applyOverrideConfiguration(override);
    }

    /**
     * Back always opens HomeActivity explicitly and finishes this activity instead of using the
     * normal back stack.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(MovieActivity.this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie);

        seriesMenuButton = findViewById(R.id.btnMenuSeries);
        xxxMenuButton = findViewById(R.id.btnMenuXxx);
        tvMenuButton = findViewById(R.id.btnMenuTv);
        searchMenuButton = findViewById(R.id.btnMenuSearch);
        mainLogo = findViewById(R.id.mainLogo);
        vodMenuButton = findViewById(R.id.btnMenuVod);

        // Only downgrades deviceType to "phone"; if the screen measures as a tablet, the value
        // already set in HomeActivity is kept.
        if (!isTablet())
            HomeActivity.deviceType = "phone";
        // Tablet mode hides the action bar, goes fullscreen, locks sensor landscape and focuses
        // the VOD button before the header is set up.
        if (HomeActivity.deviceType.equals("tablet")) {
            getSupportActionBar().hide();
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            vodMenuButton.requestFocus();
            TabletSetup tabletSetup = new TabletSetup(this);
            tabletSetup.setupHeader();
        } else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        loader = findViewById(R.id.loader);
        noDataText = findViewById(R.id.noData);

        // Hidden at start; loadCategories shows it again while it runs.
        loader.setVisibility(View.GONE);

        // Must come before loadCategories, which builds its URL from language.
        language = MainActivity.currentLanguage;

        categoryGallery = findViewById(R.id.listCatMov);
        movieGrid = findViewById(R.id.movieList);

        // Set before any load starts, because loadMovies uses it as its Context.
        currentActivity = this;

        // get categories
        loadCategories();

        // Keeps the grid's selector highlight in step with its focus through updateSelector.
        movieGrid.setOnFocusChangeListener((View v, boolean hasFocus) -> updateSelector(v, hasFocus));


        // Sets the process-wide default font path built from the font string resource.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/" + getResources().getString(R.string.font))
                .setFontAttrId(R.attr.fontPath)
                .build());

    }


    /**
     * Returning true consumes the key so no further handling acts on it; other paths defer to the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // From the top menu focus goes to the category gallery; the grid
        // is made non-focusable so the second requestFocus does not steal it.
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (vodMenuButton.hasFocus() || seriesMenuButton.hasFocus() || tvMenuButton.hasFocus() || xxxMenuButton.hasFocus() || searchMenuButton.hasFocus() || mainLogo.hasFocus()) {
                categoryGallery.setFocusable(true);
                categoryGallery.requestFocus();
                movieGrid.setFocusable(false);
                movieGrid.requestFocus();
            } else if (categoryGallery.hasFocus()) {
                // Entry into the grid is allowed only after loading; otherwise the key is
                // swallowed so focus stays on the gallery.
                if (loader.getVisibility() == View.GONE) {
                    movieGrid.setFocusable(true);
                    movieGrid.setSelection(0);
                    movieGrid.requestFocus();
                    return true;

                } else {
                    return true;
                }
            } else if (movieGrid.hasFocus()) {

                // Rows of 7: with 20 movies there are 3 rows. Selected position 15 gives
                // pageCount(16,7) = 3 > 2, so DOWN from the last row is consumed; position 10
                // gives 2 and passes through.
                long pageCount = pageCount(movieGrid.getAdapter().getCount(), 7);
                long pageSelected = pageCount(movieGrid.getSelectedItemPosition() + 1, 7);

                if (pageSelected > pageCount - 1)
                    return true;
                else
                    return super.onKeyDown(keyCode, event);
            } else
                return super.onKeyDown(keyCode, event);

        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && categoryGallery.hasFocus()) {

            // Categories are measured in pages of 20.
            long cates = categoryGallery.getAdapter().getCount();
            // Pages of 20 are compared for the gallery total and the grid's selected position.
            // Example: 30 categories give 2 pages and grid position 4 gives pageCount(5,20) = 1,
            // so LEFT is consumed; with no grid selection, position -1 becomes 0, giving page 0.
            long pagCates = pageCount(cates, 20);
            long moviGrid = movieGrid.getSelectedItemPosition() + 1;
            long pagGrid = pageCount(moviGrid, 20);

            Log.e("numbersofshits", String.valueOf(cates));
            Log.e("numbersofshits", String.valueOf(pagCates));
            Log.e("numbersofshits", String.valueOf(moviGrid));
            Log.e("numbersofshits", String.valueOf(pagGrid));


            // Consumes LEFT whenever the gallery's page count is at least the grid selection's
            // page.
            if (pagCates >= pagGrid)
                return true;


            else return super.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Selected+1 never exceeds the count, and ceiling division keeps that order, so this
            // branch consumes RIGHT for every selected position, as does the grid branch below.
            // Example: 30 categories with position 29 gives 2 >= 2.
            if (categoryGallery.hasFocus()) {
                long pageCount = pageCount(categoryGallery.getAdapter().getCount(), 20);
                long pageSelected = pageCount(categoryGallery.getSelectedItemPosition() + 1, 20);

                if (pageCount >= pageSelected)
                    return true;
                else
                    return super.onKeyDown(keyCode, event);
            } else if (movieGrid.hasFocus()) {

                // Same 7-item rows as the grid's column count on tablets.
                long pageCount = pageCount(movieGrid.getAdapter().getCount(), 7);

                long pageSelected = pageCount(movieGrid.getSelectedItemPosition() + 1, 7);

                if (pageCount >= pageSelected)
                    return true;
                else
                    return super.onKeyDown(keyCode, event);
            } else
                return super.onKeyDown(keyCode, event);

        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            // The media stop key is swallowed on this screen.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
        // Reached only from the menu-focus DPAD_DOWN branch, which moves focus itself and then
        // still passes the key to the superclass.
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onResume() {
        super.onResume();


        // Menu visibility is adjusted only in tablet mode, where TabletSetup built the header.
        if (HomeActivity.deviceType.equals("tablet")) {


            if (HomeActivity.privateMode.equals("no")) {
                xxxMenuButton.setVisibility(View.GONE);
                if (HomeActivity.needsNavRefresh) {
                    // The flag is cleared before the header is rebuilt, so later resumes skip the
                    // rebuild until HomeActivity sets it again.
                    HomeActivity.needsNavRefresh = false;
                    TabletSetup tabletSetup = new TabletSetup(this);
                    tabletSetup.setupHeader();
                }
            } else xxxMenuButton.setVisibility(View.VISIBLE);

        }
    }
}
