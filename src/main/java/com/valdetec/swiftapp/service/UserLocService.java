/*
 * Stores user locations received from the web service and asks the server to resolve a geographic
 * location. handleResponse parses a JSON array and inserts each location through the content
 * resolver captured by getInstance. fetchLocation works on a background thread. It encrypts the
 * requested location for the server and posts it. If the reply's status decodes to VALID, it
 * decrypts the reply with the session's private key and parses it back into the task's location
 * field. Errors on either path are logged and dropped.
 */
package com.valdetec.swiftapp.service;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract.UserLoc2;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;
import com.valdetec.lib.model.SvcGeoLoc;
import com.valdetec.lib.model.UserLoc;
import com.valdetec.swiftapp.anim.ContentMapper;

import java.util.List;

public class UserLocService implements WsHandler<UserLoc> {
    private static UserLocService instance;
    private ContentResolver contentResolver;
    private static ContentMapper mapper = ContentMapper.getInstance();
    private static Gson gson = SaUtil.createGson();
    private static String logTag;
    private static UserService sessionManager = UserService.getInstance();
    private static CryptoHelper crypto = CryptoHelper.getInstance();
    private static Codes.RequestStatus validState = Codes.RequestStatus.VALID;
    private ServiceHttpClient secureClient;
    private static int activeState = Codes.RequestStatus.ACTIVE.getCode();

    public static UserLocService getInstance(Context context) {
        if (instance == null) {
            instance = new UserLocService();
            instance.contentResolver = context.getContentResolver();
        }
        return instance;
    }

    private UserLocService() {
        super();
        secureClient = ServiceHttpClient.getInstance();
        logTag = this.getClass().getSimpleName();
    }

    @Override
    public String getEndpoint() {
        return Endpoints.USER_LOC;
    }

    /**
     * Returns at once. The encrypted request runs on a new thread, and its result stays in the
     * task instead of going back to the caller.
     */
    public void fetchLocation(SvcGeoLoc gloc) {
        Thread fetchThread = new Thread(new LocationFetchTask(gloc));
        fetchThread.start();
    }

    @Override
    public void handleResponse(String jsonString) {
        try {
            // The TypeToken carries the List<UserLoc> generic type for Gson. A null or empty
            // string parses to null and inserts nothing.
            List<UserLoc> locs = gson.fromJson(jsonString, new TypeToken<List<UserLoc>>() {}.getType());
            if (locs != null) {
                for (UserLoc loc : locs) {
                    contentResolver.insert(UserLoc2.insUri, mapper.userLocToValues(loc));
                }
            }
        }
        catch (RuntimeException rx) {
            Log.i("SwiftApp", logTag + ".procWsRs(String json)--->RNX<" + rx.getMessage() + ">");
        }
    }

    /**
     * Owns one request. Its location field starts as the requested location and is replaced by the
     * server's decrypted reply when that reply is valid.
     */
    private class LocationFetchTask implements Runnable {
        private SvcGeoLoc location;

        LocationFetchTask(SvcGeoLoc requested) {
            this.location = requested;
        }

        @Override
        public void run() {
            try {
                SecMsgReq encMsgReq = crypto.buildRequest(0
                        , sessionManager.getServerPublicKey(), gson.toJson(location), activeState);
                // The encrypted message goes to the SVC_GEO_LOC endpoint, not the one getEndpoint
                // returns. A null reply skips all later steps.
                SecMsgResp encMsgResp = gson.fromJson(secureClient.postJson(Endpoints.SVC_GEO_LOC, gson.toJson(encMsgReq)), SecMsgResp.class);
                if (encMsgResp != null) {
                    // The status is checked before any decryption. A reply with any status other
                    // than VALID leaves the location as it was requested.
                    Codes.RequestStatus rs = Codes.RequestStatus.fromCode(encMsgResp.getStatus());
                    // only a valid response carries a decryptable location
                    if (rs == validState) {
                        String purRsJson = crypto.decryptResponse(sessionManager.getPrivateKey(), encMsgResp);
                        location = gson.fromJson(purRsJson, SvcGeoLoc.class);
                    }
                }
            }
            catch (RuntimeException rx) {
                // Network, crypto or parse failures are logged here, and the thread ends without
                // changing shared state.
                Log.i("SwiftApp", logTag + ".run()--->RNX<" + rx.getMessage() + ">");
            }
        }
    }
}
