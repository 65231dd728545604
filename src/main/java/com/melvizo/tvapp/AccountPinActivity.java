/*
 * Changes the user's PIN. button2Click first requires the new and confirm fields to match, showing
 * "pass_not_match" if they differ, and otherwise calls changePin. changePin sends the old and new
 * codes with the session id under the api_xml_url base on a background task. The last "result"
 * from the reply's "changevipcode" elements decides the outcome: "ok" toasts "PIN Changed" and
 * finishes, and anything else is shown in the error text. attachBaseContext adds the font wrapper
 * and the stored screen density, and a focus listener dims the submit button when it loses focus.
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

public class AccountPinActivity extends Activity {

    EditText oldPinInput;
    EditText newPinInput;
    EditText confirmPinInput;
    TextView errorText;
    Button submitButton;

    private void changePin() {
        // This screen uses the api_xml_url base, not api_url as the payment screens do; both codes
        // go through Uri.encode so each stays a single parameter.
        final String url= getResources().getString(R.string.api_xml_url) + "new/user/vipcode/update/?user_loggedsession="+ HomeActivity.sessionId+"&oldcode="+ Uri.encode(oldPinInput.getText().toString()) +"&newcode="+ Uri.encode(newPinInput.getText().toString());
        // the query carries the session and both PINs, so only the endpoint is logged
        Log.e("xmlurl", url.substring(0, url.indexOf('?')));
        // A one-slot array bridging doInBackground and onPostExecute.
        final String[] results = new String[1];

        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                XmlApiClient client = new XmlApiClient();
                String xml = client.fetchXml(url);
                Document doc = null;
                try {
                    // A DOMException leaves doc null, so results[0] stays null.
                    doc = client.parseXml(xml);
                } catch (DOMException e) {
                }
                if (doc != null) {
                    NodeList data = doc.getElementsByTagName("changevipcode");
                    for (int k = 0; k < data.getLength(); k++) {
                        Map<String,String> datafrm =new HashMap<String,String>();
                        Element e = (Element) data.item(k);
                        // Each "changevipcode" element overwrites the slot, so the last one
                        // decides.
                        results[0]=client.getValue(e,"result");
                    }
                    }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // Null-safe compare; null or any other text takes the error branch and is shown as
                // it is.
                if ("ok".equals(results[0])) {
                    errorText.setVisibility(View.INVISIBLE);
                    Toast.makeText(getApplicationContext(), "PIN Changed", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    errorText.setText(results[0]);
                    errorText.setVisibility(View.VISIBLE);
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this);
    }



    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));

        Configuration overrideConfiguration = new Configuration(newBase.getResources().getConfiguration());
        // Density comes from "screen_scale", 240 when unset, and is applied before resources are
        // first used.
        overrideConfiguration.densityDpi = getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE).getInt("screen_scale", 240);
        applyOverrideConfiguration(overrideConfiguration);
    }

    public void button2Click(View v){
        // Hiding the error first clears a message from an earlier attempt before this one runs.
        errorText.setVisibility(View.INVISIBLE);
        // An exact string comparison, so two empty fields count as matching and are sent on; the
        // old PIN is not checked here.
        if ( newPinInput.getText().toString().equals(confirmPinInput.getText().toString())){
            changePin();
        }
        else{
            // The literal text is shown as it stands.
            errorText.setText("pass_not_match");
            errorText.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default font is set before setContentView so the inflated views use it.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/" + getResources().getString(R.string.font))
                .setFontAttrId(R.attr.fontPath)
                .build());
        setContentView(R.layout.activity_account_pin);
        oldPinInput = findViewById(R.id.txtPass1);
        newPinInput = findViewById(R.id.txtPass2);
        confirmPinInput = findViewById(R.id.txtPass3);
        errorText = findViewById(R.id.txtErr);
        submitButton = findViewById(R.id.button2);

        submitButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focused gives the accent background at full opacity; unfocused gives the dark
                // background at 60%.
                if (hasFocus) {
                    submitButton.setBackgroundResource(R.color.accent_material_dark_1);
                    submitButton.setAlpha((float) 1);
                } else {
                    submitButton.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
                    submitButton.setAlpha((float) 0.6);
                }
            }
        });

    }
}
