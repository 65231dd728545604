/*
 * Stand-in for d.b.a.a, the obfuscated builder class of the internet speed-testing library that the app was built
 * with (catalog/obfuscated.md: "internet-speed-testing", InternetSpeedBuilder). No package registry serves that
 * library. This file was written for this project from the app's callers (SpeedTestActivity, SpeedTest_Phone) and
 * does not copy the original source.
 *
 * The measuring is handed on to the served library fr.bmartel:jspeedtest (SpeedTestSocket). It downloads the URL
 * over HTTP on jspeedtest's own worker thread. Its reports are turned into d.b.a.b samples and delivered to the
 * listener on the Android main thread, because the callers touch views in the callbacks:
 * - jspeedtest onProgress(percent < 100): listener.a(0, sample) then listener.b(0, sample). The callers treat b as
 *   the progress callback, and a has an empty body in both of them.
 * - jspeedtest onCompletion: one final sample with percent exactly 100f and the completed download's average rate,
 *   delivered through a then b. jspeedtest also reports 100% through onProgress just before onCompletion. Those
 *   progress reports are held back, so a test reports 100 exactly once, as the callers expect: on 100 they record
 *   the result and start the next server's test.
 * - jspeedtest onError: the test ends with nothing measured. It is reported like a completion with speed 0, so that
 *   the callers, which have no error path, still move on instead of waiting for good.
 * - listener.c (the upload phase) is never called. The callers run download tests only (second argument 0).
 */
package d.b.a;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import fr.bmartel.speedtest.SpeedTestReport;
import fr.bmartel.speedtest.SpeedTestSocket;
import fr.bmartel.speedtest.inter.ISpeedTestListener;
import fr.bmartel.speedtest.model.SpeedTestError;

import java.util.concurrent.atomic.AtomicBoolean;

public class a {

    /** Receives the samples of a speed test, on the main thread. */
    public interface a_2 {
        /** Download progress. */
        void a(int count, b sample);

        /** Test progress; the final sample of a test has b() == 100f. */
        void b(int count, b sample);

        /** Upload progress; not used by this stand-in (the callers run download tests only). */
        void c(int count, b sample);
    }

    private static final String TAG = "SpeedTest";

    private final Handler mainThread;
    private volatile a_2 listener;

    public a(Context context) {
        mainThread = new Handler(context.getMainLooper());
    }

    /** Sets the listener that receives this tester's samples. */
    public void j(a_2 listener) {
        this.listener = listener;
    }

    /**
     * Starts a download speed test of url and returns at once. The callers always pass 0 for the second argument
     * (no further upload rounds). That is the only value this stand-in supports.
     */
    public void k(String url, int limitCount) {
        if (limitCount != 0) {
            throw new IllegalArgumentException("only download tests (limitCount 0) are supported, got " + limitCount);
        }
        final AtomicBoolean finished = new AtomicBoolean(false);
        SpeedTestSocket socket = new SpeedTestSocket();
        socket.addSpeedTestListener(new ISpeedTestListener() {
            @Override
            public void onProgress(float percent, SpeedTestReport report) {
                if (percent < 100f && !finished.get()) {
                    deliver(new b(percent, report.getTransferRateOctet().doubleValue()));
                }
            }

            @Override
            public void onCompletion(SpeedTestReport report) {
                if (finished.compareAndSet(false, true)) {
                    deliver(new b(100f, report.getTransferRateOctet().doubleValue()));
                }
            }

            @Override
            public void onError(SpeedTestError error, String message) {
                Log.e(TAG, "download test of " + url + " failed: " + error + " " + message);
                if (finished.compareAndSet(false, true)) {
                    deliver(new b(100f, 0d));
                }
            }
        });
        socket.startDownload(url);
    }

    private void deliver(final b sample) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                a_2 current = listener;
                if (current != null) {
                    current.a(0, sample);
                    current.b(0, sample);
                }
            }
        });
    }
}
