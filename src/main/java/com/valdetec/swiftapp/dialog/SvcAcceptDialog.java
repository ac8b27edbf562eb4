/*
 * Shows the notice with its category, requester, date and rate, then waits for Cancel or OK. OK
 * reports the current decision to the host, starts AcceptTask on a new thread and closes the
 * dialog. The task encrypts and posts the acceptance, decrypts the reply and calls back
 * onNotifUpdateWithHandler. On success the server's records are written through the content
 * resolver and the message goes to a ToastHandler; on failure the code returns to the UI thread,
 * resets the decision as Cancel does and shows a MessageDialog. The notice, conflicts and decision
 * survive recreation as JSON in the saved state.
 */
package com.valdetec.swiftapp.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdetec.lib.model.BasicPairIntInt;
import com.valdetec.lib.model.ConflictReqNotice;
import com.valdetec.lib.model.ReqNoticeVw;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;
import com.valdetec.lib.model.SvcAccept;
import com.valdetec.lib.model.SvcAcceptExt;
import com.valdetec.lib.util.AppConfig;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.anim.ContentMapper;
import com.valdetec.swiftapp.anim.ServiceResources;
import com.valdetec.swiftapp.handlers.NotifListenerWithHandler;
import com.valdetec.swiftapp.handlers.ToastHandler;
import com.valdetec.swiftapp.handlers.UiCallback;
import com.valdetec.swiftapp.service.UserService;
import com.valdetec.swiftapp.svcreq.NoticeListFragment;

import java.util.Date;
import java.util.List;

/**
 * Lets the servicer accept one request notice. It shows the notice and, when the notice overlaps
 * others on the schedule, the conflict warning. The acceptance is posted to the server on a
 * worker thread; on success the returned acceptance and service status are stored and the notice
 * is marked accepted.
 */
public class SvcAcceptDialog extends DialogFragment implements NotifListenerWithHandler {
    /**
     * Set by the constructor to the simple class name and used as the prefix of log lines.
     */
    private static String TAG;
    private static Gson gson = SaUtil.createGson();
    private static ContentMapper valueMapper = ContentMapper.getInstance();
    private static UserService session = UserService.getInstance();
    private static CryptoHelper secMsgCrypto = CryptoHelper.getInstance();
    private static ServiceResources resourceHelper = ServiceResources.getInstance();
    /**
     * Passed as the last argument to buildRequest when AcceptTask builds the encrypted request.
     */
    private static int activeCode = Codes.RequestStatus.ACTIVE.getCode();
    private ServiceHttpClient transport = ServiceHttpClient.getInstance();
    private Activity activity;
    private UiCallback listener;
    private ContentResolver resolver;
    /**
     * Set by newInstance or, after recreation, read back from Content_Key in onCreate.
     */
    private ReqNoticeVw notice;
    /**
     * Only its size is read here: any entry makes the conflict warning visible.
     */
    private List<ConflictReqNotice> conflicts;
    /**
     * A value of 1 turns the notice buttons back on; confirmAccept sends the value back unchanged.
     */
    private BasicPairIntInt decision;
    /**
     * Saved under Dismiss_Key so that a dialog that was already closed closes itself again when it
     * is recreated.
     */
    private boolean dismissed = false;

    public SvcAcceptDialog() {
        TAG = getClass().getSimpleName();
    }

    /**
     * conflicts must be non-null, even if empty. decision is the pair shared with the notice
     * list; its value comes back to NoticeListFragment under VwState_Key.
     */
    public static SvcAcceptDialog newInstance(ReqNoticeVw notice, List<ConflictReqNotice> conflicts, BasicPairIntInt decision) {
        SvcAcceptDialog frag = new SvcAcceptDialog();
        frag.notice = notice;
        frag.conflicts = conflicts;
        frag.decision = decision;
        return frag;
    }

    /**
     * Posts the acceptance and reports the outcome through the listener. On success the
     * decrypted reply is the server's SvcAcceptExt as JSON.
     */
    private class AcceptTask implements Runnable {
        private SvcAccept accept;
        private NotifListenerWithHandler listener;
        private ToastHandler callback;

