package org.calmelio.analytics.util;

import android.util.Log;

/**
 * Reports a failed API call. The code names no endpoint for these reports, so each one is written
 * as a single line to the device log.
 */
public class RemoteLogger {

    private static final String TAG = "RemoteLogger";

    public static void logError(String url, int code, String message, String postData, String email,
                                String displayName, String details, Integer widgetCount, String versionName) {
        // Runs of whitespace in the post body, newlines included, become single spaces so each
        // report stays one log line. A null body prints as "null".
        Log.e(TAG, "url=" + url
                + " code=" + code
                + " message=" + message
                + " postData=" + (postData == null ? null : postData.replaceAll("\\s+", " "))
                + " email=" + email
                + " displayName=" + displayName
                + " details=" + details
                + " widgetCount=" + widgetCount
                + " versionName=" + versionName);
    }
}
