/*
 * Shows a list of channel icons. Each row of the channels_list layout gets one ImageView, and
 * Glide loads the row's "channel_icon" URL into it, showing a placeholder first and fading the row
 * in when the image arrives.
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

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.uplay.v3.R;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.transition.ViewPropertyTransition;

import java.util.ArrayList;
import java.util.HashMap;

public class ChannelIconListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Each map is one row, and getView reads only its "channel_icon" key. The list is kept rather
     * than copied, and getCount reports its current size.
     */
    private ArrayList<HashMap<String, String>> items;

    public ChannelIconListAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        this.context = context;
        this.items = items;
        new ImageLoader(context);
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int position) {
        // Returns null for every position, so row data can be reached only through the items list.
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A view is inflated only when no recycled one is supplied. A reused row keeps its old
            // image until the request below replaces it.
            convertView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.channels_list, null);
        }
        ImageView iconView = convertView.findViewById(R.id.imageView15);
        try {
            String iconUrl = this.items.get(position).get("channel_icon");
            View rowView = convertView;
            // Transition animator: fades the whole row in.
            ViewPropertyTransition.Animator fadeInAnimator = v -> {
                rowView.setAlpha(0.0f);
                ObjectAnimator imageViewObjectAnimator = ObjectAnimator.ofFloat(rowView, "alpha", 0.0f, 1.0f);
                imageViewObjectAnimator.setDuration(250);
                imageViewObjectAnimator.start();
            };
            // The application context ties the request's lifetime to the application rather than
            // to the screen that hosts the list.
            RequestBuilder<Drawable> request = Glide.with(this.context.getApplicationContext()).load(iconUrl).placeholder(R.drawable.loadingchannel);
            request.transition(GenericTransitionOptions.with(fadeInAnimator));
            request.diskCacheStrategy(DiskCacheStrategy.ALL).into(iconView);
        } catch (Exception ignore) {
        }
        return convertView;
    }
}
