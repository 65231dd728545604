/*
 * Shows TV categories in a horizontal Gallery and the channels of the selected category in a grid,
 * both fetched as XML from the API on background tasks. onCreate calls loadCategories. Selecting a
 * category schedules loadChannels after a one-second delay, guarded by selectionToken so that only
 * the latest selection loads. Tapping a channel the user has a package for stores it in the static
 * lastChannelCode and lastChannelIcon fields and calls launchPlayer. launchPlayer either opens the
 * built-in player screen or goes through playStream to an external player. categoryFocused records
 * whether the strip or the grid holds D-pad focus, and onKeyDown keeps it in step as focus moves
 * between them.
 */
package com.melvizo.tvapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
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

public class TvActivity extends AppCompatActivity {

    GridView channelGrid;
    TextView noDataView;
    /**
     * The start_time sent with replay requests. No code in this class changes it from "0".
     */
    String replayStart = "0";

    /**
     * The random number of the most recent category selection. A delayed load runs only if this
     * still matches the number it was given.
     */
    int selectionToken;
    /**
     * Static, so other classes can read it. It is set on a channel tap before launchPlayer reads
     * it.
     */
    public static String lastChannelCode = "hd-ch3";
    public static String lastChannelIcon = "hd-ch3";
    /**
     * Replaced in onCreate by MainActivity.currentLanguage before the category URL is built from
     * it.
     */
    public static String language = "th";


    Button menuButton;

    /**
     * True while the category strip is treated as focused. It decides whether a selected category
     * is highlighted and how onKeyDown handles the arrow keys.
     */
    Boolean categoryFocused = true;
    Gallery categoryGallery;

