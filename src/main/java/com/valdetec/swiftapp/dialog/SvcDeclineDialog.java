/*
 * Shows the notice with its category, requester and date, then waits for Cancel or OK. OK reports
 * the current decision to the host, starts DeclineTask on a new thread and closes the dialog. The
 * task encrypts and posts the decline, decrypts the reply and calls back onNotifUpdateWithHandler.
 * On success the notice's local status is updated and the message goes to a ToastHandler; on
 * failure the code returns to the UI thread, resets the decision as Cancel does and shows a
 * MessageDialog. The notice and decision survive recreation as JSON in the saved state.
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
import com.valdetec.lib.model.BasicPairIntInt;
import com.valdetec.lib.model.ReqNoticeVw;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;
import com.valdetec.lib.model.SvcDecline;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.anim.ServiceResources;
import com.valdetec.swiftapp.handlers.NotifListenerWithHandler;
import com.valdetec.swiftapp.handlers.ToastHandler;
import com.valdetec.swiftapp.handlers.UiCallback;
import com.valdetec.swiftapp.service.UserService;
import com.valdetec.swiftapp.svcreq.NoticeListFragment;

import java.util.Date;

/**
 * Lets the servicer decline one request notice. The decline is posted to the server on a worker
 * thread; on success the notice is marked declined, which drops it from the notice list.
 */
public class SvcDeclineDialog extends DialogFragment implements NotifListenerWithHandler {
    /**
     * Set by the constructor to the simple class name and used as the prefix of log lines.
     */
    private static String TAG;
    private static Gson gson = SaUtil.createGson();
    private static UserService session = UserService.getInstance();
    private static CryptoHelper secMsgCrypto = CryptoHelper.getInstance();
    private static ServiceResources resourceHelper = ServiceResources.getInstance();
    /**
     * Passed as the last argument to buildRequest when DeclineTask builds the encrypted request.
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
     * A value of 1 turns the notice buttons back on; confirmDecline sends the value back
     * unchanged.
     */
    private BasicPairIntInt decision;
    /**
     * Saved under Dismiss_Key so that a dialog that was already closed closes itself again when it
     * is recreated.
     */
    private boolean dismissed = false;

    public SvcDeclineDialog() {
        TAG = getClass().getSimpleName();
    }

    /**
     * decision is the pair shared with the notice list; its value comes back to
     * NoticeListFragment under VwState_Key.
     */
    public static SvcDeclineDialog newInstance(ReqNoticeVw notice, BasicPairIntInt decision) {
        SvcDeclineDialog frag = new SvcDeclineDialog();
        frag.notice = notice;
        frag.decision = decision;
        return frag;
    }

    /**
     * Posts the decline and reports the outcome through the listener. On success the decrypted
     * reply is the server's SvcDecline as JSON.
     */
    private class DeclineTask implements Runnable {
        private SvcDecline decline;
        private NotifListenerWithHandler listener;
        private ToastHandler callback;

