package com.valdetec.swiftapp.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;

import com.google.gson.Gson;
import com.valdetec.lib.util.AppConfig;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.swiftapp.handlers.GcmMsgProcessor;
import com.valdetec.swiftapp.handlers.ServiceMessageHandler;
import com.valdetec.swiftapp.handlers.UserAppStateHandler;
import com.valdetec.swiftapp.listitem.NotificationHelper;

import java.util.List;

/**
 * The background service that MainAct starts and binds once the user is signed in. Bound
 * clients talk to it through ServiceMessageHandler; it owns the ManagerHub, the push processor and
 * the app state handler, downloads a new user's records when started, and polls the app state.
 */
public class MainSvc extends Service implements RefsListener {
    private static Gson gson = SaUtil.createGson();

    private ManagerHub hub;
    private ServiceMessageHandler messageHandler;
    private Messenger messenger;
    private Handler pollHandler;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            hub.sendUserAppState();
            pollHandler.postDelayed(this, AppConfig.Limits.pollIntervalMs);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        UserService.getInstance(getApplicationContext());
        hub = new ManagerHub(getApplicationContext());
        messageHandler = new ServiceMessageHandler(getApplicationContext(), hub);
        messenger = new Messenger(messageHandler);
        hub.setAppStateHandler(new UserAppStateHandler(hub));
        GcmMsgProcessor.getInstance(getApplicationContext(), hub, NotificationHelper.getInstance(getApplicationContext()), this);
        pollHandler = new Handler(Looper.getMainLooper());
        pollHandler.postDelayed(poll, AppConfig.Limits.pollIntervalMs);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(Codes.SyncOperation.DISABLE_NOTIF.toString())) {
            NotificationHelper.getInstance(getApplicationContext())
                    .setEnabled(!intent.getBooleanExtra(Codes.SyncOperation.DISABLE_NOTIF.toString(), false));
        }
        hub.loadAll();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        pollHandler.removeCallbacks(poll);
        super.onDestroy();
    }

    /**
     * Jobs that became renderable: the bound screens hear that their service statuses changed.
     */
    @Override
    public void onRefsLoaded(List<Long> refIds) {
        messageHandler.onNotifUpdate(Codes.SyncOperation.REQ_SVC_STATUS_UPD, "SvcReqIds_Key", gson.toJson(refIds),
                Codes.RequestStatus.SUCCESS, "");
    }
}
