package com.melvizo.tvapp;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
 * Season row showing a per-season thumbnail and the "season_title" text.
 */
public class SeasonListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<HashMap<String, String>> items;

    public SeasonListAdapter(Context context, ArrayList<HashMap<String, String>> items) {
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
            convertView = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.season_list, null);
        }
        ImageView cont_ImageView = (ImageView) convertView.findViewById(R.id.icon_image);
        TextView nameTxt = (TextView) convertView.findViewById(R.id.txt_title);
        // The path is "<image_url>series/thumbs/<serie_code>/S<season_number>/thumb.png". For
        // example, season 2 of code "abc" gives ".../abc/S2/thumb.png".
        String streamThumbnailUrl = this.context.getResources().getString(R.string.image_url) + "series/thumbs/" + this.items.get(position).get("serie_code") + "/S" + this.items.get(position).get("season_number") + "/thumb.png";
        View rowView = convertView;
        // Transition animator: fades the whole row in.
        e_2.a fadeInAnimator = v -> {
            rowView.setAlpha(0.0f);
            ObjectAnimator imageViewObjectAnimator = ObjectAnimator.ofFloat(rowView, "alpha", 0.0f, 1.0f);
            imageViewObjectAnimator.setDuration(250);
            imageViewObjectAnimator.start();
        };
        // Uses the adapter's context, with the generic loading drawable as placeholder.
        i_2 request = c_2.t(this.context).s(streamThumbnailUrl);
        request.v0(b.f(fadeInAnimator));
        ((i_2) ((i_2) request.Q(R.drawable.loading)).e(j_2.a_4)).p0(cont_ImageView);
        nameTxt.setText(this.items.get(position).get("season_title"));
        return convertView;
    }
}
