/*
 * Keeps the locally stored user profile in step with the server. handleResponse inserts a profile
 * parsed from a web-service response. refreshInfo starts a background thread that sends an
 * encrypted profile request, decrypts the reply and overwrites the stored row through
 * applyFetchedInfo and updateUserInfo. Verification changes are written to the shared session
 * manager's app state, and profile rows go through the content resolver that getInstance captures.
 * Failures are logged and dropped rather than returned to callers.
 */
package com.valdetec.swiftapp.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract.UserInfo2;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.lib.model.BasicUserReq;
import com.valdetec.lib.model.GcmMsgType;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;
import com.valdetec.lib.model.UserAppState;
import com.valdetec.lib.model.UserInfo;
import com.valdetec.swiftapp.anim.ContentMapper;

public class UserInfoService implements WsHandler<UserInfo> {
    private static UserInfoService instance;
    private ContentResolver contentResolver;
    private static ContentMapper mapper = ContentMapper.getInstance();
    private static UserService sessionManager = UserService.getInstance();
    private static CryptoHelper crypto = CryptoHelper.getInstance();
    private static Gson gson = SaUtil.createGson();
    private static String logTag;
    private ServiceHttpClient secureClient;
    private static int activeState = Codes.RequestStatus.ACTIVE.getCode();

    public static UserInfoService getInstance(Context context) {
        if (instance == null) {
            instance = new UserInfoService();
            instance.contentResolver = context.getContentResolver();
        }
        return instance;
    }

    private UserInfoService() {
        super();
        secureClient = ServiceHttpClient.getInstance();
        logTag = this.getClass().getSimpleName();
    }

    /**
     * Stores the message's state id as the verification status in the session's app state, then
     * writes the user's status and status message to the stored profile. No selection is passed,
     * so the provider's update URI alone decides which rows change. Returns the updated row count
     * the provider reports.
     */
    public int updateVerifStatus(UserInfo user, GcmMsgType statusType) {
        UserAppState appState = sessionManager.getAppState();
        appState.setVerifStatus(statusType.getMsgStateId());
        sessionManager.updateAppState(appState);
        ContentValues cv = new ContentValues();
        cv.put(UserInfo2.STATUS, user.getStatus());
        cv.put(UserInfo2.STATUS_MSG, user.getStatusMsg());
        return contentResolver.update(UserInfo2.updUri, cv, null, null);
    }

    public Uri insertUserInfo(UserInfo info) {
        return contentResolver.insert(UserInfo2.insUri, mapper.userInfoToValues(info));
    }

    @Override
    public String getEndpoint() {
        return Endpoints.USER_INFO;
    }

    public void updateStatusId(long userInfoId) {
        ContentValues cv = new ContentValues();
        cv.put(UserInfo2.USER_ID, userInfoId);
        contentResolver.update(UserInfo2.updUri, cv, null, null);
    }

    /**
     * Returns at once. The request, decryption and store update happen on a new thread, so the
     * caller gets no result or error, and the stored row may not be current on return.
     */
    public void refreshInfo(long userInfoId, long verifStateId) {
        Thread fetchThread = new Thread(new FetchTask(userInfoId, verifStateId));
        fetchThread.start();
    }

    /**
     * Holds the ids for one background refresh. userInfoId is sent as the request's reference id,
     * and verifStateId becomes the app state's verification status once the reply is stored.
     */
    private class FetchTask implements Runnable {
        private long userInfoId;
        private long verifStateId;

        FetchTask(long userInfoId, long verifStateId) {
            this.userInfoId = userInfoId;
            this.verifStateId = verifStateId;
        }

