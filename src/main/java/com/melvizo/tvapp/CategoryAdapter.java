package com.melvizo.tvapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.uplay.v3.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Category gallery adapter: one R.layout.cat_list row per category, showing its category_name in
 * R.id.txtCatName. Callers recolour that label and read the rows from their own list.
 */
public class CategoryAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<? extends Map<String, ?>> items;

    public CategoryAdapter(Context context, ArrayList<? extends Map<String, ?>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable ids, so each row's id is its position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // Reuses a recycled row when the list offers one and inflates only when there is none. The
        // null parent means the root's layout params from cat_list are not applied.
        if (convertView == null)
            vi = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cat_list, null);

        TextView catName = vi.findViewById(R.id.txtCatName);
        // String.valueOf shows a missing category_name as "null" rather than throwing.
        catName.setText(String.valueOf(items.get(position).get("category_name")));
        return vi;
    }
}
