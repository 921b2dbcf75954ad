// Stand-in for Google Play services' GoogleAuthUtil: reads and clears the OAuth tokens that the
// device's AccountManager holds for a Google account (no UI, no Play services).
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    /**
     * The token AccountManager holds for this account under the given token type (the scope string
     * exactly as passed, e.g. "oauth2:https://www.googleapis.com/auth/analytics.readonly ").
     */
    public static String getToken(Context context, Account account, String scope) throws IOException, GoogleAuthException {
        // Only a cached token is returned; the real getToken fetches a missing one.
        String token = AccountManager.get(context).peekAuthToken(account, scope);
        if (token == null) {
            throw new GoogleAuthException("No auth token for " + account + " and " + scope);
        }
        return token;
    }

    /** Clears the token from AccountManager's cache. */
    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
        if (token != null) {
            AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
        }
    }
}
