/*
 * Shows a fullscreen sign-up form and submits its five fields to the XML API. button2Click reads
 * the inputs and passes them to registerUser, which hides any old error and starts a background
 * task. That task URL-encodes the values, posts them as a form and reads the result of each
 * register element in the reply. Back on the UI thread, a result of "ok" shows a success toast and
 * closes the screen; any other result appears in the error view. The views are bound in onCreate,
 * so registerUser must not run before it.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.uplay.v3.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RegisterActivity extends Activity {
    Button submitButton;
    EditText usernameInput, passwordInput, passwordConfirmInput, phoneInput, emailInput;
    TextView errorText;

    /**
     * URL-encodes one form value as UTF-8, so "a&b=c" becomes "a%26b%3Dc" and a space becomes "+".
     * Java always supports UTF-8, so the fallback to the raw value is not reached in practice.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return value;
        }
    }

    /**
     * The one-element array carries the parsed result from the background thread to onPostExecute,
     * because the anonymous task can only capture effectively final locals. It stays null when the
     * reply cannot be parsed or holds no register element.
     */
    private void registerUser(String username, String password, String passwordConfirm, String phone, String email) {
        errorText.setVisibility(View.GONE);
        final String[] result = new String[1];

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {

                // Every user value is encoded, so characters such as "&" or "=" in a password
                // cannot split or add form fields; the form goes in the request body, so no
                // address log records the password.
                String url = getResources().getString(R.string.api_xml_url) + "/new/user/register/";
                String form = "username=" + encodeParam(username) +
                    "&password="+encodeParam(password)+ "&passwordconfirm="+encodeParam(passwordConfirm) + "&phone="+encodeParam(phone)+"&email="+encodeParam(email);
                // Credentials and contact data are kept out of the log
                Log.e("xmlreg",getResources().getString(R.string.api_xml_url) + "/new/user/register/");
                XmlApiClient xmlApiClient = new XmlApiClient();
                String xml = xmlApiClient.postXml(url, form);

                // A DOMException while parsing leaves doc null, so no result is read and the error
                // branch runs.
                Document doc = null;
                try {
                    doc = xmlApiClient.parseXml(xml);
                } catch (DOMException e) {

                }

                if(doc != null) {
                    NodeList data = doc.getElementsByTagName("register");
                    // If the reply holds several register elements, the last one's result wins.
                    for (int i = 0; i < data.getLength(); i++) {
                        Element e = (Element) data.item(i);

                        result[0] = xmlApiClient.getValue(e, "result");
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                // Putting "ok" first keeps a null result from throwing, and a null result takes
                // the error branch like any other value that is not "ok".
                if("ok".equals(result[0])) {
                    Toast.makeText(getApplicationContext(), "SUCCESS", Toast.LENGTH_LONG).show();
                    finish();
                }else{
                    errorText.setText(result[0]);
                    errorText.setVisibility(View.VISIBLE);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Marks remote or keyboard focus on the submit button: accent background at full opacity when
     * focused, dark background at 60% opacity otherwise.
     */
    private void updateButtonFocus(View v, boolean isfocused) {
        if (isfocused) {
            submitButton.setBackgroundResource(R.color.accent_material_dark_1);
            submitButton.setAlpha(1f);
        } else {
            submitButton.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
            submitButton.setAlpha(0.6f);
        }
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is attached first so getSharedPreferences can read through it; the
        // stored screen_scale, 240 if never saved, then replaces the density for resource lookups
        // in this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        SharedPreferences preferences = getSharedPreferences("ihdfiveUserInfo", Activity.MODE_PRIVATE);
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        override.densityDpi = preferences.getInt("screen_scale", 240);
        applyOverrideConfiguration(override);
    }


    /**
     * Reads all five inputs at the moment of the click and hands them to registerUser.
     */
    public void button2Click(View view) {
        registerUser(usernameInput.getText().toString(), passwordInput.getText().toString(), passwordConfirmInput.getText().toString(), phoneInput.getText().toString()
                , emailInput.getText().toString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The font default is set before setContentView so the inflated views pick it up, and
        // requestWindowFeature must also come before setContentView or Android throws.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/" + getResources().getString(R.string.font))
                .setFontAttrId(R.attr.fontPath)
                .build());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_register);

        submitButton = findViewById(R.id.button2);
        usernameInput = findViewById(R.id.editText9);
        passwordInput = findViewById(R.id.editText10);
        passwordConfirmInput = findViewById(R.id.editText11);
        phoneInput = findViewById(R.id.editText12);
        emailInput = findViewById(R.id.editText13);
        errorText = findViewById(R.id.txtErr);

        submitButton.setOnFocusChangeListener((view, isfocused) -> updateButtonFocus(view, isfocused));
    }
}
