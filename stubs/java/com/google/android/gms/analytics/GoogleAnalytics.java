// Stand-in for the Google Analytics (v4) SDK entry point: makes Trackers that log their hits.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * The xml's own settings are ignored, unlike in the real SDK.
 */
public final class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new GoogleAnalytics(app != null ? app : context);
        }
        return instance;
    }

    /** A tracker configured by the given xml resource, named after it in the log. */
    public Tracker newTracker(int xmlRes) {
        return new Tracker(context.getResources().getResourceEntryName(xmlRes));
    }
}
