/*
 * Checks a TrueMoney code's status in the background for ActivityPay_phone, then shows the status
 * and result in green and reveals the loader. It then schedules StatusRetryRunnable eight seconds
 * later. The results and statuses slots are filled on the worker thread and read in onPostExecute
 * on the main thread; with several "data" elements, the last one wins.
 */
package com.melvizo.tvapp;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;

import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class TrueMoneyStatusTask extends AsyncTask {
    final ActivityPay_phone activity;
    final String url;
    final String[] results;
    final String[] statuses;
    final String code;

    TrueMoneyStatusTask(ActivityPay_phone activity, String url, String[] results, String[] statuses, String code) {
        this.activity = activity;
        this.url = url;
        this.results = results;
        this.statuses = statuses;
        this.code = code;
    }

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
            NodeList alist = doc.getElementsByTagName("data");

            for(int i = 0;i<alist.getLength(); ++i)
            {
                HashMap<String,String> map = new HashMap<String,String>();
                Element e = (Element)alist.item(i);
                results[0] = xf.getValue(e, "result");
                statuses[0] = xf.getValue(e, "status");
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        activity.loader.setVisibility(View.VISIBLE);
        activity.txtErrTm.setTextColor(Color.parseColor("#00CC33"));
        // Without a "data" element both slots stay null, and string concatenation then shows
        // "null:null".
        activity.txtErrTm.setText(statuses[0] + ":" + results[0]);
        activity.txtErrTm.setVisibility(View.VISIBLE);
        // submit the code after a delay
        new Handler().postDelayed(new StatusRetryRunnable(this), 8000);
    }
}
