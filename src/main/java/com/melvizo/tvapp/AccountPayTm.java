/*
 * Checks a payment code and then submits it. buttonClick runs checkStatus, which queries a status
 * endpoint with the code alone, shows "status:result" in green with the loader visible, and eight
 * seconds later calls submitPayment. submitPayment sends the code with the session id and reads
 * the "status" value from the reply. It then hides the loader and shows either a success line or a
 * red failure line in the same status text. Both requests run on background tasks, and each passes
 * its values to the main thread through one-slot arrays.
 */
package com.melvizo.tvapp;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.uplay.v3.R;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class AccountPayTm extends Activity {

    Button checkButton;
    EditText codeInput;
    TextView statusText;
    ProgressBar loader;

    private void checkStatus() {

        // The check sends no session id, only the code, encoded so "&" or spaces cannot split the
        // query.
        final String url = getResources().getString(R.string.api_url) + "user/payment/truemoney/check_status/?code=" + Uri.encode(codeInput.getText().toString());

        // the query carries the payment code, so only the endpoint is logged
        Log.e("xmlurl", url.substring(0, url.indexOf('?')));
        // Two one-slot arrays carry the values from the worker thread to onPostExecute, since
        // captured locals cannot be reassigned.
        final String[] results = new String[1];
        final String[] statuses = new String[1];

        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                XmlApiClient client = new XmlApiClient();
                String xml = client.fetchXml(url);
                Document doc = null;
                try {
                    doc = client.parseXml(xml);
                } catch (DOMException e) {
                }
                if (doc != null) {
                    NodeList data = doc.getElementsByTagName("data");
                    for (int k = 0; k < data.getLength(); k++) {
                        Map<String, String> datafrm = new HashMap<String, String>();
                        Element e = (Element) data.item(k);
                        results[0] = client.getValue(e, "result");
                        // Both values come from the same "data" element; with several, the last
                        // supplies both, and with none or a failed parse both stay null.
                        statuses[0] = client.getValue(e, "status");
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // The loader stays visible through the delay until submitPayment's reply hides it.
                loader.setVisibility(View.VISIBLE);
                statusText.setTextColor(Color.parseColor("#00CC33"));
                // Java string concatenation turns null into the text "null", so a failed check
                // shows "null:null".
                statusText.setText(statuses[0] + ":" + results[0]);
                statusText.setVisibility(View.VISIBLE);

                // The handler is created in onPostExecute on the main thread, so it posts to the
                // main looper and submitPayment starts from the main thread.
                final Handler handler = new Handler();
                // The 8000 ms delay leaves the check's text on screen for eight seconds; the
                // submit follows whatever the check returned, as nothing here branches on it.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        submitPayment();
                    }
                }, 8000);

            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }


    private void submitPayment() {

        final String url = getResources().getString(R.string.api_url) + "user/payment/truemoney/submit/?user_loggedsession=" + HomeActivity.sessionId + "&code=" + Uri.encode(codeInput.getText().toString());

        // the query carries the session and the code, so only the endpoint is logged
        Log.e("xmlurl", url.substring(0, url.indexOf('?')));
        final String[] results = new String[1];



        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                XmlApiClient client = new XmlApiClient();
                String xml = client.fetchXml(url);
                Document doc = null;
                try {
                    doc = client.parseXml(xml);
                } catch (DOMException e) {
                }
                if (doc != null) {
                    NodeList data = doc.getElementsByTagName("data");
                    for (int k = 0; k < data.getLength(); k++) {
                        Map<String, String> datafrm = new HashMap<String, String>();
                        Element e = (Element) data.item(k);
                        // This reply is judged by its "status" element, not by "result" as in
                        // checkStatus.
                        results[0] = client.getValue(e, "status");
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // Null-safe compare: a failed fetch or parse leaves null and shows the failure
                // line.
                if ("ok".equals(results[0])) {
                    loader.setVisibility(View.GONE);
                    // The text colour is not set here, so it keeps the green that checkStatus set.
                    statusText.setText("              "+results[0] + " :  Your Account has Been updated");
                } else {
                    loader.setVisibility(View.GONE);
                    // parseColor accepts a colour name such as "red"; checkStatus sets the colour
                    // back to green on the next check.
                    statusText.setTextColor(Color.parseColor("red"));
                    statusText.setText("              Sorry! : Your password cannot be used. ");
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }


    /**
     * The background follows focus, while alpha is 1 in both cases.
     */
    private void styleButtonFocus(View v, boolean hasFocus) {
        if (hasFocus)
            checkButton.setBackgroundResource(R.color.accent_material_dark_1);
        else {
            checkButton.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
        }
        checkButton.setAlpha(1);
    }

    public void buttonClick(View v) {
        checkStatus();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/" + getResources().getString(R.string.font))
                .setFontAttrId(R.attr.fontPath)
                .build());
        setContentView(R.layout.activity_account_pay_tm);
        statusText = findViewById(R.id.txtErr);
        codeInput = findViewById(R.id.editText1);
        checkButton = findViewById(R.id.button1);
        loader = findViewById(R.id.loader);
        // Hidden until a check's reply arrives.
        loader.setVisibility(View.GONE);

        checkButton.setOnFocusChangeListener((View v, boolean hasFocus) ->
                        styleButtonFocus(v, hasFocus)
        );


    }
}
