/*
 * Renders mixed content rows in the TV-mode grid. Each map's "content_type" selects how the poster
 * URL is built under HomeActivity.imageBaseUrl and which overlays show: "tv" uses a channel
 * poster, "movie" adds a ribbon, gradient, progress bar and remaining-time label, and "serie" uses
 * a series thumbnail with the overlays hidden. After the type branch, "tag1" picks a badge, Glide
 * loads the poster with a row fade-in, and "content_name_en" fills the title.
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

public class TvModeContentListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Each map is one row. Movie rows also need content_runtime and content_lastpos.
     */
    private ArrayList<HashMap<String, String>> items;

    public TvModeContentListAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        this.context = context;
        this.items = items;
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.gen_list_tvmode, null);
        }
        ImageView cont_ImageView = convertView.findViewById(R.id.icon_image);
        ImageView taging_ImageView = convertView.findViewById(R.id.imgtag);
        ImageView ribbon_ImageView = convertView.findViewById(R.id.imgRibbon);
        ImageView grad_ImageView = convertView.findViewById(R.id.imgGradient);
        TextView nameTxt = convertView.findViewById(R.id.txt_title);
        TextView watchedString = convertView.findViewById(R.id.txtWatchedString);
        SeekBar progressBar = convertView.findViewById(R.id.barProgress);
        // A content_type other than "tv", "movie" or "serie" keeps this empty and leaves the
        // ribbon, bar, text and gradient as the recycled row had them.
        String streamThumbnailUrl = "";
        // These type checks are separate ifs, but one string can equal only one of the literals,
        // so at most one block runs. A missing content_type throws NullPointerException here.
        if (this.items.get(position).get("content_type").equals("tv")) {
            // A channel poster is built from "content_code" under "tv/png_poster/". The ribbon is
            // INVISIBLE so it keeps its space, while the bar, text and gradient are GONE.
            streamThumbnailUrl = HomeActivity.imageBaseUrl + "tv/png_poster/" + this.items.get(position).get("content_code") + ".png";
            ribbon_ImageView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.GONE);
            watchedString.setVisibility(View.GONE);
            grad_ImageView.setVisibility(View.GONE);
        }
        if (this.items.get(position).get("content_type").equals("movie")) {
            grad_ImageView.setVisibility(View.VISIBLE);
            streamThumbnailUrl = HomeActivity.imageBaseUrl + "vod/thumbs/" + this.items.get(position).get("content_code") + ".png";
            // "-th" is tested before "-rong", so a code containing both gets ribbon_master. For
            // example, "abc-th" picks ribbon_master and "abc-rong" picks ribbon_rong.
            if (this.items.get(position).get("content_code").contains("-th")) {
                ribbon_ImageView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ribbon_master));
                ribbon_ImageView.setVisibility(View.VISIBLE);
            } else if (this.items.get(position).get("content_code").contains("-rong")) {
                ribbon_ImageView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ribbon_rong));
                ribbon_ImageView.setVisibility(View.VISIBLE);
            } else {
                ribbon_ImageView.setVisibility(View.INVISIBLE);
            }
            // "content_runtime" is in minutes and "content_lastpos" in milliseconds. "NA" or "0"
            // hides the bar and the watched text.
            if (this.items.get(position).get("content_runtime").equals("NA") || this.items.get(position).get("content_lastpos").equals("0")) {
                progressBar.setVisibility(View.GONE);
                watchedString.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                // A content_runtime of "120" gives 7,200,000 ms, and a content_lastpos of
                // "1800000" leaves 5,400,000. The arithmetic is int, so runtimes above 35,791
                // minutes overflow.
                int totalMillis = Integer.parseInt(this.items.get(position).get("content_runtime")) * 60 * 1000;
                int watchedMillis = Integer.parseInt(this.items.get(position).get("content_lastpos"));
                progressBar.setMax(totalMillis);
                progressBar.setProgress(watchedMillis);
                Log.e("progress", watchedMillis + "/" + totalMillis);
                watchedString.setVisibility(View.VISIBLE);
                // Each field subtracts the larger units already shown. 5,400,000 ms gives 1 hour,
                // 90 − 60 = 30 minutes and 5400 − 5400 = 0 seconds, printed as "01:30:00 left".
                watchedString.setText(String.format("%02d:%02d:%02d left", TimeUnit.MILLISECONDS.toHours(totalMillis - watchedMillis), TimeUnit.MILLISECONDS.toMinutes(totalMillis - watchedMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(totalMillis - watchedMillis)), TimeUnit.MILLISECONDS.toSeconds(totalMillis - watchedMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalMillis - watchedMillis))));
            }
        }
        if (this.items.get(position).get("content_type").equals("serie")) {
            grad_ImageView.setVisibility(View.VISIBLE);
            streamThumbnailUrl = HomeActivity.imageBaseUrl + "series/thumbs/" + this.items.get(position).get("content_code") + "/thumb.png";
            ribbon_ImageView.setVisibility(View.INVISIBLE);
            // The gradient was made VISIBLE above and is set INVISIBLE here, so series rows end
            // with it hidden but still taking up space.
            grad_ImageView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.GONE);
            watchedString.setVisibility(View.GONE);
        }
        // Any tag1 containing "NA" hides the badge. Otherwise each matching check overwrites the
        // drawable, so the last match wins; "fhd" also contains "hd" and ends as the fhd badge. If
        // nothing matches, the badge keeps the recycled row's state.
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
        View rowView = convertView;
        // Transition animator: fades the whole row in.
        ViewPropertyTransition.Animator fadeInAnimator = v -> {
            rowView.setAlpha(0.0f);
            ObjectAnimator imageViewObjectAnimator = ObjectAnimator.ofFloat(rowView, "alpha", 0.0f, 1.0f);
            imageViewObjectAnimator.setDuration(250);
            imageViewObjectAnimator.start();
        };
        // The application context ties the request to the application's lifetime. Calling into()
        // replaces any request already running on the recycled ImageView.
        RequestBuilder<Drawable> request = Glide.with(this.context.getApplicationContext()).load(streamThumbnailUrl).placeholder(R.drawable.loading);
        request.transition(GenericTransitionOptions.with(fadeInAnimator));
        request.diskCacheStrategy(DiskCacheStrategy.ALL).into(cont_ImageView);
        // Set on every path, so a recycled row never shows an old name.
        nameTxt.setText(this.items.get(position).get("content_name_en"));
        return convertView;
    }
}
