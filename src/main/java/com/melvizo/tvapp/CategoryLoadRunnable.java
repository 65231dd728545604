/*
 * Delayed task posted by the category selection listener. When it runs and its token still equals
 * the activity's current selection token, it reads that category's id from the loader's list by
 * gallery position and loads that category's movies.
 */
package com.melvizo.tvapp;

import java.util.HashMap;

class CategoryLoadRunnable implements Runnable {

        final CategorySelectionListener listener;
        final int token;
        final int position;

        CategoryLoadRunnable(CategorySelectionListener listener, int token, int position) {
            this.listener = listener;
            this.token = token;
            this.position = position;
        }

        @Override
        public void run() {
            CategoryLoader loader = listener.loader;
            PrivateActivity activity = loader.activity;

            if (activity.selectionToken == token) {
                String catId = (String) ((HashMap) loader.categories.get(position)).get("category_id");
                activity.loadMovies(catId);
            }
        }
    }
