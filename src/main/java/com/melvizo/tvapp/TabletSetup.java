package com.melvizo.tvapp;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.uplay.v3.R;

/**
 * The tablet menu bar shared by the tablet layouts: wires each menu-bar button of the given
 * activity to its section, the same targets as the phone drawer
 * (HomeActivity.onNavigationItemSelected). A layout may lack some of the buttons, so each one is
 * looked up and skipped when absent. Wiring again replaces the listeners, so setupHeader() may be
 * called any number of times.
 */
public class TabletSetup {
    /**
     * "OpenSetting" while the settings button started OtherSetting: its onCreate then opens the
     * settings panel instead of the account panel, and clears it.
     */
    public static String settingsEntry = "";

    private final Activity activity;

    public TabletSetup(Activity activity) {
        this.activity = activity;
    }

    /**
     * Wires the menu bar of the activity's current layout.
     */
    public void setupHeader() {
        onClick(R.id.btnMenuVod, v -> open(MovieActivity.class));
        onClick(R.id.btnMenuSeries, v -> open(SeriesActivity.class));
        onClick(R.id.btnMenuTv, v -> open(Tv_Home.class));
        onClick(R.id.btnMenuSport, v -> open(SportActivity.class));
        onClick(R.id.btnMenuRerun, v -> open(RerunActivity.class));
        onClick(R.id.btnMenuSearch, v -> open(SearchActivity.class));
        onClick(R.id.btnMenuXxx, v -> openPrivate());
        onClick(R.id.mainLogo, v -> goHome());
        onClick(R.id.btnSetting, v -> {
            settingsEntry = "OpenSetting";
            open(OtherSetting.class);
        });
        onClick(R.id.btnAccount, v -> open(OtherSetting.class));
    }

    private void onClick(int id, View.OnClickListener listener) {
        View view = activity.findViewById(id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    private void open(Class<?> screen) {
        activity.startActivity(new Intent(activity, screen));
    }

    /**
     * While private mode is "no", the PIN is asked first; otherwise the private section opens
     * directly. Decided at click time, so a change of privateMode needs no rewiring.
     */
    private void openPrivate() {
        if (HomeActivity.privateMode.equals("no")) {
            Intent intent = new Intent(activity, PinActivity.class);
            intent.putExtra("from", "tv");
            activity.startActivity(intent);
        } else {
            open(PrivateActivity.class);
        }
    }

    /**
     * The logo goes home the way the screens' back key does: a new HomeActivity, and this screen
     * finishes. On HomeActivity itself it does nothing.
     */
    private void goHome() {
        if (activity instanceof HomeActivity) {
            return;
        }
        open(HomeActivity.class);
        activity.finish();
    }
}
