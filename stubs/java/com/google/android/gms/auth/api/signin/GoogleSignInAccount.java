// Stand-in for Google Play services' GoogleSignInAccount: a device Google account that signed in.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.net.Uri;

public final class GoogleSignInAccount {
    private final Account account;

    public GoogleSignInAccount(Account account) {
        this.account = account;
    }

    /** Display name: a device account has no other name than its own. */
    public String getDisplayName() {
        // The real account returns the profile name here.
        return account.name;
    }

    /** Email: the Google account's name. */
    public String getEmail() {
        return account.name;
    }

    /** Photo Uri: a device account holds none. */
    public Uri getPhotoUrl() {
        return null;
    }

    public Account getAccount() {
        return account;
    }
}
