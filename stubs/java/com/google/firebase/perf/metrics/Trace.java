// Stand-in for a Firebase Performance trace: logs its name and duration when stopped.
package com.google.firebase.perf.metrics;

import android.util.Log;

public final class Trace {
    private static final String TAG = "FirebasePerformance";
    private final String name;
    private long startNanos = -1;
    private boolean stopped;

    public Trace(String name) {
        this.name = name;
    }

    public synchronized void start() {
        if (startNanos < 0) {
            startNanos = System.nanoTime();
        }
    }

    /** Stops the trace and logs it; later calls do nothing. */
    public synchronized void stop() {
        if (startNanos < 0 || stopped) {
            return;
        }
        stopped = true;
        Log.i(TAG, "trace " + name + " " + (System.nanoTime() - startNanos) / 1000000 + " ms");
    }
}
