/*
 * Performs one HTTP request through the shared ServiceHttpClient and posts the response to a
 * Handler. The Message carries messageType's code as its what and holds the body under bundleKey
 * in its data Bundle. resultFormat chooses text or bytes, and a non-null authToken chooses the
 * variant that sends the token. Nothing is posted when handler or url is null, when the format is
 * neither, or when a RuntimeException is caught.
 */
package com.valdetec.swiftapp.runnable;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.ServiceHttpClient;

@SuppressWarnings("unused")
public class HttpsWsRun implements Runnable {

    private static String tag;

    private ServiceHttpClient wsClient;
    private Handler handler;
    private Codes.ResourceKind messageType;
    private Codes.EncodingType resultFormat;

    private String url;
    private String bundleKey;
    /**
     * Null selects the plain fetch calls; any other value selects the calls that send the token.
     */
    private String authToken = null;

    public HttpsWsRun(Handler handler,
                      Codes.ResourceKind messageType,
                      String url,
                      String bundleKey,
                      Codes.EncodingType resultFormat,
                      String authToken) {
        tag = getClass().getSimpleName();
        this.wsClient = ServiceHttpClient.getInstance();

        this.handler = handler;
        this.messageType = messageType;
        this.url = url;
        this.bundleKey = bundleKey;
        this.resultFormat = resultFormat;
        this.authToken = authToken;
    }

    @Override
    public void run() {
        try {
            if ((handler != null) && (url != null)) {
                if (resultFormat == Codes.EncodingType.STRING) {
                    String resp = (authToken == null) ? wsClient.fetchText(url) : wsClient.postJson(url, authToken);

                    // The what code lets one Handler tell the replies of different request kinds
                    // apart.
                    Message msgObj = Message.obtain(handler, messageType.getCode());
                    Bundle dataPack = new Bundle();
                    dataPack.putString(bundleKey, resp);
                    msgObj.setData(dataPack);
                    // Delivers the message on the Handler's own thread, not on the thread running
                    // this task.
                    msgObj.sendToTarget();
                } else if (resultFormat == Codes.EncodingType.BYTE) {
                    byte[] resp = (authToken == null) ? wsClient.fetchImage(url) : wsClient.fetchImageWithBody(url, authToken);

                    Message msgObj = Message.obtain(handler, messageType.getCode());
                    Bundle dataPack = new Bundle();
                    // A null byte response becomes an empty array, so the receiver always finds an
                    // array; the string branch stores whatever fetchText or postJson returned.
                    if (resp == null) resp = new byte[0];
                    dataPack.putByteArray(bundleKey, resp);
                    msgObj.setData(dataPack);
                    msgObj.sendToTarget();
                }
            }
        } catch(RuntimeException rx) {
            Log.i("SwiftApp", tag + ".procWsRs(String json)--->RNX<" + rx.getMessage() + ">");
        }
    }
}
