/*
 * Asks the user to confirm deleting a service photo, then removes it both on the server and in the
 * local content provider. newInstance supplies the photo, a receipt flag and an action-source
 * string. On confirm, a receipt of 1 first notifies the hosting activity through UiCallback, then
 * deletePhoto starts a DeleteTask on a new thread and deletes the local row without waiting for
 * the server. The host activity must implement UiCallback, or onAttach throws. The photo, receipt,
 * source and dismissed flag are saved and restored across recreation.
 */
package com.valdetec.swiftapp.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.google.gson.Gson;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;
import com.valdetec.lib.model.SvcPhotoVw;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract;
import com.valdetec.lib.util.Codes.RequestStatus;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.handlers.UiCallback;
import com.valdetec.swiftapp.service.UserService;

public class PhotoDeleteDialog extends DialogFragment {

    //Services
    private static CryptoHelper requestFactory = CryptoHelper.getInstance();
    private static UserService userService = UserService.getInstance();

    //Status
    private static int activeStatusCode = RequestStatus.ACTIVE.getCode();

    //Helpers
    private static Gson gson = SaUtil.createGson();
    private static String className;

    //View elements
    private UiCallback listener;

    //Runtime
    private int receipt;
    /**
     * Returned to the host unchanged under ActSrc_Key when receipt is 1.
     */
    private String actionSource;
    private SvcPhotoVw photo;
    private ContentResolver contentResolver;
    private ServiceHttpClient httpClient =  ServiceHttpClient.getInstance();
    private boolean dismissed = false;

    public PhotoDeleteDialog() {
        className = getClass().getSimpleName();
    }

    /**
     * Posts the delete to the server off the UI thread. Any RuntimeException is only logged, and
     * the local delete in deletePhoto goes ahead whatever the server does.
     */
    private class DeleteTask implements Runnable{

        private SvcPhotoVw photo;

        DeleteTask(SvcPhotoVw photo){
            this.photo = photo;
        }

        @Override
        public void run(){

            try{
                //Build request
                SecMsgReq req = requestFactory.buildRequest(0, userService.getServerPublicKey(), gson.toJson(photo), activeStatusCode);

                //Send to server
                String json = httpClient.postJson(Endpoints.SVC_PHOTO_DELETE, gson.toJson(req));
                SecMsgResp msgResp = gson.fromJson(json, SecMsgResp.class);

            }catch(RuntimeException rx) {
                Log.i("SwiftApp", className + ".run()--->JSX<" + rx.getMessage() + ">");
            }
        }
    }

    /**
     * A rec of 1 makes confirmDelete notify the host; any other value skips that notification.
     */
    public static PhotoDeleteDialog newInstance(SvcPhotoVw photo, int rec, String actSrc){

        PhotoDeleteDialog dlg = new PhotoDeleteDialog();
        dlg.photo = photo;
        dlg.receipt = rec;
        dlg.actionSource = actSrc;
        return dlg;
    }

    private void confirmDelete(){

        //Notify end of dialog action
        if(receipt == 1) {
            // The host gets the receipt before the delete starts, because deletePhoto runs after
            // this block.
            Bundle bundle = new Bundle();
            bundle.putInt("Receipt_Key", receipt);
            bundle.putString("ActSrc_Key", actionSource);
            listener.onNotify(bundle);
        }

        //Delete photo
        this.deletePhoto();
    }

    /**
     * Stamps the photo with the current user id before it is serialized and starts the server
     * request on its own thread. It then deletes the local SvcPhoto2 row matching SvcPhotoId
     * straight away, so the local delete does not depend on the server reply. Dismisses at the
     * end.
     */
    public void deletePhoto(){

        //Set user id
        photo.setSvcUserId(userService.getUserId());

        //Send request to WS
        DeleteTask deleteTask = new DeleteTask(photo);
        Thread thread = new Thread(deleteTask);
        thread.start();

        //Update local store
        String selection = "SvcPhotoId = ?";
        String [] selectionArgs = {Long.toString(photo.getSvcPhotoId())};
        contentResolver.delete(SwiftProviderContract.SvcPhoto2.delUri, selection, selectionArgs);

        //Close dialog
        this.dismiss();
    }

    @Override
    public void onAttach(Context ctx){
        super.onAttach(ctx);

        if(ctx instanceof Activity){

            Activity activity = (Activity)ctx;

            contentResolver = activity.getContentResolver();

            //Ensure that activity implements interface
            try{
                // The cast fails for a host that does not implement UiCallback; the error is
                // logged and rethrown naming the activity, so such a host cannot attach this
                // dialog.
                listener = (UiCallback)activity;
            }catch(ClassCastException cx){
                Log.i("SwiftApp", className + ".onAttach(Activity activity)--->CCX<" + cx.getMessage() + ">");
                throw new ClassCastException(activity.toString() + " missing implementation!");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null) {

            // The photo was saved as JSON, so it is restored by parsing, and a missing key yields
            // null.
            photo = gson.fromJson(savedInstanceState.getString("Content_Key"), SvcPhotoVw.class);
            receipt = savedInstanceState.getInt("Receipt_Key");
            actionSource = savedInstanceState.getString("ActSrc_Key");
            dismissed = savedInstanceState.getBoolean("Dismiss_Key");
        }

        //Set dialog state
        if(dismissed){
            this.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        //Set dialog properties
        Dialog dialog = this.getDialog();
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Outside taps are ignored, so only the two buttons close it by touch.
        dialog.setCanceledOnTouchOutside(false);

        //Set view properties
        View root = inflater.inflate(R.layout.svc_photo_del_dlg, container, false);

        Button menuButton = (Button)root.findViewById(R.id.svcPhotoDelDlgCancelBtn);
        menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        menuButton = (Button)root.findViewById(R.id.svcPhotoDelDlgConfirmBtn);
        menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmDelete();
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

        // Stores the photo as JSON because onCreate parses it back from Content_Key.
        state.putString("Content_Key", gson.toJson(photo));
        state.putInt("Receipt_Key", receipt);
        state.putString("ActSrc_Key", actionSource);
        state.putBoolean("Dismiss_Key", dismissed);
    }

    @Override
    public void onStart(){
        super.onStart();
    }
}
