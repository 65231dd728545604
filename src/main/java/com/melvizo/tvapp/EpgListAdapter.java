/*
 * Turns each EPG map into one text line in the epg_data layout. The line reads "No EPG Data Found"
 * when "start_time_human" equals "na"; otherwise it joins the start time and "title_name_tha" with
 * ": ".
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

public class EpgListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<HashMap<String, String>> items;

    public EpgListAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        this.context = context;
        this.items = items;
        new ImageLoader(context);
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
            convertView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.epg_data, null);
        }
        ((TextView) convertView.findViewById(R.id.txtData)).setText(this.items.get(position).get("start_time_human").equals("na") ? "No EPG Data Found" : this.items.get(position).get("start_time_human") + ": " + this.items.get(position).get("title_name_tha"));
        return convertView;
    }
}
