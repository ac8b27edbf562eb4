/*
 * Shows a date-picker dialog seeded from a caller's Bundle and returns the chosen date to the
 * hosting activity. newInstance reads the start date and format code from the Bundle. onCreateView
 * bounds and initialises the picker. onDateChanged turns each change into a formatted string shown
 * in a text view. onDismiss writes that string into the same Bundle under "Result_Key" and passes
 * it to the activity's UiCallback. A dismissed flag and the Bundle's keys are saved across
 * recreation, so a dialog the user already closed dismisses itself again when it is rebuilt.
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
import android.widget.DatePicker;
import android.widget.TextView;

import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.handlers.UiCallback;

import java.util.Calendar;

public class DatePickerDialogFragment extends DialogFragment
        implements DatePicker.OnDateChangedListener {
    /**
     * Static, so it is shared by every instance and holds the simple name of whichever instance
     * was constructed last; it is read only for the log message in onAttach.
     */
    private static String className;

    private UiCallback listener;

    private Bundle args;
    /**
     * Date text in the format identified by dateFormat; it seeds the picker, is rewritten on every
     * picker change and is returned as the result.
     */
    private String selectedDate;
    private int dateFormat;
    private TextView selectedDateView;

    /**
     * Becomes true only on a dismissal that is not a configuration change, and survives recreation
     * through "Dismiss_Key".
     */
    private boolean dismissed = false;

    public DatePickerDialogFragment() {
        className = this.getClass().getSimpleName();
    }

    /**
     * Fields are set directly rather than through setArguments, so they live only in this object;
     * after recreation the no-argument constructor runs and onCreate rebuilds them from saved
     * state. args must not be null, since its getters are called at once.
     */
    public static DatePickerDialogFragment newInstance(Bundle args) {
        DatePickerDialogFragment dialog = new DatePickerDialogFragment();
        dialog.args = args;
        dialog.selectedDate = args.getString("DtStart_Key");
        dialog.dateFormat = args.getInt("DtFmt_Key");

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is cast; if it does not implement UiCallback, the cast failure
        // is rethrown with the context in the message, and for any other context listener stays
        // null.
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

        // Rebuilds args with every key the dialog and its caller rely on, including the caller's
        // "ActSrc_Key" and "Target_Key", because the Bundle handed to newInstance is not kept
        // across recreation.
        if (savedInstanceState != null) {
            selectedDate = savedInstanceState.getString("DtStart_Key");
            dateFormat = savedInstanceState.getInt("DtFmt_Key");

            args = new Bundle();
            args.putString("DtStart_Key", selectedDate);
            args.putString("Title_Key", savedInstanceState.getString("Title_Key"));
            args.putString("ActSrc_Key", savedInstanceState.getString("ActSrc_Key"));
            args.putInt("Target_Key", savedInstanceState.getInt("Target_Key"));
            args.putLong("Min_Key", savedInstanceState.getLong("Min_Key"));
            args.putLong("Max_Key", savedInstanceState.getLong("Max_Key"));
            dismissed = savedInstanceState.getBoolean("Dismiss_Key");
        }

        // A dialog recreated after the user closed it is dismissed again instead of reappearing.
        if (dismissed) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature must be requested before the view is added to the window, so this runs
        // first.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        final View view = inflater.inflate(R.layout.dt_dlg, container, false);
        ((TextView) (view.findViewById(R.id.dtDlgTitleTv))).setText(args.getString("Title_Key"));
        selectedDateView = view.findViewById(R.id.dtDlgSelDtTv);
        selectedDateView.setText(selectedDate);

        final DatePicker dtPicker = view.findViewById(R.id.dtDlgDtPkr);
        dtPicker.setMinDate(args.getLong("Min_Key"));
        dtPicker.setMaxDate(args.getLong("Max_Key"));

        Calendar calendar = Calendar.getInstance();
        // The stored text is parsed with the caller's format; Calendar months are zero-based, as
        // DatePicker.init expects.
        calendar.setTime(SaUtil.parseDate(selectedDate, Codes.DateTimeFormat.fromCode(dateFormat)));
        dtPicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this);

        return view;
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        String y = String.valueOf(year);
        // Converts the picker's zero-based month to a two-digit one; month 2 with day 5 gives "03"
        // and "05".
        String m = ((month + 1) < 10) ? ("0" + String.valueOf(month + 1)) : String.valueOf(month + 1);
        String d = (day < 10) ? ("0" + String.valueOf(day)) : String.valueOf(day);

        // The string is parsed with DT_FMT and then reformatted into the caller's format, so the
        // result always follows dateFormat.
        selectedDate = SaUtil.formatDate(SaUtil.parseDate(m + "/" + d + "/" + y, Codes.DateTimeFormat.DT_FMT),
                Codes.DateTimeFormat.fromCode(dateFormat));
        selectedDateView.setText(selectedDate);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // A dismissal caused by rotation or another configuration change is not the user's choice,
        // so no result is sent and the flag stays false.
        if (getActivity() != null && getActivity().isChangingConfigurations()) {
            return;
        }

        dismissed = true;

        // The result travels in the caller's own Bundle, so the callback also receives
        // "ActSrc_Key" and "Target_Key" to tell which field asked.
        args.putString("Result_Key", selectedDate);
        listener.onNotify(args);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys mirror the ones read back in onCreate; changing one side without the other
        // breaks restoration.
        outState.putString("DtStart_Key", selectedDate);
        outState.putInt("DtFmt_Key", dateFormat);
        outState.putString("ActSrc_Key", args.getString("ActSrc_Key"));
        outState.putString("Title_Key", args.getString("Title_Key"));
        outState.putInt("Target_Key", args.getInt("Target_Key"));
        outState.putLong("Min_Key", args.getLong("Min_Key"));
        outState.putLong("Max_Key", args.getLong("Max_Key"));
        outState.putBoolean("Dismiss_Key", dismissed);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
