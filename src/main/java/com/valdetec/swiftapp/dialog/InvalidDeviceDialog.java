/*
 * Shows a single message in a titleless dialog built from the invalid_device_dlg layout.
 * newInstance sets the action type and message directly on the fragment. onSaveInstanceState
 * writes both with the dismissed flag, onCreate reads them back after recreation, and onCreateView
 * puts the message into the text view.
 */
package com.valdetec.swiftapp.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.valdetec.lib.util.Codes;
import com.valdetec.swiftapp.R;

public class InvalidDeviceDialog extends DialogFragment {
    private Codes.ActionType actType;
    private String msg;
    /**
     * Set by onDismiss and saved with the state; when it is restored as true, onCreate dismisses
     * the recreated dialog so it does not reappear.
     */
    private boolean dismissed = false;

    public InvalidDeviceDialog() {
    }

    public static InvalidDeviceDialog newInstance(Codes.ActionType actType, String msg) {
        InvalidDeviceDialog frag = new InvalidDeviceDialog();
        Bundle args = new Bundle();
        args.putInt("ActType_Key", actType.getCode());
        frag.actType = actType;
        frag.msg = msg;
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        if (savedInstance != null) {
            // The action type is saved as its integer code and mapped back here with fromCode.
            actType = Codes.ActionType.fromCode(savedInstance.getInt("ActType_Key"));
            msg = savedInstance.getString("Msg_Key");
            dismissed = savedInstance.getBoolean("Dismiss_Key");
        }
        if (dismissed) dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // The no-title feature has to be requested before the inflated content is attached to the
        // dialog window.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.invalid_device_dlg, container, false);

        ((TextView) v.findViewById(R.id.invalidDeviceDlgMsgTv)).setText(msg);
        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        dismissed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle saveDlg) {
        super.onSaveInstanceState(saveDlg);
        saveDlg.putInt("ActType_Key", actType.getCode());
        saveDlg.putString("Msg_Key", msg);
        saveDlg.putBoolean("Dismiss_Key", dismissed);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