        @Override
        public void run() {
            try {
                BasicUserReq uinfoReq = sessionManager.createUserReq();
                uinfoReq.setRefId(userInfoId);
                // The JSON of the user request is encrypted for the server's public key and tagged
                // with the active request status code.
                SecMsgReq encMsgReq = crypto.buildRequest(0
                        , sessionManager.getServerPublicKey(), gson.toJson(uinfoReq), activeState);
                SecMsgResp encMsgResp = gson.fromJson(secureClient.postJson(Endpoints.USER_INFO, gson.toJson(encMsgReq)), SecMsgResp.class);
                // A null reply, which Gson returns for an empty body, is treated as no data and
                // leaves the stored profile untouched.
                if (encMsgResp != null) {
                    String clearInfo = crypto.decryptResponse(sessionManager.getPrivateKey(), encMsgResp);
                    applyFetchedInfo(clearInfo, userInfoId, verifStateId);
                }
            }
            catch (RuntimeException rx) {
                // Network, crypto or parse failures that reach this point as runtime exceptions
                // are only logged, since a background thread has no caller to report to.
                Log.i("SwiftApp", logTag + ".run()--->RNX<" + rx.getMessage() + ">");
            }
        }
    }

    @Override
    public void handleResponse(String jsonString) {
        try {
            UserInfo info = gson.fromJson(jsonString, UserInfo.class);
            if (info != null) {
                insertUserInfo(info);
            }
        }
        catch (RuntimeException rx) {
            Log.i("SwiftApp", logTag + ".procWsRs(String json)--->RNX<" + rx.getMessage() + ">");
        }
    }

    /**
     * The verification state changes only after a non-null profile has been written. A reply that
     * parses to null leaves both the row and the app state as they were.
     */
    public void applyFetchedInfo(String jsonString, long useInfoId, long verifyStateId) {
        try {
            UserInfo info = gson.fromJson(jsonString, UserInfo.class);
            if (info != null) {
                updateUserInfo(info);
                UserAppState appState = sessionManager.getAppState();
                appState.setVerifStatus(verifyStateId);
                sessionManager.updateAppState(appState);
            }
        }
        catch (RuntimeException rx) {
            Log.i("SwiftApp", logTag + ".procWsRs(String json)--->RNX<" + rx.getMessage() + ">");
        }
    }

    /**
     * Copies the address, payment, terms, status and merchant fields onto the row chosen by the
     * provider's update URI. Both dates are formatted with the shared date-time pattern before
     * they are stored. Returns the updated row count.
     */
    public int updateUserInfo(UserInfo user) {
        ContentValues cv = new ContentValues();

        cv.put(UserInfo2.DOB       , SaUtil.formatDateTime(user.getDob(), Codes.DateFormatPattern.DT_TM_FMT));
        cv.put(UserInfo2.SEX       , user.getSex());
        cv.put(UserInfo2.ADDR1     , user.getAddr1());
        cv.put(UserInfo2.ADDR2     , user.getAddr2());
        cv.put(UserInfo2.CITY      , user.getCity());
        cv.put(UserInfo2.STATE     , user.getState());
        cv.put(UserInfo2.ZIP       , user.getZip());

        cv.put(UserInfo2.BT_NONCE, user.getBtNonce());
        cv.put(UserInfo2.PMT_LABEL , user.getPmtLbl());
        cv.put(UserInfo2.PMT_DESC, user.getPmtDesc());
        cv.put(UserInfo2.PMT_STATUS, user.getPmtStatus());
        cv.put(UserInfo2.PMT_MSG, user.getPmtMsg());

        cv.put(UserInfo2.ACCEPT_TERMS, user.getAcceptTerms());
        cv.put(UserInfo2.STATUS    , user.getStatus());
        cv.put(UserInfo2.STATUS_MSG , user.getStatusMsg());
        cv.put(UserInfo2.RCV_E_ADDR , user.getRcvEAddr());
        cv.put(UserInfo2.MERCH_ID   , user.getMerchId());
        cv.put(UserInfo2.MOD_DT     , SaUtil.formatDateTime(user.getModDt(), Codes.DateFormatPattern.DT_TM_FMT));
        return contentResolver.update(UserInfo2.updUri, cv, null, null);
    }
}
