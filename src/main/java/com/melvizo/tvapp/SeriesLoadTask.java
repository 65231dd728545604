/*
 * Fetches the series of one rerun category off the UI thread and shows them in the activity's
 * grid. doInBackground picks the endpoint from categoryId, appends the session id and stores the
 * raw reply on activity.responseXml. It then parses each serie element into a map of twenty string
 * fields and appends it to seriesList. onPostExecute builds the grid adapter from that list,
 * handles a failed session or an empty result, attaches the click listener, sets the column count
 * and hides the loader that loadSeries showed. The activity's views must already be bound, since
 * onPostExecute uses them directly.
 */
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
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class SeriesLoadTask extends AsyncTask {

    final RerunActivity activity;
    final String categoryId;
    /**
     * Created by the caller and filled only here; SeriesClickListener later indexes it by grid
     * position.
     */
    final ArrayList seriesList;

    SeriesLoadTask(RerunActivity activity, String categoryId, ArrayList seriesList) {

        this.activity = activity;
        this.categoryId = categoryId;
        this.seriesList = seriesList;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        XmlApiClient xmlApiClient = new XmlApiClient();
        String url = "";
        // "rerun_latest" selects the latest-series endpoint; any other id goes into the catid
        // parameter of the category endpoint, together with the current language.
        if (categoryId.equals("rerun_latest")) {
            url = activity.getResources().getString(R.string.api_url) + "series/get/latest/?user_loggedsession=";
        } else {
            url = activity.getResources().getString(R.string.api_url) + "series/get/cat/?lang=" + HomeActivity.language +
                "&catid=" + categoryId + "&user_loggedsession=";
        }
        activity.responseXml = xmlApiClient.fetchXml(url + HomeActivity.sessionId);
        // The session id is kept out of the log
        Log.e("xurl", url);
        Log.e("XML", activity.responseXml);
        Document doc = null;
        try {
            // A DOMException leaves doc null, so seriesList stays empty and the no-data view is
            // shown unless the reply was a session failure.
            doc = xmlApiClient.parseXml(activity.responseXml);
        } catch (DOMException e) {
        }

        if (doc != null) {
            NodeList data = doc.getElementsByTagName("serie");
            for (int i = 0; i < data.getLength(); i++) {
                Map<String, String> map = new HashMap<String, String>();
                Element e = (Element) data.item(i);
                map.put("serie_code", xmlApiClient.getValue(e, "serie_code"));
                map.put("serie_name", xmlApiClient.getValue(e, "serie_name"));
                map.put("serie_youtubeid", xmlApiClient.getValue(e, "serie_youtubeid"));
                map.put("serie_director", xmlApiClient.getValue(e, "serie_director"));
                map.put("serie_actors", xmlApiClient.getValue(e, "serie_actors"));
                map.put("serie_year", xmlApiClient.getValue(e, "serie_year"));
                map.put("serie_studio", xmlApiClient.getValue(e, "serie_studio"));
                map.put("serie_rating", xmlApiClient.getValue(e, "serie_rating"));
                map.put("serie_poster", xmlApiClient.getValue(e, "serie_poster"));
                map.put("serie_background", xmlApiClient.getValue(e, "serie_background"));
                map.put("serie_imdbrating", xmlApiClient.getValue(e, "serie_imdbrating"));
                map.put("serie_country", xmlApiClient.getValue(e, "serie_country"));
                map.put("serie_audio", xmlApiClient.getValue(e, "serie_audio"));
                map.put("serie_subtitles", xmlApiClient.getValue(e, "serie_subtitles"));
                map.put("serie_description", xmlApiClient.getValue(e, "serie_description"));
                map.put("available_res", xmlApiClient.getValue(e, "available_res"));
                map.put("serie_seasons", xmlApiClient.getValue(e, "serie_seasons"));
                map.put("serie_tags", xmlApiClient.getValue(e, "serie_tags"));
                map.put("ep_number", xmlApiClient.getValue(e, "ep_number"));
                map.put("has_mkv", xmlApiClient.getValue(e, "has_mkv"));

                seriesList.add(map);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        activity.seriesGrid.setVisibility(View.VISIBLE);
        // The grid stays unfocusable until down is pressed from the category gallery in
        // RerunActivity.onKeyDown.
        activity.seriesGrid.setFocusable(false);
        SeriesAdapter seriesAdapter = new SeriesAdapter(activity, seriesList);
        activity.seriesGrid.setAdapter(seriesAdapter);

        // An exact reply of "session failed" logs out, starts MainActivity through
        // currentInstance, shows a toast and closes both this activity and the home activity;
        // otherwise an empty list swaps the grid for the no-data text.
        if (seriesList.size() == 0 || activity.responseXml.equals("session failed")) {
            if (activity.responseXml.equals("session failed")) {
                activity.logout();
                Intent i_state = new Intent(RerunActivity.currentInstance, MainActivity.class);
                RerunActivity.currentInstance.startActivity(i_state);
                Toast.makeText(RerunActivity.currentInstance, "Session Fail ,Please Login Again", Toast.LENGTH_SHORT).show();
                activity.finish();
                HomeActivity.currentActivity.finish();
            } else {
                activity.seriesGrid.setVisibility(View.GONE);
                activity.noDataText.setVisibility(View.VISIBLE);
            }
        } else {
            activity.noDataText.setVisibility(View.GONE);
        }
        // The listener keeps this task, so clicks resolve against the list loaded here.
        activity.seriesGrid.setOnItemClickListener(new SeriesClickListener(this));

        activity.seriesGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Two columns on phones and seven otherwise; RerunActivity.onKeyDown counts grid rows in
        // sevens.
        if (HomeActivity.deviceType.equals("phone")) {
            activity.seriesGrid.setNumColumns(2);
        } else {
            activity.seriesGrid.setNumColumns(7);
        }

        activity.loader.setVisibility(View.GONE);
    }
}
