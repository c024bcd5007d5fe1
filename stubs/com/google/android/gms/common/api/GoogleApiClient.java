// Stand-in for Google Play services (not served here; needs the Play services app and a Google
// sign-in):
// connect() answers later on the main looper: connected when Play services are present and an
// account name is set, else SERVICE_MISSING, or SIGN_IN_REQUIRED for an empty account name.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a client whose connection is judged locally from the Play services package and the
 * account name, with callbacks posted to the main looper.
 */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();
        private String mAccountName;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public Builder setAccountName(String accountName) {
            mAccountName = accountName;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context mContext;
    private final String mAccountName;
    private final List<ConnectionCallbacks> mCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private volatile boolean mConnecting;
    private volatile boolean mConnected;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mAccountName = builder.mAccountName;
        mCallbacks = builder.mCallbacks;
        mFailedListeners = builder.mFailedListeners;
    }

    /** The stand-in's own: the context that the Drive stand-in stores under. */
    public Context getContext() {
        return mContext;
    }

    /** The stand-in's own: the account whose Drive the Drive stand-in uses. */
    public String getAccountName() {
        return mAccountName;
    }

    /**
     * Unlike Play services, which does nothing when already connected or connecting, each call
     * here posts again and reruns the callbacks.
     */
    public void connect() {
        mConnecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
                if (code == ConnectionResult.SUCCESS && (mAccountName == null || mAccountName.isEmpty())) {
                    code = ConnectionResult.SIGN_IN_REQUIRED;
                }
                mConnected = code == ConnectionResult.SUCCESS;
                mConnecting = false;
                if (mConnected) {
                    for (ConnectionCallbacks callbacks : mCallbacks) {
                        callbacks.onConnected(null);
                    }
                } else {
                    for (OnConnectionFailedListener listener : mFailedListeners) {
                        listener.onConnectionFailed(new ConnectionResult(code));
                    }
                }
            }
        });
    }

    /**
     * Only clears the flag; a connect already posted still answers later and may set it again.
     */
    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    public boolean isConnected() {
        return mConnected;
    }
}
