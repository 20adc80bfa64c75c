// Stand-in for Play services' GoogleApiClient (Play services cannot run here): connect() always
// succeeds and calls onConnected(null) on the main thread while still connected.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks { void onConnected(Bundle connectionHint); void onConnectionSuspended(int cause); }
    public interface OnConnectionFailedListener { void onConnectionFailed(ConnectionResult result); }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private boolean connected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) { this.context = context; this.callbacks = callbacks; }

    public Context getContext() { return context; }
    public boolean isConnected() { return connected; }
    public void disconnect() { connected = false; }

    public void connect() {
        if (connected) return;
        connected = true;
        new Handler(Looper.getMainLooper()).post(() -> { if (connected) for (ConnectionCallbacks c : callbacks) c.onConnected(null); });
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) { this.context = context; }

        /**
         * The API argument is ignored here, so build() works with none added; the Play services
         * builder throws when no API was added.
         */
        public Builder addApi(Object api) { return this; }
        public Builder addConnectionCallbacks(ConnectionCallbacks c) { callbacks.add(c); return this; }
        /**
         * The listener is dropped, since connect() never fails in this stub.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener l) { return this; }
        public GoogleApiClient build() { return new GoogleApiClient(context, callbacks); }
    }
}
