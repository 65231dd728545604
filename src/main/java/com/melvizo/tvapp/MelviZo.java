package com.melvizo.tvapp;

import android.app.Application;

/**
 * The application class (manifest android:name). The VOD players call init() before
 * setContentView; they set up fonts, window flags and everything else themselves, so there is
 * no shared state to prepare here.
 */
public class MelviZo extends Application {

    /**
     * Left empty, but the VOD players call it, so the method has to stay.
     */
    public void init() {
    }
}
