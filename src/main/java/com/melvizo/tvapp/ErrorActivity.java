/*
 * Shows an error panel pinned to the bottom of the screen, full width and only as tall as its
 * content, with three image buttons: close it, open the Wi-Fi settings, or relaunch the app.
 * attachBaseContext first applies the density saved under screen_scale. onCreate then builds the
 * window, looks up the buttons and hooks their focus listeners. Each button shows a focused
 * drawable while selected, so D-pad users can see where they are.
 */
package com.melvizo.tvapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.uplay.v3.R;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ErrorActivity extends Activity {

    ImageButton okButton, checkConnectionButton, restartAppButton;

    /**
     * The view argument is ignored; the image always goes on okButton, swapping between the
     * focused and plain back drawables.
     */
    private void updateOkFocusImage(View view, boolean focused) {
        okButton.setImageResource(focused ? R.drawable.err_back_focus : R.drawable.err_back);
    }

    private void updateCheckConnectionFocusImage(View view, boolean focused) {
        checkConnectionButton.setImageResource(focused ? R.drawable.err_settings_focus : R.drawable.err_settings);
    }

    private void updateRestartFocusImage(View view, boolean focused) {
        restartAppButton.setImageResource(focused ? R.drawable.err_reload_focus : R.drawable.err_reload);
    }

    private void setupFocusListeners() {
        // Each listener fires on both gaining and losing focus, so the plain image comes back when
        // focus moves on; the fields must already be set, which onCreate does first.
        okButton.setOnFocusChangeListener((v, hasFocus) -> updateOkFocusImage(v, hasFocus));
        checkConnectionButton.setOnFocusChangeListener((v, hasFocus) -> updateCheckConnectionFocusImage(v, hasFocus));
        restartAppButton.setOnFocusChangeListener((v, hasFocus) -> updateRestartFocusImage(v, hasFocus));
    }

    @Override
    protected void attachBaseContext(Context newBase) {

        // The base context is wrapped first because getSharedPreferences below goes through it and
        // has no base to use before this call.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));

        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        SharedPreferences sharedPref = getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE);

        // Falls back to 240 dpi when no scale has been stored yet; Android only accepts
        // applyOverrideConfiguration before the resources are first used, which is why it sits
        // here rather than in onCreate.
        override.densityDpi = sharedPref.getInt("screen_scale", 240);
        applyOverrideConfiguration(override);
    }

    /**
     * Opens the system Wi-Fi settings by explicit class name; only works where the
     * com.android.settings package exposes that activity, elsewhere the screen just closes.
     */
    public void btnErrCheckConnectionClick(View view) {
        Intent wifiSettingsIntent = new Intent(Intent.ACTION_MAIN);
        wifiSettingsIntent.setClassName("com.android.settings", "com.android.settings.wifi.WifiSettings");
        try {
            ErrorActivity.this.startActivity(wifiSettingsIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        finish();
    }

    public void btnErrOkClick(View view) {
        finish();
    }

    public void btnErrRestartAppClick(View view) {
        String mPackageName = getBaseContext().getPackageName();
        // getLaunchIntentForPackage answers null when the package has no launcher activity; then
        // nothing starts and the panel only closes.
        Intent launchIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(mPackageName);
        if (launchIntent != null) {
            // NEW_TASK with CLEAR_TASK empties the app's current task, so the launcher activity
            // starts fresh instead of returning to the screens already open.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(launchIntent);
        }
        ErrorActivity.this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/" + getResources().getString(R.string.font))
                .setFontAttrId(R.attr.fontPath)
                .build());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_error);

        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // Anchors the window to the bottom and clears the dim flag so the screen behind is not
        // darkened; setLayout below then stretches it to full width and content height.
        wlp.gravity = Gravity.BOTTOM;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        okButton = findViewById(R.id.btnErrOk);
        checkConnectionButton = findViewById(R.id.btnErrCheckConnection);
        restartAppButton = findViewById(R.id.btnErrRestartApp);

        setupFocusListeners();
    }
}
