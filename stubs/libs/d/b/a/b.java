/*
 * Stand-in for d.b.a.b, the obfuscated progress sample of the internet speed-testing library that the app was
 * built with (catalog/obfuscated.md: "internet-speed-testing", ProgressionModel). No package registry serves that
 * library. This file was written for this project from the app's callers (SpeedTestActivity, SpeedTest_Phone) and
 * does not copy the original source.
 *
 * One sample of a running download speed test. The app only reads it. d.b.a.a creates it from
 * fr.bmartel:jspeedtest reports.
 */
package d.b.a;

public class b {

    private final float percent;
    private final double bytesPerSecond;

    b(float percent, double bytesPerSecond) {
        this.percent = percent;
        this.bytesPerSecond = bytesPerSecond;
    }

    /**
     * The measured download speed in bytes per second, the unit the callers' formatSpeed shows
     * (it scales by 1024 into "kb/s" and "mb/s").
     */
    public double a() {
        return bytesPerSecond;
    }

    /** How much of the download is done, from 0 to 100. It is exactly 100f on the single final sample of a test. */
    public float b() {
        return percent;
    }
}
