/*
 * Phone payment screen that offers two forms, one for a coupon code and one for a TrueMoney code,
 * behind two choice buttons. loadPaymentOptions asks the user summary whether TrueMoney is allowed
 * and, if it is not, skips the choice and opens the coupon form directly; trueMoneyAllowed records
 * this for onBackPressed. A coupon is sent in one request, and the screen closes on "ok". A
 * TrueMoney code first goes through TrueMoneyStatusTask, which shows the status; after a delay,
 * StatusRetryRunnable calls submitTrueMoneyCode, which reports the final outcome in txtErrTm.
 */
package com.melvizo.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.uplay.v3.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ActivityPay_phone extends Activity {


    /**
     * The two choice buttons; when both are hidden, a form is open, which onBackPressed checks.
     */
    Button lnPayC;
    Button lnPayTm;
    /**
     * Forms shown in place of the choice buttons; each show method makes one of them visible.
     */
    LinearLayout detailPayC;
    LinearLayout detailPayTm;
    Button buttonC;
    TextView txtErrC;

    EditText editTextPayC;
    EditText editTextTm;


    TextView txtErrTm;
    Button buttonTm;


    /**
     * Made visible by TrueMoneyStatusTask while the submit is pending, and hidden again by
     * submitTrueMoneyCode.
     */
    ProgressBar loader;
    /**
     * Starts true, and only loadPaymentOptions sets it to false, when the server reports allow_tm
     * "0"; nothing sets it back.
     */
    boolean trueMoneyAllowed = true;
    ImageView tmInfoImage;
    ImageView couponInfoImage;

    /**
     * Reads the user summary and records the "allow_tm" value of each "packages" element; the UI
     * step uses only the first one.
     */
    private void loadPaymentOptions() {
        final ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
        AsyncTask task = new AsyncTask() {


            @Override
            protected Object doInBackground(Object[] objects) {
                XmlApiClient xf = new XmlApiClient();
                String url = getResources().getString(R.string.api_url) + "user/summary/?user_loggedsession=" + HomeActivity.sessionId;
                String xmlString = xf.fetchXml(url);
                Log.e("XML", xmlString);

                Document doc = null;
                try {
                    doc = xf.parseXml(xmlString);
                } catch (DOMException ex) {
                }
                if (doc != null) {
                    NodeList alist = doc.getElementsByTagName("packages");

                    for (int i = 0; i < alist.getLength(); i++) {
                        Element e = (Element) alist.item(i);
                        HashMap<String, String> data = new HashMap<String, String>();
                        data.put("allow_tm", xf.getValue(e, "allow_tm"));
                        arrayList.add(data);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                // without TrueMoney only the coupon form is offered
                if (arrayList.isEmpty())
                    return;
                String allow_tm = arrayList.get(0).get("allow_tm");
                // Any value other than "0" leaves the choice buttons as they are.
                if (allow_tm.equals("0")) {
                    trueMoneyAllowed = false;
                    detailPayC.setVisibility(View.VISIBLE);
                    lnPayTm.setVisibility(View.GONE);
                    lnPayC.setVisibility(View.GONE);
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Package-private so that StatusRetryRunnable can call it once the status check's delay has
     * passed; it sends the code to the submit endpoint and reports the outcome in txtErrTm.
     */
    final void submitTrueMoneyCode(String code) {
        String url          = getResources().getString(R.string.api_url) + "user/payment/truemoney/submit/?user_loggedsession=" + HomeActivity.sessionId + "&code=" + code;

        // The slot starts as null, so when no "udata" element arrives, the "ok" test fails and the
        // failure text is shown.
        final String[] results = new String[1];

        AsyncTask task      = new AsyncTask() {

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
                    NodeList alist = doc.getElementsByTagName("udata");

                    for(int i = 0; i < alist.getLength(); ++i)
                    {
                        HashMap<String,String> map = new HashMap<String,String>();
                        Element e = (Element)alist.item(i);
                        // Here the outcome comes from the "status" child, while the coupon submit
                        // reads "result".
                        results[0] = xf.getValue(e, "status");
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // Both branches hide the loader that TrueMoneyStatusTask showed; only the failure
                // branch changes the text colour, to red.
                if ("ok".equals(results[0])) {
                    loader.setVisibility(View.GONE);
                    txtErrTm.setText("              " + results[0] + " :  Your Account has Been updated");
                } else {
                    loader.setVisibility(View.GONE);
                    txtErrTm.setTextColor(Color.parseColor("red"));
                    txtErrTm.setText("              Sorry! : Your password cannot be used. ");
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * The view argument only matches the click-listener lambda. Both panel methods hide both
     * choice buttons, so onBackPressed treats a form as open.
     */
    private void showCouponPanel(View view) {
        detailPayC.setVisibility(View.VISIBLE);
        lnPayTm.setVisibility(View.GONE);
        lnPayC.setVisibility(View.GONE);
    }

    private void showTrueMoneyPanel(View view) {
        detailPayTm.setVisibility(View.VISIBLE);
        lnPayC.setVisibility(View.GONE);
        lnPayTm.setVisibility(View.GONE);
    }

    /**
     * Sends the coupon code; an empty field only shows a toast and sends nothing.
     */
    private void submitCoupon(View view) {
        String code = editTextPayC.getText().toString();

        if(!code.equals("")) {
            String url      = getResources().getString(R.string.api_url) + "user/payment/coupon/submit/?user_loggedsession=" + HomeActivity.sessionId + "&code=" + code;
            final String[] result = new String[1];

            AsyncTask task = new AsyncTask() {

                @Override
                protected Object doInBackground(Object[] objects) {
                    XmlApiClient xf = new XmlApiClient();
                    String xmlString  = xf.fetchXml(url);
                    Document doc = null;
                    try {
                        doc = xf.parseXml(xmlString);
                    } catch (DOMException ex) { }

                    if (doc != null)
                    {
                        NodeList alist = doc.getElementsByTagName("udata");

                        for(int i = 0; i < alist.getLength(); ++i)
                        {
                            HashMap<String,String> map = new HashMap<String,String>();
                            Element e = (Element)alist.item(i);
                            result[0] = xf.getValue(e, "result");
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);

                    // On "ok" the error line is hidden and the screen closes; otherwise whatever
                    // "result" text came back is shown in txtErrC.
                    if ("ok".equals(result[0])) {
                        txtErrC.setVisibility(View.INVISIBLE);
                        Toast t = Toast.makeText(getApplicationContext(), "Your Account has Been updated", Toast.LENGTH_LONG);
                        t.show();
                        finish();
                    } else
                    {
                        txtErrC.setText(result[0]);
                        txtErrC.setVisibility(View.VISIBLE);
                    }

                }
            };


            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        } else {
            Toast.makeText(getApplicationContext(),"Please Your Enter Code", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts the TrueMoney flow by checking the code's status; the task then schedules the actual
     * submit. An empty field only shows a toast.
     */
    private void checkTrueMoneyStatus(View view) {
        String code = editTextTm.getText().toString();
        if(!code.equals("")) {
            String url          = getResources().getString(R.string.api_url) + "user/payment/truemoney/check_status/?user_loggedsession=" + HomeActivity.sessionId + "&code=" + code;

            final String[] results = new String[1];
            final String[] statuses = new String[1];

            // The task gets this activity so it can update loader and txtErrTm and later call
            // submitTrueMoneyCode with the same code; results and statuses are the slots it fills.
            TrueMoneyStatusTask task = new TrueMoneyStatusTask(this, url, results, statuses, code);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        } else {
            Toast.makeText(getApplicationContext(),"Please Your Enter Code", Toast.LENGTH_SHORT).show();

        }
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        // apply the screen density chosen in the user settings
        Configuration overrideConfiguration = new Configuration(newBase.getResources().getConfiguration());
        // getSharedPreferences works here because the base context was set just above; without a
        // stored "screen_scale" the density is 240 dpi.
        int dpi = getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE).getInt("screen_scale", 240);
        overrideConfiguration.densityDpi = dpi;
        applyOverrideConfiguration(overrideConfiguration);
    }

    /**
     * Back closes the screen while both choice buttons are showing, or when TrueMoney is not
     * allowed and the coupon form is the whole screen; otherwise it returns from the open form to
     * the choice view.
     */
    @Override
    public void onBackPressed() {
        if (!trueMoneyAllowed || lnPayC.getVisibility() != View.GONE && lnPayTm.getVisibility() != View.GONE)
            finish();
        else
        {
            lnPayC.setVisibility(View.VISIBLE);
            lnPayTm.setVisibility(View.VISIBLE);

            detailPayTm.setVisibility(View.GONE);
            detailPayC.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the default font before setContentView, so the inflated layout uses it.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/" + getResources().getString(R.string.font))
                .setFontAttrId(R.attr.fontPath)
                .build());


        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.payphone);

        lnPayC              = findViewById(R.id.lnPayC);
        lnPayTm             = findViewById(R.id.lnPayTm);
        detailPayC          = findViewById(R.id.detailPayC);
        detailPayTm         = findViewById(R.id.detailPayTm);

        buttonC             = findViewById(R.id.buttonC);
        editTextPayC        = findViewById(R.id.editTextPayC);
        txtErrC             = findViewById(R.id.txtErrC);


        editTextTm          = findViewById(R.id.editTextTm);
        buttonTm            = findViewById(R.id.buttonTm);
        txtErrTm            = findViewById(R.id.txtErrTm);
        loader              = findViewById(R.id.loader);

        tmInfoImage         = findViewById(R.id.img_tm);
        couponInfoImage     = findViewById(R.id.img_coupon);
        loader              = findViewById(R.id.loader);

        // Runs in the background; until it finishes, both choice buttons stay usable, and a later
        // "0" answer replaces them with the coupon form.
        loadPaymentOptions();

        lnPayC.setOnClickListener(v -> showCouponPanel(v));
        lnPayTm.setOnClickListener(v -> showTrueMoneyPanel(v));

        // the random query parameter keeps the info images from being served from a cache
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                try {
                    final Random random = new Random();
                    // nextInt(64) yields 0 to 63, so the URL ends in one of 64 values, such as
                    // "?r=17".
                    int r = random.nextInt(64);
                    URL url= new URL(getResources().getString(R.string.image_url) + "/payment/truemoney_info.png?r=" + r);
                    // The images are downloaded in the background and shown on the UI thread.
                    URLConnection connection = url.openConnection();
                    Bitmap image= BitmapFactory.decodeStream(connection.getInputStream());
                    runOnUiThread(() -> tmInfoImage.setImageBitmap(image));
                } catch (MalformedURLException e2) {
                    e2.printStackTrace();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }

                // A separate try block, so a failure on the first image still lets the second one
                // load.
                try {
                    final Random random = new Random();
                    int r = random.nextInt(64);
                    URL url= new URL(getResources().getString(R.string.image_url) + "/payment/coupon_info.png?r=" + r);
                    URLConnection connection = url.openConnection();
                    Bitmap image= BitmapFactory.decodeStream(connection.getInputStream());
                    runOnUiThread(() -> couponInfoImage.setImageBitmap(image));
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);

        buttonC.setOnClickListener(v -> submitCoupon(v));
        buttonTm.setOnClickListener(v -> checkTrueMoneyStatus(v));


    }

    @Override
    public void onStart() {
        super.onStart();

        // Full-width window whose height follows the content, reapplied on every start.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
    }
}
