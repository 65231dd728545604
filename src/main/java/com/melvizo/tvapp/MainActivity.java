/*
 * Runs the app's entry screen, which covers permissions, the update check, the background video,
 * the language toggle and login. onCreate starts two background fetches of the same version XML:
 * one decides between an update prompt and the login form, and the other picks a looping
 * background video. Login posts the typed credentials and parses the returned user XML. On success
 * it copies the session and profile values into static HomeActivity fields, saves the credentials
 * in the "ihdfiveUserInfo" preferences and opens HomeActivity. That same preferences file also
 * holds the chosen language and a screen density override, which attachBaseContext applies before
 * any view exists. The autoLoginEnabled flag, set by restoreCredentials during onCreate, later
 * steers the update check's result handler between logging in directly and showing the form.
 */
package com.melvizo.tvapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.uplay.v3.R;

import lib.startup.core.app.init.Initializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Buttons in the layout reach the public methods that take a View. Each dialog built here restyles
 * its buttons with a dark background and an accent colour on focus, so remote-control focus stays
 * visible.
 */
public class MainActivity extends Activity {
    /**
     * A twelve-digit build stamp parsed as a long and compared with the server's last_version. For
     * example, a server value of 202103010000 is greater than 202102100000, so the update prompt
     * appears. It is also sent as app_version with every login.
     */
    public static String appVersion = "202102100000";
    /**
     * The human-readable version, shown in the buildno text view.
     */
    public static String versionName = "v3.40";
    public static String publicAppPath = "app_public/uplay";
    /**
     * Static, so the value outlives the activity restart that applyLocale performs. It holds "en",
     * "th", or on a first run whatever language code the device reports.
     */
    public static String currentLanguage;
    /**
     * Checked in checkPermissions and requested together under request code 1, which
     * onRequestPermissionsResult matches on.
     */
    private static final String[] requiredPermissions = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Filled from user_loggedsession. It starts as "" so that login's isEmpty check treats a
     * missing or unparsable response as a failed login instead of dereferencing null.
     */
    String loggedSession;
    /**
     * Compared with "alreadylogged" to tell an account in use elsewhere from a wrong password.
     */
    String avatar;
    String userStatus;
    EditText usernameField;
    EditText passwordField;
    Button loginButton;
    LinearLayout loginLayout;
    TextView langIcon;
    VideoView bgVideo;
    TextView buildView;

    /**
     * When FALSE, both the up-to-date path of checkForUpdate and continueToLogin call login()
     * straight away. When TRUE, they leave the login form on screen for the user.
     */
    Boolean autoLoginEnabled;
    {
        // The instance initializer runs before onCreate, so these fields hold non-null defaults
        // before any background task can read them.
        loggedSession = "";
        avatar = "";
        autoLoginEnabled = Boolean.FALSE;
    }

    /**
     * Opens the password recovery screen on top of this one; MainActivity is not finished, so Back
     * returns here.
     */
    public void btnForgetPassClick(View view) {
        Intent intent = new Intent(getApplicationContext(), ForgetPassActivity.class);
        startActivity(intent);
    }

    public void dummyClick(View view) {

    }

    /**
     * Opens registration on top of this activity, which stays on the back stack.
     */
    public void btnRegClick(View view) {
        Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
        startActivity(intent);
    }

    public void btnManualAuthClick(View view) {

    }

    public void btnAuthTryAgainClick(View view) {
        retryAuth();
    }

