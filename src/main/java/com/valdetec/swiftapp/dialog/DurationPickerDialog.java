/*
 * Lets the user pick a duration in whole hours plus an optional half hour and returns it to the
 * hosting activity as a decimal string. The Bundle supplies the title, the hour range and a
 * starting value such as 2.5. onCreateView sets up an hour picker and a two-entry "00"/"30" picker
 * from that value. Both pickers report to onValueChange, which keeps value in step. onDismiss
 * sends value under "Result_Key" through the activity's UiCallback. All these fields plus a
 * dismissed flag are saved so a recreated dialog can restore them or close itself again.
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

public class DurationPickerDialog extends DialogFragment implements NumberPicker.OnValueChangeListener {
    /**
     * Static and shared; it holds the name of the last instance created and is used only in the
     * onAttach log line.
     */
    private static String className;

    private UiCallback listener;

    private Bundle args;
    private String title;
    private int minValue;
    private int maxValue;
    /**
     * Hours with a fractional part of 0 or .5, for example 2.5 for two and a half hours.
     */
    private double value;

    private boolean dismissed = false;

    public DurationPickerDialog() {
        className = this.getClass().getSimpleName();
    }

    /**
     * min and max are the hour picker's bounds; the default is read as a double.
     */
    public static DurationPickerDialog newInstance(Bundle args) {
        DurationPickerDialog dialog = new DurationPickerDialog();
        dialog.args = args;
        dialog.title = args.getString("Title_Key");
        dialog.minValue = args.getInt("Min_Key");
        dialog.maxValue = args.getInt("Max_Key");
        dialog.value = args.getDouble("Dflt_Key");

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that is not an Activity leaves listener null; one lacking UiCallback triggers
        // a rethrown ClassCastException.
        if (context instanceof Activity) {
            try {
                listener = (UiCallback) context;
            } catch (ClassCastException ccx) {
                Log.i("SwiftApp", className + ".onAttach(Context context)--->CCX<" + ccx.getMessage() + ">");
                throw new ClassCastException(context.toString() + " missing implementation!");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        className = this.getClass().getSimpleName();
        // Every field is restored and args rebuilt, because the Bundle passed to newInstance is
        // not kept across recreation.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("Title_Key");
            minValue = savedInstanceState.getInt("Min_Key");
            maxValue = savedInstanceState.getInt("Max_Key");
            value = savedInstanceState.getDouble("Dflt_Key");

            args = new Bundle();
            args.putString("Title_Key", title);
            args.putInt("Min_Key", minValue);
            args.putInt("Max_Key", maxValue);
            args.putDouble("Dflt_Key", value);
            args.putString("ActSrc_Key", savedInstanceState.getString("ActSrc_Key"));
            args.putInt("Target_Key", savedInstanceState.getInt("Target_Key"));

            dismissed = savedInstanceState.getBoolean("Dismiss_Key");
        }

        if (dismissed) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        final View view = inflater.inflate(R.layout.duration_pkr_dlg, container, false);
        ((TextView) (view.findViewById(R.id.durationPkrDlgTitleTv))).setText(args.getString("Title_Key"));

        final NumberPicker hrPicker = view.findViewById(R.id.durationPkrDlgHr);
        hrPicker.setMinValue(minValue);
        hrPicker.setMaxValue(maxValue);
        // The cast drops the fraction, so 2.5 shows 2 hours.
        hrPicker.setValue((int) (value));
        hrPicker.setOnValueChangedListener(this);

        final NumberPicker minPicker = view.findViewById(R.id.durationPkrDlgMin);
        // Index 0 shows "00" and index 1 shows "30".
        final String[] minArray = new String[]{"00", "30"};
        minPicker.setMinValue(0);
        minPicker.setMaxValue(minArray.length - 1);
        minPicker.setDisplayedValues(minArray);
        minPicker.setOnValueChangedListener(this);
        // (value % 1) * 10 is 5 only for a .5 fraction; 2.5 gives index 1 and 2.0 gives 0, while a
        // fraction like .25 gives 2 and falls back to "00".
        minPicker.setValue(((int) (value % 1L * 10) == 5) ? 1 : 0);
        // Without wrapping the two-entry wheel stops at its ends instead of cycling.
        minPicker.setWrapSelectorWheel(false);

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (getActivity() != null && getActivity().isChangingConfigurations()) {
            return;
        }

        dismissed = true;

        // value is untouched if neither picker moved, so the starting default is returned, for
        // example "2.5".
        args.putString("Result_Key", String.valueOf(value));
        listener.onNotify(args);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("Title_Key", title);
        outState.putInt("Min_Key", minValue);
        outState.putInt("Max_Key", maxValue);
        outState.putDouble("Dflt_Key", value);
        outState.putString("ActSrc_Key", args.getString("ActSrc_Key"));
        outState.putInt("Target_Key", args.getInt("Target_Key"));
        outState.putBoolean("Dismiss_Key", dismissed);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Handles user selection of the hour and half-hour values
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Changing hours keeps the half-hour part: value 2.5 with new hour 3 becomes 3.5. Changing
        // the minute picker keeps the whole hours: 3.5 with index 0 becomes 3.0.
        if (picker.getId() == R.id.durationPkrDlgHr) {
            value = newVal + value % 1;
        } else {
            value = Math.floor(value) + (newVal == 0 ? 0 : .5);
        }
    }
}
