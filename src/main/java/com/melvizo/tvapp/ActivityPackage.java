/*
 * Screen that lists purchasable packages in a grid, shows the user's point balance and buys a
 * package after a confirmation dialog. onCreate starts two independent background loads on the
 * thread-pool executor, one for the package listing and one for the balance, so either may finish
 * first. Each load fetches XML with XmlApiClient in doInBackground and collects values into a list
 * or a one-slot array. Views are touched only in onPostExecute, on the main thread. A confirmed
 * purchase calls buyPackage, whose completion reloads the balance, and every request carries
 * HomeActivity.sessionId.
 */
package com.melvizo.tvapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.uplay.v3.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ActivityPackage extends Activity {

    /**
     * Filled with package images once the listing request finishes; its item positions index the
     * same list that the click handler reads.
     */
    GridView gridView;
    /**
     * Shows "Point : " followed by the balance, rewritten after each balance load.
     */
    TextView balanceText;

    /**
     * Requests the purchase of one package by its code, then shows a toast with the outcome and
     * reloads the balance whatever that outcome was.
     */
    private void buyPackage(String packageCode) {
        String url         = getResources().getString(R.string.api_xml_url) +
                             "new/buy/package/?user_loggedsession=" + HomeActivity.sessionId + "&package_code=" + packageCode;
        // One-slot array so the background step can hand its value to onPostExecute; it stays empty
        // if no "buypack" element arrives.
        final String[] results = {""};
        AsyncTask task = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] objects) {
                XmlApiClient xf     = new XmlApiClient();
                String xmlString  = xf.fetchXml(url);
                Document doc      = null;
                try {
                    doc           = xf.parseXml(xmlString);
                } catch (DOMException ex) { }

                if (doc != null)
                {
                    NodeList alist = doc.getElementsByTagName("buypack");

                    // Each "buypack" element overwrites the slot, so when there are several, the
                    // last one's "result" decides the outcome.
                    for(int i = 0; i < alist.getLength(); ++i)
                    {
                        HashMap<String,String> map = new HashMap<String,String>();
                        Element e = (Element)alist.item(i);
                        results[0] = xf.getValue(e, "result");
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                Toast t;
                // Only "done" counts as success and shows the localized confirmation; any other
                // text, including the empty string left when nothing was parsed, is shown to the
                // user as it came back.
                if (results[0].equals("done")) {
                    String msg = getResources().getString(R.string.accUpdated);
                    t = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                } else {
                    t = Toast.makeText(getApplicationContext(), results[0], Toast.LENGTH_LONG);
                }
                t.show();
                // Refreshes the point display so that a successful purchase shows up without
                // reopening the screen.
                loadBalance();
            }
        };
        // The activity is passed as the sole parameter, but doInBackground does not read it.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Called at startup and after every purchase attempt; each call starts its own request, so two
     * overlapping calls each write the label as they finish.
     */
    private void loadBalance() {
        final ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
        AsyncTask task = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] objects) {
                XmlApiClient xf = new XmlApiClient();
                String url = getResources().getString(R.string.api_url) + "user/summary/?user_loggedsession=" + HomeActivity.sessionId;
                String xmlString = xf.fetchXml(url);
                Log.e("summary_XML", xmlString);
                Document doc = null;
                try {
                    doc = xf.parseXml(xmlString);
                } catch (DOMException ex) {
                }

                if (doc != null) {
                    NodeList alist = doc.getElementsByTagName("packages");

                    for (int i = 0; i < alist.getLength(); ++i) {
                        Element e = (Element) alist.item(i);
                        HashMap<String, String> data = new HashMap<String, String>();
                        data.put("balance", xf.getValue(e, "balance"));
                        arrayList.add(data);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                // Only the first entry is used; without a "packages" element the balance stays as
                // it was.
                if (arrayList.isEmpty())
                    return;
                String balance = arrayList.get(0).get("balance");
                Log.e("summary_XML",  balance);
                balanceText.setText("Point : " + balance);
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Loads the package listing and builds one map per "package" element, with keys "package_code"
     * and "package_image" (the latter taken from "package_image_mobile"). It hands the list to
     * PaymentAdListAdapter and wires item clicks to a confirmation dialog.
     */
    public void loadPackages() {
        final ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
        String url = getResources().getString(R.string.api_url) +"user/packages/listing/?user_loggedsession="+HomeActivity.sessionId;

        AsyncTask task = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] objects) {
                XmlApiClient xf = new XmlApiClient();
                String xmlString = xf.fetchXml(url);

                Document doc = null;
                try {
                    doc = xf.parseXml(xmlString);
                } catch (DOMException ex) { }

                if (doc != null)
                {
                    NodeList alist = doc.getElementsByTagName("package");

                    for (int i = 0; i < alist.getLength(); ++i) {
                        Element e = (Element) alist.item(i);

                        HashMap<String, String> data = new HashMap<String, String>();
                        data.put("package_code", xf.getValue(e, "package_code"));
                        data.put("package_image", xf.getValue(e, "package_image_mobile"));
                        arrayList.add(data);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // The adapter and the click handler share arrayList, so a clicked position maps
                // straight to the package shown there; for example, tapping the third cell buys
                // the code in arrayList.get(2).
                PaymentAdListAdapter arrayAdapter = new PaymentAdListAdapter(getApplicationContext(), arrayList);
                gridView.setAdapter(arrayAdapter);
                gridView.setOnItemClickListener((parent, v, position, id) -> {
                    String packageCode  = arrayList.get(position).get("package_code");

                    String message = Html.fromHtml("<font color='#ffffff'><b>" + getResources().getString(R.string.confirm_package_title) + "</b><br><br>" + getResources().getString(R.string.confirm_package_text) + "</font>").toString();
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(ActivityPackage.this);
                    builder.setMessage(message);
                    builder.setNegativeButton(Html.fromHtml("<font color='#ffffff'>" + getResources().getString(R.string.generic_no) + "</font>"), null);

                    // Only the positive button triggers the purchase; the negative button has no
                    // listener and just closes the dialog.
                    builder.setPositiveButton(Html.fromHtml("<font color='#ffffff'>" + getResources().getString(R.string.generic_ok) + "</font>"), (dialog, which) -> {
                        buyPackage(packageCode);
                    });
                    AlertDialog alert = builder.create();
                    alert.show();

                    // An AlertDialog's buttons exist only once it has been shown, so these lookups
                    // must stay after show() or they return null.
                    final Button cancelButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                    final Button okButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);

                    // Both buttons start flat dark grey; the focus listeners below replace that
                    // colour the first time focus moves onto or off a button.
                    cancelButton.setBackgroundColor(Color.parseColor("#333333"));
                    cancelButton.setFocusable(true);

                    okButton.setBackgroundColor(Color.parseColor("#333333"));
                    okButton.setFocusable(true);

                    // highlight the dialog button that has focus
                    cancelButton.setOnFocusChangeListener((v1, hasFocus) -> {
                        if (hasFocus)
                            cancelButton.setBackgroundResource(R.color.accent_material_dark_1);
                        else
                            cancelButton.setBackgroundResource(R.color.accent_material_dark_2);
                    });

                    okButton.setOnFocusChangeListener((v1, hasFocus) -> {
                        if (hasFocus)
                            okButton.setBackgroundResource(R.color.accent_material_dark_1);
                        else
                            okButton.setBackgroundResource(R.color.accent_material_dark_2);
                    });
                });
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_package);

        gridView      = findViewById(R.id.gridView);
        balanceText   = findViewById(R.id.textView3);

        gridView.setFocusable(false);

        // The two loads run concurrently and neither depends on the other's data.
        loadPackages();
        loadBalance();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Copies the current window attributes, then widens the window to full width while its
        // height follows the content; this is reapplied each time the screen starts.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
    }
}
