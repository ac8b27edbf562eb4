/*
 * Parses a server JSON array of SvcPf records and inserts each into the local provider table
 * through the resolver kept by the singleton; getEndpoint names the server endpoint this handler
 * serves.
 */
package com.valdetec.swiftapp.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdetec.lib.model.SvcPf;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.SwiftProviderContract.SvcPf2;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.anim.ContentMapper;

import java.lang.reflect.Type;
import java.util.List;

public class SvcPfStore implements WsHandler<SvcPf> {
    private static String logTag;

    private static Gson gson = SaUtil.createGson();
    private ContentResolver resolver;
    private static ContentMapper contentMapper = ContentMapper.getInstance();

    /**
     * Created by the first getInstance call, whose Context supplies the resolver; later calls
     * return the same object.
     */
    private static SvcPfStore instance = null;

    private SvcPfStore() {
        logTag = this.getClass().getSimpleName();
    }

    public static SvcPfStore getInstance(Context ctx) {
        if (instance == null) {
            instance = new SvcPfStore();
            instance.resolver = ctx.getContentResolver();
        }
        return instance;
    }

    @Override
    public String getEndpoint() {
        return Endpoints.SVC_PF;
    }

    @Override
    public void handleResponse(String stringResponse) {
        List<SvcPf> svcPfs;
        Type collectionType;

        try {
            // The TypeToken keeps the element type, so Gson builds SvcPf objects rather than
            // generic maps.
            collectionType = new TypeToken<List<SvcPf>>() {}.getType();
            svcPfs = gson.fromJson(stringResponse, collectionType);
            if (svcPfs != null) {
                ContentValues cv;
                // There is no per-item catch, so a RuntimeException on one record stops the loop;
                // earlier records stay inserted and later ones are skipped. A null parse result,
                // as from an empty string, inserts nothing.
                for (SvcPf svcPf : svcPfs) {
                    cv = contentMapper.svcPfToValues(svcPf);
                    this.resolver.insert(SvcPf2.insUri, cv);
                }
            }
        } catch (RuntimeException ex) {
            Log.i("SwiftApp",logTag + ".procWsRs(String json)--->RNX<" + ex.getMessage() + ">");
        }
    }
}
