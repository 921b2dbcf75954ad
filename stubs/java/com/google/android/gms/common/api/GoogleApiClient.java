// Stand-in for Google Play services' GoogleApiClient. There is no Play services process to bind:
// connecting only marks the client connected and calls each registered ConnectionCallbacks.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new CopyOnWriteArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new CopyOnWriteArrayList<>();
        private final Map<Api<?>, Object> apis = new HashMap<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks.add(callbacks);
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            apis.put(api, options);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    // Kept for the real client's contract; connecting to the stand-in cannot fail.
    private final List<OnConnectionFailedListener> failedListeners;
    private final Map<Api<?>, Object> apis;
    private volatile boolean connected;

    private GoogleApiClient(Builder builder) {
        Context app = builder.context.getApplicationContext();
        context = app != null ? app : builder.context;
        callbacks = builder.callbacks;
        failedListeners = builder.failedListeners;
        apis = builder.apis;
    }

    public Context getContext() {
        return context;
    }

    /** Whether the client was built with this API. */
    public boolean hasApi(Api<?> api) {
        return apis.containsKey(api);
    }

    /** Registers a connection-failed listener. */
    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        failedListeners.add(listener);
    }

    /** Registers connection callbacks. */
    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        // A callback added while the client is already connected is not called here, unlike Play
        // services, which calls its onConnected at once.
        this.callbacks.add(callbacks);
    }

    public boolean isConnected() {
        return connected;
    }

    /** Connects, then calls onConnected of every registered callback. */
    public void connect() {
        synchronized (this) {
            if (connected) {
                return;
            }
            connected = true;
        }
        for (ConnectionCallbacks cb : callbacks) {
            // Each onConnected runs synchronously on the calling thread before connect returns,
            // unlike Play services, which connects asynchronously and delivers it later.
            cb.onConnected(null);
        }
    }

    /** Disconnects. */
    public void disconnect() {
        connected = false;
    }

    /** Reconnects. */
    public void reconnect() {
        disconnect();
        connect();
    }
}
