package com.valdetec.swiftapp.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Registers the app for push messages: gets the instance's registration token, which opens the
 * push connection to PushListenerSvc. The pushes themselves carry the token back to the server.
 */
public class GcmRegIntentSvc extends IntentService {
    private static String logTag = "GcmRegIntentSvc";

    public GcmRegIntentSvc() {
        super(logTag);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = InstanceID.getInstance(this).getToken(getPackageName(), "GCM");
            Log.i("SwiftApp", logTag + ".onHandleIntent(Intent intent)--->TOKEN<" + token + ">");
        } catch (IOException iox) {
            Log.i("SwiftApp", logTag + ".onHandleIntent(Intent intent)--->IOX<" + iox.getMessage() + ">");
        }
    }
}
