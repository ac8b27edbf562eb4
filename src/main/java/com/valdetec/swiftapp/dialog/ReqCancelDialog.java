/*
 * Lets the user cancel a service request, plus any ticked related requests, with a reason and two
 * flags. newInstance supplies the display arguments, the primary record, a list of related records
 * and a view-state pair. The confirm button runs confirmRequest, which notifies the activity and
 * posts the merged list from a CancelTask worker thread. The worker calls
 * onNotifUpdateWithHandler, which marks the returned records cancelled in the content provider and
 * messages the handler, or shows a MessageDialog on failure. This state is saved as bundle entries
 * and JSON and restored in onCreate.
 */
package com.valdetec.swiftapp.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdetec.lib.model.BasicPairIntInt;
import com.valdetec.lib.model.ReqCancel;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;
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
import com.valdetec.swiftapp.svcreq.SvcReqMgtFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReqCancelDialog extends DialogFragment implements NotifListenerWithHandler {
    /**
     * Holds the simple class name for log lines; it is static, so each constructor call sets it.
     */
    private static String TAG;

    public ReqCancelDialog() {
        TAG = getClass().getSimpleName();
    }
    private View rootView;
    private EditText notesField;
    private ScrollView scrollView;
    /**
     * Kept so that onDismiss can remove the same listener that onCreateView added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private Activity activity;
    private UiCallback listener;
    private static ServiceResources resourceHelper = ServiceResources.getInstance();
    private Bundle args;
    /**
     * The primary record; buildCancel writes the user's choices into this same object before it is
     * sent.
     */
    private ReqCancel cancel;
    private List<ReqCancel> relatedReqs;
    /**
     * View-state pair sent back to the activity as JSON under VwState_Key; cancelRequest sets its
     * value to 1 first, while confirmRequest sends it unchanged.
     */
    private BasicPairIntInt viewState;
    private CheckBox noLongerReqCb;
    private CheckBox invalidReqDtCb = null;
    private static Codes.RequestStatus successStatus = Codes.RequestStatus.SUCCESS;
    private static Codes.RequestStatus validStatus = Codes.RequestStatus.VALID;
    private static Codes.RequestStatus failStatus = Codes.RequestStatus.FAIL;
    private static Gson gson = SaUtil.createGson();
    private static int activeCode = Codes.RequestStatus.ACTIVE.getCode();
    private static CryptoHelper secMsgCrypto = CryptoHelper.getInstance();
    /**
     * Supplies the server public key and the private key that CancelTask uses to encrypt and
     * decrypt.
     */
    private static UserService session = UserService.getInstance();
    private ServiceHttpClient transport = ServiceHttpClient.getInstance();
    private ContentResolver resolver;
    private boolean dismissed = false;
    /**
     * One fixed checkbox per related request: index i of relatedReqs is shown and read through
     * relatedCbi, so only the first seven can be offered or chosen.
     */
    private CheckBox relatedCb0;
    private CheckBox relatedCb1;
    private CheckBox relatedCb2;
    private CheckBox relatedCb3;
    private CheckBox relatedCb4;
    private CheckBox relatedCb5;
    private CheckBox relatedCb6;

    /**
     * Marks one record cancelled in two provider tables, matching on its SvcReqId. SvcReq2 gets
     * the CANCELLED status, and SvcReqStatus2 gets the same status plus ModDt, formatted from the
     * record's creation date with DT_TM_FMT.
     */
    private Uri updateStatus(ReqCancel c) {
        ContentValues cv1 = new ContentValues();
        cv1.put("Status", Codes.RequestStatus.CANCELLED.getCode());
        String[] args1 = { Long.toString(c.getSvcReqId()) };
        resolver.update(SwiftProviderContract.SvcReq2.updUri,
                cv1, "SvcReqId = ?", args1);

        ContentValues cv2 = new ContentValues();
        cv2.put("Status", Codes.RequestStatus.CANCELLED.getCode());
        cv2.put("ModDt", SaUtil.formatDateTime(c.getCrtDt(), Codes.DateFormatPattern.DT_TM_FMT));
        String[] args2 = { Long.toString(c.getSvcReqId()) };
        resolver.update(SwiftProviderContract.SvcReqStatus2.updUri, cv2,
                "SvcReqId = ?", args2);
        return null;
    }

    /**
     * The fields are set directly on the fragment, so after recreation they come only from the
     * bundle written in onSaveInstanceState.
     */
    public static ReqCancelDialog newInstance(Bundle args, ReqCancel c, List<ReqCancel> r, BasicPairIntInt vw) {
        ReqCancelDialog frag = new ReqCancelDialog();
        frag.args = args;
        frag.cancel = c;
        frag.relatedReqs = r;
        frag.viewState = vw;
        return frag;
    }

    /**
     * Runs off the UI thread. It encrypts the cancel list as JSON, posts it, and reports the
     * outcome through the listener. A RuntimeException is logged and reported to the listener as a
     * failure.
     */
    private class CancelTask implements Runnable {
        private List<ReqCancel> cancels;

        private ToastHandler callback;
        /**
         * The result target; confirmRequest passes the dialog itself, so this shadows the outer
         * UiCallback listener and is a different object.
         */
        private NotifListenerWithHandler listener;

        CancelTask(List<ReqCancel> cancels, NotifListenerWithHandler listener, ToastHandler callback) {
            this.cancels = cancels;
            this.listener = listener;
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                // Serialises the cancel list to JSON and hands it to buildRequest together with
                // the server public key and the ACTIVE status code.
                SecMsgReq req = secMsgCrypto.buildRequest(0, session.getServerPublicKey(), gson.toJson(cancels),
                        activeCode);
                // Posts to REQ_CANCEL_ADD; the reply body is then read as a SecMsgResp.
                String json = transport.postJson(Endpoints.REQ_CANCEL_ADD, gson.toJson(req));
                SecMsgResp resp = gson.fromJson(json, SecMsgResp.class);
                // Only a parsed response whose status maps to VALID counts as success; a null body
                // or any other status reports the fail message.
                if (resp == null || Codes.RequestStatus.fromCode(resp.getStatus()) != validStatus) {
                    // error response
                    listener.onNotifUpdateWithHandler(callback, Codes.SyncOperation.SVC_REQ_CANCEL_ADD,
                            "ReqCancel", activity.getString(R.string.msgRequestCancelAddFail), failStatus,
                            activity.getString(R.string.msgRequestCancelAddFail));

                } else {
                    // The payload is decrypted with the session's private key and passed on as the
                    // value string, which onNotifUpdateWithHandler parses as a ReqCancel list.
                    String dec = secMsgCrypto.decryptResponse(session.getPrivateKey(),
                            resp);
                    // decrypted data is the list of cancelled records
                    listener.onNotifUpdateWithHandler(callback, Codes.SyncOperation.SVC_REQ_CANCEL_ADD,
                            "ReqCancel", dec, successStatus,
                            activity.getString(R.string.msgRequestCancelAddSuccess));
                }
            } catch (RuntimeException rx) {
                // Exceptions report the same fail message as an error response, so the caller sees
                // one failure outcome for both cases.
                Log.i("SwiftApp", TAG + ".run()--->RNX<" + rx.getMessage() + ">");
                listener.onNotifUpdateWithHandler(callback, Codes.SyncOperation.SVC_REQ_CANCEL_ADD,
                        "ReqCancel", activity.getString(R.string.msgRequestCancelAddFail), failStatus,
                        activity.getString(R.string.msgRequestCancelAddFail));
            }
        }
    }

    /**
     * Backs out without cancelling: sets the view-state value to 1, tells the activity through
     * UiCallback with SvcReqMgtFragment as the source, and closes the dialog.
     */
    private void cancelRequest() {
        Bundle result = new Bundle();
        result.putString("ActSrc_Key", SvcReqMgtFragment.class.getSimpleName());
        viewState.setVal(1);
        result.putString("VwState_Key", gson.toJson(viewState));
        listener.onNotify(result);
        dismiss();
    }

    /**
     * Copies the form into the primary record: each checkbox becomes 1 or 0, the notes text
     * becomes the reason, and the creation date is set to now.
     */
    private ReqCancel buildCancel() {
        cancel.setNoLongerReq(noLongerReqCb.isChecked() ? 1 : 0);
        cancel.setInvalidReqDt(invalidReqDtCb.isChecked() ? 1: 0);
        cancel.setReason(notesField.getText().toString());
        cancel.setCrtDt(new Date());
        return cancel;
    }

    /**
     * The activity is notified before the network call starts, with the view state left unchanged.
     */
    private void confirmRequest() {
        Bundle result = new Bundle();
        result.putString("ActSrc_Key", SvcReqMgtFragment.class.getSimpleName());
        result.putString("VwState_Key", gson.toJson(viewState));
        listener.onNotify(result);

        List<ReqCancel> reqs = new ArrayList<>();
        // Collects the related records whose checkbox is ticked; for example, with three related
        // records and boxes 0 and 2 ticked, reqs becomes [r0, r2].
        for (int i = 0, n = relatedReqs.size(); i < n; i++) {
            if (i == 0) {
                if (relatedCb0.isChecked()) reqs.add(relatedReqs.get(i));

            }
            if (i == 1) {
                if (relatedCb1.isChecked()) reqs.add(relatedReqs.get(i));
            }
            if (i == 2) {
                if (relatedCb2.isChecked()) reqs.add(relatedReqs.get(i));
            }
            if (i == 3) {
                if (relatedCb3.isChecked()) reqs.add(relatedReqs.get(i));
            }
            if (i == 4) {
                if (relatedCb4.isChecked()) reqs.add(relatedReqs.get(i));
            }
            if (i == 5) {
                if (relatedCb5.isChecked()) reqs.add(relatedReqs.get(i));
            }
            if (i == 6) {
                if (relatedCb6.isChecked()) reqs.add(relatedReqs.get(i));
            }
        }
        // Each chosen related record takes the primary's reason and flags, and the primary goes
        // last, so the example above sends [r0, r2, primary].
        ReqCancel primary = buildCancel();
        for (ReqCancel rc : reqs) {
            rc.setReason(primary.getReason());
            rc.setInvalidReqDt(primary.getInvalidReqDt());
            rc.setNoLongerReq(primary.getNoLongerReq());
        }
        reqs.add(primary);
        // The ToastHandler is built from the activity here and given to the worker, which hands it
        // back through onNotifUpdateWithHandler.
        new Thread(new CancelTask(reqs, this, new ToastHandler(activity))).start();
    }

    /**
     * Called from CancelTask.run on the worker thread. On SUCCESS, val is the decrypted JSON list
     * of cancelled records, and each record is marked cancelled through updateStatus. A Message
     * carrying msg under Desc_Key then goes to the handler and the dialog closes. Any other status
     * shows msg in a MessageDialog.
     */
    @Override
    public void onNotifUpdateWithHandler(Handler callback, Codes.SyncOperation op, String key, String val,
                                                Codes.RequestStatus retVal, String msg) {
        if (retVal == Codes.RequestStatus.SUCCESS) {
            // set status field to indicate record is cancelled
            try {
                List<ReqCancel> cancels = gson.fromJson(val, new TypeToken<List<ReqCancel>>(){}.getType());
                for (ReqCancel c : cancels) {
                    updateStatus(c);
                }

                // Message.obtain(callback) binds the message to that handler, so sendToTarget
                // delivers it there.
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
            // The failure text arrives as msg and is shown with action type ADD.
            MessageDialog.newInstance(Codes.ActionType.ADD, msg)
                    .show(activity.getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity, its content resolver and the UiCallback cast are set only when the context
        // is an Activity.
        if (context instanceof Activity) {
            activity = (Activity) context;
            resolver = activity.getContentResolver();
            try {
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

        // Rebuilds every field that onCreateView needs from the values and JSON written by
        // onSaveInstanceState.
        if (savedInstance != null) {
            dismissed = savedInstance.getBoolean("Dismiss_Key");
            args = new Bundle();
            args.putInt("RsrcType_Key", savedInstance.getInt("RsrcType_Key"));
            args.putInt("Cat1_Key", savedInstance.getInt("Cat1_Key"));
            args.putInt("Cat2_Key", savedInstance.getInt("Cat2_Key"));
            args.putString("ReqDt_Key", savedInstance.getString("ReqDt_Key"));
            cancel = gson.fromJson(savedInstance.getString("Content_Key"), ReqCancel.class);
            relatedReqs = gson.fromJson(savedInstance.getString("SvcReqRel_Key"), new TypeToken<List<ReqCancel>>(){}.getType());
            viewState = gson.fromJson(savedInstance.getString("VwState_Key"), BasicPairIntInt.class);
        }
        // A dialog that was dismissed before recreation is closed straight away instead of being
        // shown again.
        if (dismissed) dismiss();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        Dialog dlg = getDialog();
        dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the window do not close this dialog.
        dlg.setCanceledOnTouchOutside(false);
        rootView = inflater.inflate(R.layout.req_cancel_dlg, container, false);
        scrollView = (ScrollView) rootView.findViewById(R.id.reqCancelDlgSv);
        scrollView.setEnabled(false);
        int typeCode = args.getInt("RsrcType_Key");
        int cat1Code = args.getInt("Cat1_Key");
        int cat2Code = args.getInt("Cat2_Key");
        // The resource type code selects the icon and the type name; together with the two
        // category codes it also selects the subcategory text.
        Codes.ServiceCategory cat = Codes.ServiceCategory.fromCode(typeCode);
        ((ImageView) rootView.findViewById(R.id.cancelReqDlgRsrcTypeImg)).setImageDrawable(resourceHelper.getIcon(Codes.ServiceCategory.fromCode(typeCode)));
        ((TextView) rootView.findViewById(R.id.cancelReqDlgRsrcTypeTv)).setText(Codes.ServiceCategory.nameFromCode(typeCode));
        ((TextView) rootView.findViewById(R.id.cancelReqDlgSubCatTv)).setText(String.format(activity.getString(R.string.valDashStr),
                resourceHelper.getCategoryName(cat, cat1Code, cat2Code)));

        relatedCb0 = (CheckBox) rootView.findViewById(R.id.reqCancelDlgRpt0Cb);
        relatedCb1 = (CheckBox) rootView.findViewById(R.id.reqCancelDlgRpt1Cb);
        relatedCb2 = (CheckBox) rootView.findViewById(R.id.reqCancelDlgRpt2Cb);
        relatedCb3 = (CheckBox) rootView.findViewById(R.id.reqCancelDlgRpt3Cb);
        relatedCb4 = (CheckBox) rootView.findViewById(R.id.reqCancelDlgRpt4Cb);
        relatedCb5 = (CheckBox) rootView.findViewById(R.id.reqCancelDlgRpt5Cb);
        relatedCb6 = (CheckBox) rootView.findViewById(R.id.reqCancelDlgRpt6Cb);

        // When there are related records, the title switches to the confirmation text and the
        // related section is shown. Each used slot shows the record's refId and starts unchecked
        // every time the view is built.
        if (relatedReqs.size() > 0) {
            ((TextView) rootView.findViewById(R.id.reqCancelDlgTitleTv)).setText(getString(R.string.titleConfirmRequestCancellations));
            LinearLayout lRelated = (LinearLayout) rootView.findViewById(R.id.reqCancelDlgRelReqCancelLl);
            for (int i = 0, n = relatedReqs.size(); i < n; i++) {
                ReqCancel r = relatedReqs.get(i);
                if (i == 0) {
                    relatedCb0.setVisibility(View.VISIBLE);
                    relatedCb0.setText(r.getRefId());
                    relatedCb0.setChecked(false);
                }
                if (i == 1) {
                    relatedCb1.setVisibility(View.VISIBLE);
                    relatedCb1.setText(r.getRefId());
                    relatedCb1.setChecked(false);
                }
                if (i == 2) {
                    relatedCb2.setVisibility(View.VISIBLE);
                    relatedCb2.setText(r.getRefId());
                    relatedCb2.setChecked(false);
                }
                if (i == 3) {
                    relatedCb3.setVisibility(View.VISIBLE);
                    relatedCb3.setText(r.getRefId());
                    relatedCb3.setChecked(false);
                }
                if (i == 4) {
                    relatedCb4.setVisibility(View.VISIBLE);
                    relatedCb4.setText(r.getRefId());
                    relatedCb4.setChecked(false);
                }
                if (i == 5) {
                    relatedCb5.setVisibility(View.VISIBLE);
                    relatedCb5.setText(r.getRefId());
                    relatedCb5.setChecked(false);
                }
                if (i == 6) {
                    relatedCb6.setVisibility(View.VISIBLE);
                    relatedCb6.setText(r.getRefId());
                    relatedCb6.setChecked(false);
                }
            }
            lRelated.setVisibility(View.VISIBLE);
        }
        ((TextView) rootView.findViewById(R.id.cancelReqDlgReqDtTv)).setText(args.getString("ReqDt_Key"));

        notesField = (EditText) rootView.findViewById(R.id.cancelReqDlgNotesEt);

        noLongerReqCb = (CheckBox) rootView.findViewById(R.id.cancelReqDlgNoLongerReqCb);
        invalidReqDtCb = (CheckBox) rootView.findViewById(R.id.cancelReqDlgInvalidReqDtCb);
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size =new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // Scrolls to the bottom when the window's visible frame is more than 80 pixels shorter
        // than the root view; for example, root height 1920 and a visible frame from 0 to 1100
        // gives 820, so it scrolls.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - (r.bottom - r.top);

                if (keypadHeight > 80) {
                    // keyboard is opened
                    scrollView.post(new Runnable() {
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                }

            }
        };

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        notesField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

            }
        });
        ((Button) rootView.findViewById(R.id.cancelReqDlgCancelBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelRequest();
            }
        });
        ((Button) rootView.findViewById(R.id.cancelReqDlgConfirmBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes right after the worker starts; the result arrives later
                // through onNotifUpdateWithHandler.
                confirmRequest();
                dismiss();
            }
        });
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Removes the layout listener added in onCreateView so that it no longer fires for this
        // view tree.
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        dismissed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle saveDlg) {
        super.onSaveInstanceState(saveDlg);

        // Records are saved as JSON and display values under the same keys that onCreate reads
        // back.
        saveDlg.putBoolean("Dismiss_Key", dismissed);
        saveDlg.putString("Content_Key", gson.toJson(cancel));
        saveDlg.putString("SvcReqRel_Key", gson.toJson(relatedReqs));
        saveDlg.putInt("RsrcType_Key", args.getInt("RsrcType_Key"));
        saveDlg.putString("ReqDt_Key", args.getString("ReqDt_Key"));
        saveDlg.putInt("Cat1_Key", args.getInt("Cat1_Key"));
        saveDlg.putInt("Cat2_Key", args.getInt("Cat2_Key"));
        saveDlg.putString("VwState_Key", gson.toJson(viewState));
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
