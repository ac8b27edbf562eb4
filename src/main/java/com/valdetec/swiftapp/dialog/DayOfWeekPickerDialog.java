/*
 * Lets the user tick days of the week and returns them as a seven-character '1'/'0' mask to the
 * hosting activity. The starting mask comes from the Bundle's "Dflt_Key" and sets the seven check
 * boxes in onCreateView. onDismiss reads the boxes back in the same order, stores the mask under
 * "Result_Key" and calls the activity's UiCallback. The mask, the caller's source and target keys
 * and a dismissed flag are saved so a recreated dialog can rebuild its Bundle or close itself
 * again.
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
import android.widget.CheckBox;

import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.handlers.UiCallback;

public class DayOfWeekPickerDialog extends DialogFragment {
    /**
     * Static and overwritten by each instance; used only in the onAttach log line.
     */
    private static String className;

    private UiCallback listener;

    private Bundle args;
    // Seven-character mask starting with Sunday, '1' marks a selected day
    private String days;

    private CheckBox sunCheck;
    private CheckBox monCheck;
    private CheckBox tueCheck;
    private CheckBox wedCheck;
    private CheckBox thrCheck;
    private CheckBox friCheck;
    private CheckBox satCheck;

    private boolean dismissed = false;

    public DayOfWeekPickerDialog() {
        className = this.getClass().getSimpleName();
    }

    /**
     * The mask must have at least seven characters, or charAt in onCreateView throws
     * StringIndexOutOfBoundsException.
     */
    public static DayOfWeekPickerDialog newInstance(Bundle args) {
        DayOfWeekPickerDialog dialog = new DayOfWeekPickerDialog();
        dialog.args = args;
        dialog.days = args.getString("Dflt_Key");

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A non-Activity context leaves listener null; an Activity without UiCallback fails here
        // with a clearer ClassCastException.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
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
        // The rebuilt args hold only the mask and the caller's source and target keys, because
        // these are all this dialog saves.
        if (savedInstanceState != null) {
            days = savedInstanceState.getString("Dflt_Key");
            args = new Bundle();
            args.putString("Dflt_Key", days);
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

        final View view = inflater.inflate(R.layout.dow_pkr_dlg, container, false);

        sunCheck = view.findViewById(R.id.dowPkrDlgSunCb);
        monCheck = view.findViewById(R.id.dowPkrDlgMonCb);
        tueCheck = view.findViewById(R.id.dowPkrDlgTueCb);
        wedCheck = view.findViewById(R.id.dowPkrDlgWedCb);
        thrCheck = view.findViewById(R.id.dowPkrDlgThrCb);
        friCheck = view.findViewById(R.id.dowPkrDlgFriCb);
        satCheck = view.findViewById(R.id.dowPkrDlgSatCb);

        // Index 0 is Sunday; for example "0111110" ticks Monday through Friday only.
        sunCheck.setChecked(days.charAt(0) == '1');
        monCheck.setChecked(days.charAt(1) == '1');
        tueCheck.setChecked(days.charAt(2) == '1');
        wedCheck.setChecked(days.charAt(3) == '1');
        thrCheck.setChecked(days.charAt(4) == '1');
        friCheck.setChecked(days.charAt(5) == '1');
        satCheck.setChecked(days.charAt(6) == '1');

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Skips the result during a configuration change, so the dialog is rebuilt rather than
        // reported as closed.
        if (getActivity() != null && getActivity().isChangingConfigurations()) {
            return;
        }

        dismissed = true;

        // Builds the mask in the same Sunday-first order that was read in onCreateView, so a round
        // trip with no clicks returns the input unchanged.
        final char[] daysResult = {
                sunCheck.isChecked() ? '1' : '0',
                monCheck.isChecked() ? '1' : '0',
                tueCheck.isChecked() ? '1' : '0',
                wedCheck.isChecked() ? '1' : '0',
                thrCheck.isChecked() ? '1' : '0',
                friCheck.isChecked() ? '1' : '0',
                satCheck.isChecked() ? '1' : '0'
        };
        days = new String(daysResult);
        // The mask also replaces days, so a later save stores the user's choice.
        args.putString("Result_Key", days);
        listener.onNotify(args);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved mask is the one onCreate restores into "Dflt_Key".
        outState.putString("Dflt_Key", days);
        outState.putString("ActSrc_Key", args.getString("ActSrc_Key"));
        outState.putInt("Target_Key", args.getInt("Target_Key"));
        outState.putBoolean("Dismiss_Key", dismissed);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
