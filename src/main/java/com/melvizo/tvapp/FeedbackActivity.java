/*
 * Collects a sender and a message, appends app and device details, and posts the result to the
 * feedback endpoint of the configured API from a background task. The send button stays disabled
 * for the request's duration. An empty reply re-enables it with a retry toast; any other reply
 * thanks the user and closes the screen. The info text is filled from HomeActivity.contactInfo, so
 * that static must already be set when this screen opens.
 */
package com.melvizo.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.uplay.v3.R;

import java.net.URLEncoder;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class FeedbackActivity extends Activity {

    Button sendButton;
    EditText senderField, messageField;
    TextView infoText;

    /**
     * Focused: accent background at full opacity; unfocused: dark background at 60% opacity, so
     * the remote's selection stands out.
     */
    private void updateSendFocus(View view, boolean focused) {
        if (focused) {
            sendButton.setBackgroundResource(R.color.accent_material_dark_1);
            sendButton.setAlpha(1.f);
        } else {
            sendButton.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
            sendButton.setAlpha(.6f);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {

        // Wrapping comes first since getSharedPreferences below needs the base context; 240 dpi is
        // used when IntroActivity has stored no scale.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));

        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        SharedPreferences sharedPref = getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE);

        override.densityDpi = sharedPref.getInt("screen_scale", 240);
        applyOverrideConfiguration(override);
    }

    /**
     * Disabled first so repeated presses cannot send the same feedback twice; it is enabled again
     * only when the request fails, as the screen finishes after a sent one.
     */
    public void button2Click(View view) {
        sendButton.setEnabled(false);

        String sender = senderField.getText().toString();
        String message = messageField.getText().toString();

        String os_v = System.getProperty("os.version");
        String sdk = Build.VERSION.SDK;
        String device = Build.DEVICE;
        String model = Build.MODEL;
        String product = Build.PRODUCT;
        // Builds a report of app version, app path, OS, SDK and device fields, then the message;
        // the report is sent as msg.
        String appdata = "appversion: " + MainActivity.appVersion + System.getProperty("line.separator");
        appdata += "appsubversion: " + MainActivity.publicAppPath + System.getProperty("line.separator");
        appdata += os_v + System.getProperty("line.separator");
        appdata += sdk + System.getProperty("line.separator");
        appdata += device + System.getProperty("line.separator");
        appdata += model + System.getProperty("line.separator");
        appdata += product + System.getProperty("line.separator");
        appdata += System.getProperty("line.separator");
        appdata += "------------------------------------" + System.getProperty("line.separator");
        appdata += System.getProperty("line.separator");
        appdata += "MESSAGE:" + System.getProperty("line.separator");
        appdata += message + System.getProperty("line.separator");
        // The whole report is URL-encoded once here, on the UI thread; the sender is encoded
        // separately when the URL is built in the background.
        String msg = URLEncoder.encode(appdata);

        // The activity is passed as the task parameter, but doInBackground ignores p1 and uses the
        // values captured from the enclosing method.
        new AsyncTask() {
            protected Object doInBackground(Object[] p1) {
                XmlApiClient xmlClient = new XmlApiClient();

                String xmlApi = getResources().getString(R.string.api_url) + "feedback/?from=" + URLEncoder.encode(sender) + "&msg=" + msg;

                return xmlClient.fetchXml(xmlApi);
            }

            // Runs on the UI thread; thanks the user and finishes once the server has answered.
            protected void onPostExecute(Object response) {
                super.onPostExecute(response);
                // Only the empty string counts as failure; any other reply, null included, takes
                // the thank-you path.
                if ("".equals(response)) {
                    // nothing came back: keep the message for another try
                    sendButton.setEnabled(true);
                    Toast.makeText(getApplicationContext(), "Feedback not sent, please try again", Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(getApplicationContext(), "Thank you for your feedback", Toast.LENGTH_LONG).show();
                FeedbackActivity.this.finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, FeedbackActivity.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/" + getResources().getString(R.string.font))
                .setFontAttrId(R.attr.fontPath)
                .build());
        setContentView(R.layout.activity_feedback);

        sendButton = findViewById(R.id.button13);
        senderField = findViewById(R.id.editText4);
        messageField = findViewById(R.id.edit_texto);
        infoText = findViewById(R.id.textView57);

        sendButton.setOnFocusChangeListener((v, hasFocus) -> updateSendFocus(v, hasFocus));

        // Shows the contact information from login with each "|" turned into a line break.
        infoText.setText(HomeActivity.contactInfo.replace("|", System.getProperty("line.separator")));
    }
}
