/*
 * Fetches an OAuth token for the signed-in account on a timer thread and stores it in
 * GoogleAnalyticsClient's shared static token, using the shared scopes and the context held by its
 * AuthRetryListener.
 */
package org.calmelio.analytics;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.IOException;
import java.util.TimerTask;

class TokenRefreshTask extends TimerTask {
    final AuthRetryListener listener;

    TokenRefreshTask(AuthRetryListener authRetryListener) {

        this.listener = authRetryListener;
    }

    @Override
    public void run() {
        String scope = GoogleAnalyticsClient.buildAuthScope(GoogleAnalyticsClient.scopes);
        try {
            // Without a signed-in account that has an Account, the token stays as it was; auth and
            // IO failures are only printed.
            if (GoogleAnalyticsClient.getSignedInAccount() != null && GoogleAnalyticsClient.getSignedInAccount().getAccount() != null) {
                GoogleAnalyticsClient.token = GoogleAuthUtil.getToken(listener.context, GoogleAnalyticsClient.getSignedInAccount().getAccount(), scope);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GoogleAuthException e) {
            e.printStackTrace();
        }
    }
}
