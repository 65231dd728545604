/*
 * Payment-method picker that shows a grid of four image cells, each opening a different payment
 * screen or, for the last cell, an external web page. PayImageAdapter draws the icons from
 * payIcons in array order, and onPayItemClick maps the clicked position to a destination, so both
 * depend on the same order. attachBaseContext wraps the context for Calligraphy fonts and applies
 * a user-chosen density before anything is inflated. onKeyDown lets the grid take focus only after
 * the user presses down on the D-pad.
 */
package com.melvizo.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.uplay.v3.R;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ActivityPay extends Activity {


    GridView gridView;

    /**
     * getCount follows this array's length and the click handler follows its order, so an added
     * icon becomes a cell that opens the web page unless a matching case is added.
     */
    Integer[] payIcons =
            {
                    R.drawable.pay_c,
                    R.drawable.bank,
                    R.drawable.pay_tm,
                    R.drawable.pay_pp
            };

    private void onPayItemClick(AdapterView parent, View view, int position, long id) {
        Intent intent;
        // Shifting by one makes the cases match 1-based cell numbers, so position 0 opens
        // AccountPayCoupons. Position 3, and any position beyond the listed cases, falls to the
        // default and hands the web page to whatever app handles ACTION_VIEW.
        switch (position + 1)
        {
            case 1:
                intent = new Intent(this, AccountPayCoupons.class);
                intent.putExtra("mode", "c");
                break;
            case 2:
                intent = new Intent(this, AccountPayBank.class);
                intent.putExtra("mode", "b");
                break;
            case 3:
                intent = new Intent(this, AccountPayTm.class);
                intent.putExtra("mode", "tm");
                break;
            default:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paysite.example"));
                break;
        }

        startActivity(intent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        // apply the screen density chosen in the user settings
        Configuration overrideConfiguration = new Configuration(newBase.getResources().getConfiguration());
        // getSharedPreferences works here because super.attachBaseContext has already set the base
        // context; without a stored "screen_scale" the density falls back to 240 dpi.
        // applyOverrideConfiguration must run before the activity first uses its resources, which
        // is why this happens here rather than in onCreate.
        int dpi = getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE).getInt("screen_scale", 240);
        overrideConfiguration.densityDpi = dpi;
        applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the process-wide default font before setContentView, so views inflated from the
        // layout pick it up.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/" + getResources().getString(R.string.font))
                .setFontAttrId(R.attr.fontPath)
                .build());

        setContentView(R.layout.activity_pay);


        gridView = findViewById(R.id.gridView);
        gridView.setAdapter(new PayImageAdapter(this));
        gridView.setFocusable(false);

        gridView.setOnItemClickListener((parent, view, position, id) -> onPayItemClick(parent, view, position, id));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // the grid only takes focus and shows its selector after moving down into it
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
            gridView.setSelector(R.drawable.highlight);
            gridView.setFocusable(true);
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_UP){
            if (gridView.hasFocus()) {
                gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
                gridView.setFocusable(false);
            }
        }
        // Key events are always passed on to the framework, so D-pad navigation still moves the
        // selection.
        return (super.onKeyDown(keyCode, event));
    }


    /**
     * Inner adapter that reads payIcons from the enclosing activity. getItem returns the position
     * and every item id is 0, so clicks are told apart by position only.
     */
    public  class PayImageAdapter extends BaseAdapter {
        private Context context;

        public PayImageAdapter(Context context) {
            this.context = context;
        }

        public int getCount() {
            return payIcons.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            ImageView imageView;

            // New cells get a fixed 400 by 180 pixel size and padding; recycled cells keep theirs,
            // and only their image is replaced below.
            if (convertView == null) {

                imageView = new ImageView(context);
                imageView.setLayoutParams(new GridView.LayoutParams(400, 180));
                imageView.setPadding(5, 20, 5, 20);
            } else {
                imageView = (ImageView) convertView;
            }

            imageView.setImageResource(payIcons[position]);
            return imageView;
        }
    }
}
