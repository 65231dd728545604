/*
 * Lets the user redeem a coupon code. onCreate sets up the font and views and reveals the coupon
 * image when the launching intent's "mode" extra is "c". button2Click calls submitCoupon, which in
 * that mode sends the code with the session id on a background task and keeps the last "result"
 * from the reply's "data" elements. On "ok" it toasts and finishes; otherwise it shows the result
 * in the error text. attachBaseContext adds the font wrapper and the stored screen density.
 */
package com.melvizo.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.uplay.v3.R;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AccountPayCoupons extends Activity {

    Button submitButton;
    EditText codeInput;
    TextView errorText;
    ImageView couponImage;


    private void submitCoupon() {
        // Only mode "c" submits; a launch without the "mode" extra throws here, because equals is
        // called on the null that getStringExtra returns.
        if ( getIntent().getStringExtra("mode").equals("c")) {
            // The code goes through Uri.encode, so spaces or "&" in it stay inside the one
            // parameter.
            final String url = getResources().getString(R.string.api_url) + "user/payment/coupon/submit/?user_loggedsession=" + HomeActivity.sessionId + "&code=" + Uri.encode(codeInput.getText().toString());
            // the query carries the session and the code, so only the endpoint is logged
            Log.e("xmlurl", url.substring(0, url.indexOf('?')));
            // A one-slot array shared by doInBackground and onPostExecute, since the inner class
            // cannot reassign a captured local.
            final String[] results = new String[1];

            AsyncTask task = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    XmlApiClient client = new XmlApiClient();
                    String xml = client.fetchXml(url);
                    Document doc = null;
                    try {
                        // A DOMException leaves doc null, so results[0] stays null and the error
                        // branch runs.
                        doc = client.parseXml(xml);
                    } catch (DOMException e) {
                    }
                    if (doc != null) {
                        NodeList data = doc.getElementsByTagName("data");
                        for (int k = 0; k < data.getLength(); k++) {
                            Map<String, String> datafrm = new HashMap<String, String>();
                            Element e = (Element) data.item(k);
                            // Each "data" element overwrites the slot, so the last one decides the
                            // outcome.
                            results[0] = client.getValue(e, "result");
                           
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    // Null-safe comparison; any other reply, null included, goes to the error
                    // text.
                    if ("ok".equals(results[0])) {
                        errorText.setVisibility(View.INVISIBLE);
                        Toast.makeText(getApplicationContext(), "Your Account has Been updated", Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        errorText.setText(results[0]);
                        errorText.setVisibility(View.VISIBLE);
                    }
                }
            };
            // Runs on the thread pool rather than the serial default executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        }
    }

    /**
     * An unfocused button is dimmed to 60% opacity and restored to full when it gains focus.
     */
    private void styleButtonFocus(View v, boolean hasFocus) {
        if (hasFocus) {
            submitButton.setBackgroundResource(R.color.accent_material_dark_1);
            submitButton.setAlpha(1);
        } else {
            submitButton.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
            submitButton.setAlpha(0.6f);
        }
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));

        Configuration overrideConfiguration = new Configuration(newBase.getResources().getConfiguration());
        // Density comes from the "screen_scale" preference, 240 when unset, and must be set before
        // resources are first used.
        overrideConfiguration.densityDpi = getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE).getInt("screen_scale", 240);
        applyOverrideConfiguration(overrideConfiguration);
    }

    public void button2Click(View v) {
        submitCoupon();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default font is set before setContentView so the inflated views use it.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/" + getResources().getString(R.string.font))
                .setFontAttrId(R.attr.fontPath)
                .build());
        setContentView(R.layout.activity_account_pay_coupons);
        couponImage = findViewById(R.id.img2);
        errorText = findViewById(R.id.txtErr);
        submitButton = findViewById(R.id.button2);
        codeInput = findViewById(R.id.editText5);

        submitButton.setOnFocusChangeListener((View v, boolean hasFocus) -> 
                        styleButtonFocus(v, hasFocus)
        );
        // The same mode check as submitCoupon, and it throws the same way when the extra is
        // absent.
        if ( getIntent().getStringExtra("mode").equals("c"))
                couponImage.setVisibility(View.VISIBLE);
    }

}
