/*
 * Offers the two channels of a match as icon buttons and plays the one the user taps.
 * SportActivity supplies the channel codes and icon URLs as intent extras; onCreate loads the
 * icons and keeps their URLs in fields, and click1 or click2 reads the matching code back from the
 * intent. Each click either hands code and icon to the built-in player activity or, when
 * HomeActivity.extPlayerEnabled is true, fetches a stream URL in loadAndPlayChannel and passes it
 * to an external player through playInMxPlayer. attachBaseContext applies the same stored screen
 * density as SportActivity.
 */
package com.melvizo.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.uplay.v3.R;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SportChannelsActivity extends Activity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // super must run first so getSharedPreferences has a base context; the stored
        // screen_scale, 240 when unset, then overrides densityDpi before any resources load.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        Configuration _configuration = new Configuration(newBase.getResources().getConfiguration());
        // define screen's density, scale can be larger or smaller
        SharedPreferences preferences = getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE);
        int screen_scale=preferences.getInt("screen_scale", 240);

        _configuration.densityDpi = screen_scale;

        applyOverrideConfiguration(_configuration);
    }

    /**
     * The icon URLs are kept so the click handlers can send them to the built-in player as
     * LASTCHANNELICON.
     */
    String channelIcon1Url,channelIcon2Url;
    ImageButton channelIcon1Button,channelIcon2Button;
    public ImageLoader channelIcon1Loader,channelIcon2Loader;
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
     * The .pro package wins when installed, else the .ad one; with neither, a toast appears and
     * the .ad store listing opens instead of playback.
     */
    public void playInMxPlayer(String urls,String streamTitle,int lastPlayPosition) {
        if (!isPackageInstalled("com.mxtech.videoplayer.pro") && !isPackageInstalled("com.mxtech.videoplayer.ad")) {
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
     * Records the code in HomeActivity.lastChannelCode and uses the raw code as the player title.
     * The last <channel> element's clear_url wins, and an empty string is passed on when nothing
     * parses.
     */
    private void loadAndPlayChannel(String channelCode, Boolean playyoutube){

        final String[] clearUrl = {""};
        HomeActivity.lastChannelCode=channelCode;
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
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);
                        clearUrl[0]=xml.getValue(e, "clear_url");

                    } }
                return null;
            }

            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                Log.e("url",clearUrl[0]);
                playInMxPlayer(clearUrl[0],channelCode,0);

            }
        };
        // A code containing "xxx-" while privateMode is "no" opens PinActivity, and the built task
        // is dropped without fetching.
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
    /**
     * Click handler for the first channel button, set by android:onClick in the layout. The activity
     * closes only on the built-in player path; with MX Player it stays open so the user can come
     * back to it.
     */
    public void click1(View v){

        // Read from the intent on each click, so the code SportActivity sent as match_channel1 is
        // used; a missing extra gives null.
        String match_channel1 = getIntent().getStringExtra("match_channel1");

        if(HomeActivity.extPlayerEnabled){
            loadAndPlayChannel(match_channel1,false);
        }else{
            Intent intent = new Intent(getApplicationContext(), TvExoPlayerActivityNative.class);
            intent.putExtra("LASTCHANNEL",match_channel1);
            intent.putExtra("LASTCHANNELICON",channelIcon1Url);
            startActivity(intent);

            finish();
        }

    }

    /**
     * Mirror of click1 for the second channel, using match_channel2 and the second icon URL.
     */
    public void click2(View v){

        String match_channel2 = getIntent().getStringExtra("match_channel2");
        if(HomeActivity.extPlayerEnabled){
            loadAndPlayChannel(match_channel2,false);
        }else{
            Intent intent = new Intent(getApplicationContext(), TvExoPlayerActivityNative.class);
            intent.putExtra("LASTCHANNEL",match_channel2);
            intent.putExtra("LASTCHANNELICON",channelIcon2Url);
            startActivity(intent);

            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Font defaults are set before setContentView so the inflated views use the configured
        // font.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/"+getResources().getString(R.string.font))
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
        setContentView(R.layout.activity_sport_channels);


        channelIcon1Button= findViewById(R.id.imageButton);
        channelIcon2Button= findViewById(R.id.imageButton2);

        // Each button gets its own loader; the URLs come from the CHANNELICON1 and CHANNELICON2
        // extras set by SportActivity's onMatchClicked.
        channelIcon1Loader = new ImageLoader(SportChannelsActivity.this);
        channelIcon1Url = getIntent().getStringExtra("CHANNELICON1");
        channelIcon1Loader.displayImage(channelIcon1Url,channelIcon1Button);

        channelIcon2Loader = new ImageLoader(SportChannelsActivity.this);
        channelIcon2Url = getIntent().getStringExtra("CHANNELICON2");
        channelIcon2Loader.displayImage(channelIcon2Url,channelIcon2Button);




    }
}
