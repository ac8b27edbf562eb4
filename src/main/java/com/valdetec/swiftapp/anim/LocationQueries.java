/*
 * Runs the validation checks and content-provider lookups used for service profiles, credentials
 * and locations, with an Activity supplying the ContentResolver for every query. Each lookup
 * builds a parameterized selection, queries one provider URI, reports or reads the first matching
 * row, and closes the cursor. The two validators return an empty string when the record passes, or
 * a readable message otherwise. compareWithOffset and the validators do not touch the Activity.
 */
package com.valdetec.swiftapp.anim;

import android.app.Activity;
import android.database.Cursor;

import com.valdetec.lib.model.SvcPf;
import com.valdetec.lib.model.UserCred;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.SwiftProviderContract;
import com.valdetec.lib.util.AppConfig;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@SuppressWarnings("unused")
public class LocationQueries {

    private static String tag;
    /**
     * Source of the ContentResolver for all queries; the private no-argument constructor leaves it
     * unset, so usable instances come only from the Activity constructor.
     */
    private Activity activity;

    private LocationQueries() {

    }

    public LocationQueries(Activity activity) {
        // tag is static, so every new instance rewrites the same shared value with the simple
        // class name.
        tag = getClass().getSimpleName();

        this.activity = activity;
    }

    /**
     * Shifts the current time by offsetMS and compares compDate against it by instant: negative if
     * compDate is earlier, zero if equal, positive if later; e.g. offsetMS 3600000 sets the mark
     * one hour ahead, so a compDate 30 minutes from now gives a negative result.
     */
    public int compareWithOffset(Date compDate, TimeZone tz, long offsetMS) {
        Date offsetDateTime = new Date((new Date()).getTime() + offsetMS);
        Calendar date2c = Calendar.getInstance();
        date2c.setTime(offsetDateTime);
        Calendar date1c = Calendar.getInstance();
        date1c.setTime(compDate);

        return date1c.compareTo(date2c);
    }

    /**
     * Each failed check adds a message ending in ", ", so with both failing the result is "No
     * Available Days selected, rate must be $15 or more".
     */
    public String validateProfile(SvcPf pRec, Codes.ActionType at) {
        String valid = "";

        if (pRec.getDow().equals("0000000")) valid = "No Available Days selected, ";
        if (pRec.getRate() < AppConfig.Ratios.ratio) {// verify hourly rate
            // The rate message is lower-cased when it follows the days message and capitalized
            // when it is the first one.
            valid += (valid.length() > 0) ? "rate must be $15 or more, " : "Rate must be $15 or more, ";
        }

        // Drops the trailing ", " left by the last message; an empty result is returned unchanged.
        return (valid.length() > 0) ? valid.substring(0, valid.length() - 2) : valid;
    }

    public String validateCredential(UserCred cRec) {
        String valid = "";
        // Only the CERT_LICENSE qualification type needs a Cert/License ID; every other type
        // passes.
        if (Codes.QualificationType.fromCode(cRec.getCredType()) == Codes.QualificationType.CERT_LICENSE) {
            if (cRec.getCert().equals("")) valid = "Missing Cert/License ID";
        }
        return valid;
    }

    public boolean hasLocationWithId(long locId) {
        String selection = "LocId = ? and Status = ?";
        // The status filter matches ACTIVE rows by their numeric code passed as text.
        String[] selectArgs = new String[] { Long.toString(locId), Integer.toString(Codes.RequestStatus.ACTIVE.getCode())};
        Cursor cur = activity.getContentResolver().query(SwiftProviderContract.SvcPf2.selUri,
                SwiftProviderContract.SvcPf2.keyProjection, selection, selectArgs, null);

        // A null cursor is treated the same as no matching row.
        boolean genError = cur != null && cur.getCount() > 0;
        if (cur != null) cur.close();

        return genError;
    }

    /**
     * True when any row in the user location view has exactly this LocName.
     */
    public boolean hasLocationName(String name) {// duplicate name
        String selection = "LocName = ?";
        String[] selectArgs = new String[] {name};
        Cursor cur = activity.getContentResolver().query(SwiftProviderContract.UserLocView.uri,
                SwiftProviderContract.UserLocView.projection, selection, selectArgs, null);

        boolean genError = cur != null && cur.getCount() > 0;
        if (cur != null) cur.close();

        return genError;
    }

    @SuppressWarnings("SpellCheckingInspection")
    public boolean hasLocationAddress(String city, String st, String zip) {
        final String selection = "City = ? and State = ? and Zip = ?";
        String[] selectArgs = new String[] {city, st, zip};
        Cursor cur = activity.getContentResolver().query(SwiftProviderContract.ZipCode.uri,
                SwiftProviderContract.ZipCode.projection, selection, selectArgs, null);

        boolean genError = cur != null && cur.getCount() > 0;
        if (cur != null) cur.close();

        return genError;
    }

    /**
     * Returns column 8 of the first row matching the zip, or "" when there is no row or the cursor
     * is null.
     */
    public String getAddressByZip(String zip) {
        String addr = "";
        final String selection = "Zip = ?";
        String[] selectArgs = new String[] {zip};
        Cursor cur = activity.getContentResolver().query(SwiftProviderContract.ZipCode.uri,
                SwiftProviderContract.ZipCode.projection, selection, selectArgs, null);

        if (cur != null && cur.getCount() > 0) {
            cur.moveToNext();
            addr = cur.getString(8);
        }
        if (cur != null) cur.close();

        return addr;
    }
}
