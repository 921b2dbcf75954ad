// Stand-in for Google Play services' Auth entry point: e is the sign-in API token for
// GoogleApiClient.Builder.addApi, f the sign-in API (see GoogleSignInApi).
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;

public final class Auth {
    public static final Api<GoogleSignInOptions> e = new Api<>("Auth.GOOGLE_SIGN_IN_API");
    public static final GoogleSignInApi f = new GoogleSignInApi();

    private Auth() {
    }
}
