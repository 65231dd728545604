package com.melvizo.tvapp;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.StubBackend;
import device.Device;

/** Each job's test starts the backend stand-in afresh and drives the app through the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    protected StubBackend backend;
    protected Device device;

    @Before
    public void startDevice() {
        backend = StubBackend.start();
        backend.reset();
        device = new Device();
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

    protected String text(String id) {
        return ((TextView) device.view(id)).getText().toString();
    }

    protected boolean visible(String id) {
        return device.view(id).getVisibility() == View.VISIBLE;
    }
}
