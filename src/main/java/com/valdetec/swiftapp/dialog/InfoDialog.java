/*
 * Shows a message, written as HTML, in an alert dialog built from the info_dlg layout. newInstance
 * keeps the text only in a field, so the text survives recreation only through
 * onSaveInstanceState. That method saves the text together with the dismissed flag that onDismiss
 * sets. onCreate reads both back and closes the dialog at once if it had already been dismissed.
 */
package com.valdetec.swiftapp.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.valdetec.swiftapp.R;

public class InfoDialog extends DialogFragment {

    /**
     * Set in onAttach only when the context is an Activity. onCreateDialog inflates through it, so
     * the fragment must be attached to an Activity first.
     */
    private Activity activity;

    private String message;

    private boolean dismissed = false;


    public static InfoDialog newInstance(String msg) {
        InfoDialog dialog = new InfoDialog();
        dialog.message = msg;

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            message = savedInstanceState.getString("Msg_Key");
            dismissed = savedInstanceState.getBoolean("Dismiss_Key");
        }
        // A dialog restored after it was closed is dismissed right away, so it does not reappear
        // after a configuration change.
        if (dismissed) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dlgLayout = activity.getLayoutInflater().inflate(R.layout.info_dlg, null);

        TextView msgTv = dlgLayout.findViewById(R.id.infoDlgMsgTv);
        // Html.fromHtml renders the message markup, so tags in the message show as formatting
        // rather than as typed text.
        msgTv.setText(Html.fromHtml(message));

        android.app.AlertDialog infoAlertDialog = new android.app.AlertDialog.Builder(getActivity())
                .setView(dlgLayout).create();

        Window window = infoAlertDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.TOP | Gravity.END;

        return infoAlertDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        dismissed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("Msg_Key", message);
        outState.putBoolean("Dismiss_Key", dismissed);
    }
}
