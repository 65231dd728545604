/*
 * Sends a user id and a contact value to the reset-password endpoint and reports the outcome.
 * button2Click reads both fields and hands them to resetPassword. resetPassword hides any previous
 * error, then fetches and parses the XML reply on a background thread and keeps its "result"
 * value. Back on the UI thread, a result of exactly "ok" shows a toast and closes the screen;
 * anything else goes into the error text.
 */
package com.melvizo.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.uplay.v3.R;


import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ForgetPassActivity extends Activity {

    EditText userIdField, contactField;
    Button submitButton;
    TextView errorText;

    private void resetPassword(final String userId, final String contact) {
        // Hidden at the start of each attempt so a message from an earlier try does not linger
        // while the new request runs.
        errorText.setVisibility(View.GONE);
        // A final one-element array lets the anonymous task write the value in doInBackground and
        // read it in onPostExecute; a plain local could not be reassigned from inside it.
        final String[] result = new String[1]; // Holds the server's result for onPostExecute

        new AsyncTask() {

            protected Object doInBackground(Object[] p1) {
                XmlApiClient xmlClient = new XmlApiClient();

                String xmlApi = getResources().getString(R.string.api_xml_url)
                        + "/new/user/resetpass/?appversion=" + MainActivity.appVersion
                        + "&userid=" + userId
                        + "&contact=" + contact;

                Log.e("xmlreg", xmlApi);

                String xmlString = xmlClient.fetchXml(xmlApi);
                Document doc = null;

                // A parse failure leaves doc null, so result stays null.
                try {
                    doc = xmlClient.parseXml(xmlString);
                } catch (DOMException e) {
                    doc = null;
                }

                if (doc != null) {
                    NodeList list = doc.getElementsByTagName("resetpass");

                    // When the reply holds several resetpass elements, each overwrites result[0],
                    // so the last one's value is used.
                    for (int i = 0; i < list.getLength(); i++) {
                        Node node = list.item(i);
                        Element e = (Element) node;
                        result[0] = xmlClient.getValue(e, "result");
                    }
                }
                return null;
            }

            protected void onPostExecute(Object aVoid) {
                super.onPostExecute(aVoid);

                // The comparison is case-sensitive and null-safe: "OK" or a missing result both
                // fall into the error branch.
                if ("ok".equals(result[0])) {
                    Toast.makeText(getApplicationContext(), "SUCCESS", Toast.LENGTH_LONG).show();
                    ForgetPassActivity.this.finish();
                } else {
                    // With no result, result[0] is null and the TextView shows an empty error
                    // line.
                    errorText.setText(result[0]);
                    errorText.setVisibility(View.VISIBLE);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ForgetPassActivity.this);
    }

    /**
     * Swaps between two accent colours and drops to 60% opacity when focus leaves, marking the
     * selected button for D-pad users.
     */
    private void updateSubmitFocus(View view, boolean focused) {
        if (focused) {
            submitButton.setBackgroundResource(R.color.accent_material_dark_1);
            submitButton.setAlpha(1.f);
        } else {
            submitButton.setBackgroundResource(R.color.accent_material_dark_2);
            submitButton.setAlpha(.6f);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {

        // Same density setup as the other screens: base context first, then screen_scale,
        // defaulting to 240 dpi.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));

        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        SharedPreferences sharedPref = getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE);

        override.densityDpi = sharedPref.getInt("screen_scale", 240);
        applyOverrideConfiguration(override);
    }

    public void button2Click(View view) {
        String userId = userIdField.getText().toString();
        String contact = contactField.getText().toString();

        resetPassword(userId, contact);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/" + getResources().getString(R.string.font))
                .setFontAttrId(R.attr.fontPath)
                .build());
        setContentView(R.layout.activity_forget_pass);

        userIdField = findViewById(R.id.editText6);
        contactField = findViewById(R.id.editText7);
        submitButton = findViewById(R.id.button2);
        errorText = findViewById(R.id.txtErr);

        submitButton.setOnFocusChangeListener((v, hasFocus) -> updateSubmitFocus(v, hasFocus));
    }
}
