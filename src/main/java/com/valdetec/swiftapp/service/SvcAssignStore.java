/*
 * Keeps the local service-assignment table in step with the server through a content resolver.
 * Server list responses arrive in handleResponse, which inserts each assignment and then downloads
 * a thumbnail photo for every distinct service user found in the table. Status changes go through
 * updateStatus or updateStatusOnly, which write the same status to the assignment row and to the
 * matching request-status row. startSync runs a background task that posts an encrypted request,
 * decrypts the reply and hands it to syncWsResponse, which records the given sync id in the user
 * app state only after every row is updated.
 */
package com.valdetec.swiftapp.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdetec.lib.model.BasicUserReq;
import com.valdetec.lib.model.GcmMsgType;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;
import com.valdetec.lib.model.SvcAssign;
import com.valdetec.lib.model.SvcThumbPhoto;
import com.valdetec.lib.model.UserAppState;
import com.valdetec.lib.util.Codes.DateFormatPattern;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract.SvcAssign2;
import com.valdetec.lib.util.SwiftProviderContract.SvcReqStatus2;
import com.valdetec.lib.util.SwiftProviderContract.SvcThumbPhoto2;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.anim.ContentMapper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SvcAssignStore implements WsHandler<SvcAssign> {
    /**
     * Shared by every instance and set from the runtime class name each time the constructor runs;
     * it is used only as a prefix in log lines.
     */
    private static String logTag;

    private ContentResolver resolver;
    private static ContentMapper contentMapper = ContentMapper.getInstance();
    private static UserService session = UserService.getInstance();
    private static Gson gson = SaUtil.createGson();
    private static com.valdetec.lib.util.CryptoHelper cryptoHelper = com.valdetec.lib.util.CryptoHelper.getInstance();
    /**
     * Code of the ACTIVE request status, passed as the last argument to every buildRequest call in
     * this class.
     */
    private static int activeFlag = com.valdetec.lib.util.Codes.RequestStatus.ACTIVE.getCode();
    private ServiceHttpClient httpClient = ServiceHttpClient.getInstance();

    /**
     * Created by the first getInstance call, which also keeps the resolver of that call's Context;
     * later Context arguments are ignored.
     */
    private static SvcAssignStore instance = null;

    private SvcAssignStore() {
        logTag = this.getClass().getSimpleName();
    }

    public static SvcAssignStore getInstance(Context ctx) {
        if (instance == null) {
            instance = new SvcAssignStore();
            instance.resolver = ctx.getContentResolver();
        }
        return instance;
    }

    /**
     * Writes the new status to the assignment row keyed by SvcAssignId and to the request-status
     * row keyed by SvcReqId, with that row's ModDt formatted by DT_TM_FMT. It then stores the
     * message type's state id as the assignment state in the user app state. The result is 0
     * whatever the number of updated rows, and both ids must be non-null because Long.toString
     * unboxes them.
     */
    public int updateStatus(SvcAssign svcAssign, GcmMsgType msgType) {
        int status;
        Long svcAssignId;
        Long svcReqId;
        String[] selArgs;

        status = svcAssign.getStatus();
        svcReqId = svcAssign.getSvcReqId();
        ContentValues cv = new ContentValues();
        cv.put("Status", status);
        svcAssignId = svcAssign.getSvcAssignId();
        selArgs = new String[]{Long.toString(svcAssignId)};
        this.resolver.update(SvcAssign2.updUri, cv, "SvcAssignId = ?", selArgs);
        // The same ContentValues is reused, so it is cleared and refilled so the request-status
        // update carries only Status and ModDt.
        cv.clear();
        cv.put("Status", status);
        cv.put("ModDt", SaUtil.formatDateTime(svcAssign.getModDt(), DateFormatPattern.DT_TM_FMT));
        selArgs = new String[]{Long.toString(svcReqId)};
        this.resolver.update(SvcReqStatus2.updUri, cv, "SvcReqId = ?", selArgs);

        // Recorded after both table updates, so an update that throws leaves the stored state id
        // unchanged.
        UserAppState userAppState = session.getAppState();
        userAppState.setSvcAssign(msgType.getMsgStateId());
        session.updateAppState(userAppState);

        return 0;
    }

    /**
     * Maps the assignment to column values and inserts it; the value handed back is the constant
     * insert URI.
     */
    public Uri insertAssign(SvcAssign svcAssign) {
        ContentValues cv = contentMapper.svcAssignToValues(svcAssign);
        this.resolver.insert(SvcAssign2.insUri, cv);
        return SvcAssign2.insUri;

    }

    @Override
    public String getEndpoint() {
        return Endpoints.SVC_ASSIGN;
    }

    /**
     * Starts a new thread on each call; the task only logs errors, so the caller gets no
     * completion or failure signal.
     */
    public void startSync(long svcReqId, long ssIdUpd) {
        Thread thread = new Thread(new SvcAssignSyncTask(svcReqId, ssIdUpd));
        thread.start();
    }

    @Override
    public void handleResponse(String stringResponse) {
        List<SvcAssign> svcAssigns;
        Type collectionType;

        try {
            // The anonymous TypeToken subclass keeps the generic List<SvcAssign> type, so Gson
            // builds SvcAssign elements instead of maps.
            collectionType = new TypeToken<List<SvcAssign>>() {
            }.getType();
            svcAssigns = gson.fromJson(stringResponse, collectionType);
            if (svcAssigns != null) {
                ContentValues cv;
                for (SvcAssign svcAssign : svcAssigns) {
                    // Per-item catch: an assignment that fails to map or insert is logged and
                    // skipped, and the rest are still inserted.
                    try {
                        cv = contentMapper.svcAssignToValues(svcAssign);
                        this.resolver.insert(SvcAssign2.insUri, cv);
                    } catch (Exception ex) {
                        Log.i("SwiftApp",logTag + ".run()--->Exception<" + ex.getMessage() + ">");
                    }
                }
                //Get Svc Photo (Thumbnail) images
                Cursor cursor;
                long svcUserId;
                // The projection asks for each SvcUserId once. With null selection and arguments
                // the whole table is read, so thumbnails are fetched for every user present, not
                // only for those in this response.
                String[] selAssigns = new String[]{"distinct SvcUserId"};
                cursor = this.resolver.query(SvcAssign2.selUri, selAssigns, null, null, "SvcReqId DESC");
                if ((cursor != null) && (cursor.getCount() > 0)) {
                    List<Long> svcUserAssigns = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        svcUserId = cursor.getLong(0);
                        svcUserAssigns.add(svcUserId);
                    }
                    // One request object serves every user; only its RefId changes, so each
                    // serialized body names a different user.
                    BasicUserReq basicUserReq = session.createUserReq();
                    byte[] svcPhotoThumbBytes;
                    SecMsgReq svcPhotoThumbSecReq;
                    String svcPhotoThumbReq;
                    // One try wraps the whole loop, so the first failing fetch or insert ends
                    // thumbnail loading for the remaining users. This includes a null image, which
                    // makes .length throw.
                    try {
                        for (Long svcUserAssignId : svcUserAssigns) {
                            svcUserId = svcUserAssignId;
                            basicUserReq.setRefId(svcUserId);
                            svcPhotoThumbReq = gson.toJson(basicUserReq);
                            // cryptoHelper wraps the JSON request with the server public key, and
                            // the encrypted envelope, serialized again, becomes the HTTP body.
                            svcPhotoThumbSecReq = cryptoHelper.buildRequest(
                                    0,
                                    session.getServerPublicKey(),
                                    svcPhotoThumbReq,
                                    SvcAssignStore.activeFlag);
                            svcPhotoThumbBytes = httpClient.fetchImageWithBody(Endpoints.SVC_USER_THUMB, gson.toJson(svcPhotoThumbSecReq));
                            SvcThumbPhoto svcThumbPhoto = new SvcThumbPhoto(
                                    svcUserId,
                                    svcPhotoThumbBytes,
                                    svcPhotoThumbBytes.length);
                            ContentValues cv2 = contentMapper.svcThumbPhotoToValues(svcThumbPhoto);
                            this.resolver.insert(SvcThumbPhoto2.insUri, cv2);
                        }
                    } catch (Exception ex) {
                        Log.i("SwiftApp",logTag + ".run()--->Exception<" + ex.getMessage() + ">");
                    }
                }
                // Closed here on both the empty and the non-empty path, after the thumbnail loop
                // has finished reading the ids.
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (RuntimeException ex) {
            Log.i("SwiftApp",logTag + ".procWsRs(String json)--->RNX<" + ex.getMessage() + ">");
        }
    }

    /**
     * Applies only the status of each received assignment through updateStatusOnly and, once all
     * are written, records ssIdUpd as the assignment state id. A null parse result leaves both
     * tables and the app state untouched. A RuntimeException from any update stops the loop and
     * skips the state update.
     */
    public void syncWsResponse(String stringResponse, long ssIdUpd) {
        List<SvcAssign> svcAssigns;
        Type collectionType;

        try {
            collectionType = new TypeToken<List<SvcAssign>>() {}.getType();
            svcAssigns = gson.fromJson(stringResponse, collectionType);
            if (svcAssigns != null) {
                for (SvcAssign svcAssign : svcAssigns) {
                    updateStatusOnly(svcAssign);
                }
                UserAppState userAppState = session.getAppState();
                userAppState.setSvcAssign(ssIdUpd);
                session.updateAppState(userAppState);
            }
        } catch (RuntimeException ex) {
            Log.i("SwiftApp",logTag + ".syncWsRs(String json, long ssIdUpd)--->RNX<" + ex.getMessage() + ">");
        }

    }

    /**
     * Performs the same two updates as updateStatus without touching the user app state;
     * syncWsResponse calls it per item and records the state once for the whole batch. Returns 0.
     */
    public int updateStatusOnly(SvcAssign svcAssign) {
        int status;
        Long svcAssignId;
        Long svcReqId;
        String[] selArgs;

        status = svcAssign.getStatus();
        svcReqId = svcAssign.getSvcReqId();
        ContentValues cv = new ContentValues();
        cv.put("Status", status);
        svcAssignId = svcAssign.getSvcAssignId();
        selArgs = new String[]{Long.toString(svcAssignId)};
        this.resolver.update(SvcAssign2.updUri, cv, "SvcAssignId = ?", selArgs);
        cv.clear();
        cv.put("Status", status);
        cv.put("ModDt", SaUtil.formatDateTime(svcAssign.getModDt(), DateFormatPattern.DT_TM_FMT));
        selArgs = new String[]{Long.toString(svcReqId)};
        this.resolver.update(SvcReqStatus2.updUri, cv, "SvcReqId = ?", selArgs);

        return 0;
    }

    /**
     * A non-static inner class, so run can call the enclosing store's syncWsResponse. The first
     * constructor argument is stored as reqId and sent as the request's RefId.
     */
    private class SvcAssignSyncTask implements Runnable {
        private long reqId;
        private long ssIdUpd;

        SvcAssignSyncTask(long reqUserId, long ssIdUpd) {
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
                        SvcAssignStore.activeFlag);
                // Blocking network call, made on the task's own thread.
                svcReqJson = httpClient.postJson(Endpoints.SVC_ASSIGN_SYNC, gson.toJson(svcReqSecReq));
                secResp = gson.fromJson(svcReqJson, SecMsgResp.class);
                // A null parse, as from an empty reply body, skips decryption and the sync, so the
                // app state keeps its previous id.
                if (secResp != null) {
                    svcReqResp = cryptoHelper.decryptResponse(session.getPrivateKey(), secResp);
                    syncWsResponse(svcReqResp, ssIdUpd);
                }
            } catch (RuntimeException ex) {
                Log.i("SwiftApp",logTag + ".run()--->RNX<" + ex.getMessage() + ">");
            }
        }
    }
}
