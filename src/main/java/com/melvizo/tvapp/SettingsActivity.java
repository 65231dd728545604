/*
 * Shows the app's settings screen and keeps most of its choices in static fields of HomeActivity
 * rather than in this activity. onCreate binds the views and copies the player flags into the
 * switches. Each onResume calls loadServerSettings, which fetches the account's settings XML in
 * the background, stores the values in HomeActivity and writes them onto the buttons. The TV
 * quality, TV server, audio and subtitle screens send the chosen value to the API and close, so
 * the next onResume here shows the result. downloadUpdate fetches an APK to external storage,
 * checks it with isSignedLikeThisApp and only then asks the system to install it.
 */
package com.melvizo.tvapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.uplay.v3.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

// Settings Activity
public class SettingsActivity extends Activity {

    Switch rtmpSwitch;  // TV RTMP Switch
    Switch livePauseSwitch;  // TV Live Pause Switch
    Switch mxSwitch;  // MX Player Switch
    Switch classicPlayerSwitch;  // TV Classic Player Switch
    Switch extPlayerSwitch;  // TV External Player Switch
    EditText ffmpegText;    // TV RTMP cmds
    /**
     * Argument string shown in ffmpegText and replaced by saveCmdClick; being static, it keeps its
     * value across instances of this activity, but it is not written to preferences here.
     */
    public static String ffmpegArgs = " -c:v libx264 -preset ultrafast -c:a aac -strict -2 -vf drawtext=fontsize=45:fontfile=/system/fonts/DroidSans.ttf:fontcolor=white:text=IHD";
    Button tvResButton; // TV Quality Button
    Button tvServerButton;  // TV Server Button
    Button vodResButton;    // VOD Quality Button
    Button vodServerButton; // VOD Server Button
    Button vipButton;   // VIP button
    Button vodAudioButton;  // VOD Audio Button
    Button vodSubButton;    // VOD Sub Button
    TextView delayText; // Overlay Delay

    // Open Settings Activity for TV Quality
    private void openTvRes(){
        Intent i = new Intent(this, SettingsTvRes.class);
        startActivity(i);
    }

    // Open Settings Activity for TV Server
    private void openTvServer(){
        Intent i = new Intent(this, SettingsTvServer.class);
        startActivity(i);
    }

    // Open Settings Activity for VOD Quality
    private void openVodQuality(){
        Intent i = new Intent(this, SettingsVodQuality.class);
        startActivity(i);
    }

    // Open Settings Activity for VOD Server
    private void openVodServer(){
        Intent i = new Intent(this, SettingsVodActivity.class);
        startActivity(i);
    }

    // Open Settings Activity for VOD Audio
    private void openVodAudio(){
        Intent i = new Intent(this, SettingsVodAudio.class);
        startActivity(i);
    }

    // Open Settings Activity for VOD Subs
    private void openVodSubs(){
        Intent i = new Intent(this, SettingsVodSubs.class);
        startActivity(i);
    }

