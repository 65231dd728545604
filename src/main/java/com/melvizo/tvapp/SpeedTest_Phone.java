/*
 * Tests download speed to each server the API lists and asks whether to switch the user's server
 * to the fastest. A click loads the server XML in the background, after which one
 * InternetSpeedBuilder test runs per server in list order, each completed test launching the next.
 * Server 0 fills the first result slot and each later server overwrites the second, so the first
 * and the last server are compared. A second after the final test a dialog names the winner; No
 * closes the activity and OK sends the choice, while testFinished holds the back key until the run
 * ends.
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

public class SpeedTest_Phone extends Activity{
    /**
     * Written when a test reaches 100 percent: speed1 by server 0, speed2 by every later server;
     * speed2 stays null until a later server finishes.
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
     * Goes false when each server's test begins and true after the last one; starting true lets
     * back close the screen before any test.
     */
    Boolean testFinished=true;

    final ArrayList<HashMap<String, String>> servers = new ArrayList<>();

    /**
     * Set to servers.size() on each start, counting from zero.
     */
    int serverCount = 0;
    /**
     * Index of the server under test; it grows by one per result and equals serverCount once all
     * are done.
     */
    int currentIndex = 0;
    /** The tester of the running test; a new start drops what an earlier start's testers report. */
    InternetSpeedBuilder currentTester;


    private void showBestServerDialog(final String bestServerId, final String bestServerName){
        String bodyText = "<font color='#ffffff'><b>Server " + bestServerName + " is Best Now!</b><br><br>Do you really want to change to this server?</font>";
        Spanned bodyTextSpan = Html.fromHtml(bodyText);
        Spanned mSpanBtnyes = Html.fromHtml("<font color='#ffffff'>" + getResources().getString(R.string.generic_ok) + "</font>");
        Spanned mSpanBtnNo = Html.fromHtml("<font color='#ffffff'>" + getResources().getString(R.string.generic_no) + "</font>");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The message is the plain text of the parsed HTML, since toString drops spans, while the
        // Spanned button labels keep their colour.
        builder.setMessage(bodyTextSpan.toString());
        AlertDialog dialog;
        builder.setNegativeButton(mSpanBtnNo, (dialog1, which) -> onKeepCurrentServer(dialog1, which));
        builder.setPositiveButton(mSpanBtnyes, (dialog1, which) -> onChangeServer(bestServerId, dialog1, which));
        // Create the AlertDialog object and show it
        dialog = builder.create();
        dialog.show();
        // Fetched after show because getButton returns null before the dialog is created; dark
        // grey buttons switch to the accent colour while focused and back when focus leaves.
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
     * Repeated division by 1024 picks the largest step above 1 and formats it with two decimals:
     * 3145728 gives 3072, then 3, so "3.00 mb/s"; 1536 gives "1.50 kb/s"; 1000 stays below every
     * step and returns "1000.00".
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
     * Choosing No closes the activity with nothing sent.
     */
    private void onKeepCurrentServer(DialogInterface dialog, int which){
        finish();
    }

    private void onChangeServer(String bestServerId, DialogInterface dialog, int which){

        // The server choice is sent in the background with the session id; the response is
        // ignored, so the toast shows whatever the outcome.
        String fullurl = getResources().getString(R.string.api_url) + "settings/index.php?&user_loggedsession=" + HomeActivity.sessionId + "&set=1&server_v3=" + bestServerId;
        new BackgroundRequest(() -> {
            Toast.makeText(getApplicationContext(), "Change server is completed...", Toast.LENGTH_LONG).show();
            finish();
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fullurl);

    }

    private void startTests(){
        // No servers, as when the fetch or parse failed, means no view change and no test.
        if (servers.isEmpty()) {
            return;
        }

        //Do main tests
        statusBar1.setVisibility(View.VISIBLE);
        statusBar2.setVisibility(View.VISIBLE);

        // serverCount ends equal to servers.size(), e.g. 2 for two servers, and currentIndex
        // restarts at 0 so the first result lands in the first slot.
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
        testFinished=false;
        // Logs the flag just set, so each test start appears in the log as "false".
        Log.e("TesstRun",testFinished.toString());
        final InternetSpeedBuilder speedTester = new InternetSpeedBuilder(this);
        // The newest tester becomes current before it starts, so its callbacks are the only ones
        // acted on.
        currentTester = speedTester;
        speedTester.setOnEventInternetSpeedListener(new InternetSpeedBuilder.OnEventInternetSpeedListener() {
            @Override
            public void onDownloadProgress(int id, ProgressionModel sample) {

            }

            // Progress update; the result is recorded once the test reaches 100%
            @Override
            public void onTotalProgress(int id, ProgressionModel sample) {
                // currentTester is set to null by a click and replaced by each chained test, so a
                // superseded tester's reports, including those of an earlier start, change
                // nothing.
                if (speedTester != currentTester) return;
                float percent = sample.getProgressDownload();
                double speed = sample.getDownloadSpeed().doubleValue();
                // Every progress sample logs its formatted speed, but only one at exactly 100
                // percent records a result.
                Log.e("SHOW_SPEED",formatSpeed(speed));

                if (percent == 100f) {

                    // Index 0 writes the first slot and any other index writes the second, so with
                    // three servers the second slot ends with server 2's figures.
                    if (currentIndex == 0) {
                        statusBar1.setVisibility(View.GONE);
                        speed1 = speed;
                        serverText1.setText(servers.get(currentIndex).get("public_name"));
                        speedText1.setText(formatSpeed(speed));
                    } else{
                        statusBar2.setVisibility(View.GONE);
                        speed2 = speed;
                        serverText2.setText(servers.get(currentIndex).get("public_name"));
                        speedText2.setText(formatSpeed(speed));
                    }
                    // Advancing here lets the check start the next server's test from inside this
                    // callback; after the last, the run is marked finished and the choice waits
                    // one second.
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
                                // A start made during the one-second wait replaces currentTester,
                                // so this run's dialog is then skipped.
                                if (speedTester != currentTester) return;
                                String bestServerId;
                                String bestServerName;
                                // speed1 is the first server's, speed2 the last server's. With only
                                // one server, speed2 is null and the first server is chosen. Ties
                                // choose the second option.
                                if(speed2 == null || speed1 > speed2){
                                    bestServerId = servers.get(0).get("server_id");
                                    bestServerName = servers.get(0).get("public_name");
                                }else{
                                    // currentIndex - 1 is the last server tested, whose result
                                    // sits in speed2.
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

    public void btnStartTestClick(View v){
        // Clearing currentTester mutes any running test, and servers is emptied before the
        // background task rebuilds it.
        currentTester = null;
        servers.clear();

        new AsyncTask(){
            @Override
            protected Object doInBackground(Object[] objects) {
                String url = getResources().getString(R.string.api_url) + "settings/speedtest.php?user_loggedsession=" + HomeActivity.sessionId;
                Document doc = null;
                XmlApiClient client = new XmlApiClient();
                // The fetched text is parsed into a DOM; a DOMException leaves doc null, so no
                // server is added and startTests returns at once.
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
                        // Each <server> becomes a map whose public_name, server_id and url come
                        // from getValue with server_name, server_id and server_url.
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

                // Runs on the UI thread after doInBackground, so the tests start with the full
                // list.
                startTests();

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);


    }

    @Override
    public void onBackPressed() {
        // During a run back only shows a wait toast; the activity closes once testFinished is
        // true.
        if(!testFinished){

            Toast.makeText(getApplicationContext(), "Please Wait while the speedtest is completed...", Toast.LENGTH_LONG).show();
        }else{
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_speed_test);

        //Load the visual
        statusBar1 = findViewById(R.id.lnStatus1);
        serverText1 = findViewById(R.id.txtServer1);
        statusBar2 = findViewById(R.id.lnStatus2);
        serverText2 = findViewById(R.id.txtServer2);
        speedText1 = findViewById(R.id.txttime);
        speedText2 = findViewById(R.id.txttime2);
        TextView logText = findViewById(R.id.txtLog);
        Button testKnop = findViewById(R.id.btnStartTest);

    }


}
