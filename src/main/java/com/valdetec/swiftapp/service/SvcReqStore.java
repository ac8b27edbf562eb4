/*
 * Stores service requests in the local provider table, either one at a time through insertReq or
 * as a JSON list received for this handler's endpoint.
 */
package com.valdetec.swiftapp.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdetec.lib.model.SvcReq;
import com.valdetec.lib.model.SvcReqExt;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.SwiftProviderContract.SvcReq2;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.anim.ContentMapper;

import java.lang.reflect.Type;
import java.util.List;

public class SvcReqStore implements WsHandler<SvcReqExt> {
    private static String logTag;

    private ContentResolver resolver;
    private static UserService session = UserService.getInstance();
    private static Gson gson = SaUtil.createGson();
    private static ContentMapper contentMapper = ContentMapper.getInstance();

    /**
     * Set by getInstance together with the resolver. The constructor is public, but an object made
     * directly with it has no resolver, so only getInstance yields a store that can write.
     */
    private static SvcReqStore instance = null;

    public SvcReqStore() {
        logTag = this.getClass().getSimpleName();
    }

    public static SvcReqStore getInstance(Context ctx) {
        if (instance == null) {
            instance = new SvcReqStore();
            instance.resolver = ctx.getContentResolver();
        }
        return instance;
    }

    /**
     * Returns the URI the resolver reports for the new row, or null when the provider refuses the
     * insert.
     */
    public Uri insertReq(SvcReq svcReq) {
        ContentValues cv = contentMapper.svcReqToValues(svcReq);
        return this.resolver.insert(SvcReq2.insUri, cv);
    }

    @Override
    public String getEndpoint() {
        return Endpoints.SVC_REQ;
    }

    @Override
    public void handleResponse(String stringResponse) {
        List<SvcReq> svcReqs;
        Type collectionType;

        try {
            // Elements are parsed as SvcReq, and the TypeToken keeps that generic type for Gson.
            collectionType = new TypeToken<List<SvcReq>>() {
            }.getType();
            svcReqs = gson.fromJson(stringResponse, collectionType);
            if (svcReqs != null) {
                ContentValues cv;
                // There is no per-item catch, so a RuntimeException on one request stops the rest
                // while earlier inserts remain; a null parse result inserts nothing.
                for (SvcReq svcReq : svcReqs) {
                    cv = contentMapper.svcReqToValues(svcReq);
                    this.resolver.insert(SvcReq2.insUri, cv);
                }
            }
        } catch (RuntimeException ex) {
            Log.i("SwiftApp",logTag + ".procWsRs(String json)--->RNX<" + ex.getMessage() + ">");
        }
    }
}
