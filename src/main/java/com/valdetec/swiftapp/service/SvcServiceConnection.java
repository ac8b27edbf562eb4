/*
 * Links a client Handler to a service through Messenger objects. When the system connects the
 * service, the connection wraps the binder, marks itself bound and sends REGISTER_CLIENT with the
 * handler's primary and secondary status codes. replyTo is set so the service can answer into the
 * handler, and unbind sends the matching UNREGISTER_CLIENT. The handler must also implement
 * StatusProvider, since both messages cast it.
 */
package com.valdetec.swiftapp.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.valdetec.lib.util.Codes.SyncOperation;
import com.valdetec.swiftapp.handlers.StatusProvider;

public class SvcServiceConnection implements ServiceConnection {
    private static String logTag;

    /**
     * Static, so all connection objects share one service messenger. Sends need it to be non-null,
     * which holds only between onServiceConnected and onServiceDisconnected.
     */
    private static Messenger svcMessenger = null;
    private Messenger replyMessenger;
    private Handler handler;
    private boolean bound;

    public SvcServiceConnection(Handler handler) {
        logTag = this.getClass().getSimpleName();
        this.handler = handler;
        // Messages the service sends back through replyTo are delivered to this handler.
        this.replyMessenger = new Messenger(handler);
    }

    private void registerSvc() {
        int primaryStatusCode;
        int secondaryStatusCode;
        Message regMsg;

        primaryStatusCode = ((StatusProvider) handler).getPrimaryStatus().getCode();
        secondaryStatusCode = ((StatusProvider) handler).getSecondaryStatus().getCode();
        // arg1 and arg2 carry the primary and secondary status codes; Message.obtain takes a
        // message from the framework's pool.
        regMsg = Message.obtain(null, SyncOperation.REGISTER_CLIENT.getCode(), primaryStatusCode, secondaryStatusCode);
        try {
            regMsg.replyTo = replyMessenger;
            svcMessenger.send(regMsg);
        } catch (RemoteException ex) {
            Log.i("SwiftApp",logTag + ".registerSvc()--->RMX<" + ex.getMessage() + ">");
        }
    }

    private void unRegisterSvc() {
        int primaryStatusCode;
        int secondaryStatusCode;
        Message unRegisterMsg;

        primaryStatusCode = ((StatusProvider) handler).getPrimaryStatus().getCode();
        secondaryStatusCode = ((StatusProvider) handler).getSecondaryStatus().getCode();
        unRegisterMsg = Message.obtain(null, SyncOperation.UNREGISTER_CLIENT.getCode(), primaryStatusCode, secondaryStatusCode);
        try {
            unRegisterMsg.replyTo = replyMessenger;
            svcMessenger.send(unRegisterMsg);
        } catch (RemoteException ex) {
            Log.i("SwiftApp",logTag + ".unRegisterSvc()--->RMX<" + ex.getMessage() + ">");
        }
    }

    public void sendToSvc(Message msg) {
        try {
            svcMessenger.send(msg);
        } catch (RemoteException ex) {
            Log.i("SwiftApp",logTag + ".sendToSvc(Message message)--->RMX<" + ex.getMessage() + ">");
        }
    }

    public boolean isBound() {
        return bound;
    }

    /**
     * The flag is cleared before unregistering, so isBound reports false even if the send fails.
     */
    public void unbind() {
        bound = false;
        this.unRegisterSvc();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        svcMessenger = new Messenger(service);
        bound = true;
        this.registerSvc();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the messenger and the flag are reset here; no unregister message is sent.
        svcMessenger = null;
        bound = false;
    }
}
