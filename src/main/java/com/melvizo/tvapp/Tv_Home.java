/*
 * Builds a TV home screen of horizontal channel rows. Each row comes from its own background
 * request to the XML API, keyed by a category id. When a request finishes, its row is bound on the
 * UI thread. A click copies the chosen channel into shared static fields and opens a player, and a
 * long press toggles that channel as a server-side favorite. The "pop" row also drives a hero
 * area, which fades in a downloaded screenshot and loads the now-playing guide. onCreate must look
 * up every view and set currentActivity before loadAllCategories starts these requests.
 */
package com.melvizo.tvapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import com.uplay.v3.R;

import it.sephiroth.android.library.widget.HListView;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Tv_Home extends AppCompatActivity {

    /**
     * The "pop" row. Any category that starts loading hides this list, and any category that
     * finishes shows it again. Its first channel fills the hero area once its own reply arrives.
     */
    HListView tvCategoryList;
    TextView tvCategoryTitle;

    /**
     * Each category row pairs an HListView with its title. The matching branch of loadCategory's
     * onPostExecute makes both visible and binds the adapter and listeners.
     */
    HListView sportList;
    TextView sportTitle;

    /**
     * The sport league row lists matches, not channels. It is filled by loadSportSchedule and
     * shown only when that reply holds at least one match.
     */
    HListView sportLeagueList;
    TextView sportLeagueTitle;

    HListView franceList;
    TextView franceTitle;

    HListView movieList;
    TextView movieTitle;

    HListView documentaryList;
    TextView documentaryTitle;

    HListView kidsList;
    TextView kidsTitle;

    HListView newsList;
    TextView newsTitle;

    HListView xxxList;
    TextView xxxTitle;

    HListView otherList;
    TextView otherTitle;

    HListView englishList;
    TextView englishTitle;

    HListView favoritesList;
    TextView favoritesTitle;

    /**
     * Row index sent to the internal player as CATPOSITION. The click handlers set 0 for pop, 1
     * for favorites, 2 for cat_fr, 3 for cat_mv, 4 for cat_dc, 5 for cat_kd, 6 for cat_sp, 7 for
     * cat_nw, 8 for cat_ot, 9 for cat_en and 10 for "99".
     */
    int catPosition=0;
    /**
     * Position of the clicked item within the row named by catPosition, sent as SUBCATPOSITION.
     */
    int subCatPosition=0;

    /**
     * Guide lines under the hero. loadEpg hides all three first, then shows as many as the reply
     * has entries, up to three.
     */
    TextView epgLine1;
    TextView epgLine2;
    TextView epgLine3;

    /**
     * backgroundImage fades in each new hero screenshot. backgroundImage2 receives the same
     * picture when the fade ends, so it keeps the last screenshot behind the next fade.
     */
    ImageView backgroundImage;
    ImageView backgroundImage2;
    /**
     * Overlay whose alpha follows the scroll position of categoryScroll, through
     * updateDarkOverlayAlpha.
     */
    ImageView darkBackgroundImage;
    TextView heroTitle;
    Button heroPlayButton;
    Button heroFavButton;
    String movieCode;
    Button xxxMenuButton;
    Button tvMenuButton;
    /**
     * Local favorite state for the hero button. setMovieFavorite flips it after each reply, and
     * onHeroFavClick reads it to choose between "add" and "rem".
     */
    Boolean isFavorite = false;
    ProgressBar loadingBar;
    ScrollView categoryScroll;
    LinearLayout noContentLayout;



    /**
     * Static, so it is shared by all instances. onCreate overwrites it with
     * MainActivity.currentLanguage before it is used.
     */
    public static String language = "th";
    /**
     * The channel that openPlayer and playChannel act on. The click handlers, onHeroPlay, the
     * sport match handler and the first "pop" reply all write these three fields just before
     * playing or previewing.
     */
    public static String channelCode = "";
    public static String channelName = "";
    public static String channelIcon = "";

    /**
     * Set in onCreate before any category request starts, because the session-failure path in
     * loadCategory uses it for the toast and for the login intent.
     */
    public static Activity currentActivity = null;



    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped first so the font library can style inflated text.
        // getSharedPreferences on the next lines needs that base context to be attached already.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));

        // A copy of the current configuration is changed, so the source resources are left as they
        // are.
        Configuration overrideConfiguration = new Configuration(newBase.getResources().getConfiguration());
        // The stored screen_scale replaces the device density. With nothing stored it is 240, so 1
        // dp maps to 240 / 160 = 1.5 pixels.
        int myDensityDpi = getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE).getInt("screen_scale",240);
        overrideConfiguration.densityDpi = myDensityDpi;
        // applyOverrideConfiguration must be called before the activity first uses its resources,
        // which holds inside attachBaseContext.
        applyOverrideConfiguration(overrideConfiguration);


    }

    public void loadAllCategories(){
        // Every loadCategory call below starts its own task on the thread pool, so replies can
        // return and rows can fill in any order. Each onPostExecute hides this bar, so it goes
        // away when the first request finishes.
        loadingBar.setVisibility(View.VISIBLE);
        // "pop" is requested first so its reply, and with it the hero, usually comes early. The
        // order of completion is still not fixed.
        loadCategory("pop");
        loadSportSchedule();
        loadCategory("cat_sp");
        loadCategory("cat_fr");
        loadCategory("cat_mv");
        loadCategory("cat_dc");
        loadCategory("cat_kd");
        loadCategory("cat_nw");
        loadCategory("cat_ot");
        loadCategory("cat_en");
        // The "99" row is requested only when privateMode is anything other than "no". Otherwise
        // its list and title are never made visible by this class.
        if(!HomeActivity.privateMode.equals("no")) {
            loadCategory("99");
        }
        loadCategory("fav");
    }


    /**
     * Loads one category and wires its row. channelList is filled on the worker thread in
     * doInBackground and read only in onPostExecute, and AsyncTask makes the worker's writes
     * visible to that callback.
     */
    private void loadCategory(final String category) {

        // These views are hidden on every call, not only for "pop". That is why onPostExecute sets
        // tvCategoryList visible again for every category.
        noContentLayout.setVisibility(View.GONE);
        tvCategoryList.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);

        final ArrayList<HashMap<String,String>> channelList = new ArrayList<>();
        // Runs on the thread pool executor, so the category requests overlap instead of waiting on
        // each other. The activity passed in as a parameter is not read.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                XmlApiClient xmlClient = new XmlApiClient();
                // The category id and the current HomeActivity.sessionId are sent as query
                // parameters.
                String uri = getResources().getString(R.string.api_url) + "tv/ch/get/cat/?catid="+category+"&user_loggedsession="+ HomeActivity.sessionId;
                String xmlData = xmlClient.fetchXml(uri);
                Log.e("XML_url",uri);
                Log.e("XML",xmlData);
                Document doc = null;
                try{
                    doc = xmlClient.parseXml(xmlData);
                }catch(DOMException e){
                    // unparsable response is handled as a failed session below
                }
                // Each channel element becomes one map with five keys. A reply that parses but
                // holds no channel elements takes this branch and leaves the list empty, so it
                // does not count as a session failure.
                if (doc != null) {
                    NodeList nl = doc.getElementsByTagName("channel");
                    for (int i = 0; i < nl.getLength(); i++) {

                        HashMap<String, String> map = new HashMap<>();
                        Element e = (Element) nl.item(i);

                        map.put("channel_code", xmlClient.getValue(e, "channel_code"));
                        map.put("channel_name", xmlClient.getValue(e, "channel_name"));
                        map.put("channel_icon", xmlClient.getValue(e, "channel_icon"));
                        map.put("channel_screenshot", xmlClient.getValue(e, "channel_screenshot"));
                        map.put("have_package", xmlClient.getValue(e, "have_package"));


                        Log.e("loadchannel",xmlClient.getValue(e, "channel_code"));


                        channelList.add(map);
                    }

                }
                else synchronized (Tv_Home.this) {


                    // Any unparsable or empty category reply is treated as an expired session. The
                    // code logs out on the server, posts a toast to the UI thread and opens the
                    // login screen straight from this background thread. Every category runs this
                    // check, so only the first bad reply, before this screen is finishing, acts.
                    if (isFinishing()) {
                        // Returning here leaves channelList empty. onPostExecute still runs and
                        // binds an empty adapter to the row.
                        return null;
                    }
                    // logout starts its own request and does not wait, so the login screen opens
                    // without waiting for the server to confirm.
                    logout();

                    runOnUiThread(() -> Toast.makeText(currentActivity, "Session Fail ,Please Login Again", Toast.LENGTH_SHORT).show());
                    Intent loginIntent = new Intent(currentActivity, MainActivity.class);
                    currentActivity.startActivity(loginIntent);

                    finish();
                }
                return null;
            }
            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // onPostExecute runs on the UI thread. It undoes the hiding done at the start of
                // loadCategory, whichever category this is.
                tvCategoryList.setVisibility(View.VISIBLE);
                tvCategoryTitle.setVisibility(View.VISIBLE);
                // The same adapter type serves every row. Only the branch below decides which list
                // receives it and which catPosition its clicks record.
                HomeChannelListAdapter channelListAdapter = new HomeChannelListAdapter(Tv_Home.this,channelList);
                if(category.equals("pop")) {
                    tvCategoryList.setAdapter(channelListAdapter);
                    if (!channelList.isEmpty()) {
                        // The first "pop" channel previews in the hero and becomes the current
                        // channel, so the hero play button and a click on that first item play it
                        // without an earlier selection. An empty list leaves the hero and the
                        // static fields as they were.
                        showHero(channelList.get(0).get("channel_code"), channelList.get(0).get("channel_name"), channelList.get(0).get("channel_icon"), channelList.get(0).get("channel_screenshot"), channelList.get(0).get("have_package")  );
                        channelCode = channelList.get(0).get("channel_code");
                        channelName = channelList.get(0).get("channel_name");
                        channelIcon = channelList.get(0).get("channel_icon");
                    }

                        tvCategoryList.setOnItemClickListener((parent, view, position, id) -> {



                            // a click on another channel only previews it; a click on the current one plays it
                            if (channelCode != channelList.get(position).get("channel_code")) {

                                // have_package must be exactly "1". Any other value, including a
                                // missing field, shows the package toast and leaves the hero and
                                // the static channel fields unchanged.
                                if (channelList.get(position).get("have_package").equals("1")) {

                                    channelCode = channelList.get(position).get("channel_code");
                                    channelName = channelList.get(position).get("channel_name");
                                    channelIcon = channelList.get(position).get("channel_icon");


                                    subCatPosition = position;
                                    // catPosition 0 marks the "pop" row for the internal player.
                                    catPosition = 0;


                                    showHero(channelList.get(position).get("channel_code"), channelList.get(position).get("channel_name"), channelList.get(position).get("channel_icon"), channelList.get(position).get("channel_screenshot"), channelList.get(position).get("have_package"));
                                }
                                else {



                                    Toast.makeText(getApplicationContext(), "You do not have a package for this content", Toast.LENGTH_SHORT).show();


                                }



                            } else {

                                // A second click on the channel already shown in the hero plays
                                // it. This branch does not check have_package again.
                                channelCode = channelList.get(position).get("channel_code");
                                channelName = channelList.get(position).get("channel_name");
                                channelIcon = channelList.get(position).get("channel_icon");

                                subCatPosition = position;
                                catPosition = 0;

                                openPlayer();

                            }


                        });



                    // Returning true consumes the long press, so the item click listener does not
                    // also fire for the same press.
                    tvCategoryList.setOnItemLongClickListener((parent, view, position, id) -> {

                        toggleChannelFavorite(channelList.get(position).get("channel_code"));

                        return true;
                    });

                }

                else if(category.equals("cat_sp")){
                    // Rows other than "pop" play on the first click, with no preview and no
                    // have_package check. catPosition 6 marks this cat_sp row.
                    sportTitle.setVisibility(View.VISIBLE);
                    sportList.setVisibility(View.VISIBLE);
                    sportList.setAdapter(channelListAdapter);
                    sportList.setOnItemClickListener((parent, view, position, id) -> {

                        channelCode = channelList.get(position).get("channel_code");
                        channelName = channelList.get(position).get("channel_name");
                        channelIcon = channelList.get(position).get("channel_icon");

                        subCatPosition = position;
                        catPosition = 6;
                        openPlayer();

                    });
                    sportList.setOnItemLongClickListener((parent, view, position, id) -> {

                        toggleChannelFavorite(channelList.get(position).get("channel_code"));

                        return true;
                    });
                }

                else if(category.equals("cat_fr")){
                    // Same wiring as the cat_sp row, with catPosition 2.
                    franceTitle.setVisibility(View.VISIBLE);
                    franceList.setVisibility(View.VISIBLE);
                    franceList.setAdapter(channelListAdapter);
                    franceList.setOnItemClickListener((parent, view, position, id) -> {

                        channelCode = channelList.get(position).get("channel_code");
                        channelName = channelList.get(position).get("channel_name");
                        channelIcon = channelList.get(position).get("channel_icon");


                        subCatPosition = position;
                        catPosition = 2;
                        openPlayer();

                    });
                    franceList.setOnItemLongClickListener((parent, view, position, id) -> {

                        toggleChannelFavorite(channelList.get(position).get("channel_code"));

                        return true;
                    });
                }

                else if(category.equals("cat_mv")){
                    // Same wiring, with catPosition 3 for cat_mv.
                    movieTitle.setVisibility(View.VISIBLE);
                    movieList.setVisibility(View.VISIBLE);
                    movieList.setAdapter(channelListAdapter);
                    movieList.setOnItemClickListener((parent, view, position, id) -> {

                        channelCode = channelList.get(position).get("channel_code");
                        channelName = channelList.get(position).get("channel_name");
                        channelIcon = channelList.get(position).get("channel_icon");


                        subCatPosition = position;
                        catPosition = 3;
                        openPlayer();

                    });
                    movieList.setOnItemLongClickListener((parent, view, position, id) -> {

                        toggleChannelFavorite(channelList.get(position).get("channel_code"));

                        return true;
                    });
                }

                else if(category.equals("cat_dc")){
                    // Same wiring, with catPosition 4 for cat_dc.
                    documentaryTitle.setVisibility(View.VISIBLE);
                    documentaryList.setVisibility(View.VISIBLE);
                    documentaryList.setAdapter(channelListAdapter);
                    documentaryList.setOnItemClickListener((parent, view, position, id) -> {

                        channelCode = channelList.get(position).get("channel_code");
                        channelName = channelList.get(position).get("channel_name");
                        channelIcon = channelList.get(position).get("channel_icon");


                        subCatPosition = position;
                        catPosition = 4;
                        openPlayer();

                    });
                    documentaryList.setOnItemLongClickListener((parent, view, position, id) -> {

                        toggleChannelFavorite(channelList.get(position).get("channel_code"));

                        return true;
                    });
                }

                else if(category.equals("cat_kd")){
                    // Same wiring, with catPosition 5 for cat_kd.
                    kidsTitle.setVisibility(View.VISIBLE);
                    kidsList.setVisibility(View.VISIBLE);
                    kidsList.setAdapter(channelListAdapter);
                    kidsList.setOnItemClickListener((parent, view, position, id) -> {

                        channelCode = channelList.get(position).get("channel_code");
                        channelName = channelList.get(position).get("channel_name");
                        channelIcon = channelList.get(position).get("channel_icon");


                        subCatPosition = position;
                        catPosition = 5;
                        openPlayer();

                    });
                    kidsList.setOnItemLongClickListener((parent, view, position, id) -> {

                        toggleChannelFavorite(channelList.get(position).get("channel_code"));

                        return true;
                    });
                }

                else if(category.equals("cat_nw")){
                    // Same wiring, with catPosition 7 for cat_nw.
                    newsTitle.setVisibility(View.VISIBLE);
                    newsList.setVisibility(View.VISIBLE);
                    newsList.setAdapter(channelListAdapter);
                    newsList.setOnItemClickListener((parent, view, position, id) -> {

                        channelCode = channelList.get(position).get("channel_code");
                        channelName = channelList.get(position).get("channel_name");
                        channelIcon = channelList.get(position).get("channel_icon");


                        subCatPosition = position;
                        catPosition = 7;
                        openPlayer();

                    });
                    newsList.setOnItemLongClickListener((parent, view, position, id) -> {

                        toggleChannelFavorite(channelList.get(position).get("channel_code"));

                        return true;
                    });
                }

                else if(category.equals("cat_ot")){
                    // Same wiring, with catPosition 8 for cat_ot.
                    otherTitle.setVisibility(View.VISIBLE);
                    otherList.setVisibility(View.VISIBLE);
                    otherList.setAdapter(channelListAdapter);
                    otherList.setOnItemClickListener((parent, view, position, id) -> {

                        channelCode = channelList.get(position).get("channel_code");
                        channelName = channelList.get(position).get("channel_name");
                        channelIcon = channelList.get(position).get("channel_icon");


                        subCatPosition = position;
                        catPosition = 8;
                        openPlayer();

                    });
                    otherList.setOnItemLongClickListener((parent, view, position, id) -> {

                        toggleChannelFavorite(channelList.get(position).get("channel_code"));

                        return true;
                    });
                }

                else if(category.equals("cat_en")){
                    // Same wiring, with catPosition 9 for cat_en.
                    englishTitle.setVisibility(View.VISIBLE);
                    englishList.setVisibility(View.VISIBLE);
                    englishList.setAdapter(channelListAdapter);
                    englishList.setOnItemClickListener((parent, view, position, id) -> {

                        channelCode = channelList.get(position).get("channel_code");
                        channelName = channelList.get(position).get("channel_name");
                        channelIcon = channelList.get(position).get("channel_icon");


                        subCatPosition = position;
                        catPosition = 9;
                        openPlayer();

                    });
                    englishList.setOnItemLongClickListener((parent, view, position, id) -> {

                        toggleChannelFavorite(channelList.get(position).get("channel_code"));

                        return true;
                    });
                }
                else if(category.equals("99")){

                    // Reached only when loadAllCategories requested "99", which needs privateMode
                    // other than "no". Clicks record catPosition 10.
                    xxxTitle.setVisibility(View.VISIBLE);
                    xxxList.setVisibility(View.VISIBLE);
                    xxxList.setAdapter(channelListAdapter);
                    xxxList.setOnItemClickListener((parent, view, position, id) -> {

                        channelCode = channelList.get(position).get("channel_code");
                        channelName = channelList.get(position).get("channel_name");
                        channelIcon = channelList.get(position).get("channel_icon");


                        subCatPosition = position;
                        catPosition = 10;
                        openPlayer();

                    });

                    xxxList.setOnItemLongClickListener((parent, view, position, id) -> {

                        toggleChannelFavorite(channelList.get(position).get("channel_code"));

                        return true;
                    });

                }

                else{
                    // Any category id not matched above lands here. Of the ids loadAllCategories
                    // sends, only "fav" does, and its clicks record catPosition 1.
                    favoritesTitle.setVisibility(View.VISIBLE);
                    favoritesList.setVisibility(View.VISIBLE);
                    favoritesList.setAdapter(channelListAdapter);
                    favoritesList.setOnItemClickListener((parent, view, position, id) -> {

                        channelCode = channelList.get(position).get("channel_code");
                        channelName = channelList.get(position).get("channel_name");
                        channelIcon = channelList.get(position).get("channel_icon");


                        subCatPosition = position;
                        catPosition = 1;
                        openPlayer();

                    });

                    favoritesList.setOnItemLongClickListener((parent, view, position, id) -> {

                        toggleChannelFavorite(channelList.get(position).get("channel_code"));

                        return true;
                    });
                }
                loadingBar.setVisibility(View.GONE);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this);
    }


    /**
     * Resolves a playable URL for the channel and hands it to launchMxPlayer. It is reached only
     * from openPlayer when HomeActivity.extPlayerEnabled is set.
     */
    private void playChannel(final String channelCode, final String channel_name, Boolean playonly) {

        // A one-element array lets the anonymous task write the result from doInBackground and
        // read it back in onPostExecute.
        final String[] link = {""};
        // The static field is set before the request starts, so it names this channel even if the
        // PIN screen opens instead of playback.
        Tv_Home.channelCode = channelCode;
        AsyncTask uriLoad = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                XmlApiClient xmlClient = new XmlApiClient();
                String uri = getResources().getString(R.string.api_url) + "tv/ch/play/?q=auto&c="+channelCode+"&user_loggedsession="+ HomeActivity.sessionId;
                String xmlData = xmlClient.fetchXml(uri);
                Log.e("XML",xmlData);
                Document doc = null;
                try{
                    doc = xmlClient.parseXml(xmlData);
                }catch(DOMException e){
                    // unparsable response leaves the link empty
                }
                if (doc != null) {
                    NodeList nl = doc.getElementsByTagName("channel");
                    for (int i = 0; i < nl.getLength(); i++) {

                        Element e = (Element) nl.item(i);
                        // If the reply holds several channel elements, the last clear_url wins.
                        // With none, link stays "" and that empty string is what launchMxPlayer
                        // receives.
                        link[0] = xmlClient.getValue(e,"clear_url");
                    }

                }
                return null;
            }
            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);


                Log.e("url",link[0]);

                launchMxPlayer(link[0],channel_name,0);



            }
        };
        // Codes containing "xxx-" need private mode. With privateMode "no", PinActivity opens with
        // from="tv" and this task is never executed.
        if(channelCode.contains("xxx-")){
            if (HomeActivity.privateMode.equals("no")) {
                Intent intent_pin = new Intent(this, PinActivity.class);
                intent_pin.putExtra("from", "tv");
                startActivity(intent_pin);
            }
            else{
                uriLoad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this);
            }
        }
        else {
            uriLoad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        }

    }

    /**
     * Makes the hero's channel current, then plays it. catPosition and subCatPosition keep
     * whatever the last row click set, so the internal player gets that row and position.
     */
    private void onHeroPlay(String code, String name, String icon, View view){
        channelCode=code;
        channelName=name;
        channelIcon=icon;

        openPlayer();


    }

    /**
     * Picks the mode sent by setMovieFavorite from the local isFavorite flag, not from any server
     * state.
     */
    private void onHeroFavClick(View view){
        String action;

        // isFavorite starts false, so the first press adds.
        if (isFavorite){
            action="rem";
        }
        else{
            action="add";
        }
        setMovieFavorite(action);
    }
    /**
     * Sends the movie favorite request with movieCode and the given mode and ignores the reply.
     * Once the request returns, onPostExecute flips isFavorite and the button label, whatever the
     * server answered.
     */
    private void setMovieFavorite(final String mode){


        AsyncTask setMovieFav = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                XmlApiClient xmlClient = new XmlApiClient();
                String uri = getResources().getString(R.string.api_url) + "user/fav/set/vod/?movie_code="+movieCode+"&mode="+mode+"&user_loggedsession="+HomeActivity.sessionId;
                xmlClient.fetchXml(uri);
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // The label shows the next action: after an add the button offers removal, and
                // after a removal it offers adding again.
                if(isFavorite){
                    isFavorite = false;
                    heroFavButton.setText(getResources().getString(R.string.addfav));

                }
                else{
                    isFavorite = true;
                    heroFavButton.setText(getResources().getString(R.string.remfav));

                }
            }
        };

        setMovieFav.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this);
    }


    /**
     * Loads the match schedule from tv/sport/ without a session id. Each match element becomes a
     * map of thirteen fields, and the sport league row is shown only when at least one match is
     * present.
     */
    private void loadSportSchedule(){

        loadingBar.setVisibility(View.VISIBLE);
        final ArrayList<HashMap<String,String>> sportMatches = new ArrayList<>();

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                XmlApiClient xmlClient = new XmlApiClient();
                String uri = getResources().getString(R.string.api_url) + "tv/sport/";
                String xmlData = xmlClient.fetchXml(uri);
                Log.e("XML_url",uri);
                Log.e("XML",xmlData);
                Document doc = null;
                try{
                    doc = xmlClient.parseXml(xmlData);
                }catch(DOMException e){
                    // unparsable response yields an empty schedule
                }
                // A reply that cannot be parsed, or holds no match elements, leaves sportMatches
                // empty, so the league row stays as it was.
                if (doc != null) {
                    NodeList nl = doc.getElementsByTagName("match");
                    for (int i = 0; i < nl.getLength(); i++) {

                        HashMap<String, String> map = new HashMap<>();
                        Element e = (Element) nl.item(i);

                        map.put("match_league",xmlClient.getValue(e,"match_league"));
                        map.put("match_country",xmlClient.getValue(e,"match_country"));
                        map.put("match_home",xmlClient.getValue(e,"match_home"));
                        map.put("match_away",xmlClient.getValue(e,"match_away"));
                        map.put("match_home_logo",xmlClient.getValue(e,"match_home_logo"));
                        map.put("match_away_logo",xmlClient.getValue(e,"match_away_logo"));
                        map.put("match_date",xmlClient.getValue(e,"match_date"));
                        map.put("match_date_end",xmlClient.getValue(e,"match_date_end"));
                        map.put("match_channel1",xmlClient.getValue(e,"match_channel1"));
                        map.put("match_channel1_icon",xmlClient.getValue(e,"match_channel1_icon"));
                        map.put("match_channel2",xmlClient.getValue(e,"match_channel2"));
                        map.put("match_channel2_icon",xmlClient.getValue(e,"match_channel2_icon"));
                        map.put("match_active",xmlClient.getValue(e,"match_active"));
                        sportMatches.add(map);

                    }

                }
                return null;
            }
            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);


                Log.e("SportSchedule",sportMatches.toString());
                if(sportMatches.size()!=0) {

                    sportLeagueTitle.setVisibility(View.VISIBLE);
                    sportLeagueList.setVisibility(View.VISIBLE);

                    MatchAdapter sportAdapter = new MatchAdapter(Tv_Home.this, sportMatches);
                    sportLeagueList.setAdapter(sportAdapter);
                    // This handler does not set catPosition or subCatPosition, so the internal
                    // player receives the values left by the last channel row click.
                    sportLeagueList.setOnItemClickListener((parent, view, position, id) -> {


                        String channel1 = sportMatches.get(position).get("match_channel1");
                        String channel2 = sportMatches.get(position).get("match_channel2");
                        String channel1icon = sportMatches.get(position).get("match_channel1_icon");
                        String channel2icon = sportMatches.get(position).get("match_channel2_icon");


                        // with two channels the user picks one, otherwise the usable one is played directly
                        if (channel1.equals("na") || channel2.equals("na")) {

                            // Example: channel1 "na" and channel2 "abc" give channelCode "abc"
                            // with channel2icon, and the code doubles as the channel name.
                            channelCode = channel1.equals("na") ? channel2 : channel1;
                            channelName = channelCode;
                            channelIcon = channel1.equals("na") ? channel2icon : channel1icon;
                            openPlayer();

                        } else {

                            // Both channels usable: SportChannelsActivity receives both codes and
                            // both icons so the user can choose.
                            Intent intent_sportch = new Intent(Tv_Home.this, SportChannelsActivity.class);

                            intent_sportch.putExtra("CHANNELICON1", channel1icon);
                            intent_sportch.putExtra("CHANNELICON2", channel2icon);
                            intent_sportch.putExtra("match_channel1", channel1);
                            intent_sportch.putExtra("match_channel2", channel2);
                            startActivity(intent_sportch);
                        }


                    });

                }
                loadingBar.setVisibility(View.GONE);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this);
    }


    /**
     * The server toggles the favorite itself, and its favresult tells which way it went. The
     * favorites row is not reloaded here. The loading bar shows until the reply is in.
     */
    private void toggleChannelFavorite(final String code){

        // Shown here and hidden in onPostExecute. With other requests running it can also be
        // hidden earlier by their callbacks.
        loadingBar.setVisibility(View.VISIBLE);



        // Holds the server's favresult across threads. It stays null until a favaction element is
        // read.
        final String[]  favAction = new String[1];

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                XmlApiClient xmlClient = new XmlApiClient();
                // Only the channel code and session are sent, with no add or remove mode. The
                // direction comes back in the reply.
                String uri = getResources().getString(R.string.api_url) + "tv/fav/?channel_code="+code+"&user_loggedsession="+HomeActivity.sessionId;
                String xmlData = xmlClient.fetchXml(uri);
                Log.e("XMLURL",uri);
                Log.e("XML",xmlData);
                Document doc = null;
                try{
                    doc = xmlClient.parseXml(xmlData);
                }catch(DOMException e){
                    // unparsable response leaves the result unset
                }
                if (doc != null) {
                    NodeList nl = doc.getElementsByTagName("favaction");
                    for (int i = 0; i < nl.getLength(); i++) {

                        Element e = (Element) nl.item(i);

                        // If several favaction elements arrive, the last favresult is kept.
                        favAction[0]= xmlClient.getValue(e,"favresult");

                    }

                }
                return null;
            }
            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                loadingBar.setVisibility(View.GONE);



                // favAction[0] is still null when the reply could not be parsed or had no
                // favaction element. Any result other than "add" is reported as a removal.
                if("add".equals(favAction[0])){




                    Toast.makeText(getApplicationContext(), "Channel Added to Favorites", Toast.LENGTH_LONG).show();
                }
                else{

                    Toast.makeText(getApplicationContext(), "Channel Removed to Favorites", Toast.LENGTH_LONG).show();

                }


            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this);
    }

    // screen diagonal in inches above 6.75 counts as a tablet
    private boolean isTablet(){
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Fallback dpi, used when a reported dpi is above 2000.
        float dpi = 120;
        float density= metrics.xdpi;
        if(density>2000)
            density=dpi;
        float density2= metrics.ydpi;
        if(density2>2000)
            density2=dpi;
        // Width and height in inches. Example: 1920 x 1080 pixels at 120 dpi gives 16 by 9 inches
        // and a diagonal of about 18.4, so a tablet; 1080 x 1920 at 400 dpi gives 2.7 by 4.8 and
        // about 5.5, so a phone.
        float x = ( metrics.widthPixels/density);
        float y = ( metrics.heightPixels/density2);
        double screen = Math.sqrt( Math.pow(x,2)+ Math.pow(y,2));
        Log.e("screen",String.valueOf(screen));
        return screen > 6.75;

    }

    /**
     * Plays the current static channel. It uses the external player path when
     * HomeActivity.extPlayerEnabled is set, and otherwise opens TvExoPlayerActivityNative with the
     * channel, its icon and the row and position the channel came from.
     */
    public void openPlayer() {
        if (HomeActivity.extPlayerEnabled){
            playChannel(channelCode,channelName,false);
        }
        else {


            Intent intent = new Intent(this, TvExoPlayerActivityNative.class);

            Log.e("sentdata", channelCode + "," + channelIcon);
            // These four extras are what the internal player receives. catPosition and
            // subCatPosition come from the last handler that set them.
            intent.putExtra("LASTCHANNEL",channelCode);
            intent.putExtra("LASTCHANNELICON",channelIcon);
            intent.putExtra("CATPOSITION",catPosition);
            intent.putExtra("SUBCATPOSITION",subCatPosition);

            startActivity(intent);


        }
    }

    /**
     * Opens the URL in an external player app. If neither of the two packages is installed, a
     * toast shows and the store page for the second package opens instead, with no playback.
     */
    public void launchMxPlayer(String url,String channel_name ,int startPos){
        if(!isPackageInstalled("com.mxtech.videoplayer.pro") && !isPackageInstalled("com.mxtech.videoplayer.ad")){

            Toast.makeText(getApplicationContext(), "Please install MX Player", Toast.LENGTH_SHORT).show();

            startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mxtech.videoplayer.ad")) );


        }
        else {


            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), "*/mkv");

            // The first package checked is preferred when installed; otherwise the second one is
            // targeted, with its own activity class name.
            if(!isPackageInstalled("com.mxtech.videoplayer.pro")) {
                intent.setPackage("com.mxtech.videoplayer.ad");
                intent.setClassName("com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.ad.ActivityScreen");

            }
            else{
                intent.setPackage("com.mxtech.videoplayer.pro");
                intent.setClassName("com.mxtech.videoplayer.pro", "com.mxtech.videoplayer.ActivityScreen");
            }

            // title carries the channel name and position the start offset, which playChannel
            // always passes as 0. return_result asks the player to report back to
            // startActivityForResult with request code 0.
            intent.putExtra("secure_uri", true);
            intent.putExtra("title", channel_name);
            intent.putExtra("position", startPos);

            intent.putExtra("return_result", true);
            startActivityForResult(intent,0);

        }
    }


    /**
     * Probes the package manager for the package. NameNotFoundException is the only outcome that
     * means not installed.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }


    /**
     * Shows one channel in the hero area: screenshot, title and programme guide. havePackage is
     * not read.
     */
    public void showHero(final String code, final String name, final String icon, final String screenshotUrl, String havePackage){
        // A one-element array carries the decoded bitmap from the worker thread to onPostExecute.
        // It stays null if the download or decode fails.
        final Bitmap[] bmp = new Bitmap[1];
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                try {
                    // The screenshot is downloaded and decoded on a worker thread. Any failure,
                    // such as a bad URL, a network error or a decode problem, lands in the catch
                    // below, and the hero then shows the channel without its picture.
                    URL url = new URL(screenshotUrl);
                    bmp[0] = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // When bmp[0] is null this drawable has no bitmap and draws nothing, so the fade
                // shows an empty background while the title and guide still update.
                final Drawable postersDrawable= new BitmapDrawable(getResources(), bmp[0]);


                Log.e("anim","Animation Started");

                heroTitle.setText(name);
                // The guide request starts here, after the screenshot task, and fills the epg
                // lines on its own schedule.
                loadEpg(code);

                // Fades backgroundImage from transparent to opaque over 500 ms. The new picture is
                // set when the fade starts, so it never appears at full opacity before fading.
                ObjectAnimator alphaAnimIn = ObjectAnimator.ofFloat(backgroundImage, View.ALPHA, 0f, 1f);
                alphaAnimIn.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                        backgroundImage.setImageDrawable(postersDrawable);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        backgroundImage2.setImageDrawable(postersDrawable);
                    }
                });
                alphaAnimIn.setDuration(500);

                alphaAnimIn.start();

                // The hero buttons are bound again on every hero change so they act on this
                // channel. The favorite button toggles the channel favorite, not the movie
                // favorite.
                heroPlayButton.setOnClickListener(v -> onHeroPlay(code,name,icon,v));
                heroFavButton.setOnClickListener(v -> toggleChannelFavorite(code));
            }
        }.execute();

    }

    /**
     * Tells the server to end the current session and ignores the reply. It is called from
     * loadCategory's session-failure path.
     */
    private void logout() {

        AsyncTask logoutCall = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                XmlApiClient xmlClient = new XmlApiClient();
                String uri = getResources().getString(R.string.api_url) + "user/logout/?user_loggedsession="+HomeActivity.sessionId;
                xmlClient.fetchXml(uri);
                Log.e("callLogout",getResources().getString(R.string.api_url) + "user/logout/?user_loggedsession="+HomeActivity.sessionId);





                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);


            }
        };
        logoutCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this);
    }

    /**
     * Darkens the overlay linearly over the first 450 pixels of scroll. Example: scrollY 225 gives
     * alpha 0.5, and 450 or more gives 1.
     */
    private void updateDarkOverlayAlpha() {
        int h = 450;
        float scroll = categoryScroll.getScrollY();
        if(scroll>h) {
            darkBackgroundImage.setAlpha(1f);

        }
        else {
            darkBackgroundImage.setAlpha(scroll / h);
        }
    }

    /**
     * Fetches the now-playing guide for one channel without a session id and shows up to the first
     * three show entries in the hero.
     */
    private void loadEpg(String code){

        final ArrayList<HashMap<String,String>> epg_List = new ArrayList<>();

        AsyncTask uriLoad = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                XmlApiClient xmlClient = new XmlApiClient();
                // The channel code is sent as the channel query parameter.
                String xmlData = xmlClient.fetchXml(getResources().getString(R.string.api_url) +"epg/nowplaying/?channel="+code);
                Log.e("XML",xmlData);
                Document doc = null;
                try{
                    doc = xmlClient.parseXml(xmlData);
                }catch(DOMException e){
                    // unparsable response yields no programme entries
                }
                if (doc != null) {
                    NodeList nl = doc.getElementsByTagName("show");
                    for (int i = 0; i < nl.getLength(); i++) {


                        HashMap<String, String> map = new HashMap<>();
                        Element e = (Element) nl.item(i);

                        map.put("title_name_tha", xmlClient.getValue(e, "title_name_tha"));
                        map.put("start_time_human", xmlClient.getValue(e, "start_time_human"));
                        map.put("desc", xmlClient.getValue(e, "desc"));


                        epg_List.add(map);

                    }

                }

                return null;
            }
            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                int size = epg_List.size();
                // All three lines are hidden first so a shorter list does not leave lines from the
                // previous channel on screen.
                epgLine1.setVisibility(View.GONE);
                epgLine2.setVisibility(View.GONE);
                epgLine3.setVisibility(View.GONE);

                if(size!=0) {

                    String epg1_title = epg_List.get(0).get("title_name_tha");
                    String epg1_start = epg_List.get(0).get("start_time_human");
                    String epg1_desc = epg_List.get(0).get("desc");
                    epgLine1.setVisibility(View.VISIBLE);
                    // The first entry is labelled LIVE with only its title. The later lines show
                    // start time and title. Example: two entries show the LIVE line and one timed
                    // line, with the third line hidden.
                    epgLine1.setText("LIVE" + " - " + epg1_title);

                    if (size >= 2) {
                        String epg2_title = epg_List.get(1).get("title_name_tha");
                        String epg2_start = epg_List.get(1).get("start_time_human");
                        String epg2_desc = epg_List.get(1).get("desc");
                        epgLine2.setVisibility(View.VISIBLE);
                        epgLine2.setText(epg2_start + " - " + epg2_title);


                        if (size >= 3) {

                            String epg3_title = epg_List.get(2).get("title_name_tha");
                            String epg3_start = epg_List.get(2).get("start_time_human");
                            String epg3_desc = epg_List.get(2).get("desc");
                            epgLine3.setVisibility(View.VISIBLE);
                            epgLine3.setText(epg3_start + " - " + epg3_title);


                        }
                    }

                }
                else {
                    // An empty or unparsable reply shows "Unknown Program" and blanks the other
                    // two lines while keeping all three visible.
                    epgLine1.setVisibility(View.VISIBLE);
                    epgLine2.setVisibility(View.VISIBLE);
                    epgLine3.setVisibility(View.VISIBLE);
                    epgLine1.setText("Unknown Program");
                    epgLine2.setText("");
                    epgLine3.setText("");
                }

            }
        };
        uriLoad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The layout is inflated before any findViewById below, since every view field comes from
        // it.
        setContentView(R.layout.tv_home);


        // The static language and the resource locale both take MainActivity.currentLanguage.
        setLocale(language = MainActivity.currentLanguage);

        Button menuVodButton = findViewById(R.id.btnMenuVod);
        Button menuModSeriesButton = findViewById(R.id.btnMenuSeries);
        xxxMenuButton = findViewById(R.id.btnMenuXxx);
        tvMenuButton = findViewById(R.id.btnMenuTv);
        Button menuSearchButton = findViewById(R.id.btnMenuSearch);
        ImageView mainLogoButton = findViewById(R.id.mainLogo);


        // This can only downgrade deviceType to "phone". The tablet setup below runs only if
        // HomeActivity.deviceType was already "tablet" and this device measures above 6.75 inches.
        if(!isTablet()){
            HomeActivity.deviceType = "phone";
        }



        if (HomeActivity.deviceType.equals("tablet")){

            // Tablet mode hides the action bar, goes fullscreen, locks to sensor landscape and
            // gives the TV menu button initial focus before TabletSetup builds the header.
            getSupportActionBar().hide();
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

            tvMenuButton.requestFocus();

            TabletSetup ts = new TabletSetup(Tv_Home.this);



            ts.setupHeader();



        }
        else{
            // Non-tablet devices are locked to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Sets the default font for the font library from the font string resource, under the
        // fonts folder.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/"+getResources().getString(R.string.font))
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
        language = Locale.getDefault().getLanguage();
        // The second assignment replaces the first, so language ends as
        // MainActivity.currentLanguage.
        language = MainActivity.currentLanguage;


        ImageView coach = findViewById(R.id.imgCoach);
        ImageView accountIcon = findViewById(R.id.accountIcon);


        tvCategoryTitle = findViewById(R.id.textCatTV);
        tvCategoryList = findViewById(R.id.ListCatTv);

        sportLeagueList = findViewById(R.id.ListCatSPL);
        sportLeagueTitle = findViewById(R.id.textCatSPL);

        sportList = findViewById(R.id.ListCatSP);
        sportTitle = findViewById(R.id.textCatSP);

        franceList = findViewById(R.id.ListCatFR);
        franceTitle = findViewById(R.id.textCatFR);

        movieList = findViewById(R.id.ListCatMV);
        movieTitle = findViewById(R.id.textCatMV);

        documentaryList = findViewById(R.id.ListCatDC);
        documentaryTitle = findViewById(R.id.textCatDC);

        kidsList = findViewById(R.id.ListCatKD);
        kidsTitle = findViewById(R.id.textCatKD);

        newsList = findViewById(R.id.ListCatNW);
        newsTitle = findViewById(R.id.textCatNW);

        otherList = findViewById(R.id.ListCatOT);
        otherTitle = findViewById(R.id.textCatOT);

        englishList = findViewById(R.id.ListCatEN);
        englishTitle = findViewById(R.id.textCatEN);

        favoritesTitle = findViewById(R.id.textCatFV);
        favoritesList = findViewById(R.id.ListCatFV);

        xxxList = findViewById(R.id.ListCatXX);
        xxxTitle = findViewById(R.id.textCatXX);


        epgLine1 = findViewById(R.id.Epg1);
        epgLine2 = findViewById(R.id.Epg2);
        epgLine3 = findViewById(R.id.Epg3);
        noContentLayout=findViewById(R.id.layoutNoContents);

        backgroundImage= findViewById(R.id.page_background);
        backgroundImage2= findViewById(R.id.page_background2);
        darkBackgroundImage= findViewById(R.id.page_background_dark);
        categoryScroll = findViewById(R.id.cat_scroll);

        loadingBar = findViewById(R.id.loader);
        // Hidden until loadAllCategories shows it.
        loadingBar.setVisibility(View.GONE);

        Button detailsBtn = findViewById(R.id.button7);

        heroPlayButton = findViewById(R.id.heroPlay);
        heroFavButton = findViewById(R.id.heroFav);
        Resources loadRes= getResources();
        LinearLayout loadLayout = findViewById(R.id.luGen);
        heroTitle = findViewById(R.id.heroTitle);
        TextView heroDesc = findViewById(R.id.heroDescription);

        // One highlight drawable is shared by every row. The focus handlers give it to the focused
        // row and a transparent ColorDrawable(0) to a row losing focus, so only the focused row
        // shows the highlight.
        Drawable hlightUpdate = getResources().getDrawable(R.drawable.selector);

        tvCategoryList.setOnFocusChangeListener((v, hasFocus) -> setTvCategorySelector(hlightUpdate,v,hasFocus));
        documentaryList.setOnFocusChangeListener((v, hasFocus) -> setDocumentarySelector(hlightUpdate,v,hasFocus));
        franceList.setOnFocusChangeListener((v, hasFocus) -> setFranceSelector(hlightUpdate,v,hasFocus));
        kidsList.setOnFocusChangeListener((v, hasFocus) -> setKidsSelector(hlightUpdate,v,hasFocus));
        movieList.setOnFocusChangeListener((v, hasFocus) -> setMovieSelector(hlightUpdate,v,hasFocus));
        otherList.setOnFocusChangeListener((v, hasFocus) -> setOtherSelector(hlightUpdate,v,hasFocus));
        sportList.setOnFocusChangeListener((v, hasFocus) -> setSportSelector(hlightUpdate,v,hasFocus));
        sportLeagueList.setOnFocusChangeListener((v, hasFocus) -> setSportLeagueSelector(hlightUpdate,v,hasFocus));
        newsList.setOnFocusChangeListener((v, hasFocus) -> setNewsSelector(hlightUpdate,v,hasFocus));
        englishList.setOnFocusChangeListener((v, hasFocus) -> setEnglishSelector(hlightUpdate,v,hasFocus));
        xxxList.setOnFocusChangeListener((v, hasFocus) -> setXxxSelector(hlightUpdate,v,hasFocus));
        favoritesList.setOnFocusChangeListener((v, hasFocus) -> setFavoritesSelector(hlightUpdate,v,hasFocus));


        noContentLayout.setVisibility(View.GONE);

        // Loading starts only after every row and title view has been looked up, because
        // loadCategory touches those fields from onPostExecute, and its session-failure path
        // dereferences currentActivity.
        currentActivity=this;
        loadAllCategories();

        // The overlay alpha is recomputed on every scroll change of the category list.
        categoryScroll.getViewTreeObserver().addOnScrollChangedListener(() -> updateDarkOverlayAlpha());





    }
    /**
     * Each setXxxSelector-style method below follows this pattern for its own row: highlight on
     * focus gain, transparent selector on focus loss.
     */
    private void setTvCategorySelector(Drawable hlightUpdate, View v, boolean hasFocus) {
        if (hasFocus) {
            tvCategoryList.setSelector(hlightUpdate);
        } else  {
            tvCategoryList.setSelector(new ColorDrawable(0));
        }
    }



    private void setDocumentarySelector(Drawable hlightUpdate, View v, boolean hasFocus) {
        if (hasFocus) {
            documentaryList.setSelector(hlightUpdate);
        } else  {
            documentaryList.setSelector(new ColorDrawable(0));
        }
    }


    private void setXxxSelector(Drawable hlightUpdate, View v, boolean hasFocus) {
        if (hasFocus) {
            xxxList.setSelector(hlightUpdate);
        } else  {
            xxxList.setSelector(new ColorDrawable(0));
        }
    }


    private void setFavoritesSelector(Drawable hlightUpdate, View v, boolean hasFocus) {
        if (hasFocus) {
            favoritesList.setSelector(hlightUpdate);
        } else  {
            favoritesList.setSelector(new ColorDrawable(0));
        }
    }

    private void setFranceSelector(Drawable hlightUpdate, View v, boolean hasFocus) {
        if (hasFocus) {
            franceList.setSelector(hlightUpdate);
        } else  {
            franceList.setSelector(new ColorDrawable(0));
        }
    }

    private void setKidsSelector(Drawable hlightUpdate, View v, boolean hasFocus) {
        if (hasFocus) {
            kidsList.setSelector(hlightUpdate);
        } else  {
            kidsList.setSelector(new ColorDrawable(0));
        }
     }

    private void setMovieSelector(Drawable hlightUpdate, View v, boolean hasFocus) {
        if (hasFocus) {
            movieList.setSelector(hlightUpdate);
        } else  {
            movieList.setSelector(new ColorDrawable(0));
        }
    }

    private void setOtherSelector(Drawable hlightUpdate, View v, boolean hasFocus) {
        if (hasFocus) {
            otherList.setSelector(hlightUpdate);
        } else  {
            otherList.setSelector(new ColorDrawable(0));
        }
    }

    private void setSportSelector(Drawable hlightUpdate, View v, boolean hasFocus) {
        if (hasFocus) {
            sportList.setSelector(hlightUpdate);
        } else  {
            sportList.setSelector(new ColorDrawable(0));
        }
    }

    private void setSportLeagueSelector(Drawable hlightUpdate, View v, boolean hasFocus) {
        if (hasFocus) {
            sportLeagueList.setSelector(hlightUpdate);
        } else  {
            sportLeagueList.setSelector(new ColorDrawable(0));
        }
    }


    private void setNewsSelector(Drawable hlightUpdate, View v, boolean hasFocus) {
        if (hasFocus) {
            newsList.setSelector(hlightUpdate);
        } else  {
            newsList.setSelector(new ColorDrawable(0));
        }
    }

    private void setEnglishSelector(Drawable hlightUpdate, View v, boolean hasFocus) {
        if (hasFocus) {
            englishList.setSelector(hlightUpdate);
        } else  {
            englishList.setSelector(new ColorDrawable(0));
        }
    }

    @Override
    protected void onDestroy() {


        super.onDestroy();
        // Image requests are paused only when the activity is destroyed without finishing, for
        // example by a configuration change, and not on a normal finish.
        if (!isFinishing()) {

            Glide
                    .with(getApplicationContext())
                    .pauseRequests();

        }
    }
    /**
     * Every branch delegates to super.onKeyDown, so key handling is the default activity behaviour
     * for all keys.
     */
    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
            return super.onKeyDown(keyCode, event);
        } else if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {
            return  super.onKeyDown(keyCode, event);
        } else if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            return  super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }


    }

    /**
     * Sets the app resources to the given language. From API 17 setLocale is used, and on older
     * versions the locale field is assigned. updateConfiguration applies the change with the
     * current display metrics.
     */
    public void setLocale(String lang) {

        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(myLocale);
        } else {
            conf.locale = myLocale;
        }
        res.updateConfiguration(conf, dm);
    }

    /**
     * Back opens HomeActivity and finishes this screen instead of returning to whatever was below
     * it in the stack.
     */
    @Override
    public void onBackPressed() {

        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();


    }

    @Override
    protected void onResume() {
        super.onResume();

        // On tablets the xxx menu button follows privateMode every time the screen resumes, hidden
        // for "no" and shown otherwise.
        if(HomeActivity.deviceType.equals("tablet")){
            if(HomeActivity.privateMode.equals("no")) {
                xxxMenuButton.setVisibility(View.GONE);

                if(HomeActivity.needsNavRefresh) {
                    // The flag is cleared before the header is rebuilt, so one request for a
                    // refresh rebuilds the header only once.
                    HomeActivity.needsNavRefresh=false;
                    new TabletSetup(this).setupHeader();
                }

            }
            else{

                xxxMenuButton.setVisibility(View.VISIBLE);
            }
        }
        // A session id shorter than three characters, such as "" or "ab", opens ErrorActivity in a
        // new task. This activity is not finished here.
        if(HomeActivity.sessionId.length()<3){

            Intent sessionFailedIntent = new Intent(this, ErrorActivity.class);
            sessionFailedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(sessionFailedIntent);


        }
    }



}
