/*
 * Saves a single UserAppState object received from the server into the local app-state table,
 * using the resolver kept by the singleton.
 */
package com.valdetec.swiftapp.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.valdetec.lib.model.UserAppState;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.SwiftProviderContract.UserAppState2;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.anim.ContentMapper;

public class UserAppStateStore implements WsHandler<UserAppState> {
    private static String logTag;

    private ContentResolver resolver;
    private static ContentMapper contentMapper = ContentMapper.getInstance();
    private static Gson gson = SaUtil.createGson();

    /**
     * Made on the first getInstance call, which also fixes the resolver from that Context.
     */
    private static UserAppStateStore instance = null;

    private UserAppStateStore() {
        logTag = this.getClass().getSimpleName();
    }

    public static UserAppStateStore getInstance(Context ctx) {
        if (instance == null) {
            instance = new UserAppStateStore();
            instance.resolver = ctx.getContentResolver();
        }
        return instance;
    }

    @Override
    public String getEndpoint() {
        return Endpoints.USER_APP_STATE;
    }

    @Override
    public void handleResponse(String stringResponse) {
        UserAppState userAppState;

        try {
            // The response is one JSON object, not an array, so it is parsed straight into
            // UserAppState without a TypeToken.
            userAppState = gson.fromJson(stringResponse, UserAppState.class);
            // An empty or null string parses to null and nothing is inserted; malformed JSON
            // throws a RuntimeException that is logged.
            if (userAppState != null) {
                ContentValues cv = contentMapper.userAppStateToValues(userAppState);
                this.resolver.insert(UserAppState2.insUri, cv);
            }
        } catch (RuntimeException ex) {
            Log.i("SwiftApp",logTag + ".procWsRs(String json)--->RNX<" + ex.getMessage() + ">");
        }
    }
}
