// Stand-in for Google Play services' PendingResult. The stand-in's calls are local and finish at
// once, so setResultCallback delivers the result straight away on the calling thread.
package com.google.android.gms.common.api;

public final class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /** Delivers the result to the callback. */
    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
