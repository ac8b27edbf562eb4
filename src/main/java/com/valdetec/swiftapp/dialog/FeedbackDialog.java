/*
 * Shows a service feedback form, sends the entered text and rating to the server on a worker
 * thread, and on success stores the server's copy locally. The starting SvcFeedback arrives as
 * JSON under Content_Key in the argument bundle, and onCreateView parses it into the feedback
 * field and fills the header views from it. The submit button runs submitFeedback, which copies
 * the form values into that object and starts a SubmitTask. The task reports back through
 * onNotifUpdateWithHandler, which either saves and dismisses or shows a MessageDialog. The
 * dismissed flag and six bundle keys are carried across recreation by onSaveInstanceState and
 * onCreate.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;
import com.valdetec.lib.model.SvcFeedback;
import com.valdetec.lib.model.UserAppState;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract;
import com.valdetec.lib.util.Codes.ActorRole;
import com.valdetec.lib.util.Codes.DateTimeFormat;
import com.valdetec.lib.util.Codes.ActionType;
import com.valdetec.lib.util.Codes.RequestStatus;
import com.valdetec.lib.util.Codes.ServiceCategory;
import com.valdetec.lib.util.Codes.SyncOperation;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.anim.ContentMapper;
import com.valdetec.swiftapp.anim.ServiceResources;
import com.valdetec.swiftapp.handlers.NotifListenerWithHandler;
import com.valdetec.swiftapp.handlers.ToastHandler;
import com.valdetec.swiftapp.service.UserService;

public class FeedbackDialog extends DialogFragment implements NotifListenerWithHandler{

    //Services
    private static ContentMapper feedbackMapper = ContentMapper.getInstance();
    /**
     * Builds the outgoing request from the server public key and decrypts a valid reply with the
     * user's private key in SubmitTask.
     */
    private static CryptoHelper requestFactory = CryptoHelper.getInstance();
    /**
     * Supplies both keys and the UserAppState that saveFeedback reads and writes back.
     */
    private static UserService userService = UserService.getInstance();

    //Icons
    private static ServiceResources iconProvider = ServiceResources.getInstance();

    //Status
    private static RequestStatus successStatus = RequestStatus.SUCCESS;
    private static RequestStatus failStatus = RequestStatus.FAIL;
    private static RequestStatus validStatus = RequestStatus.VALID;
    private static int activeStatusCode = RequestStatus.ACTIVE.getCode();

    //Helpers
    private static Gson gson = SaUtil.createGson();
    /**
     * Static, so each constructor call overwrites it with the simple class name; it is used only
     * as a log prefix.
     */
    private static String className;

    //View elements
    private Activity activity;
    private EditText feedbackInput;
    private RadioGroup ratingGroup;

    //Runtime
    private Bundle stateBundle;
    /**
     * Parsed in onCreateView from Content_Key; submitFeedback sets the text and rating on this
     * same object before it is sent.
     */
    private SvcFeedback feedback;
    private ContentResolver contentResolver;
    private ServiceHttpClient httpClient =  ServiceHttpClient.getInstance();
    /**
     * Set by onDismiss and saved with the state, so a dialog that was closed before a recreation
     * dismisses itself again in onCreate.
     */
    private boolean dismissed = false;

    public FeedbackDialog(){
        className = getClass().getSimpleName();
    }

    /**
     * The caller's bundle becomes stateBundle itself, so the puts in submitFeedback land in that
     * same bundle until onCreate replaces it after a recreation. It must hold Content_Key as
     * SvcFeedback JSON; RefId_Key is shown as text.
     */
    public static FeedbackDialog newInstance(Bundle args){
        FeedbackDialog dlg = new FeedbackDialog();
        dlg.stateBundle = args;
        return dlg;
    }

    /**
     * Runs on its own thread because postJson returns the reply body directly, so the call waits
     * for the server; the outcome goes to the listener together with the handler.
     */
    private class SubmitTask implements Runnable{

        private SvcFeedback feedback;
        private NotifListenerWithHandler listener;
        private ToastHandler handler;

        SubmitTask(SvcFeedback feedback, NotifListenerWithHandler listener, ToastHandler handler){
            this.feedback = feedback;
            this.listener = listener;
            this.handler = handler;
        }

        @Override
        public void run(){

            try{
                //Build request
                SecMsgReq req = requestFactory.buildRequest(0, userService.getServerPublicKey(), gson.toJson(feedback), activeStatusCode);

                //Send to server
                String json = httpClient.postJson(Endpoints.SVC_FEEDBACK_ADD, gson.toJson(req));
                // A null body parses to null and takes the failure branch; a malformed body throws
                // and lands in the catch below.
                SecMsgResp msgResp = gson.fromJson(json, SecMsgResp.class);

                //Handle response
                if(msgResp != null && RequestStatus.fromCode(msgResp.getStatus()) == validStatus){
                    // Only a VALID status is decrypted; the decrypted text travels as the msg
                    // argument, which onNotifUpdateWithHandler parses back into an SvcFeedback.
                    String decrypted = requestFactory.decryptResponse(userService.getPrivateKey(), msgResp);
                    listener.onNotifUpdateWithHandler(handler, SyncOperation.REQ_SVC_FEEDBACK_ADD, "SvcFeedback",
                        decrypted, successStatus, activity.getString(R.string.msgServiceFeedbackAddSuccess));
                }else{
                    // Any other status sends the failure text as both msg and desc, and FAIL
                    // routes onNotifUpdateWithHandler to its MessageDialog branch.
                    listener.onNotifUpdateWithHandler(handler, SyncOperation.REQ_SVC_FEEDBACK_ADD,
                        "SvcFeedback", activity.getString(R.string.msgServiceFeedbackAddFail), failStatus,
                        activity.getString(R.string.msgServiceFeedbackAddFail));
                }
            }catch(RuntimeException rx) {
                // On an exception the listener is told of the failure, so the user sees the
                // failure text.
                Log.i("SwiftApp", className + ".run()--->RNX<" + rx.getMessage() + ">");
                listener.onNotifUpdateWithHandler(handler, SyncOperation.REQ_SVC_FEEDBACK_ADD,
                    "SvcFeedback", activity.getString(R.string.msgServiceFeedbackAddFail), failStatus,
                    activity.getString(R.string.msgServiceFeedbackAddFail));
            }
        }
    }

    /**
     * Maps the checked radio button to a rating from 1 to 5. With no button checked the group
     * reports -1, which falls to default and keeps the starting value 5, so an untouched form
     * submits rating 5.
     */
    private int readRating(RadioGroup rg) {

        int rating = 5;

        switch (rg.getCheckedRadioButtonId()) {
            case R.id.svcFeedbackDlgRating1Rb: {
                rating = 1;
                break;
            }
            case R.id.svcFeedbackDlgRating2Rb: {
                rating = 2;
                break;
            }
            case R.id.svcFeedbackDlgRating3Rb:{
                rating = 3;
                break;
            }
            case R.id.svcFeedbackDlgRating4Rb: {
                rating = 4;
                break;
            }
            case R.id.svcFeedbackDlgRating5Rb: {
                rating = 5;
                break;
            }
            default: {
                Log.i("SwiftApp", className + ".onCreateDialog(Bundle savedInstanceState))--->rating-->Default");
            }
        }
        return rating;
    }

    private void submitFeedback(){

        // Trimmed, so input of "  ok " is sent as "ok" and whitespace-only input as an empty
        // string.
        feedback.setFeedback(feedbackInput.getText().toString().trim());
        feedback.setRating(readRating(ratingGroup));
        // The updated feedback JSON replaces Content_Key, so a later state save carries the
        // entered values.
        stateBundle.putString("Content_Key", gson.toJson(feedback));
        stateBundle.putInt("SvcType_Key", SyncOperation.REQ_SVC_FEEDBACK_ADD.getCode());
        stateBundle.putInt("Receipt_Key", 1);

        //Make request to ws
        SubmitTask request = new SubmitTask(feedback, this, new ToastHandler(activity));
        // A new ToastHandler for each submission is handed to the task and reaches
        // onNotifUpdateWithHandler unchanged.
        Thread thread = new Thread(request);
        thread.start();
    }

    private SvcFeedback parseFeedback(){

        SvcFeedback feedback = null;

        try {
            // A missing Content_Key gives a null string and so a null result; malformed JSON is
            // logged rather than thrown, and null is returned.
            feedback = gson.fromJson(stateBundle.getString("Content_Key"), SvcFeedback.class);
        }catch(RuntimeException rx){
            Log.i("SwiftApp", className + ".procWsRs(String json)--->RNX<" + rx.getMessage() + ">");
        }
        return feedback;
    }

    /**
     * Called with the server's copy of the feedback. For a feedback type that maps to
     * ActorRole.SVC, the matching ReqSvcStatus2 row is marked HasFeedback=1 and its ModDt is set
     * from the feedback's creation date. For every type, the app state records the feedback id and
     * the feedback row is inserted. Returns the Uri the provider gives for that insert.
     */
    public Uri saveFeedback(SvcFeedback feedback){

        Uri uri = null;

        //Update request
        if(ActorRole.fromCode(feedback.getFeedbackType()) == ActorRole.SVC) {

            //Update request
            ContentValues values = new ContentValues();
            values.put("HasFeedback", Integer.valueOf(1));
            values.put("ModDt", SaUtil.formatDate(feedback.getCrtDt(), DateTimeFormat.DT_TM_FMT));
            String selection = "SvcReqId = ?";
            String[] selectionArgs = {Long.toString(feedback.getSvcReqId())};
            contentResolver.update(SwiftProviderContract.ReqSvcStatus2.updUri, values, selection, selectionArgs);
        }

        //Update app state
        UserAppState state = userService.getAppState();
        // The state is read, changed and written back, so the change made here is the feedback id.
        state.setFeedback(feedback.getSvcFeedbackId());
        userService.updateAppState(state);

        //Store feedback
        ContentValues values = feedbackMapper.svcFeedbackToValues(feedback);
        uri = contentResolver.insert(SwiftProviderContract.SvcFeedback2.insUri, values);
        return uri;
    }

    /**
     * Called directly from SubmitTask.run, so it executes on the worker thread. On SUCCESS, msg is
     * the decrypted SvcFeedback JSON: it is saved, desc is posted to the handler under Desc_Key,
     * and the dialog is dismissed, with any RuntimeException in that path only logged. Other
     * statuses show desc in a MessageDialog through the activity's fragment manager.
     */
    @Override
    public void onNotifUpdateWithHandler(Handler handler, SyncOperation opType, String content, String msg, RequestStatus status, String desc) {

        if(status == RequestStatus.SUCCESS) {
            try {
                //Parse json
                SvcFeedback feedback = gson.fromJson(msg, SvcFeedback.class);

                // Only REQ_SVC_FEEDBACK_ADD saves; other operations still get the message and the
                // dismissal below.
                switch (opType) {
                    case REQ_SVC_FEEDBACK_ADD:
                        this.saveFeedback(feedback);
                        break;

                    default:
                        break;
                }

                //Pass message to activity
                Message m = Message.obtain(handler);
                Bundle data = new Bundle();
                data.putString("Desc_Key", desc);
                m.setData(data);
                m.sendToTarget();

                //Dismiss dialog
                this.dismiss();
            }catch(RuntimeException rx){
                Log.i("SwiftApp", className + ".run()--->RNX<" + rx.getMessage() + ">");
            }
        } else {
            MessageDialog dlg = MessageDialog.newInstance(ActionType.ADD, desc);
            dlg.show(activity.getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    @Override
    public void onAttach(Context ctx){
        super.onAttach(ctx);

        if(ctx instanceof Activity){
            activity = (Activity)ctx;
            contentResolver = activity.getContentResolver();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        //Restore state
        if(savedInstanceState != null) {
            dismissed = savedInstanceState.getBoolean("Dismiss_Key");

            // The stateBundle field is not kept when the fragment is recreated, so it is rebuilt
            // here from the keys that onSaveInstanceState wrote.
            stateBundle = new Bundle();
            stateBundle.putString("Title_Key", savedInstanceState.getString("Title_Key"));
            stateBundle.putInt("ActSrc_Key", savedInstanceState.getInt("ActSrc_Key"));
            stateBundle.putInt("ActType_Key", savedInstanceState.getInt("ActType_Key"));
            stateBundle.putString("Content_Key", savedInstanceState.getString("Content_Key"));
            stateBundle.putString("RefId_Key", savedInstanceState.getString("RefId_Key"));
            stateBundle.putString("ReqDt_Key", savedInstanceState.getString("ReqDt_Key"));
        }

        //Set dialog state
        if(dismissed){
            this.dismiss();
        }
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        //Set dialog properties
        Dialog dialog = this.getDialog();
        // A window feature must be requested before the dialog gets its content, which is why this
        // happens here in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Taps outside do not close the form; the cancel and submit buttons do.
        dialog.setCanceledOnTouchOutside(false);

        //Set view properties
        View root = inflater.inflate(R.layout.svc_feedback_dlg, container, false);

        //Set view properties
        feedback = parseFeedback();
        // The icon is chosen from the resource type code carried in the parsed feedback.
        ImageView serviceIcon = (ImageView)root.findViewById(R.id.svcFeedbackDlgRsrcTypeImg);
        serviceIcon.setImageDrawable(iconProvider.getIcon(ServiceCategory.fromCode(feedback.getRsrcType())));
        TextView serviceRef = (TextView)root.findViewById(R.id.svcFeedbackDlgRefTv);
        serviceRef.setText(stateBundle.getString("RefId_Key"));
        TextView providerName = (TextView) root.findViewById(R.id.svcFeedbackDlgReqUserTv);
        providerName.setText(feedback.getReqName());
        feedbackInput = (EditText)root.findViewById(R.id.svcFeedbackDlgFeedbackEt);
        ratingGroup = (RadioGroup)root.findViewById(R.id.svcFeedbackDlgRatingRg);

        Button menuButton = (Button)root.findViewById(R.id.svcFeedbackDlgCancelBtn);
        menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        menuButton = (Button)root.findViewById(R.id.svcFeedbackDlgSubmitBtn);
        menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // submitFeedback only starts the worker thread, so the dialog closes at once while
                // the request is still running.
                submitFeedback();
                dismiss();
            }
        });
        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog){

        super.onDismiss(dialog);

        //Change state
        dismissed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle state){
        super.onSaveInstanceState(state);
        // Writes the same seven keys that onCreate reads back.
        state.putBoolean("Dismiss_Key", dismissed);
        state.putString("Title_Key", stateBundle.getString("Title_Key"));
        state.putInt("ActSrc_Key", stateBundle.getInt("ActSrc_Key"));
        state.putInt("ActType_Key", stateBundle.getInt("ActType_Key"));
        state.putString("Content_Key", stateBundle.getString("Content_Key"));
        state.putString("RefId_Key", stateBundle.getString("RefId_Key"));
        state.putString("ReqDt_Key", stateBundle.getString("ReqDt_Key"));
    }
}
