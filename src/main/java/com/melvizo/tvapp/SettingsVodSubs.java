/*
 * Offers a fixed choice of two subtitle languages and sends the picked one as the preferred VOD
 * subtitle language. The entries are built in onCreate without a network call, and value and
 * public_name are the same text. selectSub adds the session id and the chosen value to the
 * request.
 */
package com.melvizo.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.uplay.v3.R;

import java.util.ArrayList;
import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

// VOD Subtitles Preference Activity
public class SettingsVodSubs extends Activity {

    ListView subsList;  // VOD Subtitles list view

    // User clicked a language
    private void selectSub(ArrayList<HashMap<String, String>> subsList, AdapterView<?> parent, View view, int position, long id) {
        // The value is put into the lang parameter as stored; both fixed values are plain letters.
        String url = getResources().getString(R.string.api_url) + "settings/prefsub/set/?user_loggedsession=" + HomeActivity.sessionId + "&lang=" + subsList.get(position).get("value");
        // The logged URL omits the session id.
        Log.e("xmlurl", getResources().getString(R.string.api_url) + "settings/prefsub/set/?lang=" + subsList.get(position).get("value"));
        // Runs in the background, and its result is ignored before closing.
        new BackgroundRequest(this::finish).execute(url);
    }

    @Override
    protected void attachBaseContext(Context ctx) {
        // Base context first so the preferences can be read, then screen_scale, 240 dpi by
        // default, replaces the density.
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
        // Reuses the audio screen's layout, which supplies the listView id looked up next.
        setContentView(R.layout.activity_settings_vod_audio);
        subsList = findViewById(R.id.listView);
        final ArrayList<HashMap<String, String>> subsListArray;
        subsListArray = new ArrayList<>();
        // Position 0 is Thai and position 1 is English; selectSub reads the value by the clicked
        // position.
        HashMap<String, String> map1 = new HashMap<>();
        map1.put("value", "Thai");
        map1.put("public_name", "Thai");
        subsListArray.add(map1);
        HashMap<String, String> map2 = new HashMap<>();
        map2.put("value", "English");
        map2.put("public_name", "English");
        subsListArray.add(map2);
        SimpleItemAdapter adapter = new SimpleItemAdapter(getApplicationContext(), subsListArray);
        subsList.setAdapter(adapter);
        subsList.setOnItemClickListener((parent, view, position, id) -> selectSub(subsListArray, parent, view, position, id));
    }
}
