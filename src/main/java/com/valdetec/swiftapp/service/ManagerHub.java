/*
 * Gives the background handlers one object through which they reach the singleton services and
 * stores, each fetched with the context given to the constructor. Notices and instant messages are
 * inserted through the content resolver, and the user's app state marker is then moved to the
 * saved record's id. sendUserAppState and loadAll each do their network work on a new thread. The
 * first hands the fetched state to the handler set by setAppStateHandler. The second downloads
 * every record type in a fixed order for a signed-in user who has no stored app state yet.
 */
package com.valdetec.swiftapp.service;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.valdetec.lib.model.InstMsg;
import com.valdetec.lib.model.NotifUpd;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;
import com.valdetec.lib.model.UserAppState;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.anim.ContentMapper;
import com.valdetec.swiftapp.runnable.HttpsWsRun;

/**
 * Hands the background handlers (GcmMsgProcessor, ServiceMessageHandler, UserAppStateHandler) on
 * to the services and stores that do each piece of work, and stores the notices and instant
 * messages that no store keeps.
 */
public class ManagerHub {
    /**
     * Static, but set from the class name in every constructor; it is only read in log lines.
     */
    private static String logTag;
    private static Gson gson = SaUtil.createGson();

    private Context context;
    private ContentResolver resolver;
    private Handler appStateHandler;
    /**
     * Keeps loadAll from starting a second download while one runs. It is set on the calling
     * thread and cleared on the download thread after every handler has been tried.
     */
    private boolean loading;

    /**
     * Hears a change of one of the user's app state markers.
     */
    public interface ChangeManager {
        void onChange(long oldVal, long newVal);
    }

    /**
     * The context is kept for the getInstance calls, and its content resolver for the direct
     * inserts below.
     */
    public ManagerHub(Context context) {
        logTag = getClass().getSimpleName();
        this.context = context;
        this.resolver = context.getContentResolver();
    }

    /**
     * The handler that compares a fetched app state with the stored one.
     */
    public void setAppStateHandler(Handler appStateHandler) {
        // Until this is called, sendUserAppState sends nothing, because it has no handler to give
        // the reply to.
        this.appStateHandler = appStateHandler;
    }

    public UserInfoService getVerifStatusManager() { return UserInfoService.getInstance(context); }
    public ReqNoticeService getReqNoticeManager() { return ReqNoticeService.getInstance(context); }
    public SvcReqStatusStore getSvcReqStatusManager() { return SvcReqStatusStore.getInstance(context); }
    public ReqSvcStatusService getReqSvcStatusManager() { return ReqSvcStatusService.getInstance(context); }
    public SvcAssignStore getSvcAssignManager() { return SvcAssignStore.getInstance(context); }
    public FeedbackService getFeedbackManager() { return FeedbackService.getInstance(context); }
    public ZoneSyncService getAvailZoneManager() { return ZoneSyncService.getInstance(context); }
    public UserInfoService getContactStore() { return UserInfoService.getInstance(context); }
    public SvcReqStatusStore getMediaStore() { return SvcReqStatusStore.getInstance(context); }
    public SvcReqStore getAvatarStore() { return SvcReqStore.getInstance(context); }
    public SvcAssignStore getSettingsStore() { return SvcAssignStore.getInstance(context); }
    public ReqSvcStatusService getCacheStore() { return ReqSvcStatusService.getInstance(context); }
    public ReqNoticeService getDeviceStore() { return ReqNoticeService.getInstance(context); }
    public FeedbackService getPrefsStore() { return FeedbackService.getInstance(context); }
    /**
     * Notices and instant messages have no store of their own, so these return the hub, whose
     * saveNotifUpd and saveInstMsg keep them.
     */
    public ManagerHub getNotifUpdHandler() { return this; }
    public ManagerHub getInstMsgHandler() { return this; }

    /**
     * Notices come only with push messages, so a newer marker is only recorded.
     */
    public ChangeManager getNotifUpdManager() {
        return new ChangeManager() {
            @Override
            public void onChange(long oldVal, long newVal) {
                // Reads the whole state, changes only the notice marker and writes it back; oldVal
                // is not read.
                UserAppState state = UserService.getInstance().getAppState();
                state.setNotifUpd(newVal);
                UserService.getInstance().updateAppState(state);
            }
        };
    }

    /**
     * Instant messages come only with push messages, so a newer marker is only recorded.
     */
    public ChangeManager getInstMsgManager() {
        return new ChangeManager() {
            @Override
            public void onChange(long oldVal, long newVal) {
                // Same read, change and write as the notice manager, on the instant message
                // marker.
                UserAppState state = UserService.getInstance().getAppState();
                state.setInstMsg(newVal);
                UserService.getInstance().updateAppState(state);
            }
        };
    }

