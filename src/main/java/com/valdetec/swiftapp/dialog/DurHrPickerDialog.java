package com.valdetec.swiftapp.dialog;

import android.os.Bundle;

/**
 * Picks a service duration in hours from the texts in Vals_Key, such as "2.0", "2.5" and "3.0".
 * It works as DurDayPickerDialog does; only the texts it is given differ.
 */
public class DurHrPickerDialog extends DurDayPickerDialog {

    public static DurHrPickerDialog newInstance(Bundle args) {
        DurHrPickerDialog frag = new DurHrPickerDialog();
        frag.args = args;
        return frag;
    }
}
