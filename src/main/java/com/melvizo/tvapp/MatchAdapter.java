/*
 * Fills one list row per match map: it reuses or inflates the row, sets league, date and start
 * time, channel count, live status and score, and starts Glide loads for the two team logos and
 * one or two channel icons. All row data comes from string keys of the map at the given position,
 * and missing or marker values such as "na" and "inactive" select fallback texts and colours. Each
 * load that runs its transition fades the whole row in.
 */
package com.melvizo.tvapp;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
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

public class MatchAdapter extends BaseAdapter {
    private Context context;
    /**
     * Kept by reference rather than copied, so getCount and getView read the caller's list as it
     * stands at each call.
     */
    private ArrayList<HashMap<String, String>> items ;
    public MatchAdapter(Context context, ArrayList<HashMap<String, String>> items) {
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
        // A recycled convertView is reused as is, so every view below must be set on each call,
        // visibilities included, or the row keeps values from the match it showed before.
        if(convertView==null)
            vi = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.sport_list_sq, null);

        ImageView homeLogo = vi.findViewById(R.id.imageView17);
        ImageView awayLogo = vi.findViewById(R.id.imageView18);
        ImageView ch1 = vi.findViewById(R.id.imageView20);
        ImageView ch2 = vi.findViewById(R.id.imageView24);
        ImageView ch3 = vi.findViewById(R.id.imageView28);

        TextView match_league = vi.findViewById(R.id.textView26);
        TextView match_info = vi.findViewById(R.id.textView27);
        TextView match_time = vi.findViewById(R.id.textView28);
        TextView match_score = vi.findViewById(R.id.textView24);
        TextView match_cha = vi.findViewById(R.id.textView46);

        String coverUrlHome = items.get(position).get("match_home_logo");
        String coverUrlAway = items.get(position).get("match_away_logo");

        match_league.setText(items.get(position).get("match_league"));
        String matchScoreHome = items.get(position).get("match_home_goals");
        String matchScoreAway = items.get(position).get("match_away_goals");

        // match_date needs a space: the text before the first space shows as the date and the text
        // after it as the start time, later pieces are dropped, and with no space index 1 throws
        // ArrayIndexOutOfBoundsException.
        String[] timePieces = items.get(position).get("match_date").split(" ");
        match_time.setText("Date " + timePieces[0] + "    Starttime " + timePieces[1]);


        // Needed because vi may be reassigned above, and the lambda can capture only an
        // effectively final variable.
        View finalVi = vi;
        // Fade-in animator for the row once an image is loaded
        ViewPropertyTransition.Animator simpleAnimator = view -> {
            // Animates finalVi, the whole row, not the view Glide passes in; starting at 0 makes
            // the row transparent again, so each of up to four loads per row that runs this
            // transition restarts the fade.
            ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(finalVi, "alpha", 0f, 1f);
            fadeAnim.setDuration(250);
            fadeAnim.start();
        };
        // Glide shows the loading drawable until the image arrives, caches both source and
        // transformed data on disk, and cancels any earlier request into this recycled ImageView.
        Glide.with(context)
                .load(coverUrlHome)
                .transition(GenericTransitionOptions.with(simpleAnimator))
                .placeholder(R.drawable.loading)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(homeLogo);

        Glide.with(context)
                .load(coverUrlAway)
                .transition(GenericTransitionOptions.with(simpleAnimator))
                .placeholder(R.drawable.loading)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(awayLogo);

        String ch1logo = items.get(position).get("match_channel1_icon");
        Glide.with(context)
                .load(ch1logo)
                .transition(GenericTransitionOptions.with(simpleAnimator))
                .placeholder(R.drawable.loading)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(ch1);

        // A missing match_channel2 or exactly "na" means one channel and ch2's icon is not loaded;
        // both branches set both visibilities so a recycled row that showed two channels hides
        // ch2.
        if (items.get(position).get("match_channel2") == null || items.get(position).get("match_channel2").equals("na")){
            ch2.setVisibility(View.GONE);
            ch1.setVisibility(View.VISIBLE);
            match_cha.setText("1 Channel");

        }else{
            ch2.setVisibility(View.VISIBLE);
            ch1.setVisibility(View.VISIBLE);
            match_cha.setText("2 Channels");
            String ch2logo = items.get(position).get("match_channel2_icon");
            Glide.with(context)
                    .load(ch2logo)
                    .transition(GenericTransitionOptions.with(simpleAnimator))
                    .placeholder(R.drawable.loading)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(ch2);
        }

        if(items.get(position).get("match_active")==null || items.get(position).get("match_active").equals("inactive")){
            match_info.setText("Live Sports");
            int color = Color.parseColor("#ffffff");
            match_info.setTextColor(color);
        }else{
            match_info.setText("Live Now");
            int color = Color.parseColor("#ffee00");
            match_info.setTextColor(color);

        }

        // A missing key, "na" or "NA" shows white "VS"; any other value joins the goals, so "2"
        // and "1" give "2-1", and a missing goal count prints "null".
        if(items.get(position).get("match_haslivescore")==null || items.get(position).get("match_haslivescore").equals("na") || items.get(position).get("match_haslivescore").equals("NA")){
            match_score.setText("VS");
            match_score.setTextColor(Color.parseColor("#ffffff"));
        }else{
            match_score.setText(matchScoreHome + "-" + matchScoreAway);
            int color = Color.parseColor("#ffee00");
            match_score.setTextColor(color);
        }


        return vi;
    }
}
