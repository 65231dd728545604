/*
 * Takes a PIN typed on the number keys and checks it with the server. onKeyDown turns keys 0 to 9
 * into digits appended to the text field; button2Click sends that text with HomeActivity.sessionId
 * from a background task that reads pinresult from the reply. Back on the UI thread, a result of
 * "1" sets HomeActivity's private mode and refresh flag and closes the screen; anything else shows
 * the error text and clears the field.
 */
package com.melvizo.tvapp;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.uplay.v3.R;

import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class PinActivity extends Activity {

    Button submitButton;
    TextView errorText;
    EditText pinEditText;


    private void verifyPin(final String pin){
        // A one-element array lets the anonymous task write the result in doInBackground and read
        // it in onPostExecute, which AsyncTask runs after the background step.
        final String[] result = new String[1];
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                XmlApiClient apiClient = new XmlApiClient();
                String verifyPinResponseXml = apiClient.fetchXml(getResources().getString(R.string.api_url) + "user/pin/?pin=" + pin + "&user_loggedsession=" + HomeActivity.sessionId);
                Document doc = null;
                try {
                    // A DOMException leaves doc null, skipping the loop so the result stays null
                    // and the error path runs.
                    doc = apiClient.parseXml(verifyPinResponseXml);
                } catch (DOMException e) {
                }

                if(doc!=null){
                    NodeList nl = doc.getElementsByTagName("userpin");
                    // Each userpin element overwrites result[0], so with several the last one
                    // wins; with none it stays null.
                    for(int k = 0; k < nl.getLength(); k++){
                        HashMap<String,String> map = new HashMap<>();
                        Element e = (Element)nl.item(k);
                        result[0] = apiClient.getValue(e, "pinresult");
                    }
                }
                return null;
            }
            @Override
            protected void onPostExecute(Object result2){
                super.onPostExecute(result2);
                // Only the exact string "1" passes; null or any other value counts as a wrong PIN.
                if("1".equals(result[0])){
                    errorText.setVisibility(View.INVISIBLE);
                    String from = getIntent().getStringExtra("from");
                    // A "from" extra of "tv" gives "maybetv", any other value "maybe"; both static
                    // fields are set before finish() closes the screen.
                    HomeActivity.privateMode = from.equals("tv")?"maybetv":"maybe";
                    HomeActivity.needsNavRefresh = true;
                    finish();
                }else {
                    errorText.setVisibility(View.VISIBLE);
                    pinEditText.setText("");
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * The view argument is ignored and submitButton is styled directly: full opacity on the accent
     * color when focused, 0.6 alpha on the dark background otherwise.
     */
    private void updateButtonFocus(View view, boolean hasFocus) {
        if (hasFocus) {
            submitButton.setBackgroundResource(R.color.accent_material_dark_1);
            submitButton.setAlpha((float) 1);
        } else {
            submitButton.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
            submitButton.setAlpha((float) 0.6);
        }
    }

    /**
     * Both branches append; once the field already holds three or more characters the error text
     * is also hidden, so after a failed try clears the field, the fourth digit typed removes the
     * message.
     */
    private void appendDigit (String digit) {
        if (pinEditText.getText().toString().length()<3) {
            pinEditText.setText(pinEditText.getText().toString() + digit);
        }
        else {
            errorText.setVisibility(View.INVISIBLE);
            pinEditText.setText(pinEditText.getText().toString() + digit);

        }
    }

    public void asddsaClick(View view){

    }

    public void button2Click(View view){
        errorText.setVisibility(View.INVISIBLE);
        // The text is sent as typed, with no length check, so an empty field is sent as well.
        String pin = pinEditText.getText().toString();
        verifyPin(pin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/"+ getResources().getString(R.string.font))
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
        setContentView(R.layout.activity_pin);
        submitButton = findViewById(R.id.button2);
        errorText = findViewById(R.id.textView44);
        pinEditText = findViewById(R.id.editText);
        submitButton.setOnFocusChangeListener((view, hasFocus) -> updateButtonFocus(view, hasFocus));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only KEYCODE_0 to KEYCODE_9 are consumed and return true; any other key, numeric keypad
        // codes included, goes to the superclass so back and navigation keys keep working.
        String digit;
        if (keyCode == KeyEvent.KEYCODE_1) {
            digit = "1";
        }
        else if (keyCode == KeyEvent.KEYCODE_2) {
            digit = "2";
        }
        else if (keyCode == KeyEvent.KEYCODE_3) {
            digit = "3";
        }
        else if (keyCode == KeyEvent.KEYCODE_4) {
            digit = "4";
        }
        else if (keyCode == KeyEvent.KEYCODE_5) {
            digit = "5";
        }
        else if (keyCode == KeyEvent.KEYCODE_6) {
            digit = "6";
        }
        else if (keyCode == KeyEvent.KEYCODE_7) {
            digit = "7";
        }
        else if (keyCode == KeyEvent.KEYCODE_8) {
            digit = "8";
        }
        else if (keyCode == KeyEvent.KEYCODE_9) {
            digit = "9";
        }
        else if (keyCode == KeyEvent.KEYCODE_0) {
            digit = "0";
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
        appendDigit(digit);
        return true;
    }

}
