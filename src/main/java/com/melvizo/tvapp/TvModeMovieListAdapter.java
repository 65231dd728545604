/*
 * Renders movie rows for the TV-mode grid from maps keyed "movie_code", "movie_name_en",
 * "movie_youtubeid", "tag1", "movie_runtime" and "lastpos". getView first sets the poster, title,
 * ribbon and tag badge. It then either hides the progress overlays and returns early, or fills the
 * bar and a remaining-time label. The gradient's visibility is changed only on that second path.
 */
package com.melvizo.tvapp;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.uplay.v3.R;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.transition.ViewPropertyTransition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class TvModeMovieListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Each map is one row. The caller's list is kept and read by position, so getCount follows its
     * current size.
     */
    private ArrayList<HashMap<String, String>> items;

    /**
     * Movie list adapter class
     *
     * @param context, context
     * @param items, content items
     */
    public TvModeMovieListAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * @return size of the movies array
     */
    public int getCount() {
        return this.items.size();
    }

    /**
     * @return null because we are populating view on our own.
     */
    public Object getItem(int position) {
        return null;
    }

    /**
     * @return 0 due to no use.
     */
    public long getItemId(int position) {
        return 0;
    }

    /**
     * this method returns a view with all image, text and progress data set to inflated view.
     *
     * @param position,    current element index of movie array
     * @param convertView, current view
     * @param parent,      parent viewgroup
     * @return view with all information set.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.mov_list_tvmode, null);
        }
        ImageView mov_ImageView = convertView.findViewById(R.id.icon_image);
        ImageView taging_ImageView = convertView.findViewById(R.id.imgtag);
        ImageView ribbon_ImageView = convertView.findViewById(R.id.imgRibbon);
        ImageView grad_ImageView = convertView.findViewById(R.id.imgGradient);
        TextView mov_nameTxt = convertView.findViewById(R.id.txt_title);
        TextView mov_watchedStringTxt = convertView.findViewById(R.id.txtWatchedString);
        SeekBar mov_progress = convertView.findViewById(R.id.barProgress);
        String streamThumbnailUrl1;
        // A movie_youtubeid equal to "xxx" switches the folder from "vod/thumbs/" to
        // "xxx/thumbs/"; both use movie_code plus ".png". For example, code "m1" gives
        // imageBaseUrl + "vod/thumbs/m1.png".
        if (this.items.get(position).get("movie_youtubeid").equals("xxx")) {
            streamThumbnailUrl1 = HomeActivity.imageBaseUrl + "xxx/thumbs/" + this.items.get(position).get("movie_code") + ".png";
        } else {
            streamThumbnailUrl1 = HomeActivity.imageBaseUrl + "vod/thumbs/" + this.items.get(position).get("movie_code") + ".png";
        }
        View rowView = convertView;
        // Transition animator: fades the whole row in.
        ViewPropertyTransition.Animator fadeInAnimator = v -> {
            rowView.setAlpha(0.0f);
            ObjectAnimator imageViewObjectAnimator = ObjectAnimator.ofFloat(rowView, "alpha", 0.0f, 1.0f);
            imageViewObjectAnimator.setDuration(250);
            imageViewObjectAnimator.start();
        };
        // The application context ties the request to the application's lifetime. Calling into()
        // on the reused ImageView replaces any earlier request on it.
        RequestBuilder<Drawable> request = Glide.with(this.context.getApplicationContext()).load(streamThumbnailUrl1).placeholder(R.drawable.loading);
        request.transition(GenericTransitionOptions.with(fadeInAnimator));
        request.diskCacheStrategy(DiskCacheStrategy.ALL).into(mov_ImageView);
        mov_nameTxt.setText(this.items.get(position).get("movie_name_en"));
        // Either "-th" or "-rong" in the code shows the same ribbon_master drawable. Other codes
        // set the ribbon INVISIBLE so it keeps its layout space.
        if (this.items.get(position).get("movie_code").contains("-th") || this.items.get(position).get("movie_code").contains("-rong")) {
            ribbon_ImageView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ribbon_master));
            ribbon_ImageView.setVisibility(View.VISIBLE);
        } else {
            ribbon_ImageView.setVisibility(View.INVISIBLE);
        }
        // "NA" anywhere in tag1 hides the badge. Otherwise each match overwrites the drawable in
        // the order zoom, hd, fhd, 3d, 4k, zone1, so the last match wins; "fhd" first matches
        // "hd", then ends as fhd. With no match the badge stays as recycled.
        if (this.items.get(position).get("tag1").contains("NA")) {
            taging_ImageView.setVisibility(View.GONE);
        } else {
            if (this.items.get(position).get("tag1").contains("zoom")) {
                taging_ImageView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.zoom));
                taging_ImageView.setVisibility(View.VISIBLE);
            }
            if (this.items.get(position).get("tag1").contains("hd")) {
                taging_ImageView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.hd));
                taging_ImageView.setVisibility(View.VISIBLE);
            }
            if (this.items.get(position).get("tag1").contains("fhd")) {
                taging_ImageView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.fhd));
                taging_ImageView.setVisibility(View.VISIBLE);
            }
            if (this.items.get(position).get("tag1").contains("3d")) {
                taging_ImageView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.tag3d));
                taging_ImageView.setVisibility(View.VISIBLE);
            }
            if (this.items.get(position).get("tag1").contains("4k")) {
                taging_ImageView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.tag4k));
                taging_ImageView.setVisibility(View.VISIBLE);
            }
            if (this.items.get(position).get("tag1").contains("zone1")) {
                taging_ImageView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.zone1));
                taging_ImageView.setVisibility(View.VISIBLE);
            }
        }
        // An unknown runtime or a last position of "0" hides the bar and text and returns at once.
        // On this path the gradient keeps whatever visibility the layout or recycled row gave it.
        if (this.items.get(position).get("movie_runtime").equals("NA") || this.items.get(position).get("lastpos").equals("0")) {
            mov_progress.setVisibility(View.GONE);
            mov_watchedStringTxt.setVisibility(View.GONE);
            return convertView;
        }
        mov_progress.setVisibility(View.VISIBLE);
        grad_ImageView.setVisibility(View.VISIBLE);
        mov_watchedStringTxt.setVisibility(View.VISIBLE);
        // movie_runtime is in minutes and lastpos in milliseconds. A runtime of "90" gives
        // 5,400,000, and a lastpos of "600000" leaves 4,800,000. Non-numeric strings throw
        // NumberFormatException, and runtimes above 35,791 minutes overflow int.
        int totalMillis = Integer.parseInt(this.items.get(position).get("movie_runtime")) * 60 * 1000;
        int watchedMillis = Integer.parseInt(this.items.get(position).get("lastpos"));
        mov_progress.setMax(totalMillis);
        mov_progress.setProgress(watchedMillis);
        Log.e("progress", watchedMillis + "/" + totalMillis);
        // 4,800,000 ms splits into 1 hour, 80 − 60 = 20 minutes and 4800 − 4800 = 0 seconds, shown
        // as "01:20:00 left".
        mov_watchedStringTxt.setText(String.format("%02d:%02d:%02d left", TimeUnit.MILLISECONDS.toHours(totalMillis - watchedMillis), TimeUnit.MILLISECONDS.toMinutes(totalMillis - watchedMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(totalMillis - watchedMillis)), TimeUnit.MILLISECONDS.toSeconds(totalMillis - watchedMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalMillis - watchedMillis))));
        return convertView;
    }
}
