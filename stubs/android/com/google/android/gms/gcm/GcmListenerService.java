/*
 * Stand-in for Google Play services (push messaging): the service that push messages arrive at.
 * The push service is the replacement server's queue (stubs/server): while this service runs it
 * fetches the pushes queued for the device's Google account every few seconds from
 * <swift.server>/push/poll and hands each to onMessageReceived, its GcmMsgType JSON under
 * "message". deliverPending() does one such fetch on the calling thread.
 */
package com.google.android.gms.gcm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.net.Endpoints;

public abstract class GcmListenerService extends Service {
    private volatile boolean running;

    public abstract void onMessageReceived(String from, Bundle data);

    /** Fetches the pushes queued for this device and delivers them; returns how many. */
    public int deliverPending() {
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        if (accounts.length == 0) {
            return 0;
        }
        String reply = ServiceHttpClient.getInstance().postJson(Endpoints.BASE + "/push/poll",
                "{\"username\":\"" + accounts[0].name + "\"}");
        if (reply == null || reply.isEmpty()) {
            return 0;
        }
        JsonArray pushes = JsonParser.parseString(reply).getAsJsonArray();
        for (JsonElement push : pushes) {
            Bundle data = new Bundle();
            data.putString("message", push.toString());
            onMessageReceived(Endpoints.BASE, data);
        }
        return pushes.size();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!running) {
            running = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (running) {
                        deliverPending();
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }).start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
