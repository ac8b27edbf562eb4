/*
 * Collects a support request (category, reference and description) and sends it to the server on a
 * background thread. The submit button calls submitSupport, which fills a HelpSupport from the
 * signed-in user and the form. It then starts SupportSubmitTask and closes the dialog. The task
 * encrypts the JSON payload with CryptoHelper, posts it to the help-support endpoint, decrypts a
 * valid reply and reports through onNotifUpdateWithHandler. On success that method sends the text
 * to a ToastHandler; otherwise it shows a MessageDialog. The dialog keeps no form data across
 * recreation.
 */
package com.valdetec.swiftapp.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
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
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.valdetec.lib.model.HelpSupport;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;
import com.valdetec.lib.util.AppConfig;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.adapter.BasicSpinnerAdapter;
import com.valdetec.swiftapp.handlers.NotifListenerWithHandler;
import com.valdetec.swiftapp.handlers.ToastHandler;
import com.valdetec.swiftapp.service.UserService;

public class SupportDialog extends DialogFragment implements NotifListenerWithHandler {
    /**
     * Static and set by the constructor; read in log lines from both the callback and the
     * background task.
     */
    private static String className;

    /**
     * Static helpers and status values are shared by every instance and read from the worker
     * thread.
     */
    private static Gson gson = SaUtil.createGson();
    private static UserService accountService = UserService.getInstance();
    private static CryptoHelper apiHelper = CryptoHelper.getInstance();
    private static Codes.RequestStatus successStatus = Codes.RequestStatus.SUCCESS;
    private static Codes.RequestStatus failStatus = Codes.RequestStatus.FAIL;
    private static Codes.RequestStatus validStatus = Codes.RequestStatus.VALID;
    /**
     * Status code passed to buildRequest with every encrypted request.
     */
    private static int activeStatusCode = Codes.RequestStatus.ACTIVE.getCode();

    /**
     * Set in onAttach and used for the spinner adapter, the ToastHandler, string lookups and the
     * fragment manager, including from the worker thread.
     */
    private Activity activity;
    private View rootView;
    private Spinner issueTypeSpinner;
    private EditText issueRefField;
    private EditText issueDescField;

    private ServiceHttpClient network = ServiceHttpClient.getInstance();

    private boolean dismissed = false;

    public SupportDialog() {
        className = this.getClass().getSimpleName();
    }

    public static SupportDialog newInstance() {
        return new SupportDialog();
    }

    /**
     * Needs rootView to be inflated first; the spinner and submitSupport both use
     * AppConfig.getComplaintCategories(), so the selected item id maps back into the same list.
     */
    private void bindViews() {
        issueTypeSpinner = rootView.findViewById(R.id.supportDlgIssueTypeSpn);
        issueTypeSpinner.setAdapter(new BasicSpinnerAdapter(activity, AppConfig.getComplaintCategories()));
        issueRefField = rootView.findViewById(R.id.supportDlgIssueRefEt);
        issueDescField = rootView.findViewById(R.id.supportDlgIssueDescEt);
    }

    private void submitSupport() {
        final HelpSupport support = new HelpSupport();
        support.setCustId(accountService.getUserId());
        support.setCustName(accountService.getDisplayName());
        support.setPhoneNbr(accountService.getPhoneNumber());
        // The selected item id is used as a list index, so adapter ids must equal positions in the
        // category list.
        support.setIssueType(AppConfig.getComplaintCategories()
                .get((int) issueTypeSpinner.getSelectedItemId()).getName());
        support.setIssueRef(issueRefField.getText().toString());
        final String issueDesc = issueDescField.getText().toString();
        // An empty description or the unchanged hint text returns early, so nothing is sent and
        // the dialog stays open.
        if (!(issueDesc.isEmpty() || issueDesc.equals(getString(R.string.valHelpDescHint)))) {
            support.setIssueDesc(issueDescField.getText().toString());
        } else {
            return;
        }

        // The task reports back to this fragment and posts success text through a handler tied to
        // the activity.
        new Thread(new SupportSubmitTask(
                support, Codes.ActionType.ADD, this, new ToastHandler(activity))).start();

        // The dialog closes as soon as the task starts, so the result always arrives after
        // dismissal.
        dismiss();
    }

