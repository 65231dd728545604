/*
 * Fills home-screen channel rows from maps holding "channel_name" and "channel_icon". The name
 * goes into the title text, and Glide loads the icon URL into the image view, showing the
 * loadingchannel placeholder first and fading the whole row in on load. No try/catch surrounds the
 * lookups, so an exception from a row propagates out of getView.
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
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.uplay.v3.R;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.transition.ViewPropertyTransition;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeChannelListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<HashMap<String, String>> items;

    public HomeChannelListAdapter(Context context, ArrayList<HashMap<String, String>> items) {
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
            // A view is inflated only when no recycled one is supplied. A reused row still shows
            // its old name and image until the lines below overwrite them.
            convertView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.channels_list_home, null);
        }
        ImageView cont_ImageView = convertView.findViewById(R.id.icon_image);
        TextView nameTxt = convertView.findViewById(R.id.txt_title);
        String streamThumbnailUrl = this.items.get(position).get("channel_icon");
        nameTxt.setText(this.items.get(position).get("channel_name"));
        View rowView = convertView;
        // Transition animator: fades the whole row in.
        ViewPropertyTransition.Animator fadeInAnimator = v -> {
            rowView.setAlpha(0.0f);
            ObjectAnimator imageViewObjectAnimator = ObjectAnimator.ofFloat(rowView, "alpha", 0.0f, 1.0f);
            imageViewObjectAnimator.setDuration(250);
            imageViewObjectAnimator.start();
        };
        RequestBuilder<Drawable> request = Glide.with(this.context).load(streamThumbnailUrl);
        request.transition(GenericTransitionOptions.with(fadeInAnimator));
        // DiskCacheStrategy.ALL stores both the downloaded data and the decoded resource on disk,
        // so a row scrolled back into view can load from disk.
        request.placeholder(R.drawable.loadingchannel).diskCacheStrategy(DiskCacheStrategy.ALL).into(cont_ImageView);
        return convertView;
    }
}
