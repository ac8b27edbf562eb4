/*
 * Lets the user pick an integer between a minimum and a maximum and reports the choice to the
 * hosting activity. newInstance copies the title, bounds and start value out of the caller's
 * bundle and keeps that bundle. onValueChange tracks the current pick, and onDismiss writes it
 * into the same bundle under Result_Key and passes it to the activity's UiCallback. The state,
 * including the caller's ActSrc_Key and Target_Key entries, is saved and rebuilt across
 * recreation, so the callback still receives those entries.
 */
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

public class NumberPickerDialog extends DialogFragment implements NumberPicker.OnValueChangeListener {
    private static String TAG;
    private String title;
    private int min;
    private int max;
    private int defaultValue;
    /**
     * The attached activity, cast in onAttach; it stays null when the context is not an Activity.
     */
    private UiCallback listener;
    private boolean dismissed = false;
    /**
     * The caller's bundle, reused as the result bundle; onDismiss adds Result_Key to it, so the
     * caller's object is changed.
     */
    private Bundle args;

    public NumberPickerDialog() {
        TAG = getClass().getSimpleName();
    }

    public static NumberPickerDialog newInstance(Bundle args) {
        NumberPickerDialog frag = new NumberPickerDialog();

        frag.args = args;
        frag.title = args.getString("Title_Key");
        frag.min = args.getInt("Min_Key");
        frag.max = args.getInt("Max_Key");
        frag.defaultValue = args.getInt("Dflt_Key");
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
                // An activity that does not implement UiCallback cannot host this dialog; the cast
                // failure is logged and rethrown with the activity's description.
                throw new ClassCastException(context.toString() + " missing implementation!");
            }
        }

    }
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        TAG = getClass().getSimpleName();
        if (savedInstance != null) {
            title = savedInstance.getString("Title_Key");
            min = savedInstance.getInt("Min_Key");
            max = savedInstance.getInt("Max_Key");
            defaultValue = savedInstance.getInt("Dflt_Key");
            // Rebuilds args from the saved values so onDismiss still returns the caller's
            // ActSrc_Key and Target_Key after recreation.
            args = new Bundle();
            args.putString("Title_Key", title);
            args.putInt("Min_Key", min);
            args.putInt("Max_Key", max);
            args.putInt("Dflt_Key", defaultValue);
            args.putString("ActSrc_Key", savedInstance.getString("ActSrc_Key"));
            args.putInt("Target_Key", savedInstance.getInt("Target_Key"));
            dismissed = savedInstance.getBoolean("Dismiss_Key");
        }
        if (dismissed) dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.nbr_pkr_dlg, container, false);

        ((TextView) v.findViewById(R.id.nbrPkrDlgTitleTv)).setText(args.getString("Title_Key"));

        NumberPicker np = (NumberPicker) v.findViewById(R.id.nbrPkrDlgNbrPkr);
        np.setMinValue(min);
        np.setMaxValue(max);
        np.setValue(defaultValue);
        np.setOnValueChangedListener(this);

        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A dismissal caused by a configuration change reports nothing and leaves dismissed false,
        // so the recreated dialog is shown again.
        if (getActivity() != null && getActivity().isChangingConfigurations()) {
            return;
        }
        dismissed = true;
        // The result is the last value the picker reported, as a string; for example min 1, max
        // 10, start 3, scrolled to 7 gives "7".
        args.putString("Result_Key", String.valueOf(defaultValue));
        listener.onNotify(args);
    }

    @Override
    public void onSaveInstanceState(Bundle saveDlg) {
        super.onSaveInstanceState(saveDlg);

        saveDlg.putString("Title_Key", title);
        saveDlg.putInt("Min_Key", min);
        saveDlg.putInt("Max_Key", max);
        // Saving the current pick as the start value keeps the user's selection when the dialog is
        // recreated.
        saveDlg.putInt("Dflt_Key", defaultValue);
        saveDlg.putString("ActSrc_Key", args.getString("ActSrc_Key"));
        saveDlg.putInt("Target_Key", args.getInt("Target_Key"));
        saveDlg.putBoolean("Dismiss_Key", dismissed);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        defaultValue = newVal;
    }
}
