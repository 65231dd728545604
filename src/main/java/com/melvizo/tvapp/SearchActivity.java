/*
 * Search screen: a term of at least three characters goes to the API search endpoint on a
 * background task, and each returned scontent element becomes a map of string fields shown in a
 * grid. Clicking a movie or serie opens its details screen with those fields as intent extras,
 * while a long press on a tv result toggles that channel's favorite state on the server. Remote
 * keys move focus between the logo, the search field and the grid. Session id, device type,
 * private mode and language are read from static fields of HomeActivity and MainActivity. The
 * screen density comes from the ihdfiveUserInfo preferences.
 */
package com.melvizo.tvapp;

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
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.uplay.v3.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SearchActivity extends AppCompatActivity
{

    /**
     * Shown only on tablets when HomeActivity.privateMode is not "no"; see onResume.
     */
    Button menuXxx;
    Button menuSearch;
    ProgressBar loader;
    ImageView mainLogo;
    GridView gridItems;
    EditText searchText;
    Button searchButton;
    LinearLayout noContentsLayout;
    /**
     * Boxed and unset until the first favorite-status reply arrives; loadFavoriteStatus sets it on
     * the UI thread.
     */
    Boolean isFavorite;
    /**
     * Static, so it is shared by every instance; onCreate copies MainActivity.currentLanguage into
     * it, and runSearch sends it as the lang parameter.
     */
    public static String lang="en";
    @Override
    public void onBackPressed() {
        // When the field has focus, it is made unfocusable, cleared and the keyboard hidden; super
        // still runs afterwards, so Back always leaves the screen. The field becomes focusable
        // again only through showSearchKeyboard or the scan-code-138 key.
        if(searchText.hasFocus())
        {
            searchText.setFocusable(false);
            searchText.setFocusableInTouchMode(false);
            searchText.setText("");
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        }
        super.onBackPressed();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The Calligraphy wrapper must be attached first, because getSharedPreferences below needs
        // a base context.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        Configuration overrideConfiguration = new Configuration(newBase.getResources().getConfiguration());
        SharedPreferences prefs = getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE);
        int screenScale = prefs.getInt("screen_scale",240);
        // The stored screen_scale replaces the device density, with a default of 240 if none is
        // saved. applyOverrideConfiguration must run before any resources are used, which is why
        // this happens in attachBaseContext.
        overrideConfiguration.densityDpi = screenScale;
        applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        menuSearch = findViewById(R.id.btnMenuSearch);
        Button menuMovies = findViewById(R.id.btnMenuVod);
        Button menuSeries = findViewById(R.id.btnMenuSeries);
        Button menuLive = findViewById(R.id.btnMenuTv);
        menuXxx=findViewById(R.id.btnMenuXxx);
        mainLogo=findViewById(R.id.mainLogo);
        // Tablets get a full-screen window with a header from TabletSetup and start with focus on
        // the search menu button; every other device type is locked to portrait.
        if (HomeActivity.deviceType.equals("tablet")) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.hide();
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            menuSearch.requestFocus();
            TabletSetup helper = new TabletSetup(this);
            helper.setupHeader();
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        ImageView menuCoach=findViewById(R.id.imgCoach);
        // The language is read once per creation, so a later language change takes effect only
        // when the activity is created again.
        lang=MainActivity.currentLanguage;
        gridItems=findViewById(R.id.gridItems);
        loader=findViewById(R.id.loader);
        searchButton=findViewById(R.id.btnSearch);
        searchText=findViewById(R.id.txtSearch);
        Gallery listCats=findViewById(R.id.listCats);
        noContentsLayout=findViewById(R.id.layoutNoContents);
        searchText.setImeActionLabel("Search", KeyEvent.KEYCODE_ENTER);
        loader.setVisibility(View.GONE);
        noContentsLayout.setVisibility(View.GONE);
        // The handler ignores actionId and the event, so any editor action, not only the "Search"
        // key, triggers the search button's click handler.
        searchText.setOnEditorActionListener((v, actionId, event) -> onSearchEditorAction(v, actionId, event));
        searchText.setOnClickListener(v -> onSearchFieldClick(v));

        // Switches the grid's selector with its focus state so that no cell looks highlighted
        // while focus is elsewhere.
        gridItems.setOnFocusChangeListener((v, hasFocus) -> updateGridSelector(v, hasFocus));
        // Sets the process-wide Calligraphy default: font path "fonts/" plus the font string
        // resource, with the fontPath attribute for per-view overrides.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/" + getString(R.string.font))
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only tablets react here: private mode "no" hides menuXxx and rebuilds the header once if
        // HomeActivity.needsNavRefresh is set. The flag is cleared before the rebuild so that
        // other screens resuming later do not repeat it.
        if (HomeActivity.deviceType.equals("tablet")) {
            if(HomeActivity.privateMode.equals("no")) {
                menuXxx.setVisibility(View.GONE);
                if(HomeActivity.needsNavRefresh) {
                    HomeActivity.needsNavRefresh=false;
                    TabletSetup helper = new TabletSetup(SearchActivity.this);
                    helper.setupHeader();
                }
            }
            else {
                menuXxx.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Scan code 138 with an unknown key code focuses the search field
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN && event.getScanCode() == 138) {
            // The field is made focusable again before requestFocus, since onBackPressed may have
            // turned that off; this branch does not return, so the checks below still run.
            searchText.setFocusable(true);
            searchText.setFocusableInTouchMode(true);
            searchText.requestFocus();
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
        }
        // Down from the search field moves focus to the first grid cell. The grid is made
        // focusable here because runSearch leaves it unfocusable.
        if(keyCode==KeyEvent.KEYCODE_DPAD_DOWN) {
            if(searchText.hasFocus()) {
                gridItems.setFocusable(true);
                gridItems.setSelection(0);
                gridItems.requestFocus();

            } else if(gridItems.hasFocus()) {
                // Stop at the last row of the 7-column grid
                long totalRows=ceilDiv(gridItems.getAdapter().getCount(),7);
                // Rows are 1-based: with 20 items, totalRows = ceilDiv(20,7) = 3. Position 14
                // gives ceilDiv(15,7) = 3 > 2, so the key is consumed; position 13 gives 2, so it
                // passes through. With no selection, -1 + 1 gives row 0.
                long currentRow=ceilDiv(gridItems.getSelectedItemPosition()+1,7);
                if(currentRow>totalRows-1) {
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            }
        }
        // Up from the search field hands focus to the logo, which is made focusable first; the key
        // still reaches super.
        if(keyCode==KeyEvent.KEYCODE_DPAD_UP) {
            if(searchText.hasFocus()) {
                mainLogo.setFocusable(true);
                mainLogo.requestFocus();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public static long ceilDiv(long x, long y){
        // Rounds the quotient up for non-negative x and positive y, e.g. ceilDiv(15,7) = (15+6)/7
        // = 3; y must not be zero.
        return (x + y - 1L) / y;
    }

    void showSearchKeyboard() {
        searchText.setFocusable(true);
        searchText.setFocusableInTouchMode(true);
        searchText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void btnSearchClick(View object) {
        // Reached from the search button's click; the editor action gets here through
        // searchButton.performClick.
        performSearch(searchText.getText().toString());
    }

    private void onSearchFieldClick(View view) {
        showSearchKeyboard();
    }

    private boolean onSearchEditorAction(TextView view, int actionId, KeyEvent event) {
        searchButton.performClick();
        // Returning true consumes the action, so the keyboard does not also run its default
        // handling.
        return true;
    }

    private void updateGridSelector(View view, boolean hasFocus) {
        if(hasFocus) {
            Drawable selector=getResources().getDrawable(R.drawable.vod_hilight);
            gridItems.setSelector(selector);
        }
        else {
            gridItems.setSelector(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    private boolean onResultItemLongClicked(ArrayList<HashMap<String, String>> lstContents, AdapterView<?> adapterView, View view, int position, long l) {
        // Only tv results react to a long press, by toggling the channel favorite; returning true
        // for every item consumes the long press, so no click follows it.
        if(lstContents.get(position).get("content_type").equals("tv")) {
            toggleChannelFavorite(lstContents.get(position).get("content_code"));
        }
        return true;
    }

    private void onResultItemClicked(ArrayList<HashMap<String, String>> lstContents,AdapterView<?> adapterView, View view, int position, long l) {
        // Only movie and serie results open a screen; any other content_type, including tv, does
        // nothing on a normal click.
        if(lstContents.get(position).get("content_type").equals("movie")) {
            // Starts an asynchronous status query that sets isFavorite later; the details screen
            // opens at once without waiting for it.
            loadFavoriteStatus();
            // Arguments are matched by position and are all Strings, so their order must follow
            // openMovieDetails' parameter list exactly; the compiler will not catch a swap.
            openMovieDetails(lstContents.get(position).get("content_code"),
                    lstContents.get(position).get("content_name_en"),
                    lstContents.get(position).get("content_youtubeid"),
                    lstContents.get(position).get("content_director"),
                    lstContents.get(position).get("content_poster"),
                    lstContents.get(position).get("content_background"),
                    lstContents.get(position).get("content_actors"),
                    lstContents.get(position).get("content_year"),
                    lstContents.get(position).get("content_studio"),
                    lstContents.get(position).get("content_runtime"),
                    lstContents.get(position).get("content_rating"),
                    lstContents.get(position).get("content_imdbrating"),
                    lstContents.get(position).get("content_available_res"),
                    lstContents.get(position).get("content_description"),
                    lstContents.get(position).get("content_audio"),
                    lstContents.get(position).get("content_subtitles"),
                    lstContents.get(position).get("content_lastpos"),
                    lstContents.get(position).get("has_mkv")
            );
        }
        if(lstContents.get(position).get("content_type").equals("serie")) {
            loadFavoriteStatus();
            // Same positional matching as above, in openSerieDetails' order, which differs from
            // the movie order (country after imdb rating, seasons and tags at the end).
            openSerieDetails(lstContents.get(position).get("content_code"),
                    lstContents.get(position).get("content_name_en"),
                    lstContents.get(position).get("content_youtubeid"),
                    lstContents.get(position).get("content_director"),
                    lstContents.get(position).get("content_poster"),
                    lstContents.get(position).get("content_background"),
                    lstContents.get(position).get("content_actors"),
                    lstContents.get(position).get("content_year"),
                    lstContents.get(position).get("content_studio"),
                    lstContents.get(position).get("content_rating"),
                    lstContents.get(position).get("content_imdbrating"),
                    lstContents.get(position).get("content_country"),
                    lstContents.get(position).get("content_audio"),
                    lstContents.get(position).get("content_subtitles"),
                    lstContents.get(position).get("content_description"),
                    lstContents.get(position).get("content_available_res"),
                    lstContents.get(position).get("content_seasons"),
                    lstContents.get(position).get("content_tags"));
        }

    }

    /**
     * Inserted into the favorite-status request URL by loadFavoriteStatus.
     */
    String movieCode;
    private void loadFavoriteStatus() {
        // A one-element array lets the anonymous task write a result that onPostExecute later
        // reads.
        final String[] result=new String[1];
        final AsyncTask task=new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                // "0" is the default, so a parse failure or a reply without any movie element
                // counts as not favorite.
                result[0] ="0";
                XmlApiClient fetcher=new XmlApiClient();
                String url=getResources().getString(R.string.api_url) + "user/fav/get/vod/" + "?" + "movie_code="+movieCode+"&user_loggedsession=" + HomeActivity.sessionId;
                String xml=fetcher.fetchXml(url);
                // The logged URL leaves out the session parameter that the real request carries.
                Log.e("XMLURL",getResources().getString(R.string.api_url) + "user/fav/get/vod/" + "?" + "movie_code="+movieCode);
                Log.e("XML",xml);;
                Document doc=null;
                try
                {
                    doc=fetcher.parseXml(xml);
                }
                catch (DOMException ex){

                }
                // If parseXml throws DOMException, doc stays null and the default result stands.
                if(doc!=null)
                {
                    NodeList movies=doc.getElementsByTagName("movie");
                    // When several movie elements come back, the last one's isfav value wins.
                    for(int i=0;i<movies.getLength();i++)
                    {
                        Element el=(Element)movies.item(i);
                        result[0] =fetcher.getValue(el,"isfav");
                    }
                }
                return null;
            }
            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // Only an exact "0" means not favorite; a different string sets isFavorite to
                // true.
                if(result[0].equals("0"))
                {
                    isFavorite =false;
                }
                else
                {
                    isFavorite =true;
                }
            }
        };
        // THREAD_POOL_EXECUTOR runs the task in parallel instead of queueing it behind other
        // AsyncTasks on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,SearchActivity.this);
    }

    private void openSerieDetails(String serieCode,String serieNameEn,String serieYoutubeId,String serieDirector,String seriePoster,String serieBackground,String serieActors,String serieYear,String serieStudio,String serieRating,String serieImdbRating,String serieCountry,String serieAudio,String serieSubtitles,String serieDescription,String availableRes,String serieSeasons,String serieTags) {
        // Extra keys are the contract with SerieDetails; renaming one here without matching it
        // there loses that field.
        Intent openSerie=new Intent(SearchActivity.this,SerieDetails.class);
        openSerie.putExtra("serie_code",serieCode);
        openSerie.putExtra("serie_name",serieNameEn);
        openSerie.putExtra("serie_youtubeid",serieYoutubeId);
        openSerie.putExtra("serie_director",serieDirector);
        openSerie.putExtra("serie_poster",seriePoster);
        openSerie.putExtra("serie_background",serieBackground);
        openSerie.putExtra("serie_actors",serieActors);
        openSerie.putExtra("serie_year",serieYear);
        openSerie.putExtra("serie_studio", serieStudio);
        openSerie.putExtra("serie_rating", serieRating);
        openSerie.putExtra("serie_imdbrating",serieImdbRating);
        openSerie.putExtra("serie_country",serieCountry);
        openSerie.putExtra("serie_audio",serieAudio);
        openSerie.putExtra("serie_subtitles",serieSubtitles);
        openSerie.putExtra("serie_description",serieDescription);
        openSerie.putExtra("available_res",availableRes);
        openSerie.putExtra("serie_seasons",serieSeasons);
        openSerie.putExtra("serie_tags",serieTags);
        startActivity(openSerie);
    }

    private void openMovieDetails(String movieCode,String movieNameEn,String movieYoutubeId,String movieDirector,String moviePoster,String movieBackground,String movieActors,String movieYear,String movieStudio,String movieRuntime,String movieRating,String movieImdbRating,String availableRes,String movieDescription,String movieAudio,String movieSubtitles,String lastpos,String hasMkv) {
        // Extra keys are the contract with MovieDetails; lastpos and has_mkv are passed straight
        // through as received in the search reply.
        Intent openMovie=new Intent(SearchActivity.this,MovieDetails.class);
        openMovie.putExtra("movie_code",movieCode);
        openMovie.putExtra("movie_name_en",movieNameEn);
        openMovie.putExtra("movie_youtubeid",movieYoutubeId);
        openMovie.putExtra("movie_director",movieDirector);
        openMovie.putExtra("movie_poster",moviePoster);
        openMovie.putExtra("movie_background",movieBackground);
        openMovie.putExtra("movie_actors",movieActors);
        openMovie.putExtra("movie_year",movieYear);
        openMovie.putExtra("movie_studio", movieStudio);
        openMovie.putExtra("movie_runtime", movieRuntime);
        openMovie.putExtra("movie_rating",movieRating);
        openMovie.putExtra("movie_imdbrating",movieImdbRating);
        openMovie.putExtra("available_res",availableRes);
        openMovie.putExtra("movie_description",movieDescription);
        openMovie.putExtra("movie_audio",movieAudio);
        openMovie.putExtra("movie_subtitles",movieSubtitles);
        openMovie.putExtra("lastpos",lastpos);
        openMovie.putExtra("has_mkv",hasMkv);
        startActivity(openMovie);
    }

    private void performSearch(String searchTerm)
    {
        // Length counts characters as typed, spaces included: "ab" only shows a toast, while "abc"
        // starts a search.
        if(searchTerm.length()>=3)
        {
            runSearch(searchTerm);
            // The keyboard is hidden right after the task starts, while the loader is showing.
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        }
        else
        {
            Toast.makeText(SearchActivity.this,"Search term too short",Toast.LENGTH_LONG).show();
        }
    }

    private void toggleChannelFavorite(final String channelCode)
    {
        // The loader shows until the reply is in.
        loader.setVisibility(View.VISIBLE);
        // The single-slot array carries the server's favresult from the background thread to
        // onPostExecute.
        final String[] favResult=new String[1];
        final AsyncTask task=new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {

                XmlApiClient fetcher=new XmlApiClient();
                // The server decides whether to add or remove; the client only sends the channel
                // code and the session id.
                String url=getResources().getString(R.string.api_url) + "tv/fav/?" + "channel_code=" + channelCode + "&user_loggedsession=" + HomeActivity.sessionId;
                String xml=fetcher.fetchXml(url);
                Log.e("XMLURL",getResources().getString(R.string.api_url) + "tv/fav/?" + "channel_code=" + channelCode);
                Log.e("XML",xml);;
                Document doc=null;
                try
                {
                    doc=fetcher.parseXml(xml);
                }
                catch (DOMException ex){

                }
                if(doc!=null)
                {
                    // As with the movie lookup, the last favaction element's favresult wins; parse
                    // failure leaves the slot null.
                    NodeList favActions=doc.getElementsByTagName("favaction");
                    for(int i=0;i<favActions.getLength();i++)
                    {
                        Element el=(Element)favActions.item(i);
                        favResult[0] =fetcher.getValue(el,"favresult");
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                loader.setVisibility(View.GONE);
                // Putting the literal first means a missing result (null) gives no exception and
                // falls through to the removal message.
                if("add".equals(favResult[0]))
                {
                    Toast.makeText(getApplicationContext(),"Channel Added to Favorites",Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(getApplicationContext(),"Channel Removed to Favorites",Toast.LENGTH_LONG).show();
                }
            }
        };
        // onPostExecute runs on the UI thread, which is why the loader and toasts are handled
        // there rather than in doInBackground.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,SearchActivity.this);
    }

    private void runSearch(final String searchTerm) {
        // Encodes the term for the query string, e.g. "star wars" becomes "star+wars"; this
        // encoded form is also what the empty-result toast shows.
        final String sterm= URLEncoder.encode(searchTerm);
        // The previous results and the empty-state layout are hidden and the loader shown before
        // the request, so old results do not stay visible during a new search.
        noContentsLayout.setVisibility(View.GONE);
        gridItems.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);
        // Built on the UI thread, filled by doInBackground and read in onPostExecute; AsyncTask
        // makes the background writes visible when onPostExecute runs.
        final ArrayList<HashMap<String,String>> contentList=new ArrayList<>();
        final AsyncTask task=new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {

                XmlApiClient fetcher=new XmlApiClient();
                // Language, the encoded term and the session id are joined into the search
                // request.
                String url=getResources().getString(R.string.api_url) + "search/?lang="+lang+"&searchfor="+ sterm +"&user_loggedsession="+HomeActivity.sessionId;
                String xml=fetcher.fetchXml(url);
                Log.e("XMLURL",getResources().getString(R.string.api_url) + "search/?lang="+lang+"&searchfor="+ sterm);
                Log.e("XML",xml);
                Document doc=null;
                try
                {
                    doc=fetcher.parseXml(xml);
                }
                catch (DOMException ex){

                }
                if(doc!=null)
                {
                    NodeList searchList=doc.getElementsByTagName("scontent");
                    for(int i=0;i<searchList.getLength();i++)
                    {
                        // Each scontent element becomes one map with fixed keys; the click
                        // handlers read the same key names, so both must change together.
                        HashMap<String,String> currentItem=new HashMap<>();
                        Element el=(Element)searchList.item(i);
                        currentItem.put("content_type",fetcher.getValue(el,"content_type"));
                        currentItem.put("content_code",fetcher.getValue(el,"content_code"));
                        currentItem.put("content_poster",fetcher.getValue(el,"content_poster"));
                        currentItem.put("content_background",fetcher.getValue(el,"content_background"));
                        currentItem.put("content_name_en",fetcher.getValue(el,"content_name_en"));
                        currentItem.put("content_youtubeid",fetcher.getValue(el,"content_youtubeid"));
                        currentItem.put("content_director",fetcher.getValue(el,"content_director"));
                        currentItem.put("content_actors",fetcher.getValue(el,"content_actors"));
                        currentItem.put("content_year",fetcher.getValue(el,"content_year"));
                        currentItem.put("content_studio",fetcher.getValue(el,"content_studio"));
                        currentItem.put("content_runtime",fetcher.getValue(el,"content_runtime"));
                        currentItem.put("content_rating",fetcher.getValue(el,"content_rating"));
                        currentItem.put("content_imdbrating",fetcher.getValue(el,"content_imdbrating"));
                        currentItem.put("content_country",fetcher.getValue(el,"content_country"));
                        currentItem.put("content_audio",fetcher.getValue(el,"content_audio"));
                        currentItem.put("content_subtitles",fetcher.getValue(el,"content_subtitles"));
                        currentItem.put("content_description",fetcher.getValue(el,"content_description"));
                        currentItem.put("content_available_res",fetcher.getValue(el,"content_available_res"));
                        currentItem.put("content_tags",fetcher.getValue(el,"content_tags"));
                        currentItem.put("content_lastpos",fetcher.getValue(el,"content_lastpos"));
                        currentItem.put("have_package",fetcher.getValue(el,"have_package"));
                        currentItem.put("content_seasons",fetcher.getValue(el,"content_seasons"));
                        currentItem.put("has_mkv",fetcher.getValue(el,"has_mkv"));
                        currentItem.put("tag1",fetcher.getValue(el,"tag1"));
                        contentList.add(currentItem);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // The grid is shown but left unfocusable; it becomes focusable only when Down is
                // pressed from the search field in onKeyDown.
                gridItems.setVisibility(View.VISIBLE);
                gridItems.setFocusable(false);
                gridItems.setFocusable(false);
                // A new adapter and new listeners are attached on every search; each listener
                // captures this search's contentList, so clicks always index the list being shown.
                final TvModeContentListAdapter contentListAdapter=new TvModeContentListAdapter(SearchActivity.this,contentList);
                gridItems.setAdapter(contentListAdapter);
                gridItems.setOnItemClickListener((adapterView, view, i, l) -> onResultItemClicked(contentList, adapterView, view, i, l));
                gridItems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                gridItems.setOnItemLongClickListener((adapterView, view, i, l) -> onResultItemLongClicked(contentList,adapterView, view, i, l));
                // Tablets use 7 columns, the count that onKeyDown's last-row check assumes; other
                // devices use 2.
                int itemsPerRow=2;
                if(HomeActivity.deviceType.equals("tablet"))
                {
                    itemsPerRow=7;
                    gridItems.setNumColumns(itemsPerRow);
                }
                else {
                    itemsPerRow=2;
                    gridItems.setNumColumns(itemsPerRow);
                }
                loader.setVisibility(View.GONE);
                // An empty result only shows a toast containing the encoded term; the grid stays
                // visible with no items.
                if(contentList.size()<1) {
                    Toast.makeText(getApplicationContext(),"No Results Found for &quot;" + sterm + "&quot; ",Toast.LENGTH_LONG).show();
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,SearchActivity.this);
    }

}
