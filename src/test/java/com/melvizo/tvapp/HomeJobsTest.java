package com.melvizo.tvapp;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class HomeJobsTest extends JobTestBase {

    @Test
    public void explorePhone() {
        login("demo", "demo1234");
        System.out.println("PHONE\n" + device.show());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void exploreTablet() {
        login("demo", "demo1234");
        System.out.println("TABLET " + HomeActivity.deviceType + "\n" + device.show());
    }
}
