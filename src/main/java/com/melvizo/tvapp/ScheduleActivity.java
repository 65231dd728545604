/*
 * Displays the activity_schedule layout, with no logic beyond inflating it.
 */
package com.melvizo.tvapp;

import android.app.Activity;
import android.os.Bundle;

import com.uplay.v3.R;

public class ScheduleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);
    }
}
