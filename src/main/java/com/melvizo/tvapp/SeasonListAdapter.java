/*
 * Lists the seasons of a series. Each row shows "season_title" and a thumbnail whose URL is
 * assembled from the image_url string resource, the series code and the season number. Glide loads
 * the thumbnail with a placeholder and fades the row in.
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
            convertView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.season_list, null);
        }
        ImageView thumbView = convertView.findViewById(R.id.icon_image);
        TextView nameTxt = convertView.findViewById(R.id.txt_title);
        // For serie_code "abc" and season_number "2" the URL is image_url +
        // "series/thumbs/abc/S2/thumb.png". A missing key becomes the text "null" in the path
        // rather than throwing.
        String streamThumbnailUrl = this.context.getResources().getString(R.string.image_url) + "series/thumbs/" + this.items.get(position).get("serie_code") + "/S" + this.items.get(position).get("season_number") + "/thumb.png";
        View rowView = convertView;
        // Transition animator: fades the whole row in.
        ViewPropertyTransition.Animator fadeInAnimator = v -> {
            rowView.setAlpha(0.0f);
            ObjectAnimator imageViewObjectAnimator = ObjectAnimator.ofFloat(rowView, "alpha", 0.0f, 1.0f);
            imageViewObjectAnimator.setDuration(250);
            imageViewObjectAnimator.start();
        };
        // The request's lifetime follows the context passed in. Calling into() on a reused
        // ImageView replaces the request it had before.
        RequestBuilder<Drawable> request = Glide.with(this.context).load(streamThumbnailUrl);
        request.transition(GenericTransitionOptions.with(fadeInAnimator));
        request.placeholder(R.drawable.loading).diskCacheStrategy(DiskCacheStrategy.ALL).into(thumbView);
        // Every path reaches this line, so a recycled row never keeps its previous title.
        nameTxt.setText(this.items.get(position).get("season_title"));
        return convertView;
    }
}
