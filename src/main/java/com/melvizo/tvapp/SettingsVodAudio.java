/*
 * Offers a fixed choice of two audio languages and sends the picked one as the preferred VOD audio
 * language. The list is built in onCreate with no network call, and each entry's value doubles as
 * its shown name. selectAudio puts the session id and the value into the request.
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

// VOD Audio Preference Activity
public class SettingsVodAudio extends Activity {

    ListView audioList; // Audio tracks ListView

    // User clicked a language
    private void selectAudio(ArrayList<HashMap<String, String>> audioList, AdapterView<?> parent, View view, int position, long id) {
        // The value goes into the lang parameter without URL encoding; the two fixed values
        // contain only letters.
        String url = getResources().getString(R.string.api_url) + "settings/preflang/set/?user_loggedsession=" + HomeActivity.sessionId + "&lang=" + audioList.get(position).get("value");
        // The logged URL leaves out the session id.
        Log.e("xmlurl", getResources().getString(R.string.api_url) + "settings/preflang/set/?lang=" + audioList.get(position).get("value"));
        // Runs in the background, and its result is ignored before closing.
        new BackgroundRequest(this::finish).execute(url);
    }

    @Override
    protected void attachBaseContext(Context ctx) {
        // Same density override as the other settings screens: the base context first, then
        // screen_scale, or 240 dpi when unset.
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
        setContentView(R.layout.activity_settings_vod_audio);
        audioList = findViewById(R.id.listView);
        final ArrayList<HashMap<String, String>> audioListArray;
        audioListArray = new ArrayList<>();
        // Order here sets row order: position 0 is Thai and position 1 is Soundtrack, which
        // selectAudio looks up by position.
        HashMap<String, String> map1 = new HashMap<>();
        map1.put("value", "Thai");
        map1.put("public_name", "Thai");
        audioListArray.add(map1);
        HashMap<String, String> map2 = new HashMap<>();
        map2.put("value", "Soundtrack");
        map2.put("public_name", "Soundtrack");
        audioListArray.add(map2);
        SimpleItemAdapter adapter = new SimpleItemAdapter(getApplicationContext(), audioListArray);
        audioList.setAdapter(adapter);
        audioList.setOnItemClickListener((parent, view, position, id) -> selectAudio(audioListArray, parent, view, position, id));
    }
}
