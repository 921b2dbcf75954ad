// Stand-in for the Google Analytics (v4) Tracker: each hit is written to the device log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public final class Tracker {
    private static final String TAG = "GoogleAnalytics";
    private final String name;
    // The tracker option a(boolean); the log records it with each hit.
    private volatile boolean optionA;

    Tracker(String name) {
        this.name = name;
    }

    /** Sets the tracker option. */
    public void a(boolean enabled) {
        optionA = enabled;
    }

    /** Sends a hit. */
    public void send(Map<String, String> hit) {
        // Only logged; the real Tracker sends the hit.
        Log.i(TAG, "hit tracker=" + name + " option=" + optionA + " " + hit);
    }
}
