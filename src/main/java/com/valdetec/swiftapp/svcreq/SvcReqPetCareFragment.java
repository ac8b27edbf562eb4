package com.valdetec.swiftapp.svcreq;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.valdetec.lib.util.Codes.ActionType;
import com.valdetec.lib.util.Codes.DateFormatPattern;
import com.valdetec.lib.util.Codes.DateTimeFormat;
import com.valdetec.lib.util.Codes.EducationLevel;
import com.valdetec.lib.util.Codes.Gender;
import com.valdetec.lib.util.Codes.Recurrence;
import com.valdetec.lib.util.Codes.RequestStatus;
import com.valdetec.lib.util.Codes.ScreenId;
import com.valdetec.lib.util.Codes.ServiceCategory;
import com.valdetec.lib.util.Codes.SyncOperation;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.adapter.BasicSpinnerAdapter;
import com.valdetec.swiftapp.anim.BundleBuilder;
import com.valdetec.swiftapp.anim.LocationQueries;
import com.valdetec.swiftapp.anim.ServiceResources;
import com.valdetec.swiftapp.dialog.AgeRangePickerDialog;
import com.valdetec.swiftapp.dialog.DatePickerDialogFragment;
import com.valdetec.swiftapp.dialog.DurationPickerDialog;
import com.valdetec.swiftapp.dialog.FailAlertDialog;
import com.valdetec.swiftapp.dialog.MessageDialog;
import com.valdetec.swiftapp.dialog.NumberPickerDialog;
import com.valdetec.swiftapp.dialog.TimePickerDialog;
import com.valdetec.swiftapp.dialog.UserLocListDialog;
import com.valdetec.swiftapp.handlers.NotifListenerWithHandler;
import com.valdetec.swiftapp.handlers.PressStateListener;
import com.valdetec.swiftapp.handlers.UiCallback;
import com.valdetec.swiftapp.service.UserService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * This class defines the view for creating or updating pet care service requests.
 *
 */
public class SvcReqPetCareFragment extends Fragment implements BundleActionListener, NotifListenerWithHandler {

    // Logging and other common fields initializations
    private static String className;
    private static Gson gson = SaUtil.createGson();
    private static ServiceResources serviceResources = ServiceResources.getInstance();

    // Initialize service category and default attributes member fields
    private static final ServiceCategory petCareCategory = ServiceCategory.PET_CARE;
    /**
     * Looked up once when the class loads and shared by all instances.
     */
    private static final RsrcReqDflt reqDefaults = ServiceCategory.getReqDefaults(petCareCategory);

    // Initialize layout elements member fields
    private Activity activity;
    private CheckBox certifiedCheck;
    private CheckBox kidsFriendlyCheck;
    private CheckBox petsFriendlyCheck;
    private CheckBox sunCheck;
    private CheckBox monCheck;
    private CheckBox tueCheck;
    private CheckBox wedCheck;
    private CheckBox thuCheck;
    private CheckBox friCheck;
    private CheckBox satCheck;
    private Drawable borderDrawable;
    private EditText dateEdit;
    private EditText descEdit;
    private EditText durDayEdit;
    private EditText durHourEdit;
    private EditText locEdit;
    private EditText minAgeEdit;
    private EditText timeEdit;
    private FrameLayout searchButton;
    private LinearLayout rptDowLayout;
    private LinearLayout durDayLayout;
    private LinearLayout durHourLayout;
    private ProgressBar searchProgress;
    private RadioButton oneTimeRadio;
    private RadioButton recurringRadio;
    private RadioButton multiDayRadio;
    private ScrollView scrollView;
    private Spinner genderSpinner;
    private Spinner edLevelSpinner;
    private TextView addressView;
    private View rootView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    // Initialize other member fields
    private ActionBar actionBar;
    private ActionType actionType;
    private Bundle initialArgs;
    private LocationQueries locationHelper;
    private SvcReq svcReq;
    private UserLoc userLoc;
    private UiCallback navigationListener;
    private UserService userSession = UserService.getInstance();

    // Initialize UI state member fields
    private boolean restored = false;
    /**
     * Initial spinner positions, kept until a restored state replaces them.
     */
    private int genderPosition = 3;
    private int edLevelPosition = 5;

    /**
     * Constructor for the class.
     */
    public SvcReqPetCareFragment() {
        // Initialize class name
        className = getClass().getSimpleName();
    }

    /**
     * Private method that validates the user request built from the view elements.
     *
     * @param svcReq a SvcReq object built from the view elements.
     * @return an error message if the build request is not valid, or an empty string
     * if the request is valid.
     */
    private String validateRequest(SvcReq svcReq) {

        String failMsg = "";

        // Request date/time must lie far enough ahead in the time zone of the selected location
        TimeZone reqTmZn = TimeZone.getTimeZone(locationHelper.getAddressByZip(svcReq.getZip()));
        // A negative comparison rejects the request. The offset is measured against the current
        // time in the location's own time zone, not the device's zone.
        if (locationHelper.compareWithOffset(svcReq.getReqDt(), reqTmZn, AppConfig.Limits.sessionTimeoutMs) < 0) {
            failMsg = "Request date/time must be at least 30 minutes from current time at " +
                    "selected location";
        }

        // Messages are collected, so a request that fails both checks reports both, joined by a
        // comma.
        if (svcReq.getDesc().equals("")) {
            failMsg = ((failMsg.equals("")) ? "Missing description" : failMsg + ", missing description");
        }

        // An empty string means valid. Callers compare against "" and do not check for null.
        return failMsg;
    }

    /**
     * Private method that returns the first part of the address for displaying in the views.
     *
     * @param userLoc a UserLoc object represented the selected request location.
     * @return a String containing the first part of the address.
     */
    private String formatAddress(UserLoc userLoc) {

        String addr1 = userLoc.getAddr1();
        String addr2 = userLoc.getAddr2();

        // Return second address line as well if it exists
        return (addr2 == null || addr2.isEmpty()) ? addr1 : addr1 + ", " + addr2;
    }

    /**
     * Private method that formats the request reference ID from the passed date and time.
     *
     * @param reqDt a String representation of a request date.
     * @param reqTm a String representation of a request time.
     * @return a String containing the formatted reference ID.
     */
    private String buildRefId(String reqDt, String reqTm) {

        // Category label followed by fixed-position parts of the date and time strings
        return ServiceCategory.getLabel(petCareCategory) + "_" + reqDt.substring(0, 3) +
                "_" + reqDt.substring(5, 8) + reqDt.substring(9, 11) + "_" + reqTm.substring(0, 5) +
                reqTm.substring(6, 8) + reqDt.substring(15, 17);
    }

