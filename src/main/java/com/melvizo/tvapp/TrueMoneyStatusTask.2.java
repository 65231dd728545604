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

/**
 * AsyncTask that checks the TrueMoney payment status and then submits the code after a delay.
 */
class TrueMoneyStatusTask extends AsyncTask {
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

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        setting.loader.setVisibility(View.VISIBLE);
        setting.tmErrorText.setTextColor(Color.parseColor("#00CC33"));
        setting.tmErrorText.setText(statusHolder[0] + ":" + resultHolder[0]);
        setting.tmErrorText.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new StatusRetryRunnable(this), 8000);
    }
}
