package com.melvizo.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.design.widget.NavigationView;

import com.uplay.v3.R;

import java.time.Duration;

import org.junit.Test;

public class SeriesTest extends JobTestBase {

    @Test
    public void explore() {
        login("demo", "demo1234");
        Activity a = openFromDrawer(R.id.nav_series);
        System.out.println("EXPLORE1 " + device.show());
        debounce();
        System.out.println("EXPLORE2 " + device.show());
        device.item("SeriesList", 0);
        System.out.println("EXPLORE3 " + device.show());
        device.item("gridView_phone", 0);
        System.out.println("EXPLORE4 " + device.show());
        device.item("EpView_phone", 1);
        System.out.println("EXPLORE5 " + device.show());
        System.out.println("EXPLORE6 " + String.join("\n", backend.requests()));
    }

    private Activity openFromDrawer(int itemId) {
        ((NavigationView) device.view("nav_view")).getMenu().performIdentifierAction(itemId, 0);
        device.settle();
        return device.top();
    }

    /** Lets the category strip's one-second debounce run out. */
    private void debounce() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        device.settle();
    }
}