    @Override
    public void onNotifUpdateWithHandler(Handler hndl, Codes.SyncOperation operation,
                                         String entity, String response,
                                         Codes.RequestStatus status, String textMsg) {
        // Runs on the worker thread; on success the text goes under "Desc_Key" in a Message to the
        // given handler, which shows it. A RuntimeException here, such as from dismiss, is only
        // logged.
        if (status == Codes.RequestStatus.SUCCESS) {
            try {
                dismiss();
                final Message msg = Message.obtain(hndl);
                final Bundle data = new Bundle();
                data.putString("Desc_Key", textMsg);
                msg.setData(data);
                msg.sendToTarget();
            } catch (RuntimeException rnx) {
                Log.i("SwiftApp", className + ".run()--->RNX<" + rnx.getMessage() + ">");
            }
        } else {
            // Any non-success status shows the message text in a MessageDialog through the
            // activity's fragment manager.
            MessageDialog.newInstance(Codes.ActionType.ADD, textMsg).show(activity.getFragmentManager(),
                    MessageDialog.class.getSimpleName());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each creation starts undismissed; the saved "Dismiss_Key" value is not read back.
        dismissed = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Dialog dialog = getDialog();
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Touches outside do not close the dialog, so typed text is not lost to a stray tap.
        dialog.setCanceledOnTouchOutside(false);

        rootView = inflater.inflate(R.layout.support_dlg, container, false);
        bindViews();

        (rootView.findViewById(R.id.supportDlgCancelBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        (rootView.findViewById(R.id.supportDlgSubmitBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSupport();
            }
        });

        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        dismissed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("Dismiss_Key", dismissed);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Submits a job in background thread
     */
    private class SupportSubmitTask implements Runnable {
        /**
         * Everything the task needs is captured at construction; only activity and the static
         * helpers are read from the outer class.
         */
        private HelpSupport support;
        private Codes.ActionType action;
        private NotifListenerWithHandler callback;
        private ToastHandler context;

        SupportSubmitTask(HelpSupport support, Codes.ActionType action,
                          NotifListenerWithHandler callback, ToastHandler context) {
            this.support = support;
            this.action = action;
            this.callback = callback;
            this.context = context;
        }

        @Override
        public void run() {
            try {
                SecMsgReq cryptoReq;
                String cipherResp;
                String plainResp;
                SecMsgResp cryptoResp;

                // Only ADD sends a request; any other action ends without calling the callback.
                switch (action) {
                    case ADD:
                        // The support record is serialised to JSON, then wrapped and encrypted
                        // with the server's public key and the active status code.
                        cryptoReq = apiHelper.buildRequest(
                                0, accountService.getServerPublicKey(),
                                gson.toJson(support), activeStatusCode);
                        cipherResp = network.postJson(Endpoints.ADD_HELP_SUPPORT, gson.toJson(cryptoReq));
                        cryptoResp = gson.fromJson(cipherResp, SecMsgResp.class);
                        // A null parse result, such as from an empty body, or any status other
                        // than VALID is reported as a failure with the failure text as both
                        // response and message.
                        if (cryptoResp != null && Codes.RequestStatus.fromCode(cryptoResp.getStatus()) == validStatus) {
                            // Only a VALID reply is decrypted, using the user's private key, and
                            // its plain text is passed on as the response.
                            plainResp = apiHelper.decryptResponse(accountService.getPrivateKey(), cryptoResp);

                            callback.onNotifUpdateWithHandler(context,
                                    Codes.SyncOperation.HELP_SUPPORT_ADD, "HelpSupport",
                                    plainResp, successStatus,
                                    activity.getString(R.string.msgHelpSupportAddSuccess));
                        } else {
                            callback.onNotifUpdateWithHandler(context,
                                    Codes.SyncOperation.HELP_SUPPORT_ADD, "HelpSupport",
                                    activity.getString(R.string.msgHelpSupportAddFail), failStatus,
                                    activity.getString(R.string.msgHelpSupportAddFail));
                        }

                        break;
                    default:
                        break;
                }

            } catch (RuntimeException rnx) {
                // Network, parsing or decryption errors are logged and reported as a failure.
                Log.i("SwiftApp", className + ".run()--->RNX<" + rnx.getMessage() + ">");
                callback.onNotifUpdateWithHandler(context,
                        Codes.SyncOperation.HELP_SUPPORT_ADD, "HelpSupport",
                        activity.getString(R.string.msgHelpSupportAddFail), failStatus,
                        activity.getString(R.string.msgHelpSupportAddFail));
            }
        }
    }
}
