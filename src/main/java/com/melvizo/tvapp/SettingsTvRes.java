/*
 * Lists the TV quality choices fetched from the API and sends the one the user picks. onCreate
 * starts a background fetch of the quality XML, turning each quality element into a map with value
 * and public_name, and onPostExecute hands that list to a SimpleItemAdapter. A click passes the
 * row position to selectQuality, which puts the chosen value and the session id into a settings
 * request.
 */
package com.melvizo.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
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

// Settings TV Quality Activity
public class SettingsTvRes extends Activity {

    ListView qualityList;   // The quality ListView

    // User Clicked Quality
    private void selectQuality(ArrayList<HashMap<String, String>> qualityList, AdapterView<?> parent, View view, int position, long id) {
        // The request runs in the background, and its result is ignored. The activity closes
        // whether or not the server accepted the choice; closing returns to SettingsActivity,
        // whose onResume reloads the settings to show the new quality.
        new BackgroundRequest(this::finish).execute(getResources().getString(R.string.api_url) + "settings/?set=1&res_v3=" + qualityList.get(position).get("value")+ "&user_loggedsession=" + HomeActivity.sessionId);
    }

    @Override
    protected void attachBaseContext(Context ctx) {
        // Same density override as the other settings screens: super runs first so preferences can
        // be read, then screen_scale, or 240 dpi when unset, replaces densityDpi.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(ctx));
        Configuration updatedConfig = new Configuration(ctx.getResources().getConfiguration());
        SharedPreferences settings = getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE);
        int screenScale = settings.getInt("screen_scale", 240);
        updatedConfig.densityDpi = screenScale;
        applyOverrideConfiguration(updatedConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/" + getResources().getString(R.string.font))
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
        setContentView(R.layout.activity_settings_tv_res);
        qualityList = findViewById(R.id.listView);
        // Filled in doInBackground and handed to the adapter only in onPostExecute, after the
        // filling is done.
        final ArrayList<HashMap<String, String>> qualityArrayList;
        qualityArrayList = new ArrayList<>();
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] parametros) {
                XmlApiClient xmlApiClient = new XmlApiClient();
                // A blocking fetch on the worker thread; no session id is sent for the list
                // itself.
                String xmlQuality = xmlApiClient.fetchXml(getResources().getString(R.string.api_url) + "settings/quality_v3.php");
                Document doc = null;
                try {
                    // If parsing throws DOMException, doc stays null and the list stays empty; the
                    // adapter is still set and shows no rows.
                    doc = xmlApiClient.parseXml(xmlQuality);
                } catch (DOMException e) {
                }
                if ((doc != null)) {
                    NodeList nl = doc.getElementsByTagName("quality");
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<>();
                        Element e = (Element) nl.item(i);
                        // Each row keeps quality_value to send and quality_name to display.
                        map.put("value", xmlApiClient.getValue(e,"quality_value"));
                        map.put("public_name", xmlApiClient.getValue(e,"quality_name"));

                        qualityArrayList.add(map);

                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                SimpleItemAdapter adapter = new SimpleItemAdapter(getApplicationContext(), qualityArrayList);
                qualityList.setAdapter(adapter);
            }
        }.execute();
        // Set right away, but with no adapter yet there are no rows to click until the fetch
        // completes.
        qualityList.setOnItemClickListener((parent, view, position, id) -> selectQuality(qualityArrayList, parent, view, position, id));
    }
}
