/*
 * Builds episode rows from maps of episode data. The title text joins "ep_number" and "ep_title",
 * a SeekBar shows how far the episode was watched, and Glide loads "ep_thumbnail" into the icon
 * with a fade-in. The bar's scale comes from the duration in minutes and its position from a
 * stored playback position in milliseconds. Both must be numeric strings unless the skip condition
 * matches.
 */
package com.melvizo.tvapp;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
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

public class EpisodeListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<HashMap<String, String>> items;

    public EpisodeListAdapter(Context context, ArrayList<HashMap<String, String>> items) {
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

    /**
     * Rows are recycled, so the progress bar visibility is set on every path.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ep_list, null);
        }
        TextView nameTxt = convertView.findViewById(R.id.txtEpTitle);
        ImageView thumbView = convertView.findViewById(R.id.icon_image);
        SeekBar progressBar = convertView.findViewById(R.id.barProgress);
        String thumbnailUrl = this.items.get(position).get("ep_thumbnail");
        // For ep_number "3" and ep_title "Pilot" the text reads "Ep.3 Pilot"; a missing key shows
        // as "null".
        nameTxt.setText("Ep." + this.items.get(position).get("ep_number") + " " + this.items.get(position).get("ep_title"));
        // The duration is checked first, so an "NA" duration skips the position check. Either key
        // missing throws NullPointerException at equals.
        if (this.items.get(position).get("ep_duration").equals("NA") || this.items.get(position).get("episode_lastposition").equals("0")) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            // Minutes become milliseconds to match the position's unit. An ep_duration of "45"
            // gives a max of 2,700,000, so an episode_lastposition of "900000" fills one third of
            // the bar. A non-numeric value throws NumberFormatException.
            int durationMs = Integer.parseInt(this.items.get(position).get("ep_duration")) * 60 * 1000;
            int positionMs = Integer.parseInt(this.items.get(position).get("episode_lastposition"));
            progressBar.setMax(durationMs);
            progressBar.setProgress(positionMs);
        }
        View rowView = convertView;
        // Transition animator: fades the whole row in.
        ViewPropertyTransition.Animator fadeInAnimator = v -> {
            rowView.setAlpha(0.0f);
            ObjectAnimator imageViewObjectAnimator = ObjectAnimator.ofFloat(rowView, "alpha", 0.0f, 1.0f);
            imageViewObjectAnimator.setDuration(250);
            imageViewObjectAnimator.start();
        };
        // with(context) ties the request's lifetime to the given context. Calling into() on a
        // recycled ImageView replaces any request already running on it.
        RequestBuilder<Drawable> request = Glide.with(this.context).load(thumbnailUrl);
        request.transition(GenericTransitionOptions.with(fadeInAnimator));
        request.placeholder(R.drawable.epplaceholder).diskCacheStrategy(DiskCacheStrategy.ALL).into(thumbView);
        return convertView;
    }
}
