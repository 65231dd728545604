package com.melvizo.tvapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.annotation.Config;

public class MoviesTest extends JobTestBase {
    long t0 = System.currentTimeMillis();
    void p(String s) { System.out.println("EXPLORE " + (System.currentTimeMillis() - t0) + " " + s); }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void explore() {
        login("demo", "demo1234");
        p("login");
        device.tap("btnMenuVod");
        p("vod");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        device.settle();
        p(device.show());
        device.item("movieList", 0);
        p(device.show());
        device.tap("btnPlay");
        p(device.show());
        device.tap("imageButton4");
        p("ff");
        device.key("BACK");
        p(device.show());
        device.back();
        p(device.show());
        System.out.println("REQS " + String.join("\n", backend.requests()));
    }
}
