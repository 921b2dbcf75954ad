/*
 * Decides whether a newer app build exists by comparing two integers stored through WidgetPrefs.
 * "versionCode" holds the installed build and "actualVersionCode" holds the latest build fetched
 * from a server text file. loadAppVersion records the installed build and starts the fetch on a
 * background AsyncTask. isUpdateAvailable only reads the stored values, so it reports an update
 * only once both writes have happened.
 */
package org.calmelio.analytics.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import org.calmelio.analytics.GoogleAnalyticsClient;
import org.calmelio.analytics.WidgetPrefs;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VersionChecker {

    public static String versionName = "2.4.1";
    private static String versionUrl = "https://appserver.example/ga/version-free.txt";
    /**
     * Default installed build, replaced by the stored preference or by the package info.
     */
    private static int versionCode = 141;

    /**
     * Latest known build; it stays 0 until it is loaded from preferences or from the server.
     */
    private static int latestVersionCode;

    /**
     * The stored values are read with "0" as the default, so on a first run both sides are 0 and 0
     * < 0 gives false. A parse error is caught and also gives false.
     */
    public static boolean isUpdateAvailable(Context context) {
        try {
            String versionStr = WidgetPrefs.getString("versionCode", "0", context, 0);
            System.out.println("++++++++ versionStr = " + versionStr);
            if (versionStr != null && !versionStr.isEmpty()) {
                versionCode = Integer.parseInt(versionStr);
            }

            String actualVersionStr = WidgetPrefs.getString("actualVersionCode", "0", context, 0);
            System.out.println("++++++++ versionStr = " + actualVersionStr);
            if (actualVersionStr != null && !versionStr.isEmpty()) {
                latestVersionCode = Integer.parseInt(actualVersionStr);
            }
            System.out.println("++++++++ current = " + versionCode + "; version = " + latestVersionCode);

            return versionCode < latestVersionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Blocking network call, run from loadAppVersion's background task; with both timeouts it can
     * take up to about 20 seconds.
     */
    public static void fetchLatestVersion(Context context) {

        URL url;
        HttpURLConnection connection = null;
        try {
            url = new URL(versionUrl);

            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try (InputStream input = connection.getInputStream()) {
                    String version = GoogleAnalyticsClient.readStream(input).trim();
                    if (!version.isEmpty()) {
                        // The server body is expected to be a bare integer build number once
                        // trimmed; anything else throws and is swallowed below.
                        latestVersionCode = Integer.parseInt(version);
                        WidgetPrefs.setString("actualVersionCode", "" + latestVersionCode, context, 0);
                        System.out.println("++++++++ load version = " + latestVersionCode);
                    }
                }
            }

        } catch (Exception e) {
            // failures are ignored; the stored version stays in use
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The installed build is saved before the fetch starts, so a later isUpdateAvailable compares
     * against the current install.
     */
    public static void loadAppVersion(final Context context) {

        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            versionCode = pInfo.versionCode;
            versionName = pInfo.versionName;
            WidgetPrefs.setString("versionCode", "" + versionCode, context.getApplicationContext(), 0);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The fetch runs off the calling thread, so an isUpdateAvailable call made straight after
        // may still see the previously stored latest build.
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                fetchLatestVersion(context);
                return null;
            }
        }.execute();
    }
}
