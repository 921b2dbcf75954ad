// Stand-in for Firebase Performance's URL connection instrumentation: logs the request's URL and
// gives back the same connection (the real one only measures it).
package com.google.firebase.perf.network;

import android.util.Log;

import java.net.URLConnection;

public final class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() {
    }

    public static URLConnection instrument(URLConnection connection) {
        Log.d("FirebasePerformance", "network " + connection.getURL());
        return connection;
    }
}
