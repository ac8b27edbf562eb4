/*
 * Shows a full-size photo decoded from a byte array, with a delete icon that opens
 * PhotoDeleteDialog for the same photo. The argument bundle carries the photo record as JSON under
 * Content_Key and the image bytes under Photo_Key, and both are saved and restored along with the
 * dismissed flag. onPrimaryAction closes this dialog when handed a bundle whose Receipt_Key is
 * positive.
 */
package com.valdetec.swiftapp.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.valdetec.lib.model.SvcPhotoVw;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.handlers.PressStateListener;
import com.valdetec.swiftapp.svcreq.BundleActionListener;

public class PhotoViewDialog extends DialogFragment implements BundleActionListener {

    //Helpers
    private static Gson gson = SaUtil.createGson();
    private static String className;

    //View elements
    private Activity activity;

    //Runtime
    private Bundle args;
    private boolean dismissed = false;

    public PhotoViewDialog(){
        className = getClass().getSimpleName();
    }

    /**
     * Parses the photo JSON again on each call and passes receipt 1 with this class's simple name.
     * On confirm, PhotoDeleteDialog then notifies its host with ActSrc_Key set to that name.
     */
    private void showConfirmDialog(){

        PhotoDeleteDialog dlg = PhotoDeleteDialog.newInstance(gson.fromJson(args.getString("Content_Key"), SvcPhotoVw.class),
                1, className);
        dlg.show(activity.getFragmentManager(), "Cfm");
    }

    public static PhotoViewDialog newInstance(Bundle args){

        PhotoViewDialog dlg = new PhotoViewDialog();
        dlg.args = args;
        return dlg;
    }

    @Override
    public void onPrimaryAction(Bundle receipt){

        // getInt yields 0 for a missing key, so only a bundle with a positive receipt, such as 1,
        // closes the dialog.
        if(receipt.getInt("Receipt_Key") > 0){
            this.dismiss();
        }
    }

    @Override
    public void onSecondaryAction(Bundle receipt){
    }

    @Override
    public void onAttach(Context ctx){
        super.onAttach(ctx);

        if(ctx instanceof Activity){
            activity = (Activity)ctx;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null) {

            dismissed = savedInstanceState.getBoolean("Dismiss_Key");

            // The args field is not kept when the fragment is recreated, so it is rebuilt from the
            // two saved keys.
            args = new Bundle();
            args.putString("Content_Key", savedInstanceState.getString("Content_Key"));
            args.putByteArray("Photo_Key", savedInstanceState.getByteArray("Photo_Key"));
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
        // Unlike the delete dialog, a tap outside closes the viewer.
        dialog.setCanceledOnTouchOutside(true);

        //Set view properties
        View root = View.inflate(activity, R.layout.svc_photo_vw_dlg, null);

        //Set view properties
        ImageView view = (ImageView)root.findViewById(R.id.svcPhotoVwDlgImg);
        ImageView button = (ImageView)root.findViewById(R.id.svcPhotoVwDlgDelImg);

        //Set button
        Drawable brdrDown = activity.getDrawable(R.drawable.sa_border_std_btn_down_dr);
        // The confirmation opens from the release callback given to PressStateListener, with the
        // pressed-border drawable passed alongside it.
        PressStateListener.ReleaseCallback cb = new PressStateListener.ReleaseCallback(){

            @Override
            public void onRelease(){
                showConfirmDialog();
            }
        };
        button.setOnTouchListener(new PressStateListener(null, brdrDown, cb));

        // Without Photo_Key the image view is left empty; bytes that BitmapFactory cannot decode
        // give a null bitmap.
        byte[] img = args.getByteArray("Photo_Key");

        if(img != null){
            view.setImageBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));
            view.setAdjustViewBounds(true);
        }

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

        // Copies from args, which is either the bundle from newInstance or the one rebuilt in
        // onCreate.
        state.putString("Content_Key", args.getString("Content_Key"));
        state.putByteArray("Photo_Key", args.getByteArray("Photo_Key"));
        state.putBoolean("Dismiss_Key", dismissed);
    }
}
