/*
 * Stand-in for Google Play services (sign-in). Connecting signs in with the device's Google
 * account (AccountManager, type "com.google"): with one, the ConnectionCallbacks hear
 * onConnected; without one, the OnConnectionFailedListener hears a ConnectionResult that has no
 * resolution. Callbacks come on the main thread after the call returns, as the real client's do.
 * The short member names are the ones the app calls.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private final List<Object> apis = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /** addConnectionCallbacks */
        public Builder a(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        /** addOnConnectionFailedListener */
        public Builder a(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /** addApi */
        public Builder a(Api api) {
            apis.add(api);
            return this;
        }

        /** addScope */
        public Builder a(Scope scope) {
            apis.add(scope);
            return this;
        }

        /** build */
        public GoogleApiClient b() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Account account;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = builder.callbacks;
        failedListeners = builder.failedListeners;
    }

    /** connect */
    public void e() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
                if (accounts.length > 0) {
                    account = accounts[0];
                    connected = true;
                    for (ConnectionCallbacks cb : callbacks) {
                        cb.onConnected(null);
                    }
                } else {
                    connected = false;
                    for (OnConnectionFailedListener l : failedListeners) {
                        l.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                    }
                }
            }
        });
    }

    /** disconnect */
    public void g() {
        connected = false;
    }

    /** isConnected */
    public boolean i() {
        return connected;
    }

    /** The signed-in account, or null before a connection or after the account was cleared. */
    public Account getAccount() {
        return connected ? account : null;
    }

    /** Forgets the signed-in account; the next connect picks the device's account again. */
    public void clearAccount() {
        account = null;
        connected = false;
    }

    public Context getContext() {
        return context;
    }
}