    public void saveNotifUpd(NotifUpd notifUpd) {
        // The row is inserted first and the marker follows it. The marker is set to the saved
        // notice's id whatever it was before; saving notice 42 sets it to 42.
        resolver.insert(SwiftProviderContract.NotifUpd2.insUri, ContentMapper.getInstance().notifUpdToValues(notifUpd));
        UserAppState state = UserService.getInstance().getAppState();
        state.setNotifUpd(notifUpd.getNotifUpdId());
        UserService.getInstance().updateAppState(state);
    }

    public void saveInstMsg(InstMsg instMsg) {
        // Same order as saveNotifUpd, for instant messages and their marker.
        resolver.insert(SwiftProviderContract.InstMsg2.insUri, ContentMapper.getInstance().instMsgToValues(instMsg));
        UserAppState state = UserService.getInstance().getAppState();
        state.setInstMsg(instMsg.getInstMsgId());
        UserService.getInstance().updateAppState(state);
    }

    /**
     * Fetches the user's app state from the server; the app state handler compares it with the
     * stored one and starts the syncs that the changed markers call for.
     */
    public void sendUserAppState() {
        UserService session = UserService.getInstance();
        // Nothing is sent without a signed-in user or before setAppStateHandler. A poll in that
        // window is dropped, not queued.
        if (session.isUserLoaded() && appStateHandler != null) {
            // Encrypts the user request JSON for the server's public key and tags it with the
            // ACTIVE status code.
            SecMsgReq req = CryptoHelper.getInstance().buildRequest(0, session.getServerPublicKey(),
                    gson.toJson(session.createUserReq()), Codes.RequestStatus.ACTIVE.getCode());
            // The HTTPS call runs on its own thread, and HttpsWsRun is given appStateHandler to
            // pass the result to, tagged as USER_APP_STATE.
            new Thread(new HttpsWsRun(appStateHandler, Codes.ResourceKind.USER_APP_STATE, Endpoints.USER_APP_STATE,
                    "UserAppState", Codes.EncodingType.STRING, gson.toJson(req))).start();
        }
    }

    /**
     * The first download for a user whose local store is empty: each handler's records, then the
     * app state with the markers they are at.
     */
    public void loadAll() {
        final UserService session = UserService.getInstance();
        // A stored app state means the first download is done. So a download starts only for a
        // signed-in user without one, and only if none is running.
        if (loading || !session.isUserLoaded() || session.getAppState() != null) {
            return;
        }
        // Set before the thread starts, so a second call made in the meantime returns at the check
        // above.
        loading = true;
        // Each handler names its endpoint and stores its decrypted reply. They run one at a time
        // in this order, with UserAppStateStore last.
        final WsHandler<?>[] handlers = {
                UserCredService.getInstance(context), UserLocService.getInstance(context),
                UserInfoService.getInstance(context), UserPhotoService.getInstance(context),
                SvcPfStore.getInstance(context), SvcReqStore.getInstance(context),
                SvcReqStatusStore.getInstance(context), SvcAssignStore.getInstance(context),
                ReqNoticeService.getInstance(context), SvcAcceptService.getInstance(context),
                ReqSvcStatusService.getInstance(context), FeedbackService.getInstance(context),
                SvcPhotoStore.getInstance(context), ZoneSyncService.getInstance(context),
                SysStatusStore.getInstance(context), UserAppStateStore.getInstance(context) };
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (WsHandler<?> handler : handlers) {
                    try {
                        // A new encrypted request is built for every endpoint, each carrying the
                        // same user request JSON.
                        SecMsgReq req = CryptoHelper.getInstance().buildRequest(0, session.getServerPublicKey(),
                                gson.toJson(session.createUserReq()), Codes.RequestStatus.ACTIVE.getCode());
                        SecMsgResp resp = gson.fromJson(ServiceHttpClient.getInstance().postJson(handler.getEndpoint(),
                                gson.toJson(req)), SecMsgResp.class);
                        // Only a reply whose status reads as VALID is decrypted and stored; a null
                        // reply or any other status skips that handler without a log line.
                        if (resp != null && Codes.RequestStatus.fromCode(resp.getStatus()) == Codes.RequestStatus.VALID) {
                            handler.handleResponse(CryptoHelper.getInstance().decryptResponse(session.getPrivateKey(), resp));
                        }
                    } catch (RuntimeException rx) {
                        // A runtime failure in one handler is logged with its endpoint, and the
                        // loop goes on to the next handler.
                        Log.i("SwiftApp", logTag + ".loadAll()--->RNX<" + handler.getEndpoint() + "><" + rx.getMessage() + ">");
                    }
                }
                // Cleared even when some handlers failed. If the app state was not stored, a later
                // loadAll call starts the whole download again.
                loading = false;
            }
        }).start();
    }
}
