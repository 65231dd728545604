/*
 * Stand-in for ProgressionModel, the progress sample of the internet speed-testing library that the app was
 * built with ("internet-speed-testing", package com.example.internet_speed_testing). No package registry serves that
 * library. This file was written for this project from the app's callers (SpeedTestActivity, SpeedTest_Phone) and
 * does not copy the original source.
 *
 * One sample of a running download speed test. The app only reads it. InternetSpeedBuilder creates it from
 * fr.bmartel:jspeedtest reports.
 */
package com.example.internet_speed_testing;

import java.math.BigDecimal;

public class ProgressionModel {

    private final float percent;
    private final BigDecimal bytesPerSecond;

    ProgressionModel(float percent, BigDecimal bytesPerSecond) {
        this.percent = percent;
        this.bytesPerSecond = bytesPerSecond;
    }

    /**
     * The measured download speed in bytes per second, the unit the callers' formatSpeed shows
     * (it scales by 1024 into "kb/s" and "mb/s").
     */
    public BigDecimal getDownloadSpeed() {
        return bytesPerSecond;
    }

    /** How much of the download is done, from 0 to 100. It is exactly 100f on the single final sample of a test. */
    public float getProgressDownload() {
        return percent;
    }
}
