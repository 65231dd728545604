/*
 * Turns each series map into a row holding a title and a cover thumbnail, reusing a recycled row
 * when one is given and inflating the layout otherwise. The cover URL is built from the shared
 * HomeActivity.imageBaseUrl and the map's serie_code, then loaded by Glide with a loading
 * placeholder and a fade-in of the whole row.
 */
package com.melvizo.tvapp;

import android.animation.ObjectAnimator;
import android.content.Context;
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
import com.bumptech.glide.request.transition.ViewPropertyTransition;

import java.util.ArrayList;
import java.util.HashMap;

public class SeriesAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<HashMap<String, String>> items ;

    public SeriesAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        this.context = context;
        this.items = items;
    }
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        if(convertView==null)
            vi = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.serie_list, null);

        ImageView coverimage = vi.findViewById(R.id.icon_image);
        TextView title = vi.findViewById(R.id.txt_title);
        // For serie_code "abc" the URL is imageBaseUrl followed by "series/thumbs/abc/thumb.png";
        // a missing code puts "null" in the path.
        String coverUrl = HomeActivity.imageBaseUrl + "series/thumbs/" + items.get(position).get("serie_code") + "/thumb.png";
        View finalVi = vi;
        // Fade-in animator for the row once the image is loaded
        ViewPropertyTransition.Animator simpleAnimator = view -> {
            // Sets the row transparent first, then fades it back in over 250 ms; finalVi exists
            // because vi may be reassigned above and the lambda needs an effectively final local.
            finalVi.setAlpha(0f);
            ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(finalVi, "alpha", 0f, 1f);
            fadeAnim.setDuration(250);
            fadeAnim.start();
        };
        Glide.with(context)
                .load(coverUrl)
                .transition(GenericTransitionOptions.with(simpleAnimator))
                .placeholder(R.drawable.loading)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(coverimage);
        title.setText(items.get(position).get("serie_name"));

        return vi;
    }
}
