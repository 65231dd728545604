/*
 * Reacts to a gallery selection by stamping the activity with a fresh token and posting a load
 * task one second later. Quick scrolling through categories therefore loads only the category
 * where the selection rests.
 */
package com.melvizo.tvapp;

import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import java.util.Random;

class CategorySelectionListener implements AdapterView.OnItemSelectedListener {

        private View selectedView;
        final CategoryLoader loader;

        CategorySelectionListener(CategoryLoader loader) {
            this.loader = loader;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            Random rand = new Random();
            // nextInt(9900) yields 0 to 9899, so tokens range from 99 to 9998.
            int randomNum = rand.nextInt(9900) + 99;

            // only the most recent selection loads its movies once the delay has passed
            loader.activity.selectionToken = randomNum;
            Handler handler = new Handler();
            handler.postDelayed(new CategoryLoadRunnable(this, randomNum, position), 1000);

            if (loader.activity.selectionEnabled) ;

            selectedView = v;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing
        }
    }
