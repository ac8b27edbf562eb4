package com.valdetec.swiftapp.anim;

import android.os.Bundle;

import com.valdetec.lib.util.Codes;

/**
 * Builds the argument bundles that the picker dialogs and InstMsgDialog read. ActSrc_Key names
 * the fragment that opened a picker, and Target_Key the id of the field the result goes to.
 */
public class BundleBuilder {

	/**
	 * For DatePickerDialogFragment and TimePickerDialog: value is the current text, in fmt.
	 */
	public static Bundle buildDateBundle(String title, String value, Codes.DateTimeFormat fmt, String actSrc, int targetId) {
		Bundle b = buildPickerBundle(title, actSrc, targetId);
		b.putString("DtStart_Key", value);
		b.putInt("DtFmt_Key", fmt.getCode());
		return b;
	}

	public static Bundle buildTimeInputBundle(String title, String value, Codes.DateTimeFormat fmt, String actSrc, int targetId) {
		return buildDateBundle(title, value, fmt, actSrc, targetId);
	}

	/**
	 * For NumberPickerDialog.
	 */
	public static Bundle buildIntInputBundle(String title, int min, int max, int dflt, String actSrc, int targetId) {
		Bundle b = buildPickerBundle(title, actSrc, targetId);
		b.putInt("Min_Key", min);
		b.putInt("Max_Key", max);
		b.putInt("Dflt_Key", dflt);
		return b;
	}

	/**
	 * For DurationPickerDialog, whose default may be a fraction.
	 */
	public static Bundle buildNumberInputBundle(String title, int min, int max, double dflt, String actSrc, int targetId) {
		Bundle b = buildPickerBundle(title, actSrc, targetId);
		b.putInt("Min_Key", min);
		b.putInt("Max_Key", max);
		b.putDouble("Dflt_Key", dflt);
		return b;
	}

	/**
	 * For AgeRangePickerDialog: current is the field's text, such as "18 - 35".
	 */
	public static Bundle buildTextInputBundle(String title, int min, int max, String current, String actSrc, int targetId) {
		Bundle b = buildPickerBundle(title, actSrc, targetId);
		b.putInt("Min_Key", min);
		b.putInt("Max_Key", max);
		b.putString("Content_Key", current);
		return b;
	}

	/**
	 * For DayOfWeekPickerDialog: current is the 7-character day mask.
	 */
	public static Bundle buildSelectionBundle(String current, String actSrc, int targetId) {
		Bundle b = new Bundle();
		b.putString("Dflt_Key", current);
		b.putString("ActSrc_Key", actSrc);
		b.putInt("Target_Key", targetId);
		return b;
	}

	/**
	 * For InstMsgDialog: contentJson is the row's view for the given role.
	 */
	public static Bundle buildServiceBundle(Codes.SyncOperation op, String contentJson, Codes.UiScreen src,
			Codes.ActionType act, Codes.ActorRole role) {
		Bundle b = new Bundle();
		b.putInt("SvcType_Key", op.getCode());
		b.putString("Content_Key", contentJson);
		b.putString("ActSrc_Key", src.toString());
		b.putInt("ActType_Key", act.getCode());
		b.putInt("UserType_Key", role.getCode());
		return b;
	}

	private static Bundle buildPickerBundle(String title, String actSrc, int targetId) {
		Bundle b = new Bundle();
		b.putString("Title_Key", title);
		b.putString("ActSrc_Key", actSrc);
		b.putInt("Target_Key", targetId);
		return b;
	}
}
