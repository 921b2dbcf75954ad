// Stand-in for Google Play services' Google sign-in API (Auth.GoogleSignInApi). Signs in with a
// Google account the device's AccountManager holds: the system account chooser picks it, and the
// last account signed in is remembered in the SharedPreferences file "google_sign_in_standin" for
// silent sign-in.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {
    public static final String PREFS_NAME = "google_sign_in_standin";
    public static final String KEY_ACCOUNT_NAME = "account_name";
    private static final String ACCOUNT_TYPE = "com.google";

    // The context of the last client seen; getSignInResultFromIntent has no client of its own.
    private volatile Context context;

    /** The sign-in Intent: the system chooser for the device's Google accounts. */
    public Intent getSignInIntent(GoogleApiClient client) {
        useClient(client);
        // The real API returns its own sign-in activity's Intent, not the system account chooser.
        return AccountManager.newChooseAccountIntent(null, null, new String[]{ACCOUNT_TYPE},
                null, null, null, null);
    }

    /** The chooser's result as a sign-in result; success only for an account the device holds. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        Context ctx = context;
        if (data == null || ctx == null) {
            return failure("No account chosen");
        }
        String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        String type = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
        if (name == null || !ACCOUNT_TYPE.equals(type)) {
            return failure("No Google account chosen");
        }
        Account account = findAccount(ctx, name);
        if (account == null) {
            return failure("Account not on this device: " + name);
        }
        prefs(ctx).edit().putString(KEY_ACCOUNT_NAME, name).apply();
        // No OAuth scopes are granted here, unlike the real sign-in, which asks consent for those
        // requested.
        return new GoogleSignInResult(new Status(true, "Signed in"), new GoogleSignInAccount(account));
    }

    /** Silent sign-in with the account last signed in, if the device still holds it. */
    public PendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        Context ctx = useClient(client);
        String name = prefs(ctx).getString(KEY_ACCOUNT_NAME, null);
        GoogleSignInResult result;
        if (name == null) {
            result = failure("Sign-in required");
        } else {
            Account account = findAccount(ctx, name);
            result = account != null
                    ? new GoogleSignInResult(new Status(true, "Signed in"), new GoogleSignInAccount(account))
                    : failure("Account not on this device: " + name);
        }
        return new PendingResult<>(result);
    }

    /** Signs out: forgets the remembered account. */
    public PendingResult<Status> signOut(GoogleApiClient client) {
        Context ctx = useClient(client);
        // The real signOut also clears Play services' default account; here only this preference
        // is removed.
        prefs(ctx).edit().remove(KEY_ACCOUNT_NAME).apply();
        return new PendingResult<>(new Status(true, "Signed out"));
    }

    private Context useClient(GoogleApiClient client) {
        if (!client.hasApi(Auth.GOOGLE_SIGN_IN_API)) {
            throw new IllegalStateException("GoogleApiClient was built without " + Auth.GOOGLE_SIGN_IN_API);
        }
        context = client.getContext();
        return context;
    }

    private static Account findAccount(Context ctx, String name) {
        for (Account account : AccountManager.get(ctx).getAccountsByType(ACCOUNT_TYPE)) {
            if (account.name.equals(name)) {
                return account;
            }
        }
        return null;
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static GoogleSignInResult failure(String message) {
        return new GoogleSignInResult(new Status(false, message), null);
    }
}