    // Check that the downloaded package is this app, signed with the same certificates
    private boolean isSignedLikeThisApp(File apk) {
        PackageManager pm = getPackageManager();
        // GET_SIGNATURES reads the certificates from the APK file itself; a missing, partial or
        // unparsable file gives null and so fails the check.
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals needs the same number of signatures in the same order, each equal; a
            // different package name fails even when the certificates match.
            return getPackageName().equals(archive.packageName)
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            // If this app's own package info can't be read, the update is refused.
            return false;
        }
    }

    // Start background process to download the App Update
    public void downloadUpdate(final String url){
        final ProgressDialog mProgressDialog = new ProgressDialog(SettingsActivity.this);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMessage(getResources().getString(R.string.downloadupdate));
        // With setCancelable(false), a back press doesn't close the dialog while the download
        // runs.
        mProgressDialog.setCancelable(false);
        // The bar is scaled in megabytes, so a 55 MB file fills it.
        mProgressDialog.setMax(55);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setProgressDrawable(getResources().getDrawable(R.drawable.redprogressbar));
        mProgressDialog.show();
        // doInBackground runs on a worker thread and onPostExecute on the UI thread; onPostExecute
        // also runs after a failed download, and then the signature check rejects whatever was
        // written.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] parametros) {
                try {
                    URL downloadUrl = new URL(url);
                    HttpURLConnection c = (HttpURLConnection) downloadUrl.openConnection();
                    c.setRequestMethod("GET");
                    c.setDoOutput(false);
                    c.connect();
                    // mkdirs leaves an existing folder as it is. The fixed name app.apk is
                    // overwritten on each download, and onPostExecute rebuilds the same path, so
                    // the two must change together.
                    String PATH = Environment.getExternalStorageDirectory()   + "/download/";
                    File file = new File(PATH);
                    file.mkdirs();
                    File outputFile = new File(file, "app.apk");
                    FileOutputStream fos = new FileOutputStream(outputFile);
                    InputStream is = c.getInputStream();
                    byte[] buffer = new byte[1024];
                    int len1 = 0;
                    long currentTotal = 0;
                    // Progress is shown in megabytes already written
                    while ((len1 = is.read(buffer)) != -1) {
                        // The length is read before this chunk is written. Example: after
                        // 3,145,728 bytes it divides to 3 MB; integer division drops the
                        // remainder, so 1,500,000 bytes still shows 1.
                        currentTotal = outputFile.length();
                        currentTotal = currentTotal / 1024 / 1024;
                        mProgressDialog.setProgress((int)currentTotal);
                        fos.write(buffer, 0, len1);
                    }
                    fos.close();
                    is.close();
                }  catch (IOException e) {
                    e.printStackTrace();
                    // A Toast has to be shown from the UI thread, hence runOnUiThread;
                    // onPostExecute may then show a second error toast.
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Update error!", Toast.LENGTH_LONG).show());
                }
                return null;
            }
            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                // Same path as the one written in doInBackground.
                File apkFile = new File(Environment.getExternalStorageDirectory()
                        + "/download/app.apk");
                // A failed check deletes the file and closes settings without offering an install.
                if (!isSignedLikeThisApp(apkFile)) {
                    apkFile.delete();
                    Toast.makeText(getApplicationContext(), "Update error!", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                Intent promptInstall = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(Uri.fromFile(apkFile),
                                "application/vnd.android.package-archive");
                // NEW_TASK starts the installer screen in its own task, and finish then closes
                // settings behind it.
                promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(promptInstall);
                finish();
            }
        }.execute();
    }

    @Override
    protected void attachBaseContext(Context ctx) {
        // super is called first because getSharedPreferences below goes through the base context
        // it sets.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(ctx));
        // A copy, so the configuration of ctx itself is left unchanged.
        Configuration updatedConfig = new Configuration(ctx.getResources().getConfiguration());
        SharedPreferences settings = getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE);
        // When screen_scale was never saved, 240 dpi is used; the stored value replaces the device
        // density for the resources this activity loads.
        int screenScale = settings.getInt("screen_scale", 240);
        updatedConfig.densityDpi = screenScale;
        // applyOverrideConfiguration must run before the activity's resources are first used,
        // which is why it sits in attachBaseContext.
        applyOverrideConfiguration(updatedConfig);
    }

    // Load the current Settings from the API
    public void loadServerSettings() {
        final ArrayList<HashMap<String, String>> resultList = new ArrayList<>();
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] parametros) {
                XmlApiClient xmlApiClient = new XmlApiClient();
                // A blocking fetch on the worker thread; the query carries the current language
                // and session id from HomeActivity.
                String xml = xmlApiClient.fetchXml(getResources().getString(R.string.api_url) + "settings/?lang=" + HomeActivity.language + "&user_loggedsession=" + HomeActivity.sessionId);
                // The logged URL leaves out the session id.
                Log.e("XMLURL", getResources().getString(R.string.api_url) + "settings/?lang=" + HomeActivity.language);
                Log.e("XML", xml);
                Document doc = null;
                try {
                    // A DOMException leaves doc null, so nothing is stored, and onPostExecute
                    // still labels the buttons with the earlier HomeActivity values.
                    doc = xmlApiClient.parseXml(xml);
                } catch (DOMException e) {
                }
                if ((doc != null)) {
                    // Each result element overwrites the same fields, so with several the last one
                    // wins.
                    NodeList nl = doc.getElementsByTagName("result");
                    for (int i = 0; i < nl.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<>();
                        Element e = (Element) nl.item(i);
                        // The server's settings are kept in HomeActivity fields, which
                        // onPostExecute shows on the buttons.
                        HomeActivity.tvServer = xmlApiClient.getValue(e,"v3_server");
                        HomeActivity.tvQuality = xmlApiClient.getValue(e,"v3_res");
                        HomeActivity.serverName = xmlApiClient.getValue(e, "vod_server");
                        HomeActivity.vodQuality = xmlApiClient.getValue(e, "vod_default_res");
                        HomeActivity.vodAudio = xmlApiClient.getValue(e, "vod_default_audio");
                        HomeActivity.vodSubs = xmlApiClient.getValue(e, "vod_default_subs");
                        // The map is always empty. resultList only counts the "result" elements
                        // and is never read.
                        resultList.add(map);

                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                // Runs on the UI thread after the fetch, so the buttons bound in onCreate can be
                // updated; each label is a string resource, a space and the stored value.
                tvResButton.setText(getResources().getString(R.string.DefaultQuality) + " " + HomeActivity.tvQuality);
                tvServerButton.setText(getResources().getString(R.string.DefaultServer) + " " + HomeActivity.tvServer);
                vodResButton.setText(getResources().getString(R.string.VODQuality) + " " + HomeActivity.vodQuality);
                vodServerButton.setText(getResources().getString(R.string.VODServer) + " " + HomeActivity.serverName);
                vodAudioButton.setText(getResources().getString(R.string.audio) + " " + HomeActivity.vodAudio);
                vodSubButton.setText(getResources().getString(R.string.subs) + " " + HomeActivity.vodSubs);
                // overlayDelay is in milliseconds and shown in whole seconds: 2500 shows 2.
                delayText.setText(String.valueOf(HomeActivity.overlayDelay/1000));
            }
        }.execute();
    }

    // Decrease the delay by one second, never below one second
    public void btnDelayMinusClick(View v){
        // Example: 3000 becomes 2000 and shows 2; at 1000 the click changes nothing.
        if (HomeActivity.overlayDelay > 1000){
            HomeActivity.overlayDelay = HomeActivity.overlayDelay - 1000;
            delayText.setText(String.valueOf(HomeActivity.overlayDelay/1000));
        }
    }

    // Increase the delay by one second
    public void btnDelayPlusClick(View v){
        // No upper limit is applied here; 4000 becomes 5000 and shows 5.
        HomeActivity.overlayDelay = HomeActivity.overlayDelay + 1000;
        delayText.setText(String.valueOf(HomeActivity.overlayDelay/1000));
    }

    public void btnFeedbackClick(View v){
        Intent i = new Intent(getApplicationContext(), FeedbackActivity.class);
        startActivity(i);
    }

    // Ask for the PIN to turn VIP on, or turn it off directly
    public void btnPinClick(View v){
        // privateMode is compared as a string. Any value other than "no" counts as on, so a click
        // turns it off at once without asking for a PIN.
        if (HomeActivity.privateMode.equals("no")){
            // The PIN screen handles turning VIP on; vipButton is relabelled by onResume when this
            // activity comes back.
            Intent i = new Intent(this, PinActivity.class);
            i.putExtra("from", "tv");
            startActivity(i);
        }else{
            HomeActivity.privateMode="no";
            HomeActivity.needsNavRefresh=true;
            vipButton.setText("VIP OFF");
        }
    }

    public void btnSpeedtestClick(View v){
        Intent i = new Intent(getApplicationContext(), SpeedTest_Phone.class);
        startActivity(i);
    }

    // Open TV Quality Settings
    public void btnTvResClick(View v){
        openTvRes();
    }

    // Open TV Server Settings
    public void btnTvServerClick(View v){
        openTvServer();
    }

    // Start Update process
    public void btnUpdateClick(View v){
        if (HomeActivity.loggedIn){
            Toast.makeText(getApplicationContext(), "Already Updated to the last version", Toast.LENGTH_LONG).show();
        }else{
            // The download URL comes from a string resource, not from the server settings.
            downloadUpdate(getResources().getString(R.string.apk_url));
        }
    }

    // Open VOD Audio Settings
    public void btnVodAudioClick(View v){
        openVodAudio();
    }

    // Open VOD Quality Settings
    public void btnVodResClick(View v){
        openVodQuality();
    }

    // Open VOD Server Settings
    public void btnVodServerClick(View v){
        openVodServer();
    }

    // Open VOD Subs Settings
    public void btnVodSubClick(View v){
        openVodSubs();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets Calligraphy's default font from the font string resource under fonts/ before
        // setContentView inflates the views.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/" + getResources().getString(R.string.font))
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_settings);
        rtmpSwitch = findViewById(R.id.switchRtmp);
        livePauseSwitch = findViewById(R.id.switchLivePause);
        mxSwitch = findViewById(R.id.switchMx);
        classicPlayerSwitch = findViewById(R.id.switchPlayerClassic);
        extPlayerSwitch = findViewById(R.id.switchExtPlayer);
        delayText = findViewById(R.id.textView50);
        ffmpegText = findViewById(R.id.txtFfmpeg);
        // Each switch is set once here from its HomeActivity flag. After that the click handlers
        // flip the flag without reading the switch, so the two stay in step only through those
        // clicks.
        if (HomeActivity.defaultPlayerEnabled){
            rtmpSwitch.setChecked(true);
        }else {
            rtmpSwitch.setChecked(false);
        }
        if (HomeActivity.livePauseEnabled) {
            livePauseSwitch.setChecked(true);
        }else {
            livePauseSwitch.setChecked(false);
        }
        if (HomeActivity.mxPlayerEnabled) {
            mxSwitch.setChecked(true);
        }else {
            mxSwitch.setChecked(false);
        }
        if (HomeActivity.classicPlayerEnabled){
            classicPlayerSwitch.setChecked(true);
        }else{
            classicPlayerSwitch.setChecked(false);
        }
        if (HomeActivity.extPlayerEnabled){
            extPlayerSwitch.setChecked(true);
        }else{
            extPlayerSwitch.setChecked(false);
        }
        // Shows the current static ffmpegArgs, which saveCmdClick reads back.
        ffmpegText.setText(ffmpegArgs);
        Button updateButton = findViewById(R.id.btnUpdate);
        // These buttons are fields because loadServerSettings and btnPinClick relabel them later.
        tvResButton = findViewById(R.id.btnTvRes);
        tvServerButton = findViewById(R.id.btnTvServer);
        vodResButton = findViewById(R.id.btnVodRes);
        vodServerButton = findViewById(R.id.btnVodServer);
        Button speedtestButton = findViewById(R.id.btnSpeedtest);
        Button feedbackButton = findViewById(R.id.button3);
        Button extraButton = findViewById(R.id.button9);
        vipButton = findViewById(R.id.btnVip);
        vodAudioButton = findViewById(R.id.btnVodAudio);
        vodSubButton = findViewById(R.id.btnVodSub);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Reloads on every resume, so coming back from a screen that changed a setting shows the
        // server's current value.
        loadServerSettings();
        // Relabels vipButton from privateMode, which picks up a change made on the PIN screen.
        if (HomeActivity.privateMode.equals("no")){
            vipButton.setText("VIP OFF");
        }else{
            vipButton.setText("VIP ON");
        }
    }

    public void saveCmdClick(View v){
        // The edited text replaces ffmpegArgs as typed, and the screen closes.
        ffmpegArgs = ffmpegText.getText().toString();
        finish();
    }

    public void switchClassicPlayerClick(View v){
        // Flips the flag instead of reading the switch, relying on onCreate having set the switch
        // from this same flag.
        HomeActivity.classicPlayerEnabled = HomeActivity.classicPlayerEnabled ? false : true;
    }

    public void switchExtPlayerClick(View v){
        HomeActivity.extPlayerEnabled = HomeActivity.extPlayerEnabled ? false : true;
    }

    public void switchLivePauseClick(View v){
        HomeActivity.livePauseEnabled = HomeActivity.livePauseEnabled ? false : true;
    }

    public void switchMxClick(View v){
        HomeActivity.mxPlayerEnabled = HomeActivity.mxPlayerEnabled ? false : true;
    }

    public void switchRtmpClick(View v){
        HomeActivity.defaultPlayerEnabled = HomeActivity.defaultPlayerEnabled ? false : true;
    }
}
