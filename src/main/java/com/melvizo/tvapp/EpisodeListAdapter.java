package com.melvizo.tvapp;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.load.n.j_2;
import com.uplay.v3.R;

import d.a.a.b;
import d.a.a.c_2;
import d.a.a.i_2;
import d.a.a.q.k.e_2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Episode row with a thumbnail, the title "Ep.<number> <title>", and an optional watch-progress
 * bar.
 */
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
     * Rows are recycled, so the progress bar visibility is set on every path (8 is GONE, 0 is
     * VISIBLE).
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.ep_list, null);
        }
        TextView nameTxt = (TextView) convertView.findViewById(R.id.txtEpTitle);
        ImageView cont_ImageView = (ImageView) convertView.findViewById(R.id.icon_image);
        SeekBar VIDEOPROGRESS = (SeekBar) convertView.findViewById(R.id.barProgress);
        String streamThumbnailUrl1 = this.items.get(position).get("ep_thumbnail");
        nameTxt.setText("Ep." + this.items.get(position).get("ep_number") + " " + this.items.get(position).get("ep_title"));
        // Hides the bar when the duration is "NA" or the saved position is "0"; both keys must be
        // present.
        if (this.items.get(position).get("ep_duration").equals("NA") || this.items.get(position).get("episode_lastposition").equals("0")) {
            VIDEOPROGRESS.setVisibility(8);
        } else {
            VIDEOPROGRESS.setVisibility(0);
            // "ep_duration" is in minutes and becomes milliseconds so it shares a unit with the
            // saved position. For example, 45 becomes 2,700,000.
            int movie_totalSeconds = Integer.parseInt(this.items.get(position).get("ep_duration")) * 60 * 1000;
            // "episode_lastposition" is used as milliseconds, and both values must parse as
            // integers.
            int movie_watchedSeconds = Integer.parseInt(this.items.get(position).get("episode_lastposition"));
            VIDEOPROGRESS.setMax(movie_totalSeconds);
            VIDEOPROGRESS.setProgress(movie_watchedSeconds);
        }
        View rowView = convertView;
        // Transition animator: fades the whole row in.
        e_2.a fadeInAnimator = v -> {
            rowView.setAlpha(0.0f);
            ObjectAnimator imageViewObjectAnimator = ObjectAnimator.ofFloat(rowView, "alpha", 0.0f, 1.0f);
            imageViewObjectAnimator.setDuration(250);
            imageViewObjectAnimator.start();
        };
        // Uses the episode placeholder drawable while the thumbnail loads.
        i_2 request = c_2.t(this.context).s(streamThumbnailUrl1);
        request.v0(b.f(fadeInAnimator));
        ((i_2) ((i_2) request.Q(R.drawable.epplaceholder)).e(j_2.a_4)).p0(cont_ImageView);
        return convertView;
    }
}
