/*
 * Fetches the zone list from the server on a background thread and replaces the locally stored
 * zones with it through the content resolver. A fetch task wraps a user request with the server
 * public key and posts it to the zone sync endpoint. It then decrypts the reply with the user's
 * private key and passes the JSON to syncZones, which deletes the old rows, inserts the new ones
 * and saves the chosen zone in the app state. handleResponse shares the same resolver but only
 * inserts.
 */
package com.valdetec.swiftapp.service;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdetec.lib.model.BasicUserReq;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;
import com.valdetec.lib.model.UserAppState;
import com.valdetec.lib.model.Zone;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.anim.ContentMapper;

import java.util.List;

public class ZoneSyncService implements WsHandler<Zone> {

    private static ZoneSyncService instance;
    private static Gson gson = SaUtil.createGson();
    private ContentResolver cr;
    /**
     * Static but filled in by the constructor, so log messages carry the class name once the
     * singleton exists.
     */
    private static String className;

    private static UserService session = UserService.getInstance();
    private static CryptoHelper crypto = CryptoHelper.getInstance();
    private static int statusActive = Codes.RequestStatus.ACTIVE.getCode();
    private static ContentMapper zoneMapper = ContentMapper.getInstance();

    private ServiceHttpClient httpClient;

    private ZoneSyncService() {
        className = this.getClass().getSimpleName();
        this.httpClient = ServiceHttpClient.getInstance();
    }

    /**
     * Only the first call uses its context; later calls return the existing instance, so the
     * resolver stays the one taken from the first context.
     */
    public static ZoneSyncService getInstance(Context context) {
        if (instance == null) {
            instance = new ZoneSyncService();
            instance.cr = context.getContentResolver();
        }
        return instance;
    }

    @Override
    public String getEndpoint() {
        return Endpoints.ZONE_SYNC;
    }

    public void refreshAsync(long avaZone) {
        // Each call starts its own thread; the delete and insert steps in syncZones run one
        // refresh at a time.
        Thread thread = new Thread(new ZoneFetchTask(avaZone));
        thread.start();
    }

    // Requests the zone list from the server and stores it locally
    private class ZoneFetchTask implements Runnable {
        private long availZone;

        ZoneFetchTask(long avaZone) {
            this.availZone = avaZone;
        }

        @Override
        public void run() {
            try {
                BasicUserReq userReq = session.createUserReq();
                // The zone id given to refreshAsync travels as the request's reference id and is
                // stored in the app state once the sync completes.
                userReq.setRefId(availZone);
                String userReqJson = gson.toJson(userReq);

                SecMsgReq inMsgReq = crypto.buildRequest(0, session.getServerPublicKey(), userReqJson, statusActive);
                String reqJson = gson.toJson(inMsgReq);

                String outJson = httpClient.postJson(Endpoints.ZONE_SYNC, reqJson);
                SecMsgResp respMsg = gson.fromJson(outJson, SecMsgResp.class);
                // A null parsed reply ends the task without logging and without touching stored
                // zones.
                if (respMsg != null) {
                    String jsonTxt = crypto.decryptResponse(session.getPrivateKey(), respMsg);
                    syncZones(jsonTxt, availZone);
                }
            } catch (RuntimeException rnx) {
                Log.i("SwiftApp", className + ".run()--->RNX<" + rnx.getMessage() + ">");
            }
        }
    }

    @Override
    public void handleResponse(String jsonResp) {
        try {
            List<Zone> zoneList = gson.fromJson(jsonResp, new TypeToken<List<Zone>>() {
            }.getType());
            if (zoneList != null) {
                for (Zone zone : zoneList) {
                    cr.insert(SwiftProviderContract.Zone2.insUri, zoneMapper.zoneToValues(zone));
                }
            }
        } catch (RuntimeException rnx) {
            Log.i("SwiftApp", className + ".procWsRs(String json)--->RNX<" + rnx.getMessage() + ">");
        }
    }

    // Replaces all stored zones and records the selected zone in the app state
    public synchronized void syncZones(String jsonTxt, long availZone) {
        try {
            List<Zone> zoneList = gson.fromJson(jsonTxt, new TypeToken<List<Zone>>() {
            }.getType());

            // A null list deletes nothing, so the old zones stay.
            if (zoneList != null) {
                // The delete comes before the inserts; if an insert throws, the table holds only
                // the zones inserted so far, and the app state is not updated because that step
                // follows the loop.
                cr.delete(SwiftProviderContract.Zone2.delUri, null, null);

                for (Zone zone : zoneList) {
                    cr.insert(SwiftProviderContract.Zone2.insUri, zoneMapper.zoneToValues(zone));
                }

                UserAppState appState = session.getAppState();
                appState.setAvailZone(availZone);
                session.updateAppState(appState);
            }
        } catch (RuntimeException rnx) {
            Log.i("SwiftApp", className + ".syncWsRs(String json)--->RNX<" + rnx.getMessage() + ">");
        }
    }
}
