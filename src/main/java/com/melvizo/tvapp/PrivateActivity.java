/*
 * Shows categories in a horizontal gallery and the chosen category's movies in a grid, and starts
 * playback when a movie is clicked. onCreate binds the views and starts the category load. A
 * gallery selection, after the listener's delay and token check, calls loadMovies, which fetches
 * and parses movie XML off the UI thread and fills the grid. A click reaches openMovie, which
 * stores the movie in fields and then either resolves a play URL for an external player or starts
 * a built-in player activity. Static HomeActivity state (deviceType, sessionId, player flags)
 * shapes layout and flow, and onKeyDown steers D-pad focus.
 */
package com.melvizo.tvapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PrivateActivity extends AppCompatActivity {
	ProgressBar progressBar;
    TextView noDataView;
    Gallery categoryGallery;
    GridView movieGrid;
    Button menuVod,menuSeries,menuXxx,menuTv,menuSearch;
    ImageView mainLogo;
    /**
     * Language code sent with the category and movie requests. onCreate replaces this default with
     * MainActivity.currentLanguage before the categories load.
     */
    public static String language="th";


	/**
	 * Set by openMovie from the clicked movie and read later by resolvePlayUrl's background task
	 * and by launchVodPlayer.
	 */
	String movieCode, movieName, lastPosId, youtubeId;
    /**
     * Written by the category selection listener on each selection and compared by the delayed
     * load task. A task whose token no longer matches does nothing.
     */
    int selectionToken;
    Boolean selectionEnabled = true;

    /**
     * getPackageInfo throws NameNotFoundException when no package has that name, and that case
     * maps to false.
     */
    private boolean isPackageInstalled(String appName) {
        PackageManager packageManager = getPackageManager();
        boolean installed;
        try {
            packageManager.getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
            installed = true;
            // This application is installed on the device.
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
    
	/**
	 * Shows the progress bar, which CategoryLoader hides when it finishes. The thread pool
	 * executor lets this task run alongside other tasks instead of queuing behind them on
	 * AsyncTask's default serial executor.
	 */
	public void loadCategories() {
		progressBar.setVisibility(View.VISIBLE);
		
		new CategoryLoader(this, new ArrayList<>())
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
	}

    /**
     * The grid shows its selector drawable only while it has focus. Otherwise a transparent
     * selector hides the highlight, so no movie looks chosen while focus is on the gallery or the
     * menu.
     */
    private void updateGridSelector(View itemView, boolean hasFocus){
        if (hasFocus) {
            Drawable mSelector = getResources().getDrawable(R.drawable.selector);
            movieGrid.setSelector(mSelector);
        }
        else
            movieGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Estimates the screen diagonal in inches from pixel size divided by reported dpi, and calls
     * anything over 6.75 inches a tablet. For example, 1920x1080 at 160 dpi gives 12 by 6.75
     * inches, a diagonal near 13.8, so tablet. 1080x1920 at 440 dpi gives about 2.45 by 4.36
     * inches, near 5.0, so not a tablet.
     */
    private boolean isTablet() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // implausible densities fall back to 120 dpi
        float xdpi = metrics.xdpi > 2000 ? 120 : metrics.xdpi;
        float ydpi = metrics.ydpi > 2000 ? 120 : metrics.ydpi;

        float x = metrics.widthPixels / xdpi;
        float y = metrics.heightPixels / ydpi;

        double size = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));

        if (size > 6.75)
            return true;
        else
            return false;
    }

    /**
     * Integer ceiling division for non-negative x and positive y: ceilDiv(13, 6) is (13 + 5) / 6 =
     * 3, and ceilDiv(0, 6) is 0. A y of 0 throws ArithmeticException, and an x near Long.MAX_VALUE
     * overflows in x + y - 1.
     */
    public static long ceilDiv(long x, long y){
        return  (x + y - 1) / y;
    }

    /**
     * Moves D-pad focus between the menu row, the category gallery and the movie grid. Returning
     * true consumes a key; other keys go to the default handling, and media stop is swallowed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
            // From any menu button or the logo, down moves focus to the gallery and makes the grid
            // non-focusable. This branch returns nothing, so control reaches the final else below
            // and the key also gets the default handling.
            if(menuVod.hasFocus() || menuSeries.hasFocus() || menuTv.hasFocus()|| menuXxx.hasFocus()|| menuSearch.hasFocus()|| mainLogo.hasFocus()) {
                categoryGallery.setFocusable(true);
                categoryGallery.requestFocus();
                movieGrid.setFocusable(false);
                movieGrid.requestFocus();
            }
            else if (categoryGallery.hasFocus()) {
                // While movies are still loading, the progress bar is visible and the key is
                // consumed, so focus stays on the gallery. Once loading ends, the grid becomes
                // focusable again (loadMovies turned that off) and focus goes to its first item.
                if (progressBar.getVisibility() != View.GONE) {
                    return true;
                }
                else {
                    movieGrid.setFocusable(true);
                    movieGrid.setSelection(0);
                    movieGrid.requestFocus();
                    return true;
                }
            }
            else {
                if (movieGrid.hasFocus()) {

                    // Rows are counted at the grid's column count. Once the selection is in the
                    // last row, for example item 13 of 13 with 6 columns (row 3 of 3), the key is
                    // consumed so focus does not leave the grid downward.
                    long gridItemsNumber = movieGrid.getAdapter().getCount();
                    long gridRows = ceilDiv(gridItemsNumber, movieGrid.getNumColumns());
                    long selectedItemPos = movieGrid.getSelectedItemPosition() + 1;
                    long selectedItemRow = ceilDiv(selectedItemPos, movieGrid.getNumColumns());

                    if (selectedItemRow > gridRows - 1) {
                        return true;
                    } else {
                        // A selection in any earlier row lets the default handling move down.
                        return super.onKeyDown(keyCode, event);
                    }
                } else {
                    return super.onKeyDown(keyCode, event);
                }
            }
        }
        // With the gallery focused, items are grouped 20 to a row, and when the selected item's
        // row is within the row count the key is consumed. With 45 categories there are 3 rows and
        // item 45 falls in row 3; since 3 >= 3, left returns true.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (categoryGallery.hasFocus()) {

                long gridItemsNumber = categoryGallery.getAdapter().getCount();
                long gridRows = ceilDiv(gridItemsNumber, 20);
                long selectedItemPos = categoryGallery.getSelectedItemPosition() + 1;
                long selectedItemRow = ceilDiv(selectedItemPos, 20);

                Log.e("numbersofshits", String.valueOf(gridItemsNumber));
                Log.e("numbersofshits", String.valueOf(gridRows));
                Log.e("numbersofshits", String.valueOf(selectedItemPos));
                Log.e("numbersofshits", String.valueOf(selectedItemRow));

                if (gridRows >= selectedItemRow) {
                    return true;
                } else {
                    return super.onKeyDown(keyCode, event);
                }
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        // Right uses the same check, with rows of 20 for the gallery and rows of 7 for the grid.
        // Example: 13 movies give ceilDiv(13, 7) = 2 rows, and selecting item 13 gives row 2, so
        // the key is consumed.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (categoryGallery.hasFocus()) {

                long gridItemsNumber = categoryGallery.getAdapter().getCount();
                long gridRows = ceilDiv(gridItemsNumber, 20);
                long selectedItemPos = categoryGallery.getSelectedItemPosition() + 1;
                long selectedItemRow = ceilDiv(selectedItemPos, 20);

                if (gridRows >= selectedItemRow) {
                    return true;
                } else {
                    return super.onKeyDown(keyCode, event);
                }
            } else if (movieGrid.hasFocus()) {

                long gridItemsNumber = movieGrid.getAdapter().getCount();
                long gridRows = ceilDiv(gridItemsNumber, 7);
                long selectedItemPos = movieGrid.getSelectedItemPosition() + 1;
                long selectedItemRow = ceilDiv(selectedItemPos, 7);

                if (gridRows >= selectedItemRow) {
                    return true;
                } else {
                    return super.onKeyDown(keyCode, event);
                }
            } else {
                return super.onKeyDown(keyCode, event);
            }

        }
        // Media stop is consumed here, so it gets no default handling on this screen.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Wraps the base context for Calligraphy fonts, then overrides the density with the
     * screen_scale preference, 240 when unset, so the whole layout scales by that setting.
     * getSharedPreferences needs the base context, so it must follow super.attachBaseContext. The
     * override has to be applied here, before any resources are loaded.
     */
    @Override
	protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        SharedPreferences settings = getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE);
        override.densityDpi = settings.getInt("screen_scale",240);
        applyOverrideConfiguration(override);
    }

		/**
		 * Back returns to HomeActivity and finishes this screen instead of popping to whatever
		 * activity launched it.
		 */
		@Override
		public void onBackPressed() {
            Intent i = new Intent(PrivateActivity.this, HomeActivity.class);
            startActivity(i);
            finish();
		}

		@Override
	    protected void onCreate(Bundle savedInstanceState) {

	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_private);

            // The menu buttons and logo are looked up first because onKeyDown checks their focus
            // and the tablet branch below focuses menuXxx.
            menuVod     = findViewById(R.id.btnMenuVod);
            menuSeries  = findViewById(R.id.btnMenuSeries);
            menuXxx     = findViewById(R.id.btnMenuXxx);
            menuTv      = findViewById(R.id.btnMenuTv);
            menuSearch  = findViewById(R.id.btnMenuSearch);
            mainLogo    =  findViewById(R.id.mainLogo) ;
            // A non-tablet screen forces deviceType to phone. A tablet-sized screen keeps whatever
            // HomeActivity.deviceType already holds, so the tablet layout below also needs that
            // value to be tablet.
            if (isTablet() == false){
                HomeActivity.deviceType = "phone";
            }
            // Tablet mode hides the action bar, goes full screen and landscape, puts initial focus
            // on menuXxx and builds the header through TabletSetup.
            if (HomeActivity.deviceType.equals("tablet")) {
                getSupportActionBar().hide();
                getWindow().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                menuXxx.requestFocus();
                TabletSetup tablet = new TabletSetup(PrivateActivity.this);
                tablet.setupHeader();
             }
	        else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }


        // Hidden here; loadCategories shows it again at once.
        progressBar = findViewById(R.id.loader);
	    noDataView = findViewById(R.id.noData);
	    progressBar.setVisibility(View.GONE);

            // Must be set before loadCategories, because CategoryLoader builds its URL from this
            // static field.
            language = MainActivity.currentLanguage;
            categoryGallery = findViewById(R.id.listCatPV);
	        movieGrid = findViewById(R.id.PVList);


            // Runs after the views are bound, since CategoryLoader's onPostExecute writes to
            // categoryGallery and progressBar.
            loadCategories();
	        movieGrid.setOnFocusChangeListener((View v, boolean hasFocus) -> updateGridSelector(v, hasFocus));
            
            CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
				    .setDefaultFontPath("fonts/" + getResources().getString(R.string.font))
				    .setFontAttrId(R.attr.fontPath)
				    .build()
			);
	    } 
	 
	/**
	 * On tablets, menuXxx is hidden when HomeActivity.privateMode is no and shown otherwise. In
	 * the hidden case the header is rebuilt once per needsNavRefresh request, and the flag is
	 * cleared first so later resumes skip the rebuild until it is set again.
	 */
	@Override
	protected void onResume() {
	super.onResume();
            if (HomeActivity.deviceType.equals("tablet")) {
                if (HomeActivity.privateMode.equals("no")){
                    menuXxx.setVisibility(View.GONE);
                    if(HomeActivity.needsNavRefresh) {
                        HomeActivity.needsNavRefresh = false;
                        TabletSetup tablet = new TabletSetup(PrivateActivity.this);
                        tablet.setupHeader();
                    }
                }
                else
                    menuXxx.setVisibility(View.VISIBLE);
            }

	}
    /**
     * Hides the grid, shows the progress bar, then fetches the category's movies on the thread
     * pool. The background step fills movies with one map per movie element. onPostExecute runs on
     * the UI thread only after doInBackground has finished, so the two never touch the list at the
     * same time.
     */
    final void loadMovies(String catId) {
        movieGrid.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        final ArrayList movies = new ArrayList();
    AsyncTask movieReader =
	 new AsyncTask() {
		
		 @Override
		 protected Object doInBackground(Object[] urls) {
            XmlApiClient hei = new XmlApiClient();
				// The request carries the language, the category id and the HomeActivity session
				// id.
				String xml = hei.fetchXml(getResources().getString(R.string.api_url)+"xxx/get/cat/?" +
                        "lang="+language+
                        "&catid="+catId+
                        "&user_loggedsession=" + HomeActivity.sessionId);

            Log.e("XMLURL", getResources().getString(R.string.api_url)+"vod/get/cat/?" +
                    "lang="+language+
                    "&catid="+catId);

                Log.e("XML",xml);
                
				Document doc = null;
				  try {
					  doc = hei.parseXml(xml);
				  } catch (DOMException e) {
				  }
				  
				  // A parse error leaves doc null and the list empty, which onPostExecute shows as
				  // the no-data view.
				  if(doc != null){

				  
				    NodeList nl1 = doc.getElementsByTagName("movie");	    
				    
				  
				    
				    for (int i = 0; i < nl1.getLength(); i++) {
				    	
				    	HashMap map = new HashMap();
				    
				      Element instructor = (Element)nl1.item(i);
				      String movie_code = hei.getValue(instructor, "movie_code");
                    String movie_name_en = hei.getValue(instructor, "movie_name_en");
                    String movie_runtime = hei.getValue(instructor, "movie_runtime");
                    String movie_rating = hei.getValue(instructor, "movie_rating");
                    String movie_director = hei.getValue(instructor, "movie_director");
                    String movie_actors = hei.getValue(instructor, "movie_actors");
                    String movie_year = hei.getValue(instructor, "movie_year");
                    String movie_studio = hei.getValue(instructor, "movie_studio");

                    String movie_description = hei.getValue(instructor, "movie_description");
				      
				      String tag1 = hei.getValue(instructor, "tag1");
				      String poster = hei.getValue(instructor, "movie_poster");
                    String background = hei.getValue(instructor, "movie_background");
				      String qualities = hei.getValue(instructor, "available_res");
				      String imdbrating = hei.getValue(instructor, "movie_imdbrating");
                    String movie_audio = hei.getValue(instructor, "movie_audio");
                    String movie_subtitles = hei.getValue(instructor, "movie_subtitles");
                    String lastpos = hei.getValue(instructor, "lastpos");
                    String has_mkv = hei.getValue(instructor, "has_mkv");
				      
				      map.put("movie_code", movie_code);
				      map.put("tag1", tag1);

                    map.put("movie_name_en", movie_name_en);
                    map.put("movie_runtime", movie_runtime);
                    map.put("movie_rating", movie_rating);
                    map.put("movie_director", movie_director);
                    map.put("movie_actors", movie_actors);
                    map.put("movie_year", movie_year);
                    map.put("movie_studio", movie_studio);
                    map.put("movie_description", movie_description);

                    // Each movie gets the fixed youtube id xxx. resolvePlayUrl then requests
                    // vod_type=xxx for it, and launchVodPlayer passes TYPE vip.
                    map.put("movie_youtubeid", "xxx");

                    map.put("movie_poster", poster);
                    map.put("movie_background", background);
                    map.put("movie_audio", movie_audio);

                    map.put("movie_subtitles", movie_subtitles);
                    map.put("lastpos", lastpos);
                    map.put("has_mkv", has_mkv);
                    map.put("available_res", qualities);

                    map.put("movie_imdbrating", imdbrating);

				      
				      movies.add(map);

                }
					}
					
				  return null;
				 	
				}
		 
				 @Override
				 protected void onPostExecute(Object onPostExecute) {
			         super.onPostExecute(onPostExecute);
                     movieGrid.setVisibility(View.VISIBLE);
                     // The grid stays non-focusable after each load; a D-pad down from the gallery
                     // in onKeyDown makes it focusable again.
                     movieGrid.setFocusable(false);
			         TvModeMovieListAdapter adapter = new TvModeMovieListAdapter(PrivateActivity.this, movies);
			         int theCount = movies.size();
			         // An empty result hides the grid and shows the no-data view instead of
			         // installing an empty adapter.
			         if(theCount != 0) {
                         movieGrid.setAdapter(adapter);
                         noDataView.setVisibility(View.GONE);
                     }else{
                         movieGrid.setVisibility(View.GONE);
                         noDataView.setVisibility(View.VISIBLE);
                     }

                     // The click handler captures this load's list, so positions index the same
                     // data the adapter shows. A later load installs a new handler with its own
                     // list.
                     movieGrid.setOnItemClickListener((parent, view, position, id) -> {
                         onMovieClicked(movies, parent, view, position, id);
                     });


			         // Phones get 2 columns and other devices 6.
			         if (HomeActivity.deviceType.equals("phone"))
                        movieGrid.setNumColumns(2);
                     else
                         movieGrid.setNumColumns(6);

			         progressBar.setVisibility(View.GONE);

				 }
    	 };

        // Runs on the thread pool like the category load, so it does not queue behind serial
        // tasks.
        movieReader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, PrivateActivity.this);
	}

    /**
     * When neither player package is installed, shows a toast and opens the store page for the ad
     * package. Otherwise it uses the pro package when present and the ad package if not. The
     * extras pass the title and start position and ask for a result, with request code 0.
     */
    public void launchMxPlayer(String urlToPlay,String vidname,int lastpos) {
        if (!isPackageInstalled("com.mxtech.videoplayer.pro") && !isPackageInstalled("com.mxtech.videoplayer.ad")) {
            Toast.makeText(getApplicationContext(), "Please install MX Player", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mxtech.videoplayer.ad")));
        } else {
            String sURL = urlToPlay;
            String vidName = vidname;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(sURL), "*/mkv");
            if (!isPackageInstalled("com.mxtech.videoplayer.pro")) {
                intent.setPackage("com.mxtech.videoplayer.ad");
                intent.setClassName("com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.ad.ActivityScreen");
            } else {
                intent.setPackage("com.mxtech.videoplayer.pro");
                intent.setClassName("com.mxtech.videoplayer.pro", "com.mxtech.videoplayer.ActivityScreen");
            }

            intent.putExtra("secure_uri",true);
            intent.putExtra("title", vidName);
            intent.putExtra("position", lastpos);
            intent.putExtra("return_result", true);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Stores the code, name, lastpos and youtube id in fields, because the URL task and
     * launchVodPlayer read them from there. It then picks a path by HomeActivity.extPlayerEnabled:
     * external playback first resolves a URL with auto resolution and audio; otherwise the
     * built-in player starts at once.
     */
    public void openMovie(String movie_code, String name_en,
                            String movie_youtubeid, String poster, String background, String movie_director,
                            String movie_actors, String movie_year, String movie_studio, String movie_runtime,
                            String movie_rating, String movie_imdbrating, String available_res,
                            String movie_description, String movie_audio, String movie_audio_id,
                            String movie_subtitles,String lastpos,String has_mkv) {
        movieCode = movie_code;
        movieName = name_en;
        lastPosId = lastpos;
        youtubeId = movie_youtubeid;

        if (HomeActivity.extPlayerEnabled) {
            resolvePlayUrl(movieCode, "auto", movieName, "auto");
        }
        else{
            launchVodPlayer();
        }
    }

    /**
     * Fetches the play XML on AsyncTask's default serial executor and reads the package flag,
     * stream URL and saved position from it. The one-element arrays let the anonymous task write
     * results in doInBackground and read them in onPostExecute, since captured locals must be
     * final. They start empty, so a response without user or movie elements leaves empty strings.
     */
    private void resolvePlayUrl(String content_id, String res, String name_en, String audio) {
        final String[] myUrl = {""};
        final String[] savedPosition = {""};
        final String[] hasPack = {""};
        AsyncTask urlReader =
                new AsyncTask() {

                    @Override
                    protected Object doInBackground(Object[] urls) {
                        XmlApiClient hei = new XmlApiClient();
                        String url;
                        url = getResources().getString(R.string.api_url)+"vod/play/?" +
                                "user_loggedsession="+HomeActivity.sessionId+
                                "&vod_type=movie"+
                                "&vod_content_id="+movieCode+
                                "&vod_sound="+audio;

                        // Movies tagged xxx by loadMovies ask for vod_type=xxx instead of movie.
                        if(youtubeId.equals("xxx")) {
                            url = getResources().getString(R.string.api_url) + "vod/play/?" +
                                    "user_loggedsession=" + HomeActivity.sessionId +
                                    "&vod_type=xxx" +
                                    "&vod_content_id=" + movieCode +
                                    "&vod_sound=" + audio;
                        }

                        String xml = hei.fetchXml(url);

                        // the session id is kept out of the log
                        Log.e("xmlurl", url.replace("user_loggedsession=" + HomeActivity.sessionId,
                                "user_loggedsession=***"));

                        Log.e("XML", xml);
                        Document doc = null;
                        try {
                            doc = hei.parseXml(xml);
                        } catch (DOMException e) {

                        }
                        if(doc != null){
                            NodeList nl1 = doc.getElementsByTagName("user");
                            // If several user elements come back, the value from the last one is
                            // kept; the same holds for the movie elements below.
                            for (int i = 0; i < nl1.getLength(); i++) {
                                Element instructor = (Element)nl1.item(i);
                                hasPack[0] = hei.getValue(instructor, "has_package");
                            }
                        }
                        if(doc != null){
                            NodeList nl1 = doc.getElementsByTagName("movie");
                            for (int i = 0; i < nl1.getLength(); i++) {
                                Element instructor = (Element)nl1.item(i);
                                myUrl[0] = hei.getValue(instructor, "url");
                                savedPosition[0] = hei.getValue(instructor, "lastpos");
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object onPostExecute) {
                        super.onPostExecute(onPostExecute);
                        Log.e("url", myUrl[0]);
                        // A numeric lastpos such as 1234 gives a start position of 1234, while a
                        // non-numeric one makes Integer.valueOf below throw NumberFormatException.
                        String urlToPlay = myUrl[0];
                        // An empty lastpos, which is what comes when no movie element came back,
                        // starts from 0.
                        int lastpos = savedPosition[0].isEmpty() ? 0 : Integer.valueOf(savedPosition[0]);
                        // has_package 0 shows a toast and closes this screen. Any other value,
                        // including empty when no user element came back, goes on to the player.
                        if(hasPack[0].equals("0")){
                            Toast.makeText(getApplicationContext(), "You do not have a package for this content", Toast.LENGTH_SHORT).show();
                            finish();
                        }else {
                            launchMxPlayer(urlToPlay, name_en, lastpos);
                        }
                    }
                };
        urlReader.execute();
    }

    /**
     * Starts the classic or the second player activity, chosen by
     * HomeActivity.classicPlayerEnabled. It passes the movie code and lastpos id, with server,
     * season and episode fixed at 0. TYPE is vip for movies tagged xxx, which loadMovies gives
     * every movie, and vod otherwise.
     */
    private void launchVodPlayer() {
        Intent i = new Intent(getApplicationContext(), HomeActivity.classicPlayerEnabled ? VodPlayerClassic.class : VodPlayer2.class);
        i.putExtra("CODE", movieCode);
        i.putExtra("SERVER", "0");
        i.putExtra("SEASON", "0");
        i.putExtra("EPISODE", "0");
        i.putExtra("LASTPOS_ID", lastPosId);
        Log.e("youtubeid",youtubeId);
        if(youtubeId.equals("xxx"))
            i.putExtra("TYPE", "vip");
        else
            i.putExtra("TYPE", "vod");
        startActivity(i);
    }

    /**
     * Reads the clicked movie's map by position and passes each field to openMovie. loadMovies
     * never puts a movie_audio_id key, so HashMap.get returns null for that argument.
     */
    private void onMovieClicked(ArrayList movies,AdapterView<?> parent, View view, int pos1, long id) {

        openMovie((String) ((HashMap) movies.get(pos1)).get("movie_code"),
                (String) ((HashMap) movies.get(pos1)).get("movie_name_en"),
                (String) ((HashMap) movies.get(pos1)).get("movie_youtubeid"),
                (String) ((HashMap) movies.get(pos1)).get("movie_poster"),
                (String) ((HashMap) movies.get(pos1)).get("movie_background"),
                (String) ((HashMap) movies.get(pos1)).get("movie_director"),
                (String) ((HashMap) movies.get(pos1)).get("movie_actors"),
                (String) ((HashMap) movies.get(pos1)).get("movie_year"),
                (String) ((HashMap) movies.get(pos1)).get("movie_studio"),
                (String) ((HashMap) movies.get(pos1)).get("movie_runtime"),
                (String) ((HashMap) movies.get(pos1)).get("movie_rating"),
                (String) ((HashMap) movies.get(pos1)).get("movie_imdbrating"),
                (String) ((HashMap) movies.get(pos1)).get("available_res"),
                (String) ((HashMap) movies.get(pos1)).get("movie_description"),
                (String) ((HashMap) movies.get(pos1)).get("movie_audio"),
                (String) ((HashMap) movies.get(pos1)).get("movie_audio_id"),
                (String) ((HashMap) movies.get(pos1)).get("movie_subtitles"),
                (String) ((HashMap) movies.get(pos1)).get("lastpos"),
                (String) ((HashMap) movies.get(pos1)).get("has_mkv"));


    }

    }
