/*
 * Shows a menu of seven text views: six open another screen on click, and logout first asks for
 * confirmation. On confirmation a background task calls the server's user/logout endpoint with
 * HomeActivity.sessionId, and MainActivity starts at once with a cleared task stack rather than
 * waiting for the reply. attachBaseContext runs before onCreate, wrapping the context for
 * Calligraphy fonts and replacing the screen density with a stored value.
 */
package com.melvizo.tvapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.uplay.v3.R;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class OtherSetting_Phone extends AppCompatActivity {

    /**
     * Bound from the layout in onCreate and given their click handlers there; they stay null until
     * then.
     */
    TextView settingButton, accountButton, editPinButton,topUpButton,packagesButton,helpButton, logoutButton;

    /**
     * Fire-and-forget: the task runs on the shared thread pool, the fetched xml is never read, and
     * nothing is returned to the caller, so whether the server ended the session is not known
     * here.
     */
    private void logout() {

        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {

                XmlApiClient apiClient = new XmlApiClient();
                String xml = apiClient.fetchXml(getResources().getString(R.string.api_url) + "user/logout/?user_loggedsession=" + HomeActivity.sessionId);

                // The session id is left out of the log
                Log.e("callLogout", getResources().getString(R.string.api_url) + "user/logout/");

                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);

    }

    /**
     * The view argument is unused by this and the other openers; each pushes its screen on top of
     * this one, which stays on the back stack.
     */
    private void openAccount (View view) {
        startActivity(new Intent(this, AccountActivity.class));
    }


    private void openSettings (View view){
        startActivity(new Intent(this, SettingsActivity.class));
    }

    private void openEditPin (View view){
        startActivity(new Intent(this, AccountPinActivity.class));
    }


    private void openTopUp (View view){
        startActivity(new Intent(this, ActivityPay_phone.class));
    }

    private void openPackages (View view){
        startActivity(new Intent(this, ActivityPackage.class));
    }

    private void openHelp (View view){
        startActivity(new Intent(this, HelpActivity.class));
    }

    private void confirmLogout(View view) {

        String msg ="<font color='#ffffff'><b>LogOut</b><br><br>Do you really want to logout the app?</font>";

        Spanned message = Html.fromHtml(msg);
        String noText ="<font color='#ffffff'>" + getResources().getString(R.string.generic_no) + "</font>";
        Spanned no = Html.fromHtml(noText);
        String okText ="<font color='#ffffff'>" + getResources().getString(R.string.generic_ok) + "</font>";
        Spanned ok = Html.fromHtml(okText);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Passing toString() of the Spanned keeps only its text, with the br tags turned into line
        // breaks, while the button labels below stay Spanned and keep their white font color.
        builder.setMessage(message.toString());
        builder.setNegativeButton(no, null);
        builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // logout() only queues the request and returns, so MainActivity starts without
                // waiting; CLEAR_TOP with NEW_TASK removes any activities above an existing
                // MainActivity in its task.
                logout();
                Intent intent = new Intent(OtherSetting_Phone.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // getButton only returns the buttons once show() has built the dialog, so these lookups
        // must stay after it.
        final Button noButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        final Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

        noButton.setBackgroundColor(Color.parseColor("#333333"));
        noButton.setFocusable(true);

        okButton.setBackgroundColor(Color.parseColor("#333333"));
        okButton.setFocusable(true);

        // Each listener switches its button between the accent color when focused and the flat
        // background otherwise, so remote or d-pad navigation shows the selected choice.
        noButton.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus){
                noButton.setBackgroundResource(R.color.accent_material_dark_1);
            }else{
                noButton.setBackgroundColor(Color.parseColor("#333333"));
            }
        });

        okButton.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus){
                okButton.setBackgroundResource(R.color.accent_material_dark_1);
            }else{
                okButton.setBackgroundColor(Color.parseColor("#333333"));
            }
        });

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(base));

        // The copy starts from the base configuration, so only densityDpi differs;
        // applyOverrideConfiguration must run before the activity first uses its resources.
        Configuration overrideConfiguration = new Configuration(base.getResources().getConfiguration());

        SharedPreferences set = getSharedPreferences("ihdfiveUserInfo", MODE_PRIVATE);
        // Falls back to 240 when "screen_scale" was never saved; a stored 320, for example, makes
        // dp sizes and density-qualified resources resolve as on a 320 dpi screen.
        int dpi = set.getInt("screen_scale", 240);
        overrideConfiguration.densityDpi =  dpi;
        applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_othersetting_phone);

        accountButton = findViewById(R.id.btnAccount);
        settingButton = findViewById(R.id.btnSetting);
        editPinButton = findViewById(R.id.btnEditPin);
        topUpButton = findViewById(R.id.btnTopUp);
        packagesButton = findViewById(R.id.btnPackages);
        helpButton = findViewById(R.id.btnHelp);
        logoutButton = findViewById(R.id.btnLogout);

        // Sets the process-wide Calligraphy default font, an asset under fonts/ named by the font
        // string resource.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/" + getResources().getString(R.string.font))
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        accountButton.setOnClickListener(view -> openAccount(view));

        settingButton.setOnClickListener(view -> openSettings(view));

        editPinButton.setOnClickListener(view -> openEditPin(view));

        topUpButton.setOnClickListener(view -> openTopUp(view));

        packagesButton.setOnClickListener(view -> openPackages(view));

        helpButton.setOnClickListener(view -> openHelp(view));

        // Logout goes through the dialog, so nothing is sent to the server until the user
        // confirms.
        logoutButton.setOnClickListener(view -> confirmLogout(view));


    }


}
