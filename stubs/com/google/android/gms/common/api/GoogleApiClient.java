package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Play services client (Play services are not installed here; this class and its
 * nested types replace the real ones): it connects at once, without a service to bind to, and calls
 * back onConnected. The Wearable stand-in ({@link com.google.android.gms.wearable.Wearable}) does
 * the messaging.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks extends com.google.android.gms.common.api.internal.ConnectionCallbacks {
    }

    public interface OnConnectionFailedListener extends com.google.android.gms.common.api.internal.OnConnectionFailedListener {
    }

    public static final class Builder {
        private final Context context;
        private final ArrayList<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks);
        }
    }

    private final Context context;
    private final ArrayList<ConnectionCallbacks> callbacks;
    private boolean connected;

    private GoogleApiClient(Context context, ArrayList<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        connected = true;
        for (ConnectionCallbacks c : callbacks) c.onConnected(null);
    }

    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        connect();
        return ConnectionResult.RESULT_SUCCESS;
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }
}