    /**
     * Private method that loads a location details from the database given a locId.
     *
     * @param locId a long representing a unique database ID for a location, or -1 to use the
     *              session's location.
     */
    private void loadLocation(long locId) {

        // Initialize temporary member fields
        Cursor cursor;

        // -1 means use the session's billing location and skip the database query.
        if (locId == -1L) {
            userLoc = userSession.getBillingLocation();
        } else {
            String selection = "UserLocId = ?";
            String[] selectionArgs = { Long.toString(locId) };
            cursor = activity.getContentResolver().query(SwiftProviderContract.UserLocView.uri,
                    SwiftProviderContract.UserLocView.projection, selection, selectionArgs, null);
            if (cursor != null) {
                UserLocMapper mapper = new UserLocMapper();
                List<UserLoc> userLocs = mapper.readUserLocList(cursor);
                // Only the first row is used. The query is by a unique ID and is expected to
                // return at least one row.
                userLoc = userLocs.get(0);
                cursor.close();
            }
        }

        // Update location view
        refreshLocationDisplay();
    }

    /**
     * Private method that returns the second part of the address for displaying into the view.
     *
     * @param userLoc a UserLoc object represented the selected request location.
     * @return a String containing the second part of the address.
     */
    private String formatCityLine(UserLoc userLoc) {

        // Produces "city, state zip".
        return userLoc.getCity() + ", " + userLoc.getState() + " " + userLoc.getZip();
    }

    /**
     * Static main factory constructor for the class that returns a new instance of this fragment.
     *
     * @param args a Bundle object containing data to pass to the fragment.
     * @return pointer to the object created from this class.
     */
    public static SvcReqPetCareFragment newInstance(Bundle args) {

        SvcReqPetCareFragment fragment = new SvcReqPetCareFragment();
        // The arguments are kept in a field and are read in onCreate.
        fragment.initialArgs = args;

        return fragment;
    }

    /**
     * Private method that shows the hourly duration fields.
     */
    private void showHourFields() {

        durDayLayout.setVisibility(View.GONE);
        durHourLayout.setVisibility(View.VISIBLE);
        rptDowLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Private method that shows the daily duration fields.
     */
    private void showDayFields() {

        durHourLayout.setVisibility(View.GONE);
        durDayLayout.setVisibility(View.VISIBLE);
        rptDowLayout.setVisibility(View.GONE);
    }

    /**
     * Private method that launches a date picker.
     */
    private void showDatePicker() {

        // Initialize date picker bundle object
        Bundle bundle = BundleBuilder.buildDateBundle(getString(R.string.titleRequestDate),
                dateEdit.getText().toString(), DateTimeFormat.E_MMM_DD_YYYY, className, dateEdit.getId());

        // Set date picker range for min, max values
        Calendar today = Calendar.getInstance();
        bundle.putLong("Min_Key", today.getTimeInMillis());
        // The picker allows dates from now up to 14 days ahead: 14 × 86,400,000 = 1,209,600,000 ms
        // past the current time.
        long twoWeeks = 14 * DateUtils.DAY_IN_MILLIS;
        bundle.putLong("Max_Key", today.getTimeInMillis() + twoWeeks);

        // Initialize a new date picker with initialized bundle object
        DatePickerDialogFragment dialog = DatePickerDialogFragment.newInstance(bundle);

        // Display the selection dialog
        dialog.show(activity.getFragmentManager(), "Cfm");
    }

    /**
     * Private method that launches a time picker.
     */
    private void showTimePicker() {

        // Initialize time picker bundle object
        Bundle bundle = BundleBuilder.buildDateBundle(getString(R.string.titleRequestTime),
                timeEdit.getText().toString(), DateTimeFormat.TM_FMT, className, timeEdit.getId());

        // Initialize a new time picker with initialized bundle object
        TimePickerDialog dialog = TimePickerDialog.newInstance(bundle);

        // Display the selection dialog
        dialog.show(activity.getFragmentManager(), "Cfm");
    }

    /**
     * Private method that launches an age picker.
     */
    private void showAgeDialog() {

        // Initialize age picker bundle object
        Bundle bundle = BundleBuilder.buildTextInputBundle(getString(R.string.titleAgeRequirement),
                13, 70, minAgeEdit.getText().toString(), className, minAgeEdit.getId());

        // Initialize a new age range picker with initialized bundle object
        AgeRangePickerDialog dialog = AgeRangePickerDialog.newInstance(bundle);

        // Display the selection dialog
        dialog.show(activity.getFragmentManager(), "Cfm");
    }

    /**
     * Private method that displays the request location selection list.
     */
    private void showLocationPicker() {

        // Display location picker window
        if (activity.getFragmentManager().findFragmentByTag(UserLocListDialog.class.getSimpleName()) == null) {
            Bundle args = new Bundle();
            args.putString("Title_Key", getString(R.string.titleAvailLocations));
            args.putString("ActSrc_Key", className);
            args.putInt("Target_Key", locEdit.getId());
            UserLocListDialog locDlg = UserLocListDialog.newInstance(args);
            locDlg.show(activity.getFragmentManager(), UserLocListDialog.class.getSimpleName());
        }
    }

    /**
     * Private method that updates the location EditText and location TextView elements.
     */
    private void refreshLocationDisplay() {

        // Update the location info in the view
        String loc = userLoc.getLoc();
        // Labels longer than PAGE_SIZE characters are cut and end in "...", so the field shows at
        // most PAGE_SIZE + 3 characters.
        loc = (loc.length() > AppConfig.Limits.pageSize) ? loc.substring(0, AppConfig.Limits.pageSize) + "..." : loc;
        locEdit.setText(loc);
        addressView.setText(String.format(activity.getString(R.string.valLoc1Loc2),
                formatAddress(userLoc), formatCityLine(userLoc)));
    }

    /**
     * Private method that gets a default request location from the database.
     */
    private void loadDefaultLocation() {

        // Initialize temporary member fields
        Cursor cursor;

        // Start from the session's location
        userLoc = userSession.getBillingLocation();

        // Only active locations are considered. The sort puts a location flagged as default first,
        // and within ties the most recently modified one first.
        String selection = "Status = ?";
        String[] selectionArgs = { Integer.toString(RequestStatus.ACTIVE.getCode()) };
        String sortOrder = "IsDflt DESC,Status DESC, dateTime(ModDt) DESC";
        cursor = activity.getContentResolver().query(SwiftProviderContract.UserLocView.uri,
                SwiftProviderContract.UserLocView.projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                UserLocMapper mapper = new UserLocMapper();
                List<UserLoc> userLocs = mapper.readUserLocList(cursor);
                // Only the first row is checked. If even that row is not flagged default, the
                // billing location chosen above is kept.
                if (userLocs.get(0).getIsDflt() > 0) {
                    userLoc = userLocs.get(0);
                }
            }
            cursor.close();
        }

        // Update location view
        refreshLocationDisplay();
    }

