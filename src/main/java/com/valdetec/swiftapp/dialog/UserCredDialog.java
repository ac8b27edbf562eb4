/*
 * Shows a dialog where the user adds or edits one credential entry, with add or update chosen by
 * the action code in the arguments bundle. On save, the form is read into a UserCred and checked
 * by the validator. A background thread then encrypts it for the server's public key and posts it
 * to the add or update endpoint. A valid reply is decrypted with the session private key and
 * handed to onNotifUpdateWithHandler, which writes the returned record to the content provider and
 * posts to a main-thread handler that shows a toast. The arguments and the dismissed flag go into
 * saved state, so a recreated fragment restores them in onCreate before onCreateView reads them.
 */
package com.valdetec.swiftapp.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;
import com.valdetec.lib.model.UserCred;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.adapter.BasicSpinnerAdapter;
import com.valdetec.swiftapp.anim.ContentMapper;
import com.valdetec.swiftapp.anim.LocationQueries;
import com.valdetec.swiftapp.handlers.NotifListenerWithHandler;
import com.valdetec.swiftapp.service.UserService;

import java.util.Date;

public class UserCredDialog extends DialogFragment implements NotifListenerWithHandler  {

    // util
    private static final Gson gson = SaUtil.createGson();
    /**
     * Process-wide singletons shared by every instance of the dialog and by its worker thread;
     * statusActive is the integer code passed into each encrypted request.
     */
    private static final UserService sessionManager = UserService.getInstance();
    private static final CryptoHelper secureHelper = CryptoHelper.getInstance();
    private static final ContentMapper credMapper = ContentMapper.getInstance();
    private static final Codes.RequestStatus statusSuccess = Codes.RequestStatus.SUCCESS;
    private static final Codes.RequestStatus statusFail = Codes.RequestStatus.FAIL;
    private static final Codes.RequestStatus statusValid = Codes.RequestStatus.VALID;
    private static final int statusActive = Codes.RequestStatus.ACTIVE.getCode();

    // activity
    private Activity activity;

    // api access
    private ContentResolver contentResolver;
    private ServiceHttpClient apiClient = ServiceHttpClient.getInstance();

    // arguments and dismiss state
    private Bundle arguments;
    /**
     * Set by onDismiss and carried through saved state, so a fragment recreated after it was
     * dismissed closes again at once in onCreate.
     */
    private boolean dismissed = false;

    // action type
    private Codes.ActionType actionType;

    // class name
    private static String className;

    // layout linear layouts
    private LinearLayout levelLayout;
    private LinearLayout certLayout;

    // dropdown options
    private Spinner levelSpinner;
    private Spinner typeSpinner;

    // entry fields
    private EditText certEdit;
    private EditText descEdit;
    private CheckBox statusCheck;

    // other
    private LocationQueries credValidator;
    /**
     * Record parsed from the Content_Key JSON; null means a new entry, otherwise its id is copied
     * into the update request.
     */
    private UserCred existingCred;

    /**
     * Writes the static className used as a prefix in log lines; every instance writes the same
     * simple name.
     */
    public UserCredDialog() {
        className = getClass().getSimpleName();
    }

    /**
     * The bundle is kept in a field rather than passed to setArguments. It reaches a recreated
     * fragment only through onSaveInstanceState, which copies Title_Key, Content_Key (credential
     * JSON) and ActType_Key.
     */
    public static UserCredDialog newInstance(Bundle arguments){

        UserCredDialog dialog = new UserCredDialog();
        dialog.arguments = arguments;

        return dialog;
    }

    /**
     * Spinner positions come straight from the stored codes. The level is restored only for type
     * 0, the type whose selection shows the level row. Any positive status checks the box.
     */
    private void fillForm(UserCred cred) {

        typeSpinner.setSelection(cred.getCredType());

        if (cred.getCredType() == 0) {

            levelSpinner.setSelection(cred.getLvl());
        }

        certEdit.setText(cred.getCert());
        descEdit.setText(cred.getDesc());
        statusCheck.setChecked(cred.getStatus() > 0);
    }

    /**
     * The whole record is turned into column values by credMapper and inserted through the
     * provider's insert URI.
     */
    private Uri insertCred(UserCred cred) {

        return contentResolver.insert(SwiftProviderContract.UserCred2.insUri, credMapper.userCredToValues(cred));
    }

