/*
 * Stand-in for InternetSpeedBuilder, the builder class of the internet speed-testing library that the app was built
 * with ("internet-speed-testing", package com.example.internet_speed_testing). No package registry serves that
 * library. This file was written for this project from the app's callers (SpeedTestActivity, SpeedTest_Phone) and
 * does not copy the original source.
 *
 * The measuring is handed on to the served library fr.bmartel:jspeedtest (SpeedTestSocket). It downloads the URL
 * over HTTP on jspeedtest's own worker thread. Its reports are turned into ProgressionModel samples and delivered to
 * the listener on the Android main thread, because the callers touch views in the callbacks:
 * - jspeedtest onProgress(percent < 100): listener.onDownloadProgress(0, sample) then
 *   listener.onTotalProgress(0, sample). The callers treat onTotalProgress as the progress callback, and
 *   onDownloadProgress has an empty body in both of them.
 * - jspeedtest onCompletion: one final sample with percent exactly 100f and the completed download's average rate,
 *   delivered through onDownloadProgress then onTotalProgress. jspeedtest also reports 100% through onProgress just
 *   before onCompletion. Those progress reports are held back, so a test reports 100 exactly once, as the callers
 *   expect: on 100 they record the result and start the next server's test.
 * - jspeedtest onError: the test ends with nothing measured. It is reported like a completion with speed 0, so that
 *   the callers, which have no error path, still move on instead of waiting for good.
 * - listener.onUploadProgress (the upload phase) is never called. The callers run download tests only (second
 *   argument 0).
 */
package com.example.internet_speed_testing;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import fr.bmartel.speedtest.SpeedTestReport;
import fr.bmartel.speedtest.SpeedTestSocket;
import fr.bmartel.speedtest.inter.ISpeedTestListener;
import fr.bmartel.speedtest.model.SpeedTestError;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicBoolean;

public class InternetSpeedBuilder {

    /** Receives the samples of a speed test, on the main thread. */
    public interface OnEventInternetSpeedListener {
        /** Download progress. */
        void onDownloadProgress(int count, ProgressionModel sample);

        /** Test progress; the final sample of a test has getProgressDownload() == 100f. */
        void onTotalProgress(int count, ProgressionModel sample);

        /** Upload progress; not used by this stand-in (the callers run download tests only). */
        void onUploadProgress(int count, ProgressionModel sample);
    }

    private static final String TAG = "SpeedTest";

    private final Handler mainThread;
    private volatile OnEventInternetSpeedListener listener;

    public InternetSpeedBuilder(Context context) {
        mainThread = new Handler(context.getMainLooper());
    }

    /** Sets the listener that receives this tester's samples. */
    public void setOnEventInternetSpeedListener(OnEventInternetSpeedListener listener) {
        this.listener = listener;
    }

    /**
     * Starts a download speed test of url and returns at once. The callers always pass 0 for the second argument
     * (no further upload rounds). That is the only value this stand-in supports.
     */
    public void start(String url, int limitCount) {
        if (limitCount != 0) {
            throw new IllegalArgumentException("only download tests (limitCount 0) are supported, got " + limitCount);
        }
        final AtomicBoolean finished = new AtomicBoolean(false);
        SpeedTestSocket socket = new SpeedTestSocket();
        socket.addSpeedTestListener(new ISpeedTestListener() {
            @Override
            public void onProgress(float percent, SpeedTestReport report) {
                if (percent < 100f && !finished.get()) {
                    deliver(new ProgressionModel(percent, report.getTransferRateOctet()));
                }
            }

            @Override
            public void onCompletion(SpeedTestReport report) {
                if (finished.compareAndSet(false, true)) {
                    deliver(new ProgressionModel(100f, report.getTransferRateOctet()));
                }
            }

            @Override
            public void onError(SpeedTestError error, String message) {
                Log.e(TAG, "download test of " + url + " failed: " + error + " " + message);
                if (finished.compareAndSet(false, true)) {
                    deliver(new ProgressionModel(100f, BigDecimal.ZERO));
                }
            }
        });
        socket.startDownload(url);
    }

    private void deliver(final ProgressionModel sample) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                OnEventInternetSpeedListener current = listener;
                if (current != null) {
                    current.onDownloadProgress(0, sample);
                    current.onTotalProgress(0, sample);
                }
            }
        });
    }
}