    /**
     * Private method that launches a duration picker.
     */
    private void showHoursDialog() {

        // Initialize number picker bundle object
        Bundle bundle = BundleBuilder.buildNumberInputBundle(getString(R.string.titleNumberofHours),
                1, 24, Double.parseDouble(durHourEdit.getText().toString()),
                className, durHourEdit.getId());

        // Initialize a new number picker with initialized bundle object
        DurationPickerDialog dialog = DurationPickerDialog.newInstance(bundle);

        // Display the selection dialog
        dialog.show(activity.getFragmentManager(), "Cfm");
    }

    /**
     * Private method that launches a duration picker.
     */
    private void showDaysDialog() {

        // Initialize number picker bundle object
        Bundle bundle = BundleBuilder.buildIntInputBundle(getString(R.string.titleNumberofDays),
                1, 7, (int) Double.parseDouble(durDayEdit.getText().toString()),
                className, durDayEdit.getId());

        // Initialize a new number picker with initialized bundle object
        NumberPickerDialog dialog = NumberPickerDialog.newInstance(bundle);

        // Display the selection dialog
        dialog.show(activity.getFragmentManager(), "Cfm");
    }

    /**
     * Private method that sets the fragment fields with the data of the passed service request.
     */
    private void fillFromRequest() {

        // Initialize date and time defaults based on passed action type
        if (actionType == ActionType.UPD) {
            Date reqDate = svcReq.getReqDt();
            Date nowDate = new Date();
            // The stored date and time are kept only if they are still more than
            // SESSION_TIMEOUT_MS ahead of now. Otherwise the form starts from now rounded to a
            // quarter hour, so an update does not start with a date that validation would reject.
            if (nowDate.getTime() < reqDate.getTime() - AppConfig.Limits.sessionTimeoutMs) {
                TimeZone reqTmZn = TimeZone.getTimeZone(locationHelper.getAddressByZip(svcReq.getZip()));
                dateEdit.setText(SaUtil.formatDateTimeInZone(reqDate, DateFormatPattern.E_MMM_DD_YYYY, reqTmZn));
                timeEdit.setText(SaUtil.formatDateTimeInZone(reqDate, DateFormatPattern.TM_FMT, reqTmZn));
            } else {
                Calendar cal = SaUtil.roundToQuarterHour(nowDate);
                dateEdit.setText(SaUtil.formatDateTime(cal.getTime(), DateFormatPattern.E_MMM_DD_YYYY));
                timeEdit.setText(SaUtil.formatDate(cal.getTime(), DateTimeFormat.TM_FMT));
            }
        } else if (actionType == ActionType.COPY) {
            // A copy never reuses the original date. It starts at today plus the category's
            // default offset and uses the default time.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, reqDefaults.getDtOffset());
            dateEdit.setText(SaUtil.formatDateTime(cal.getTime(), DateFormatPattern.E_MMM_DD_YYYY));
            timeEdit.setText(reqDefaults.getAvailTm());
        }

        // Initialize service category
        switch (svcReq.getCat1()) {
            case 0:
                oneTimeRadio.setChecked(true);
                durHourEdit.setText(AppConfig.oneDecimalFormat.format(svcReq.getDur()));
                durDayEdit.setText(String.valueOf(1));
                showHourFields();
                break;
            case 1:
                recurringRadio.setChecked(true);
                durHourEdit.setText(AppConfig.oneDecimalFormat.format(svcReq.getDur()));
                durDayEdit.setText(String.valueOf(1));
                showHourFields();
                break;
            case 2:
                multiDayRadio.setChecked(true);
                // In multi-day mode the stored duration counts days. The hidden hours field is
                // reset to 1 so its picker still gets a parsable value.
                durHourEdit.setText(String.valueOf(1));
                durDayEdit.setText(AppConfig.intFormat.format(svcReq.getDur()));
                showDayFields();
                break;
            default:
                oneTimeRadio.setChecked(true);
                durHourEdit.setText(AppConfig.oneDecimalFormat.format(svcReq.getDur()));
                showHourFields();
                break;
        }

        // Initialize age range
        minAgeEdit.setText(String.format(activity.getString(R.string.valRange),
                svcReq.getMinAge(), svcReq.getMaxAge()));

        // Initialize gender and education level
        genderSpinner.setSelection(svcReq.getSex());
        edLevelSpinner.setSelection(svcReq.getEdLvl());

        // Initialize certification and friendliness flags
        certifiedCheck.setChecked(svcReq.getCert() == 1);
        kidsFriendlyCheck.setChecked(svcReq.getKidsOk() == 1);
        petsFriendlyCheck.setChecked(svcReq.getPetsOk() == 1);

        // Initialize description
        descEdit.setText(svcReq.getDesc());

        // Initialize day of week based on recurrence type
        if (svcReq.getRptType() == Recurrence.DAILY.getCode()) {
            // rptDow is expected to hold at least seven characters whenever rptType equals the
            // DAILY code, or charAt throws.
            String dow = svcReq.getRptDow();
            sunCheck.setChecked(dow.charAt(0) == '1');
            monCheck.setChecked(dow.charAt(1) == '1');
            tueCheck.setChecked(dow.charAt(2) == '1');
            wedCheck.setChecked(dow.charAt(3) == '1');
            thuCheck.setChecked(dow.charAt(4) == '1');
            friCheck.setChecked(dow.charAt(5) == '1');
            satCheck.setChecked(dow.charAt(6) == '1');
        }
    }

