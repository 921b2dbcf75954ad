// Stand-in for Google Play services' GoogleSignInOptions: the scopes and options a sign-in asks for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleSignInOptions {
    /** Default options: no extra scopes, no options set. */
    public static final GoogleSignInOptions p = new GoogleSignInOptions(new ArrayList<Scope>(), false, false, false);

    private final List<Scope> scopes;
    // Options b(), c() and d() of the builder; the stand-in's account carries all it knows anyway.
    private final boolean optionB;
    private final boolean optionC;
    private final boolean optionD;

    private GoogleSignInOptions(List<Scope> scopes, boolean optionB, boolean optionC, boolean optionD) {
        this.scopes = Collections.unmodifiableList(scopes);
        this.optionB = optionB;
        this.optionC = optionC;
        this.optionD = optionD;
    }

    @Override
    public String toString() {
        return "GoogleSignInOptions{scopes=" + scopes + ", b=" + optionB + ", c=" + optionC + ", d=" + optionD + "}";
    }

    public static final class Builder {
        private final List<Scope> scopes;
        private boolean optionB;
        private boolean optionC;
        private boolean optionD;

        public Builder(GoogleSignInOptions options) {
            scopes = new ArrayList<>(options.scopes);
            optionB = options.optionB;
            optionC = options.optionC;
            optionD = options.optionD;
        }

        public Builder requestScopes(Scope scope) {
            scopes.add(scope);
            return this;
        }

        public Builder b() {
            optionB = true;
            return this;
        }

        public Builder c() {
            optionC = true;
            return this;
        }

        public Builder d() {
            optionD = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new ArrayList<>(scopes), optionB, optionC, optionD);
        }
    }
}
