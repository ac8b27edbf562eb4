/*
 * Shows a fixed title and message with an OK button that closes the dialog. The fragment is
 * retained across configuration changes, which keeps the title and message fields without saving
 * them. onDestroyView clears the dialog's dismiss message so destroying the view during a rotation
 * does not dismiss the retained fragment.
 */
package com.valdetec.swiftapp.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.valdetec.swiftapp.R;

public class FailAlertDialog extends DialogFragment {
    private String title;
    private String message;

    /**
     * Title and message are plain fields, kept across rotation only because the instance is
     * retained.
     */
    public static FailAlertDialog newInstance(String title, String message) {
        FailAlertDialog dialog = new FailAlertDialog();
        dialog.title = title;
        dialog.message = message;

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps title and message across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        final View view = inflater.inflate(R.layout.fail_alert_dlg, container, false);
        ((TextView) (view.findViewById(R.id.failAlertDlgTitleTv))).setText(title);
        ((TextView) (view.findViewById(R.id.failAlertDlgMsgTv))).setText(message);
        (view.findViewById(R.id.failAlertDlgOkBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message stops the dialog's teardown
        // during a configuration change from dismissing the fragment.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
