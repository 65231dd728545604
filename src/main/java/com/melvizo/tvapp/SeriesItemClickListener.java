/*
 * Opens the details screen for the clicked series tile. It reads the item at the clicked position
 * from the list of the SeriesLoadTask that built the grid's adapter and passes its fields to
 * SeriesActivity.openSeriesDetails.
 */
package com.melvizo.tvapp;

import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

class SeriesItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * The task that filled the grid; its category, list and activity are read on each click.
     */
    final SeriesActivity.SeriesLoadTask loadTask;

    SeriesItemClickListener(SeriesActivity.SeriesLoadTask task) {
        super();
        this.loadTask = task;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The "rerun_latest" category is checked by the same name SeriesLoadTask uses to choose
        // the latest-series endpoint.
        if (this.loadTask.category.equals("rerun_latest")) {
            this.loadTask.activity.openSeriesDetails((String) ((HashMap) this.loadTask.seriesList.get(position)).get("serie_code"), (String) ((HashMap) this.loadTask.seriesList.get(position)).get("serie_name"), (String) ((HashMap) this.loadTask.seriesList.get(position)).get("serie_youtubeid"), (String) ((HashMap) this.loadTask.seriesList.get(position)).get("serie_poster"), (String) ((HashMap) this.loadTask.seriesList.get(position)).get("serie_background"), (String) ((HashMap) this.loadTask.seriesList.get(position)).get("serie_director"), (String) ((HashMap) this.loadTask.seriesList.get(position)).get("serie_actors"), (String) ((HashMap) this.loadTask.seriesList.get(position)).get("serie_year"), (String) ((HashMap) this.loadTask.seriesList.get(position)).get("serie_studio"), (String) ((HashMap) this.loadTask.seriesList.get(position)).get("serie_rating"), (String) ((HashMap) this.loadTask.seriesList.get(position)).get("serie_imdbrating"), (String) ((HashMap) this.loadTask.seriesList.get(position)).get("serie_country"), (String) ((HashMap) this.loadTask.seriesList.get(position)).get("serie_audio"), (String) ((HashMap) this.loadTask.seriesList.get(position)).get("serie_subtitles"), (String) ((HashMap) this.loadTask.seriesList.get(position)).get("serie_description"), (String) ((HashMap) this.loadTask.seriesList.get(position)).get("available_res"), (String) ((HashMap) this.loadTask.seriesList.get(position)).get("serie_seasons"), (String) ((HashMap) this.loadTask.seriesList.get(position)).get("serie_tags"));
        }
        else {
            this.loadTask.activity.openSeriesDetails((String) ((HashMap) this.loadTask.seriesList.get(position)).get("serie_code"), (String) ((HashMap) this.loadTask.seriesList.get(position)).get("serie_name"), (String) ((HashMap) this.loadTask.seriesList.get(position)).get("serie_youtubeid"), (String) ((HashMap) this.loadTask.seriesList.get(position)).get("serie_poster"), (String) ((HashMap) this.loadTask.seriesList.get(position)).get("serie_background"), (String) ((HashMap) this.loadTask.seriesList.get(position)).get("serie_director"), (String) ((HashMap) this.loadTask.seriesList.get(position)).get("serie_actors"), (String) ((HashMap) this.loadTask.seriesList.get(position)).get("serie_year"), (String) ((HashMap) this.loadTask.seriesList.get(position)).get("serie_studio"), (String) ((HashMap) this.loadTask.seriesList.get(position)).get("serie_rating"), (String) ((HashMap) this.loadTask.seriesList.get(position)).get("serie_imdbrating"), (String) ((HashMap) this.loadTask.seriesList.get(position)).get("serie_country"), (String) ((HashMap) this.loadTask.seriesList.get(position)).get("serie_audio"), (String) ((HashMap) this.loadTask.seriesList.get(position)).get("serie_subtitles"), (String) ((HashMap) this.loadTask.seriesList.get(position)).get("serie_description"), (String) ((HashMap) this.loadTask.seriesList.get(position)).get("available_res"), (String) ((HashMap) this.loadTask.seriesList.get(position)).get("serie_seasons"), (String) ((HashMap) this.loadTask.seriesList.get(position)).get("serie_tags"));
        }
    }
}
