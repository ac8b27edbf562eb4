/*
 * Lets the user pick an age range with two NumberPickers and reports it to the host activity when
 * the dialog closes. newInstance seeds the bounds and the current selection from a Bundle, and
 * onValueChange keeps the max picker from going below the chosen minimum. onDismiss writes the
 * range into that same args Bundle and passes it to the UiCallback obtained in onAttach.
 * onSaveInstanceState and onCreate carry the state across recreation, including whether the dialog
 * was already dismissed.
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

public class AgeRangePickerDialog extends DialogFragment implements NumberPicker.OnValueChangeListener {
	private static String TAG;

	private String title;
	private int min;
	private int max;
	private int selectedMin;
	private int selectedMax;
	private Bundle args;
	private UiCallback listener;
	private boolean dismissed = false;
	private NumberPicker maxPicker;

	public AgeRangePickerDialog() {
		TAG = getClass().getSimpleName();
	}


	public static AgeRangePickerDialog newInstance(Bundle args) {
		AgeRangePickerDialog dlg = new AgeRangePickerDialog();
		dlg.args = args;
		dlg.title = args.getString("Title_Key");
		dlg.min = args.getInt("Min_Key");
		dlg.max = args.getInt("Max_Key");
		// Content_Key must have the form "min - max". For example, "18 - 35" gives indexOf 2, so
		// selectedMin is 18 and substring(5) gives selectedMax 35. Without Content_Key, both
		// selections stay 0.
		String age = args.getString("Content_Key");
		if (age != null) {
			dlg.selectedMin = Integer.parseInt(age.substring(0, age.indexOf(" - ")));
			dlg.selectedMax = Integer.parseInt(age.substring(age.indexOf(" - ") + 3));
		}

		return dlg;
	}


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			try {
				// The host activity must implement UiCallback. A failed cast is logged and
				// rethrown with a clearer message.
				listener = (UiCallback) context;
			} catch (ClassCastException cx) {
				Log.i("SwiftApp", TAG + ".onAttach(Context context)--->CCX<" + cx.getMessage() + ">");
				throw new ClassCastException(context.toString() + " missing implementation!");
			}
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = getClass().getSimpleName();

		// Only a recreated fragment restores here. The rebuilt args hold the selection under
		// Dflt_Key and Dflt1_Key rather than Content_Key, and they keep ActSrc_Key and Target_Key
		// so these are present again when onDismiss sends args.
		if (savedInstanceState != null) {
			title = savedInstanceState.getString("Title_Key");
			min = savedInstanceState.getInt("Min_Key");
			max = savedInstanceState.getInt("Max_Key");
			selectedMin = savedInstanceState.getInt("Dflt_Key");
			selectedMax = savedInstanceState.getInt("Dflt1_Key");
			args = new Bundle();
			args.putString("Title_Key", title);
			args.putInt("Min_Key", min);
			args.putInt("Max_Key", max);
			args.putInt("Dflt_Key", selectedMin);
			args.putInt("Dflt1_Key", selectedMax);
			args.putString("ActSrc_Key", savedInstanceState.getString("ActSrc_Key"));
			args.putInt("Target_Key", savedInstanceState.getInt("Target_Key"));
			dismissed = savedInstanceState.getBoolean("Dismiss_Key");
		}

		// A dialog that was saved after being dismissed closes again at once instead of
		// reappearing.
		if (dismissed) {
			dismiss();
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View view = inflater.inflate(R.layout.age_range_pkr_dlg, container, false);
		((TextView) view.findViewById(R.id.ageRangePkrDlgTitleTv)).setText(args.getString("Title_Key"));
		//Set the Min picker
		NumberPicker minPicker = (NumberPicker) view.findViewById(R.id.ageRangePkrDlgMin);
		minPicker.setMinValue(min);
		minPicker.setMaxValue(max);
		minPicker.setValue(selectedMin);
		minPicker.setOnValueChangedListener(this);
		//Set up the max picker
		maxPicker = (NumberPicker) view.findViewById(R.id.ageRangePkrDlgMax);
		// The max picker's floor starts at the chosen minimum, so the upper bound cannot be set
		// below the lower one.
		maxPicker.setMinValue(selectedMin);
		maxPicker.setMaxValue(max);
		maxPicker.setValue(selectedMax);
		maxPicker.setOnValueChangedListener(this);
		maxPicker.setWrapSelectorWheel(false);

		return view;
	}


	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// A dismissal caused by a configuration change is skipped, so the result is reported only
		// when the dialog really closes.
		if (getActivity() != null && getActivity().isChangingConfigurations()) {
			return;
		}
		dismissed = true;
		// The result uses the same "min - max" format that newInstance parses. For example, 18 and
		// 35 give "18 - 35".
		args.putString("Result_Key", String.valueOf(selectedMin) + " - " + String.valueOf(selectedMax));
		listener.onNotify(args);
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("Title_Key", title);
		outState.putInt("Min_Key", min);
		outState.putInt("Max_Key", max);
		outState.putInt("Dflt_Key", selectedMin);
		outState.putInt("Dflt1_Key", selectedMax);
		outState.putString("ActSrc_Key", args.getString("ActSrc_Key"));
		outState.putInt("Target_Key", args.getInt("Target_Key"));
		outState.putBoolean("Dismiss_Key", dismissed);
	}


	@Override
	public void onStart() {
		super.onStart();
	}


	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		if (picker.getId() == R.id.ageRangePkrDlgMin) {
			selectedMin = newVal;
			maxPicker.setMinValue(selectedMin);
			//Raising the lower bound may move the max picker without a callback
			selectedMax = maxPicker.getValue();
		} else {
			selectedMax = newVal;
		}
	}
}
