/*
 * Builds and submits a plumber service request from a form of pickers, spinners, check boxes and a
 * location field. The lifecycle runs in order: onAttach keeps the activity and creates the
 * location helper, onCreate reads the action type and any saved state, onCreateView binds the
 * controls, and the first onResume fills them from an existing request or from category defaults.
 * Picker dialogs return their values through onPrimaryAction, keyed by the target view's ID. On
 * submit, buildRequest collects the form into a SvcReq and validateRequest checks it. A SubmitTask
 * thread then posts it encrypted and reports back through onNotifUpdateWithHandler, which either
 * navigates to the match screen or shows a message.
 */
package com.valdetec.swiftapp.svcreq;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valdetec.lib.mapper.UserLocMapper;
import com.valdetec.lib.model.RsrcReqDflt;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;
import com.valdetec.lib.model.SvcReq;
import com.valdetec.lib.model.SvcReqExt;
import com.valdetec.lib.model.UserLoc;
import com.valdetec.lib.util.AppConfig;
import com.valdetec.lib.util.AppConfig.Limits;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.Codes.ScreenId;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.lib.util.SwiftProviderContract.UserLocView;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.adapter.BasicSpinnerAdapter;
import com.valdetec.swiftapp.dialog.AgeRangePickerDialog;
import com.valdetec.swiftapp.dialog.DatePickerDialogFragment;
import com.valdetec.swiftapp.dialog.DurationPickerDialog;
import com.valdetec.swiftapp.dialog.FailAlertDialog;
import com.valdetec.swiftapp.dialog.MessageDialog;
import com.valdetec.swiftapp.dialog.TimePickerDialog;
import com.valdetec.swiftapp.dialog.UserLocListDialog;
import com.valdetec.swiftapp.handlers.NotifListenerWithHandler;
import com.valdetec.swiftapp.handlers.PressStateListener;
import com.valdetec.swiftapp.handlers.UiCallback;
import com.valdetec.swiftapp.service.UserService;
import com.valdetec.swiftapp.anim.BundleBuilder;
import com.valdetec.swiftapp.anim.ServiceResources;
import com.valdetec.swiftapp.anim.LocationQueries;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Screen for composing a plumber service request.
 */