        /**
         * listener is this dialog, and callback is the ToastHandler that confirmAccept creates on
         * the UI thread.
         */
        AcceptTask(SvcAccept accept, NotifListenerWithHandler listener, ToastHandler callback) {
            this.accept = accept;
            this.listener = listener;
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                // The acceptance travels as JSON inside a request built with the server's public
                // key; the reply is later decrypted with the user's private key.
                SecMsgReq req = secMsgCrypto.buildRequest(0, session.getServerPublicKey(), gson.toJson(accept), activeCode);
                String json = transport.postJson(Endpoints.SVC_ACCEPT_ADD, gson.toJson(req));
                SecMsgResp resp = gson.fromJson(json, SecMsgResp.class);
                // A null reply and any status other than VALID both count as failure.
                if (resp != null && Codes.RequestStatus.fromCode(resp.getStatus()) == Codes.RequestStatus.VALID) {
                    String dec = secMsgCrypto.decryptResponse(session.getPrivateKey(), resp);
                    // On success, val carries the decrypted JSON; on failure, val carries the
                    // message text instead.
                    listener.onNotifUpdateWithHandler(callback, Codes.SyncOperation.SVC_ACCEPT_ADD, "SvcAcceptExt", dec,
                            Codes.RequestStatus.SUCCESS, "Request accepted");
                } else {
                    listener.onNotifUpdateWithHandler(callback, Codes.SyncOperation.SVC_ACCEPT_ADD, "SvcAcceptExt",
                            "Request could not be accepted", Codes.RequestStatus.FAIL, "Request could not be accepted");
                }
            } catch (RuntimeException rx) {
                // A runtime error while building, posting or decrypting leads to the same failure
                // report as a rejected reply.
                Log.i("SwiftApp", TAG + ".run()--->RNX<" + rx.getMessage() + ">");
                listener.onNotifUpdateWithHandler(callback, Codes.SyncOperation.SVC_ACCEPT_ADD, "SvcAcceptExt",
                        "Request could not be accepted", Codes.RequestStatus.FAIL, "Request could not be accepted");
            }
        }
    }

    /**
     * Copies the request, requester and notice ids from the notice, names the signed-in user as
     * the servicer, and stamps the current time with status ACCEPT.
     */
    private SvcAccept buildAccept() {
        SvcAccept accept = new SvcAccept();
        accept.setSvcReqId(notice.getSvcReqId());
        accept.setReqUserId(notice.getReqUserId());
        accept.setSvcUserId(session.getUserId());
        accept.setReqNoticeId(notice.getReqNoticeId());
        accept.setStatus(Codes.RequestStatus.ACCEPT.getCode());
        accept.setCrtDt(new Date());
        return accept;
    }

    /**
     * Stores the service status, marks the notice accepted, then stores the acceptance. The
     * acceptance goes last because its insert is the one that refreshes the active-service view,
     * which joins all three.
     */
    private void storeAccept(SvcAcceptExt ext) {
        resolver.insert(SwiftProviderContract.ReqSvcStatus2.insUri, valueMapper.reqSvcStatusToValues(ext.getReqSvcStatus()));
        ContentValues cv = new ContentValues();
        cv.put("Status", Codes.RequestStatus.ACCEPT.getCode());
        // The notice id comes from the acceptance the server returned, not from the local notice.
        String[] args = { Long.toString(ext.getSvcAccept().getReqNoticeId()) };
        resolver.update(SwiftProviderContract.ReqNotice2.updUri, cv, "ReqNoticeId = ?", args);
        resolver.insert(SwiftProviderContract.SvcAccept2.insUri, valueMapper.svcAcceptToValues(ext.getSvcAccept()));
    }

    /**
     * Cancel button. It sets the decision back to 1, which enables the notice buttons again, and
     * makes no server call.
     */
    private void cancelAccept() {
        Bundle result = new Bundle();
        // ActSrc_Key marks the result as meant for NoticeListFragment.
        result.putString("ActSrc_Key", NoticeListFragment.class.getSimpleName());
        // The JSON sent back always carries val 1, whatever value the pair held before.
        decision.setVal(1);
        result.putString("VwState_Key", gson.toJson(decision));
        listener.onNotify(result);
        dismiss();
    }

    /**
     * Reports the decision unchanged, so the notice buttons stay off while the acceptance is
     * posted.
     */
    private void confirmAccept() {
        Bundle result = new Bundle();
        result.putString("ActSrc_Key", NoticeListFragment.class.getSimpleName());
        result.putString("VwState_Key", gson.toJson(decision));
        listener.onNotify(result);

        // buildAccept runs here on the UI thread, so the notice is read before the worker starts;
        // the ToastHandler is created here as well.
        new Thread(new AcceptTask(buildAccept(), this, new ToastHandler(activity))).start();
    }

    /**
     * AcceptTask calls this on its worker thread. The success branch, including storeAccept and
     * dismiss, runs on that thread, while the failure branch moves to the UI thread.
     */
    @Override
    public void onNotifUpdateWithHandler(Handler callback, Codes.SyncOperation op, String key, String val,
                                         Codes.RequestStatus retVal, String msg) {
        if (retVal == Codes.RequestStatus.SUCCESS) {
            try {
                // A parse or provider error falls to the catch below, which logs it and skips both
                // the message and dismiss.
                storeAccept(gson.fromJson(val, SvcAcceptExt.class));

                // Message.obtain targets the given handler; Desc_Key carries the text, which is
                // "Request accepted" here.
                Message msgCallback = Message.obtain(callback);
                Bundle bun = new Bundle();
                bun.putString("Desc_Key", msg);
                msgCallback.setData(bun);
                msgCallback.sendToTarget();
                dismiss();
            } catch (RuntimeException rx) {
                Log.i("SwiftApp", TAG + ".run()--->RNX<" + rx.getMessage() + ">");
            }
        } else {
            // Copied into a final local so that the Runnable can read it.
            final String failMsg = msg;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The decision goes back to 1 as on Cancel; the dialog is already closed.
                    cancelAccept();
                    // commitAllowingStateLoss lets the message dialog be added even if the
                    // activity saved its state while the post was running.
                    activity.getFragmentManager().beginTransaction()
                            .add(MessageDialog.newInstance(Codes.ActionType.ADD, failMsg), MessageDialog.class.getSimpleName())
                            .commitAllowingStateLoss();
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the context is not an Activity, the activity, resolver and listener fields stay null.
        if (context instanceof Activity) {
            activity = (Activity) context;
            resolver = activity.getContentResolver();
            try {
                // The host activity must implement UiCallback; otherwise attaching fails with a
                // ClassCastException that names the activity.
                listener = (UiCallback) activity;
            } catch (ClassCastException cx) {
                Log.i("SwiftApp", TAG + ".onAttach(Activity activity)--->CCX<" + cx.getMessage() + ">");
                throw new ClassCastException(activity.toString() + " missing implementation!");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Fields set by newInstance are lost when the fragment is recreated, so they are read back
        // from the JSON saved in onSaveInstanceState.
        if (savedInstance != null) {
            dismissed = savedInstance.getBoolean("Dismiss_Key");
            notice = gson.fromJson(savedInstance.getString("Content_Key"), ReqNoticeVw.class);
            // The TypeToken keeps the element type, so the list comes back as ConflictReqNotice
            // objects rather than generic maps.
            conflicts = gson.fromJson(savedInstance.getString("Conflict_Key"), new TypeToken<List<ConflictReqNotice>>(){}.getType());
            decision = gson.fromJson(savedInstance.getString("VwState_Key"), BasicPairIntInt.class);
        }
        if (dismissed) dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        Dialog dlg = getDialog();
        dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A touch outside the dialog does not close it.
        dlg.setCanceledOnTouchOutside(false);
        View v = inflater.inflate(R.layout.svc_accept_dlg, container, false);

        // The resource type code picks the icon and, together with the two category codes, the
        // category name.
        Codes.ServiceCategory cat = Codes.ServiceCategory.fromCode(notice.getRsrcType());
        ((ImageView) v.findViewById(R.id.svcAcceptDlgRsrcTypeImg)).setImageDrawable(resourceHelper.getIcon(cat));
        ((TextView) v.findViewById(R.id.svcAcceptDlgSubCatTv)).setText(resourceHelper.getCategoryName(cat, notice.getCat1(), notice.getCat2()));
        ((TextView) v.findViewById(R.id.svcAcceptDlgRequesterTv)).setText(notice.getReqName());
        ((TextView) v.findViewById(R.id.svcAcceptDlgReqDtTv)).setText(
                SaUtil.formatDateTime(notice.getReqDt(), Codes.DateFormatPattern.E_MMM_DD_YYYY_TM));
        TextView rateTv = (TextView) v.findViewById(R.id.svcAcceptDlgRateTv);
        // A notice billed by the day uses the day rate text; any other billing unit uses the
        // hourly text. In both cases the rate is formatted with AppConfig.intFormat.
        if (notice.getDurType() == Codes.BillingUnit.DAY.getCode()) {
            rateTv.setText(String.format(activity.getString(R.string.valRateDay), AppConfig.intFormat.format(notice.getRate())));
        } else {
            rateTv.setText(String.format(activity.getString(R.string.valRateHr), AppConfig.intFormat.format(notice.getRate())));
        }
        // The warning shows only when the notice overlaps others on the schedule.
        TextView conflictTv = (TextView) v.findViewById(R.id.svcAcceptDlgSchdConflictTv);
        conflictTv.setVisibility(conflicts.size() > 0 ? View.VISIBLE : View.GONE);

        ((Button) v.findViewById(R.id.svcAcceptDlgCancelBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelAccept();
            }
        });
        ((Button) v.findViewById(R.id.svcAcceptDlgOkBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The worker thread keeps running after the dialog closes and reports back here.
                confirmAccept();
                // dismiss leads to onDismiss, which sets dismissed.
                dismiss();
            }
        });
        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Set on every dismissal, whether it comes from a button, from the success path or from
        // the system.
        dismissed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle saveDlg) {
        super.onSaveInstanceState(saveDlg);

        // The keys match the ones onCreate reads back.
        saveDlg.putBoolean("Dismiss_Key", dismissed);
        saveDlg.putString("Content_Key", gson.toJson(notice));
        saveDlg.putString("Conflict_Key", gson.toJson(conflicts));
        saveDlg.putString("VwState_Key", gson.toJson(decision));
    }
}