    /**
     * Private method that sets the fragment fields with the default request values.
     */
    private void fillDefaults() {

        // Initialize date and time defaults
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, reqDefaults.getDtOffset());
        dateEdit.setText(SaUtil.formatDateTime(cal.getTime(), DateFormatPattern.E_MMM_DD_YYYY));
        timeEdit.setText(reqDefaults.getAvailTm());

        // Initialize duration with default values
        durHourEdit.setText(AppConfig.oneDecimalFormat.format(reqDefaults.getDur()));
        durDayEdit.setText(String.valueOf(1));

        // Initialize age range
        minAgeEdit.setText(String.format(activity.getString(R.string.valRange),
                reqDefaults.getMinAge(), reqDefaults.getMaxAge()));

        // Initialize certification and friendliness flags
        certifiedCheck.setChecked(reqDefaults.getCert() == 1);
        kidsFriendlyCheck.setChecked(reqDefaults.getKidsOk() == 1);
        petsFriendlyCheck.setChecked(reqDefaults.getPetsOk() == 1);
    }

    /**
     * Private method that creates a request extension object containing a request header with
     * user and other details based on user selections.
     * This request extension object is used to search for matching people who can fulfill the
     * user requests.
     *
     * @return a SvcReqExt object representing an extension of a request.
     */
    private SvcReqExt buildRequest() {

        // Initialize actual request object
        Date nowDt = new Date();
        SvcReq svcReq = new SvcReq();

        // Initialize top level attributes for the request
        svcReq.setSvcReqId(-1L);
        svcReq.setReqUserId(userSession.getUserId());

        // Set all request attributes from the view
        svcReq.setRsrcType(petCareCategory.getCode());

        // Initialize category 1 and duration attributes
        int cat1 = 0;
        int durType = 0;
        // Exactly one radio button is expected to be checked. cat1 codes are 0 for one-time, 1 for
        // recurring and 2 for multi-day. Only multi-day measures duration in days (durType 1), and
        // the other two use hours (durType 0).
        if (oneTimeRadio.isChecked()) {
            // parseDouble throws NumberFormatException if the field does not hold a number. The
            // field is only filled by defaults, the stored request or the duration pickers.
            svcReq.setDur(Double.parseDouble(durHourEdit.getText().toString()));
        }
        if (recurringRadio.isChecked()) {
            cat1 = 1;
            svcReq.setDur(Double.parseDouble(durHourEdit.getText().toString()));
        }
        if (multiDayRadio.isChecked()) {
            cat1 = 2;
            durType = 1;
            svcReq.setDur(Double.parseDouble(durDayEdit.getText().toString()));
        }

        svcReq.setCat1(cat1);
        svcReq.setCat2(0);
        svcReq.setDurType(durType);

        // Retrieve user selection Date and time values from the view
        String reqDtStr = dateEdit.getText().toString();
        String reqTmStr = timeEdit.getText().toString();
        String reqDtTmStr = reqDtStr + " " + reqTmStr;

        // Get the time zone of the selected location
        TimeZone reqTmZn = TimeZone.getTimeZone(locationHelper.getAddressByZip(userLoc.getZip()));

        // Build a Date object from retrieved Date and time values using time zone of selected loc.
        svcReq.setReqDt(SaUtil.parseDateTimeInZone(reqDtTmStr, DateFormatPattern.E_MMM_DD_YYYY_TM, reqTmZn));

        // Initialize request reference id
        String refId = buildRefId(reqDtStr, reqTmStr) + userSession.getDisplayName().substring(0,1);
        svcReq.setRefId(refId);

        // Initialize location attributes
        svcReq.setLocId(userLoc.getLocId());
        svcReq.setAddr1(userLoc.getAddr1());
        svcReq.setAddr2(userLoc.getAddr2());
        svcReq.setCity(userLoc.getCity());
        svcReq.setState(userLoc.getState());
        svcReq.setZip(userLoc.getZip());

        // Initialize age range attributes
        String ageRange = minAgeEdit.getText().toString();
        // The age text must have the form "min - max", which fillDefaults and fillFromRequest
        // write through valRange. For example, "18 - 65" gives min 18 and max 65, taking
        // everything after the three-character separator. If the separator is missing, indexOf
        // returns -1 and substring throws.
        svcReq.setMinAge(Integer.parseInt(ageRange.substring(0, ageRange.indexOf(" - "))));
        svcReq.setMaxAge(Integer.parseInt(ageRange.substring(ageRange.indexOf(" - ") + 3)));

        // Initialize gender and education level attributes
        svcReq.setSex((int) genderSpinner.getSelectedItemId());
        svcReq.setEdLvl((int) edLevelSpinner.getSelectedItemId());

        // Initialize certification and friendliness flags
        svcReq.setCert(certifiedCheck.isChecked() ? 1 : 0);
        svcReq.setKidsOk(kidsFriendlyCheck.isChecked() ? 1 : 0);
        svcReq.setPetsOk(petsFriendlyCheck.isChecked() ? 1 : 0);

        // Get description from view
        svcReq.setDesc(descEdit.getText().toString());

        // Initialize status attribute and request creation date
        svcReq.setStatus(RequestStatus.ACTIVE.getCode());
        svcReq.setCrtDt(nowDt);

        // Build the repeat days-of-week string unless the multi-day category is selected
        if (!multiDayRadio.isChecked()) {
            // Seven characters, Sunday first, with '1' for a selected day. fillFromRequest reads
            // the same order back by index.
            String dow = (sunCheck.isChecked() ? "1" : "0") +
                    (monCheck.isChecked() ? "1" : "0") +
                    (tueCheck.isChecked() ? "1" : "0") +
                    (wedCheck.isChecked() ? "1" : "0") +
                    (thuCheck.isChecked() ? "1" : "0") +
                    (friCheck.isChecked() ? "1" : "0") +
                    (satCheck.isChecked() ? "1" : "0");
            svcReq.setRptDow(dow);
            // rptType is 1 only when at least one weekday is checked. All seven unchecked gives
            // "0000000" and rptType 0.
            svcReq.setRptType((dow.equals("0000000")) ? 0 : 1);
        } else {
            // Multi-day requests never repeat, whatever the hidden weekday boxes hold.
            svcReq.setRptDow("0000000");
            svcReq.setRptType(0);
        }

        // Initialize parent service request ID to indicate a top level request
        svcReq.setPSvcReqId(-1L);

        // Initialize service request ID for the UPD target object case
        if (actionType == ActionType.UPD) {
            // In update mode the new request takes the ID of the request it was opened with, so
            // the server updates that record instead of creating one. The ID is read again from
            // the original JSON in initialArgs, which onCreate rebuilds after a restore, so it
            // survives recreation.
            svcReq.setSvcReqId(gson.fromJson(initialArgs.getString("Content_Key"), SvcReq.class).getSvcReqId());
        }

        // Sent with an empty match list. The server's reply fills the matches in.
        return new SvcReqExt(svcReq, new ArrayList<>());
    }

    /**
     * Private method that handles the user submission of a pet care service request.
     */
    private void submit() {

        SvcReqExt svcReqExt = buildRequest();
        SvcReq svcReq = svcReqExt.getSvcReq();

        String failMsg = validateRequest(svcReq);
        // An empty message means every check passed. Any other value blocks the network call and
        // is shown in a dialog.
        if (failMsg.equals("")) {

            // Hide the soft keyboard
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

            // Show progress bar and disable search button
            searchProgress.setVisibility(View.VISIBLE);
            searchButton.setEnabled(false);

            // Start request submission thread
            SvcReqSubmitTask svcTask = new SvcReqSubmitTask(svcReqExt, actionType,
                    this, new ProgressResetHandler(searchButton, searchProgress));
            Thread svcThread = new Thread(svcTask);
            svcThread.start();
        } else {
            FailAlertDialog dlg = FailAlertDialog.newInstance(getString(R.string.titleFailedValidation), failMsg);
            dlg.show(activity.getFragmentManager(), FailAlertDialog.class.getSimpleName());
        }
    }

    /**
     * Primary action callback method from holding activity used to update the fragment's UI
     * elements.
     *
     * @param data Bundle object holding information to update the fragment's layout elements.
     */
    @Override
    public void onPrimaryAction(Bundle data) {

        // Process the result accordingly
        switch (data.getInt("Target_Key")) {
            case R.id.svcReqPetCareFragDtEt:
                dateEdit.setText(data.getString("Result_Key"));
                break;
            case R.id.svcReqPetCareFragTmEt:
                timeEdit.setText(data.getString("Result_Key"));
                break;
            case R.id.svcReqPetCareFragDurHrEt:
                durHourEdit.setText(data.getString("Result_Key"));
                break;
            case R.id.svcReqPetCareFragDurDayEt:
                durDayEdit.setText(data.getString("Result_Key"));
                break;
            case R.id.svcReqPetCareFragLocEt:
                userLoc = gson.fromJson(data.getString("Result_Key"), UserLoc.class);
                refreshLocationDisplay();
                break;
            case R.id.svcReqPetCareFragMinAgeEt:
                minAgeEdit.setText(data.getString("Result_Key"));
                break;
        }
    }

    /**
     * Notification callback method from pet care request service called upon completion of
     * running this service.
     *
     * @param callbackHandler    optional Handler object to respond to.
     * @param syncOperation  SyncOperation type representing the logical operation performed.
     * @param objectName     string representing the name of the object being affected.
     * @param objectState    string representing the updated state of the object.
     * @param status         a RequestStatus type representing the status of the operation.
     * @param header         a string representing the header of the reply message.
     */
    @Override
    public void onNotifUpdateWithHandler(Handler callbackHandler, SyncOperation syncOperation,
                                         String objectName, String objectState, RequestStatus status, String header) {

        // Make the callback handler to stop the progress bar and allow servicing button clicks
        Message msg = Message.obtain(callbackHandler, null);
        msg.sendToTarget();

        // A non-success status carries a message text instead of a response
        if (status != RequestStatus.SUCCESS) {
            MessageDialog.newInstance(ActionType.ADD, header).show(activity.getFragmentManager(), MessageDialog.class.getSimpleName());
            return;
        }

        // Deserialize response from the form: SvcReqExt
        try {

            // Retrieve SvcReqExt object deserialized from the returned response
            SvcReqExt svcResExt = gson.fromJson(objectState, SvcReqExt.class);

            // Retrieve SvcReq object from the SvcReqExt object
            SvcReq svcReq = svcResExt.getSvcReq();

            // Navigation happens only when the server returned at least one match. An empty list
            // shows a message and leaves the user on this form.
            if (svcResExt.getSvcMatchRsExts().size() > 0) {

                // Create the bundle argument to pass to the service view
                Bundle args = new Bundle();
                args.putLong("SvcReqId_Key", svcReq.getSvcReqId());
                args.putString("RefId_Key", svcReq.getRefId());
                args.putString("ReqDt_Key",
                        SaUtil.formatDateField(svcReq.getRsrcType(), svcReq.getRefId(), 0));
                args.putInt("RsrcType_Key", svcReq.getRsrcType());
                args.putString("Zip_Key", svcReq.getZip());
                args.putInt("ActType_Key", actionType.getCode());
                // The full response JSON is passed on so the match screen can show the matches
                // without asking the server again.
                args.putString("Content_Key", objectState);

                // Navigate to the matching servicers view
                navigationListener.onNavigate(ScreenId.SVC_MATCH_RS_EXT, args);
            } else {
                // Display a message box if no service was found
                MessageDialog dlg = MessageDialog.newInstance(ActionType.ADD, "No Servicer available");
                dlg.show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }

        } catch (RuntimeException e) {
            Log.i("SwiftApp", className + ".run()--->RNX<" + e.getMessage() + ">");
        }
    }

    /**
     * Second action callback method from holding activity used to inform this fragment to close
     * the current view.
     *
     * @param data Bundle object holding information to close the current view.
     */
    @Override
    public void onSecondaryAction(Bundle data) {

        // Initialize bundle data received
        int status = data.getInt("Receipt_Key");
        // The fragment is removed only for a positive receipt. A missing key reads as 0 and keeps
        // it in place.
        if (status > 0) {
            // Remove the fragment from the current view
            activity.getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    /**
     * First method to run when this fragment is started.
     *
     * @param activity pointer to the activity that created this fragment.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // Only an Activity context sets up the fields. With any other context they stay null, and
        // later use would fail.
        if (activity instanceof Activity) {
            // Initialize class fields
            this.activity = (Activity) activity;

            // Initialize action bar pointer
            actionBar = this.activity.getActionBar();

            // Initialize location queries helper
            locationHelper = new LocationQueries(this.activity);

            // Initialize border drawable
            borderDrawable = this.activity.getDrawable(R.drawable.sa_border_std_btn_down);

            try {
                // Initialize callback listener
                navigationListener = (UiCallback) activity;
            } catch (ClassCastException e) {
                // Logging message
                Log.i("SwiftApp", className + ".onAttach(Activity activity)--->CCX<" + e.getMessage() + ">");
                // The hosting activity must implement UiCallback. Attaching to one that does not
                // fails at once instead of at the first navigation.
                throw new ClassCastException(activity.toString() + " missing implementation!");
            }
        }
    }

    /**
     * Second method to run when this fragment is started.
     *
     * @param savedInstanceState a Bundle object representing the saved instance state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize pass through parameter
        if (savedInstanceState == null) {
            // On first creation the action type comes from the arguments set by newInstance.
            // initialArgs is a plain field and is not kept by the framework, so this fragment must
            // be created through newInstance and not by the no-argument constructor alone.
            actionType = ActionType.fromCode(initialArgs.getInt("ActType_Key"));
        } else {
            // Marking the fragment as restored stops onResume from overwriting the recreated view
            // with defaults or with the original request's values.
            restored = true;
            initialArgs = new Bundle();
            initialArgs.putString("Content_Key", savedInstanceState.getString("Content_Key"));
            genderPosition = savedInstanceState.getInt("Gender_Key");
            edLevelPosition = savedInstanceState.getInt("Ed_Key");
            actionType = ActionType.fromCode(savedInstanceState.getInt("ActType_Key"));
            userLoc = gson.fromJson(savedInstanceState.getString("Loc_Key"), UserLoc.class);
        }

        // Initialize targetSvcReq for update or copy mode
        if (actionType == ActionType.UPD || actionType == ActionType.COPY) {
            svcReq = gson.fromJson(initialArgs.getString("Content_Key"), SvcReq.class);
        }
    }

    /**
     * Method that sets up the action bar and the options menu.
     *
     * @param menu pointer to the arranged menu items from the main menu resource file.
     * @param inflater a menu inflater for menu items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Set up action bar view and its elements
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setIcon(serviceResources.getIcon(petCareCategory));

        // Initialize action bar layout
        View actionBarLayout = activity.getLayoutInflater().inflate(R.layout.action_bar, null);

        // Initialize action bar elements and listeners
        TextView titleTv = (TextView) actionBarLayout.findViewById(R.id.actionBarTitleTv);
        titleTv.setText(ServiceCategory.nameFromCode(petCareCategory.getCode()));
        titleTv.setOnTouchListener(new PressStateListener(null, borderDrawable,
                new PressStateListener.ReleaseCallback() {
                    @Override
                    public void onRelease() {
                        navigationListener.onNavigate(ScreenId.HELP_SUPPORT, new Bundle());
                    }
                })
        );

        // Display the action bar elements
        actionBar.setCustomView(actionBarLayout);

        // Initialize option menu items
        menu.clear();
        inflater.inflate(R.menu.sa_all_ab_mn, menu);
        MenuItem item = menu.findItem(R.id.abMnHomeItem);
        item.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigationListener.onNavigate(ScreenId.SA_MAIN, new Bundle());
            }
        });
        item.setVisible(true);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Method to run when this fragment's main layout is created within its hierarchy.
     *
     * @param inflater a layout inflater for the view.
     * @param container optional parent view.
     * @param savedInstanceState optional field representing a Bundle object for the view.
     * @return pointer to the top view in this fragment's hierarchy.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Initialize root view pointer
        rootView = inflater.inflate(R.layout.svc_req_petcare_frag, container, false);

        // Initialize local drawables
        Drawable borderDrawable = activity.getDrawable(R.drawable.sa_border_std_btn_down_dr);

        // Initialize local layout elements
        RadioGroup cat1Group = (RadioGroup) rootView.findViewById(R.id.svcReqPetCareFragCat1Grp);
        oneTimeRadio = (RadioButton) rootView.findViewById(R.id.svcReqPetCareFragCat1V0Rb);
        recurringRadio = (RadioButton) rootView.findViewById(R.id.svcReqPetCareFragCat1V1Rb);
        multiDayRadio = (RadioButton) rootView.findViewById(R.id.svcReqPetCareFragCat1V2Rb);

        // Initialize category radio buttons
        String[] categories = serviceResources.getCategories(petCareCategory);
        oneTimeRadio.setText(categories[0]);
        // Checked before the group listener is attached, so no visibility change fires here.
        // fillFromRequest sets the visible fields later.
        oneTimeRadio.setChecked(true);
        recurringRadio.setText(categories[1]);
        multiDayRadio.setText(categories[2]);

        // Initialize local layout elements
        durHourLayout = (LinearLayout) rootView.findViewById(R.id.svcReqPetCareFragDurHrLl);
        durDayLayout = (LinearLayout) rootView.findViewById(R.id.svcReqPetCareFragDurDayLl);

        // Wire up selection action listeners
        cat1Group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rb = (RadioButton) group.findViewById(checkedId);
                // A checkedId of -1 means the selection was cleared. The visible fields are left
                // unchanged then.
                if (rb == null || checkedId <= -1) {
                    // Ignore
                } else if (rb.getId() == oneTimeRadio.getId()) {
                    showHourFields();
                } else if (rb.getId() == recurringRadio.getId()) {
                    showHourFields();
                } else if (rb.getId() == multiDayRadio.getId()) {
                    showDayFields();
                } else {
                    showHourFields();
                }
            }
        });

        // Initialize other local layout elements and adapters
        dateEdit = (EditText) rootView.findViewById(R.id.svcReqPetCareFragDtEt);
        timeEdit = (EditText) rootView.findViewById(R.id.svcReqPetCareFragTmEt);
        durHourEdit = (EditText) rootView.findViewById(R.id.svcReqPetCareFragDurHrEt);
        durDayEdit = (EditText) rootView.findViewById(R.id.svcReqPetCareFragDurDayEt);
        locEdit = (EditText) rootView.findViewById(R.id.svcReqPetCareFragLocEt);
        locEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLocationPicker();
            }
        });
        addressView = (TextView) rootView.findViewById(R.id.svcReqPetCareFragAddressTv);
        minAgeEdit = (EditText) rootView.findViewById(R.id.svcReqPetCareFragMinAgeEt);
        genderSpinner = (Spinner) rootView.findViewById(R.id.svcReqPetCareFragGenderSpn);
        edLevelSpinner = (Spinner) rootView.findViewById(R.id.svcReqPetCareFragMinEdSpn);
        genderSpinner.setAdapter(new BasicSpinnerAdapter(activity, Gender.getLabels()));
        edLevelSpinner.setAdapter(new BasicSpinnerAdapter(activity, EducationLevel.getLabels()));
        genderSpinner.setSelection(genderPosition);
        edLevelSpinner.setSelection(edLevelPosition);
        certifiedCheck = (CheckBox) rootView.findViewById(R.id.svcReqPetCareFragCertifiedCb);
        kidsFriendlyCheck = (CheckBox) rootView.findViewById(R.id.svcReqPetCareFragKidsFriendlyCb);
        petsFriendlyCheck = (CheckBox) rootView.findViewById(R.id.svcReqPetCareFragPetsFriendlyCb);
        descEdit = (EditText) rootView.findViewById(R.id.svcReqPetCareFragDescEt);
        rptDowLayout = (LinearLayout) rootView.findViewById(R.id.svcReqPetCareFragRptDowLl);
        sunCheck = (CheckBox) rootView.findViewById(R.id.svcReqPetCareFragSunCb);
        monCheck = (CheckBox) rootView.findViewById(R.id.svcReqPetCareFragMonCb);
        tueCheck = (CheckBox) rootView.findViewById(R.id.svcReqPetCareFragTueCb);
        wedCheck = (CheckBox) rootView.findViewById(R.id.svcReqPetCareFragWedCb);
        thuCheck = (CheckBox) rootView.findViewById(R.id.svcReqPetCareFragThuCb);
        friCheck = (CheckBox) rootView.findViewById(R.id.svcReqPetCareFragFriCb);
        satCheck = (CheckBox) rootView.findViewById(R.id.svcReqPetCareFragSatCb);

        // Initialize progress bar, search button, and their listeners
        searchProgress = (ProgressBar) rootView.findViewById(R.id.svcReqPetCareFragSearchPgr);
        searchButton = (FrameLayout) rootView.findViewById(R.id.svcPetCareFragSearchBtnFl);
        searchButton.setOnTouchListener(new PressStateListener(null, borderDrawable,
                new PressStateListener.ReleaseCallback() {
                    @Override
                    public void onRelease() {
                        // Start serving button click
                        submit();
                    }
                })
        );

        // Set onClick handlers for Date/Time EditText views
        dateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });

        timeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePicker();
            }
        });

        // Initialize onClick handler for duration EditText view
        durHourEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHoursDialog();
            }
        });

        // Initialize onClick handler for duration EditText view
        durDayEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDaysDialog();
            }
        });

        // Initialize onClick handler for age range EditText view
        minAgeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAgeDialog();
            }
        });

        // Initialize scroll view and onLayoutListener
        scrollView = (ScrollView) rootView.findViewById(R.id.svcReqPetCareFragSv);
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();
                int keypadHeight = screenHeight - (r.bottom - r.top);
                // A gap of more than 200 pixels between the root view's height and the visible
                // frame is treated as the soft keyboard being open. The scroll then moves to the
                // bottom so the lower fields stay reachable.
                if (keypadHeight > 200) {
                    // Posting defers the scroll until the current layout pass has finished.
                    // Otherwise fullScroll would run against the old size.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }
            }
        };

        // Enable the options menu
        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Method to run when this fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Check if the onResume is not caused by a return back action
        if (!restored) {

            // Toggle flag to indicate the return back action case
            restored = true;

            if (actionType == ActionType.UPD || actionType == ActionType.COPY) {
                fillFromRequest();
                loadLocation(svcReq.getLocId());
            } else {
                fillDefaults();
                loadDefaultLocation();
            }
        }

        // Check if previous location selection result is there
        if (userLoc != null) {
            refreshLocationDisplay();
        }
    }

    /**
     * Method to run when the fragment state is saved.
     *
     * @param savedInstanceState a Bundle object representing the saved instance state.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Gender_Key", genderSpinner.getSelectedItemPosition());
        savedInstanceState.putInt("Ed_Key", edLevelSpinner.getSelectedItemPosition());

        // Store simple data before going to the background
        savedInstanceState.putInt("ActType_Key", actionType.getCode());
        // Content_Key is the only part of the original arguments carried forward. onCreate
        // rebuilds initialArgs from it alone, and buildRequest reads the update target's ID from
        // it.
        savedInstanceState.putString("Content_Key", initialArgs.getString("Content_Key"));
        // userLoc may still be null here. It is then saved as the JSON literal null, and onCreate
        // reads that back as null, so onResume skips the location refresh.
        savedInstanceState.putString("Loc_Key", gson.toJson(userLoc));
    }

    /**
     * Method to run when this fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Register layout listener on the root view
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Method to run when this fragment is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Unregister view components listeners
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Nested helper task class used to submit a pet care service request via a separate thread.
     */
    private class SvcReqSubmitTask implements Runnable {

        private CryptoHelper secMsgBuilder = CryptoHelper.getInstance();
        private ServiceHttpClient serviceClient = ServiceHttpClient.getInstance();
        private RequestStatus successStatus = RequestStatus.SUCCESS;
        private RequestStatus failStatus = RequestStatus.FAIL;
        private RequestStatus validStatus = RequestStatus.VALID;
        private int activeStatus = RequestStatus.ACTIVE.getCode();
        private SvcReqExt requestExt;
        private ActionType actionType;
        private NotifListenerWithHandler submitListener;
        private Handler callbackHandler;

        /**
         * Constructor class to initialize its member fields.
         *
         * @param requestExt  object containing the request to be submitted.
         * @param actionType type of action submitted by user.
         * @param submitListener  pointer to a listener that gets executed when submit task completes.
         * @param callbackHandler optional handler object used to callback UI elements when this task
         *                        completes.
         */
        SvcReqSubmitTask(SvcReqExt requestExt, ActionType actionType,
                         NotifListenerWithHandler submitListener, Handler callbackHandler) {
            this.requestExt = requestExt;
            this.actionType = actionType;
            this.submitListener = submitListener;
            this.callbackHandler = callbackHandler;
        }

        /**
         * Run method for this class.
         */
        @Override
        public void run() {

            SecMsgReq serviceRequest;
            SecMsgResp serverResponse = null;
            String responseString, decryptedResponse;

            try {
                switch (actionType) {
                    // ADD and COPY post the same payload to the same add endpoint and report
                    // SVC_REQ_ADD. Only UPD uses the update endpoint. The request JSON is wrapped
                    // using the server's public key, and a VALID reply is decrypted with the
                    // user's private key before it is passed on.
                    case ADD:
                        // Obtain a secure message object for the service request
                        serviceRequest = secMsgBuilder.buildRequest(0,
                                userSession.getServerPublicKey(), gson.toJson(requestExt), activeStatus);

                        // Initiate call to the service request endpoint
                        responseString = serviceClient.postJson(Endpoints.SVC_REQ_ADD, gson.toJson(serviceRequest));

                        // Retrieve generic response object from the Gson object
                        serverResponse = gson.fromJson(responseString, SecMsgResp.class);

                        // Check is returned object is valid
                        if (serverResponse != null) {

                            // Check the request status retrieved from the response object
                            if (RequestStatus.fromCode(serverResponse.getStatus()) == validStatus) {

                                // Get response payload
                                decryptedResponse = secMsgBuilder.decryptResponse(userSession.getPrivateKey(), serverResponse);

                                // Inform listener to display the alert dialog
                                submitListener.onNotifUpdateWithHandler(callbackHandler, SyncOperation.SVC_REQ_ADD, "SvcReq",
                                        decryptedResponse, successStatus, activity.getString(R.string.msgServiceReqAddSuccess));
                            } else {
                                // Inform listener to display the alert dialog
                                submitListener.onNotifUpdateWithHandler(callbackHandler, SyncOperation.SVC_REQ_ADD, "SvcReq",
                                        activity.getString(R.string.msgServiceReqAddFail), failStatus,
                                        activity.getString(R.string.msgServiceReqAddFail));
                            }
                        }
                        break;
                    case COPY:
                        // Obtain a secure message object for the service request
                        serviceRequest = secMsgBuilder.buildRequest(0,
                                userSession.getServerPublicKey(), gson.toJson(requestExt), activeStatus);

                        // Initiate call to the service request endpoint
                        responseString = serviceClient.postJson(Endpoints.SVC_REQ_ADD, gson.toJson(serviceRequest));

                        // Retrieve generic response object from the Gson object
                        serverResponse = gson.fromJson(responseString, SecMsgResp.class);

                        // Check is returned object is valid
                        if (serverResponse != null) {

                            // Check the request status retrieved from the response object
                            if (RequestStatus.fromCode(serverResponse.getStatus()) == validStatus) {

                                // Get response payload
                                decryptedResponse = secMsgBuilder.decryptResponse(userSession.getPrivateKey(), serverResponse);

                                // Inform listener to display the alert dialog
                                submitListener.onNotifUpdateWithHandler(callbackHandler, SyncOperation.SVC_REQ_ADD, "SvcReq",
                                        decryptedResponse, successStatus, activity.getString(R.string.msgServiceReqAddSuccess));
                            } else {
                                // Inform listener to display the alert dialog
                                submitListener.onNotifUpdateWithHandler(callbackHandler, SyncOperation.SVC_REQ_ADD, "SvcReq",
                                        activity.getString(R.string.msgServiceReqAddFail), failStatus,
                                        activity.getString(R.string.msgServiceReqAddFail));
                            }
                        }
                        break;
                    case UPD:
                        // Obtain a secure message object for the service request
                        serviceRequest = secMsgBuilder.buildRequest(0,
                                userSession.getServerPublicKey(), gson.toJson(requestExt), activeStatus);

                        // Initiate call to the service request update endpoint
                        responseString = serviceClient.postJson(Endpoints.SVC_REQ_UPD, gson.toJson(serviceRequest));

                        // Retrieve generic response object from the Gson object
                        serverResponse = gson.fromJson(responseString, SecMsgResp.class);

                        // Check is returned object is valid
                        if (serverResponse != null) {

                            // Check the request status retrieved from the response object
                            if (RequestStatus.fromCode(serverResponse.getStatus()) == validStatus) {

                                // Get response payload
                                decryptedResponse = secMsgBuilder.decryptResponse(userSession.getPrivateKey(), serverResponse);

                                // Inform listener to display the alert dialog
                                submitListener.onNotifUpdateWithHandler(callbackHandler, SyncOperation.SVC_REQ_UPD, "SvcReq",
                                        decryptedResponse, successStatus, activity.getString(R.string.msgServiceReqAddSuccess));
                            } else {
                                // Inform listener to display the alert dialog
                                submitListener.onNotifUpdateWithHandler(callbackHandler, SyncOperation.SVC_REQ_UPD, "SvcReq",
                                        activity.getString(R.string.msgServiceReqAddFail), failStatus,
                                        activity.getString(R.string.msgServiceReqAddFail));
                            }
                        }
                        break;
                    default:
                        break;
                }

                // No usable reply was received
                if (serverResponse == null) {
                    notifyFailure();
                }

            } catch (RuntimeException e) {
                // Network and parsing errors are logged, and the listener is notified of the failure.
                Log.i("SwiftApp", className + ".run()--->RNX<" + e.getMessage() + ">");
                notifyFailure();
            }
        }

        /**
         * Private method that informs the listener that the submission failed.
         */
        private void notifyFailure() {
            submitListener.onNotifUpdateWithHandler(callbackHandler,
                    (actionType == ActionType.UPD) ? SyncOperation.SVC_REQ_UPD : SyncOperation.SVC_REQ_ADD, "SvcReq",
                    activity.getString(R.string.msgServiceReqAddFail), failStatus,
                    activity.getString(R.string.msgServiceReqAddFail));
        }
    }

    /**
     * Nested helper class used to respond to this class' callback handler.
     */
    private static class ProgressResetHandler extends Handler {

        private FrameLayout buttonView;
        private ProgressBar progressView;

        /**
         * Construct for the class.
         *
         * @param buttonView pointer to the search button to reset.
         * @param progressView pointer to the progress bar to reset.
         */
        ProgressResetHandler (FrameLayout buttonView, ProgressBar progressView) {
            this.buttonView = buttonView;
            this.progressView = progressView;
        }

        /**
         * Callback method to hide the progress bar and re-enable the search button.
         *
         * @param inputMessage message object sent from callback.
         */
        @Override
        public void handleMessage(Message inputMessage) {

            progressView.setVisibility(View.GONE);
            // Re-enables the button that submit disabled, so another search can start.
            buttonView.setEnabled(true);
        }
    }
}
