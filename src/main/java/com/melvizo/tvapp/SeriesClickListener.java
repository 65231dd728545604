/*
 * Opens the details screen for a series clicked in the rerun grid. It takes the clicked row's map
 * by position from the list that the given SeriesLoadTask filled. Eighteen of its values go to
 * RerunActivity.openSerieDetails in that method's parameter order; ep_number and has_mkv are not
 * passed. The task built the grid's adapter from the same list, so positions line up.
 */
package com.melvizo.tvapp;

import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

class SeriesClickListener implements AdapterView.OnItemClickListener {
    /**
     * Gives access to the task's activity, category id and series list.
     */
    final SeriesLoadTask loadTask;

     /**
      * Built in SeriesLoadTask.onPostExecute with the finished task.
      */
     SeriesClickListener(SeriesLoadTask loadTask) {

        this.loadTask = loadTask;
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Both branches are identical.
        if (loadTask.categoryId.equals("rerun_latest")) {
            // The argument order puts poster and background before director, matching
            // openSerieDetails rather than the order in which SeriesLoadTask fills the map.
            loadTask.activity.openSerieDetails((String) ((HashMap) loadTask.seriesList.get(i)).get("serie_code"), (String) (((HashMap) loadTask.seriesList.get(i)).get("serie_name")), (String) (((HashMap) loadTask.seriesList.get(i)).get("serie_youtubeid")), (String) (((HashMap) loadTask.seriesList.get(i)).get("serie_poster")), (String) (((HashMap) loadTask.seriesList.get(i)).get("serie_background")),
                    (String) (((HashMap) loadTask.seriesList.get(i)).get("serie_director")), (String) (((HashMap) loadTask.seriesList.get(i)).get("serie_actors")), (String) (((HashMap) loadTask.seriesList.get(i)).get("serie_year")), (String) (((HashMap) loadTask.seriesList.get(i)).get("serie_studio")),
                    (String) (((HashMap) loadTask.seriesList.get(i)).get("serie_rating")), (String) (((HashMap) loadTask.seriesList.get(i)).get("serie_imdbrating")), (String) (((HashMap) loadTask.seriesList.get(i)).get("serie_country")), (String) (((HashMap) loadTask.seriesList.get(i)).get("serie_audio")),
                    (String) (((HashMap) loadTask.seriesList.get(i)).get("serie_subtitles")), (String) (((HashMap) loadTask.seriesList.get(i)).get("serie_description")), (String) (((HashMap) loadTask.seriesList.get(i)).get("available_res")),
                    (String) (((HashMap) loadTask.seriesList.get(i)).get("serie_seasons")), (String) (((HashMap) loadTask.seriesList.get(i)).get("serie_tags")));
        } else {
            loadTask.activity.openSerieDetails((String) ((HashMap) loadTask.seriesList.get(i)).get("serie_code"), (String) (((HashMap) loadTask.seriesList.get(i)).get("serie_name")), (String) (((HashMap) loadTask.seriesList.get(i)).get("serie_youtubeid")), (String) (((HashMap) loadTask.seriesList.get(i)).get("serie_poster")), (String) (((HashMap) loadTask.seriesList.get(i)).get("serie_background")),
                    (String) (((HashMap) loadTask.seriesList.get(i)).get("serie_director")), (String) (((HashMap) loadTask.seriesList.get(i)).get("serie_actors")), (String) (((HashMap) loadTask.seriesList.get(i)).get("serie_year")), (String) (((HashMap) loadTask.seriesList.get(i)).get("serie_studio")),
                    (String) (((HashMap) loadTask.seriesList.get(i)).get("serie_rating")), (String) (((HashMap) loadTask.seriesList.get(i)).get("serie_imdbrating")), (String) (((HashMap) loadTask.seriesList.get(i)).get("serie_country")), (String) (((HashMap) loadTask.seriesList.get(i)).get("serie_audio")),
                    (String) (((HashMap) loadTask.seriesList.get(i)).get("serie_subtitles")), (String) (((HashMap) loadTask.seriesList.get(i)).get("serie_description")), (String) (((HashMap) loadTask.seriesList.get(i)).get("available_res")),
                    (String) (((HashMap) loadTask.seriesList.get(i)).get("serie_seasons")), (String) (((HashMap) loadTask.seriesList.get(i)).get("serie_tags")));
        }
    }
}
