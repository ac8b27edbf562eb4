/*
 * Parses a JSON array of user credentials from the web service and inserts each one through the
 * content resolver, mapping it to column values with the shared content mapper. getInstance must
 * create the single instance first, because handleResponse uses the resolver it stores.
 */
package com.valdetec.swiftapp.service;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.SwiftProviderContract.UserCred2;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.lib.model.UserCred;
import com.valdetec.swiftapp.anim.ContentMapper;

import java.util.List;

public class UserCredService implements WsHandler<UserCred>{
    private static UserCredService instance;
    private ContentResolver contentResolver;
    private static ContentMapper mapper = ContentMapper.getInstance();
    private static Gson gson = SaUtil.createGson();
    private static String logTag;

    /**
     * The single instance is created lazily, and the Context is read only on that first call.
     * Later calls return the same instance and keep the resolver from the first context.
     */
    public static UserCredService getInstance(Context context) {
        if (instance == null) {
            instance = new UserCredService();
            instance.contentResolver = context.getContentResolver();
        }
        return instance;
    }

    private UserCredService() {
        super();
        logTag = this.getClass().getSimpleName();
    }

    @Override
    public String getEndpoint() {
        return Endpoints.USER_CRED;
    }

    @Override
    public void handleResponse(String jsonString) {
        try {
            // The TypeToken gives Gson the generic List<UserCred> type, which a plain class
            // literal cannot express. A null or empty string parses to null, so nothing is
            // inserted.
            List<UserCred> creds = gson.fromJson(jsonString, new TypeToken<List<UserCred>>() {}.getType());
            if (creds != null) {
                for (UserCred cred : creds) {
                    contentResolver.insert(UserCred2.insUri, mapper.userCredToValues(cred));
                }
            }
        }
        catch (RuntimeException rx) {
            // Malformed JSON (Gson's syntax exception is a RuntimeException) or a failed insert is
            // logged and dropped. Credentials inserted before the failure stay stored.
            Log.i("SwiftApp", logTag + ".procWsRs(String json)--->RNX<" + rx.getMessage() + ">");
        }
    }
}
