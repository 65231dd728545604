/*
 * Lists live sports matches from the backend's sport schedule feed and starts playback of the
 * channel the user picks. onCreate sets up the views, then loadSchedule downloads and parses the
 * XML on a pool thread and fills the list on the main thread. A click goes through onMatchClicked,
 * which either plays a single channel through openPlayer or hands two channels to
 * SportChannelsActivity. openPlayer reads the static currentChannel fields, so they must be set
 * first; it then opens either the built-in player activity or an external player through
 * loadAndPlayChannel and playInMxPlayer.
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
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.uplay.v3.R;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SportActivity extends AppCompatActivity {

    HListView matchList;
    ProgressBar progressBar;
    TextView noLiveText;
    /**
     * Static, so the chosen channel and icon outlive this instance; onMatchClicked writes both,
     * loadAndPlayChannel overwrites currentChannel, and "hd-ch3" stands until a match is picked.
     */
    public static String currentChannel ="hd-ch3";
    public static String currentChannelIcon ="hd-ch3";

    Button sportMenuButton;
    Button xxxMenuButton;

    @Override
    protected void attachBaseContext(Context newBase) {
        // super must run first, because ContextWrapper sends getSharedPreferences to the base
        // context. The stored screen_scale (240 when unset) then replaces densityDpi before any
        // resources load, so every dp value scales by it; 320 makes one dp two pixels instead of
        // 1.5.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        Configuration _configuration = new Configuration(newBase.getResources().getConfiguration());
        // define screen's density, scale can be larger or smaller
        SharedPreferences preferences = getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE);
        int screen_scale=preferences.getInt("screen_scale", 240);

        _configuration.densityDpi = screen_scale;

        applyOverrideConfiguration(_configuration);
    }

    /**
     * Estimates the diagonal in inches from pixels and dpi; above 6.75 counts as a tablet. For
     * example 1920x1080 at 160 dpi gives 12 by 6.75 inches, about 13.8 diagonal, a tablet;
     * 1080x1920 at 400 dpi gives 2.7 by 4.8, about 5.5, not one. A dpi over 2000 becomes 120, so
     * 1280 pixels then count as about 10.7 inches.
     */
    private boolean isTablet() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // implausible dpi values fall back to 120
        float x = dm.xdpi;
        if(x > 2000)
            x = 120;
        float y = dm.ydpi;
        if(y > 2000)
            y = 120;
        float wi = dm.widthPixels/x;
        float hi = dm.heightPixels/y;
        double screenDiagonal = Math.sqrt(Math.pow(wi, 2) + Math.pow(hi, 2));
        if (screenDiagonal > 6.75) {
            return true;
        } else {
            return false;
        }
    }
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    /**
     * The highlight drawable shows only while the list holds focus; losing focus swaps in a
     * transparent selector so no stale highlight stays on an item the user has left.
     */
    private void updateSelector(Drawable drawable, View v, boolean hasFocus){
        if(hasFocus){

            matchList.setSelector(drawable);
        }else{

            matchList.setSelector(new ColorDrawable(Color.TRANSPARENT));
        }
    }
    /**
     * If either channel is "na", the match has one usable channel, which plays directly; otherwise
     * both go to SportChannelsActivity for the user to choose. A missing tag value makes equals
     * throw, so the feed must always fill both channel fields.
     */
    private void onMatchClicked(final ArrayList<HashMap<String,String>> data, AdapterView<?> parent, View view, int position,
                                long id){

        String matchChannel1=data.get(position).get("match_channel1");
        String matchChannel2=data.get(position).get("match_channel2");
        String matchChannel1Icon=data.get(position).get("match_channel1_icon");
        String matchChannel2Icon=data.get(position).get("match_channel2_icon");
        if(matchChannel1.equals("na") || matchChannel2.equals("na")){
            // Both choices use the same test on channel 1, so the icon stays paired with its
            // channel: channel1 "na" and channel2 "hd-ch5" give "hd-ch5" with channel 2's icon.
            currentChannel =matchChannel1.equals("na") ? matchChannel2 : matchChannel1;
            currentChannelIcon=matchChannel1.equals("na") ? matchChannel2Icon : matchChannel1Icon;

            openPlayer();
        }else {
            Intent intent = new Intent(SportActivity.this, SportChannelsActivity.class);
            // These four keys are the ones SportChannelsActivity reads back in onCreate and its
            // click handlers.
            intent.putExtra("CHANNELICON1", matchChannel1Icon);
            intent.putExtra("CHANNELICON2", matchChannel2Icon);
            intent.putExtra("match_channel1", matchChannel1);
            intent.putExtra("match_channel2", matchChannel2);
            startActivity(intent);
        }
    }
    /**
     * Plays whatever currentChannel and currentChannelIcon hold at call time: when
     * HomeActivity.extPlayerEnabled is true it fetches a stream URL, otherwise it passes code and
     * icon to the built-in player as LASTCHANNEL and LASTCHANNELICON.
     */
    public void openPlayer(){
        if(HomeActivity.extPlayerEnabled){
            loadAndPlayChannel(currentChannel,false);

        }else{
            Intent intent = new Intent(SportActivity.this, TvExoPlayerActivityNative.class);
            Log.e("sentdata",currentChannel+","+currentChannelIcon);
            intent.putExtra("LASTCHANNEL",currentChannel);
            intent.putExtra("LASTCHANNELICON",currentChannelIcon);

            startActivity(intent);
        }
    }
    /**
     * Runs on AsyncTask's thread pool rather than the default serial executor. The matches list is
     * filled only in doInBackground and read only in onPostExecute, which runs on the main thread
     * after the background work ends, so no locking is needed. No <match> nodes or a parse failure
     * leave it empty, which hides the list and shows the no-live text; the spinner is hidden
     * either way.
     */
    private void loadSchedule(){
        progressBar.setVisibility(View.VISIBLE);
        final ArrayList<HashMap<String,String>> matches = new ArrayList<HashMap<String, String>>();

        AsyncTask task=new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                XmlApiClient xml= new XmlApiClient();
                String requestURL =getResources().getString(R.string.api_url)+"tv/sport/";

                String xmlString=xml.fetchXml(requestURL);
                Log.e("XML_url",requestURL);
                // Log.e throws on a null message, so this relies on fetchXml always returning
                // a string.
                Log.e("XML",xmlString);
                // A DOMException leaves doc null, so the loop is skipped and the schedule comes
                // out empty.
                Document doc=null;
                try {
                    doc= xml.parseXml(xmlString);
                }catch (DOMException doe){
                }
                if(doc != null){
                    NodeList nl = doc.getElementsByTagName("match");
                    // looping through all <match> nodes
                    for (int i = 0; i < nl.getLength(); i++) {
                        // Each <match> becomes one map with twelve keys named after its child
                        // tags; MatchAdapter shows the map and onMatchClicked reads the channel
                        // and icon keys from it by position.
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element)nl.item(i);
                        // adding each child node to HashMap key => value
                        map.put("match_league", xml.getValue(e,"match_league"));
                        map.put("match_country", xml.getValue(e,"match_country"));
                        map.put("match_home", xml.getValue(e,"match_home"));
                        map.put("match_away", xml.getValue(e,"match_away"));
                        map.put("match_home_logo", xml.getValue(e,"match_home_logo"));
                        map.put("match_away_logo", xml.getValue(e,"match_away_logo"));
                        map.put("match_date", xml.getValue(e,"match_date"));
                        map.put("match_date_end", xml.getValue(e,"match_date_end"));
                        map.put("match_channel1", xml.getValue(e,"match_channel1"));
                        map.put("match_channel1_icon", xml.getValue(e,"match_channel1_icon"));
                        map.put("match_channel2", xml.getValue(e,"match_channel2"));
                        map.put("match_channel2_icon", xml.getValue(e,"match_channel2_icon"));
                        matches.add(map);
                    }
                }
                return null;
            }
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                Log.e("SportSchedule",matches.toString());
                if(matches.size()!=0) {
                    matchList.setVisibility(View.VISIBLE);
                    MatchAdapter mAdapter = new MatchAdapter(SportActivity.this, matches);
                    matchList.setAdapter(mAdapter);
                    // Attached only when there are matches, and it captures the same list the
                    // adapter shows, so a click position indexes the right map.
                    matchList.setOnItemClickListener((parent, view, position, id) ->onMatchClicked(matches, parent, view, position,id));
                }else{
                    matchList.setVisibility(View.GONE);
                    noLiveText.setVisibility(View.VISIBLE);
                }
                progressBar.setVisibility(View.GONE);
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }


    /**
     * Prefers the .pro package over the .ad one; with neither installed it shows a toast and opens
     * the .ad store listing instead of playing. Setting both package and class targets that
     * player's screen directly, so no chooser appears; callers here pass position 0 to start at
     * the beginning.
     */
    public void playInMxPlayer(String urls,String streamTitle,int lastPlayPosition) {
        if ( !isPackageInstalled("com.mxtech.videoplayer.pro") && !isPackageInstalled("com.mxtech.videoplayer.ad") ) {
            Toast.makeText(getApplicationContext(), "Please install MX Player",Toast.LENGTH_SHORT).show();
            Intent mIntent = new Intent(Intent.ACTION_VIEW ,  Uri.parse("market://details?id=com.mxtech.videoplayer.ad"));
            startActivity(mIntent);
        }else {
            Intent mxPlayerIntent = new Intent(Intent.ACTION_VIEW);
            mxPlayerIntent.setDataAndType(Uri.parse(urls), "*/mkv");
            if(!isPackageInstalled("com.mxtech.videoplayer.pro")){
                mxPlayerIntent.setPackage("com.mxtech.videoplayer.ad");
                mxPlayerIntent.setClassName("com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.ad.ActivityScreen");
            }else{
                mxPlayerIntent.setPackage("com.mxtech.videoplayer.pro");
                mxPlayerIntent.setClassName("com.mxtech.videoplayer.pro", "com.mxtech.videoplayer.ActivityScreen");
            }
            mxPlayerIntent.putExtra("secure_uri", true);
            mxPlayerIntent.putExtra("title", streamTitle);
            mxPlayerIntent.putExtra("position", lastPlayPosition);
            mxPlayerIntent.putExtra("return_result", true);
            startActivityForResult(mxPlayerIntent, 0);
        }
    }





    /**
     * The channel code also sets currentChannel, which becomes the player title.
     * Codes containing "xxx-" go to the PIN screen instead of playing while private mode is "no".
     */
    private void loadAndPlayChannel(String channelCode, Boolean playyoutube){

        // One-element array so the anonymous task can write the URL onPostExecute reads; it stays
        // empty when no <channel> is found.
        final String[] clearUrl = {""};
        currentChannel =channelCode;
        AsyncTask task=new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                XmlApiClient xml= new XmlApiClient();
                String xmlString=xml.fetchXml(getResources().getString(R.string.api_url)+"tv/ch/play/?q=auto&c="+channelCode+"&user_loggedsession="+HomeActivity.sessionId);
                Log.e("XML",xmlString);
                Document doc= null;
                try {
                    doc = xml.parseXml(xmlString);
                }catch (DOMException doe){
                }
                if(doc != null) {
                    NodeList nl = doc.getElementsByTagName("channel");
                    // With several <channel> elements each overwrites clearUrl, so the last one's
                    // clear_url is played.
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);
                        clearUrl[0]=xml.getValue(e, "clear_url");

                    } }
                return null;
            }

            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                Log.e("url",clearUrl[0]);
                playInMxPlayer(clearUrl[0],currentChannel,0);

            }
        };
        // The task is built up front but only runs here: "xxx-ch1" while privateMode is "no" opens
        // PinActivity with from=tv and never fetches, whereas "hd-ch3" fetches at once.
        if (channelCode.contains("xxx-")){
            if(HomeActivity.privateMode.equals("no")) {
                Intent intent = new Intent(this, PinActivity.class);
                intent.putExtra("from","tv");
                startActivity(intent);
            }else {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
            }
        }else{
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        }

    }
    @Override
    public void onBackPressed() {
        // Back always lands on a fresh HomeActivity and finishes this one, rather than returning
        // to the previous screen.
        Intent intent = new Intent(SportActivity.this, HomeActivity.class);
        startActivity(intent);
        finish();

    }
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Drawable drawable;
        setContentView(R.layout.activity_sport);
        // Looked up before the tablet branch, which focuses sportMenuButton; onResume toggles
        // xxxMenuButton.
        xxxMenuButton =findViewById(R.id.btnMenuXxx);
        sportMenuButton =findViewById(R.id.btnMenuSport);


        // A small screen forces "phone", but a large one keeps HomeActivity's existing value, so
        // the tablet layout also needs that value to be "tablet" already.
        if(!isTablet()){
            HomeActivity.deviceType="phone";
        }
        if(HomeActivity.deviceType.equals("tablet")) {
            getSupportActionBar().hide();
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);


            sportMenuButton.requestFocus();

            TabletSetup tabletSetup=new TabletSetup(SportActivity.this);
            tabletSetup.setupHeader();
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }



        matchList=  findViewById(R.id.ListSPL);
        progressBar = findViewById(R.id.loaders);
        noLiveText = findViewById(R.id.noLive);
        drawable=getResources().getDrawable(R.drawable.selector);
        matchList.setOnFocusChangeListener((v, hasFocus) -> updateSelector(drawable,v,hasFocus));


        // Create Calligraphy
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/"+getResources().getString(R.string.font))
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
        // Runs last because its callbacks use matchList, progressBar and noLiveText, which must be
        // assigned by now.
        loadSchedule();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Each tablet resume re-applies private mode: with "no" the xxx button is hidden and the
        // header rebuilt once when needsNavRefresh is set, the flag being cleared first so later
        // resumes skip it; any other mode shows the button.
        if(HomeActivity.deviceType.equals("tablet")) {



            if(HomeActivity.privateMode.equals("no")){

                xxxMenuButton.setVisibility(View.GONE);
                if(HomeActivity.needsNavRefresh){
                    HomeActivity.needsNavRefresh=false;
                    TabletSetup tabletSetup=new TabletSetup(SportActivity.this);
                    tabletSetup.setupHeader();
                }
            }else{

                xxxMenuButton.setVisibility(View.VISIBLE);
            }

        }
    }



}
