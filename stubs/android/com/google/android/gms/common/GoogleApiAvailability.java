/*
 * Stand-in for Google Play services: reports the services available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS in this stub, whatever the device; Google Play services reports missing,
        // outdated or disabled installations with other codes.
        return ConnectionResult.SUCCESS;
    }

    /** isUserResolvableError: nothing the user could install or update here. */
    public boolean a(int errorCode) {
        return false;
    }

    /** getErrorString */
    public String c(int errorCode) {
        return errorCode == ConnectionResult.SUCCESS ? "SUCCESS" : "Google Play services error " + errorCode;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return getErrorDialog(activity, errorCode, requestCode, null);
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode,
                                 DialogInterface.OnCancelListener cancelListener) {
        return new AlertDialog.Builder(activity).setMessage(c(errorCode)).setOnCancelListener(cancelListener).create();
    }
}
