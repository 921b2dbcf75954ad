// Stand-in for Google Play services' GoogleSignInOptions: the scopes and options a sign-in asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * DEFAULT_SIGN_IN requests nothing here, unlike Play services, whose default sign-in requests the
 * ID and basic profile.
 */
public final class GoogleSignInOptions {
    /** Default options: no extra scopes, no options set. */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new ArrayList<Scope>(), false, false, false);

    private final List<Scope> scopes;
    // The options the builder asks for; the stand-in's account carries all it knows anyway.
    private final boolean email;
    private final boolean id;
    private final boolean profile;

    private GoogleSignInOptions(List<Scope> scopes, boolean email, boolean id, boolean profile) {
        this.scopes = Collections.unmodifiableList(scopes);
        this.email = email;
        this.id = id;
        this.profile = profile;
    }

    @Override
    public String toString() {
        return "GoogleSignInOptions{scopes=" + scopes + ", email=" + email + ", id=" + id + ", profile=" + profile + "}";
    }

    public static final class Builder {
        private final List<Scope> scopes;
        private boolean email;
        private boolean id;
        private boolean profile;

        public Builder(GoogleSignInOptions options) {
            scopes = new ArrayList<>(options.scopes);
            email = options.email;
            id = options.id;
            profile = options.profile;
        }

        /**
         * Takes a single scope, where the Play services method also accepts further scopes as
         * varargs.
         */
        public Builder requestScopes(Scope scope) {
            scopes.add(scope);
            return this;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public Builder requestId() {
            id = true;
            return this;
        }

        public Builder requestProfile() {
            profile = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new ArrayList<>(scopes), email, id, profile);
        }
    }
}
