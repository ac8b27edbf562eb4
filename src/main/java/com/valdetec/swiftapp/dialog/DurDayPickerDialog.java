package com.valdetec.swiftapp.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.handlers.UiCallback;

/**
 * Picks a service duration in days from the texts in Vals_Key, such as "1.00", "1.25" and "1.50".
 * The first text is shown at the start. Whenever the dialog is dismissed, the chosen text is
 * reported to the host activity through UiCallback.
 */
public class DurDayPickerDialog extends DialogFragment implements NumberPicker.OnValueChangeListener {
    private static String TAG;
    private UiCallback listener;
    private boolean dismissed = false;
    /**
     * Title_Key, ActSrc_Key, Target_Key and Vals_Key from the caller. Set directly by
     * newInstance here and in DurHrPickerDialog.
     */
    Bundle args;
    private int index = 0;

    public DurDayPickerDialog() {
        TAG = getClass().getSimpleName();
    }

    /**
     * The same args bundle gets Result_Key in onDismiss and is passed to the listener, so
     * ActSrc_Key and Target_Key come back with the result.
     */
    public static DurDayPickerDialog newInstance(Bundle args) {
        DurDayPickerDialog frag = new DurDayPickerDialog();
        frag.args = args;
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            try {
                listener = (UiCallback) context;
            } catch (ClassCastException cx) {
                Log.i("SwiftApp", TAG + ".onAttach(Context context)--->CCX<" + cx.getMessage() + ">");
                throw new ClassCastException(context.toString() + " missing implementation!");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        TAG = getClass().getSimpleName();
        // Rebuild args from the saved state, with the position of the chosen text.
        if (savedInstance != null) {
            args = new Bundle();
            args.putString("Title_Key", savedInstance.getString("Title_Key"));
            args.putString("ActSrc_Key", savedInstance.getString("ActSrc_Key"));
            args.putInt("Target_Key", savedInstance.getInt("Target_Key"));
            args.putStringArray("Vals_Key", savedInstance.getStringArray("Vals_Key"));
            index = savedInstance.getInt("Dflt_Key");
            dismissed = savedInstance.getBoolean("Dismiss_Key");
        }
        if (dismissed) dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.nbr_pkr_dlg, container, false);

        ((TextView) v.findViewById(R.id.nbrPkrDlgTitleTv)).setText(args.getString("Title_Key"));

        // The wheel runs over the positions of the texts and shows the texts themselves.
        String[] vals = args.getStringArray("Vals_Key");
        NumberPicker np = (NumberPicker) v.findViewById(R.id.nbrPkrDlgNbrPkr);
        np.setMinValue(0);
        np.setMaxValue(vals.length - 1);
        np.setDisplayedValues(vals);
        np.setValue(index);
        np.setWrapSelectorWheel(false);
        np.setOnValueChangedListener(this);

        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() != null && getActivity().isChangingConfigurations()) {
            return;
        }
        dismissed = true;
        // Sent as the chosen text, for example "1.25".
        args.putString("Result_Key", args.getStringArray("Vals_Key")[index]);
        listener.onNotify(args);
    }

    @Override
    public void onSaveInstanceState(Bundle saveDlg) {
        super.onSaveInstanceState(saveDlg);

        saveDlg.putString("Title_Key", args.getString("Title_Key"));
        saveDlg.putString("ActSrc_Key", args.getString("ActSrc_Key"));
        saveDlg.putInt("Target_Key", args.getInt("Target_Key"));
        saveDlg.putStringArray("Vals_Key", args.getStringArray("Vals_Key"));
        saveDlg.putInt("Dflt_Key", index);
        saveDlg.putBoolean("Dismiss_Key", dismissed);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        index = newVal;
    }
}
