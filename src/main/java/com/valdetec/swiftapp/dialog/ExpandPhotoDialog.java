/*
 * Shows a photo from a JPEG/PNG byte array enlarged in a dialog that closes when the user touches
 * outside it. newInstance hands over the bytes, onCreateView decodes them into an ImageView, and
 * the bytes and a dismissed flag are saved so a recreated dialog can redraw the photo or close
 * itself again.
 */
package com.valdetec.swiftapp.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.valdetec.swiftapp.R;

public class ExpandPhotoDialog extends DialogFragment {
    /**
     * Set in onAttach and used as the inflation context in onCreateView.
     */
    private Activity activity;

    private byte[] photo;

    private boolean dismissed = false;

    public static ExpandPhotoDialog newInstance(byte[] photo) {
        ExpandPhotoDialog dialog = new ExpandPhotoDialog();
        dialog.photo = photo;

        return dialog;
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

        // The bytes passed to newInstance are lost on recreation, so they are restored from saved
        // state.
        if (savedInstanceState != null) {
            dismissed = savedInstanceState.getBoolean("Dismiss_Key");
            photo = savedInstanceState.getByteArray("Photo_Key");
        }

        if (dismissed) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Dialog dialog = getDialog();
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);

        // Inflated with no parent, so the layout's root parameters are not applied from a
        // container.
        final View view = View.inflate(activity, R.layout.expand_photo_dlg, null);
        final ImageView imgView = view.findViewById(R.id.expandPhotoDlgPhotoImg);
        // A null array leaves the image empty; bytes BitmapFactory cannot decode give a null
        // bitmap, which also clears the view.
        if (photo != null) {
            imgView.setImageBitmap(BitmapFactory.decodeByteArray(photo, 0, photo.length));
            imgView.setAdjustViewBounds(true);
        }

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        dismissed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole byte array goes into the saved-state Bundle.
        outState.putByteArray("Photo_Key", photo);
        outState.putBoolean("Dismiss_Key", dismissed);
    }
}
