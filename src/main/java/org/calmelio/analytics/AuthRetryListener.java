/*
 * When the Google API client connects, this listener schedules one TokenRefreshTask on a new Timer
 * after 10 ms, off the connecting thread. The task refreshes the shared token using the context
 * kept here.
 */
package org.calmelio.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Timer;

class AuthRetryListener implements GoogleApiClient.ConnectionCallbacks {
    /**
     * Read by TokenRefreshTask as the context for the token request.
     */
    final Context context;
    AuthRetryListener(GoogleAnalyticsClient googleAnalyticsClient, Context context) {
        this.context = context;
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // The timer is cancelled once its one task has run, so its thread ends.
        final Timer timer = new Timer();
        timer.schedule(new TokenRefreshTask(this) {
            @Override
            public void run() {
                // super.run fetches the token first, so the timer is cancelled only after the
                // fetch finishes or fails.
                super.run();
                timer.cancel();
            }
        }, 10);
    }
}