    ProgressBar progressBar;

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, so the
     * catch is the "false" answer.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv);

        // Only tablets hide the action bar, go full screen and get the shared header. Other device
        // types keep the default window.
        if (HomeActivity.deviceType.equals("tablet")) {
        getSupportActionBar().hide();
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        TabletSetup ts = new TabletSetup(this);
        ts.setupHeader();
        }


        progressBar = findViewById(R.id.loader);
        noDataView = findViewById(R.id.noData);
        // Starts hidden, and loadCategories shows it again at once.
        progressBar.setVisibility(View.GONE);

        // Must be set before loadCategories, because the category URL reads language.
        language = MainActivity.currentLanguage;

        categoryGallery = findViewById(R.id.listCatTV);
        channelGrid = findViewById(R.id.TVList);
        menuButton = findViewById(R.id.btnMenuXxx);

        loadCategories();
    }

    /**
     * Fetches the category list for the current language and vip flag. When parsing finishes, it
     * binds the list to the Gallery and installs the selection listener that drives channel
     * loading. It shows the progress bar for the whole load, which onKeyDown also checks.
     */
    private void loadCategories() {

        progressBar.setVisibility(View.VISIBLE);

        final ArrayList<HashMap<String, String>> categories = new ArrayList<HashMap<String, String>>();

        AsyncTask<Object, Void, Object> loading =  new AsyncTask<Object, Void, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                XmlApiClient xmlApiClient = new XmlApiClient();
                // vip carries HomeActivity.privateMode, so the categories returned depend on that
                // mode.
                String urlString = getResources().getString(R.string.api_url)+ "cats/get/tv/?lang="+language+"&vip="+HomeActivity.privateMode;
                String xmlString = xmlApiClient.fetchXml(urlString);
                Log.e("XML", xmlString);
                Document doc = null;
                try {
                    // A DOMException leaves doc null, giving an empty category list and an empty
                    // strip.
                    doc = xmlApiClient.parseXml(xmlString);
                } catch (DOMException ex) {

                }
                if (doc != null) {
                    NodeList nodeList = doc.getElementsByTagName("category");
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nodeList.item(i);
                        // Each map keeps category_id, used to load channels, and category_name,
                        // shown by CategoryAdapter.
                        map.put("category_id", xmlApiClient.getValue(e, "category_id"));
                        map.put("category_name", xmlApiClient.getValue(e, "category_name"));
                        categories.add(map);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                CategoryAdapter adapter = new CategoryAdapter(TvActivity.this, categories);
                categoryGallery.setAdapter(adapter);
                categoryGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // Kept per listener, so it is reset whenever loadCategories builds a new
                    // listener.
                    private View previousView;

                    @Override
                    public void onItemSelected(
                            AdapterView<?> parent, View view, int position, long id) {

                        // only the latest selection loads its channels after the delay
                        Random rand = new Random();
                        // nextInt(9900) returns 0 to 9899, so n falls in 99 to 9998. If two
                        // selections come within a second, the first runnable finds selectionToken
                        // changed and does nothing.
                        int n = rand.nextInt(9900) + 99;
                        selectionToken = n;
                        // A Handler made on the main thread runs the delayed load there, where
                        // loadChannels can change views.
                        Handler handler = new Handler();
                        handler.postDelayed(() -> {
                            if(selectionToken==n) {
                                // position and n are captured when the selection is made, so the
                                // load uses the category selected at that moment.
                                loadChannels(categories.get(position).get("category_id"));
                            };
                        }, 1000);


                            // Greys the previously selected name, so at most one category shows
                            // the highlight.
                            if (previousView != null){
                                ((TextView) previousView.findViewById(R.id.txtCatName)).setTextColor(Color.parseColor("#bbbbbb"));
                            }
                            // When focus is in the grid, the new selection is not highlighted.
                            if(categoryFocused) {
                                ((TextView) view.findViewById(R.id.txtCatName)).setTextColor(TvActivity.this.
                                        getResources().getColor(R.color.accent_material_dark_1));
                            }

                            previousView = view;

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });



                // Hiding the bar here is what lets onKeyDown move focus down into the grid.
                progressBar.setVisibility(View.GONE);
            }
        };
        loading.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, TvActivity.this);

    }

    /**
     * Hides the grid, fetches the channels of one category, and then rebinds the grid, its click
     * and long-click handlers and its column count. If no channel arrives, a no-data view is shown
     * instead.
     */
    private void loadChannels(String categoryId) {

        channelGrid.setVisibility(View.GONE);

        progressBar.setVisibility(View.VISIBLE);

        final ArrayList<HashMap<String, String>> channels = new ArrayList<HashMap<String, String>>();

        AsyncTask<Object, Void, Object> loading =  new AsyncTask<Object, Void, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                XmlApiClient xmlApiClient = new XmlApiClient();
                String requestUrl = getResources().getString(R.string.api_url)+ "tv/ch/get/cat/?catid="+categoryId;
                // requestUrl is kept apart from urlString only so the log line below can leave out
                // the session.
                String urlString = requestUrl+"&user_loggedsession=" + HomeActivity.sessionId;
                String xmlString = xmlApiClient.fetchXml(urlString);
                // the session token is left out of the log
                Log.e("XML_url", requestUrl);
                Log.e("XML", xmlString);
                Document doc = null;
                try {
                    doc = xmlApiClient.parseXml(xmlString);
                } catch (DOMException ex) {

                }
                if (doc != null) {
                    NodeList nodeList = doc.getElementsByTagName("channel");
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nodeList.item(i);
                        map.put("channel_code", xmlApiClient.getValue(e, "channel_code"));
                        map.put("channel_name", xmlApiClient.getValue(e, "channel_name"));
                        map.put("channel_icon", xmlApiClient.getValue(e, "channel_icon"));
                        // have_package is kept per row so a tap can refuse channels the user has
                        // no package for.
                        map.put("have_package", xmlApiClient.getValue(e, "have_package"));
                        Log.e("loadchannel",  xmlApiClient.getValue(e, "channel_code"));
                        channels.add(map);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                channelGrid.setVisibility(View.VISIBLE);
                // The grid stays unfocusable until DPAD_DOWN in onKeyDown makes it focusable, so
                // the D-pad stays on the category strip after a load.
                channelGrid.setFocusable(false);

                HomeChannelListAdapter adapter = new HomeChannelListAdapter(TvActivity.this, channels);
                // With no channels the adapter is not set and the no-data view replaces the grid.
                if(channels.size()==0) {
                    channelGrid.setVisibility(View.GONE);
                    noDataView.setVisibility(View.VISIBLE);
                } else {
                    channelGrid.setAdapter(adapter);
                    noDataView.setVisibility(View.GONE);
                }


               // GridView Click


                channelGrid.setOnItemClickListener(
                        (parent, view, position, id) -> {
                            // Only the exact string "1" counts as having a package. Any other
                            // value shows the toast.
                            if(channels.get(position).get("have_package").equals("1")) {
                                // Both static fields are set before launchPlayer, which reads
                                // them.
                                lastChannelCode = channels.get(position).get("channel_code");
                                lastChannelIcon = channels.get(position).get("channel_icon");
                                launchPlayer();
                            } else {
                                Toast.makeText(getApplicationContext(), "You do not have a package for this content", Toast.LENGTH_SHORT).show();
                            }
                        }
                );

                // GridView long click toggles the favorite


                channelGrid.setOnItemLongClickListener(
                        (parent, view, position, id) -> {
                                // Returning true consumes the long press, so the same touch does
                                // not also fire the item click.
                                toggleFavorite(channels.get(position).get("channel_code"));
                            return true;
                        }
                );


                // Only phones get 2 columns; every other device type gets 6. onKeyDown counts rows
                // with the same number of columns.
                if(HomeActivity.deviceType.equals("phone")) {
                    channelGrid.setNumColumns(2);
                } else {
                    channelGrid.setNumColumns(6);
                }

                // Hidden last, after the grid is fully set up, which allows DPAD_DOWN into the
                // grid.
                progressBar.setVisibility(View.GONE);

            }
        };
        loading.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, TvActivity.this);

    }

    /**
     * Asks the API for a playable URL for channelCode and opens it in the external player. A
     * replay request adds rerun, start_time and duration. Otherwise the rtmp flag is added only
     * when HomeActivity.defaultPlayerEnabled is set.
     */
    private void playStream(String channelCode, Boolean isReplay) {
        // A one-element array lets the anonymous task write the result into a local that must stay
        // final.
        final String returnArray[] =  new String[1];
        returnArray[0] = "";

        // Records the channel in HomeActivity before the request, whether or not a URL comes back.
        HomeActivity.lastChannelCode = channelCode;

        progressBar.setVisibility(View.VISIBLE);

        AsyncTask<Object, Void, Object> loading =  new AsyncTask<Object, Void, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                XmlApiClient xmlApiClient = new XmlApiClient();

                String urlString;

                if(isReplay) {
                    urlString = getResources().getString(R.string.api_url) + "tv/ch/play/?rerun=1&start_time="+replayStart+"&duration=10800&q=auto&c="+ channelCode +"&user_loggedsession=" + HomeActivity.sessionId;
                } else {
                    if(HomeActivity.defaultPlayerEnabled) {
                        urlString = getResources().getString(R.string.api_url)+ "tv/ch/play/?q=auto&rtmp=1&c=" + channelCode +"&user_loggedsession=" + HomeActivity.sessionId;
                    } else {
                        urlString = getResources().getString(R.string.api_url)+ "tv/ch/play/?q=auto&c=" + channelCode +"&user_loggedsession=" + HomeActivity.sessionId;
                    }
                }

                String xmlString = xmlApiClient.fetchXml(urlString);
                Log.e("XML", xmlString);
                Document doc = null;
                try {
                    doc = xmlApiClient.parseXml(xmlString);
                } catch (DOMException ex) {

                }
                if (doc != null) {
                    NodeList nodeList = doc.getElementsByTagName("channel");
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Element e = (Element) nodeList.item(i);
                        // If several channel elements come back, the last clear_url wins. With
                        // none, the value stays "" and openInMxPlayer receives an empty URL.
                        returnArray[0] = xmlApiClient.getValue(e, "clear_url");
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);

                Log.e("url", returnArray[0]);
                progressBar.setVisibility(View.GONE);
                // The channel code doubles as the player title, and playback starts at position 0.
                openInMxPlayer(returnArray[0], channelCode, 0);
            }
        };
        loading.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, TvActivity.this);
    }

    /**
     * Sends a favorite toggle for one channel and reports the result in a toast. Only a favresult
     * of "add" shows the added message. Any other reply, including a failed fetch or parse that
     * leaves returnArray[0] null, shows the removed message.
     */
    private  void toggleFavorite(String channelCode) {

        progressBar.setVisibility(View.VISIBLE);

        final String returnArray[] =  new String[1];

        AsyncTask<Object, Void, Object> loading =  new AsyncTask<Object, Void, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                XmlApiClient xmlApiClient = new XmlApiClient();
                String requestUrl = getResources().getString(R.string.api_url)+ "tv/fav/?channel_code="+ channelCode;
                String urlString = requestUrl + "&user_loggedsession=" + HomeActivity.sessionId ;
                String xmlString = xmlApiClient.fetchXml(urlString);
                // the session token is left out of the log
                Log.e("XMLURL", requestUrl);
                Log.e("XML", xmlString);
                Document doc = null;
                try {
                    doc = xmlApiClient.parseXml(xmlString);
                } catch (DOMException ex) {
                }
                if (doc != null) {
                    NodeList nodeList = doc.getElementsByTagName("favaction");
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nodeList.item(i);
                        returnArray[0] = xmlApiClient.getValue(e, "favresult");
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                Context context = getApplicationContext();
                Toast toast;
                // Calling equals on the literal works when returnArray[0] is still null.
                if("add".equals(returnArray[0])) {
                    toast = Toast.makeText(context, "Channel Added to Favorites", Toast.LENGTH_LONG);
                } else {
                    toast = Toast.makeText(context, "Channel Removed to Favorites", Toast.LENGTH_LONG);
                }

                toast.show();
                progressBar.setVisibility(View.GONE);
            }
        };

        loading.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, TvActivity.this);
    }

    /**
     * Rounds the quotient up for positive x and y. For example, ceilDiv(12, 6) is 17 / 6 = 2 and
     * ceilDiv(13, 6) is 18 / 6 = 3. A y of 0 throws ArithmeticException.
     */
    public static long ceilDiv(long x, long y){
        return (x + y - 1) / y;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            // scan codes are read but not used
            event.getScanCode();
            event.getScanCode();
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // DPAD_DOWN from the strip moves into the grid, but only once loading has finished and
            // a category is shown. Otherwise the key is consumed and focus stays put.
            if(categoryFocused) {
                //List

                if (progressBar.getVisibility() == View.GONE && categoryGallery.getSelectedView() != null) {
                    // From here the grid owns the D-pad: the strip's highlight is greyed and the
                    // first channel is selected.
                    categoryFocused = false;
                    ((TextView) categoryGallery.getSelectedView().findViewById(R.id.txtCatName)).setTextColor(Color.parseColor("#bbbbbb"));
                    channelGrid.setFocusable(true);
                    channelGrid.setSelection(0);
                    channelGrid.requestFocus();
                }

                // Consumed even when loading is still running, so the default handler never moves
                // focus on its own from the strip.
                return true;
            } else {
                //Tiles
                if(channelGrid.hasFocus()) {

                    // Rows are counted with the grid's columns per row. Example: 15 items in 6
                    // columns gives 3 rows; position 14 is in row ceil(15/6) = 3 > 2, so the key
                    // is consumed and focus cannot leave the bottom row.
                    long numberOfRows = ceilDiv((channelGrid.getAdapter().getCount()),channelGrid.getNumColumns());

                    // The position is 0-based, hence the +1. Position 7 with 6 columns gives
                    // ceil(8/6) = 2, so with 12 items (2 rows) 2 > 1 and the key is consumed.
                    long selectedRow = ceilDiv(channelGrid.getSelectedItemPosition()+1,channelGrid.getNumColumns());
                    if(selectedRow>numberOfRows-1) {
                        return true;
                    } else {
                        return super.onKeyDown(keyCode, event);
                    }
                } else {
                    return super.onKeyDown(keyCode, event);
                }

            }

        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {

            // With a selected position in the grid's first row the strip is marked focused again,
            // and the key still reaches the default handler, which moves the focus.
            if (channelGrid.getSelectedItemPosition()<channelGrid.getNumColumns() && categoryGallery.getSelectedView() != null) {
                // getSelectedItemPosition is -1 when nothing is selected, which is also below the
                // column count, so the strip is marked focused in that case too.
                categoryFocused = true;
                ((TextView) categoryGallery.getSelectedView().findViewById(R.id.txtCatName)).setTextColor(Color.parseColor("#d11602"));
            }
            return super.onKeyDown(keyCode, event);

        }

        // On the first category while the strip has focus, LEFT clears categoryFocused, greys the
        // name and consumes the key. In every other case the key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if(categoryFocused==true) {
                if(categoryGallery.getSelectedItemPosition()==0 &&  categoryGallery.hasFocus()==true) {
                    categoryFocused = false;
                    ((TextView) categoryGallery.getSelectedView().findViewById(R.id.txtCatName)).setTextColor(Color.parseColor("#bbbbbb"));
                    return true;
                } else {
                    return super.onKeyDown(keyCode, event);
                }
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            return super.onKeyDown(keyCode, event);
        }

        // The media stop key is consumed and does nothing here.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            return true;
        }

        return super.onKeyDown(keyCode, event);

    }

    /**
     * Starts the external player with the stream URL if either of its two packages is installed.
     * When the pro package is present it is chosen; otherwise the ad package's screen is targeted.
     * With neither installed, a toast is shown and the store page for the ad package is opened.
     */
    public void openInMxPlayer(String videoURI, String videoTitle, int startPosition) {


        boolean mxProInstalled = isPackageInstalled("com.mxtech.videoplayer.pro");
        boolean mxAdInstalled = isPackageInstalled("com.mxtech.videoplayer.ad");

        if(mxProInstalled || mxAdInstalled) {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(videoURI), "*/mkv");

            if (mxProInstalled==false) {
                intent.setPackage("com.mxtech.videoplayer.ad");
                intent.setClassName("com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.ad.ActivityScreen");
                  } else {
                intent.setPackage("com.mxtech.videoplayer.pro");
                intent.setClassName("com.mxtech.videoplayer.pro", "com.mxtech.videoplayer.ActivityScreen");
            }

                // These extras are passed to the receiving player activity, which is started with
                // request code 0.
                intent.putExtra("secure_uri", true);
                intent.putExtra("decode_mode", 2);
                intent.putExtra("title", videoTitle);
                intent.putExtra("position", startPosition);
                intent.putExtra("return_result", true);

                startActivityForResult(intent, 0);

        } else {
            Toast.makeText(getApplicationContext(), "Please install MX Player", Toast.LENGTH_SHORT).show();
            // Open in the market
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mxtech.videoplayer.ad")));

        }

    }
    /**
     * On tablets, private mode "no" hides the menu button. The header is then rebuilt only when
     * HomeActivity.needsNavRefresh is set, and the flag is cleared first so the rebuild happens
     * once per request.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (HomeActivity.deviceType.equals("tablet")) {
            if(HomeActivity.privateMode.equals("no")) {
                menuButton.setVisibility(View.GONE);
                if(HomeActivity.needsNavRefresh) {
                    HomeActivity.needsNavRefresh = false;
                    TabletSetup ts = new TabletSetup(this);
                    ts.setupHeader();
                }
            } else {
                menuButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * With the external player off, the built-in player activity gets the channel code and icon as
     * extras. With it on, playStream fetches a URL and opens it externally as a live stream, not a
     * replay.
     */
    public void launchPlayer() {
        if(!HomeActivity.extPlayerEnabled) {
            Intent intent = new Intent(TvActivity.this, TvExoPlayerActivityNative.class);
            intent.putExtra("LASTCHANNEL", lastChannelCode);
            intent.putExtra("LASTCHANNELICON", lastChannelIcon);
            startActivity(intent);
        } else {
            playStream(lastChannelCode,false);
        }
    }
}
