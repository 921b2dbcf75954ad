// Stand-in for Google Play services' ConnectionResult: why a GoogleApiClient connection failed.
package com.google.android.gms.common;

public class ConnectionResult {
    private final String message;

    public ConnectionResult(String message) {
        this.message = message;
    }

    /** The failure message. */
    public String getErrorMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ConnectionResult{" + message + "}";
    }
}
