/*
 * Maintains local request-status rows and, during a sync, the request, status and assignment rows
 * tied to them. handleResponse inserts a plain list of statuses, and updateStatus rewrites one
 * status row from a push message and records the message's state id. startSync runs a background
 * task that posts an encrypted request, decrypts the reply and hands it to syncWsResponse. That
 * method replaces each top-level status row by delete then insert, inserts every nested request,
 * status and assignment, and records the sync id in the user app state last.
 */
package com.valdetec.swiftapp.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdetec.lib.model.BasicUserReq;
import com.valdetec.lib.model.GcmMsgType;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;
import com.valdetec.lib.model.SvcAssignExt;
import com.valdetec.lib.model.SvcAssignRptExt;
import com.valdetec.lib.model.SvcReqStatus;
import com.valdetec.lib.model.UserAppState;
import com.valdetec.lib.util.Codes.DateFormatPattern;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract.SvcAssign2;
import com.valdetec.lib.util.SwiftProviderContract.SvcReq2;
import com.valdetec.lib.util.SwiftProviderContract.SvcReqStatus2;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.anim.ContentMapper;

import java.lang.reflect.Type;
import java.util.List;

public class SvcReqStatusStore implements WsHandler<SvcReqStatus> {
    private static String logTag;

    private ContentResolver resolver;
    private static ContentMapper contentMapper = ContentMapper.getInstance();
    private static UserService session = UserService.getInstance();
    private static Gson gson = SaUtil.createGson();
    private static com.valdetec.lib.util.CryptoHelper cryptoHelper = com.valdetec.lib.util.CryptoHelper.getInstance();
    /**
     * Code of the ACTIVE request status, passed as the last argument to buildRequest in the sync
     * task.
     */
    private static int activeFlag = com.valdetec.lib.util.Codes.RequestStatus.ACTIVE.getCode();
    private ServiceHttpClient httpClient = ServiceHttpClient.getInstance();

    /**
     * Created by the first getInstance call, which also keeps that Context's resolver for every
     * later call.
     */
    private static SvcReqStatusStore instance = null;

    private SvcReqStatusStore() {
        logTag = this.getClass().getSimpleName();
    }

    public static SvcReqStatusStore getInstance(Context ctx) {
        if (instance == null) {
            instance = new SvcReqStatusStore();
            instance.resolver = ctx.getContentResolver();
        }
        return instance;
    }

    /**
     * Records the message state id in the app state first, then overwrites the status, payment,
     * timing and location columns of the row matching SvcReqId. It returns the resolver's count of
     * updated rows, so 0 means no row had that id; the state id is stored even when no row
     * matches.
     */
    public int updateStatus(SvcReqStatus svcReqStatus, GcmMsgType msgType) {
        int result;
        result = 0;
        UserAppState userAppState = session.getAppState();
        userAppState.setSvcReqStatus(msgType.getMsgStateId());
        session.updateAppState(userAppState);
        ContentValues cv = new ContentValues();
        cv.put("Cancelable", svcReqStatus.getCancelable());
        cv.put("Status", svcReqStatus.getStatus());
        cv.put("PmtStatus", svcReqStatus.getPmtStatus());
        cv.put("PmtRef", svcReqStatus.getPmtRef());
        // ModDt is stored as text in DT_TM_FMT, the same format the assignment store uses for its
        // request-status updates.
        cv.put("ModDt", SaUtil.formatDateTime(svcReqStatus.getModDt(), DateFormatPattern.DT_TM_FMT));
        cv.put("SvcDur", svcReqStatus.getSvcDur());
        cv.put("SvcLatitude", svcReqStatus.getSvcLat());
        cv.put("SvcLongitude", svcReqStatus.getSvcLong());
        String[] selArgs = new String[]{Long.toString(svcReqStatus.getSvcReqId())};
        result = this.resolver.update(SvcReqStatus2.updUri, cv, "SvcReqId = ?", selArgs);

        return result;
    }
    /**
     * Inserts a whole mapped row and returns the URI the resolver gives back, which can be null if
     * the provider rejects the insert.
     */
    public Uri insertStatus(SvcReqStatus svcReqStatus) {
        ContentValues cv = contentMapper.svcReqStatusToValues(svcReqStatus);
        return this.resolver.insert(SvcReqStatus2.insUri, cv);
    }

    @Override
    public String getEndpoint() {
        return Endpoints.SVC_REQ_STATUS;
    }

    /**
     * Each call starts a new thread; failures are only logged, and callers get no completion
     * signal.
     */
    public void startSync(long svcReqId, long ssIdUpd) {
        Thread thread = new Thread(new SvcReqStatusSyncTask(svcReqId, ssIdUpd));
        thread.start();
    }

