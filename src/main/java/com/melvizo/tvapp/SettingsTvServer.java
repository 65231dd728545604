/*
 * Lists the TV servers fetched from the API and sends the one the user picks as the account's
 * server. The background task reads each isp element into a map of isp_id as value and isp_name as
 * public_name. onPostExecute shows the list through a SimpleItemAdapter, and a click hands its
 * position to selectServer, which builds the request.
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

// TV Server selector Settings Activity
public class SettingsTvServer extends Activity {

    ListView serverList;    // TV Servers list view

    // User clicked a server
    private void selectServer(ArrayList<HashMap<String, String>> serverList, AdapterView<?> parent, View view, int position, long id) {
        // Sent in the background with the result ignored. The screen closes even if the request
        // fails, and SettingsActivity then reloads to show what the server kept.
        new BackgroundRequest(this::finish).execute(getResources().getString(R.string.api_url) + "settings/?set=1&server_v3=" + serverList.get(position).get("value") + "&user_loggedsession=" + HomeActivity.sessionId);
    }

    @Override
    protected void attachBaseContext(Context ctx) {
        // Wraps for Calligraphy first, because getSharedPreferences needs the base context;
        // screen_scale, 240 dpi by default, then overrides the density.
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
        setContentView(R.layout.activity_settings_tv_server);
        serverList = findViewById(R.id.listView);
        // Written on the worker thread and given to the adapter only in onPostExecute, once the
        // loop has ended.
        final ArrayList<HashMap<String, String>> serverListArray;
        serverListArray = new ArrayList<>();
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] parametros) {
                XmlApiClient xmlApiClient = new XmlApiClient();
                String xmlServer = xmlApiClient.fetchXml(getResources().getString(R.string.api_url) + "settings/servers_v3.php");
                Document doc = null;
                try {
                    // A DOMException is swallowed and leaves doc null, so the screen shows an
                    // empty list instead of failing.
                    doc = xmlApiClient.parseXml(xmlServer);
                } catch (DOMException e) {
                }
                if ((doc != null)) {
                    // Each isp element becomes one row, in document order.
                    NodeList nl = doc.getElementsByTagName("isp");
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<>();
                        Element e = (Element) nl.item(i);
                        map.put("value", xmlApiClient.getValue(e,"isp_id"));
                        map.put("public_name", xmlApiClient.getValue(e,"isp_name"));
                        serverListArray.add(map);

                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                SimpleItemAdapter adapter = new SimpleItemAdapter(getApplicationContext(), serverListArray);
                serverList.setAdapter(adapter);
            }
        }.execute();
        // The listener is attached before any rows exist; clicks only become possible once
        // onPostExecute sets the adapter.
        serverList.setOnItemClickListener((parent, view, position, id) -> selectServer(serverListArray, parent, view, position, id));
    }
}
