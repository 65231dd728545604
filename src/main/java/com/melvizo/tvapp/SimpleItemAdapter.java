/*
 * Shows each map's public_name as a single text row, and serves the lists on both settings
 * screens.
 */
package com.melvizo.tvapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.uplay.v3.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SimpleItemAdapter extends BaseAdapter {
    private Context context;
    /**
     * Holds the caller's list itself, not a copy.
     */
    private ArrayList<HashMap<String, String>> items;

    public SimpleItemAdapter(Context c, ArrayList<HashMap<String, String>> items) {
        this.context = c;
        this.items = items;
        ImageLoader imageLoader = new ImageLoader(context);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        // Always null, so callers read a tapped row from their own list by position, as the
        // settings screens do.
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row is reused, and only a missing one is inflated. The text is set in both
        // cases, so a reused row never keeps an old label.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.fuadapter, null);
        }
        TextView title = v.findViewById(R.id.textView33);
        title.setText(items.get(position).get("public_name"));
        return v;
    }
}
