package com.melvizo.tvapp;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.uplay.v3.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loads one category's series (or the "rerun_latest" list) into seriesList, then rebuilds the
 * grid, or logs out on a session failure.
 */
class SeriesLoadTask extends AsyncTask {
    final SeriesActivity activity;
    final String category;
    final ArrayList seriesList;

    SeriesLoadTask(SeriesActivity activity, String category, ArrayList seriesList) {
        super();
        this.activity = activity;
        this.category = category;
        this.seriesList = seriesList;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        String baseUrl;
        Document document = null;
        XmlApiClient client = new XmlApiClient();
        // "rerun_latest" is a pseudo-category with its own endpoint and no language or category
        // parameters.
        if(this.category.equals("rerun_latest")) {
            baseUrl = this.activity.getResources().getString(R.string.api_url) + "series/get/latest/?user_loggedsession=";
        }
        else {
            StringBuilder builder = new StringBuilder();
            builder.append(this.activity.getResources().getString(R.string.api_url));
            builder.append("series/get/cat/?lang=");
            builder.append(HomeActivity.language);
            builder.append("&catid=");
            builder.append(this.category);
            builder.append("&user_loggedsession=");
            baseUrl = builder.toString();
        }

        // Both base URLs end in "user_loggedsession=", so the session id is always appended last.
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(baseUrl);
        urlBuilder.append(HomeActivity.sessionId);
        // The raw response is kept on the activity because onPostExecute checks it for the literal
        // "session failed".
        this.activity.responseXml = client.fetchXml(urlBuilder.toString());
        Log.e("xurl", baseUrl);
        Log.e("XML", this.activity.responseXml);
        try {
            document = client.parseXml(this.activity.responseXml);
        }
        catch(DOMException e) {
        }
        if(document != null) {
            NodeList nodes = document.getElementsByTagName("serie");
            for(int i = 0; i < nodes.getLength(); ++i) {
                HashMap item = new HashMap();
                Element element = (Element) nodes.item(i);
                item.put("serie_code", client.getValue(element, "serie_code"));
                item.put("serie_name", client.getValue(element, "serie_name"));
                item.put("serie_youtubeid", client.getValue(element, "serie_youtubeid"));
                item.put("serie_director", client.getValue(element, "serie_director"));
                item.put("serie_actors", client.getValue(element, "serie_actors"));
                item.put("serie_year", client.getValue(element, "serie_year"));
                item.put("serie_studio", client.getValue(element, "serie_studio"));
                item.put("serie_rating", client.getValue(element, "serie_rating"));
                item.put("serie_poster", client.getValue(element, "serie_poster"));
                item.put("serie_background", client.getValue(element, "serie_background"));
                item.put("serie_imdbrating", client.getValue(element, "serie_imdbrating"));
                item.put("serie_country", client.getValue(element, "serie_country"));
                item.put("serie_audio", client.getValue(element, "serie_audio"));
                item.put("serie_subtitles", client.getValue(element, "serie_subtitles"));
                item.put("serie_description", client.getValue(element, "serie_description"));
                item.put("available_res", client.getValue(element, "available_res"));
                item.put("serie_seasons", client.getValue(element, "serie_seasons"));
                item.put("serie_tags", client.getValue(element, "serie_tags"));
                // ep_number and has_mkv are stored but not forwarded by SeriesItemClickListener.
                item.put("ep_number", client.getValue(element, "ep_number"));
                item.put("has_mkv", client.getValue(element, "has_mkv"));
                this.seriesList.add(item);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        this.activity.seriesGrid.setVisibility(View.VISIBLE);
        this.activity.seriesGrid.setFocusable(false);
        SeriesAdapter adapter = new SeriesAdapter(this.activity, this.seriesList);
        this.activity.seriesGrid.setAdapter(adapter);
        // A non-empty list shows the grid. "session failed" takes priority over an empty list. Any
        // other empty result shows emptyView.
        if(this.seriesList.size() != 0 && !this.activity.responseXml.equals("session failed")) {
            this.activity.seriesGrid.setVisibility(View.VISIBLE);
            this.activity.emptyView.setVisibility(View.GONE);
        }
        else if(this.activity.responseXml.equals("session failed")) {
            // On session failure, the server session is closed, the login screen is started, and
            // both this activity and HomeActivity are finished.
            this.activity.logout();
            Intent intent = new Intent(SeriesActivity.currentActivity, MainActivity.class);
            SeriesActivity.currentActivity.startActivity(intent);
            Toast.makeText(SeriesActivity.currentActivity, "Session Fail ,Please Login Again", 0).show();
            this.activity.finish();
            HomeActivity.currentActivity.finish();
        }
        else {
            this.activity.seriesGrid.setVisibility(View.GONE);
            this.activity.emptyView.setVisibility(View.VISIBLE);
        }

        this.activity.seriesGrid.setOnItemClickListener(new SeriesItemClickListener(this));
        this.activity.seriesGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Phones use 2 columns, others use 7. The key handling in SeriesActivity always computes
        // rows with 7.
        if(HomeActivity.deviceType.equals("phone")) {
            this.activity.seriesGrid.setNumColumns(2);
        }
        else {
            this.activity.seriesGrid.setNumColumns(7);
        }

        // The spinner is hidden last. SeriesActivity.onKeyDown treats GONE as the signal that the
        // grid may take focus.
        this.activity.loadingBar.setVisibility(View.GONE);
    }
}