    /**
     * Writes only the editable columns plus the modification timestamp, and returns the number of
     * rows the provider reports as changed.
     */
    private int updateCred(UserCred cred) {

        ContentValues values = new ContentValues();

        values.put("CredType", cred.getCredType());
        values.put("CredLvl", cred.getLvl());
        values.put("Cert", cred.getCert());
        values.put("Description", cred.getDesc());
        values.put("Status", cred.getStatus());
        values.put("ModDt", SaUtil.formatTimestamp(cred.getModDt()));

        // The row is matched by id as a bound argument; for example, credId 42 becomes the single
        // argument "42" for "UserCredId = ?".
        String[] whereArgs = { Long.toString(cred.getCredId())};

        return contentResolver.update(SwiftProviderContract.UserCred2.updUri, values, "UserCredId = ?", whereArgs);
    }

    /**
     * Returns null when Content_Key is absent, because Gson yields null for null input. Malformed
     * JSON throws a RuntimeException, which is logged, and null is returned, so the form opens
     * empty.
     */
    private UserCred loadCred() {

        UserCred cred = null;

        try {

            String json = arguments.getString("Content_Key");
            cred = gson.fromJson(json, UserCred.class);

        } catch (RuntimeException e) {

            Log.i("SwiftApp", className + ".procWsRs(String json)--->RNX<" + e.getMessage() + ">");
        }

        return cred;
    }

    /**
     * Builds a fresh record from the widgets. It is stamped with the session user id and the
     * current time as modification date, and the selected spinner item ids are used as the type
     * and level codes.
     */
    private void saveCred() {

        UserCred cred = new UserCred();

        cred.setUserId(sessionManager.getUserId());
        cred.setCredType((int) typeSpinner.getSelectedItemId());

        // Only type 0 carries an education level; any other type stores -1 so no stale level is
        // saved.
        if (typeSpinner.getSelectedItemId() == 0) {

            cred.setLvl((int) levelSpinner.getSelectedItemId());
        } else {

            cred.setLvl(-1);
        }

        cred.setCert(certEdit.getText().toString());
        cred.setDesc(descEdit.getText().toString());
        cred.setStatus(statusCheck.isChecked() ? 1 : 0);
        cred.setModDt(new Date());

        // The validator returns an empty string when the record passes; any other text is the
        // message shown in the failure alert, and the dialog stays open.
        String errMsg = credValidator.validateCredential(cred);

        if (errMsg.equals("")) {

            // An add leaves the id unset for the server to assign; an update reuses the id of the
            // record the dialog was opened with.
            if (actionType == Codes.ActionType.UPD) {

                cred.setCredId(existingCred.getCredId());
            }

            // encrypt update and send to server
            (new Thread(new CredSaveTask(cred, actionType, this, new ToastDismissHandler(activity, this)))).start();
            // The network work runs on its own thread. The dialog closes right away, and the
            // handler created here, on the UI thread, later shows the result toast.
            dismiss();

        } else {

            FailAlertDialog.newInstance(getString(R.string.titleFailedValidation), errMsg).show(activity.getFragmentManager(), FailAlertDialog.class.getSimpleName());
        }
    }

