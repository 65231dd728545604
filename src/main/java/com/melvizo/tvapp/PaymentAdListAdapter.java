/*
 * Displays package images for a payment list. Each row's "package_image" becomes a URL with a
 * random "r" query value and is passed to one ImageLoader, created in the constructor and shared
 * by all rows.
 */
package com.melvizo.tvapp;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.uplay.v3.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class PaymentAdListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<HashMap<String, String>> items;
    /**
     * Created once in the constructor; getView hands every row's URL and ImageView to it.
     */
    public ImageLoader imageLoader;

    public PaymentAdListAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        this.context = context;
        this.items = items;
        this.imageLoader = new ImageLoader(context);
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
            convertView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ad_payment, null);
        }
        Random rand = new Random();
        int randRangeMin = 65;
        // nextInt(9934) yields 0 to 9933, so n runs from 65 to 9998. A new Random on each call
        // means the same row usually gets a different URL each time getView runs.
        int n = rand.nextInt(9999 - randRangeMin) + randRangeMin;
        ImageView thumbImageView = convertView.findViewById(R.id.imgThumb);
        // The extension test is a substring check anywhere in the value. For example, "pack1"
        // becomes "pack1.png?r=523", while "banner.jpg" becomes "banner.jpg?r=523".
        String imageUrl = (this.items.get(position).get("package_image").contains(".png") || this.items.get(position).get("package_image").contains(".gif") || this.items.get(position).get("package_image").contains(".jpg")) ? this.items.get(position).get("package_image") + "?r=" + n : this.items.get(position).get("package_image") + ".png?r=" + n;
        Log.e("package_img_url", imageUrl);
        this.imageLoader.displayImage(imageUrl, thumbImageView);
        return convertView;
    }
}
