/*
 * Shows a 12-hour time picker whose minutes are limited to quarter hours, starting from a time
 * parsed from the arguments or from the current time. Each change rewrites dtStart in the given
 * date format, keeping its date and replacing the time. On a final dismiss, that string is
 * returned to the UiCallback host under Result_Key, together with the original title, source and
 * target keys.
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
import android.widget.TimePicker;

import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.Codes.DateTimeFormat;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.handlers.UiCallback;

import java.util.Calendar;

/**
 * Launches a time picker with quarter-hour minutes based on configuration supplied 
 * through arguments bundle. Requires an action source callback.
 * 
 * <br><br>
 * 
 * @see Bundle
 */
public class TimePickerDialog extends DialogFragment 
	implements TimePicker.OnTimeChangedListener {
		
	private static String logTag;
	
	private UiCallback host;
	private Bundle args;
	private boolean dismissed = false;
	private String dtStart;
	private int dtFmt;
	
	// ************************
	// METHODS
	// ************************
	public TimePickerDialog () {
		logTag = this.getClass().getSimpleName();
	}
	
	public static TimePickerDialog newInstance(Bundle args) {
		TimePickerDialog f = new TimePickerDialog();
		
		f.args = args;
		f.dtStart = args.getString("DtStart_Key");
		f.dtFmt = args.getInt("DtFmt_Key");
		return f;
	}

	 
    // ************************
	// LIFE CYCLE METHODS
	// ************************
	@Override
	public void onAttach(Context c) {
		super.onAttach(c);
		
		if (c instanceof Activity) {
			Activity activity = (Activity) c;
		
			try {
				host = (UiCallback) c;
			} catch (ClassCastException ccx) {
				Log.i("SwiftApp", logTag + ".onAttach(Context context)--->CCX<" + ccx.getMessage() + ">");
				throw new ClassCastException(c.toString() + " missing implementation!");
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(savedInstanceState != null) {
			dismissed = savedInstanceState.getBoolean("Dismiss_Key");
			dtStart = savedInstanceState.getString("DtStart_Key");
			dtFmt = savedInstanceState.getInt("DtFmt_Key");
			
			// Rebuilds args from saved state so onCreateView and onDismiss can read the same keys
			// as a fresh instance.
			args = new Bundle();
			args.putString("DtStart_Key", dtStart);
			args.putString("Title_Key", savedInstanceState.getString("Title_Key"));
			args.putString("ActSrc_Key", savedInstanceState.getString("ActSrc_Key"));
			args.putInt("Target_Key", savedInstanceState.getInt("Target_Key"));
		}
		 
		if (dismissed) this.dismiss();
	};
	
    @Override
    public View onCreateView(LayoutInflater inflater, 
             ViewGroup container, Bundle savedInstanceState) {
    	getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    	
        // construct the parent view for the dialog using the object layout
        View v = inflater.inflate(R.layout.tm_dlg, container, false);

        // set the title with the value supplied through the arguments bundle
        TextView title = (TextView) v.findViewById(R.id.tmDlgTitleTv);
        title.setText(args.getString("Title_Key"));
        
        // configure time picker	
        TimePicker tmPk = (TimePicker) v.findViewById(R.id.tmDlgTmPkr);
        tmPk.setOnTimeChangedListener(this);
        tmPk.setIs24HourView(false);
        
        // minute spinner restricted to quarter hours
        NumberPicker minute = (NumberPicker) 
        ((ViewGroup) ((ViewGroup) tmPk.getChildAt(0)).getChildAt(0)).getChildAt(2);

        if (minute != null) {
            minute.setMinValue(0);
            // The spinner then holds indexes 0 to 3, shown as 00, 15, 30 and 45, so minutes are
            // set and reported as indexes rather than minutes.
            minute.setMaxValue(3);
            
            String[] displayVals = {"00","15","30","45"};
            minute.setDisplayedValues(displayVals);
        }
        
        Calendar tm = Calendar.getInstance();
        if (dtStart != null) tm.setTime(SaUtil.parseDate(dtStart, DateTimeFormat.fromCode(dtFmt)));
        int hour = tm.get(Calendar.HOUR_OF_DAY);
        int minuteVal = tm.get(Calendar.MINUTE);
        
        int minuteIndx;
        // Any minute other than exactly 15, 30 or 45 starts at index 0, e.g. 10:20 opens as 10:00.
        if (minuteVal == 15) minuteIndx = 1;
        else if (minuteVal == 30) minuteIndx = 2;
        else if (minuteVal == 45) minuteIndx = 3;
        else 
            minuteIndx = 0;
        
        tmPk.setCurrentHour(hour);
        tmPk.setCurrentMinute(minuteIndx);
        
        return v;
    }
    
	@Override
	public void onDismiss(DialogInterface d) {		
		super.onDismiss(d);
		// A dismiss caused by a configuration change neither marks the dialog dismissed nor sends
		// a result.
		if (getActivity() != null && getActivity().isChangingConfigurations()) {
			return;
		}
		dismissed = true;
	    
		// return selected time to interested observers
		args.putString("Result_Key", dtStart);
		host.onNotify(args);		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	     
	    outState.putString("Title_Key", args.getString("Title_Key")); 
	    outState.putString("DtStart_Key", dtStart);
	    outState.putInt("DtFmt_Key", dtFmt);
	    outState.putString("ActSrc_Key", args.getString("ActSrc_Key"));
	    outState.putInt("Target_Key", args.getInt("Target_Key"));
	    
	    outState.putBoolean("Dismiss_Key", dismissed);
	}
	
	@Override
	public void onStart() {		
		super.onStart();
	}	
	
	// **********************************************************
	// INTERFACE: TimePicker.OnTimeChangedListener handlers
	@Override
	public void onTimeChanged(TimePicker view, int hour, int minute) {
		
		// Turns the quarter-hour spinner index back into minutes; indexes outside 0 to 3 give 0.
		int minuteVal = 0;
		if (minute == 0) minuteVal = 0;
		else if (minute == 1) minuteVal = 15;
		else if (minute == 2) minuteVal = 30;
		else if (minute == 3) minuteVal = 45;
		 
		Calendar tm = Calendar.getInstance();
		if (dtStart != null) tm.setTime(SaUtil.parseDate(dtStart, DateTimeFormat.fromCode(dtFmt)));
		tm.set(Calendar.SECOND, 0);
		// With AM_PM fixed to AM, the lenient Calendar takes the picker's 0 to 23 hour as an
		// offset from midnight, so hour 14 with index 2 gives 14:30:00 on dtStart's date.
		tm.set(Calendar.AM_PM, Calendar.AM);
		tm.set(Calendar.HOUR, hour);
		tm.set(Calendar.MINUTE, minuteVal);
		
		dtStart = SaUtil.formatDate(tm.getTime(),DateTimeFormat.fromCode(dtFmt));
	}
}
