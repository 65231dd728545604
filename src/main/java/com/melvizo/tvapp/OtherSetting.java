/*
 * Runs the account and settings screen: one activity holding six panels (account, settings, edit
 * PIN, top-up, packages, help), where each show*Panel method makes one panel visible and hides the
 * other five. Remote data comes through AsyncTasks. Each builds a URL carrying
 * HomeActivity.sessionId, fetches and parses the XML reply with XmlApiClient in doInBackground,
 * copies the wanted values into a captured list or one-element array, and touches views only in
 * onPostExecute on the UI thread. Playback preferences live in static fields of HomeActivity, so
 * other screens see changes here at once, and onResume reloads them whenever this screen returns
 * to the front. The screen also handles logout, password and PIN changes, coupon and tm code
 * payments, package purchases and an APK self-update gated by a signature check.
 */
package com.melvizo.tvapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.uplay.v3.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class OtherSetting extends AppCompatActivity {
    /**
     * Process-wide extra ffmpeg arguments, shown in ffmpegField by onCreate and replaced by
     * saveCmdClick. Being static, the value outlives this activity, but nothing in this class
     * writes it to storage, so a new process starts again from this initial string.
     */
    public static String ffmpegArgs = " -c:v libx264 -preset ultrafast -c:a aac -strict -2 " +
            "-vf drawtext=fontsize=45:fontfile=/system/fonts/DroidSans.ttf:fontcolor=white:text=MYTV";
    TextView pointText,resellerText;
    Button submitButton,couponSubmitButton,tmSubmitButton;
    EditText oldPinField,newPinField,confirmPinField;
    Button submitPinButton;
    TextView pinErrorText;
    ImageView closeIcon,tmImage,couponImage;
    TextView nameText,errorText,couponErrorText,tmErrorText;
    EditText phoneField,emailField,oldPassField,newPassField,confirmPassField,couponCodeField,tmCodeField,ffmpegField;
    TextView userIpText,delayText;
    Button tvResButton,tvServerButton,vodResButton, vodServerButton,audioButton,subsButton;
    Button accountButton,vipButton,packagesButton,topUpButton,helpButton,logoutButton,settingButton,editPinButton;
    LinearLayout accountLayout ,settingLayout,topUpLayout,packagesLayout,helpLayout,editPinLayout;
    ProgressBar loader;
    LinearLayout payCLayout,detailPayCLayout,detailPayTmLayout,payTmLayout;
    Button payCButton,payTmButton;
    GridView packageGrid;
    /**
     * Raw XML from the last user/summary or user/saveaccount request. Both loadAccountInfo and
     * saveAccount write it from background threads, and saveAccount's onPostExecute compares it
     * with the literal "session failed" to detect an expired session.
     */
    String lastXml;
    /**
     * Radio group holding the on and off buttons handled by switchExtPlayerClick. onCreate checks
     * the button that matches HomeActivity.extPlayerEnabled, so the group opens showing the
     * current value.
     */
    RadioGroup mxToggleGroup;
    /**
     * Public methods that take a single View, like this one, have the signature Android needs for
     * handlers named in a layout's onClick attribute. This one copies the edited text into the
     * static ffmpegArgs and closes the screen, so anything reading ffmpegArgs from then on gets
     * the new arguments.
     */
    public void saveCmdClick(View v) {
        ffmpegArgs = ffmpegField.getText().toString();
        finish();
    }
    /**
     * Called for either radio button of the on/off group. The view id picks which button fired,
     * and isChecked guards the write, so the flag only changes when a button becomes checked. For
     * example, clicking on sets extPlayerEnabled to true and clicking off sets it to false.
     */
    public void switchExtPlayerClick(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        switch(view.getId()) {
            case R.id.on:
                if (checked)
                    HomeActivity.extPlayerEnabled = true;
                break;
            case R.id.off:
                if (checked)
                    HomeActivity.extPlayerEnabled = false;
                break;
        }
        // extPlayerEnabled is a boxed Boolean, which is why toString can be called on it for the
        // log line.
        Log.d("ext",HomeActivity.extPlayerEnabled.toString());
    }

    /**
     * Focus handlers such as this one dim an input to half opacity when it loses focus and restore
     * full opacity when it gains it, so the field the D-pad is on stands out. setupAccountFocus,
     * setupPinFocus and setupPayFocus attach them.
     */
    private void  updateOldPinFocus(View v, boolean hasFocus) {
        if (hasFocus) {
            oldPinField.setAlpha(1f);
        } else {
            oldPinField.setAlpha(0.5f);
        }
    }
    private void  updateNewPinFocus(View v, boolean hasFocus) {
        if (hasFocus) {
            newPinField.setAlpha(1f);
        } else {
            newPinField.setAlpha(0.5f);
        }
    }
    private void  updateConfirmPinFocus(View v, boolean hasFocus) {
        if (hasFocus) {
            confirmPinField.setAlpha(1f);

        } else {
            confirmPinField.setAlpha(0.5f);
        }
    }

    /**
     * Wraps the base context so the Calligraphy font wrapper applies to views inflated through
     * this activity, then overrides the screen density with the stored screen_scale value, or 240
     * dpi when none is stored. For example, a stored 320 draws every dp dimension at 320/160 = 2
     * pixels per dp instead of 240/160 = 1.5.
     */
    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(context));
        // getSharedPreferences is called only after super.attachBaseContext, because before that
        // the activity has no base context to delegate to.
        SharedPreferences preferences = getSharedPreferences("ihdfiveUserInfo",Context.MODE_PRIVATE);
        int screenScale = preferences.getInt("screen_scale",240);
        Configuration overrideConfiguration = new Configuration(context.getResources().getConfiguration());
        overrideConfiguration.densityDpi=screenScale;
        // applyOverrideConfiguration must run before the activity first uses its resources, which
        // is why the density override is applied here, ahead of onCreate.
        applyOverrideConfiguration(overrideConfiguration);
    }
    /**
     * Toggles VIP (private) mode. Turning it on only opens PinActivity with from=tv; privateMode
     * is not changed here, and onResume relabels the button from privateMode when the user comes
     * back. Turning it off happens at once, without that activity.
     */
    public void btnPinClick(View v) {
        if (HomeActivity.privateMode.equals("no")) {
            Intent intent = new Intent(this, PinActivity.class);
            intent.putExtra("from", "tv");
            startActivity(intent);
        } else {
            // Any privateMode value other than "no" counts as on here, so leaving VIP mode resets
            // it to "no" and raises HomeActivity.needsNavRefresh for whatever reads that flag.
            HomeActivity.privateMode = "no";
            HomeActivity.needsNavRefresh = true;
            vipButton.setText("VIP OFF");
        }
    }
    public void btnFeedbackClick(View v) {
        startActivity(new Intent(getApplicationContext(), FeedbackActivity.class));
    }
    public void btnSpeedtestClick(View v) {
        startActivity(new Intent(getApplicationContext(), SpeedTestActivity.class));
    }
    public void btnTvResClick(View view) {
        openTvResSettings();
    }
    /**
     * The overlay delay is kept in milliseconds and shown in whole seconds. A press lowers it by
     * 1000 only while it is above 1000, so 3000 becomes 2000 and the label shows "2", while 1000
     * stays as the floor.
     */
    public void btnDelayMinusClick(View view){
        int delay = HomeActivity.overlayDelay;
        if(delay>1000){
            delay = delay - 1000;
            HomeActivity.overlayDelay=delay;
            delayText.setText(String.valueOf(delay/1000));
        }
    }
    /**
     * Raises the shared overlay delay by one second with no upper limit. For example, 5000 becomes
     * 6000 and the label shows "6"; other screens see the new value through
     * HomeActivity.overlayDelay.
     */
    public void btnDelayPlusClick(View view){
        int delay = HomeActivity.overlayDelay;
        delay = delay + 1000;
        HomeActivity.overlayDelay=delay;
        delayText.setText(String.valueOf(delay/1000));
    }
    /**
     * When HomeActivity.loggedIn is true, only a toast is shown. Otherwise the APK at the apk_url
     * string resource is downloaded and passed to the installer if its signature matches this app.
     */
    public void btnUpdateClick(View v) {
        if (HomeActivity.loggedIn) {
            Toast.makeText(getApplicationContext(), "Already Updated to the last version", Toast.LENGTH_LONG).show();
        } else {
            downloadUpdate(getResources().getString(R.string.apk_url));
        }
    }

    public void btnTvServerClick(View view) {
        openTvServerSettings();
    }
    public void btnVodResClick(View view) {
        openVodQualitySettings();
    }
    public void btnVodServerClick(View view) {
        openVodServerSettings();
    }

    public void btnVodAudioClick(View view) { openVodAudioSettings();  }
    public void btnVodSubClick(View view) { openVodSubsSettings();  }

    /**
     * The six show*Panel methods share one rule: set one of the six panel layouts VISIBLE and the
     * other five GONE. A new panel has to be added to every one of them, or it would stay on
     * screen beside the others.
     */
    private void showSettingPanel(View v) {
        settingLayout.setVisibility(View.VISIBLE);
        editPinLayout.setVisibility(View.GONE);
        accountLayout.setVisibility(View.GONE);
        topUpLayout.setVisibility(View.GONE);
        packagesLayout.setVisibility(View.GONE);
        helpLayout.setVisibility(View.GONE);
        // Clearing settingsEntry matches onCreate, which opens this panel directly when the entry
        // is "OpenSetting". Clearing it means such a request is used only once.
        TabletSetup.settingsEntry="";


    }
    private void showAccountPanel(View v) {
        settingLayout.setVisibility(View.GONE);
        editPinLayout.setVisibility(View.GONE);
        accountLayout.setVisibility(View.VISIBLE);
        topUpLayout.setVisibility(View.GONE);
        packagesLayout.setVisibility(View.GONE);
        helpLayout.setVisibility(View.GONE);

    }
    private void showEditPinPanel(View v) {
        editPinLayout.setVisibility(View.VISIBLE);
        settingLayout.setVisibility(View.GONE);
        accountLayout.setVisibility(View.GONE);
        topUpLayout.setVisibility(View.GONE);
        packagesLayout.setVisibility(View.GONE);
        helpLayout.setVisibility(View.GONE);
    }
    private void showTopUpPanel(View v) {
        editPinLayout.setVisibility(View.GONE);
        settingLayout.setVisibility(View.GONE);
        accountLayout.setVisibility(View.GONE);
        topUpLayout.setVisibility(View.VISIBLE);
        packagesLayout.setVisibility(View.GONE);
        helpLayout.setVisibility(View.GONE);
    }
    private void showPackagesPanel(View v) {
         editPinLayout.setVisibility(View.GONE);
        settingLayout.setVisibility(View.GONE);
        accountLayout.setVisibility(View.GONE);
        topUpLayout.setVisibility(View.GONE);
        packagesLayout.setVisibility(View.VISIBLE);
        helpLayout.setVisibility(View.GONE);
    }
    private void showHelpPanel(View v) {
         editPinLayout.setVisibility(View.GONE);
        settingLayout.setVisibility(View.GONE);
        accountLayout.setVisibility(View.GONE);
        topUpLayout.setVisibility(View.GONE);
        packagesLayout.setVisibility(View.GONE);
        helpLayout.setVisibility(View.VISIBLE);
    }
    /**
     * Asks for confirmation before logging out. The no button has a null listener and only closes
     * the dialog; ok runs logoutAndRestart. The message is written as HTML and flattened with
     * toString, so the dialog receives only the text and its line breaks, without the colour or
     * bold markup.
     */
    private void showLogoutDialog(View v) {
        final String dialogText = "<font color='#ffffff'>" + "<b>LogOut</b>" + "<br><br>" + "Do you really want to logout the app?" + "</font>";
        final String dialogMessage = Html.fromHtml(dialogText).toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(OtherSetting.this);
        builder.setMessage(dialogMessage);
        builder.setNegativeButton(Html.fromHtml("<font color='#ffffff'>" + getResources().getString(R.string.generic_no) + "</font>"), null);
        builder.setPositiveButton(Html.fromHtml("<font color='#ffffff'>" + getResources().getString(R.string.generic_ok) + "</font>"), (dialog, which) -> {
        	logoutAndRestart(dialog, which);
        });
        // The dialog is shown before getButton is called, because its button views exist only once
        // it has been shown. Reordering these would hand null buttons to the styling code below.
        final AlertDialog dialog = builder.create();
        dialog.show();

        // Set the dialog buttons to be focusable
        final Button dialogNegativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        final Button dialogPositiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        dialogNegativeButton.setBackgroundColor(Color.parseColor("#333333"));
        dialogNegativeButton.setFocusable(true);
        dialogPositiveButton.setBackgroundColor(Color.parseColor("#333333"));
        dialogPositiveButton.setFocusable(true);
        // A focused button gets the accent colour and an unfocused one returns to #333333. Each
        // listener captures its own button, so the two swap independently as focus moves between
        // them.
        dialogNegativeButton.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                dialogNegativeButton.setBackgroundResource(R.color.accent_material_dark_1);
            } else{
                dialogNegativeButton.setBackgroundColor(Color.parseColor("#333333"));
            }
        });
        dialogPositiveButton.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                dialogPositiveButton.setBackgroundResource(R.color.accent_material_dark_1);
            } else{
                dialogPositiveButton.setBackgroundColor(Color.parseColor("#333333"));
            }
        });
    }



    /**
     * Starts the server logout without waiting for it, since callLogout only launches a background
     * task, then relaunches MainActivity straight away. This method does not call finish; the
     * CLEAR_TOP and NEW_TASK flags decide what happens to the activities already on the stack.
     */
    private void logoutAndRestart(DialogInterface dialog, int which) {
        callLogout();
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    private void  updateNameFocus(View v, boolean hasFocus) {
        if (hasFocus) {
            nameText.setAlpha(1f);

        } else {
            nameText.setAlpha(0.5f);
        }
    }
    private void  updatePhoneFocus(View v, boolean hasFocus) {
        if (hasFocus) {
            phoneField.setAlpha(1f);
        } else {
            phoneField.setAlpha(0.5f);
        }
    }
    private void  updateEmailFocus(View v, boolean hasFocus) {
        if (hasFocus) {
            emailField.setAlpha(1f);
        } else {
            emailField.setAlpha(0.5f);
        }
    }
    private void  updateOldPassFocus(View v, boolean hasFocus) {
        if (hasFocus) {
            oldPassField.setAlpha(1f);
        } else {
            oldPassField.setAlpha(0.5f);
        }
    }
    private void  updateNewPassFocus(View v, boolean hasFocus) {
        if (hasFocus) {
            newPassField.setAlpha(1f);
        } else {
            newPassField.setAlpha(0.5f);
        }
    }
    private void  updateConPassFocus(View v, boolean hasFocus) {
        if (hasFocus) {
            confirmPassField.setAlpha(1f);
        } else {
            confirmPassField.setAlpha(0.5f);
        }
    }
    /**
     * Downloads the APK at url to external storage as download/app.apk on a background thread
     * while a non-cancelable horizontal progress dialog is shown. onPostExecute then either
     * installs the file or deletes it, and in both outcomes finishes the activity.
     */
    public void downloadUpdate(String url){
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setMessage(getResources().getString(R.string.downloadupdate));
        progressDialog.setCancelable(false);
        // Progress is counted in whole megabytes (see the loop below), so a maximum of 55 fills
        // the bar at 55 MB written; a larger file keeps the bar at its end.
        progressDialog.setMax(55);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgressDrawable(getResources().getDrawable(R.drawable.redprogressbar));
        progressDialog.show();

        // Runs on the default serial executor through execute(). The url parameter can be read
        // inside the anonymous task because it is effectively final.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                try {
                    URL downloadUrl = new URL(url);
                    HttpURLConnection c = (HttpURLConnection) downloadUrl.openConnection();
                    c.setRequestMethod("GET");
                    c.setDoOutput(false);
                    c.connect();

                    // The folder is created if it is missing. Once the connection succeeds,
                    // app.apk is opened from offset zero, replacing any earlier copy.
                    String PATH = Environment.getExternalStorageDirectory() + "/download/";
                    File file = new File(PATH);
                    file.mkdirs();
                    File outputFile = new File(file, "app.apk");
                    FileOutputStream fos = new FileOutputStream(outputFile);
                    InputStream is = c.getInputStream();
                    byte[] buffer = new byte[1024];
                    int len1 = 0;
                    // The size is sampled before the current chunk is written, so the bar lags one
                    // 1 KB buffer behind. For example, after 3,146,752 bytes are on disk,
                    // 3,146,752 / 1024 / 1024 is 3 by integer division, and the bar shows 3.
                    while ((len1 = is.read(buffer)) != -1) {
                        // progress is shown in whole megabytes written so far
                        long outputFileSize = outputFile.length() / 1024 / 1024;
                        progressDialog.setProgress((int)outputFileSize);
                        fos.write(buffer, 0, len1);
                    }
                    fos.close();
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Update error!", Toast.LENGTH_LONG).show());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                File apkFile = new File(Environment.getExternalStorageDirectory() + "/download/app.apk");
                // A file that fails the check is deleted, the user sees the same error toast as
                // for a network failure, and the screen closes.
                if (!isSignedLikeThisApp(apkFile)) {
                    apkFile.delete();
                    Toast.makeText(getApplicationContext(), "Update error!", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                // Hands the archive to the system installer as a VIEW intent with the APK MIME
                // type. NEW_TASK is set on the intent, and the settings screen closes right after
                // starting it.
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        }.execute();
    }

    /**
     * Returns true only when the archive parses, carries at least one signature, declares this
     * app's own package name and has the same signature array as the installed app. An archive
     * that getPackageArchiveInfo cannot parse, such as a truncated download, yields null and
     * therefore false.
     */
    private boolean isSignedLikeThisApp(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            // Arrays.equals compares the lengths and then each Signature pair in order, so the
            // archive must list the same signatures in the same sequence as the installed package.
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            // If the installed package cannot be looked up, the archive is treated as unverified
            // and the update is not installed.
            return false;
        }
    }
    /**
     * Fetches the reseller contact for the current session and writes it into resellerText.
     * Several <agent> elements overwrite the one-slot array, so the last one wins; with none,
     * contact[0] stays null and setText receives that null.
     */
    public void loadResellerInfo(){
        final ArrayList resellerList = new ArrayList<>();
        final String[] contact = new String[1];
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                XmlApiClient apiClient = new XmlApiClient();
                String xmlurl= getResources().getString(R.string.api_url) + "user/reseller_info/?" +
                        "user_loggedsession=" + HomeActivity.sessionId;
                String xml = apiClient.fetchXml(xmlurl);
                Log.e("XML",xml);
                Document doc = null;
                try {
                    doc = apiClient.parseXml(xml);
                } catch (DOMException e) {
                }
                if (doc != null) {
                    NodeList nl = doc.getElementsByTagName("agent");

                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);

                        contact[0] = apiClient.getValue(e, "contact");
                    }
                }
                return null;
            }
            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                resellerText.setText(contact[0]);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, OtherSetting.this);
    }
    /**
     * Fills the account panel from the first <packages> element of user/summary: username, phone,
     * email and allow_tm. If the reply has no such element, onPostExecute returns before touching
     * any view, leaving the fields as they were.
     */
    private void loadAccountInfo(){
        final ArrayList accountList = new ArrayList<>();

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                XmlApiClient apiClient = new XmlApiClient();
                // The raw reply also lands in the shared lastXml field. saveAccount writes the
                // same field, so whichever request finishes last leaves its reply there.
                lastXml= apiClient.fetchXml(getResources().getString(R.string.api_url) + "user/summary/?" +
                        "user_loggedsession=" + HomeActivity.sessionId);
                Log.e("XML",lastXml);
                Document doc = null;
                try {
                    doc = apiClient.parseXml(lastXml);
                } catch (DOMException e) {
                }

                if (doc != null) {
                    NodeList nl = doc.getElementsByTagName("packages");

                    for (int i = 0; i < nl.getLength(); i++) {

                        Element e = (Element) nl.item(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("username", apiClient.getValue(e, "username"));
                        map.put("phone", apiClient.getValue(e, "phone"));
                        map.put("email", apiClient.getValue(e, "email"));
                        map.put("allow_tm", apiClient.getValue(e, "allow_tm"));
                        accountList.add(map);
                    }
                }
                return null;
            }
            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                if (accountList.isEmpty()) return;
                String username =((HashMap<String, String>) accountList.get(0)).get("username");
                String phone =((HashMap<String, String>) accountList.get(0)).get("phone");
                String email =((HashMap<String, String>) accountList.get(0)).get("email");
                nameText.setText(""+username);
                phoneField.setText(""+phone);
                emailField.setText(""+email);
                String allowTm =((HashMap<String, String>) accountList.get(0)).get("allow_tm");
                // allow_tm "0" switches the top-up panel to coupon only. The coupon detail form is
                // shown directly, both choice buttons and the tm section are hidden, and the
                // buttons lose focusability. Any other value leaves these views as the layout set
                // them.
                if(allowTm.equals("0")){
                    detailPayCLayout.setVisibility(View.VISIBLE);
                    payCButton.setVisibility(View.GONE);
                    payTmButton.setVisibility(View.GONE);
                    payTmLayout.setVisibility(View.GONE);
                    payCButton.setFocusable(false);
                    payTmButton.setFocusable(false);
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, OtherSetting.this);
    }
    /**
     * Reloads the playback settings for the current language and session, writes them into
     * HomeActivity's static fields, downloads the two payment help images, and then relabels the
     * setting buttons. It runs from onResume, so returning from a settings sub-activity shows the
     * server's current values. It uses execute() on the serial executor, while the other loaders
     * here use the thread pool.
     */
    public void loadSettings(){
        final ArrayList resultList = new ArrayList<>();

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                XmlApiClient apiClient = new XmlApiClient();
                String xmlurl= getResources().getString(R.string.api_url) + "settings/?lang=" +
                        HomeActivity.language + "&user_loggedsession=" + HomeActivity.sessionId;
                String xml = apiClient.fetchXml(xmlurl);
                Log.e("XMLURL", getResources().getString(R.string.api_url) + "settings/?lang=" +
                         HomeActivity.language + "&user_loggedsession=" + HomeActivity.sessionId);
                Log.e("XML",xml);
                Document doc = null;
                try {
                    doc = apiClient.parseXml(xml);
                } catch (DOMException e) {
                }
                if (doc != null) {
                    NodeList nl = doc.getElementsByTagName("result");

                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();

                        Element e = (Element) nl.item(i);
                        // Each <result> element overwrites the same six static fields, so with
                        // several elements the last one wins. With none, the fields keep their
                        // previous values and onPostExecute shows those.
                        HomeActivity.tvServer=apiClient.getValue(e, "v3_server");
                        HomeActivity.tvQuality=apiClient.getValue(e, "v3_res");
                        HomeActivity.serverName=apiClient.getValue(e, "vod_server");
                        HomeActivity.vodQuality=apiClient.getValue(e, "vod_default_res");
                        HomeActivity.vodAudio=apiClient.getValue(e, "vod_default_audio");
                        HomeActivity.vodSubs=apiClient.getValue(e, "vod_default_subs");

                        resultList.add(map);
                    }
                }
                // The two images are fetched independently. A bad URL or network error on the
                // first is only logged and does not stop the second.
                try {
                    Random r=new Random();
                    int Low = 0;
                    int High = 64;
                    // nextInt(64 - 0) + 0 yields 0 to 63, sent as the r query parameter, so
                    // consecutive requests usually use different URLs. For example, a draw of 17
                    // requests the image path ending in ?r=17.
                    int randomInt = r.nextInt(High-Low) + Low;

                    URL newurl = new URL(getResources().getString(R.string.image_url)+"/payment/truemoney_info.png?r="+randomInt);
                    Bitmap mIcon2;
                    mIcon2 = BitmapFactory.decodeStream(newurl.openConnection().getInputStream());
                    // decodeStream runs on the worker thread, but the ImageView may only be
                    // changed on the UI thread, hence runOnUiThread. The lambda can capture mIcon2
                    // because it is assigned once and so is effectively final.
                    runOnUiThread(() -> tmImage.setImageBitmap(mIcon2));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    Random r=new Random();
                    int Low = 0;
                    int High = 64;
                    int randomInt = r.nextInt(High-Low) + Low;

                    URL coupon = new URL(getResources().getString(R.string.image_url)+"/payment/coupon_info.png?r="+randomInt);
                    Bitmap mCoupon;
                    mCoupon = BitmapFactory.decodeStream(coupon.openConnection().getInputStream());
                    runOnUiThread(() -> couponImage.setImageBitmap(mCoupon));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return null;
            }



            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // Each label is its string resource caption, a space, and the value now held in
                // HomeActivity. The TV quality button, for instance, reads the TVQuality caption
                // followed by tvQuality.
                tvResButton.setText(getResources().getString(R.string.TVQuality)+" "+ HomeActivity.tvQuality);
                tvServerButton.setText(getResources().getString(R.string.TVServer)+" "+ HomeActivity.tvServer);
                vodResButton.setText(getResources().getString(R.string.VODQuality)+" "+ HomeActivity.vodQuality);
                vodServerButton.setText(getResources().getString(R.string.VODServer)+" "+ HomeActivity.serverName);
                audioButton.setText(getResources().getString(R.string.audio)+" "+HomeActivity.vodAudio);
                subsButton.setText(getResources().getString(R.string.subs)+" "+ HomeActivity.vodSubs);
                // Integer division shows the delay in whole seconds, so 2500 ms would show "2".
                delayText.setText(String.valueOf(HomeActivity.overlayDelay/1000));


            }
        }.execute();
    }



    /**
     * Each open*Settings method only starts its sub-activity. The button labels are refreshed by
     * loadSettings in onResume when this activity comes back to the front.
     */
    private void openTvResSettings() {
        Intent intent = new Intent(this, SettingsTvRes.class);
        startActivity(intent);
    }

    private void openTvServerSettings() {
        Intent intent = new Intent(this, SettingsTvServer.class);
        startActivity(intent);
    }
    private void openVodQualitySettings() {
        Intent intent = new Intent(this, SettingsVodQuality.class);  startActivity(intent);
    }
    private void openVodServerSettings() {
        Intent intent = new Intent(this, SettingsVodActivity.class);  startActivity(intent);
    }
    private void openVodSubsSettings() {
        Intent intent = new Intent(this, SettingsVodSubs.class);  startActivity(intent);
    }
    private void openVodAudioSettings() {
        Intent intent = new Intent(this, SettingsVodAudio.class);  startActivity(intent);
    }

    /**
     * Must run after onCreate has bound the account views, because it dereferences them
     * immediately. It also starts loadAccountInfo, so the account panel fills in as soon as the
     * screen is built.
     */
    public void setupAccountFocus(){
        nameText.setOnFocusChangeListener(this::updateNameFocus);
        phoneField.setOnFocusChangeListener(this::updatePhoneFocus);
        emailField.setOnFocusChangeListener(this::updateEmailFocus);
        oldPassField.setOnFocusChangeListener(this::updateOldPassFocus);
        newPassField.setOnFocusChangeListener(this::updateNewPassFocus);
        confirmPassField.setOnFocusChangeListener(this::updateConPassFocus);
        loadAccountInfo();
        submitButton.setOnClickListener((v) -> {
            submitAccountUpdate(v);
        });
    }
    /**
     * Binds the PIN fields' dimming handlers and routes the submit button to submitPinChange,
     * which validates the fields before any request is made.
     */
    public void setupPinFocus(){
        oldPinField.setOnFocusChangeListener(this::updateOldPinFocus);
        newPinField.setOnFocusChangeListener(this::updateNewPinFocus);
        confirmPinField.setOnFocusChangeListener(this::updateConfirmPinFocus );
        submitPinButton.setOnClickListener((v)->{
            submitPinChange(v);
        });

    }
    /**
     * Wires the top-up panel. The two choice buttons open their detail forms, closeIcon returns to
     * the choice view, and the two submit buttons either send a coupon code or start the tm status
     * check.
     */
    public void setupPayFocus(){
        closeIcon.setOnFocusChangeListener(this::updateCloseIconFocus);
        couponCodeField.setOnFocusChangeListener(this::updateCouponFocus);
        tmCodeField.setOnFocusChangeListener(this::updateTmFocus);
        payCButton.setOnClickListener((v) -> {
        showPayCPanel(v);
        });
        payTmButton.setOnClickListener((v) -> {
            showPayTmPanel(v);
        });
        closeIcon.setOnClickListener((v)->{
            resetPayPanels(v);
        });
        couponSubmitButton.setOnClickListener((v)->{
            submitCoupon(v);
        });
        tmSubmitButton.setOnClickListener((v)->{
            checkTrueMoneyStatus(v);
        });
    }
    /**
     * The close icon is highlighted differently from the text fields: accent background at 0.7
     * alpha when focused, black background at 0.6 alpha when not.
     */
    private void  updateCloseIconFocus(View v, boolean hasFocus) {
        if (hasFocus) {
            closeIcon.setBackgroundResource(R.color.accent_material_dark_1);
            closeIcon.setAlpha(0.7f);
        } else {
            closeIcon.setBackgroundColor(Color.parseColor("#000000"));
            closeIcon.setAlpha(0.6f);
        }
    }
    private void  updateCouponFocus(View v, boolean hasFocus) {
        if (hasFocus) {
            couponCodeField.setAlpha(1f);
        } else {
            couponCodeField.setAlpha(0.5f);
        }
    }
    private void  updateTmFocus(View v, boolean hasFocus) {
        if (hasFocus) {
            tmCodeField.setAlpha(1f);
        } else {
            tmCodeField.setAlpha(0.5f);
        }
    }
    /**
     * Opening the coupon form hides its own button and the whole tm section, then shows closeIcon
     * and moves focus onto it. The D-pad therefore starts on the control that undoes this step.
     */
    private void showPayCPanel(View view) {
        detailPayCLayout.setVisibility(View.VISIBLE);
        payCButton.setVisibility(View.GONE);
        payTmLayout.setVisibility(View.GONE);
        closeIcon.setVisibility(View.VISIBLE);
        closeIcon.requestFocus();
        payCButton.setFocusable(false);
    }
    /**
     * Mirrors showPayCPanel for the tm form: the coupon section is hidden instead, and focus again
     * goes to closeIcon.
     */
    private void showPayTmPanel(View view) {
        detailPayTmLayout.setVisibility(View.VISIBLE);
        payTmButton.setVisibility(View.GONE);
        payCLayout.setVisibility(View.GONE);
        closeIcon.setVisibility(View.VISIBLE);
        closeIcon.requestFocus();
        payTmButton.setFocusable(false);
    }
    /**
     * Undoes whichever detail form is open. Both inputs and error texts are cleared first; then
     * each branch restores its own choice button and the other section and gives focus back to the
     * button that opened the form. The two checks are independent, so if both forms were visible,
     * both close and the tm button ends up focused.
     */
    private void resetPayPanels(View view) {
        payCButton.setFocusable(true);
        payTmButton.setFocusable(true);
        couponCodeField.setText("");
        couponErrorText.setVisibility(View.GONE);
        tmCodeField.setText("");
        tmErrorText.setVisibility(View.GONE);

        if(detailPayCLayout.getVisibility()==View.VISIBLE){
            detailPayCLayout.setVisibility(View.GONE);
            payCButton.setVisibility(View.VISIBLE);
            payTmLayout.setVisibility(View.VISIBLE);
            payCButton.requestFocus();
            closeIcon.setVisibility(View.GONE);
        }
        if(detailPayTmLayout.getVisibility()==View.VISIBLE){
            detailPayTmLayout.setVisibility(View.GONE);
            payTmButton.setVisibility(View.VISIBLE);
            payCLayout.setVisibility(View.VISIBLE);
            payTmButton.requestFocus();
            closeIcon.setVisibility(View.GONE);
        }

    }

    /**
     * Validates the three password fields before calling saveAccount, which always receives phone
     * and email. A password change needs all three fields filled and new equal to confirm; with
     * all three empty, the profile is saved without one. Other combinations only set an error,
     * e.g. old empty with new and confirm both "abc" fails every earlier test and ends in the last
     * branch, marking oldPassField.
     */
    private void submitAccountUpdate(View v) {
        errorText.setText("");
        String phoneTxt = phoneField.getText().toString();
        String emailTxt = emailField.getText().toString();
        String oldPassTxt = oldPassField.getText().toString();
        String NewPassTxt = newPassField.getText().toString();
        String  ConPassTxt = confirmPassField.getText().toString();
        if (!oldPassTxt.equals("") && !NewPassTxt.equals("") && !ConPassTxt.equals("")) {
            if (!NewPassTxt.equals(ConPassTxt)) {
                confirmPassField.setError("Password is not match ");
            } else {
                saveAccount(phoneTxt, emailTxt, oldPassTxt, NewPassTxt, ConPassTxt);
            }
        } else if (oldPassTxt.equals("") && NewPassTxt.equals("") && ConPassTxt.equals("")){
            saveAccount(phoneTxt, emailTxt, oldPassTxt, NewPassTxt, ConPassTxt);
        } else if (!NewPassTxt.equals("") && ConPassTxt.equals("")){
           confirmPassField.setError("Password is empty");
        } else if (NewPassTxt.equals("") && !ConPassTxt.equals("")){
            newPassField.setError("Password is empty");
        } else if (!oldPassTxt.equals("") && NewPassTxt.equals("") && ConPassTxt.equals("")){
            newPassField.setError("Password is empty");
            confirmPassField.setError("Password is empty");
        } else if (!oldPassTxt.equals("") && !NewPassTxt.equals("") && ConPassTxt.equals("")){
            newPassField.setError("Password is empty");
        } else if (!oldPassTxt.equals("") && NewPassTxt.equals("") && !ConPassTxt.equals("")){
            confirmPassField.setError("Password is not match ");
        }  else if (oldPassTxt.equals("") && !NewPassTxt.equals("") && !ConPassTxt.equals("")){
            oldPassField.setError("Password is not match ");
        }
    }
    /**
     * Follows the same pattern for the PIN. All three filled with new equal to confirm calls
     * changePin, and each listed partial case flags a field. Old filled with new and confirm both
     * empty matches no branch, so nothing is sent and no error is shown.
     */
    private void  submitPinChange(View v) {
        pinErrorText.setText("");
        String oldPin=oldPinField.getText().toString();
        String newPin=newPinField.getText().toString();
        String  conPin = confirmPinField.getText().toString();
        if (!oldPin.equals("") && !newPin.equals("") && !conPin.equals("")) {
            if (!newPin.equals(conPin)) {
                confirmPinField.setError("PIN is not match ");
            } else {
                changePin(oldPin,newPin);
            }
        } else if(newPin.equals("") && !conPin.equals("")){
            newPinField.setError("PIN is empty");
        }else if(!newPin.equals("") && conPin.equals("")){
            confirmPinField.setError("PIN is empty");
        }else if (oldPin.equals("") && !newPin.equals("") && !conPin.equals("")) {
            oldPinField.setError("PIN is empty");
        } else if(oldPin.equals("") && newPin.equals("") && conPin.equals("")){
            oldPinField.setError("PIN is empty");
            newPinField.setError("PIN is empty");
            confirmPinField.setError("PIN is empty");
        }
    }
    private void changePin(String oldpin,String newpin) {
        // Both PIN parameter names end in "code=", so the masking regex below rewrites
        // "&oldcode=1111&newcode=2222" to "&oldcode=***&newcode=***" while leaving the session
        // parameter readable.
        String xmlurl = getResources().getString(R.string.api_xml_url) + "new/user/vipcode/update/?" +
                "user_loggedsession=" + HomeActivity.sessionId + "&oldcode=" + oldpin + "&newcode=" + newpin;
        // the PIN codes are masked in the log
        Log.e("xmlurl", xmlurl.replaceAll("code=[^&]*", "code=***"));
        final ArrayList summaryList = new ArrayList<HashMap<String, String>>();

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                XmlApiClient apiClient = new XmlApiClient();
                String xml = apiClient.fetchXml(xmlurl);
                Document doc = null;
                try {
                    doc = apiClient.parseXml(xml);
                } catch (DOMException e) {
                }

                if (doc != null) {
                    // The first <changevipcode> element's result decides the message. With no
                    // element, onPostExecute returns without changing pinErrorText.
                    NodeList nl = doc.getElementsByTagName("changevipcode");

                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();

                        Element e = (Element) nl.item(i);
                        map.put("result", apiClient.getValue(e, "result"));
                        summaryList.add(map);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                if (summaryList.isEmpty()) return;
                String result=((HashMap<String, String>)summaryList.get(0)).get("result");
                // Only the exact result "ok" counts as success and shows white text; any other
                // text from the server is shown as it is, in red.
                if(result.equals("ok")){
                    pinErrorText.setVisibility(View.VISIBLE);
                    pinErrorText.setTextColor(Color.parseColor("white"));
                    pinErrorText.setText("PIN Changed");
                }else {
                    pinErrorText.setText(result);
                    pinErrorText.setTextColor(Color.parseColor("red"));
                    pinErrorText.setVisibility(View.VISIBLE);

                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, OtherSetting.this);
    }
    /**
     * Sends the profile and an optional password change for the current session. Every user value
     * passes through Uri.encode, so characters such as & or spaces cannot break the query string;
     * "a&b", for example, is sent as a%26b.
     */
    private void saveAccount(final String phone, String email, String oldPass, String newPass, String conPass) {
        final ArrayList summaryList = new ArrayList<HashMap<String,String>>();
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                XmlApiClient apiClient = new XmlApiClient();
                String xmlurl = getResources().getString(R.string.api_url) + "user/saveaccount/?" +
                        "user_loggedsession=" + HomeActivity.sessionId + "&phone="+ Uri.encode(phone) +"&email="
                        + Uri.encode(email) + "&old_pass=" + Uri.encode(oldPass) + "&new_pass=" + Uri.encode(newPass)
                        + "&new_pass_confirm=" + Uri.encode(conPass);
                lastXml = apiClient.fetchXml(xmlurl);
                Log.e("XML",lastXml);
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
                        map.put("debug", apiClient.getValue(e, "debug"));
                        summaryList.add(map);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // With no <data> element, result and message both fall back to empty strings. That
                // case takes the red failure branch and shows " , ".
                String result=summaryList.isEmpty() ? "" : ((HashMap<String, String>)summaryList.get(0)).get("result");
                String message=summaryList.isEmpty() ? "" : ((HashMap<String, String>)summaryList.get(0)).get("message");
                // An expired session arrives as the whole reply text "session failed", so the raw
                // reply is checked before the parsed result. The server logout is requested,
                // MainActivity is started from HomeActivity.currentActivity, and both that
                // activity and this one are finished.
                if (lastXml.equals("session failed")) {
                    callLogout();
                    Intent intent = new Intent(HomeActivity.currentActivity,MainActivity.class);
                    HomeActivity.currentActivity.startActivity(intent);
                    Toast.makeText(HomeActivity.currentActivity,"Session Fail ,Please Login Again", Toast.LENGTH_SHORT).show();

                    finish();
                    HomeActivity.currentActivity.finish();
                } else if (result.equals("success")) {
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setTextColor(Color.parseColor("#35B640"));
                    errorText.setText(result + " , " + message);
                }else {
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setTextColor(Color.parseColor("#EC2810"));
                    errorText.setText(result + " , " + message);
                }
                errorText.setText(result + " , " + message);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, OtherSetting.this);
    }
    /**
     * Sends a non-empty coupon code for the current session; an empty field only shows a toast.
     * The result of the last <udata> element decides the outcome.
     */
    private void submitCoupon(View v) {
        String couponTxt =couponCodeField.getText().toString();
        if (!couponTxt.equals("")) {
            String xmlurl = getResources().getString(R.string.api_url) + "user/payment/coupon/submit/?" +
                    "user_loggedsession=" + HomeActivity.sessionId + "&code=" + couponTxt;
            Log.e("xmlurl", xmlurl);
            final String[] couponHolder = {""};
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    XmlApiClient apiClient = new XmlApiClient();
                    String xml = apiClient.fetchXml(xmlurl);
                    Document doc = null;
                    try {
                        doc = apiClient.parseXml(xml);
                    } catch (DOMException e) {
                    }

                    if (doc != null) {
                        NodeList nl = doc.getElementsByTagName("udata");

                        for (int i = 0; i < nl.getLength(); i++) {
                            HashMap<String, String> map = new HashMap<String, String>();

                            Element e = (Element) nl.item(i);
                            couponHolder[0] = apiClient.getValue(e, "result");
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    // Exactly "ok" closes the whole settings screen after a toast. Any other
                    // result, including the empty string left when no <udata> arrives, is shown in
                    // couponErrorText and the form stays open.
                    if(couponHolder[0].equals("ok")){
                        couponErrorText.setVisibility(View.INVISIBLE);
                        Toast.makeText(getApplicationContext(),"Your Account has Been updated",Toast.LENGTH_LONG).show();
                           finish();
                    }  else {

                        couponErrorText.setText(couponHolder[0]);
                        couponErrorText.setVisibility(View.VISIBLE);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, OtherSetting.this);
        } else {
            Toast.makeText(getApplicationContext(), "Please Your Enter Code", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Second step of the tm flow. Within this class its only caller is StatusRetryRunnable, eight
     * seconds after the status check. It submits the code and reads the status child of the last
     * <udata> element.
     */
    final void submitTrueMoney(final String code){
        String xmlurl = getResources().getString(R.string.api_url) + "user/payment/truemoney/submit/?" +
               "user_loggedsession=" + HomeActivity.sessionId + "&code="+ code ;
        Log.e("xmlurl", xmlurl);
        final String[] statusHolder = {""};
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                XmlApiClient apiClient = new XmlApiClient();
                String xml = apiClient.fetchXml(xmlurl);
                Document doc = null;
                try {
                    doc = apiClient.parseXml(xml);
                } catch (DOMException e) {
                }

                if (doc != null) {
                    NodeList nl = doc.getElementsByTagName("udata");
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);
                        statusHolder[0] = apiClient.getValue(e, "status");

                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // Both branches hide the loader that TrueMoneyStatusTask showed. Success keeps the
                // green text colour that task set, while failure switches it to red; the leading
                // spaces are part of the displayed text.
                if(statusHolder[0].equals("ok")){
                    loader.setVisibility(View.GONE);
                    tmErrorText.setText("              " +statusHolder[0] + " :  Your Account has Been updated");
                }   else {
                    loader.setVisibility(View.GONE);
                    tmErrorText.setTextColor(Color.parseColor("red"));
                    tmErrorText.setText("              " + "Sorry! : Your password cannot be used. ");
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }
    /**
     * Starts the two-step tm flow for a non-empty code: a status check now, then a submit after a
     * fixed delay. Fresh one-slot holders are created on every click, so overlapping checks do not
     * share results.
     */
    private void checkTrueMoneyStatus(View v) {
        String tmTxt =tmCodeField.getText().toString();
        if (!tmTxt.equals("")) {
            String xmlurl = getResources().getString(R.string.api_url) + "user/payment/truemoney/check_status/?" +
                    "user_loggedsession=" + HomeActivity.sessionId + "&code="+ tmTxt +"" ;
            Log.e("xmlurl", xmlurl);
            final String[] resultHolder = new String[1];
            final String[] statusHolder = new String[1];
            new TrueMoneyStatusTask(this, xmlurl, resultHolder, statusHolder, tmTxt)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        } else {
            Toast.makeText(getApplicationContext(), "Please Your Enter Code", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Logout request whose reply is ignored and which nothing waits for, so callers such as
     * logoutAndRestart move on to MainActivity immediately.
     */
    private void callLogout(){
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                XmlApiClient apiClient = new XmlApiClient();
                apiClient.fetchXml(getResources().getString(R.string.api_url) + "user/logout/?" +
                        "user_loggedsession=" + HomeActivity.sessionId);
                Log.e("callLogout",getResources().getString(R.string.api_url) + "user/logout/?" +
                        "user_loggedsession=" + HomeActivity.sessionId);
                return null;

            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, OtherSetting.this);

    }
    /**
     * Shows the balance from the first <packages> element of user/summary, e.g. "Point : 120". It
     * runs from onCreate and again after every purchase attempt.
     */
    private void loadPlayerPoints(){
        final ArrayList summaryList = new ArrayList<HashMap<String,String>>();
        final ArrayList packageList = new ArrayList<HashMap<String,String>>();
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                XmlApiClient apiClient = new XmlApiClient();
                String xml = apiClient.fetchXml(getResources().getString(R.string.api_url) + "user/summary/?" +
                        "user_loggedsession=" + HomeActivity.sessionId);
                Log.e("summary_XML",xml);
                Document doc = null;
                try {
                    doc = apiClient.parseXml(xml);
                } catch (DOMException e) {
                }

                if (doc != null) {
                    NodeList nl = doc.getElementsByTagName("packages");

                    for (int i = 0; i < nl.getLength(); i++) {
                        Element e = (Element) nl.item(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("balance", apiClient.getValue(e, "balance"));
                        packageList.add(map);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                if (packageList.isEmpty()) return;
                String balance=((HashMap<String, String>)packageList.get(0)).get("balance");
                Log.e("summary_XML",balance);
                pointText.setText("Point : " + balance);

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, OtherSetting.this);
    }
    /**
     * Buys the package with the given code after the user confirms in the dialog built by
     * loadPackages. The result of the last <buypack> element is read.
     */
    private void buyPackage(final String packageCode) {
        String xmlurl = getResources().getString(R.string.api_xml_url) + "new/buy/package/?" +
                "user_loggedsession=" + HomeActivity.sessionId + "&package_code=" + packageCode;
        Log.e("xmlurl", xmlurl);
        final String[] summaryHolder = {""};

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                XmlApiClient apiClient = new XmlApiClient();
                String xml = apiClient.fetchXml(xmlurl);
                Document doc = null;
                try {
                    doc = apiClient.parseXml(xml);
                } catch (DOMException e) {
                }

                if (doc != null) {
                    NodeList nl = doc.getElementsByTagName("buypack");
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);
                        summaryHolder[0] = apiClient.getValue(e, "result");
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object objects) {
                super.onPostExecute(objects);
            // Only "done" counts as success and shows the accUpdated string. Any other result is
            // shown unchanged in the toast, including an empty one when no element came back.
            if(summaryHolder[0].equals("done")){
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.accUpdated),Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), summaryHolder[0], Toast.LENGTH_LONG).show();
            }
                // The balance is reloaded after success and failure alike, so the points label
                // shows the server's figure after each attempt.
                loadPlayerPoints();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }
    /**
     * Fills the packages grid. It sets the user and IP line from HomeActivity, fetches
     * user/packages/listing, builds one map per <package> with package_code and package_image, and
     * hands the list to PaymentAdListAdapter. Clicking a tile asks for confirmation and then calls
     * buyPackage.
     */
    public void loadPackages() {
        userIpText.setText("User: " + HomeActivity.userName + " IP: " + HomeActivity.clientIp);
        final ArrayList packageList = new ArrayList<HashMap<String,String>>();
        String xmlurl = getResources().getString(R.string.api_url) + "user/packages/listing/?" +
                "user_loggedsession=" + HomeActivity.sessionId;
        Log.e("xmlurl", xmlurl);
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                XmlApiClient apiClient = new XmlApiClient();
                String xml = apiClient.fetchXml(xmlurl);
                Document doc = null;
                try {
                    doc = apiClient.parseXml(xml);
                } catch (DOMException e) {
                }
                if (doc != null) {
                    NodeList nl = doc.getElementsByTagName("package");
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);
                        HashMap<String, String> map2 = new HashMap<String, String>();
                        map2.put("package_code", apiClient.getValue(e, "package_code"));
                        map2.put("package_image", apiClient.getValue(e, "package_image"));
                        packageList.add(map2);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object objects) {
                super.onPostExecute(objects);
                // Focusability, the adapter and all grid listeners are set in onPostExecute, so
                // until the listing arrives the grid has no adapter and no click handling.
                packageGrid.setFocusable(true);

               // Create our list adapter
               PaymentAdListAdapter adapter = new PaymentAdListAdapter(getApplicationContext(), packageList);
               packageGrid.setAdapter(adapter);

               // Show the selector only while the grid has focus.
               packageGrid.setOnFocusChangeListener((v, hasFocus) -> {
                   if (hasFocus == true) {
                       Drawable d = getResources().getDrawable(R.drawable.selector);
                       packageGrid.setSelector(d);
                   } else {
                       packageGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
                   }
               });

               // Add a click listener to the grid view items.
               packageGrid.setOnItemClickListener((parent, view, position, id) -> {

                   // position indexes packageList directly, so the adapter has to keep the list's
                   // order. A click on tile 2, for example, buys the package_code of
                   // packageList.get(2).
                   final String packageCode=((HashMap<String, String>)packageList.get(position)).get("package_code");

                   final String dialogText = "<font color='#ffffff'>" + "<b>" + getResources().getString(R.string.confirm_package_title) + "</b>" + "<br><br>" + getResources().getString(R.string.confirm_package_text) + "</font>";
                   final String dialogMessage = Html.fromHtml(dialogText).toString();

                   AlertDialog.Builder builder = new AlertDialog.Builder(OtherSetting.this);
                   builder.setMessage(dialogMessage);
                   builder.setNegativeButton(Html.fromHtml("<font color='#ffffff'>" + getResources().getString(R.string.generic_no) + "</font>"), null);
                   // packageCode is captured when the tile is clicked, so ok buys that package
                   // even if focus has moved to another tile meanwhile.
                   builder.setPositiveButton(Html.fromHtml("<font color='#ffffff'>" + getResources().getString(R.string.generic_ok) + "</font>"), new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           buyPackage(packageCode);
                       }
                   });
                   final AlertDialog dialog = builder.create();
                   dialog.show();

                   // Set the dialog buttons to be focusable
                   final Button dialogNegativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                   final Button dialogPositiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                   dialogNegativeButton.setBackgroundColor(Color.parseColor("#333333"));
                   dialogNegativeButton.setFocusable(true);
                   dialogPositiveButton.setBackgroundColor(Color.parseColor("#333333"));
                   dialogPositiveButton.setFocusable(true);
                   dialogNegativeButton.setOnFocusChangeListener((v1, hasFocus1) -> {
                       if (hasFocus1) {
                           dialogNegativeButton.setBackgroundResource(R.color.accent_material_dark_1);
                       } else {
                           dialogNegativeButton.setBackgroundColor(Color.parseColor("#333333"));
                       }
                   });
                   dialogPositiveButton.setOnFocusChangeListener((v12, hasFocus12) -> {
                       if (hasFocus12) {
                           dialogPositiveButton.setBackgroundResource(R.color.accent_material_dark_1);
                       } else {
                           dialogPositiveButton.setBackgroundColor(Color.parseColor("#333333"));
                       }
                   });
               });

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }
    /**
     * Builds the screen. It binds views, starts the reseller, account, packages and points loads,
     * wires focus and click handlers, and restores the external player choice, the ffmpeg text and
     * an optional direct jump to the settings panel. loadSettings is left to onResume, which runs
     * after this on every start.
     */
    @Override
    protected void onCreate ( Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_othersetting);
        // On tablets the action bar is hidden and the window goes fullscreen.
        if (HomeActivity.deviceType.equals("tablet")) {
            getSupportActionBar().hide();
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Sets the default font used by the Calligraphy wrapper installed in attachBaseContext,
        // taken from the fonts/ asset folder plus the font string resource.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/"+getResources().getString(R.string.font) )
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
        // This starts before resellerText is looked up. That works because onPostExecute runs on
        // the UI thread and so cannot run until onCreate returns, and by then resellerText is
        // bound.
        loadResellerInfo();
        accountButton=findViewById(R.id.btnAccount);
        settingButton=findViewById(R.id.btnSetting);
        editPinButton=findViewById(R.id.btnEditPin);
        topUpButton=findViewById(R.id.btnTopUp);
        packagesButton=findViewById(R.id.btnPackages);
        helpButton=findViewById(R.id.btnHelp);
        logoutButton=findViewById(R.id.btnLogout);
        accountLayout=findViewById(R.id.account);
        settingLayout=findViewById(R.id.setting);
        topUpLayout=findViewById(R.id.top_up);
        packagesLayout=findViewById(R.id.packages);
        helpLayout=findViewById(R.id.help);
        editPinLayout=findViewById(R.id.editPin);
        errorText=findViewById(R.id.txterr);
        resellerText=findViewById(R.id.resellercontact);
        closeIcon=findViewById(R.id.close);
        tmImage = findViewById(R.id.img_tm);
        couponImage =findViewById(R.id.img_coupon);
        nameText=findViewById(R.id.editTextName);
        phoneField=findViewById(R.id.editTextPhone);
        emailField=findViewById(R.id.editTextEmail);
        oldPassField=findViewById(R.id.editOldPass);
        newPassField=findViewById(R.id.editNewPass);
        confirmPassField=findViewById(R.id.editConPass);
        submitButton=findViewById(R.id.btnSubmit);
        payCButton=findViewById(R.id.lnPayC);
        payCLayout=findViewById(R.id.PayC);
        detailPayCLayout=findViewById(R.id.detailPayC);
        couponCodeField =findViewById(R.id.editTextPayC);
        couponSubmitButton=findViewById(R.id.buttonC);
        couponErrorText=findViewById(R.id.txtErrC);
        payTmLayout=findViewById(R.id.PayTm);
        payTmButton=findViewById(R.id.lnPayTm);
        detailPayTmLayout=findViewById(R.id.detailPayTm);
        tmCodeField=findViewById(R.id.editTextTm);
        tmSubmitButton=findViewById(R.id.buttonTm);
        tmErrorText=findViewById(R.id.txtErrTm);
        loader=findViewById(R.id.loader);
        vipButton=findViewById(R.id.btnVip);
        oldPinField=findViewById(R.id.oldPin);
        newPinField=findViewById(R.id.newPin);
        confirmPinField=findViewById(R.id.conPin);
        submitPinButton=findViewById(R.id.btnSubmitPin);
        pinErrorText=findViewById(R.id.txterrpin);
        userIpText = findViewById(R.id.textUSIP);
        pointText =findViewById(R.id.textPoint);
        packageGrid=findViewById(R.id.gridViewPack);
        TextView txtinfo=findViewById(R.id.textinfo);
        Switch switchRtmp = findViewById(R.id.switchRtmp);
        Switch switchLivePause = findViewById(R.id.switchLivePause);
        Switch switchMx = findViewById(R.id.switchMx);
        Switch switchPlayerClassic = findViewById(R.id.switchPlayerClassic);
        Switch switchExtPlayer = findViewById(R.id.switchExtPlayer);
        mxToggleGroup = findViewById(R.id.toggleMX);
        delayText=findViewById(R.id.textView50);

        ffmpegField = findViewById(R.id.txtFfmpeg);

        // Mirrors the shared flag into the radio group, so the checked button matches
        // extPlayerEnabled each time the screen opens.
        if( HomeActivity.extPlayerEnabled)
            mxToggleGroup.check(R.id.on);
        else
            mxToggleGroup.check(R.id.off);
        // Setting TabletSetup.settingsEntry to "OpenSetting" requests the settings panel first.
        // The request is consumed here by clearing it.
        if(TabletSetup.settingsEntry.equals("OpenSetting")){
            settingLayout.setVisibility(View.VISIBLE);
            editPinLayout.setVisibility(View.GONE);
            accountLayout.setVisibility(View.GONE);
            topUpLayout.setVisibility(View.GONE);
            packagesLayout.setVisibility(View.GONE);
            helpLayout.setVisibility(View.GONE);
            TabletSetup.settingsEntry="";
        }

        // Shows the current static ffmpeg arguments for editing; saveCmdClick writes them back.
        ffmpegField.setText(ffmpegArgs);

        Button updateButton =findViewById(R.id.btnUpdate);
        tvResButton=findViewById(R.id.btnTvRes);
        tvServerButton=findViewById(R.id.btnTvServer);
        vodResButton=findViewById(R.id.btnVodRes);
        vodServerButton=findViewById(R.id.btnVodServer);
        Button speedtestButton = findViewById(R.id.btnSpeedtest);
        Button mywebButton = findViewById(R.id.button3);
        Button aboutusButton = findViewById(R.id.button9);
        audioButton = findViewById(R.id.btnVodAudio);
        subsButton = findViewById(R.id.btnVodSub);

        // accountButton takes the initial focus, giving D-pad navigation a starting point on the
        // tab buttons.
        accountButton.requestFocus();
        accountButton.setFocusable(true);
        settingButton.setFocusable(true);
        topUpButton.setFocusable(true);
        packagesButton.setFocusable(true);
        helpButton.setFocusable(true);
        logoutButton.setFocusable(true);
        submitButton.setFocusable(true);
        editPinButton.setFocusable(true);
        // These setup calls must follow the findViewById block above, because they register
        // listeners on the bound views immediately.
        setupAccountFocus();
        setupPinFocus();
        setupPayFocus();
        // loadPackages and loadPlayerPoints each start their own request on the thread pool, so
        // their replies can arrive in either order.
        loadPackages();
        loadPlayerPoints();

        accountButton.setOnClickListener((v) -> {
            showAccountPanel(v);
        });
        settingButton.setOnClickListener((v) -> {
            showSettingPanel(v);
        });
        editPinButton.setOnClickListener((v) -> {
            showEditPinPanel(v);
        });
        topUpButton.setOnClickListener((v) -> {
            showTopUpPanel(v);
        });
        packagesButton.setOnClickListener((v) -> {
            showPackagesPanel(v);
        });
        helpButton.setOnClickListener((v) -> {
            showHelpPanel(v);
        });
        logoutButton.setOnClickListener((v) -> {
            showLogoutDialog(v);
        });
    }
    /**
     * Refreshes the settings labels and the VIP label each time the screen comes to the front,
     * including the first start and every return from PinActivity or a settings sub-activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadSettings();

        if (HomeActivity.privateMode.equals("no")) {
            vipButton.setText("VIP OFF");
        } else {
            vipButton.setText("VIP ON");
        }
    }

    /**
     * AsyncTask that checks the TrueMoney payment status and then submits the code after a delay.
     */
    static class TrueMoneyStatusTask extends AsyncTask {
        /**
         * The task holds the activity explicitly because, as a static nested class, it has no
         * implicit outer reference. The two holders are filled in doInBackground and read in
         * onPostExecute, and code is kept for the delayed submit.
         */
        final OtherSetting setting;
        final String statusUrl;
        final String[] resultHolder;
        final String[] statusHolder;
        final String code;

        TrueMoneyStatusTask(OtherSetting setting, String statusUrl,
                            String[] resultHolder, String[] statusHolder, String code) {
            this.setting = setting;
            this.statusUrl = statusUrl;
            this.resultHolder = resultHolder;
            this.statusHolder = statusHolder;
            this.code = code;
        }

        /**
         * Reads result and status from the last <data> element of the status reply. If none is
         * found, both holders stay null.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            XmlApiClient apiClient = new XmlApiClient();
            String xml = apiClient.fetchXml(statusUrl);
            Document doc = null;
            try {
                doc = apiClient.parseXml(xml);
            } catch (DOMException e) {
            }
            if (doc != null) {
                NodeList nl = doc.getElementsByTagName("data");
                for (int i = 0; i < nl.getLength(); i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    Element e = (Element) nl.item(i);
                    resultHolder[0] = apiClient.getValue(e, "result");
                    statusHolder[0] = apiClient.getValue(e, "status");
                }
            }
            return null;
        }

        /**
         * Shows the loader and the reply as "status:result" in green, then schedules the submit
         * step. The status does not change what happens next: submission follows eight seconds
         * later whatever came back, and with no <data> element the text reads "null:null".
         */
        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            setting.loader.setVisibility(View.VISIBLE);
            setting.tmErrorText.setTextColor(Color.parseColor("#00CC33"));
            setting.tmErrorText.setText(statusHolder[0] + ":" + resultHolder[0]);
            setting.tmErrorText.setVisibility(View.VISIBLE);
            // new Handler() with no arguments binds to the current thread's looper. onPostExecute
            // runs on the UI thread, so the runnable later runs there too and may touch views;
            // 8000 is in milliseconds.
            new Handler().postDelayed(new StatusRetryRunnable(this), 8000);
        }
    }

    /**
     * Delayed runnable that submits the TrueMoney code after the status check.
     */
    static class StatusRetryRunnable implements Runnable {
        /**
         * Holds the finished task, which gives access to both the activity and the code that was
         * checked.
         */
        final TrueMoneyStatusTask task;

        StatusRetryRunnable(TrueMoneyStatusTask task) {
            this.task = task;
        }

        /**
         * Submits the checked tm code through the activity stored in the task.
         */
        @Override
        public void run() {
            task.setting.submitTrueMoney(task.code);
        }
    }
}
