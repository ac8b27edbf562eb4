package com.valdetec.swiftapp.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.gcm.GcmListenerService;
import com.valdetec.swiftapp.handlers.GcmMsgProcessor;

/**
 * Receives push messages and hands each one's GcmMsgType JSON to the push processor that MainSvc
 * set up, on the main thread, because the processor builds its handlers on the calling thread.
 */
public class PushListenerSvc extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, final Bundle data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GcmMsgProcessor.getInstance(getApplicationContext(), null, null, null).handleGcmJson(data.getString("message"));
            }
        });
    }
}
