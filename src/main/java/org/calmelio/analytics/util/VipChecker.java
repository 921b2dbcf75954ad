/*
 * Keeps a process-wide list of VIP email entries downloaded once as plain text. isVip matches an
 * email against it, and checkVip fills it on a background AsyncTask before optionally reporting
 * the result through VipCallback.
 */
package org.calmelio.analytics.util;

import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import org.calmelio.analytics.GoogleAnalyticsClient;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VipChecker {

    /**
     * Stays null until a successful download; after that, checkVip does not download it again.
     */
    private static String vipList;

    static String getVipList() {
        return vipList;
    }

    public interface VipCallback {

        void onResult(boolean isVip);
    }

    public static void refreshVip() {
        checkVip(null, null);
    }

    /**
     * Case-insensitive, whitespace-trimmed whole-entry match. It returns false while the list has
     * not been loaded.
     */
    public static boolean isVip(String email) {
        if (email == null || email.trim().isEmpty()) return false;
        if (vipList == null) return false;
        String wanted = email.toLowerCase().trim();
        // Entries may be separated by any run of whitespace, commas or semicolons, so "A, b;c"
        // splits into "a", "b" and "c".
        for (String entry : vipList.toLowerCase().split("[\\s,;]+")) {
            if (entry.equals(wanted)) return true;
        }
        return false;
    }

    public static void checkVip(final String email, final VipCallback callback) {

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    // Only the first successful call downloads the list; a failed or non-200
                    // response leaves it null, so the next call retries.
                    if (vipList == null) {

                        URL url;
                        url = new URL("https://appserver.example/free.txt");

                        HttpURLConnection connection = null;
                        connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                        connection.setRequestMethod("GET");

                        int responseCode = connection.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            InputStream input = connection.getInputStream();
                            vipList = GoogleAnalyticsClient.readStream(input);
                            System.out.println("vip: " + getVipList());
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                System.out.println("VIPs:" + getVipList());
                // The callback runs on the background thread, and it runs even when the download
                // failed, in which case it receives false.
                if (email != null && callback != null)
                    callback.onResult(isVip(email));
                return null;
            }
        }.execute();
    }
}
