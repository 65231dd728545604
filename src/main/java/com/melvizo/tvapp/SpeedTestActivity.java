/*
 * Measures download speed to each server listed by the API and offers to make the fastest one the
 * user's server. A start fetches and parses the server XML in the background, then runs one
 * InternetSpeedBuilder test per server in list order, each finished test starting the next. The
 * first server's result fills the first slot and every later one overwrites the second, so the
 * final choice is between the first and last server. One second after the last test a dialog names
 * the winner; declining closes the activity and accepting sends the choice. testFinished keeps the
 * back key from leaving during the run.
 */
package com.melvizo.tvapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.uplay.v3.R;

import com.example.internet_speed_testing.InternetSpeedBuilder;
import com.example.internet_speed_testing.ProgressionModel;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SpeedTestActivity extends Activity{
    /**
     * Set by onTotalProgress at 100 percent: speed1 for server 0, speed2 for each later server;
     * speed2 is null until a later server has finished.
     */
    Double speed1;
    Double speed2;

    TextView speedText1;
    TextView speedText2;

    TextView serverText1;
    TextView serverText2;

    ProgressBar statusBar1;
    ProgressBar statusBar2;

    Long startTime;

    /**
     * False from the start of each server's test until the last one completes; true initially so
     * back works before any test.
     */
    Boolean testFinished=true;

    final ArrayList<HashMap<String, String>> servers = new ArrayList<>();

    /**
     * Set to servers.size() by startTests, which counts from zero on each start.
     */
    int serverCount = 0;
    /**
     * Position in servers of the test now running, advanced after each result; after the last
     * result it equals serverCount.
     */
    int currentIndex = 0;
    /** The tester of the running test; a new start drops what an earlier start's testers report. */
    InternetSpeedBuilder currentTester;


    /**
     * No finishes the activity and OK hands bestServerId to onChangeServer.
     */
    private void showBestServerDialog(final String bestServerId, final String bestServerName){
        String bodyText = "<font color='#ffffff'><b>Server " + bestServerName + " is Best Now!</b><br><br>Do you really want to change to this server?</font>";
        Spanned bodyTextSpan = Html.fromHtml(bodyText);
        Spanned mSpanBtnyes = Html.fromHtml("<font color='#ffffff'>" + getResources().getString(R.string.generic_ok) + "</font>");
        Spanned mSpanBtnNo = Html.fromHtml("<font color='#ffffff'>" + getResources().getString(R.string.generic_no) + "</font>");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // setMessage gets only the text of the parsed HTML, because toString drops the spans; the
        // button labels stay Spanned and keep their colour.
        builder.setMessage(bodyTextSpan.toString());
        AlertDialog dialog;
        builder.setNegativeButton(mSpanBtnNo, (dialog1, which) -> onKeepCurrentServer(dialog1, which));
        builder.setPositiveButton(mSpanBtnyes, (dialog1, which) -> onChangeServer(bestServerId, dialog1, which));
        // Create the AlertDialog object and show it
        dialog = builder.create();
        dialog.show();
        // getButton returns null until the dialog is created, so the buttons are fetched after
        // show; each starts dark grey and takes the accent colour while focused, so focus moves
        // are visible.
        final Button buttonNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        final Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        buttonNegative.setBackgroundColor(Color.parseColor("#333333"));
        buttonNegative.setFocusable(true);
        buttonPositive.setBackgroundColor(Color.parseColor("#333333"));
        buttonPositive.setFocusable(true);
        buttonNegative.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                buttonNegative.setBackgroundResource(R.color.accent_material_dark_1);
            } else {
                buttonNegative.setBackgroundColor(Color.parseColor("#333333"));
            }
        });
        buttonPositive.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                buttonPositive.setBackgroundResource(R.color.accent_material_dark_1);
            } else {
                buttonPositive.setBackgroundColor(Color.parseColor("#333333"));
            }
        });

    }

    /**
     * Divides by 1024 up to four times and formats the largest step above 1 with two decimals:
     * 5242880 gives 5120 then 5, so "5.00 mb/s"; 2048 gives "2.00 kb/s"; exactly 1024 is not above
     * 1 and comes back as "1024.00".
     */
    public static String formatSpeed(double value) {
        double kbyte = value / 1024;
        double mbyte = kbyte / 1024;
        double gbyte = mbyte / 1024;
        double tbyte = gbyte / 1024;
        DecimalFormat dec = new DecimalFormat("0.00");
        String ret;
        if (tbyte > 1) {
            ret = dec.format(tbyte);
            ret = ret.concat(" ");
            return ret;
        } else if (gbyte > 1) {
            return dec.format(gbyte);
        } else if (mbyte > 1) {
            ret = dec.format(mbyte);
            ret = ret.concat(" mb/s");
            return ret;
        } else if (kbyte > 1) {
            ret = dec.format(kbyte);
            ret = ret.concat(" kb/s");
            return ret;
        } else {
            return dec.format(value);
        }
    }

    /**
     * Answer No: the activity closes and the API is not contacted.
     */
    private void onKeepCurrentServer(DialogInterface dialog, int which){
        finish();
    }

    private void onChangeServer(String bestServerId, DialogInterface dialog, int which){

        // The server choice is sent in the background as a query string with the current session
        // id; the response is not checked, so the toast shows even if the call fails.
        String fullurl = getResources().getString(R.string.api_url) + "settings/index.php?&user_loggedsession=" + HomeActivity.sessionId + "&set=1&server_v3=" + bestServerId;
        new BackgroundRequest(() -> {
            Toast.makeText(getApplicationContext(), "Change server is completed...", Toast.LENGTH_LONG).show();
            finish();
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fullurl);

    }

    private void startTests(){
        // An empty list, as after a failed fetch or parse, returns before any view changes or test
        // starts.
        if (servers.isEmpty()) {
            return;
        }

        //Do main tests
        statusBar1.setVisibility(View.VISIBLE);
        statusBar2.setVisibility(View.VISIBLE);

        // The loop leaves serverCount equal to servers.size(), e.g. 3 for three servers;
        // currentIndex restarts at 0 so the first result fills the first slot.
        serverCount = 0;
        currentIndex = 0;
        for (int i = 0; i < servers.size(); i++) {
            serverCount++;
        }
        String url = servers.get(0).get("url");
        runSpeedTest(url);

    }

    private void runSpeedTest(String url){
        startTime = System.currentTimeMillis();
        String ts = startTime.toString();
        // Each test marks the run unfinished and makes its own tester current before starting it.
        testFinished=false;
        final InternetSpeedBuilder speedTester = new InternetSpeedBuilder(this);
        currentTester = speedTester;
        speedTester.setOnEventInternetSpeedListener(new InternetSpeedBuilder.OnEventInternetSpeedListener() {
            @Override
            public void onDownloadProgress(int id, ProgressionModel sample) {

            }

            // Progress update; the result is recorded once the test reaches 100%
            @Override
            public void onTotalProgress(int id, ProgressionModel sample) {
                // A click sets currentTester to null and each chained test replaces it, so
                // callbacks from a replaced tester, such as one of an earlier start, are ignored
                // and cannot fill slots or start tests.
                if (speedTester != currentTester) return;
                float percent = sample.getProgressDownload();
                double speed = sample.getDownloadSpeed().doubleValue();
                Log.e("Percent",percent + "");
                // Only a sample at exactly 100 percent records a result; earlier samples are only
                // logged.
                if (percent == 100f) {

                    // currentIndex is below serverCount whenever a current tester reports, so
                    // every server after the first takes the else-if and overwrites slot two; with
                    // three servers it ends with server 2.
                    if (currentIndex == 0) {
                        statusBar1.setVisibility(View.GONE);
                        speed1 = speed;
                        serverText1.setText(servers.get(currentIndex).get("public_name"));
                        speedText1.setText(formatSpeed(speed));
                    } else if(currentIndex < serverCount){
                        statusBar2.setVisibility(View.GONE);
                        speed2 = speed;
                        serverText2.setText(servers.get(currentIndex).get("public_name"));
                        speedText2.setText(formatSpeed(speed));
                    }
                    // Advancing first lets the check below start the next server's test from
                    // inside this callback; after the last, the run is marked finished and the
                    // choice waits one second.
                    currentIndex++;
                    if(currentIndex < serverCount){
                        runSpeedTest(servers.get(currentIndex).get("url"));
                    }else{
                        testFinished=true;

                        CountDownTimer countDownTimer = new CountDownTimer(1000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                // Checked again because a start made during the one-second wait
                                // replaces currentTester, and then no dialog from this run
                                // appears.
                                if (speedTester != currentTester) return;
                                String bestServerId;
                                String bestServerName;
                                // Compares only speed1 (the first server's) and speed2 (the last
                                // server's). With a single server, speed2 is null and the first
                                // server is chosen. Ties choose the second option.
                                if(speed2 == null || speed1 > speed2){
                                    bestServerId = servers.get(0).get("server_id");
                                    bestServerName = servers.get(0).get("public_name");
                                }else{
                                    // currentIndex - 1 is the last server, the one that set
                                    // speed2.
                                    bestServerId = servers.get(currentIndex - 1).get("server_id");
                                    bestServerName = servers.get(currentIndex - 1).get("public_name");
                                }
                                showBestServerDialog(bestServerId,bestServerName);

                            }
                        };
                        countDownTimer.start();
                    }
                }
            }

            @Override
            public void onUploadProgress(int id, ProgressionModel sample) {

            }
        });
        speedTester.start(url,0);
    }

    /**
     * Dropping currentTester silences any running test, and servers is emptied before the
     * background task refills it.
     */
    public void btnStartTestClick(View v){
        currentTester = null;
        servers.clear();

        new AsyncTask(){
            @Override
            protected Object doInBackground(Object[] objects) {
                // The server list comes from the api_url resource, with the session id.
                String url = getResources().getString(R.string.api_url) + "settings/speedtest.php?user_loggedsession=" + HomeActivity.sessionId;
                Document doc = null;
                XmlApiClient client = new XmlApiClient();
                // The fetched text goes to parseXml; a DOMException leaves doc null, so servers
                // stays empty and startTests returns at once.
                String fullurl = client.fetchXml(url);
                try {
                    doc = client.parseXml(fullurl);
                } catch (DOMException e) {
                }
                if (doc != null) {
                    NodeList nl = doc.getElementsByTagName("server");

                    // looping through all <server> nodes
                    for (int i = 0; i < nl.getLength(); i++) {
                        // creating new HashMap
                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nl.item(i);
                        // Each <server> element becomes a map with public_name, server_id and url.
                        String serverUrl = client.getValue(e, "server_url");
                        map.put("public_name", client.getValue(e, "server_name"));
                        map.put("server_id", client.getValue(e, "server_id"));
                        map.put("url", serverUrl);
                        servers.add(map);
                    }

                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                // onPostExecute runs on the UI thread after doInBackground has filled servers, so
                // the tests see the full list.
                startTests();

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);


    }

    @Override
    public void onBackPressed() {
        // While a run is in progress back shows a wait toast; it leaves only once testFinished is
        // true again.
        if(!testFinished){

            Toast.makeText(getApplicationContext(), "Please Wait while the speedtest is completed...", Toast.LENGTH_LONG).show();
        }else{
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_peed_test);

        //Load the visual
        statusBar1 = findViewById(R.id.lnStatus1);
        serverText1 = findViewById(R.id.txtServer1);
        statusBar2 = findViewById(R.id.lnStatus2);
        serverText2 = findViewById(R.id.txtServer2);
        speedText1 = findViewById(R.id.txttime);
        speedText2 = findViewById(R.id.txttime2);
        TextView logText = findViewById(R.id.txtLog);
        Button testKnop = findViewById(R.id.btnStartTest);
        ProgressBar downpb = findViewById(R.id.dl_progress);

    }


}