    @Override
    public void handleResponse(String stringResponse) {
        List<SvcReqStatus> svcReqStatuses;
        Type collectionType;

        try {
            // The TypeToken keeps List<SvcReqStatus>, so Gson builds SvcReqStatus elements rather
            // than maps.
            collectionType = new TypeToken<List<SvcReqStatus>>() {
            }.getType();
            svcReqStatuses = gson.fromJson(stringResponse, collectionType);
            if (svcReqStatuses != null) {
                ContentValues cv;
                // There is no per-item catch, so one failing insert stops the rest while earlier
                // inserts remain.
                for (SvcReqStatus svcReqStatus : svcReqStatuses) {
                    cv = contentMapper.svcReqStatusToValues(svcReqStatus);
                    this.resolver.insert(SvcReqStatus2.insUri, cv);
                }
            }
        } catch (RuntimeException ex) {
            Log.i("SwiftApp",logTag + ".procWsRs(String json)--->RNX<" + ex.getMessage() + ">");
        }
    }

    /**
     * Expects a different shape from handleResponse: a list of SvcAssignRptExt, each holding one
     * SvcReqStatus plus its assignment extensions.
     */
    public void syncWsResponse(String stringResponse, long ssIdUpd) {
        List<SvcAssignRptExt> svcAssignRptExts;
        List<SvcAssignExt> svcAssignExts;
        SvcReqStatus svcReqStatus;
        Type collectionType;
        String[] selArgs;

        try {
            collectionType = new TypeToken<List<SvcAssignRptExt>>() {}.getType();
            svcAssignRptExts = gson.fromJson(stringResponse, collectionType);
            if (svcAssignRptExts != null) {
                ContentValues cv;
                for (SvcAssignRptExt svcAssignRptExt : svcAssignRptExts) {
                    svcReqStatus = svcAssignRptExt.getSvcReqStatus();
                    // The delete comes before the insert so the top-level status appears once,
                    // with the server's values. For example, a stored row for request 42 is
                    // removed and the received row for 42 is inserted in its place.
                    selArgs = new String[]{Long.toString(svcReqStatus.getSvcReqId())};
                    this.resolver.delete(SvcReqStatus2.delUri, "SvcReqId = ?", selArgs);
                    this.insertStatus(svcReqStatus);
                    // This list must be non-null: a null list throws inside the loop and the outer
                    // catch logs it. The app state then keeps its previous id, while rows already
                    // written stay.
                    svcAssignExts = svcAssignRptExt.getSvcAssignExts();
                    // Nested rows are inserted without a prior delete, so whether repeats replace
                    // or add rows depends on the provider's insert handling.
                    for (SvcAssignExt svcAssignExt : svcAssignExts) {
                        cv = contentMapper.svcReqToValues(svcAssignExt.getSvcReq());
                        this.resolver.insert(SvcReq2.insUri, cv);
                        cv = contentMapper.svcReqStatusToValues(svcAssignExt.getSvcReqStatus());
                        this.resolver.insert(SvcReqStatus2.insUri, cv);
                        cv = contentMapper.svcAssignToValues(svcAssignExt.getSvcAssign());
                        this.resolver.insert(SvcAssign2.insUri, cv);
                    }
                }
                // Reached only when every item has been written, so ssIdUpd marks a completed
                // sync; a null parse result skips it as well.
                UserAppState userAppState = session.getAppState();
                userAppState.setSvcReqStatus(ssIdUpd);
                session.updateAppState(userAppState);
            }
        } catch (RuntimeException ex) {
            Log.i("SwiftApp",logTag + ".syncWsRs(String json)--->RNX<" + ex.getMessage() + ">");
        }
    }

    /**
     * An inner class, so run can reach the enclosing store's syncWsResponse. The first constructor
     * argument is stored as reqId and sent as RefId.
     */
    private class SvcReqStatusSyncTask implements Runnable {
        private long reqId;
        private long ssIdUpd;

        SvcReqStatusSyncTask(long reqUserId, long ssIdUpd) {
            this.reqId = reqUserId;
            this.ssIdUpd = ssIdUpd;
        }

        @Override
        public void run() {
            try{
                BasicUserReq basicUserReq;
                String svcReqReq;
                SecMsgReq svcReqSecReq;
                String svcReqJson;
                SecMsgResp secResp;
                String svcReqResp;

                basicUserReq = session.createUserReq();
                basicUserReq.setRefId(reqId);
                svcReqReq = gson.toJson(basicUserReq);
                svcReqSecReq = cryptoHelper.buildRequest(
                        0,
                        session.getServerPublicKey(),
                        svcReqReq,
                        SvcReqStatusStore.activeFlag);
                // Blocking post on the task's own thread; the reply is an encrypted envelope
                // parsed as SecMsgResp.
                svcReqJson = httpClient.postJson(Endpoints.SVC_REQ_STATUS_SYNC, gson.toJson(svcReqSecReq));
                secResp = gson.fromJson(svcReqJson, SecMsgResp.class);
                if (secResp != null) {
                    // Decrypted with the session's private key, pairing with the server public key
                    // used to build the request.
                    svcReqResp = cryptoHelper.decryptResponse(session.getPrivateKey(), secResp);
                    syncWsResponse(svcReqResp, ssIdUpd);
                }
            } catch (RuntimeException ex) {
                Log.i("SwiftApp",logTag + ".run()--->RNX<" + ex.getMessage() + ">");
            }
        }
    }
}
