package com.melvizo.tvapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.uplay.v3.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Phone account screen, the counterpart of OtherSetting's account panel: shows the username,
 * phone and email from user/summary and saves phone, email and an optional password change
 * through user/saveaccount with the same checks.
 */
public class AccountActivity extends AppCompatActivity {

    TextView nameText, errorText;
    EditText phoneField, emailField, oldPassField, newPassField, confirmPassField;
    Button submitButton;
    /**
     * Raw reply of the last save, written on the background thread and read in onPostExecute to
     * spot a failed session.
     */
    String lastXml;

    @Override
    protected void attachBaseContext(Context context) {
        // The Calligraphy wrapper goes on first, because getSharedPreferences needs the base
        // context that super sets up.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(context));
        SharedPreferences preferences = getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE);
        Configuration overrideConfiguration = new Configuration(context.getResources().getConfiguration());
        // Lays the screen out at the stored screen_scale density, or 240 dpi when none is stored.
        // The override has to be applied before anything reads this activity's resources.
        overrideConfiguration.densityDpi = preferences.getInt("screen_scale", 240);
        applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/" + getResources().getString(R.string.font))
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
        // The username is display-only: saveAccount never sends it.
        nameText = findViewById(R.id.editTextName);
        phoneField = findViewById(R.id.editTextPhone);
        emailField = findViewById(R.id.editTextEmail);
        oldPassField = findViewById(R.id.editOldPass);
        newPassField = findViewById(R.id.editNewPass);
        confirmPassField = findViewById(R.id.editConPass);
        submitButton = findViewById(R.id.btnSubmit);
        errorText = findViewById(R.id.txterr);

