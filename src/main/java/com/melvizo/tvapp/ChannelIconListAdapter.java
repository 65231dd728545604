package com.melvizo.tvapp;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.load.n.j_2;
import com.uplay.v3.R;

import d.a.a.b;
import d.a.a.c_2;
import d.a.a.i_2;
import d.a.a.q.k.e_2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter for a grid or list of channel logos. Each row is a map whose "channel_icon" key holds
 * the image URL.
 */
public class ChannelIconListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<HashMap<String, String>> items;

    public ChannelIconListAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        this.context = context;
        this.items = items;
        // The constructed loader is not kept; images are requested through the chained call in
        // getView instead.
        new ImageLoader(context);
    }

    public int getCount() {
        return this.items.size();
    }

    /**
     * Returns null and 0 below, so callers must read rows from their own list rather than through
     * the adapter.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Rows are recycled, so only a null convertView is inflated; the image is reset on every call.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.channels_list, null);
        }
        ImageView cont_ImageView = (ImageView) convertView.findViewById(R.id.imageView15);
        // Any exception while building the image request is swallowed, and the row is then
        // returned without a new image.
        try {
            String streamThumbnailUrl = this.items.get(position).get("channel_icon");
            View rowView = convertView;
            // Transition animator: fades the whole row in.
            e_2.a fadeInAnimator = v -> {
                rowView.setAlpha(0.0f);
                ObjectAnimator imageViewObjectAnimator = ObjectAnimator.ofFloat(rowView, "alpha", 0.0f, 1.0f);
                imageViewObjectAnimator.setDuration(250);
                imageViewObjectAnimator.start();
            };
            // Uses the application context, so the request is not tied to the hosting screen's
            // lifecycle.
            i_2 request = (i_2) c_2.t(this.context.getApplicationContext()).s(streamThumbnailUrl).Q(R.drawable.loadingchannel);
            request.v0(b.f(fadeInAnimator));
            ((i_2) request.e(j_2.a_4)).p0(cont_ImageView);
        } catch (Exception ignore) {
        }
        return convertView;
    }
}