    /**
     * Asks for confirmation before changing language. Only the positive button leads to
     * switchLanguage, which saves the choice and restarts the activity.
     */
    public void toggleLang(View view) {
        String alertTitle = Html.fromHtml("<font color='#ffffff'><b>" + getResources().getString(R.string.changelangconfirm) + "</font>").toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(alertTitle);

        CharSequence posbutton = Html.fromHtml("<font color='#ffffff'>" + getResources().getString(R.string.generic_ok) + "</font>");
        CharSequence negbutton = Html.fromHtml("<font color='#ffffff'>" + getResources().getString(R.string.generic_no) + "</font>");

        // An empty listener still gives the button its label; AlertDialog dismisses itself after
        // any button click.
        builder.setNegativeButton(negbutton,(dialog, which) -> {

        });

        builder.setPositiveButton(posbutton, this::onLanguageConfirmed);

        android.app.AlertDialog alert = builder.create();
        alert.show();

        // The dialog's buttons only exist once show() has built the dialog, so all styling has to
        // come after that call.
        Button nbutton = alert.getButton(android.app.AlertDialog.BUTTON_NEGATIVE);
        Button pbutton = alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
        nbutton.setBackgroundColor(Color.parseColor("#333333"));
        nbutton.setFocusable(true);

        pbutton.setBackgroundColor(Color.parseColor("#333333"));
        pbutton.setFocusable(true);

        // Swaps the background on focus changes so the button the remote has selected is
        // highlighted and the other returns to the dark grey.
        nbutton.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                nbutton.setBackgroundResource(R.color.accent_material_dark_1);
            } else {
                nbutton.setBackgroundColor(Color.parseColor("#333333"));
            }
        });

        pbutton.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                pbutton.setBackgroundResource(R.color.accent_material_dark_1);
            } else {
                pbutton.setBackgroundColor(Color.parseColor("#333333"));
            }
        });
    }

    public void btnFeedbackClick(View view) {
        Intent intent = new Intent(getApplicationContext(), FeedbackActivity.class);
        startActivity(intent);
    }

    private void onLanguageConfirmed(DialogInterface dialog, int whichButton) {
        switchLanguage();
    }

    /**
     * Uses the same APK address as the positive button of the update prompt, so the manual and
     * prompted updates download the same file.
     */
    public void btnUpdateClick(View view) {
        downloadUpdate(getResources().getString(R.string.apk_url));
    }

    /**
     * A manual press clears the flag, so a later continueToLogin from the update prompt would log
     * in directly as well.
     */
    public void btnLoginClick(View view) {
        autoLoginEnabled = Boolean.FALSE;
        login();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Initializer.init(this);
        // Permission results arrive later through onRequestPermissionsResult; onCreate carries on
        // without waiting for them.
        checkPermissions();
        // load update check first
        checkForUpdate();
        // Fetches the same version XML a second time, independently of checkForUpdate, and reads
        // different fields from it.
        loadBackgroundVideo();

        // Sets the app-wide default font from assets/fonts/ using the file name stored in the font
        // string resource.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/"+ getResources().getString(R.string.font))
                .setFontAttrId(R.attr.fontPath)
                .build());

        // Lifts all StrictMode thread checks for the calling thread, which here is the main
        // thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);


        // Window features must be requested before setContentView; Android throws if content has
        // already been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The tasks started above only touch views in onPostExecute. That runs on the main thread
        // after this onCreate returns, so the lookups below have completed by then.
        setContentView(R.layout.activity_main);

        // landscape on TV-sized screens, portrait otherwise
        if (isLargeScreen())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Only the language code, such as "en" or "th", without the region.
        String deviceLanguage = Locale.getDefault().getLanguage();

        SharedPreferences userData = getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE);
        // "NOPE" marks that no language was ever saved. A device set to German would start with
        // "de", and the first switchLanguage then turns any code other than "th" into "th".
        currentLanguage = userData.getString("languagesaved","NOPE");
        if (currentLanguage.equals("NOPE")) {
            // get language from device settings for first app run
            currentLanguage = deviceLanguage;

        }

        Log.e("MainLang",currentLanguage);

        usernameField = findViewById(R.id.editText2);
        passwordField = findViewById(R.id.editText3);
        loginButton = findViewById(R.id.button11);
        TextView btnRegField = findViewById(R.id.btnReg);
        TextView btnForgetPassField = findViewById(R.id.btnForgetPass);
        loginLayout = findViewById(R.id.loginlayout);
        langIcon = findViewById(R.id.icoLang);
        buildView = findViewById(R.id.buildno);
        buildView.setText(versionName);

        // The icon shows the language the user can switch to: English shows the Thai label, and
        // every other language shows the English one.
        if (currentLanguage.equals("en"))
            langIcon.setText(getString(R.string.lang_th));
        else
            langIcon.setText(getString(R.string.lang_en));

        // Gives the remote a starting focus on the login button instead of the text fields.
        loginButton.requestFocus();

        // Runs before checkForUpdate's onPostExecute, which reads the autoLoginEnabled value set
        // here, and after the field lookups it depends on.
        restoreCredentials();
        deleteOldApk();
    }


    // true when the screen diagonal is larger than 6.75 inches
    private boolean isLargeScreen() {
        // Works out the physical size from pixel counts and the reported pixels per inch along
        // each axis.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        Log.d("ScreenWidth", outMetrics.widthPixels + "px");
        Log.d("ScreenHeight", outMetrics.heightPixels + "px");
        Log.d("ScreenXDPI", outMetrics.xdpi + "dpi");
        Log.d("ScreenYDPI", outMetrics.ydpi + "dpi");
        Log.d("ScreenDensityDPI", outMetrics.densityDpi + "dpi");
        Log.d("ScreenDensity", outMetrics.density + "dpi");
        Log.d("ScreenScaledDensity", outMetrics.scaledDensity + "dpi");

        float xDpi = outMetrics.xdpi;
        float yDpi = outMetrics.ydpi;

        // Any per-axis reading above 2000 dpi is replaced with 120 before dividing.
        if (xDpi > 2000)
            xDpi = 120.0f;

        if (yDpi > 2000)
            yDpi = 120.0f;

        // For example, 1920x1080 at 160 dpi gives 12 by 6.75 inches, a diagonal of about 13.8, so
        // the screen counts as large. A 1080x1920 phone at 440 dpi gives about 2.45 by 4.36
        // inches, roughly 5.0, so it does not.
        float widthInches = outMetrics.widthPixels / xDpi;
        float heightInches = outMetrics.heightPixels / yDpi;

        double diagonalInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));

        Log.d("ScreenInches",diagonalInches + "in");

        return diagonalInches > 6.75;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Scans from the last result to the first and stops at the first denial found, showing its
        // name and finishing the activity. Empty arrays, as for a cancelled request, finish
        // nothing.
        if (requestCode == 1) {
            for (int i = permissions.length - 1; i >= 0; --i) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    // Exit the app if one permission is not granted
                    Toast.makeText(this, "Required permission '" + permissions[i]
                            + "' not granted, exiting", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
            }
        }
    }

    /**
     * Gathers only the permissions not yet granted, so the system prompt lists just those.
     */
    protected void checkPermissions() {
        // Check for permissions
        List<String> missingPermissions = new ArrayList<>();
        for (String permission : requiredPermissions) {
            int status = ContextCompat.checkSelfPermission(this, permission);
            if (status != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        if (!missingPermissions.isEmpty()) {
            // Request permissions
            ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[missingPermissions.size()]), 1);
        }
        else {
            // Permissions already granted
            final int[] grantResults = new int[requiredPermissions.length];
            // When everything is already granted, it calls the callback itself with all-granted
            // results. The loop there finds no denial and returns without side effects.
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            onRequestPermissionsResult(1, requiredPermissions, grantResults);
        }
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs before onCreate. The base context is wrapped for Calligraphy font injection, and the
     * screen density is replaced with the saved "screen_scale" value, defaulting to 240.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        Configuration old = newBase.getResources().getConfiguration();
        Configuration newConfig = new Configuration(old);

        // getSharedPreferences goes through the base context, so it only works after
        // super.attachBaseContext above has set it.
        SharedPreferences userInfo = getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE);
        int dpi = userInfo.getInt("screen_scale", 240);
        newConfig.densityDpi = dpi;
        // Must be applied before the activity's resources are first requested, because Android
        // rejects an override after that. With 320, for example, one dp becomes two pixels.
        applyOverrideConfiguration(newConfig);
    }

    /**
     * Has the signature a layout onClick attribute requires. It makes both text fields focusable
     * by remote and by touch.
     */
    public void fuckthisshit(View view) {
        usernameField.setFocusable(true);
        usernameField.setFocusableInTouchMode(true);
        passwordField.setFocusable(true);
        passwordField.setFocusableInTouchMode(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to this screen resets HomeActivity's private mode flag to "no".
        HomeActivity.privateMode = "no";
    }

    /**
     * Replaces the default Back behaviour with a confirmation. Only the positive button calls
     * exitApp; the null negative listener just closes the dialog.
     */
    @Override
    public void onBackPressed() {
        String alertTitle = Html.fromHtml("<font color='#ffffff'><b>" + getResources().getString(R.string.app_close_title) + "</b><br><br>" + getResources().getString(R.string.app_close_text) + "</font>").toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(alertTitle);

        CharSequence posbutton = Html.fromHtml("<font color='#ffffff'>" + getResources().getString(R.string.generic_ok) + "</font>");
        CharSequence negbutton = Html.fromHtml("<font color='#ffffff'>" + getResources().getString(R.string.generic_no) + "</font>");

        builder.setNegativeButton(negbutton,null);

        builder.setPositiveButton(posbutton, this::exitApp);

        android.app.AlertDialog alert = builder.create();
        alert.show();

        // As in toggleLang, the buttons can only be fetched after show().
        android.widget.Button nbutton = alert.getButton(android.app.AlertDialog.BUTTON_NEGATIVE);
        Button pbutton = alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
        nbutton.setBackgroundColor(Color.parseColor("#333333"));
        nbutton.setFocusable(true);

        pbutton.setBackgroundColor(Color.parseColor("#333333"));
        pbutton.setFocusable(true);

        nbutton.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                nbutton.setBackgroundResource(R.color.accent_material_dark_1);
            } else {
                nbutton.setBackgroundColor(Color.parseColor("#333333"));
            }
        });

        pbutton.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                pbutton.setBackgroundResource(R.color.accent_material_dark_1);
            } else {
                pbutton.setBackgroundColor(Color.parseColor("#333333"));
            }
        });
    }


    /**
     * Sends the logout request on a background thread and brings up the home screen. It then
     * finishes every activity of this task and ends the process with System.exit(0).
     */
    private void exitApp(DialogInterface dialog, int whichButton) {
        logout();
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finishAffinity();
        System.exit(0);
    }


    // setup functions for app auth user input fields

    private void restoreCredentials() {
        // Reads the values stored by saveCredentials after the last successful login; on a first
        // run both fields become empty.
        SharedPreferences mPrefs = getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE);
        String savedUsername = mPrefs.getString("Username", "");
        String savedPassword = mPrefs.getString("Password", "");
        // Only a stored "yes" would make this true; saveCredentials always writes "nope", and the
        // next assignment overrides the result in any case.
        autoLoginEnabled = mPrefs.getString("noautologin", "nope").equals("yes");
        usernameField.setText(savedUsername);
        passwordField.setText(savedPassword);

        // always show the login form instead of logging in right after the update check
        autoLoginEnabled = Boolean.TRUE;
        // Moves focus to the login button only when the saved username has at least two
        // characters; a one-letter name such as "a" leaves focus where onCreate put it.
        if (usernameField.getText().toString().length() > 1) {
            loginButton.requestFocus();
        }

    }

    /**
     * Stores the field text as typed, not URL-encoded. commit() writes synchronously, so the
     * values are on disk before HomeActivity starts.
     */
    private void saveCredentials() {
        SharedPreferences mPrefs = getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("Username", usernameField.getText().toString());
        editor.putString("Password", passwordField.getText().toString());
        editor.putString("noautologin", "nope");
        editor.commit();
    }

    private void retryAuth() {
    }

    /**
     * Passes the current HomeActivity.sessionId in the query string. The thread pool executor lets
     * this run without queuing behind other AsyncTasks, which run one at a time on the default
     * executor.
     */
    private void logout() {
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... objects) {
                new XmlApiClient().fetchXml(getResources().getString(R.string.api_url) + "user/logout/?user_loggedsession=" + HomeActivity.sessionId);
                // The log line shows only the endpoint, not the session id in the query.
                Log.e("callLogout", getResources().getString(R.string.api_url) + "user/logout/");
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Toggles between the two supported languages: "th" becomes "en", and anything else, including
     * a device code such as "de", becomes "th".
     */
    private void switchLanguage() {
        if (currentLanguage.equals("th")) {
            currentLanguage = "en";
        } else {
            currentLanguage = "th";
        }

        // The restarted instance sets this label again in its own onCreate from the saved value.
        if (currentLanguage.equals("th"))
            langIcon.setText(getString(R.string.lang_th));
        else
            langIcon.setText(getString(R.string.lang_en));

        SharedPreferences userInfo = getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor userInfoEdit = userInfo.edit();
        userInfoEdit.putString("languagesaved",currentLanguage);
        // Committed synchronously before the restart, so the new instance's onCreate reads the new
        // language.
        userInfoEdit.commit();

        // restarts the activity with the new locale
        applyLocale(currentLanguage);
    }


    /**
     * Single-element arrays let the anonymous task's background step hand its results to
     * onPostExecute.
     */
    private void checkForUpdate() {
        String[] latestVersion = new String[1];
        String[] changelog = new String[1];
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                XmlApiClient xmlFetcher = new XmlApiClient();
                String XML = xmlFetcher.fetchXml(getResources().getString(R.string.version_url));
                Log.e("XML", XML);
                Document doc = null;
                try {
                    // A DOMException leaves doc null; latestVersion then stays null and the
                    // up-to-date branch below is taken.
                    doc = xmlFetcher.parseXml(XML);
                } catch(DOMException ignored) {

                }
                if (doc != null) {

                    NodeList nl = doc.getElementsByTagName("app");
                    // With several app elements, the values from the last one are the ones kept.
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);
                        latestVersion[0] = xmlFetcher.getValue(e, "last_version");
                        changelog[0] = xmlFetcher.getValue(e, "changelog");
                    }
                }
                return null;
            }

            @SuppressWarnings("deprecation")
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // last_version must be a plain decimal number that fits in a long. The check needs
                // a parsed value strictly greater than appVersion, so an equal value counts as up
                // to date.
                if (latestVersion[0] != null && Long.parseLong(appVersion) < Long.parseLong(latestVersion[0])) {
                    // Set to FALSE while an update is pending and to TRUE on the up-to-date path
                    // below.
                    HomeActivity.loggedIn = Boolean.FALSE;
                    loginLayout.setVisibility(View.VISIBLE);
                    // Pipe characters separate changelog entries and become line breaks, so "Fix
                    // A|Fix B" shows as two lines.
                    String newchangelog = changelog[0].replace("|","<br>");
                    String alertTitle = Html.fromHtml("<font color='#ffffff'><b>" + getResources().getString(R.string.new_version_title) + "</b><br><br>" + getResources().getString(R.string.new_version_text) + newchangelog + "</font>").toString();
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage(alertTitle);

                    CharSequence posbutton = Html.fromHtml("<font color='#ffffff'>" + getResources().getString(R.string.generic_ok) + "</font>");
                    CharSequence negbutton = Html.fromHtml("<font color='#ffffff'>" + getResources().getString(R.string.generic_no) + "</font>");

                    // Declining the update falls through to the same decision as the up-to-date
                    // path.
                    builder.setNegativeButton(negbutton, MainActivity.this::continueToLogin);

                    // Accepting downloads the APK from the apk_url resource and opens the
                    // installer.
                    builder.setPositiveButton(posbutton, MainActivity.this::installUpdate);

                    AlertDialog alert = builder.create();
                    alert.show();

                    Button nbutton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                    Button pbutton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                    nbutton.setBackgroundColor(Color.parseColor("#333333"));
                    nbutton.setFocusable(true);

                    pbutton.setBackgroundColor(Color.parseColor("#333333"));
                    pbutton.setFocusable(true);

                    nbutton.setOnFocusChangeListener((v, hasFocus) -> {
                        if (hasFocus) {
                            nbutton.setBackgroundResource(R.color.accent_material_dark_1);
                        } else {
                            nbutton.setBackgroundColor(Color.parseColor("#333333"));
                        }
                    });

                    pbutton.setOnFocusChangeListener((v, hasFocus) -> {
                        if (hasFocus) {
                            pbutton.setBackgroundResource(R.color.accent_material_dark_1);
                        } else {
                            pbutton.setBackgroundColor(Color.parseColor("#333333"));
                        }
                    });

                } else {
                    // app is up to date, no need to download an update
                    HomeActivity.loggedIn = Boolean.TRUE;
                    // With autoLoginEnabled FALSE, the saved credentials are submitted straight
                    // away; otherwise the form is shown and focused.
                    if (!autoLoginEnabled) {
                        login();
                    } else {
                        loginLayout.setVisibility(View.VISIBLE);

                        loginButton.requestFocus();

                    }
                }
            }
        }.execute();
    }

    /**
     * With autoLoginEnabled TRUE, it does nothing, and the login form made visible earlier in
     * onPostExecute stays on screen.
     */
    private void continueToLogin(DialogInterface dialog, int whichButton) {
        if (!autoLoginEnabled) {
            login();
        }
    }

    private void installUpdate(DialogInterface dialog, int whichButton) {
        downloadUpdate(getResources().getString(R.string.apk_url));
    }

    /**
     * Reads and encodes the fields on the main thread. It sends the request in the background and,
     * on the main thread, either shows an error dialog or opens HomeActivity.
     */
    @SuppressWarnings("deprecation")
    private void login() {

        final String[] loggedSessionIp = {""};

        // ANDROID_ID is sent as device_id so the server can tell devices apart.
        String device_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        final String[] username = {usernameField.getText().toString()};
        // Form-encodes each value with the platform default charset, so "a b@c" becomes "a+b%40c"
        // and cannot break the parameter string.
        username[0] = URLEncoder.encode(username[0]);
        final String[] password = {passwordField.getText().toString()};
        password[0] = URLEncoder.encode(password[0]);
        // The JVM's http.agent property describes the device and is sent as ua.
        String ua = URLEncoder.encode(System.getProperty("http.agent"));

        // user_loggedsession is "na" when the login is refused;
        // user_avatar is then "alreadylogged" if the account is in use elsewhere

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                XmlApiClient xmlFetcher = new XmlApiClient();
                String url = getResources().getString(R.string.api_url) + "user/loginnew/";
                // forcelogin=1 and app_version go with every attempt.
                String params = "user_email=" + username[0] + "&user_password=" + password[0] + "&forcelogin=1&device_id=" + device_id + "&ua=" + ua + "&app_version=" + appVersion;

                // the credentials go in the request body, so no address log records the password
                String XML = xmlFetcher.postXml(url, params);
                Log.e("txmls", getResources().getString(R.string.api_url) + "user/loginnew/");
                Document doc = null;
                try {
                    doc = xmlFetcher.parseXml(XML);
                } catch(DOMException ignored) {

                }
                if (doc != null) {

                    // Each user element overwrites the previous values, so the last one wins.
                    // Several values go straight into static HomeActivity fields, which that
                    // screen reads later.
                    NodeList nl = doc.getElementsByTagName("user");
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);

                        loggedSession = xmlFetcher.getValue(e, "user_loggedsession");
                        avatar = xmlFetcher.getValue(e, "user_avatar");
                        userStatus = xmlFetcher.getValue(e, "user_status");
                        HomeActivity.clientIp = xmlFetcher.getValue(e, "user_ip");
                        HomeActivity.userName = xmlFetcher.getValue(e, "user_name");
                        HomeActivity.contactInfo = xmlFetcher.getValue(e, "contact_info");
                        loggedSessionIp[0] = xmlFetcher.getValue(e, "user_loggedsession_ip");
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                loginLayout.setVisibility(View.VISIBLE);
                // A "na" or empty session means refusal; the avatar field then decides which
                // dialog explains it.
                if (loggedSession.equals("na") || loggedSession.isEmpty()) {
                    if (avatar.equals("alreadylogged")) {
                        showAlreadyLoggedDialog(loggedSessionIp[0]);
                    } else {
                        showAuthError();
                    }

                } else {
                    // Credentials are saved only after a successful login, so a wrong password
                    // never replaces the stored pair.
                    saveCredentials();
                    HomeActivity.sessionId = loggedSession;
                    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                    startActivity(intent);
                    // Finishing removes the login screen from the back stack, so Back in
                    // HomeActivity does not return here.
                    finish();
                }
            }
        }.execute();
    }

    /**
     * Puts the address reported in user_loggedsession_ip between the two message strings. The OK
     * button only closes the dialog and leaves the form in place for another attempt.
     */
    private void showAlreadyLoggedDialog(String sessionIp) {
        String authTitle = Html.fromHtml("<font color='#ffffff'><b>" + getResources().getString(R.string.alreadylogged) + "</b><br><br>" + sessionIp + "<br><br>" + getResources().getString(R.string.alreadylogged2) + "</font>").toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(authTitle);

        CharSequence posbutton = Html.fromHtml("<font color='#ffffff'>" + getResources().getString(R.string.generic_ok) + "</font>");

        builder.setPositiveButton(posbutton, (dialog, which) -> {

        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A generic failure message for any refused login that is not "alreadylogged", including no
     * response at all.
     */
    private void showAuthError() {
        String authTitle = Html.fromHtml("<font color='#ffffff'><b>" + getResources().getString(R.string.err_auth_box_title) + "</b><br><br>" + getResources().getString(R.string.err_auth_user) + "</font>").toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(authTitle);

        CharSequence posbutton = Html.fromHtml("<font color='#ffffff'>" + getResources().getString(R.string.generic_ok) + "</font>");

        builder.setPositiveButton(posbutton, (dialog, which) -> {

        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Updates the locale in the current Resources, then starts a new MainActivity and finishes
     * this one, so the layout is inflated again with strings in the new language.
     */
    public void applyLocale(String language) {
        Locale locale = new Locale(language);
        Resources resources = getResources();

        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        // setLocale is available from API 17; older releases need the locale field assigned
        // directly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
        } else {
            configuration.locale = locale;
        }

        resources.updateConfiguration(configuration, displayMetrics);

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        this.finish();
    }

    /**
     * Removes app.apk from the download folder under the external storage root. File.delete
     * returns false for a missing file, and that result is not checked.
     */
    private void deleteOldApk() {
        String fpath = Environment.getExternalStorageDirectory() + "/download/app.apk";
        File fdelete = new File(fpath);
        fdelete.delete();
    }

    /**
     * Shows a non-cancelable progress dialog and streams the APK to app-specific external storage
     * in the background. If no IOException occurs, it launches the system installer and finishes
     * this activity.
     */
    public void downloadUpdate(String apk_url) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        final boolean[] failed = {false};

        //DRAW a progrssbar
        progressDialog.setIndeterminate(false);
        progressDialog.setMessage(getResources().getString(R.string.downloadupdate));
        progressDialog.setCancelable(false);
        // The bar counts whole megabytes, so 11 units cover files up to about 11 MB; ProgressBar
        // clamps larger values to the maximum.
        progressDialog.setMax(11); // Progress Dialog Max Value
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); // Progress Dialog Style Horizontal
        progressDialog.setProgressDrawable(getResources().getDrawable(R.drawable.redprogressbar));
        progressDialog.show();


        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    URL url = new URL(apk_url);

                    Log.e("APK URL",url.toString());

                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setDoOutput(false);
                    connection.connect();

                    // The target is <external files>/Download/uplay/app.apk. mkdirs is harmless
                    // when the folder already exists, and FileOutputStream overwrites any earlier
                    // download.
                    File file = new File(MainActivity.this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),"uplay");
                    file.mkdirs();
                    File outputFile = new File(file,"app.apk");
                    FileOutputStream fos = new FileOutputStream(outputFile);

                    InputStream is = connection.getInputStream();

                    byte[] buffer = new byte[1024];
                    int count;
                    while ((count = is.read(buffer)) != -1) {
                        // Measured before the chunk is written, so the value is the megabytes
                        // already on disk; for example, 5,300,000 bytes gives 5.
                        int progressVal = (int) (outputFile.length()/1024/1024);
                        progressDialog.setProgress(progressVal);
                        fos.write(buffer, 0, count);
                    }
                    fos.close();
                    is.close();

                } catch (IOException e) {
                    e.printStackTrace();
                    // Marks the download as failed so onPostExecute skips the installer.
                    failed[0] = true;
                    // toasts have to be shown from the UI thread
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Update error!", Toast.LENGTH_LONG).show());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (failed[0]) {
                    // no complete file to install: back to the login form
                    progressDialog.dismiss();
                    return;
                }
                File dl_path = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                // Must name the same file the download step wrote, under the same app-specific
                // Downloads folder.
                File apkFile = new File(dl_path,"uplay/app.apk");
                Intent promptInstall;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri apkUri = FileProvider.getUriForFile(MainActivity.this, "com.uplay.v3.fileprovider", apkFile);
                    promptInstall = new Intent(Intent.ACTION_INSTALL_PACKAGE).setData(apkUri);
                    promptInstall.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    // Before API 24, a plain file URI with the APK MIME type is enough for the
                    // package installer.
                    Uri apkUri = Uri.fromFile(apkFile);
                    promptInstall = new Intent(Intent.ACTION_VIEW).setDataAndType(apkUri, "application/vnd.android.package-archive");
                    promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                startActivity(promptInstall); //installing start
                // The login screen closes once the installer is launched.
                finish();
            }
        }.execute();
    }

    /**
     * Reads bg_video (and message) from the version XML and loops the video in the bg_video view;
     * the last app element wins.
     */
    private void loadBackgroundVideo() {
        String[] video_url = new String[1];
        String[] popup_msg = new String[1];
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                XmlApiClient xmlFetcher = new XmlApiClient();
                String XML = xmlFetcher.fetchXml(getResources().getString(R.string.version_url));
                Log.e("bg","grabbing new background");
                Document doc = null;
                try {
                    doc = xmlFetcher.parseXml(XML);
                } catch(DOMException ignored) {

                }
                if (doc != null) {

                    NodeList nl = doc.getElementsByTagName("app");
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);
                        video_url[0] = xmlFetcher.getValue(e, "bg_video");
                        popup_msg[0] = xmlFetcher.getValue(e, "message");
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                String the_url = video_url[0];
                // The view is looked up before the null check, so bgVideo is assigned even when no
                // video address came back.
                bgVideo = findViewById(R.id.bg_video);
                if (the_url == null)
                    return;
                // A failed fetch or missing bg_video leaves the URL null and returns above,
                // keeping the static layout.
                bgVideo.setVideoURI(Uri.parse(the_url));
                bgVideo.start();
                // Completion restarts the same address, so the video plays in a loop for as long
                // as this screen is shown.
                bgVideo.setOnCompletionListener(mp -> replayVideo(the_url,mp));
                // Returns true only for the first-frame rendering event and false for every other
                // info code.
                bgVideo.setOnInfoListener((mp,what,extra) -> what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START);

            }
        }.execute();
    }

    /**
     * Resets the finished MediaPlayer, then sets the same URI on the view again and starts
     * playback from the beginning.
     */
    private void replayVideo(String the_url,MediaPlayer mp) {
        // Reset player for replaying video
        mp.reset();
        bgVideo.setVideoURI(Uri.parse(the_url));
        bgVideo.start();
    }


}
