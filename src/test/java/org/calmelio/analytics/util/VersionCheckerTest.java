/*
 * Has VersionChecker fetch the latest version code from the replacement server into WidgetPrefs,
 * then compares it with the value in the server's JSON resource and with the app's own
 * versionCode. Finally it stores a higher code by hand, so that an update must be offered.
 */
package org.calmelio.analytics.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonParser;

import org.calmelio.analytics.Host;
import org.calmelio.analytics.WidgetPrefs;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import stubs.server.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckerTest {

    @Test
    public void theServedVersionDecidesWhetherAnUpdateIsOffered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReplacementServer server = Host.start(app);
        try {
            VersionChecker.loadAppVersion(app);
            // Polls until "actualVersionCode" is non-empty, so the assertions below only read it
            // after the load has written it.
            Host.waitFor(() -> !WidgetPrefs.getString("actualVersionCode", "", app, 0).isEmpty());
        } finally {
            // Stopping in finally keeps a timed-out wait from leaving the server running.
            server.stop();
        }
        int served;
        try (InputStreamReader in = new InputStreamReader(getClass().getResourceAsStream("/stubs/server/analytics-data.json"), StandardCharsets.UTF_8)) {
            // The expected code is read from the resource the server answers from.
            served = JsonParser.parseReader(in).getAsJsonObject().get("latestVersionCode").getAsInt();
        }
        int own = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;

        assertEquals(String.valueOf(served), WidgetPrefs.getString("actualVersionCode", "", app, 0));
        // An update is offered exactly when the served code exceeds the installed one.
        assertEquals(served > own, VersionChecker.isUpdateAvailable(app));

        // own + 1 forces the offer whatever the server sent.
        WidgetPrefs.setString("actualVersionCode", String.valueOf(own + 1), app, 0);
        assertTrue(VersionChecker.isUpdateAvailable(app));
    }
}
