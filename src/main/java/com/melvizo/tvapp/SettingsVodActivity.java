/*
 * Lists the VOD servers the API offers and saves the one the user taps. attachBaseContext wraps
 * the context for fonts and forces a screen density from shared preferences before any resource is
 * read. onCreate then starts a background task that downloads and parses the server list into a
 * list it shares with the tap listener. The task's onPostExecute binds that list to the ListView
 * through SimpleItemAdapter. A tap sends the chosen server_id back to the API and closes the
 * screen.
 */
package com.melvizo.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;

import com.uplay.v3.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SettingsVodActivity extends Activity {

    /**
     * Has no adapter, and so no rows to tap, until the download task reaches onPostExecute.
     */
    ListView serverList;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context has to be attached first, because getSharedPreferences below reads
        // through it.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        SharedPreferences userInfo = getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE);
        int screenScale = userInfo.getInt("screen_scale", 240);
        // With no saved screen_scale the density is forced to 240 dpi. The override has to be
        // applied here, before anything reads the resources.
        config.densityDpi = screenScale;
        applyOverrideConfiguration(config);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the app-wide default font from the font name in string resources, ahead of
        // setContentView so the inflated views can use it.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/" + getResources().getString(R.string.font))
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        setContentView(R.layout.activity_ettings_vod);

        serverList = findViewById(R.id.listView);

        // Written on the background thread and read in onPostExecute and the tap listener.
        // AsyncTask makes what doInBackground wrote visible when onPostExecute runs on the main
        // thread.
        final ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();

        new AsyncTask<Object, Void, Object>() {

            @Override
            protected Object doInBackground(Object... params) {
                XmlApiClient xmlApiClient = new XmlApiClient();
                String urlString = getResources().getString(R.string.api_url) + "settings/servers_vod.php";
                String xmlString = xmlApiClient.fetchXml(urlString);
                Document doc = null;

                try {
                    // A DOMException leaves doc null, so the list stays empty and the screen shows
                    // no rows.
                    doc = xmlApiClient.parseXml(xmlString);
                } catch (DOMException ex) {
                }

                if (doc != null) {
                    NodeList nodeList = doc.getElementsByTagName("server");

                    // Each server element becomes one row: server_id is the value that gets saved
                    // and server_public_name is the text shown.
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nodeList.item(i);
                        map.put("value", xmlApiClient.getValue(e, "server_id"));
                        map.put("public_name", xmlApiClient.getValue(e, "server_public_name"));
                        data.add(map);
                    }

                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);

                SimpleItemAdapter adapter = new SimpleItemAdapter(getApplicationContext(), data);
                serverList.setAdapter(adapter);
            }
        }.execute();
        // The request runs in the background and its reply is ignored, so finish() runs whether or
        // not the save worked.
        serverList.setOnItemClickListener((parent, view, position, id) -> {
            // update server

            String urlString = getResources().getString(R.string.api_url) + "settings/?set=1&sv=" + data.get(position).get("value") + "&user_loggedsession=" + HomeActivity.sessionId ;
            // Inside the lambda, this is the activity, so the callback handed to BackgroundRequest
            // closes this screen.
            new BackgroundRequest(this::finish).execute(urlString);
        });
    }


}
