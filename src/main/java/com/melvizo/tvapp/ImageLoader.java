package com.melvizo.tvapp;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Loads a URL into an ImageView in the background through Glide. A null URL leaves the view as is.
 */
public class ImageLoader {
    private Context context;

    public ImageLoader(Context context) {
        this.context = context;
    }

    public void displayImage(String url, ImageView imageView) {
        if (url == null) {
            return;
        }
        // Glide binds the load to this context. A later load into the same view replaces the
        // earlier one.
        Glide.with(context).load(url).into(imageView);
    }
}