        // The fields fill in when the reply arrives, which overwrites anything typed before then.
        loadAccountInfo();
        submitButton.setOnClickListener((v) -> {
            submitAccountUpdate(v);
        });
    }

    private void loadAccountInfo() {
        // Filled on the background thread and read only in onPostExecute, which runs after
        // doInBackground has returned.
        final ArrayList<HashMap<String, String>> accountList = new ArrayList<>();

        // Runs on the thread-pool executor, so it does not queue behind other AsyncTasks.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                XmlApiClient apiClient = new XmlApiClient();
                String xml = apiClient.fetchXml(getResources().getString(R.string.api_url) + "user/summary/?" +
                        "user_loggedsession=" + HomeActivity.sessionId);
                Log.e("XML", xml);
                Document doc = null;
                // A failed parse is swallowed and leaves doc null, so the screen keeps its empty
                // fields.
                try {
                    doc = apiClient.parseXml(xml);
                } catch (DOMException e) {
                }

                if (doc != null) {
                    // Builds one map per <packages> element, but only the first one is shown.
                    NodeList nl = doc.getElementsByTagName("packages");
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("username", apiClient.getValue(e, "username"));
                        map.put("phone", apiClient.getValue(e, "phone"));
                        map.put("email", apiClient.getValue(e, "email"));
                        accountList.add(map);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // No data, from a failed fetch, a failed parse or no <packages>, leaves the fields
                // as the layout set them.
                if (accountList.isEmpty()) return;
                // The "" + prefix turns a null value into the text "null" instead of throwing.
                nameText.setText("" + accountList.get(0).get("username"));
                phoneField.setText("" + accountList.get(0).get("phone"));
                emailField.setText("" + accountList.get(0).get("email"));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * The same checks as OtherSetting's account panel: all three password fields empty saves phone
     * and email only; all three filled saves when the new password matches its confirmation;
     * anything in between marks the offending field.
     */
    private void submitAccountUpdate(View v) {
        // Clears the last save message before the new checks run.
        errorText.setText("");
        String phoneTxt = phoneField.getText().toString();
        String emailTxt = emailField.getText().toString();
        String oldPassTxt = oldPassField.getText().toString();
        String newPassTxt = newPassField.getText().toString();
        String conPassTxt = confirmPassField.getText().toString();
        // These branches cover all eight filled/empty combinations of the three password fields.
        // Every submit therefore either saves or marks at least one field.
        if (!oldPassTxt.equals("") && !newPassTxt.equals("") && !conPassTxt.equals("")) {
            if (!newPassTxt.equals(conPassTxt)) {
                // Marks the field only; nothing is sent.
                confirmPassField.setError("Password is not match ");
            } else {
                saveAccount(phoneTxt, emailTxt, oldPassTxt, newPassTxt, conPassTxt);
            }
        } else if (oldPassTxt.equals("") && newPassTxt.equals("") && conPassTxt.equals("")) {
            // The empty passwords still go out as empty old_pass, new_pass and new_pass_confirm
            // values.
            saveAccount(phoneTxt, emailTxt, oldPassTxt, newPassTxt, conPassTxt);
        } else if (!newPassTxt.equals("") && conPassTxt.equals("")) {
            confirmPassField.setError("Password is empty");
        } else if (newPassTxt.equals("") && !conPassTxt.equals("")) {
            newPassField.setError("Password is empty");
        } else if (!oldPassTxt.equals("") && newPassTxt.equals("") && conPassTxt.equals("")) {
            newPassField.setError("Password is empty");
            confirmPassField.setError("Password is empty");
        } else if (oldPassTxt.equals("") && !newPassTxt.equals("") && !conPassTxt.equals("")) {
            oldPassField.setError("Password is not match ");
        }
    }

    private void saveAccount(final String phone, final String email, final String oldPass, final String newPass, final String conPass) {
        final ArrayList<HashMap<String, String>> resultList = new ArrayList<>();
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                XmlApiClient apiClient = new XmlApiClient();
                // Each user value goes through Uri.encode, so an & or = in it cannot split the
                // query. The session id is added as it stands.
                String xmlurl = getResources().getString(R.string.api_url) + "user/saveaccount/?" +
                        "user_loggedsession=" + HomeActivity.sessionId + "&phone=" + Uri.encode(phone) + "&email="
                        + Uri.encode(email) + "&old_pass=" + Uri.encode(oldPass) + "&new_pass=" + Uri.encode(newPass)
                        + "&new_pass_confirm=" + Uri.encode(conPass);
                lastXml = apiClient.fetchXml(xmlurl);
                Log.e("XML", lastXml);
                Document doc = null;
                try {
                    doc = apiClient.parseXml(lastXml);
                } catch (DOMException e) {
                }

                if (doc != null) {
                    NodeList nl = doc.getElementsByTagName("data");
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("result", apiClient.getValue(e, "result"));
                        map.put("message", apiClient.getValue(e, "message"));
                        resultList.add(map);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // A failed session answers with the bare text "session failed", which holds no
                // <data>, so it is checked before the result is read.
                if (lastXml.equals("session failed")) {
                    // The logout request runs in the background and nothing waits for it.
                    logout();
                    // HomeActivity.currentActivity serves as the context here. It is finished
                    // together with this screen, which leaves MainActivity on top.
                    Intent intent = new Intent(HomeActivity.currentActivity, MainActivity.class);
                    HomeActivity.currentActivity.startActivity(intent);
                    Toast.makeText(HomeActivity.currentActivity, "Session Fail ,Please Login Again", Toast.LENGTH_SHORT).show();
                    finish();
                    HomeActivity.currentActivity.finish();
                    return;
                }
                // With no <data>, result is "", which shows in red as " , ". A reply of success
                // and "Saved" shows as "success , Saved".
                String result = resultList.isEmpty() ? "" : resultList.get(0).get("result");
                String message = resultList.isEmpty() ? "" : resultList.get(0).get("message");
                errorText.setVisibility(View.VISIBLE);
                // Only the exact text "success" turns the message green.
                if (result.equals("success")) {
                    errorText.setTextColor(Color.parseColor("#35B640"));
                } else {
                    errorText.setTextColor(Color.parseColor("#EC2810"));
                }
                errorText.setText(result + " , " + message);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    private void logout() {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                XmlApiClient apiClient = new XmlApiClient();
                apiClient.fetchXml(getResources().getString(R.string.api_url) + "user/logout/?" +
                        "user_loggedsession=" + HomeActivity.sessionId);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }
}