        /**
         * listener is this dialog, and callback is the ToastHandler that confirmDecline creates on
         * the UI thread.
         */
        DeclineTask(SvcDecline decline, NotifListenerWithHandler listener, ToastHandler callback) {
            this.decline = decline;
            this.listener = listener;
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                // The decline travels as JSON inside a request built with the server's public key;
                // the reply is decrypted with the user's private key.
                SecMsgReq req = secMsgCrypto.buildRequest(0, session.getServerPublicKey(), gson.toJson(decline), activeCode);
                String json = transport.postJson(Endpoints.SVC_DECLINE_ADD, gson.toJson(req));
                SecMsgResp resp = gson.fromJson(json, SecMsgResp.class);
                // A null reply and any status other than VALID both count as failure.
                if (resp != null && Codes.RequestStatus.fromCode(resp.getStatus()) == Codes.RequestStatus.VALID) {
                    String dec = secMsgCrypto.decryptResponse(session.getPrivateKey(), resp);
                    // On success, val carries the decrypted JSON; on failure, val carries the
                    // message text instead.
                    listener.onNotifUpdateWithHandler(callback, Codes.SyncOperation.SVC_DECLINE_ADD, "SvcDecline", dec,
                            Codes.RequestStatus.SUCCESS, "Request declined");
                } else {
                    listener.onNotifUpdateWithHandler(callback, Codes.SyncOperation.SVC_DECLINE_ADD, "SvcDecline",
                            "Request could not be declined", Codes.RequestStatus.FAIL, "Request could not be declined");
                }
            } catch (RuntimeException rx) {
                // A runtime error while building, posting or decrypting leads to the same failure
                // report as a rejected reply.
                Log.i("SwiftApp", TAG + ".run()--->RNX<" + rx.getMessage() + ">");
                listener.onNotifUpdateWithHandler(callback, Codes.SyncOperation.SVC_DECLINE_ADD, "SvcDecline",
                        "Request could not be declined", Codes.RequestStatus.FAIL, "Request could not be declined");
            }
        }
    }

    /**
     * Copies the request, requester and notice ids from the notice, names the signed-in user as
     * the servicer, and stamps the current time with status DECLINE.
     */
    private SvcDecline buildDecline() {
        SvcDecline decline = new SvcDecline();
        decline.setSvcReqId(notice.getSvcReqId());
        decline.setReqUserId(notice.getReqUserId());
        decline.setSvcUserId(session.getUserId());
        decline.setReqNoticeId(notice.getReqNoticeId());
        decline.setStatus(Codes.RequestStatus.DECLINE.getCode());
        decline.setCrtDt(new Date());
        return decline;
    }

    /**
     * Sets Status to DECLINE on the local notice row with the matching id and returns the number
     * of rows updated, which is 0 when no row matches.
     */
    private int updateStatus(SvcDecline decline) {
        ContentValues cv = new ContentValues();
        cv.put("Status", Codes.RequestStatus.DECLINE.getCode());
        // The id comes from the decline passed in, which onNotifUpdateWithHandler parses from the
        // server's reply.
        String[] args = { Long.toString(decline.getReqNoticeId()) };
        return resolver.update(SwiftProviderContract.ReqNotice2.updUri, cv, "ReqNoticeId = ?", args);
    }

    /**
     * Cancel button. It sets the decision back to 1, which enables the notice buttons again, and
     * makes no server call.
     */
    private void cancelDecline() {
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
     * Reports the decision unchanged, so the notice buttons stay off while the decline is posted.
     */
    private void confirmDecline() {
        Bundle result = new Bundle();
        result.putString("ActSrc_Key", NoticeListFragment.class.getSimpleName());
        result.putString("VwState_Key", gson.toJson(decision));
        listener.onNotify(result);

        // buildDecline runs here on the UI thread, so the notice is read before the worker starts;
        // the ToastHandler is created here as well.
        new Thread(new DeclineTask(buildDecline(), this, new ToastHandler(activity))).start();
    }

    /**
     * DeclineTask calls this on its worker thread. The success branch, including updateStatus and
     * dismiss, runs on that thread, while the failure branch moves to the UI thread.
     */
    @Override
    public void onNotifUpdateWithHandler(Handler callback, Codes.SyncOperation op, String key, String val,
                                         Codes.RequestStatus retVal, String msg) {
        if (retVal == Codes.RequestStatus.SUCCESS) {
            try {
                // A parse or provider error falls to the catch below, which logs it and skips both
                // the message and dismiss.
                updateStatus(gson.fromJson(val, SvcDecline.class));

                // Message.obtain targets the given handler; Desc_Key carries the text, which is
                // "Request declined" here.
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
            final String text = msg;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The decision goes back to 1 as on Cancel; the dialog is already closed.
                    cancelDecline();
                    // The message dialog is shown through the activity's fragment manager, tagged
                    // with its class name.
                    MessageDialog.newInstance(Codes.ActionType.ADD, text)
                            .show(activity.getFragmentManager(), MessageDialog.class.getSimpleName());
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
        View v = inflater.inflate(R.layout.svc_decline_dlg, container, false);

        // The resource type code picks the icon and, together with the two category codes, the
        // category name.
        Codes.ServiceCategory cat = Codes.ServiceCategory.fromCode(notice.getRsrcType());
        ((ImageView) v.findViewById(R.id.svcDeclineDlgRsrcTypeImg)).setImageDrawable(resourceHelper.getIcon(cat));
        ((TextView) v.findViewById(R.id.svcDeclineDlgSubCatTv)).setText(resourceHelper.getCategoryName(cat, notice.getCat1(), notice.getCat2()));
        ((TextView) v.findViewById(R.id.svcDeclineDlgRequesterTv)).setText(notice.getReqName());
        ((TextView) v.findViewById(R.id.svcDeclineDlgReqDtTv)).setText(
                SaUtil.formatDateTime(notice.getReqDt(), Codes.DateFormatPattern.E_MMM_DD_YYYY_TM));

        ((Button) v.findViewById(R.id.svcDeclineDlgCancelBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelDecline();
            }
        });
        ((Button) v.findViewById(R.id.svcDeclineDlgOkBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The worker thread keeps running after the dialog closes and reports back here.
                confirmDecline();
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
        saveDlg.putString("VwState_Key", gson.toJson(decision));
    }
}
