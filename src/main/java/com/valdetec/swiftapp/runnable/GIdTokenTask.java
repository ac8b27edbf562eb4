/*
 * Fetches a Google ID token on a background thread for the account named by the UserCheck
 * username. On success the token is stored on the UserCheck and handed to the listener; failures
 * are only logged.
 */
package com.valdetec.swiftapp.runnable;

import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.valdetec.lib.model.UserCheck;

import java.io.IOException;

/**
 * Raw AsyncTask whose result is always null; all output goes through the listener.
 */
public class GIdTokenTask extends AsyncTask{

    private static String tag;

    private Context context;
    private IGIdTokenTask listener;
    private UserCheck userCheck;

    public GIdTokenTask(Context context, IGIdTokenTask listener, UserCheck userCheck) {
        tag = getClass().getSimpleName();

        this.context = context;
        this.listener = listener;
        this.userCheck = userCheck;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            Account account = new Account(userCheck.getUsername(), "com.google");
            // The audience scope asks for an ID token addressed to a server client ID rather than
            // an access token.
            String gIdToken = GoogleAuthUtil.getToken(context, account, "audience:server:client_id:CLIENT_ID_PLACEHOLDER.apps.googleusercontent.com");
            if (gIdToken != null) {
                userCheck.setgIdToken(gIdToken);
                // Invoked from doInBackground, so the listener runs on the worker thread, not the
                // UI thread.
                listener.onTokenReady(userCheck);
            } else {
                Log.i("SwiftApp", tag + "--->INVALID TOKEN!");
            }
        } catch(IOException ioe) {
            Log.i("SwiftApp", tag + ".doInBackground(Object[] params)--->IOException<" + ioe.getMessage() + ">");
        } catch(GoogleAuthException gae) {
            Log.i("SwiftApp", tag + ".doInBackground(Object[] params)--->GoogleAuthException<" + gae.getMessage() + ">");
        }
        return null;
    }

    public interface IGIdTokenTask {
        void onTokenReady(UserCheck userCheck);
    }
}