public class SvcReqPlumberFragment extends Fragment implements BundleActionListener,
        NotifListenerWithHandler {
    /**
     * Static, so all instances share it; each constructor call overwrites it with the same simple
     * class name. It is passed to dialogs as the source name and used in log lines.
     */
    private static String className;
    private static final UserService userSession = UserService.getInstance();
    private static final Gson gson = SaUtil.createGson();
    private static final ServiceResources resourceHelper = ServiceResources.getInstance();
    private static final Codes.ServiceCategory category = Codes.ServiceCategory.PLUMBER;
    /**
     * Computed once per class load from the fixed PLUMBER category. fillFromDefaults and the COPY
     * branch of fillFromExistingRequest read the date offset, time, duration, age range and flag
     * defaults from it.
     */
    private static final RsrcReqDflt defaults = Codes.ServiceCategory.getReqDefaults(category);
    private ScrollView scrollView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private Bundle args;
    private Codes.ActionType actType;
    private View rootView; // Root view for frag
    private UiCallback navigationListener;
    /**
     * Set to true in onCreate when state is restored, and by the first onResume. This makes the
     * form fill run only once, so a rotation or a return from a dialog does not overwrite what the
     * user entered.
     */
    private boolean restored = false; // Flag for state recovery after rotation
    private Activity activity; // Context
    private ActionBar actionBar; // Control action bar items
    /**
     * Initial spinner positions used by onCreateView; onCreate replaces both with the saved
     * positions after a rotation.
     */
    private int genderIndex = 3;
    private int edIndex = 5;
    private UserLoc userLoc;
    /**
     * Parsed in onCreate only for UPD and COPY. onResume reads its location ID, so for those
     * action types it must hold a request carrying that ID.
     */
    private SvcReq existingReq;

    // Input controls
    private EditText dateEt;
    private EditText timeEt;
    private EditText durationEt;
    private TextView addressTv;
    private EditText locEt;
    private EditText minAgeEt;
    private Spinner genderSpinner;
    private Spinner edSpinner;
    private CheckBox certifiedCb;
    private CheckBox petsFriendlyCb;
    private CheckBox kidsFriendlyCb;
    private CheckBox sunCb;
    private CheckBox monCb;
    private CheckBox tueCb;
    private CheckBox wedCb;
    private CheckBox thuCb;
    private CheckBox friCb;
    private CheckBox satCb;
    private ProgressBar searchProgress;
    private FrameLayout searchButton;
    private RadioButton cat1Radio0;
    private RadioButton cat1Radio1;
    private RadioButton cat1Radio2;
    private RadioButton cat1Radio3;
    private EditText descEt;

    /**
     * Created in onAttach, so validateRequest, fillFromExistingRequest and buildRequest only work
     * once the fragment is attached.
     */
    private LocationQueries helper;
    private Drawable borderDrawable;

    // Constructor
    public SvcReqPlumberFragment() {
        // Writes the shared static name, so it is set before any dialog or log line reads it.
        className = this.getClass().getSimpleName();
    }

    /**
     * Validate input values
     *
     * @param svcReq Core request
     * @return Validation fail msg
     */
    private String validateRequest(SvcReq svcReq) {
        // An empty result means the request passed; each failure adds its text, so the caller only
        // checks for the empty string.
        String val = "";
        // The string the helper returns for the request's zip code is used directly as a TimeZone
        // ID, so the time check is made in the location's zone.
        TimeZone tz = TimeZone.getTimeZone(helper.getAddressByZip(svcReq.getZip()));
        // A negative result from compareWithOffset, given the request date, that zone and
        // Limits.sessionTimeoutMs, marks the time as too soon and sets the first message.
        if (helper.compareWithOffset(svcReq.getReqDt(), tz,
                Limits.sessionTimeoutMs) < 0) {
            val = "Request date/time must be at least 30 minutes from current time at selected " +
                    "location";
        }
        // The second message is joined with a comma when the first already failed. Both failing
        // gives "Request date/time must be ... location, missing description".
        if (svcReq.getDesc().equals("")) {
            if (val.equals("")) {
                val = "Missing description";
            } else {
                val = val + ", missing description";
            }
        }
        return val;
    }

    /**
     * Format the primary address label string
     *
     * @param userLoc Location entry
     * @return Formatted address
     */
    private String formatAddress(UserLoc userLoc) {
        String result;
        String loc1 = userLoc.getAddr1();
        String loc2 = userLoc.getAddr2();
        if (loc2 != null && !loc2.isEmpty()){
            result = loc1 + ", " + loc2;
        } else {
            result = loc1;
        }
        return result;
    }

    /**
     * Generate service request reference ID
     *
     * @param dt Service request date
     * @param tm Service request time
     * @return String based on user inputs
     */
    private String buildRefId(String dt, String tm) {
        // Extract unique elements from inputs
        String prefix = Codes.ServiceCategory.getLabel(category);
        // Cuts fixed character positions out of the formatted date: 0 to 2, 5 to 7, 9 to 10 and 15
        // to 16. The date text must be at least 17 characters long, or substring throws
        // StringIndexOutOfBoundsException.
        String dayOfWeek = dt.substring(0, 3);
        String month = dt.substring(5, 8);
        String dayOfMonth = dt.substring(9, 11);
        // Takes characters 0 to 4 and 6 to 7 of the time text, so the time must be at least 8
        // characters long.
        String hour = tm.substring(0, 5);
        String min = tm.substring(6, 8);
        String year = dt.substring(15, 17);
        // Pieces are joined as prefix_dayOfWeek_monthDayOfMonth_hourMinYear. buildRequest then
        // appends the first letter of the user's display name.
        return prefix + "_" + dayOfWeek + "_" + month + dayOfMonth + "_" + hour + min + year;
    }

    /**
     * Initialize the location,either with data from DB, or default to billing address
     *
     * @param locId Location ID, if provided
     */
    private void loadLocation(long locId) {
        // -1 is the marker for no stored location; it selects the session's billing location
        // instead of a provider query.
        if (locId == -1) {
            // Use billing address
            userLoc = userSession.getBillingLocation();
        } else {
            String locIdStr = Long.toString(locId);
            String[] args = {locIdStr};
            // Get view data from Provider
            ContentResolver resolver = activity.getContentResolver();
            // Queries the user-location view for the one row whose UserLocId matches; the ID is
            // passed as a bound selection argument.
            Cursor cursor = resolver.query(UserLocView.uri, UserLocView.projection,
                    "UserLocId = ?", args, null);
            if (cursor != null) {
                UserLocMapper mapper = new UserLocMapper();
                List<UserLoc> entries = mapper.readUserLocList(cursor);
                // Takes the first mapped row, so the ID must exist: an empty result throws
                // IndexOutOfBoundsException. A null cursor leaves userLoc as it was before
                // displayLocation runs.
                userLoc = entries.get(0);
                cursor.close();
            }
        }
        // Apply the values to the UI
        displayLocation();
    }

    /**
     * Compile an address city line, zip
     *
     * @param userLoc Loc data
     * @return Formatted string
     */
    private String formatCityLine(UserLoc userLoc) {
        return userLoc.getCity() + ", " + userLoc.getState() + " " + userLoc.getZip();
    }

    /**
     * Builder meant to be used when creating a new instance of a fragment from an old one.
     *
     * @param content Populated content object
     * @return New instance of fragment
     */
    public static SvcReqPlumberFragment newInstance(Bundle content) {
        // The only path that sets args. onCreate reads ActType_Key from it on first start, so a
        // fragment built with the bare constructor has no arguments to read.
        SvcReqPlumberFragment fragment = new SvcReqPlumberFragment();
        // The bundle is expected to carry ActType_Key and, for UPD or COPY, the request JSON under
        // Content_Key.
        fragment.args = content;
        return fragment;
    }

    /**
     * Launch date picker dialog
     */
    private void showDatePicker() {
        // Set up dialog contents
        Bundle dlgContent = BundleBuilder.buildDateBundle(getString(R.string.titleRequestDate),
                dateEt.getText().toString(), Codes.DateTimeFormat.E_MMM_DD_YYYY, className,
                dateEt.getId());
        Calendar rightNow = Calendar.getInstance();
        // The picker's lower bound is the current instant. The upper bound adds 1,209,600,000 ms,
        // which is 14 × 24 × 3600 × 1000.
        dlgContent.putLong("Min_Key",
                rightNow.getTimeInMillis());
        // Allow dates up to 14 days ahead
        dlgContent.putLong("Max_Key",
                rightNow.getTimeInMillis() + 1209600000L);
        // Configure dialog
        DialogFragment dlg = DatePickerDialogFragment.newInstance(dlgContent);
        dlg.show(activity.getFragmentManager(), "Cfm");
    }

    /**
     * Launch time picker dialog
     */
    private void showTimePicker() {
        // Set up dialog contents
        Bundle dlgContent = BundleBuilder.buildDateBundle(getString(R.string.titleRequestTime),
                timeEt.getText().toString(), Codes.DateTimeFormat.TM_FMT,
                className, timeEt.getId());
        // Configure dialog
        DialogFragment dlg = TimePickerDialog.newInstance(dlgContent);
        dlg.show(activity.getFragmentManager(), "Cfm");
    }

    /**
     * Launch age picker dialog
     */
    private void showAgePicker() {
        // Set up dialog contents
        Bundle dlgContent = BundleBuilder.buildTextInputBundle(getString(R.string.titleAgeRequirement),
                13, 70,
                minAgeEt.getText().toString(), className, minAgeEt.getId());
        // Configure dialog
        DialogFragment dlg = AgeRangePickerDialog.newInstance(dlgContent);
        dlg.show(activity.getFragmentManager(), "Cfm");
    }

    /**
     * Launch location picker dialog
     */
    private void showLocationPicker() {
        FragmentManager fm = activity.getFragmentManager();
        // Prevent duplicate dialogs
        Fragment dlg = fm.findFragmentByTag(UserLocListDialog.class.getSimpleName());
        // Looks up the dialog by its class-name tag first, so repeated taps on the location field
        // open only one list.
        if (dlg == null) {
            Bundle dlgContent = new Bundle();
            dlgContent.putString("Title_Key",
                    getString(R.string.titleAvailLocations));
            dlgContent.putString("ActSrc_Key", className);
            dlgContent.putInt("Target_Key", locEt.getId());
            // Configure dialog
            UserLocListDialog.newInstance(dlgContent).show(fm, UserLocListDialog.class.getSimpleName());
        }
    }

    /**
     * Populate the location field
     */
    private void displayLocation() {
        // Format the location data
        String locStr = userLoc.getLoc();
        // displayLocation expects userLoc to be non-null. Callers set it from the provider, the
        // billing location, a picker result or saved state.
        String locStrTrimmed;
        // Truncate text
        if (locStr.length() > Limits.pageSize) {
            // Text longer than Limits.pageSize characters is cut to exactly that many, and "..."
            // is added. Text at or below the limit shows unchanged.
            locStrTrimmed = locStr.substring(0, Limits.pageSize) + "...";
        } else {
            locStrTrimmed = locStr;
        }
        // Display location
        locEt.setText(locStrTrimmed);
        // The address label joins two lines: the street (addr1, plus ", addr2" when addr2 is
        // non-empty) and "city, state zip".
        addressTv.setText(String.format(activity.getString(R.string.valLoc1Loc2),
                formatAddress(userLoc), formatCityLine(userLoc)));
    }

    /**
     * Set location field to default
     */
    private void loadDefaultLocation() {
        // Set initial value to billing address
        userLoc = userSession.getBillingLocation();
        // Query DB to determine a better value
        String locStatus = Integer.toString(Codes.RequestStatus.ACTIVE.getCode());
        String[] args = {locStatus};
        ContentResolver resolver = activity.getContentResolver();
        // Rows are sorted with IsDflt first, so row 0 is the flagged default location when one
        // exists among the active rows.
        Cursor cursor = resolver.query(UserLocView.uri, UserLocView.projection,
                "Status = ?", args, "IsDflt DESC,Status DESC, dateTime(ModDt) DESC");
        if (cursor != null) {
            List<UserLoc> entries;
            if (cursor.getCount() > 0) {
                UserLocMapper mapper = new UserLocMapper();
                entries = mapper.readUserLocList(cursor);
                // The first row replaces the billing location only when it carries the default
                // flag. An empty cursor, or a first row without the flag, keeps billing.
                if (entries.get(0).getIsDflt() > 0) {
                    userLoc = entries.get(0);
                }
            }
            cursor.close();
        }
        // Render the data
        displayLocation();
    }

    /**
     * Launch duration picker dialog
     */
    private void showDurationPicker() {
        // Parses the field's current text as the picker's start value, so the field must always
        // hold a number; any other text throws NumberFormatException. The picker range is 1 to 24.
        double defaultDurationValue = Double.parseDouble(durationEt.getText().toString());
        // Set up dialog contents
        Bundle dlgContent = BundleBuilder.buildNumberInputBundle(getString(R.string.titleNumberofHours),
                1, 24,
                defaultDurationValue, className, durationEt.getId());
        // Configure dialog
        DialogFragment dlg = DurationPickerDialog.newInstance(dlgContent);
        dlg.show(activity.getFragmentManager(), "Cfm");
    }

    /**
     * Load fields with existing request values
     */
    private void fillFromExistingRequest() {
        // Load and parse existing request
        SvcReq svcReq = gson.fromJson(args.getString("Content_Key"), SvcReq.class);
        // When modifying, make sure UI date/time is in the future
        if (actType == Codes.ActionType.UPD) {
            // For an update, the original time is kept only if it is still more than
            // Limits.sessionTimeoutMs in the future.
            Date origReqDt = svcReq.getReqDt();
            Date rightNow = new Date();
            // Example: with the original time 2 hours ahead and a 30-minute limit, now is earlier
            // than original minus 30 minutes, so the original date and time are shown in the
            // location's zone.
            if (rightNow.getTime() < (origReqDt.getTime() - Limits.sessionTimeoutMs)) {
                // Date/time is a future event
                TimeZone tz = TimeZone.getTimeZone(helper.getAddressByZip(svcReq.getZip()));
                dateEt.setText(SaUtil.formatDateTimeInZone(origReqDt,
                        Codes.DateFormatPattern.E_MMM_DD_YYYY, tz));
                timeEt.setText(SaUtil.formatDateTimeInZone(origReqDt,
                        Codes.DateFormatPattern.TM_FMT, tz));
            } else {
                // Date/time is too close or already past
                Calendar newDateTm = SaUtil.roundToQuarterHour(rightNow);
                // Otherwise the fields take the Calendar returned by SaUtil.roundToQuarterHour for
                // the current time, formatted without a location zone.
                dateEt.setText(SaUtil.formatDateTime(newDateTm.getTime(),
                        Codes.DateFormatPattern.E_MMM_DD_YYYY));
                timeEt.setText(SaUtil.formatDate(newDateTm.getTime(),
                        Codes.DateTimeFormat.TM_FMT));
            }
        } else if (actType == Codes.ActionType.COPY) {
            // When copying, simply add configured number of days to Date field
            Calendar newDateTm = Calendar.getInstance();
            // A copy keeps every other value but moves the date forward from today by the
            // category's day offset, and resets the time to the category default.
            newDateTm.add(Calendar.DATE, defaults.getDtOffset());
            dateEt.setText(SaUtil.formatDateTime(newDateTm.getTime(),
                    Codes.DateFormatPattern.E_MMM_DD_YYYY));
            timeEt.setText(defaults.getAvailTm());
        } // else Leave fields to values set in layout XML

        // Apply category level 1 filter
        switch (svcReq.getCat1()) {
            // Stored cat1 values 0 to 3 pick the matching radio button; any other value falls back
            // to the first one.
            case 0:
                cat1Radio0.setChecked(true);
                break;
            case 1:
                cat1Radio1.setChecked(true);
                break;
            case 2:
                cat1Radio2.setChecked(true);
                break;
            case 3:
                cat1Radio3.setChecked(true);
                break;
            default:
                cat1Radio0.setChecked(true);
                break;
        }
        // Duration is shown with one decimal; showDurationPicker and buildRequest later parse this
        // text back as a double.
        durationEt.setText(AppConfig.oneDecimalFormat.format(svcReq.getDur()));
        minAgeEt.setText(String.format(activity.getString(R.string.valRange),
                svcReq.getMinAge(), svcReq.getMaxAge()));
        // The stored sex and education codes are used directly as spinner positions.
        genderSpinner.setSelection(svcReq.getSex());
        edSpinner.setSelection(svcReq.getEdLvl());
        certifiedCb.setChecked(svcReq.getCert() == 1);
        kidsFriendlyCb.setChecked(svcReq.getKidsOk() == 1);
        petsFriendlyCb.setChecked(svcReq.getPetsOk() == 1);
        descEt.setText(svcReq.getDesc());
    }

    /**
     * Set data fields to default values per category
     */
    private void fillFromDefaults() {
        // Only the date, time, duration, age range and three flags get defaults. Category,
        // spinners, description and repeat days keep the values set in onCreateView or the layout.
        Calendar today = Calendar.getInstance();
        today.add(Calendar.DATE, defaults.getDtOffset());
        dateEt.setText(SaUtil.formatDateTime(today.getTime(),
                Codes.DateFormatPattern.E_MMM_DD_YYYY));
        timeEt.setText(defaults.getAvailTm());
        durationEt.setText(AppConfig.oneDecimalFormat.format(defaults.getDur()));
        minAgeEt.setText(String.format(activity.getString(R.string.valRange),
                defaults.getMinAge(), defaults.getMaxAge()));
        certifiedCb.setChecked(defaults.getCert() == 1);
        kidsFriendlyCb.setChecked(defaults.getKidsOk() == 1);
        petsFriendlyCb.setChecked(defaults.getPetsOk() == 1);
    }

    /**
     * Aggregate request components and return the SvcReq object
     *
     * @return SvcReq object
     */
    private SvcReqExt buildRequest() {
        // Used as the creation date, taken when the request is built rather than when it is sent.
        Date prepDate = new Date();
        SvcReq svcReq = new SvcReq();
        // Temporary ID for a new request
        svcReq.setSvcReqId(-1);
        svcReq.setReqUserId(userSession.getUserId());
        svcReq.setRsrcType(category.getCode());
        // Default- overridden below
        int cat1 = 0;
        // Each checked radio overrides the one before; with none checked, cat1 stays 0.
        if (cat1Radio0.isChecked()) cat1 = 0;
        if (cat1Radio1.isChecked()) cat1 = 1;
        if (cat1Radio2.isChecked()) cat1 = 2;
        if (cat1Radio3.isChecked()) cat1 = 3;
        svcReq.setCat1(cat1);
        svcReq.setCat2(0);
        // Build reference ID
        String refId;
        String date = dateEt.getText().toString();
        String time = timeEt.getText().toString();
        String dateTime = date + " " + time;
        // Get location timezone
        String address = helper.getAddressByZip(userLoc.getZip());
        // The request time is parsed from the date and time fields in the zone derived from the
        // chosen location's zip, the same zone lookup validateRequest uses.
        TimeZone tz = TimeZone.getTimeZone(address);
        Date reqDt = SaUtil.parseDateTimeInZone(dateTime,
                Codes.DateFormatPattern.E_MMM_DD_YYYY_TM, tz);
        svcReq.setReqDt(reqDt);
        refId = buildRefId(date, time);
        // Append first character of the user name
        refId = refId + userSession.getDisplayName().substring(0, 1);
        // The reference ID needs a non-empty display name; an empty one makes substring(0, 1)
        // throw.
        svcReq.setRefId(refId);
        // Work
        svcReq.setDur(Double.parseDouble(durationEt.getText().toString()));
        svcReq.setDurType(0);
        // Location
        svcReq.setLocId(userLoc.getLocId());
        svcReq.setAddr1(userLoc.getAddr1());
        svcReq.setAddr2(userLoc.getAddr2());
        svcReq.setCity(userLoc.getCity());
        svcReq.setState(userLoc.getState());
        svcReq.setZip(userLoc.getZip());
        // Provider requirements
        String range = minAgeEt.getText().toString();
        // Expects the age text as two integers around " - ". For "18 - 65", indexOf gives 2, so
        // min is substring(0, 2) = 18 and max is substring(5) = 65. Text without the separator
        // gives -1 and substring throws.
        int startIndex = range.indexOf(" - ");
        svcReq.setMinAge(Integer.parseInt(range.substring(0, startIndex)));
        svcReq.setMaxAge(Integer.parseInt(range.substring(startIndex + 3)));
        svcReq.setSex((int) genderSpinner.getSelectedItemId());
        svcReq.setEdLvl((int) edSpinner.getSelectedItemId());
        svcReq.setCert(certifiedCb.isChecked() ? 1 : 0);
        svcReq.setKidsOk(kidsFriendlyCb.isChecked() ? 1 : 0);
        svcReq.setPetsOk(petsFriendlyCb.isChecked() ? 1 : 0);
        svcReq.setDesc(descEt.getText().toString());
        // Status/control
        svcReq.setStatus(Codes.RequestStatus.ACTIVE.getCode());
        svcReq.setCrtDt(prepDate);
        // Repeating days
        StringBuilder repeatBuilder = new StringBuilder();
        // Builds a 7-character mask from Sunday to Saturday. With Monday and Wednesday checked it
        // is "0101000".
        repeatBuilder.append(sunCb.isChecked() ? "1" : "0");
        repeatBuilder.append(monCb.isChecked() ? "1" : "0");
        repeatBuilder.append(tueCb.isChecked() ? "1" : "0");
        repeatBuilder.append(wedCb.isChecked() ? "1" : "0");
        repeatBuilder.append(thuCb.isChecked() ? "1" : "0");
        repeatBuilder.append(friCb.isChecked() ? "1" : "0");
        repeatBuilder.append(satCb.isChecked() ? "1" : "0");
        String repeat = repeatBuilder.toString();
        svcReq.setRptDow(repeat);
        // An all-zero mask means no repetition (type 0); any checked day makes type 1.
        svcReq.setRptType(repeat.equals("0000000") ? 0 : 1);
        // Default unless modifying, which is handled below
        svcReq.setPSvcReqId(-1);
        // Run checks for mods to existing request
        if (actType == Codes.ActionType.UPD) {
            // Only an update reuses the original request's ID. Add and copy keep the -1 set above,
            // so they go out as new requests.
            SvcReq origReq = gson.fromJson(args.getString("Content_Key"), SvcReq.class);
            svcReq.setSvcReqId(origReq.getSvcReqId());
        }
        // The second argument starts as an empty list. The server's reply fills the match list
        // read in onNotifUpdateWithHandler.
        return new SvcReqExt(svcReq, new ArrayList<>());
    }

    /**
     * Build request and validate inputs, then submit it to the back end in the background
     */
    private void submitRequest() {
        // Allocate, populate full req
        SvcReqExt svcReqExt = buildRequest();
        // Validate inputs
        String validationMsg = validateRequest(svcReqExt.getSvcReq());
        // If validation fails, alert user, end alternate path
        if (!validationMsg.equals("")) {
            // A failed check only shows the messages; nothing is sent, and the button stays
            // enabled.
            FailAlertDialog alertDialog = FailAlertDialog.newInstance(
                    getString(R.string.titleFailedValidation), validationMsg);
            alertDialog.show(activity.getFragmentManager(), FailAlertDialog.class.getSimpleName());
        } else {
            // Hide keyboard, show progress, disable submit btn
            InputMethodManager inputManager = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard, shows the spinner and disables the button so a second tap cannot
            // start another submit while one is running.
            inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            searchProgress.setVisibility(View.VISIBLE);
            searchButton.setEnabled(false);
            // Send func call to background task
            SubmitTask postTask = new SubmitTask(svcReqExt, actType, this,
                    new ProgressHandler(searchButton, searchProgress));
            // The handler is created on the thread that runs submitRequest, which is the touch
            // listener's UI thread. Its messages therefore run handleMessage there, restoring the
            // button and hiding the progress bar.
            new Thread(postTask).start();
        }
    }

    @Override
    public void onPrimaryAction(Bundle content) {
        // Dialogs echo back the view ID they were opened with as Target_Key, and that ID selects
        // the field to update from Result_Key.
        switch (content.getInt("Target_Key")) {
            case R.id.svcReqPlumberFragDtEt: {
                String selectedDate = content.getString("Result_Key");
                dateEt.setText(selectedDate);
                break;
            }
            case R.id.svcReqPlumberFragTmEt: {
                String selectedTime = content.getString("Result_Key");
                timeEt.setText(selectedTime);
                break;
            }
            case R.id.svcReqPlumberFragDurationEt: {
                String selectedDuration = content.getString("Result_Key");
                durationEt.setText(selectedDuration);
                break;
            }
            case R.id.svcReqPlumberFragLocEt: {
                String locStr = content.getString("Result_Key");
                // The location picker returns a whole UserLoc as JSON, which replaces userLoc; the
                // next buildRequest uses its address and zip.
                userLoc = gson.fromJson(locStr, UserLoc.class);
                displayLocation();
                break;
            }
            case R.id.svcReqPlumberFragMinAgeEt: {
                String selection = content.getString("Result_Key");
                minAgeEt.setText(selection);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Utility class for handling progress feedback UI behavior.
     */
    private static class ProgressHandler extends Handler {
        /**
         * Holds the progress bar and button directly, so a message reaching handleMessage touches
         * these two views and nothing else in the fragment.
         */
        private ProgressBar progress;
        private FrameLayout button;

        ProgressHandler(FrameLayout button, ProgressBar progress) {
            this.button = button;
            this.progress = progress;
        }

        @Override
        public void handleMessage(Message msg) {
            // Any message restores the idle state; its content is never read.
            progress.setVisibility(View.GONE);
            button.setEnabled(true);
        }
    }

    /**
     * Submits the request on a background thread. Expects Handler be used to interact with UI
     * based on value
     */
    private class SubmitTask implements Runnable {
        /**
         * Each task owns one built request and the action type captured at submit time; later
         * changes to the form do not affect it.
         */
        private SvcReqExt reqExt;
        private Codes.ActionType actionType;
        private NotifListenerWithHandler listener;
        private Handler handler;
        private CryptoHelper messageBuilder = CryptoHelper.getInstance();
        private ServiceHttpClient transport = ServiceHttpClient.getInstance();
        // Cache frequently used status codes
        private Codes.RequestStatus successStatus = Codes.RequestStatus.SUCCESS;
        private Codes.RequestStatus failStatus = Codes.RequestStatus.FAIL;
        private Codes.RequestStatus validStatus = Codes.RequestStatus.VALID;
        /**
         * Sent as the status code with every encrypted request, whatever the action type.
         */
        private int activeStatus = Codes.RequestStatus.ACTIVE.getCode();

        /**
         * Constructor
         *
         * @param listener Delegate
         */
        SubmitTask(SvcReqExt reqExt, Codes.ActionType actionType,
                   NotifListenerWithHandler listener, Handler handler) {
            this.reqExt = reqExt;
            this.actionType = actionType;
            this.listener = listener;
            this.handler = handler;
        }

        /**
         * Submit the request and notify the listener of the result
         */
        @Override
        public void run() {
            // Each branch encrypts the request JSON with the server public key, posts it, and
            // parses the reply. Only a VALID reply status is decrypted with the user's private key
            // and reported as SUCCESS; any other status is reported as FAIL with the add-failure
            // text.
            try {
                // API endpoint
                String endpoint;
                String successStr;
                SecMsgReq secMsgReq;
                SecMsgResp secMsgResp = null;
                String respJson;
                // Build and submit request
                switch (actionType) {
                    case ADD:
                        secMsgReq = messageBuilder.buildRequest(0,
                                userSession.getServerPublicKey(), gson.toJson(reqExt),
                                activeStatus);
                        endpoint = Endpoints.SVC_REQ_ADD;
                        respJson = transport.postJson(endpoint, gson.toJson(secMsgReq));
                        secMsgResp = gson.fromJson(respJson, SecMsgResp.class);
                        if (secMsgResp != null) {
                            if (Codes.RequestStatus.fromCode(secMsgResp.getStatus()) == validStatus) {
                                successStr = messageBuilder.decryptResponse(userSession.getPrivateKey(),
                                        secMsgResp);
                                // Notify listener of success
                                listener.onNotifUpdateWithHandler(handler,
                                        Codes.SyncOperation.SVC_REQ_ADD, "SvcReq", successStr,
                                        successStatus, activity.getString(R.string.msgServiceReqAddSuccess));
                            } else {
                                // Notify listener of failure
                                listener.onNotifUpdateWithHandler(handler,
                                        Codes.SyncOperation.SVC_REQ_ADD, "SvcReq",
                                        activity.getString(R.string.msgServiceReqAddFail),
                                        failStatus, activity.getString(R.string.msgServiceReqAddFail));
                            }
                        }
                        break;
                    // A copy posts to the same add endpoint and reports the same SVC_REQ_ADD
                    // operation as ADD, since it creates a new request.
                    case COPY:
                        secMsgReq = messageBuilder.buildRequest(0,
                                userSession.getServerPublicKey(), gson.toJson(reqExt),
                                activeStatus);
                        endpoint = Endpoints.SVC_REQ_ADD;
                        respJson = transport.postJson(endpoint, gson.toJson(secMsgReq));
                        secMsgResp = gson.fromJson(respJson, SecMsgResp.class);
                        if (secMsgResp != null) {
                            if (Codes.RequestStatus.fromCode(secMsgResp.getStatus()) == validStatus) {
                                successStr = messageBuilder.decryptResponse(userSession.getPrivateKey(),
                                        secMsgResp);
                                // Notify listener of success
                                listener.onNotifUpdateWithHandler(handler,
                                        Codes.SyncOperation.SVC_REQ_ADD, "SvcReq", successStr,
                                        successStatus, activity.getString(R.string.msgServiceReqAddSuccess));
                            } else {
                                // Notify listener of failure
                                listener.onNotifUpdateWithHandler(handler,
                                        Codes.SyncOperation.SVC_REQ_ADD, "SvcReq",
                                        activity.getString(R.string.msgServiceReqAddFail),
                                        failStatus, activity.getString(R.string.msgServiceReqAddFail));
                            }
                        }
                        break;
                    case UPD:
                        // Build request
                        secMsgReq = messageBuilder.buildRequest(0,
                                userSession.getServerPublicKey(), gson.toJson(reqExt),
                                activeStatus);
                        // An update uses its own endpoint and operation code; its messages reuse
                        // the add success and failure strings.
                        endpoint = Endpoints.SVC_REQ_UPD;
                        // Submit request
                        respJson = transport.postJson(endpoint, gson.toJson(secMsgReq));
                        secMsgResp = gson.fromJson(respJson, SecMsgResp.class);
                        if (secMsgResp != null) {
                            if (Codes.RequestStatus.fromCode(secMsgResp.getStatus()) == validStatus) {
                                successStr = messageBuilder.decryptResponse(userSession.getPrivateKey(),
                                        secMsgResp);
                                // SUCCESS
                                listener.onNotifUpdateWithHandler(handler,
                                        Codes.SyncOperation.SVC_REQ_UPD, "SvcReq",
                                        successStr, successStatus, activity.getString(R.string.msgServiceReqAddSuccess));
                            } else {
                                // FAIL
                                listener.onNotifUpdateWithHandler(handler,
                                        Codes.SyncOperation.SVC_REQ_UPD, "SvcReq",
                                        activity.getString(R.string.msgServiceReqAddFail),
                                        failStatus, activity.getString(R.string.msgServiceReqAddFail));
                            }
                        }
                        break;
                    default:
                        break;
                }
                // A null reply, or an action type with no branch, never reaches the listener. The
                // handler is messaged here instead, so the button is not left disabled.
                if (secMsgResp == null) Message.obtain(handler, null).sendToTarget();
            } catch (RuntimeException rx) {
                // Runtime failures while building, sending or decrypting end here; they are logged
                // and the handler is messaged.
                Log.i("SwiftApp", className + ".run()--->RNX<" + rx.getMessage() + ">");
                Message.obtain(handler, null).sendToTarget();
            }
        }
    }

    @Override
    public void onNotifUpdateWithHandler(Handler handler, Codes.SyncOperation actionType,
                                         String itemType, String jsonSvcRequest,
                                         Codes.RequestStatus svcReqStatus,
                                         String errorMessage) {
        // Hide progress, enable submit btn
        Message.obtain(handler, null).sendToTarget();
        // The handler message comes first so the progress state resets on every outcome. A
        // non-SUCCESS result shows errorMessage and stops.
        if (svcReqStatus != Codes.RequestStatus.SUCCESS) {
            MessageDialog.newInstance(Codes.ActionType.ADD, errorMessage).show(activity.getFragmentManager(), MessageDialog.class.getSimpleName());
            return;
        }
        try {
            // jsonSvcRequest is the decrypted server reply, parsed as a request with its match
            // list.
            SvcReqExt svcReqExt = gson.fromJson(jsonSvcRequest, SvcReqExt.class);
            SvcReq svcRequest = svcReqExt.getSvcReq();
            // At least one match opens the match screen with the request's key fields; no matches
            // shows a message and stays on this form.
            if (svcReqExt.getSvcMatchRsExts().size() > 0) {
                Bundle notificationExtras = new Bundle();
                notificationExtras.putLong("SvcReqId_Key",
                        svcRequest.getSvcReqId());
                notificationExtras.putString("RefId_Key",
                        svcRequest.getRefId());
                // The date text for the next screen is produced by SaUtil.formatDateField from the
                // resource type and the reference ID.
                String appFormattedDt = SaUtil.formatDateField(svcRequest.getRsrcType(),
                        svcRequest.getRefId(), 0);
                notificationExtras.putString("ReqDt_Key", appFormattedDt);
                notificationExtras.putInt("RsrcType_Key", svcRequest.getRsrcType());
                notificationExtras.putString("Zip_Key", svcRequest.getZip());
                notificationExtras.putInt("ActType_Key", actType.getCode());
                notificationExtras.putString("Content_Key", jsonSvcRequest);
                navigationListener.onNavigate(ScreenId.SVC_MATCH_RS_EXT, notificationExtras);
            } else {
                // Uses getFragmentManager here, where the other dialogs in this class use the
                // activity's manager.
                DialogFragment dlg = MessageDialog.newInstance(Codes.ActionType.ADD,
                        "No Servicer available");
                dlg.show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }
        } catch (RuntimeException rx) {
            Log.i("SwiftApp", className + ".run()--->RNX<" + rx.getMessage() + ">");
        }
    }

    @Override
    public void onSecondaryAction(Bundle content) {
        // Any receipt value above zero removes this fragment; zero or a missing key leaves it in
        // place.
        int rx = content.getInt("Receipt_Key");
        // If dialog button pressed
        if (rx > 0) {
            FragmentManager fragMgr = activity.getFragmentManager();
            FragmentTransaction fragTx = fragMgr.beginTransaction();
            // After, exit screen
            fragTx.remove(this).commit();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Setup happens only when the context is an Activity; otherwise activity, helper and
        // navigationListener stay null.
        if (context instanceof Activity) {
            activity = (Activity) context;
            actionBar = activity.getActionBar();
            // The location helper needs the activity, so it is created here, before any lifecycle
            // step that reads it.
            helper = new LocationQueries(activity);
            borderDrawable = activity.getDrawable(R.drawable.sa_border_std_btn_down);
            // The host activity must implement UiCallback. The cast failure is logged and rethrown
            // with a message naming the activity.
            try {
                navigationListener = (UiCallback) activity;
            } catch (ClassCastException cx) {
                Log.i("SwiftApp", className + ".onAttach(Activity activity)--->CCX<" + cx.getMessage() + ">");
                throw new ClassCastException(activity.toString() + " missing implementation!");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without saved state, the action type comes from the newInstance arguments.
        if (savedInstanceState == null) {
            // First start, request type, content set during fragment creation
            actType = Codes.ActionType.fromCode(args.getInt("ActType_Key"));
        } else {
            // Flag state recovery
            restored = true;
            // Recover field contents- request- for a modify op, user location
            args = new Bundle();
            // After recreation, args is rebuilt with only Content_Key; that is all
            // fillFromExistingRequest, buildRequest and onSaveInstanceState read from it.
            args.putString("Content_Key", savedInstanceState.getString("Content_Key"));
            genderIndex = savedInstanceState.getInt("Gender_Key");
            edIndex = savedInstanceState.getInt("Ed_Key");
            // Recover action type
            actType = Codes.ActionType.fromCode(
                    savedInstanceState.getInt("ActType_Key"));
            // Restore the saved location
            userLoc = gson.fromJson(savedInstanceState.getString("Loc_Key"),
                    UserLoc.class);
        }
        // Both update and copy need the original request; onResume reads its location ID.
        if (actType == Codes.ActionType.UPD || actType == Codes.ActionType.COPY) {
            existingReq = gson.fromJson(args.getString("Content_Key"), SvcReq.class);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Replaces the title with a custom view whose text is the category name from its code.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setIcon(activity.getDrawable(R.mipmap.ic_sa_plumber_ab));
        // Inflate custom view from layout
        View actionBarView = activity.getLayoutInflater().inflate(
                R.layout.action_bar, null);
        // Set title
        TextView actionView = actionBarView.findViewById(R.id.actionBarTitleTv);
        actionView.setText(Codes.ServiceCategory.nameFromCode(category.getCode()));
        // Add click handler
        actionView.setOnTouchListener(new PressStateListener(null,
                borderDrawable, new PressStateListener.ReleaseCallback() {
            @Override
            public void onRelease() {
                Bundle content = new Bundle();
                navigationListener.onNavigate(ScreenId.HELP_SUPPORT, content);
            }
        }));
        // Add custom view
        actionBar.setCustomView(actionBarView);
        // Clears any items left from another fragment before inflating the shared menu.
        menu.clear();
        inflater.inflate(R.menu.sa_all_ab_mn, menu);
        // Get the handle for items in the menu
        MenuItem configureItem = menu.findItem(R.id.abMnHomeItem);
        // The home item uses an action view, so the click is attached to that view rather than
        // handled as a menu selection.
        configureItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle content = new Bundle();
                navigationListener.onNavigate(ScreenId.SA_MAIN, content);
            }
        });
        // Adjust item states
        configureItem.setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate fragment layout
        rootView = inflater.inflate(R.layout.svc_req_plumber_frag, container, false);
        Drawable buttonBorder = activity.getDrawable(R.drawable.sa_border_std_btn_down_dr);
        // Get XML components
        cat1Radio0 = rootView.findViewById(R.id.svcReqPlumberFragCat1V0Rb);
        cat1Radio1 = rootView.findViewById(R.id.svcReqPlumberFragCat1V1Rb);
        cat1Radio2 = rootView.findViewById(R.id.svcReqPlumberFragCat1V2Rb);
        cat1Radio3 = rootView.findViewById(R.id.svcReqPlumberFragCat1V3Rb);
        // Substitute fields with values from data table
        String[] req1labels = resourceHelper.getCategories(category);
        // Needs at least four labels from the category table, one per radio button; fewer throws
        // ArrayIndexOutOfBoundsException.
        cat1Radio0.setText(req1labels[0]);
        cat1Radio0.setChecked(true);
        cat1Radio1.setText(req1labels[1]);
        cat1Radio2.setText(req1labels[2]);
        cat1Radio3.setText(req1labels[3]);
        dateEt = rootView.findViewById(R.id.svcReqPlumberFragDtEt);
        timeEt = rootView.findViewById(R.id.svcReqPlumberFragTmEt);
        durationEt = rootView.findViewById(R.id.svcReqPlumberFragDurationEt);
        locEt = rootView.findViewById(R.id.svcReqPlumberFragLocEt);
        locEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLocationPicker();
            }
        });
        addressTv = rootView.findViewById(R.id.svcReqPlumberFragAddressTv);
        minAgeEt = rootView.findViewById(R.id.svcReqPlumberFragMinAgeEt);
        genderSpinner = rootView.findViewById(R.id.svcReqPlumberFragGenderSpn);
        edSpinner = rootView.findViewById(R.id.svcReqPlumberFragMinEdSpn);
        // Spinner labels come from the gender and education code tables, and the positions set
        // next come from genderIndex and edIndex.
        BasicSpinnerAdapter genderAdapter = new BasicSpinnerAdapter(activity,
                Codes.Gender.getLabels());
        genderSpinner.setAdapter(genderAdapter);
        BasicSpinnerAdapter edAdapter = new BasicSpinnerAdapter(activity,
                Codes.EducationLevel.getLabels());
        edSpinner.setAdapter(edAdapter);
        genderSpinner.setSelection(genderIndex);
        edSpinner.setSelection(edIndex);
        certifiedCb = rootView.findViewById(R.id.svcReqPlumberFragCertifiedCb);
        kidsFriendlyCb = rootView.findViewById(R.id.svcReqPlumberFragKidsFriendlyCb);
        petsFriendlyCb = rootView.findViewById(R.id.svcReqPlumberFragPetsFriendlyCb);
        descEt = rootView.findViewById(R.id.svcReqPlumberFragDescEt);
        sunCb = rootView.findViewById(R.id.svcReqPlumberFragSunCb);
        monCb = rootView.findViewById(R.id.svcReqPlumberFragMonCb);
        tueCb = rootView.findViewById(R.id.svcReqPlumberFragTueCb);
        wedCb = rootView.findViewById(R.id.svcReqPlumberFragWedCb);
        thuCb = rootView.findViewById(R.id.svcReqPlumberFragThuCb);
        friCb = rootView.findViewById(R.id.svcReqPlumberFragFriCb);
        satCb = rootView.findViewById(R.id.svcReqPlumberFragSatCb);
        searchProgress = rootView.findViewById(R.id.svcReqPlumberFragSearchPgr);
        searchButton = rootView.findViewById(R.id.svcReqPlumberFragSearchBtnFl);
        // Submit fires on release through PressStateListener, which also shows the pressed border.
        searchButton.setOnTouchListener(new PressStateListener(
                null, buttonBorder,
                new PressStateListener.ReleaseCallback() {
                    @Override
                    public void onRelease() {
                        submitRequest();
                    }
                }));
        dateEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        timeEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });
        durationEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDurationPicker();
            }
        });
        minAgeEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAgePicker();
            }
        });
        scrollView = rootView.findViewById(R.id.svcReqPlumberFragSv);
        // Built here and attached in onStart; it checks the visible frame on each layout pass.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - (r.bottom - r.top);

                // The keypad height is the root height minus the visible frame height. With a root
                // of 1920 px and a frame from 0 to 1100, it is 820, which is over 200, so the form
                // scrolls to the bottom. The scroll is posted so it runs after the current layout
                // pass.
                if (keypadHeight > 200) {
                    // keyboard is opened, scroll to the bottom
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }
            }
        };

        // Stipulate to expect an options menu
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The form fills only once per instance. A recreated fragment has restored set in
        // onCreate, so its fields keep the view state Android restores.
        if (!restored) {
            restored = true;
            // Update and copy take the form and location from the original request; a new request
            // uses category defaults and the preferred stored location.
            if (actType == Codes.ActionType.UPD || actType == Codes.ActionType.COPY) {
                fillFromExistingRequest();
                // Load the request's location
                loadLocation(existingReq.getLocId());
            } else {
                fillFromDefaults();
                // Get default location from DB
                loadDefaultLocation();
            }
        }
        // Handle returning from picker dialog
        if (userLoc != null) {
            // Redraws the location each time the screen resumes, including after a rotation where
            // userLoc came from Loc_Key.
            displayLocation();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // Positions are saved, not item IDs, because onCreateView restores them with setSelection.
        savedState.putInt("Gender_Key", genderSpinner.getSelectedItemPosition());
        savedState.putInt("Ed_Key", edSpinner.getSelectedItemPosition());
        // Save action type, request content and location
        savedState.putInt("ActType_Key", actType.getCode());
        // Content_Key can be null for a new request; it is saved as given and only parsed for
        // update or copy.
        savedState.putString("Content_Key", args.getString("Content_Key"));
        // The chosen location is saved as JSON so onCreate can restore it without a provider
        // query.
        savedState.putString("Loc_Key", gson.toJson(userLoc));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop, so the keyboard-scroll listener is only attached while the fragment
        // is started.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The listener added in onStart is removed here so it does not keep firing for a
        // stopped fragment.
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }
}