    /**
     * Called from CredSaveTask on its worker thread. On success the decrypted payload is parsed,
     * stored locally by operation (insert for add, update for edit), and a message carrying the
     * text is sent to the handler. Any other status shows the message in a MessageDialog.
     */
    @Override
    public void onNotifUpdateWithHandler(Handler handler, Codes.SyncOperation operation, String tableName, String payload, Codes.RequestStatus status, String message) {

        if (status == statusSuccess) {

            try {

                UserCred cred = gson.fromJson(payload, UserCred.class);

                switch (operation) {

                    case USER_CRED_ADD: insertCred(cred); break;
                    case USER_CRED_UPD: updateCred(cred); break;
                    default: break;
                }

                // toast will be displayed and dialog closed
                Message msg = Message.obtain(handler);

                // ToastDismissHandler reads the text under Desc_Key, so the key must match on both
                // sides.
                Bundle data = new Bundle();
                data.putString("Desc_Key", message);
                msg.setData(data);
                msg.sendToTarget();

            } catch (RuntimeException e) {

                Log.i("SwiftApp", className + ".run()--->RNX<" + e.getMessage() + ">");
                // The failed operation picks the update or add failure text for the message
                // dialog.
                String failMsg = activity.getString(operation == Codes.SyncOperation.USER_CRED_UPD ? R.string.msgCredUpdFail : R.string.msgCredAddFail);
                MessageDialog.newInstance(Codes.ActionType.ADD, failMsg).show(activity.getFragmentManager(), MessageDialog.class.getSimpleName());
            }

        } else {

            MessageDialog.newInstance(Codes.ActionType.ADD, message).show(activity.getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    /**
     * Static so it holds no hidden reference to the fragment. Built with the no-argument Handler
     * constructor on the UI thread, it runs handleMessage on that thread's looper. It shows the
     * Desc_Key text as a long toast and then dismisses the given dialog.
     */
    private static class ToastDismissHandler extends Handler {

        private Activity activity;
        private DialogFragment dialog;

        ToastDismissHandler(Activity activity, DialogFragment dialog) {

            this.activity = activity;
            this.dialog = dialog;
        }

        @Override
        public void handleMessage(Message msg) {

            Bundle data = msg.getData();
            Toast.makeText(activity, data.getString("Desc_Key"), Toast.LENGTH_LONG).show();
            dialog.dismiss();
        }
    }

    // cred save task
    private class CredSaveTask implements Runnable {

        /**
         * Everything the worker needs is passed in. The result goes back through the listener,
         * with the handler forwarded for the success toast.
         */
        private UserCred cred;
        private Codes.ActionType actionType;
        private NotifListenerWithHandler listener;
        private Handler handler;

        CredSaveTask(UserCred cred, Codes.ActionType actionType, NotifListenerWithHandler listener, Handler handler) {

            this.cred = cred;
            this.actionType = actionType;
            this.listener = listener;
            this.handler = handler;
        }

        /**
         * ADD and UPD follow the same steps and differ only in endpoint, sync operation and
         * message strings. The credential JSON is wrapped in an encrypted request for the server
         * key and posted. The reply is parsed as a SecMsgResp and decrypted only when its status
         * code maps to VALID.
         */
        @Override
        public void run() {

            try {

                switch(actionType) {

                    case ADD:

                        SecMsgReq addRq = secureHelper.buildRequest(0, sessionManager.getServerPublicKey(), gson.toJson(cred), statusActive);
                        String addRs = apiClient.postJson(Endpoints.USER_CRED_ADD, gson.toJson(addRq));
                        SecMsgResp secAddRs = gson.fromJson(addRs, SecMsgResp.class);

                        // A null parse result, as Gson gives for an empty reply, or any status
                        // other than VALID goes to the failure branch. That branch sends the
                        // failure text as both payload and message.
                        if (secAddRs != null && Codes.RequestStatus.fromCode(secAddRs.getStatus()) == statusValid) {

                            String decAddRs = secureHelper.decryptResponse(sessionManager.getPrivateKey(), secAddRs);

                            listener.onNotifUpdateWithHandler(handler, Codes.SyncOperation.USER_CRED_ADD, "UserCred", decAddRs, statusSuccess, activity.getString(R.string.msgCredAddSuccess));

                        } else {

                            listener.onNotifUpdateWithHandler(handler, Codes.SyncOperation.USER_CRED_ADD, "UserCred", activity.getString(R.string.msgCredAddFail), statusFail, activity.getString(R.string.msgCredAddFail));
                        }

                        break;

                    case UPD:

                        SecMsgReq updRq = secureHelper.buildRequest(0, sessionManager.getServerPublicKey(), gson.toJson(cred), statusActive);
                        String updRs = apiClient.postJson(Endpoints.USER_CRED_UPD, gson.toJson(updRq));
                        SecMsgResp secUpdRs = gson.fromJson(updRs, SecMsgResp.class);

                        if (secUpdRs != null && Codes.RequestStatus.fromCode(secUpdRs.getStatus()) == statusValid) {

                            String decUpdRs = secureHelper.decryptResponse(sessionManager.getPrivateKey(), secUpdRs);

                            listener.onNotifUpdateWithHandler(handler, Codes.SyncOperation.USER_CRED_UPD, "UserCred", decUpdRs, statusSuccess, activity.getString(R.string.msgCredUpdSuccess));

                        } else {

                            listener.onNotifUpdateWithHandler(handler, Codes.SyncOperation.USER_CRED_UPD, "UserCred", activity.getString(R.string.msgCredUpdFail), statusFail, activity.getString(R.string.msgCredUpdFail));
                        }

                        break;
                }

            } catch (RuntimeException e) {

                Log.i("SwiftApp", className + ".run()--->RNX<" + e.getMessage() + ">");
                boolean isAdd = actionType == Codes.ActionType.ADD;
                String failMsg = activity.getString(isAdd ? R.string.msgCredAddFail : R.string.msgCredUpdFail);
                listener.onNotifUpdateWithHandler(handler, isAdd ? Codes.SyncOperation.USER_CRED_ADD : Codes.SyncOperation.USER_CRED_UPD, "UserCred", failMsg, statusFail, failMsg);
            }
        }
    }

    /**
     * activity and contentResolver are set only when the host is an Activity. Later steps such as
     * the validator, the adapters and the provider writes depend on them.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        if (context instanceof Activity){

            activity = (Activity) context;
            contentResolver = activity.getContentResolver();
        }
    }

    /**
     * After recreation the field bundle is lost, so it is rebuilt from saved state. On first
     * creation actionType is decoded from the bundle given to newInstance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {

            arguments = new Bundle();
            arguments.putString("Title_Key", savedInstanceState.getString("Title_Key"));
            arguments.putString("Content_Key", savedInstanceState.getString("Content_Key"));
            arguments.putInt("ActType_Key", savedInstanceState.getInt("ActType_Key"));
            actionType = Codes.ActionType.fromCode(savedInstanceState.getInt("ActType_Key"));
            dismissed = savedInstanceState.getBoolean("Dismiss_Key");

        } else {

            actionType = Codes.ActionType.fromCode(arguments.getInt("ActType_Key"));
        }

        // Closes a fragment restored after it had already been dismissed, so it does not reappear.
        if (dismissed) {

            dismiss();
        }

        credValidator = new LocationQueries(activity);
    }

    /**
     * The title bar is removed with requestFeature, which has to happen before the window gets
     * content. Outside touches are ignored so a half-filled form is not lost.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Dialog dialog = getDialog();
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);

        View view = inflater.inflate(R.layout.user_cred_dlg, container, false);
        TextView tvTitle = (TextView) view.findViewById(R.id.userCredDlgTitleTv);
        tvTitle.setText(arguments.getString("Title_Key"));

        levelLayout = (LinearLayout) view.findViewById(R.id.userCredDlgLvlLl);
        certLayout = (LinearLayout) view.findViewById(R.id.userCredDlgCertLicIDLl);

        typeSpinner = (Spinner) view.findViewById(R.id.userCredDlgTypeSpn);
        // The selected item id decides which rows show: 0 shows the level row, 1 shows the
        // certificate row, and any other id hides both. saveCred reads the same ids as codes.
        typeSpinner.setAdapter(new BasicSpinnerAdapter(activity, Codes.QualificationType.getLabels()));
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (id == 0L) {

                    levelLayout.setVisibility(View.VISIBLE);
                    certLayout.setVisibility(View.GONE);

                } else if (id == 1L) {

                    levelLayout.setVisibility(View.GONE);
                    certLayout.setVisibility(View.VISIBLE);

                } else {

                    levelLayout.setVisibility(View.GONE);
                    certLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        levelSpinner = (Spinner) view.findViewById(R.id.userCredDlgLvlSpn);
        levelSpinner.setAdapter(new BasicSpinnerAdapter(activity, Codes.EducationLevel.getTrimmedLabels()));

        certEdit = (EditText) view.findViewById(R.id.userCredDlgCertLicIDEt);
        descEdit = (EditText) view.findViewById(R.id.userCredDlgDescEt);
        statusCheck = (CheckBox) view.findViewById(R.id.userCredDlgStatusCb);

        // Editing prefills from the stored record. A new entry starts with the status box checked,
        // which saves as status 1.
        existingCred = loadCred();

        if (existingCred != null) {

            fillForm(existingCred);

        } else {

            statusCheck.setChecked(true);
        }

        final Button cancelButton = (Button) view.findViewById(R.id.userCredDlgCancelBtn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final Button selectButton = (Button) view.findViewById(R.id.userCredDlgSaveBtn);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                saveCred();
            }
        });

        return view;
    }

    /**
     * Records the dismissal so onSaveInstanceState can persist it and onCreate can act on it after
     * recreation.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);
        dismissed = true;
    }

    /**
     * Copies the three argument keys along with the dismissed flag. This is how onCreate rebuilds
     * the bundle, since the field does not survive recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putBoolean("Dismiss_Key", dismissed);
        outState.putString("Title_Key", arguments.getString("Title_Key"));
        outState.putString("Content_Key", arguments.getString("Content_Key"));
        outState.putInt("ActType_Key", arguments.getInt("ActType_Key"));
    }

    @Override
    public void onStart() {

        super.onStart();
    }
}
