/*
 * Lists rerun categories in a horizontal gallery and, for the chosen one, a grid of series fetched
 * from the XML API. onCreate picks the phone or tablet layout and calls loadCategories, whose
 * background task parses category elements and installs a selection listener. Each selection waits
 * one second and, if it is still the latest, calls loadSeries, which hands a fresh list to
 * SeriesLoadTask. That task fills the grid, and a click in the grid reaches openSerieDetails.
 * onKeyDown steers remote D-pad focus between the top menu, the gallery and the grid.
 */
package com.melvizo.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.uplay.v3.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RerunActivity extends AppCompatActivity {

    Button vodButton, seriesButton, xxxButton, tvButton, searchButton, rerunButton;
    ImageView logoImage;
    /**
     * Static handle on the most recent instance, set in onCreate; SeriesLoadTask starts
     * MainActivity through it when the session fails.
     */
    public static Activity currentInstance;
    /**
     * Raw body of the last series request, written by SeriesLoadTask on its background thread and
     * compared there against "session failed".
     */
    String responseXml;
    Gallery categoryGallery;
    GridView seriesGrid;
    TextView noDataText;
    ProgressBar loader;
    /**
     * Token of the latest gallery selection; a delayed load runs only if its own token still
     * equals this value.
     */
    int selectionToken;
    Boolean selectionEnabled = true;

    /**
     * Sends the logout request with the current session id in the background and ignores the
     * reply; SeriesLoadTask calls it when the session has failed.
     */
    final void logout() {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                XmlApiClient xmlApiClient = new XmlApiClient();
                xmlApiClient.fetchXml(getResources().getString(R.string.api_url) + "user/logout/?user_loggedsession=" + HomeActivity.sessionId);
                // The session id is kept out of the log
                Log.e("callLogout",getResources().getString(R.string.api_url) + "user/logout/");
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Estimates the screen diagonal in inches from the pixel counts and per-axis density, and
     * replaces any density above 2000 with 120. For 1920 by 1080 pixels at 240 dpi the sides are 8
     * and 4.5 inches and the diagonal is about 9.18, so the result is true; a diagonal of 6.75
     * inches or less returns false.
     */
    private boolean isTablet() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float widthDpi = metrics.xdpi;
        float heightDpi = metrics.ydpi;
        if (widthDpi > 2000) {
            widthDpi = 120;
        }
        if (heightDpi > 2000) {
            heightDpi = 120;
        }
        float widthInches = metrics.widthPixels / widthDpi;
        float heightInches = metrics.heightPixels / heightDpi;

        double diagonalInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
        return diagonalInches > 6.75;
    }


    /**
     * Shows the grid's highlight drawable only while the grid has focus, and a transparent
     * selector otherwise, so no item looks selected while focus is elsewhere.
     */
    private void updateSelector(View v, boolean isfocused) {
        if (isfocused) {
            Drawable background = getResources().getDrawable(R.drawable.selector);
            seriesGrid.setSelector(background);
        } else {
            seriesGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Hides the grid and shows the loader until SeriesLoadTask's onPostExecute reverses both; each
     * call builds a new empty list that only that task fills.
     */
    private void loadSeries(String categoryId) {
        seriesGrid.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);

        final ArrayList seriesList = new ArrayList<Map<String, String>>();

        SeriesLoadTask seriesLoadTask = new SeriesLoadTask(this, categoryId, seriesList);
        seriesLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);

    }

    /**
     * Puts every argument into the intent as a string extra, under the same key the series map
     * uses, and opens the details screen.
     */
    final void openSerieDetails(String serie_code, String serie_name, String serie_youtubeid, String serie_poster, String serie_background,
                                String serie_director, String serie_actors, String serie_year, String serie_studio,
                                String serie_rating, String serie_imdbrating, String serie_country, String serie_audio, String serie_subtitles,
                                String serie_description, String available_res, String serie_seasons, String serie_tags) {
        Intent intent = new Intent(this, SerieDetails.class);
        intent.putExtra("serie_code", serie_code);
        intent.putExtra("serie_name", serie_name);
        intent.putExtra("serie_youtubeid", serie_youtubeid);
        intent.putExtra("serie_director", serie_director);
        intent.putExtra("serie_actors", serie_actors);
        intent.putExtra("serie_year", serie_year);
        intent.putExtra("serie_studio", serie_studio);
        intent.putExtra("serie_rating", serie_rating);
        intent.putExtra("serie_poster", serie_poster);
        intent.putExtra("serie_background", serie_background);
        intent.putExtra("serie_imdbrating", serie_imdbrating);
        intent.putExtra("serie_country", serie_country);
        intent.putExtra("serie_audio", serie_audio);
        intent.putExtra("serie_subtitles", serie_subtitles);
        intent.putExtra("serie_description", serie_description);
        intent.putExtra("available_res", available_res);
        intent.putExtra("serie_seasons", serie_seasons);
        intent.putExtra("serie_tags", serie_tags);

        startActivity(intent);
    }

    // Number of pages needed to show numberOfItems at itemsPerPage per page
    public static long pageCount(long numberOfItems, long itemsPerPage) {
        // Ceiling division: 20 items at 7 per page give (20 + 6) / 7 = 3, and zero items give 0.
        // itemsPerPage must not be zero.
        return (numberOfItems + itemsPerPage - 1) / itemsPerPage;
    }

    public void loadCategories() {
        loader.setVisibility(View.VISIBLE);
        // Filled on a worker thread and read in onPostExecute, which AsyncTask runs after
        // doInBackground has finished.
        final ArrayList categoryList = new ArrayList<Map<String, String>>();
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                XmlApiClient xmlApiClient = new XmlApiClient();

                String xml = xmlApiClient.fetchXml(getResources().getString(R.string.api_url) + "cats/get/reruns/?lang=" + HomeActivity.language);
                Log.e("XML", xml);
                Document doc = null;
                try {
                    // A DOMException leaves doc null, so the gallery gets an empty adapter.
                    doc = xmlApiClient.parseXml(xml);
                } catch (DOMException e) {

                }
                if (doc != null) {
                    NodeList data = doc.getElementsByTagName("category");
                    for (int i = 0; i < data.getLength(); i++) {
                        Map<String, String> map = new HashMap<String, String>();
                        Element e = (Element) data.item(i);
                        map.put("category_id", xmlApiClient.getValue(e, "category_id"));
                        map.put("category_name", xmlApiClient.getValue(e, "category_name"));
                        categoryList.add(map);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                CategoryAdapter categoryAdapter = new CategoryAdapter(RerunActivity.this, categoryList);

                categoryGallery.setAdapter(categoryAdapter);
                categoryGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    private View selectedView;

                    // Loads the series only if no newer selection happened in the meantime
                    private void loadCategorySeries(int currentToken, ArrayList categoryList, int position) {
                        if (selectionToken == currentToken) {
                            // The category id "latest" is sent as "rerun_latest", which
                            // SeriesLoadTask maps to the latest-series endpoint; other ids pass
                            // through unchanged.
                            if (((String)(((HashMap) categoryList.get(position)).get("category_id"))).equals("latest")) {
                                loadSeries("rerun_latest");
                            } else {
                                loadSeries((String)(((HashMap) categoryList.get(position)).get("category_id")));
                            }
                        }
                    }
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                        // Each selection draws a random token from 99 to 9998 and schedules a load
                        // one second later. If the user moves through three categories within that
                        // second, only the third callback still finds its token in selectionToken,
                        // so only one request is made.
                        int scrollToken = new Random().nextInt(9900) + 99;
                        selectionToken = scrollToken;
                        new Handler().postDelayed(() ->  loadCategorySeries(scrollToken, categoryList, position), 1000);

                        selectionEnabled.booleanValue();
                        this.selectedView = view;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                loader.setVisibility(View.GONE);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));

        SharedPreferences preferences = getSharedPreferences("ihdfiveUserInfo", Activity.MODE_PRIVATE);

        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        override.densityDpi = preferences.getInt("screen_scale", 240);
        applyOverrideConfiguration(override);
    }

    @Override
    public void onBackPressed() {
        // Back opens HomeActivity and closes this screen instead of returning to the previous
        // screen on the stack.
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rerun);

        vodButton = findViewById(R.id.btnMenuVod);
        seriesButton = findViewById(R.id.btnMenuSeries);
        xxxButton = findViewById(R.id.btnMenuXxx);
        tvButton = findViewById(R.id.btnMenuTv);
        searchButton = findViewById(R.id.btnMenuSearch);
        rerunButton = findViewById(R.id.btnMenuRerun);
        logoImage = findViewById(R.id.mainLogo);

        // isTablet can only change the stored device type to "phone"; when it returns true, the
        // value already set in HomeActivity is kept.
        if (!isTablet()) {
            HomeActivity.deviceType = "phone";
        }
        if (HomeActivity.deviceType.equals("tablet")) {
            // getSupportActionBar().hide() runs only in tablet mode, before the window is made fullscreen and the
            // orientation is locked to landscape.
            getSupportActionBar().hide();
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

            rerunButton.requestFocus();

            TabletSetup tabletSetup = new TabletSetup(this);
            tabletSetup.setupHeader();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        currentInstance = this;

        categoryGallery = findViewById(R.id.listCatRerun);
        seriesGrid = findViewById(R.id.RerunList);
        noDataText = findViewById(R.id.noData);
        loader = findViewById(R.id.loader);
        // The loader is hidden here and shown again at once by loadCategories, which hides it when
        // the category task finishes.
        loader.setVisibility(View.GONE);
        loadCategories();

        seriesGrid.setOnFocusChangeListener((view, isfocused) -> updateSelector(view, isfocused));

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/" + getResources().getString(R.string.font))
                .setFontAttrId(R.attr.fontPath)
                .build());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Down from a top menu button moves focus to the category gallery and marks the grid
        // unfocusable so it cannot take focus yet. rerunButton is not in this list, so down from
        // it gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (vodButton.hasFocus() || seriesButton.hasFocus() ||
                    tvButton.hasFocus() || xxxButton.hasFocus() || searchButton.hasFocus() || logoImage.hasFocus()) {

                categoryGallery.setFocusable(true);
                categoryGallery.requestFocus();
                seriesGrid.setFocusable(false);
                seriesGrid.requestFocus();
            } else if (categoryGallery.hasFocus()) {
                // While the loader is visible a series request is still running, so the key is
                // swallowed; otherwise the grid becomes focusable and focus lands on its first
                // item.
                if (loader.getVisibility() != View.GONE) {
                    return true;
                } else {
                    seriesGrid.setFocusable(true);
                    seriesGrid.setSelection(0);
                    seriesGrid.requestFocus();
                    return true;
                }

            } else if (seriesGrid.hasFocus()) {
                // Seven per row matches the non-phone grid width, and down is swallowed on the
                // last row. With 20 items there are 3 rows: position 15 gives row 3, which is
                // above 3 - 1, so the key is consumed, while position 10 gives row 2 and passes
                // on.
                long pages = pageCount(seriesGrid.getAdapter().getCount(), 7);
                long selectedPage = pageCount(seriesGrid.getSelectedItemPosition()+1, 7);
                if (selectedPage > pages-1) {
                    return true;
                } else {
                    return super.onKeyDown(keyCode, event);
                }
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }

        if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT && categoryGallery.hasFocus()) {
            long categoryCount = categoryGallery.getAdapter().getCount();
            // The gallery is paged in blocks of 20 with the same ceiling division, and the four
            // log lines record the count, the page total, the selected number and the selected
            // page.
            long pages = pageCount(categoryCount, 20);
            long selectedNumber = categoryGallery.getSelectedItemPosition()+1;
            long selectedPage = pageCount(selectedNumber, 20);

            Log.e("numbersofshits", String.valueOf(categoryCount));
            Log.e("numbersofshits", String.valueOf(pages));
            Log.e("numbersofshits", String.valueOf(selectedNumber));
            Log.e("numbersofshits", String.valueOf(selectedPage));

            // pages >= selectedPage is always true, because the position is never past the item count,
            // so left is always consumed while the gallery has focus. This also covers an empty
            // gallery, where position -1 gives page 0.
            if (pages >= selectedPage) {
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }

        if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) {
            // The test matches the one for left: the selected page never exceeds the page count,
            // so right is consumed whenever the gallery or the grid has focus.
            if (categoryGallery.hasFocus()) {
                long pages = pageCount(categoryGallery.getAdapter().getCount(), 20);
                long selectedPage = pageCount(categoryGallery.getSelectedItemPosition()+1, 20);
                if (pages >= selectedPage) {
                    return true;
                } else {
                    return super.onKeyDown(keyCode, event);
                }
            }else if (seriesGrid.hasFocus()) {
                long pages = pageCount(seriesGrid.getAdapter().getCount(), 7);
                long selectedPage = pageCount(seriesGrid.getSelectedItemPosition()+1, 7);
                if (pages >= selectedPage) {
                    return true;
                } else {
                    return super.onKeyDown(keyCode, event);
                }
            }
            else{
                return super.onKeyDown(keyCode, event);
            }
        }


        // The media stop key is consumed and ignored.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Only the tablet layout adjusts the header. With private mode "no", the xxx button is
        // hidden and the header is rebuilt once when HomeActivity asks for it, the flag being
        // cleared first; any other value shows the button.
        if (HomeActivity.deviceType.equals("tablet")) {
            if (HomeActivity.privateMode.equals("no")) {
                xxxButton.setVisibility(View.GONE);
                if (HomeActivity.needsNavRefresh) {
                    HomeActivity.needsNavRefresh = false;
                    TabletSetup tabletSetup = new TabletSetup(this);
                    tabletSetup.setupHeader();
                }
            } else {
                xxxButton.setVisibility(View.VISIBLE);
            }
        }
    }

}
