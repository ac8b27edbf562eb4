/*
 * Parses a server JSON array of SysStatus records and inserts each into the local system-status
 * table through the resolver kept by the singleton.
 */
package com.valdetec.swiftapp.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdetec.lib.model.SysStatus;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.SwiftProviderContract.SysStatus2;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.anim.ContentMapper;

import java.lang.reflect.Type;
import java.util.List;

public class SysStatusStore implements WsHandler<SysStatus> {
    private static String logTag;

    private static Gson gson = SaUtil.createGson();
    private ContentResolver resolver;
    private static ContentMapper contentMapper = ContentMapper.getInstance();

    /**
     * Created on the first getInstance call with that Context's resolver; later Contexts are
     * ignored.
     */
    private static SysStatusStore instance = null;

    private SysStatusStore() {
        logTag = this.getClass().getSimpleName();
    }

    public static SysStatusStore getInstance(Context ctx) {
        if (instance == null) {
            instance = new SysStatusStore();
            instance.resolver = ctx.getContentResolver();
        }
        return instance;
    }

    @Override
    public String getEndpoint() {
        return Endpoints.SYS_STATUS;
    }

    @Override
    public void handleResponse(String stringResponse) {
        List<SysStatus> sysStatuses;
        Type collectionType;

        try {
            // The TypeToken subclass keeps the List<SysStatus> type, so Gson builds SysStatus
            // elements.
            collectionType = new TypeToken<List<SysStatus>>() {
            }.getType();
            sysStatuses = gson.fromJson(stringResponse, collectionType);
            if (sysStatuses != null) {
                ContentValues cv;
                // A RuntimeException on one record ends the loop and keeps earlier inserts; a null
                // parse result, as from an empty string, inserts nothing.
                for (SysStatus sysStatus : sysStatuses) {
                    cv = contentMapper.sysStatusToValues(sysStatus);
                    this.resolver.insert(SysStatus2.insUri, cv);
                }
            }
        } catch (RuntimeException ex) {
            Log.i("SwiftApp",logTag + ".procWsRs(String json)--->RNX<" + ex.getMessage() + ">");
        }
    }
}
