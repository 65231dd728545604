/*
 * Lists the VOD quality levels the API offers and saves the one the user taps. The context is
 * first wrapped for fonts and given a density read from shared preferences, because resources must
 * not be touched before that override. onCreate starts a background task that fetches and parses
 * the quality list into a list also read by the tap listener. onPostExecute hands that list to
 * SimpleItemAdapter for display. A tap sends the row's quality_value to the API and closes the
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

public class SettingsVodQuality extends Activity {
    /**
     * Gets its adapter only in onPostExecute, so before the download ends there is nothing to tap.
     */
    ListView qualityList;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Attaching the base context first is required: the preference read below goes through it.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        SharedPreferences userInfo = getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE);
        int screenScale = userInfo.getInt("screen_scale", 240);
        // A missing screen_scale gives 240 dpi. applyOverrideConfiguration must run before the
        // first resource access, which is why it sits in attachBaseContext.
        config.densityDpi = screenScale;
        applyOverrideConfiguration(config);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the default font from a string resource before the layout is inflated.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/" + getResources().getString(R.string.font))
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        setContentView(R.layout.activity_ettings_vod_quality);

        qualityList = findViewById(R.id.listView);

        // Filled by doInBackground and read later on the main thread by onPostExecute and by the
        // tap listener, both of which index it by list position.
        final ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();

        new AsyncTask<Object, Void, Object>() {

            @Override
            protected Object doInBackground(Object... params) {
                XmlApiClient xmlApiClient = new XmlApiClient();
                String urlString = getResources().getString(R.string.api_url) + "settings/quality_vod.php";
                String xmlString = xmlApiClient.fetchXml(urlString);
                Document doc = null;

                try {
                    // On a DOMException doc stays null and no rows are added, leaving an empty
                    // list.
                    doc = xmlApiClient.parseXml(xmlString);
                } catch (DOMException ex) {
                }

                if (doc != null) {
                    NodeList nodeList = doc.getElementsByTagName("quality");

                    for (int i = 0; i < nodeList.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nodeList.item(i);
                        // Both rows' keys match what SimpleItemAdapter and the tap listener read:
                        // public_name for display and value for the request.
                        map.put("value", xmlApiClient.getValue(e, "quality_value"));
                        map.put("public_name", xmlApiClient.getValue(e, "quality_name"));
                        data.add(map);
                    }

                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);

                SimpleItemAdapter adapter = new SimpleItemAdapter(getApplicationContext(), data);
                qualityList.setAdapter(adapter);
            }
        }.execute();
        // The save request runs in the background; its reply is ignored and the screen always
        // closes.
        qualityList.setOnItemClickListener((parent, view, position, id) -> {
            // update quality
            // qv carries quality_value from the row that was tapped.
            String urlString = getResources().getString(R.string.api_url) + "settings/?set=1&qv=" + data.get(position).get("value") + "&user_loggedsession=" + HomeActivity.sessionId ;
            // The lambda's this is the activity, so the callback passed in closes this screen.
            new BackgroundRequest(this::finish).execute(urlString);
        });
    }

}
