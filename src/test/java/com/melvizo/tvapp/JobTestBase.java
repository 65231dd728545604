package com.melvizo.tvapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.StubBackend;
import device.Device;

import static org.robolectric.Shadows.shadowOf;

/** Each job's test starts the backend stand-in afresh and drives the app through the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    protected StubBackend backend;
    protected Device device;

    /** The app's classes that keep state in static fields, which a new process starts afresh. */
    private static final Class<?>[] STATEFUL = {AccountPayBank.class, HomeActivity.class, MainActivity.class,
            MovieActivity.class, MovieDetails.class, OtherSetting.class, PrivateActivity.class, RerunActivity.class,
            SearchActivity.class, SerieDetails.class, SeriesActivity.class, SettingsActivity.class, SportActivity.class,
            TabletSetup.class, TvActivity.class, TvExoPlayerActivityNative.class, Tv_Home.class};
    private static Map<Field, Object> initialStatics;

    @Before
    public void startDevice() throws Exception {
        freshProcess();
        backend = StubBackend.start();
        // Reset clears what an earlier test left on the server, such as sessions and recorded
        // requests, so counts of requests start from zero.
        backend.reset();
        device = new Device();
    }

    /** Puts the app's static fields back to their values at class start, as a new process of the app would have them. */
    private static void freshProcess() throws IllegalAccessException {
        // Glide keeps a process-wide singleton, so it is torn down here and each test builds its
        // own, as a new process would.
        com.bumptech.glide.Glide.tearDown();
        // The first call only records the values. Every later call writes those recorded values
        // back. So the snapshot holds what the statics were before any test body ran.
        boolean first = initialStatics == null;
        if (first) initialStatics = new HashMap<>();
        for (Class<?> c : STATEFUL) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                // A static final field cannot be written through reflection, and it would not
                // change between tests anyway, so it is left out.
                if (!Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
                f.setAccessible(true);
                if (first) {
                    Object v = f.get(null);
                    // A list is kept as a copy, so that the app adding to its live list does not
                    // change the recorded value.
                    initialStatics.put(f, v instanceof List ? new ArrayList<>((List<?>) v) : v);
                } else {
                    // the old process's timer threads (Home's session check) end with it
                    if (f.get(null) instanceof java.util.Timer) ((java.util.Timer) f.get(null)).cancel();
                    Object v = initialStatics.get(f);
                    // Each test gets a new copy of a recorded list, which leaves the snapshot
                    // untouched for the next test.
                    f.set(null, v instanceof List ? new ArrayList<>((List<?>) v) : v);
                }
            }
        }
    }

    /** Logs in through the login screen, as a user does, and returns the screen that opens. */
    protected Activity login(String user, String password) {
        device.start(IntroActivity.class);
        device.key("DPAD_CENTER");
        device.type("editText2", user);
        device.type("editText3", password);
        device.tap("button11");
        return device.top();
    }

    /** Whether the backend got a matching request within a few seconds (images and streams load on their own threads). */
    protected boolean awaitRequest(java.util.function.Predicate<String> match) {
        // Polls 50 times at 100 ms, about 5 s in all. The result is returned rather than asserted,
        // so callers may ignore a miss.
        for (int i = 0; i < 50; i++) {
            if (backend.requests().stream().anyMatch(match)) return true;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // The interrupt flag is set again. After that every further sleep throws at once,
                // and the loop runs out quickly.
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /** Picks an item of the phone's drawer menu. */
    protected void drawer(int itemId) {
        ((NavigationView) device.view("nav_view")).getMenu().performIdentifierAction(itemId, 0);
        device.settle();
    }

    protected String text(String id) {
        return ((TextView) device.view(id)).getText().toString();
    }

    protected boolean visible(String id) {
        return device.view(id).getVisibility() == View.VISIBLE;
    }

    protected boolean requested(String part) {
        return backend.requests().stream().anyMatch(r -> r.contains(part));
    }

    /** Lets that much device time pass, then lets the app settle. */
    protected void pass(long ms) {
        // Advances the main looper's clock, running every delayed message that falls due within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        device.settle();
    }

    /** Items of a list, gallery or grid; a horizontal list (HListView) holds one child a row. */
    protected int count(String id) {
        View list = device.view(id);
        if (!(list instanceof AdapterView)) {
            // A view that is not an AdapterView is counted by its children.
            return ((ViewGroup) list).getChildCount();
        }
        Adapter adapter = ((AdapterView<?>) list).getAdapter();
        // A list whose adapter is not set yet counts as empty.
        return adapter == null ? 0 : adapter.getCount();
    }

    /** Brings a category to the front of the strip and lets its one-second debounce run out. */
    protected void selectCategory(String strip, int position) {
        ((Gallery) device.view(strip)).setSelection(position);
        device.settle();
        pass(1000);
    }

    protected String dialogText() {
        return ((TextView) device.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The latest intent the app sent to another app. */
    protected Intent lastOutside() {
        // Throws if the app has not sent any intent outside yet.
        return device.outsideIntents.get(device.outsideIntents.size() - 1);
    }
}
