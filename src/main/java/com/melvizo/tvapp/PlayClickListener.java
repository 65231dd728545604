package com.melvizo.tvapp;

import android.view.View;

/**
 * Play button of the home banner: keeps the fields of the item shown when it was set and hands
 * them to HomeActivity.onHeroPlayClicked on click.
 */
class PlayClickListener implements View.OnClickListener {
    /**
     * The values are captured when the listener is set. A click plays the item shown at that
     * moment, even if the banner has changed since.
     */
    final HomeActivity activity;
    final String code, title, youtube, director, actors, year, studio, runtime, rating, imdb_rating,
            available_res, description, audio, subtitles, lastpos_id, has_mkv;

    PlayClickListener(HomeActivity activity, String code, String title, String youtube, String director, String actors, String year, String studio, String runtime, String rating, String imdb_rating, String available_res, String description, String audio, String subtitles, String lastpos_id, String has_mkv) {
        this.activity = activity;
        this.code = code;
        this.title = title;
        this.youtube = youtube;
        this.director = director;
        this.actors = actors;
        this.year = year;
        this.studio = studio;
        this.runtime = runtime;
        this.rating = rating;
        this.imdb_rating = imdb_rating;
        this.available_res = available_res;
        this.description = description;
        this.audio = audio;
        this.subtitles = subtitles;
        this.lastpos_id = lastpos_id;
        this.has_mkv = has_mkv;
    }

    @Override
    public void onClick(View v) {
        // The order must match onHeroPlayClicked exactly. Every argument is a String, so a swapped
        // pair still compiles.
        activity.onHeroPlayClicked(code, title, youtube, director, actors, year, studio, runtime, rating, imdb_rating, available_res, description, audio, subtitles, lastpos_id, has_mkv, v);
    }
}
