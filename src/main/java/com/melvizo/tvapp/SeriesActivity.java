/*
 * Shows the series catalogue as a horizontal gallery of categories above a grid of series, both
 * filled from XML fetched off the main thread. loadCategories fills the gallery and attaches
 * CategorySelectionListener, which waits one second after each selection and then calls loadSeries
 * for the category still selected. loadSeries starts a SeriesLoadTask, which parses the series
 * into a fresh list and in onPostExecute builds the grid adapter, shows the list or the empty
 * view, or logs out on a failed session. onKeyDown limits D-pad movement between the menu buttons,
 * gallery and grid using 7 grid columns and 20 gallery items per page. Clicking a series goes
 * through SeriesItemClickListener to openSeriesDetails.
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

public class SeriesActivity extends AppCompatActivity {

    /**
     * Set in onCreate before any load starts, because SeriesLoadTask uses it to launch the login
     * screen and show a toast when the session fails.
     */
    public static Activity currentActivity;
    Button searchButton;
    ImageView logoImage;
    /**
     * Raw text of the last series response, written by SeriesLoadTask on its background thread and
     * read in its onPostExecute to detect the "session failed" reply.
     */
    String responseXml;
    Gallery categoryGallery;
    GridView seriesGrid;
    ProgressBar loadingBar;
    TextView emptyView;
    /**
     * Token of the newest gallery selection; a delayed load runs only if its own token still
     * equals this value.
     */
    int selectionToken;
    Button vodButton;
    Button seriesButton;
    Button xxxButton;
    Button tvButton;
    Boolean selectionEnabled = true;

    // Integer division rounded up.
    public static long ceilDiv(long value, long divisor) {
        return ((value + divisor) - 1) / divisor;
    }

    /**
     * Sends the logout request on a pool thread and does not read the response; the call is made
     * before the activity is finished on a failed session.
     */
    final void logout() {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                new XmlApiClient().fetchXml(SeriesActivity.this.getResources().getString(R.string.api_url) + "user/logout/?user_loggedsession=" + HomeActivity.sessionId);
                Log.e("callLogout", SeriesActivity.this.getResources().getString(R.string.api_url) + "user/logout/?user_loggedsession=");
                return null;
            }

            @Override
            protected void onPostExecute(Object obj) {
                super.onPostExecute(obj);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    // True when the screen diagonal is above 6.75 inches; implausible dpi values fall back to 120.
    private boolean isLargeScreen() {
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getMetrics(displayMetrics);
        float xdpi = displayMetrics.xdpi;
        if (xdpi > 2000.0f) {
            xdpi = 120.0f;
        }
        float ydpi = displayMetrics.ydpi;
        if (ydpi > 2000.0f) {
            ydpi = 120.0f;
        }
        // For example, 1920 x 1080 pixels at 160 dpi gives 12 and 6.75 inches, a diagonal of about
        // 13.8, so the screen counts as large.
        double widthSquared = Math.pow(displayMetrics.widthPixels / xdpi, 2.0d);
        double heightSquared = Math.pow(displayMetrics.heightPixels / ydpi, 2.0d);
        return Math.sqrt(widthSquared + heightSquared) > 6.75d;
    }

    /**
     * The highlight selector is drawn only while the grid has focus, so a non-focused grid shows
     * no selected tile.
     */
    private void onGridFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            Drawable drawable = getResources().getDrawable(R.drawable.selector);
            seriesGrid.setSelector(drawable);
        } else {
            seriesGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * The grid is hidden and the spinner shown until SeriesLoadTask fills
     * a fresh list and restores them.
     */
    private void loadSeries(String categoryId) {
        seriesGrid.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        // A new list per load, so items from a previous category are never added into the list a
        // later adapter is built from.
        ArrayList seriesList = new ArrayList();
        new SeriesLoadTask(this, categoryId, seriesList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Arguments are positional and poster and background come before director, so callers must
     * keep this order; each value is passed under the same key as its XML tag.
     */
    final void openSeriesDetails(String code, String name, String youtubeId, String poster, String background, String director, String actors, String year, String studio, String rating, String imdbRating, String country, String audio, String subtitles, String description, String availableRes, String seasons, String tags) {
        Intent intent = new Intent(this, SerieDetails.class);
        intent.putExtra("serie_code", code);
        intent.putExtra("serie_name", name);
        intent.putExtra("serie_youtubeid", youtubeId);
        intent.putExtra("serie_director", director);
        intent.putExtra("serie_actors", actors);
        intent.putExtra("serie_year", year);
        intent.putExtra("serie_studio", studio);
        intent.putExtra("serie_rating", rating);
        intent.putExtra("serie_poster", poster);
        intent.putExtra("serie_background", background);
        intent.putExtra("serie_imdbrating", imdbRating);
        intent.putExtra("serie_country", country);
        intent.putExtra("serie_audio", audio);
        intent.putExtra("serie_subtitles", subtitles);
        intent.putExtra("serie_description", description);
        intent.putExtra("available_res", availableRes);
        intent.putExtra("serie_seasons", seasons);
        intent.putExtra("serie_tags", tags);
        startActivity(intent);
    }

    class CategorySelectionListener implements AdapterView.OnItemSelectedListener {
        /**
         * Only stored; nothing shown here reads it.
         */
        View lastSelectedView;
        final ArrayList categories;

        CategorySelectionListener(ArrayList categories) {
            this.categories = categories;
        }

        // Loads the category only if no newer selection was made during the delay.
        private void loadIfStillSelected(int token, ArrayList categoryList, int position) {
            int currentToken = SeriesActivity.this.selectionToken;
            SeriesActivity seriesActivity = SeriesActivity.this;
            if (currentToken == token) {
                seriesActivity.loadSeries((String) ((HashMap) categoryList.get(position)).get("category_id"));
            }
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
            // A random token from 99 to 9998 marks this selection; scrolling across several
            // categories within one second replaces it, so only the last one is loaded.
            final int token = new Random().nextInt(9900) + 99;
            SeriesActivity.this.selectionToken = token;
            Handler handler = new Handler();
            final ArrayList categoryList = this.categories;
            // The one-second delay debounces fast scrolling so each passing category does not
            // start its own network load.
            handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    CategorySelectionListener.this.loadIfStillSelected(token, categoryList, position);
                }
            }, 1000L);
            if (SeriesActivity.this.selectionEnabled.booleanValue()) {
            }
            this.lastSelectedView = view;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Shows the spinner, fetches the category list for the current language, and in onPostExecute
     * installs the gallery adapter and its selection listener before hiding the spinner.
     */
    public void loadCategories() {
        loadingBar.setVisibility(View.VISIBLE);
        final ArrayList categoryList = new ArrayList();
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                XmlApiClient client = new XmlApiClient();
                Document document = null;
                String response = client.fetchXml(SeriesActivity.this.getResources().getString(R.string.api_url) + "cats/get/series/?lang=" + HomeActivity.language);
                Log.e("XML", response);
                try {
                    // A DOMException leaves document null, so the list stays empty and the gallery
                    // is shown with no categories.
                    document = client.parseXml(response);
                } catch (DOMException e) {
                }
                if (document != null) {
                    NodeList elementsByTagName = document.getElementsByTagName("category");
                    for (int i = 0; i < elementsByTagName.getLength(); i++) {
                        HashMap hashMap = new HashMap();
                        Element element = (Element) elementsByTagName.item(i);
                        hashMap.put("category_id", client.getValue(element, "category_id"));
                        hashMap.put("category_name", client.getValue(element, "category_name"));
                        categoryList.add(hashMap);
                    }
                    return null;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object obj) {
                super.onPostExecute(obj);
                CategoryAdapter categoryAdapter = new CategoryAdapter(SeriesActivity.this, categoryList);
                SeriesActivity.this.categoryGallery.setAdapter(categoryAdapter);
                // The listener gets the same list the adapter uses, so gallery positions map
                // directly to category maps.
                SeriesActivity.this.categoryGallery.setOnItemSelectedListener(new CategorySelectionListener(categoryList));
                SeriesActivity.this.loadingBar.setVisibility(View.GONE);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    @Override
    protected void attachBaseContext(Context context) {
        // The base context must be attached before getSharedPreferences can be called, which is
        // why the density override follows the super call.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(context));
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        // The stored screen_scale, or 240 if none is saved, replaces the device density, which
        // changes how every dp size in this activity is scaled.
        configuration.densityDpi = getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE).getInt("screen_scale", 240);
        // applyOverrideConfiguration has to run before resources are first used, so it is done
        // here rather than in onCreate.
        applyOverrideConfiguration(configuration);
    }

    @Override
    public void onBackPressed() {
        // Back always returns to a fresh HomeActivity and closes this screen.
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_series);
        this.vodButton = findViewById(R.id.btnMenuVod);
        this.xxxButton = findViewById(R.id.btnMenuXxx);
        this.tvButton = findViewById(R.id.btnMenuTv);
        this.searchButton = findViewById(R.id.btnMenuSearch);
        this.logoImage = findViewById(R.id.mainLogo);
        this.seriesButton = findViewById(R.id.btnMenuSeries);
        // A screen judged small forces the shared device type to "phone"; a large one keeps the
        // type HomeActivity already set.
        if (!isLargeScreen()) {
            HomeActivity.deviceType = "phone";
        }
        // Tablets run full screen in landscape with focus starting on the series menu button;
        // every other device type is locked to portrait.
        if (HomeActivity.deviceType.equals("tablet")) {
            getSupportActionBar().hide();
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            this.seriesButton.requestFocus();
            TabletSetup tabletSetup = new TabletSetup(this);
            tabletSetup.setupHeader();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        this.categoryGallery = findViewById(R.id.listCatSeries);
        this.seriesGrid = findViewById(R.id.SeriesList);
        this.loadingBar = findViewById(R.id.loader);
        this.emptyView = findViewById(R.id.noData);
        // The spinner starts hidden and is shown again by loadCategories just below.
        this.loadingBar.setVisibility(View.GONE);
        currentActivity = this;
        loadCategories();
        this.seriesGrid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(View view, boolean hasFocus) {
                SeriesActivity.this.onGridFocusChange(view, hasFocus);
            }
        });
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/" + getResources().getString(R.string.font)).setFontAttrId(R.attr.fontPath).build());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Down from any menu button or the logo moves focus to the gallery; down from the gallery
        // enters the grid; down from the grid is blocked on its last row.
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (!this.vodButton.hasFocus() && !this.seriesButton.hasFocus() && !this.tvButton.hasFocus() && !this.xxxButton.hasFocus() && !this.searchButton.hasFocus() && !this.logoImage.hasFocus()) {
                if (this.categoryGallery.hasFocus()) {
                    // The grid is entered only once loading has finished, so focus
                    // never lands on an empty or stale grid.
                    if (this.loadingBar.getVisibility() == View.GONE) {
                        this.seriesGrid.setFocusable(true);
                        this.seriesGrid.setSelection(0);
                        this.seriesGrid.requestFocus();
                    }
                    return true;
                } else if (this.seriesGrid.hasFocus()) {
                    // With 7 columns, 20 items give 3 rows; position 15 is in row ceilDiv(16, 7) =
                    // 3, which is greater than 2, so the key is consumed, while position 10 (row
                    // 2) is passed on.
                    long rowCount = ceilDiv(this.seriesGrid.getAdapter().getCount(), 7L);
                    if (ceilDiv(this.seriesGrid.getSelectedItemPosition() + 1, 7L) > rowCount - 1) {
                        return true;
                    }
                    return super.onKeyDown(keyCode, keyEvent);
                }
                return super.onKeyDown(keyCode, keyEvent);
            }
            // Reached only when a menu button or the logo has focus; the grid is made
            // non-focusable so the request that follows cannot take focus from the gallery.
            this.categoryGallery.setFocusable(true);
            this.categoryGallery.requestFocus();
            this.seriesGrid.setFocusable(false);
            this.seriesGrid.requestFocus();
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && this.categoryGallery.hasFocus()) {
            // Pages are groups of 20 gallery items; for 45 items there are 3 pages and position 44
            // is on page ceilDiv(45, 20) = 3.
            long count = this.categoryGallery.getAdapter().getCount();
            long pageCount = ceilDiv(count, 20L);
            long selectedItemPosition = this.categoryGallery.getSelectedItemPosition() + 1;
            long currentPage = ceilDiv(selectedItemPosition, 20L);
            Log.e("numbersofshits", String.valueOf(count));
            Log.e("numbersofshits", String.valueOf(pageCount));
            Log.e("numbersofshits", String.valueOf(selectedItemPosition));
            Log.e("numbersofshits", String.valueOf(currentPage));
            // For any selected position from -1 to count - 1 the current page is never above the
            // page count, so left on the gallery is consumed here.
            if (pageCount >= currentPage) {
                return true;
            }
            return super.onKeyDown(keyCode, keyEvent);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (this.categoryGallery.hasFocus()) {
                long pageCount = ceilDiv(this.categoryGallery.getAdapter().getCount(), 20L);
                long currentPage = ceilDiv(this.categoryGallery.getSelectedItemPosition() + 1, 20L);
                // The same page test as for left, so right on the gallery is consumed as well.
                if (pageCount >= currentPage) {
                    return true;
                }
                return super.onKeyDown(keyCode, keyEvent);
            } else if (this.seriesGrid.hasFocus()) {
                // Uses 7 per row, the column count SeriesLoadTask sets for non-phone devices;
                // position 20 of 20 items gives row 3 of 3, so the key is consumed.
                long rowCount = ceilDiv(this.seriesGrid.getAdapter().getCount(), 7L);
                long currentRow = ceilDiv(this.seriesGrid.getSelectedItemPosition() + 1, 7L);
                if (rowCount >= currentRow) {
                    return true;
                }
                return super.onKeyDown(keyCode, keyEvent);
            }
            return super.onKeyDown(keyCode, keyEvent);
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (HomeActivity.deviceType.equals("tablet")) {
            // Adult content is hidden unless private mode is on; the header is rebuilt at most
            // once per needsNavRefresh request, which is cleared first.
            if (HomeActivity.privateMode.equals("no")) {
                this.xxxButton.setVisibility(View.GONE);
                if (HomeActivity.needsNavRefresh) {
                    HomeActivity.needsNavRefresh = false;
                    new TabletSetup(this).setupHeader();
                    return;
                }
                return;
            }
            this.xxxButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static, so it keeps an explicit reference to the activity; the item click listener also
     * reads its category and list to open the chosen series.
     */
    static class SeriesLoadTask extends AsyncTask {
        final SeriesActivity activity;
        final String category;
        final ArrayList seriesList;

        SeriesLoadTask(SeriesActivity activity, String category, ArrayList seriesList) {
            super();
            this.activity = activity;
            this.category = category;
            this.seriesList = seriesList;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            String baseUrl;
            Document document = null;
            XmlApiClient client = new XmlApiClient();
            // The "rerun_latest" category uses the latest-series endpoint without a language;
            // every other id is sent as catid. Both URLs end in user_loggedsession= so the session
            // id is appended after this.
            if(this.category.equals("rerun_latest")) {
                baseUrl = this.activity.getResources().getString(R.string.api_url) + "series/get/latest/?user_loggedsession=";
            }
            else {
                StringBuilder builder = new StringBuilder();
                builder.append(this.activity.getResources().getString(R.string.api_url));
                builder.append("series/get/cat/?lang=");
                builder.append(HomeActivity.language);
                builder.append("&catid=");
                builder.append(this.category);
                builder.append("&user_loggedsession=");
                baseUrl = builder.toString();
            }

            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(baseUrl);
            urlBuilder.append(HomeActivity.sessionId);
            this.activity.responseXml = client.fetchXml(urlBuilder.toString());
            Log.e("xurl", baseUrl);
            Log.e("XML", this.activity.responseXml);
            try {
                // A DOMException leaves document null and the list empty, which onPostExecute
                // shows as the empty view.
                document = client.parseXml(this.activity.responseXml);
            }
            catch(DOMException e) {
            }
            if(document != null) {
                NodeList nodes = document.getElementsByTagName("serie");
                for(int i = 0; i < nodes.getLength(); ++i) {
                    HashMap item = new HashMap();
                    Element element = (Element) nodes.item(i);
                    item.put("serie_code", client.getValue(element, "serie_code"));
                    item.put("serie_name", client.getValue(element, "serie_name"));
                    item.put("serie_youtubeid", client.getValue(element, "serie_youtubeid"));
                    item.put("serie_director", client.getValue(element, "serie_director"));
                    item.put("serie_actors", client.getValue(element, "serie_actors"));
                    item.put("serie_year", client.getValue(element, "serie_year"));
                    item.put("serie_studio", client.getValue(element, "serie_studio"));
                    item.put("serie_rating", client.getValue(element, "serie_rating"));
                    item.put("serie_poster", client.getValue(element, "serie_poster"));
                    item.put("serie_background", client.getValue(element, "serie_background"));
                    item.put("serie_imdbrating", client.getValue(element, "serie_imdbrating"));
                    item.put("serie_country", client.getValue(element, "serie_country"));
                    item.put("serie_audio", client.getValue(element, "serie_audio"));
                    item.put("serie_subtitles", client.getValue(element, "serie_subtitles"));
                    item.put("serie_description", client.getValue(element, "serie_description"));
                    item.put("available_res", client.getValue(element, "available_res"));
                    item.put("serie_seasons", client.getValue(element, "serie_seasons"));
                    item.put("serie_tags", client.getValue(element, "serie_tags"));
                    // ep_number and has_mkv are stored for the adapter but are not forwarded to
                    // the details screen.
                    item.put("ep_number", client.getValue(element, "ep_number"));
                    item.put("has_mkv", client.getValue(element, "has_mkv"));
                    this.seriesList.add(item);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            this.activity.seriesGrid.setVisibility(View.VISIBLE);
            // The grid starts non-focusable so D-pad focus stays on the gallery until onKeyDown
            // enters the grid on a down press.
            this.activity.seriesGrid.setFocusable(false);
            SeriesAdapter adapter = new SeriesAdapter(this.activity, this.seriesList);
            this.activity.seriesGrid.setAdapter(adapter);
            // The session check comes first: a "session failed" reply logs out and sends the user
            // to MainActivity, closing both this screen and the home screen; any other reply that
            // gives no items shows the empty view.
            if(this.seriesList.size() != 0 && !this.activity.responseXml.equals("session failed")) {
                this.activity.seriesGrid.setVisibility(View.VISIBLE);
                this.activity.emptyView.setVisibility(View.GONE);
            }
            else if(this.activity.responseXml.equals("session failed")) {
                this.activity.logout();
                Intent intent = new Intent(SeriesActivity.currentActivity, MainActivity.class);
                SeriesActivity.currentActivity.startActivity(intent);
                Toast.makeText(SeriesActivity.currentActivity, "Session Fail ,Please Login Again", Toast.LENGTH_SHORT).show();
                this.activity.finish();
                HomeActivity.currentActivity.finish();
            }
            else {
                this.activity.seriesGrid.setVisibility(View.GONE);
                this.activity.emptyView.setVisibility(View.VISIBLE);
            }

            // The click listener reads this task's list, so grid positions match the adapter built
            // just above.
            this.activity.seriesGrid.setOnItemClickListener(new SeriesItemClickListener(this));
            this.activity.seriesGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Phones show 2 columns; other devices show 7, the value the key handling assumes.
            if(HomeActivity.deviceType.equals("phone")) {
                this.activity.seriesGrid.setNumColumns(2);
            }
            else {
                this.activity.seriesGrid.setNumColumns(7);
            }

            this.activity.loadingBar.setVisibility(View.GONE);
        }
    }
}
