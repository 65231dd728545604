/*
 * Shows the text from the msg extra with a ten-second countdown that the user can cancel. Cancel
 * stops the timer, clears HomeActivity.playbackStarted and closes the alert. If the countdown runs
 * out, the server session is cleared, auto-login is switched off in preferences, the Home screen
 * is finished and MainActivity is started. Back is ignored, so only those two paths close the
 * alert.
 */
package com.melvizo.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.uplay.v3.R;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LoggedAlert extends Activity {

    TextView messageText, countdownText;
    Button cancelButton;

    /**
     * Null until onCreate starts the timer; btnCancelClick relies on it having been set.
     */
    CountDownTimer countdownTimer = null;

    private void updateCancelFocus(View view, boolean focused) {
        if (focused) {
            cancelButton.setBackgroundResource(R.color.accent_material_dark_1);
            cancelButton.setAlpha(1.f);
        } else {
            cancelButton.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
            cancelButton.setAlpha(.6f);
        }
    }

    private void clearSession() {
        // The reply is fetched and discarded, and onPostExecute does nothing further.
        new AsyncTask() {
            protected Object doInBackground(Object[] p1) {
                XmlApiClient xmlClient = new XmlApiClient();

                String xmlApi = getResources().getString(R.string.api_url) + "/user/clearsession/?user_loggedsession=" + HomeActivity.sessionId;
                xmlClient.fetchXml(xmlApi);

                return null;
            }

            protected void onPostExecute(Object aVoid) {
                super.onPostExecute(aVoid);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, LoggedAlert.this);
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    protected void attachBaseContext(Context newBase) {

        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));

        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        SharedPreferences sharedPref = getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE);

        override.densityDpi = sharedPref.getInt("screen_scale", 240);
        applyOverrideConfiguration(override);
    }

    public void btnCancelClick(View v) {
        HomeActivity.playbackStarted = false;
        countdownTimer.cancel();
        LoggedAlert.this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/" + getResources().getString(R.string.font))
                .setFontAttrId(R.attr.fontPath)
                .build());
        setContentView(R.layout.activity_logged_alert);

        countdownText = findViewById(R.id.mTextField);
        messageText = findViewById(R.id.textView61);
        cancelButton = findViewById(R.id.btncancel);

        // The pipe is escaped because split takes a regex; for example, "A|Hello" puts "Hello" on
        // screen. The extra must contain at least one "|" for index 1 to exist.
        String splitted[] = getIntent().getStringExtra("msg").split("\\|");

        messageText.setText(splitted[1]);

        cancelButton.setOnFocusChangeListener((v, hasFocus) -> updateCancelFocus(v, hasFocus));
        cancelButton.requestFocus();

        // Runs 10 s in total with one tick per second; each tick shows whole seconds left, rounded
        // down, so 9500 ms shows 9.
        countdownTimer = new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) {
                countdownText.setText(String.valueOf(millisUntilFinished/1000));
            }

            public void onFinish() {
                HomeActivity.playbackStarted = false;
                clearSession();
                SharedPreferences sharedPref = getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = sharedPref.edit();
                // Saved with commit, synchronously, so the flag is in place before MainActivity
                // starts and can read it.
                editor.putString("noautologin", "yes");
                editor.commit();
                // Finishes the screen held in HomeActivity.currentActivity before MainActivity is
                // opened, so Home is not left open beneath it.
                HomeActivity.currentActivity.finish();
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                LoggedAlert.this.finish();
            }
        }.start();
    }
}
