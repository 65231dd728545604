/*
 * Shows the reseller contact for the logged-in session. onCreate sets up a full-screen, untitled
 * window and starts loadResellerContact. That method fetches the reseller_info XML for
 * HomeActivity.sessionId on a background thread, keeps the agent contact in a field, and
 * onPostExecute puts that text on screen. onStart resizes the window to full width and content
 * height each time the activity becomes visible.
 */
package com.melvizo.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.uplay.v3.R;


import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class HelpActivity extends Activity {

    TextView resellerContactView;

    /**
     * Written on the background thread and read in onPostExecute, where AsyncTask makes the write
     * visible; it stays null when no agent element is found, leaving the text view empty.
     */
    String resellerContact;

    public void loadResellerContact() {

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                XmlApiClient xmlClient = new XmlApiClient();
                String xmlApi = getResources().getString(R.string.api_url) + "user/reseller_info/?user_loggedsession=" + HomeActivity.sessionId;

                String xmlString = xmlClient.fetchXml(xmlApi);

                // fetchXml answers "" rather than null on failure, so Log.e always gets a message.
                Log.e("XML", xmlString);

                Document doc = null;

                try {
                    doc = xmlClient.parseXml(xmlString);
                } catch (DOMException e) {
                    doc = null;
                }

                if (doc != null) {
                    NodeList list = doc.getElementsByTagName("agent");

                    int i = 0;
                    // Each agent element overwrites resellerContact, so with several agents only
                    // the last one's contact is shown.
                    while (i < list.getLength()) {
                        Node node = list.item(i);
                        Element e = (Element) node;
                        resellerContact = xmlClient.getValue(e, "contact");
                        i++;
                    }
                }

                return null;
            }

            protected void onPostExecute(Object aVoid) {
                super.onPostExecute(aVoid);
                resellerContactView.setText(resellerContact);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HelpActivity.this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is set before getSharedPreferences is called; 240 dpi applies when no
        // scale was saved.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));

        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        SharedPreferences sharedPref = getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE);

        override.densityDpi = sharedPref.getInt("screen_scale", 240);
        applyOverrideConfiguration(override);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_help);

        resellerContactView = findViewById(R.id.resellercontact);

        loadResellerContact();
    }

    @Override
    public void onStart() {
        super.onStart();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Copies the current attributes before changing the size, so the full-screen flag set in
        // onCreate is kept.
        layoutParams.copyFrom(getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(layoutParams);
    }
}
