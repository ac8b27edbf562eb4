/*
 * Builds and submits a request form for child-care service providers. Inputs are filled from
 * built-in defaults for a new request, or from a stored request passed as JSON in the arguments
 * when updating or copying. Picker dialogs report their choices back through onPrimaryAction,
 * which is keyed by the id of the view that opened them. Submitting turns the form into a SvcReq,
 * validates it, and posts it on a worker thread through SubmitTask. SubmitTask reports back
 * through onNotifUpdateWithHandler, which either navigates to the match list or shows a message; a
 * ProgressResetHandler re-enables the search button in every case. The fragment must be created
 * through newInstance with arguments, and its activity must implement UiCallback.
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
import android.view.View.OnClickListener;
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
import com.valdetec.lib.model.RsrcReqDflt;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;
import com.valdetec.lib.model.SvcReq;
import com.valdetec.lib.model.SvcReqExt;
import com.valdetec.lib.model.UserLoc;
import com.valdetec.lib.mapper.UserLocMapper;
import com.valdetec.lib.util.AppConfig;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract.UserLocView;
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
 * A fragment to handle requests from users to find child care professionals.
 */
public class ChildCareFragment extends Fragment implements BundleActionListener, NotifListenerWithHandler {

    /**
     * Static, so every instance shares it; each constructor call reassigns it with the same simple
     * class name, which is used in log text and as the source tag given to dialogs.
     */
    private static String className;
    private static UserService userSession = UserService.getInstance();
    private static Gson gson = SaUtil.createGson();
    private static ServiceResources resourceHelper = ServiceResources.getInstance();
    private static final ServiceCategory resourceType = ServiceCategory.CHILD_CARE;
    /**
     * Request defaults for the child-care category, resolved once per class load and read by
     * fillFromDefaults and by the COPY branch of fillFromRequest.
     */
    private static final RsrcReqDflt defaults = ServiceCategory.getReqDefaults(resourceType);

    /**
     * Guards the one-time fill of the inputs in onResume; it is set to true on first resume and
     * also on recreation from saved state, so restored input is not overwritten by defaults.
     */
    private boolean dataLoaded = false;
    /**
     * Set only by newInstance, or rebuilt in onCreate from saved state with just Content_Key;
     * onCreate reads ActType_Key from it on a fresh start, so it must not be null then.
     */
    private Bundle args;
    private ActionType actionType;

    private View rootView;
    private ScrollView scrollView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    private RadioButton cat1Radio0;
    private RadioButton cat1Radio1;
    private RadioButton cat1Radio2;
    private RadioButton cat1Radio3;
    private EditText dateEt;
    private EditText timeEt;
    private EditText durationEt;
    private Spinner edSpinner;
    private EditText minAgeEt;
    private Spinner genderSpinner;
    private CheckBox certifiedCb;
    private CheckBox kidsOkCb;
    private CheckBox petsOkCb;
    private EditText descEt;
    private CheckBox sundayCb;
    private CheckBox mondayCb;
    private CheckBox tuesdayCb;
    private CheckBox wednesdayCb;
    private CheckBox thursdayCb;
    private CheckBox fridayCb;
    private CheckBox saturdayCb;
    private ProgressBar searchProgress;
    private FrameLayout searchButton;
    private EditText locEt;
    private TextView addressTv;

    private UserLoc userLoc;
    private SvcReq svcRequest;

    /**
     * Initial spinner positions used by onCreateView, replaced by saved positions on recreation;
     * fillFromRequest later overrides them for update or copy.
     */
    private int genderIndex = 3;
    private int edIndex = 5;

    private UiCallback navigator;
    private Activity activity;
    private ActionBar actionBar;
    private Drawable borderDrawable;
    private LocationQueries timeZoneHelper;

    /**
     * Stores the bundle directly on the instance instead of through setArguments, so after the
     * system recreates the fragment only onSaveInstanceState data survives.
     */
    public static ChildCareFragment newInstance(Bundle args) {
        ChildCareFragment frag = new ChildCareFragment();
        frag.args = args;
        return frag;
    }

    /**
     * Needed as a public no-argument constructor so the framework can re-instantiate the fragment.
     */
    public ChildCareFragment() {
        className = this.getClass().getSimpleName();
    }

    /**
     * Performs validation of request content when it might be in an invalid
     * state such as when creating. This does not perform updates to the content.
     * 
     * @param request The user entered request to validate.
     * @return A string containing details if invalidity is identified.
     */
    private String validate(SvcReq request) {
        // An empty result means valid; each failed check adds text, so callers test with
        // equals("").
        String result = "";

        // Check the requested date / time against the current date / time at the
        // selected location.
        String tz = timeZoneHelper.getAddressByZip(request.getZip());
        TimeZone tmZone = TimeZone.getTimeZone(tz);
        // The zip code selects a time zone, so the requested time is compared with "now" at the
        // service location rather than on the device; a negative result means the time is closer
        // than the allowed offset.
        int offsetResult = timeZoneHelper.compareWithOffset(request.getReqDt(), tmZone, AppConfig.Limits.sessionTimeoutMs);
        if (offsetResult < 0) {
            result = "Request date/time must be at least 30 minutes from current time at selected location";
        }

        // Check the request text.
        if (request.getDesc().equals("")) {
            // The message is joined with a comma when the date check already failed, e.g. a past
            // time and an empty description give the date message followed by ", missing
            // description".
            if (result.equals("")) {
                result = "Missing description";
            } else {
                result = result + ", missing description";
            }
        }

        return result;
    }

    /**
     * Builds an address string with address 1 and 2 appended together when both are
     * set, only returning addr1 when addr2 is missing.
     * 
     * @param loc An address object.
     * @return A formatted address string.
     */
    private String formatAddress(UserLoc loc) {
        // A null or empty second line is left out, so lines "A" and "B" give "A, B" and "A" alone
        // gives "A".
        String addr1 = loc.getAddr1();
        String addr2 = loc.getAddr2();

        String result;
        if (addr2 == null || addr2.isEmpty()) {
            result = addr1;
        } else {
            result = addr1 + ", " + addr2;
        }

        return result;
    }

    /**
     * Builds a refId for the given date / time inputs.
     * 
     * @param date The date text value.
     * @param time The time text value.
     * @return A string composed of the resource label and fixed parts of the date
     *         and time text.
     */
    private String buildRefId(String date, String time) {
        // Takes fixed character positions from both strings (date 0-2, 5-7, 9-10 and 15-16, time
        // 0-4 and 6-7), so the texts must match the picker formats exactly; a shorter string
        // throws StringIndexOutOfBoundsException.
        String refId = ServiceCategory.getLabel(resourceType) + "_" + date.substring(0, 3) + "_" + date.substring(5, 8) + date.substring(9, 11) + "_";
        refId = refId + time.substring(0, 5) + time.substring(6, 8) + date.substring(15, 17);
        return refId;
    }

    /**
     * Attempts to match the location identified by locId to one in provider
     * storage. When a match is identified, the API data object is populated
     * to match the provider instance.
     * 
     * @param locId The provider instance to locate.
     */
    private void loadLocation(long locId) {
        // An id of -1 means no stored location and falls back to the user's billing location; any
        // other id is looked up in the content provider.
        if (locId == -1) {
            userLoc = userSession.getBillingLocation();
        } else {
            String[] args = new String[] {Long.toString(locId)};
            ContentResolver resolver = activity.getContentResolver();
            Cursor cursor = resolver.query(UserLocView.uri, UserLocView.projection, "UserLocId = ?", args, null);
            if (cursor != null) {
                // Only the first row of the query result is used; the lookup is by id, so at most
                // one row is expected.
                UserLocMapper mapper = new UserLocMapper();
                List<UserLoc> listReturn = mapper.readUserLocList(cursor);
                userLoc = listReturn.get(0);
                cursor.close();
            }
        }
        // Refreshes the location name and address views from whichever userLoc was chosen, and
        // runs even when the cursor was null, in which case the previous userLoc is shown.
        updateLocationViews();
    }

    /**
     * Builds the concluding line of a location's address.
     * 
     * @param loc The location object to read.
     * @return A location string composed of city, state, and zip code for an
     *         address.
     */
    private String formatCityLine(UserLoc loc) {
        return loc.getCity() + ", " + loc.getState() + " " + loc.getZip();
    }

    /**
     * Passes the current field text as the initial value and tags the result with dateEt's id, so
     * onPrimaryAction writes the chosen date back into dateEt.
     */
    private void showDatePicker() {
        String today = dateEt.getText().toString();
        Bundle args = BundleBuilder.buildDateBundle(getString(R.string.titleRequestDate), today, DateTimeFormat.E_MMM_DD_YYYY, className, dateEt.getId());
        Calendar start = Calendar.getInstance();
        // The earliest selectable date is the moment the picker opens.
        args.putLong("Min_Key", start.getTimeInMillis());
        // Fourteen days in milliseconds.
        long maxDays = 14 * 24 * 60 * 60 * 1000L;
        // The latest selectable date is 14 days ahead: 14 × 24 × 60 × 60 × 1000 = 1,209,600,000 ms
        // added to now.
        long future = start.getTimeInMillis() + maxDays;
        args.putLong("Max_Key", future);
        DialogFragment picker = DatePickerDialogFragment.newInstance(args);
        picker.show(activity.getFragmentManager(), "Cfm");
    }

    /**
     * Same pattern as the date picker, using the time format; the result comes back through
     * onPrimaryAction with timeEt's id as target.
     */
    private void showTimePicker() {
        String time = timeEt.getText().toString();
        Bundle args = BundleBuilder.buildDateBundle(getString(R.string.titleRequestTime), time, DateTimeFormat.TM_FMT, className, timeEt.getId());
        DialogFragment picker = TimePickerDialog.newInstance(args);
        picker.show(activity.getFragmentManager(), "Cfm");
    }

    /**
     * Creates and displays a dialog for the user to interact with to select an age
     * range.
     */
    private void showMinAgePicker() {
        // Bounds the selectable ages to 13 through 70 and seeds the dialog with the current "min -
        // max" text.
        Bundle args = BundleBuilder.buildTextInputBundle(getString(R.string.titleAgeRequirement), 13, 70, minAgeEt.getText().toString(), className, minAgeEt.getId());
        DialogFragment dialog = AgeRangePickerDialog.newInstance(args);
        dialog.show(activity.getFragmentManager(), "Cfm");
    }

    private void showLocationPicker() {
        FragmentManager fm = activity.getFragmentManager();
        // Opens the dialog only when none with this tag is already showing, so repeated taps do
        // not stack several location lists.
        if (fm.findFragmentByTag(UserLocListDialog.class.getSimpleName()) == null) {
            Bundle args = new Bundle();
            args.putString("Title_Key", getString(R.string.titleAvailLocations));
            args.putString("ActSrc_Key", className);
            args.putInt("Target_Key", locEt.getId());
            DialogFragment dialog = UserLocListDialog.newInstance(args);
            dialog.show(activity.getFragmentManager(), UserLocListDialog.class.getSimpleName());
        }
    }

    private void updateLocationViews() {
        String loc = userLoc.getLoc();
        // Long location names are cut to AppConfig.Limits.pageSize characters and followed by
        // "...", so the field always shows at most that many characters plus the ellipsis.
        if (loc.length() > AppConfig.Limits.pageSize) {
            loc = loc.substring(0, AppConfig.Limits.pageSize) + "...";
        }
        locEt.setText(loc);

        // Build the address display string.
        final String addrLabel = activity.getString(R.string.valLoc1Loc2);
        // The resource string is a format with two slots: the joined street lines and the
        // city/state/zip line.
        addressTv.setText(String.format(addrLabel, formatAddress(userLoc), formatCityLine(userLoc)));
    }

    private void loadDefaultLocation() {
        // The billing location stays selected unless the query below finds an active location
        // flagged as default.
        userLoc = userSession.getBillingLocation();
        ContentResolver cResolver = activity.getContentResolver();
        String activeStatus = Integer.toString(RequestStatus.ACTIVE.getCode());
        String[] args = new String[] {activeStatus};
        // Orders rows with the default location first, then by status, then newest modification,
        // so row 0 is the best candidate.
        Cursor cursor = cResolver.query(UserLocView.uri, UserLocView.projection, "Status = ?", args, "IsDflt DESC,Status DESC, dateTime(ModDt) DESC");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                UserLocMapper mapper = new UserLocMapper();
                List<UserLoc> result = mapper.readUserLocList(cursor);
                // The first row replaces the billing location only when its IsDflt flag is
                // positive; if no location is flagged default, billing is kept.
                if (result.get(0).getIsDflt() > 0) {
                    userLoc = result.get(0);
                }
            }
            cursor.close();
        }
        updateLocationViews();
    }

    private void showDurationPicker() {
        // Seeds the dialog with the current duration parsed as a double, so durationEt must hold
        // numeric text, and bounds the choice to 1 through 24.
        Bundle args = BundleBuilder.buildNumberInputBundle(getString(R.string.titleNumberofHours), 1, 24, Double.parseDouble(durationEt.getText().toString()), className, durationEt.getId());
        DialogFragment dialog = DurationPickerDialog.newInstance(args);
        dialog.show(activity.getFragmentManager(), "Cfm");
    }

    /**
     * Populates view data members with information from the resource request
     * provided to the fragment.
     */
    private void fillFromRequest() {
        // Populate with the data from the stored request when updating or
        // copying. When updating, the stored date is kept while it is still far
        // enough ahead of now; otherwise the current time is used. A copy
        // starts from the default date and time.
        if (actionType == ActionType.UPD) {
            // For updates, the stored request time is kept only while it is more than
            // sessionTimeoutMs in the future.
            Date rDate = svcRequest.getReqDt();
            Date now = new Date();
            // maxUserDate is the latest moment at which the stored time is still accepted; e.g.
            // with a 30-minute limit and a request at 15:00, it is 14:30.
            long maxUserDate = rDate.getTime() - AppConfig.Limits.sessionTimeoutMs;
            if (now.getTime() < maxUserDate) {
                // Keeping the stored time means showing it in the service location's time zone,
                // matching how buildRequest parses it back.
                TimeZone serviceZone = TimeZone.getTimeZone(timeZoneHelper.getAddressByZip(svcRequest.getZip()));
                dateEt.setText(SaUtil.formatDateTimeInZone(rDate, DateFormatPattern.E_MMM_DD_YYYY, serviceZone));
                timeEt.setText(SaUtil.formatDateTimeInZone(rDate, DateFormatPattern.TM_FMT, serviceZone));
            } else {
                // Otherwise the form offers the current time rounded to a quarter hour, since the
                // stored time is too close or already past.
                Calendar calendar = SaUtil.roundToQuarterHour(now);
                dateEt.setText(SaUtil.formatDateTime(calendar.getTime(), DateFormatPattern.E_MMM_DD_YYYY));
                timeEt.setText(SaUtil.formatDate(calendar.getTime(), DateTimeFormat.TM_FMT));
            }
        } else if (actionType == ActionType.COPY) {
            // A copy ignores the stored date and starts from today plus the default day offset and
            // the default time.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, defaults.getDtOffset());
            dateEt.setText(SaUtil.formatDateTime(calendar.getTime(), DateFormatPattern.E_MMM_DD_YYYY));
            timeEt.setText(defaults.getAvailTm());
        }

        // Values outside 0 to 3 fall back to the first category radio, the same one onCreateView
        // checks by default.
        int category1 = svcRequest.getCat1();
        switch (category1) {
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

        // Durations are shown with one decimal, so 2 becomes "2.0", which showDurationPicker and
        // buildRequest parse back.
        String duration = AppConfig.oneDecimalFormat.format(svcRequest.getDur());
        durationEt.setText(duration);

        int minAge = svcRequest.getMinAge();
        int maxAge = svcRequest.getMaxAge();
        final String ageLabel = activity.getString(R.string.valRange);
        // Writes the range as a formatted "min - max" text that buildRequest later splits on " -
        // ".
        minAgeEt.setText(String.format(ageLabel, minAge, maxAge));

        // Uses the stored codes directly as spinner positions, so they must be valid indexes into
        // the adapters' label lists.
        genderSpinner.setSelection(svcRequest.getSex());
        edSpinner.setSelection(svcRequest.getEdLvl());

        certifiedCb.setChecked(svcRequest.getCert() == 1);
        kidsOkCb.setChecked(svcRequest.getKidsOk() == 1);
        petsOkCb.setChecked(svcRequest.getPetsOk() == 1);

        descEt.setText(svcRequest.getDesc());

        // When the request is recurring of type daily, initialize the day of week
        // check boxes.
        if (svcRequest.getRptType() == Recurrence.DAILY.getCode()) {
            // The day mask has seven characters starting with Sunday; each '1' checks that day,
            // e.g. "0101000" checks Monday and Wednesday.
            String dayOfWeek = svcRequest.getRptDow();
            sundayCb.setChecked(dayOfWeek.charAt(0) == '1');
            mondayCb.setChecked(dayOfWeek.charAt(1) == '1');
            tuesdayCb.setChecked(dayOfWeek.charAt(2) == '1');
            wednesdayCb.setChecked(dayOfWeek.charAt(3) == '1');
            thursdayCb.setChecked(dayOfWeek.charAt(4) == '1');
            fridayCb.setChecked(dayOfWeek.charAt(5) == '1');
            saturdayCb.setChecked(dayOfWeek.charAt(6) == '1');
        }
    }

    /**
     * Initializes the input views with content from the defaults provided to the
     * fragment.
     */
    private void fillFromDefaults() {
        // Used only for new requests; the date is today plus the default offset, and the time,
        // duration, age range and flags also come from defaults.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, defaults.getDtOffset());
        dateEt.setText(SaUtil.formatDateTime(calendar.getTime(), DateFormatPattern.E_MMM_DD_YYYY));
        timeEt.setText(defaults.getAvailTm());
        durationEt.setText(AppConfig.oneDecimalFormat.format(defaults.getDur()));
        int minAge = defaults.getMinAge();
        int maxAge = defaults.getMaxAge();
        final String ageLabel = activity.getString(R.string.valRange);
        minAgeEt.setText(String.format(ageLabel, minAge, maxAge));
        certifiedCb.setChecked(defaults.getCert() == 1);
        kidsOkCb.setChecked(defaults.getKidsOk() == 1);
        petsOkCb.setChecked(defaults.getPetsOk() == 1);
    }

    /**
     * Build a SvcReqExt with the currently entered data.
     * 
     * @return An API data object composed of a SvcReq object and an empty match
     *         list.
     */
    private SvcReqExt buildRequest() {
        // Reads every input view, so it must run after onCreateView; it throws on malformed
        // duration or age text.
        Date now = new Date();
        SvcReq request = new SvcReq();

        // -1 marks a new request; only the UPD branch at the end replaces it with the stored id.
        request.setSvcReqId(-1);

        request.setReqUserId(userSession.getUserId());

        request.setRsrcType(resourceType.getCode());

        // Each checked radio overrides the one before, so if several were checked the highest
        // index would win; normally only one is checked.
        int category = 0;
        if (cat1Radio0.isChecked()) {
            category = 0;
        }
        if (cat1Radio1.isChecked()) {
            category = 1;
        }
        if (cat1Radio2.isChecked()) {
            category = 2;
        }
        if (cat1Radio3.isChecked()) {
            category = 3;
        }
        request.setCat1(category);
        request.setCat2(0);

        String date = dateEt.getText().toString();
        String time = timeEt.getText().toString();
        String dateTime = date + " " + time;
        // The time zone comes from the chosen location's zip, so the entered date and time are
        // read as local time at the service location.
        String tz = timeZoneHelper.getAddressByZip(userLoc.getZip());
        TimeZone serviceZone = TimeZone.getTimeZone(tz);
        Date reqDt = SaUtil.parseDateTimeInZone(dateTime, DateFormatPattern.E_MMM_DD_YYYY_TM, serviceZone);
        request.setReqDt(reqDt);

        // Adds the first character of the user's display name to the reference id, so the display
        // name must be non-empty.
        String ref = buildRefId(date, time) + userSession.getDisplayName().substring(0, 1);
        request.setRefId(ref);

        String value = durationEt.getText().toString();
        // The duration text must parse as a double, which holds for values written by
        // fillFromRequest, fillFromDefaults or the duration picker.
        double dur = Double.parseDouble(value);
        request.setDur(dur);
        request.setDurType(0);

        // Copy the location fields from the chosen userLoc record.
        request.setLocId(userLoc.getLocId());
        // Copies the address of the currently chosen location, so userLoc must be set before
        // building.
        request.setAddr1(userLoc.getAddr1());
        request.setAddr2(userLoc.getAddr2());
        request.setCity(userLoc.getCity());
        request.setState(userLoc.getState());
        request.setZip(userLoc.getZip());

        String range = minAgeEt.getText().toString();
        // The range text is split on " - ": "18 - 65" gives index0 = 2, minAge "18" and maxAge
        // "65"; text without the separator makes substring throw.
        int index0 = range.indexOf(" - ");
        String minAge = range.substring(0, index0);
        request.setMinAge(Integer.parseInt(minAge));
        String maxAge = range.substring(index0 + 3);
        request.setMaxAge(Integer.parseInt(maxAge));

        // The spinner's selected item id is stored as the gender code, and the same is done for
        // education below.
        int gender = (int) genderSpinner.getSelectedItemId();
        request.setSex(gender);

        int minEd = (int) edSpinner.getSelectedItemId();
        request.setEdLvl(minEd);

        request.setCert(certifiedCb.isChecked() ? 1 : 0);
        request.setKidsOk(kidsOkCb.isChecked() ? 1 : 0);
        request.setPetsOk(petsOkCb.isChecked() ? 1 : 0);

        request.setDesc(descEt.getText().toString());

        request.setStatus(RequestStatus.ACTIVE.getCode());
        request.setCrtDt(now);

        // Builds a seven-character mask, Sunday first, with '1' for each checked day; e.g. Monday
        // and Wednesday give "0101000".
        String dayOfWeek = "";
        dayOfWeek = dayOfWeek + (sundayCb.isChecked() ? "1" : "0");
        dayOfWeek = dayOfWeek + (mondayCb.isChecked() ? "1" : "0");
        dayOfWeek = dayOfWeek + (tuesdayCb.isChecked() ? "1" : "0");
        dayOfWeek = dayOfWeek + (wednesdayCb.isChecked() ? "1" : "0");
        dayOfWeek = dayOfWeek + (thursdayCb.isChecked() ? "1" : "0");
        dayOfWeek = dayOfWeek + (fridayCb.isChecked() ? "1" : "0");
        dayOfWeek = dayOfWeek + (saturdayCb.isChecked() ? "1" : "0");
        request.setRptDow(dayOfWeek);

        // Any marked day makes the request recurring: 0 = not marked, 1 = marked.
        int rptType = dayOfWeek.equals("0000000") ? 0 : 1;
        request.setRptType(rptType);

        // Initialize with -1 indicating no parent.
        request.setPSvcReqId(-1);

        // When performing an update, take the id from the original request content.
        if (actionType == ActionType.UPD) {
            // Reads the original request from the arguments so the server updates the same record
            // instead of creating a new one.
            SvcReq returnedReq = gson.fromJson(args.getString("Content_Key"), SvcReq.class);
            request.setSvcReqId(returnedReq.getSvcReqId());
        }

        // The match list is sent empty; the server's reply carries the matches that
        // onNotifUpdateWithHandler checks.
        return new SvcReqExt(request, new ArrayList());
    }

    /**
     * Validates the user entered resource request and initiates add request.
     */
    private void submit() {
        // Builds first and validates second, so a malformed duration or age text throws before
        // validation runs.
        SvcReqExt extReq = buildRequest();
        String invalidText = validate(extReq.getSvcReq());
        // Validation failure leaves the button enabled and only shows an alert; the progress bar
        // and button state change only when a request is actually sent.
        if (invalidText.equals("")) {
            // Hide the keyboard.
            final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

            // Disable the action button when the request is initiated.
            searchProgress.setVisibility(View.VISIBLE);
            searchButton.setEnabled(false);

            // Created on the UI thread, so its messages are handled there even though SubmitTask
            // sends them from a worker thread.
            Handler handler = new ProgressResetHandler(searchButton, searchProgress);

            // Execute request to server using a worker thread.
            new Thread(new SubmitTask(extReq, actionType, ChildCareFragment.this, handler)).start();
        } else {
            // Show an alert using the returned invalidText string.
            FragmentManager fm = activity.getFragmentManager();
            String title = getString(R.string.titleFailedValidation);
            // The dialog is tagged with its class name, so it can be found later in the fragment
            // manager.
            FailAlertDialog.newInstance(title, invalidText).show(fm, FailAlertDialog.class.getSimpleName());
        }
    }

    @Override
    public void onPrimaryAction(Bundle result) {
        String jsonContent;
        // Each picker was given its target view's id, so the id in the result picks which input
        // receives the value.
        switch (result.getInt("Target_Key")) {
            case R.id.svcReqChildCareFragDtEt:
                String date = result.getString("Result_Key");
                dateEt.setText(date);
                break;
            case R.id.svcReqChildCareFragTmEt:
                String time = result.getString("Result_Key");
                timeEt.setText(time);
                break;
            case R.id.svcReqChildCareFragDurationEt:
                String dur = result.getString("Result_Key");
                durationEt.setText(dur);
                break;
            case R.id.svcReqChildCareFragLocEt:
                jsonContent = result.getString("Result_Key");
                // The location dialog returns the chosen location as JSON, which replaces userLoc
                // and is shown at once.
                userLoc = gson.fromJson(jsonContent, UserLoc.class);
                updateLocationViews();
                break;
            case R.id.svcReqChildCareFragMinAgeEt:
                // The result consists of a string containing two numbers.
                String ageResult = result.getString("Result_Key");
                minAgeEt.setText(ageResult);
                break;
            default:
                break;
        }
    }

    /**
     * Called by SubmitTask on its worker thread. It first posts to the reset handler, so the
     * search button comes back for success and failure alike. A non-success status only shows the
     * message; success parses the reply and navigates to the match list when there are matches.
     */
    @Override
    public void onNotifUpdateWithHandler(Handler handler, SyncOperation operation, String entity, String content, RequestStatus status, String message) {
        // Let the handler restore the search button.
        Message.obtain(handler, null).sendToTarget();
        if (status != RequestStatus.SUCCESS) {
            MessageDialog.newInstance(ActionType.ADD, message).show(activity.getFragmentManager(), MessageDialog.class.getSimpleName());
            return;
        }
        try {
            // Only success content reaches here. Any RuntimeException from parsing or navigating
            // is logged and dropped.
            SvcReqExt ext = gson.fromJson(content, SvcReqExt.class);
            SvcReq request = ext.getSvcReq();
            // An empty match list means the request was stored but nobody fits, which is reported
            // with a message instead of navigation.
            if (ext.getSvcMatchRsExts().size() > 0) {
                Bundle bundle = new Bundle();
                bundle.putLong("SvcReqId_Key", request.getSvcReqId());
                bundle.putString("RefId_Key", request.getRefId());
                // The date field for the next screen is derived from the resource type and the
                // reference id.
                bundle.putString("ReqDt_Key", SaUtil.formatDateField(request.getRsrcType(), request.getRefId(), 0));
                bundle.putInt("RsrcType_Key", request.getRsrcType());
                bundle.putString("Zip_Key", request.getZip());
                bundle.putInt("ActType_Key", actionType.getCode());
                // Passes the whole decrypted reply on, so the match screen gets the request and
                // its matches without another fetch.
                bundle.putString("Content_Key", content);
                navigator.onNavigate(ScreenId.SVC_MATCH_RS_EXT, bundle);
            } else {
                MessageDialog.newInstance(ActionType.ADD, "No Servicer available").show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }
        } catch (RuntimeException e) {
            Log.i("SwiftApp", className + ".run()--->RNX<" + e.getMessage() + ">");
        }
    }

    /**
     * A positive receipt id in the result removes this fragment from its activity; zero or a
     * negative id leaves it in place.
     */
    @Override
    public void onSecondaryAction(Bundle result) {
        int squadId = result.getInt("Receipt_Key");
        if (squadId > 0) {
            FragmentManager manager = activity.getFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(this);
            transaction.commit();
        }
    }

    /*************************
     * Lifecycle Events Section. *
     *************************/

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only an Activity context sets up the activity, action bar, time zone helper and border
        // drawable; every later callback relies on these fields.
        if (context instanceof Activity) {
            activity = (Activity) context;
            actionBar = activity.getActionBar();
            timeZoneHelper = new LocationQueries(activity);
            borderDrawable = activity.getDrawable(R.drawable.sa_border_std_btn_down);
            try {
                // The hosting activity must implement UiCallback for navigation; if it does not,
                // the cast failure is logged and rethrown with a clearer message.
                navigator = (UiCallback) activity;
            } catch (ClassCastException e) {
                String msg = className + ".onAttach(Activity activity)--->CCX<" + e.getMessage() + ">";
                Log.i("SwiftApp", msg);
                throw new ClassCastException(activity.toString() + " missing implementation!");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When content is being recreated after a change, load the class member
        // variables from savedInstanceState. Otherwise, take the arguments given
        // to the fragment.
        if (savedInstanceState == null) {
            // A fresh start takes the action type from the arguments given to newInstance.
            actionType = ActionType.fromCode(args.getInt("ActType_Key"));
        } else {
            // Recreated state already holds the user's input, so the first-resume fill in onResume
            // is skipped.
            dataLoaded = true;

            // After recreation the newInstance arguments are gone, so a new bundle is built
            // holding only the stored request content, which buildRequest needs for updates.
            args = new Bundle();
            String content = savedInstanceState.getString("Content_Key");
            args.putString("Content_Key", content);

            // These positions are applied to the spinners in onCreateView.
            genderIndex = savedInstanceState.getInt("Gender_Key");
            edIndex = savedInstanceState.getInt("Ed_Key");

            actionType = ActionType.fromCode(savedInstanceState.getInt("ActType_Key"));

            content = savedInstanceState.getString("Loc_Key");
            // Restores the chosen location from its JSON form so onResume can redraw the location
            // views.
            userLoc = gson.fromJson(content, UserLoc.class);
        }

        // Only update and copy carry a stored request; new requests leave svcRequest null and
        // never read it.
        if (actionType == ActionType.UPD || actionType == ActionType.COPY) {
            svcRequest = gson.fromJson(args.getString("Content_Key"), SvcReq.class);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Show the custom action bar view and hide the normal one.
        actionBar.setDisplayShowTitleEnabled(false);
        // Uses a custom title view in place of the standard action bar title, with the category
        // icon.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setIcon(resourceHelper.getIcon(resourceType));

        LayoutInflater li = activity.getLayoutInflater();
        View vCustom = li.inflate(R.layout.action_bar, null);
        TextView tv = (TextView) vCustom.findViewById(R.id.actionBarTitleTv);
        String title = ServiceCategory.nameFromCode(resourceType.getCode());
        tv.setText(title);

        // A press and release on the title opens the help screen.
        PressStateListener.ReleaseCallback callback = new PressStateListener.ReleaseCallback() {

            @Override
            public void onRelease() {
                Bundle args = new Bundle();
                navigator.onNavigate(ScreenId.HELP_SUPPORT, args);
            }

        };

        tv.setOnTouchListener(new PressStateListener(null, borderDrawable, callback));
        actionBar.setCustomView(vCustom);

        // Initialize action bar buttons.
        menu.clear();
        // Clears the menu before inflating so repeated calls do not duplicate items.
        inflater.inflate(R.menu.sa_all_ab_mn, menu);
        MenuItem homeMenuItem = menu.findItem(R.id.abMnHomeItem);
        View abMnHomeIv = homeMenuItem.getActionView();
        // The home item uses an action view, so clicks are handled on that view rather than
        // through onOptionsItemSelected.
        abMnHomeIv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                navigator.onNavigate(ScreenId.SA_MAIN, args);
            }

        });
        homeMenuItem.setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Shows the fragment for user interaction.
        rootView = inflater.inflate(R.layout.svc_req_childcare_frag, container, false);
        // Press-state drawable for the search button, separate from the title's border drawable
        // loaded in onAttach.
        Drawable border = activity.getDrawable(R.drawable.sa_border_std_btn_down_dr);

        // Initialize the Category1 values from the resource categories.
        cat1Radio0 = (RadioButton) rootView.findViewById(R.id.svcReqChildCareFragCat1V0Rb);
        cat1Radio1 = (RadioButton) rootView.findViewById(R.id.svcReqChildCareFragCat1V1Rb);
        cat1Radio2 = (RadioButton) rootView.findViewById(R.id.svcReqChildCareFragCat1V2Rb);
        cat1Radio3 = (RadioButton) rootView.findViewById(R.id.svcReqChildCareFragCat1V3Rb);

        // The category list must have at least four labels, one for each radio.
        String[] labels = resourceHelper.getCategories(resourceType);
        cat1Radio0.setText(labels[0]);
        cat1Radio0.setChecked(true);
        cat1Radio1.setText(labels[1]);
        cat1Radio2.setText(labels[2]);
        cat1Radio3.setText(labels[3]);

        // Input views for date, time, duration and location.
        dateEt = (EditText) rootView.findViewById(R.id.svcReqChildCareFragDtEt);
        timeEt = (EditText) rootView.findViewById(R.id.svcReqChildCareFragTmEt);
        durationEt = (EditText) rootView.findViewById(R.id.svcReqChildCareFragDurationEt);
        locEt = (EditText) rootView.findViewById(R.id.svcReqChildCareFragLocEt);
        // Location, date, time, duration and age fields open picker dialogs on click instead of
        // being typed into directly.
        locEt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                showLocationPicker();
            }

        });
        addressTv = (TextView) rootView.findViewById(R.id.svcReqChildCareFragAddressTv);
        minAgeEt = (EditText) rootView.findViewById(R.id.svcReqChildCareFragMinAgeEt);

        genderSpinner = (Spinner) rootView.findViewById(R.id.svcReqChildCareFragGenderSpn);
        edSpinner = (Spinner) rootView.findViewById(R.id.svcReqChildCareFragMinEdSpn);

        genderSpinner.setAdapter(new BasicSpinnerAdapter(activity, Gender.getLabels()));
        edSpinner.setAdapter(new BasicSpinnerAdapter(activity, EducationLevel.getLabels()));

        // Uses the starting or restored positions; fillFromRequest may replace them later in
        // onResume.
        genderSpinner.setSelection(genderIndex);
        edSpinner.setSelection(edIndex);

        certifiedCb = (CheckBox) rootView.findViewById(R.id.svcReqChildCareFragCertifiedCb);
        kidsOkCb = (CheckBox) rootView.findViewById(R.id.svcReqChildCareFragKidsOkCb);
        petsOkCb = (CheckBox) rootView.findViewById(R.id.svcReqChildCareFragPetsOkCb);

        descEt = (EditText) rootView.findViewById(R.id.svcReqChildCareFragDescEt);

        sundayCb = (CheckBox) rootView.findViewById(R.id.svcReqChildCareFragSunCb);
        mondayCb = (CheckBox) rootView.findViewById(R.id.svcReqChildCareFragMonCb);
        tuesdayCb = (CheckBox) rootView.findViewById(R.id.svcReqChildCareFragTueCb);
        wednesdayCb = (CheckBox) rootView.findViewById(R.id.svcReqChildCareFragWedCb);
        thursdayCb = (CheckBox) rootView.findViewById(R.id.svcReqChildCareFragThuCb);
        fridayCb = (CheckBox) rootView.findViewById(R.id.svcReqChildCareFragFriCb);
        saturdayCb = (CheckBox) rootView.findViewById(R.id.svcReqChildCareFragSatCb);

        searchProgress = (ProgressBar) rootView.findViewById(R.id.svcReqChildCareFragSearchPgr);
        searchButton = (FrameLayout) rootView.findViewById(R.id.svcReqChildCareFragSearchBtnFl);
        // Releasing the search button triggers submit; submit disables the button until the reset
        // handler runs.
        searchButton.setOnTouchListener(new PressStateListener(null, border, new PressStateListener.ReleaseCallback() {
            @Override
            public void onRelease() {
                submit();
            }
        }));

        dateEt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                showDatePicker();
            }

        });

        timeEt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                showTimePicker();
            }

        });

        durationEt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                showDurationPicker();
            }

        });

        minAgeEt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                showMinAgePicker();
            }

        });

        // Set a post to do when it is detected the keyboard is
        // displayed using a scroll view listener.
        scrollView = (ScrollView) rootView.findViewById(R.id.svcReqChildCareFragSv);

        // Created here but attached only between onStart and onStop.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                // The root view height minus the visible window height gives the space covered by
                // overlays such as the soft keyboard.
                int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);
                // A gap above 200 pixels is treated as an open keyboard, and the scroll view jumps
                // to the bottom.
                if (heightDiff > 200) { // NOTE: if more than 200 pixels, its
                                        // probably a keyboard...
                    scrollView.post(new Runnable() {

                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }

                    });
                }
            }

        };

        // Needed so onCreateOptionsMenu is called to build the custom action bar.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fills the inputs only on the first resume; later resumes keep whatever the user entered.
        if (!dataLoaded) {
            dataLoaded = true;
            // Update and copy fill from the stored request and its location id; a new request uses
            // defaults and the default or billing location.
            if (actionType == ActionType.UPD || actionType == ActionType.COPY) {
                fillFromRequest();
                loadLocation(svcRequest.getLocId());
            } else {
                fillFromDefaults();
                loadDefaultLocation();
            }
        }

        // Redraws the location views on every resume, which also shows a location restored from
        // saved state.
        if (userLoc != null) {
            updateLocationViews();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves spinner positions, restored into genderIndex and edIndex in onCreate.
        savedInstanceState.putInt("Gender_Key", genderSpinner.getSelectedItemPosition());
        savedInstanceState.putInt("Ed_Key", edSpinner.getSelectedItemPosition());

        // Save instance data sufficient to rebuild the fragment.
        savedInstanceState.putInt("ActType_Key", actionType.getCode());
        // Keeps the stored request content, since the newInstance arguments are not restored by
        // the framework.
        savedInstanceState.putString("Content_Key", args.getString("Content_Key"));

        // Saves the chosen location as JSON, which onCreate parses back into userLoc.
        String content = gson.toJson(userLoc);
        savedInstanceState.putString("Loc_Key", content);
    }

    @Override
    public void onStart() {
        // Adding the keyboard listener here and removing it in onStop keeps exactly one
        // registration while the fragment is visible.
        super.onStart();
        // Registered on every onStart and removed in onStop.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the listener added in onStart so it does not fire while the fragment is stopped.
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    /*************************
     * Support Class Section. *
     *************************/

    /**
     * Worker thread task responsible for making the resource request.
     */
    private class SubmitTask implements Runnable {
        /**
         * Each task holds one request and sends it once; the reset handler and the fragment
         * callback are fixed at construction.
         */
        private SvcReqExt ext;
        private ActionType actionType;
        private NotifListenerWithHandler callback;
        private Handler handler;

        /**
         * Holds the intermediate stages of one exchange: plain JSON, the wrapped request, the
         * reply JSON, the reply wrapper and the decrypted content.
         */
        private String requestContent;
        private SecMsgReq requestWrapper;
        private String requestJson;
        private String responseJson;
        private SecMsgResp responseWrapper;
        private String responseContent;

        private CryptoHelper requestBuilder = CryptoHelper.getInstance();
        private ServiceHttpClient httpClient = ServiceHttpClient.getInstance();

        /**
         * These cached statuses are passed to the callback, and validStatus is compared against
         * the server's reply status.
         */
        private RequestStatus successStatus = RequestStatus.SUCCESS;
        private RequestStatus failStatus = RequestStatus.FAIL;
        private RequestStatus validStatus = RequestStatus.VALID;
        private int activeStatus = RequestStatus.ACTIVE.getCode();

        /**
         * Requires a callback be provided to handle the server response.
         * 
         * @param usrNotf The callback function implementation.
         */
        SubmitTask(SvcReqExt ext, ActionType actType, NotifListenerWithHandler usrNotf, Handler handler) {
            // Takes the action type at creation, so the endpoint used matches the form's mode when
            // submit was called.
            super();
            this.ext = ext;
            this.actionType = actType;
            this.callback = usrNotf;
            this.handler = handler;
        }

        @Override
        public void run() {
            try {
                // ADD and COPY both post to the add endpoint; only UPD posts to the update
                // endpoint and reports SVC_REQ_UPD. Other action types send nothing.
                switch (actionType) {
                    case ADD:
                        requestContent = gson.toJson(ext);
                        // Serializes the request and wraps it with the server's public key before
                        // posting.
                        requestWrapper = requestBuilder.buildRequest(0, userSession.getServerPublicKey(), requestContent, activeStatus);
                        requestJson = gson.toJson(requestWrapper);
                        responseJson = httpClient.postJson(Endpoints.SVC_REQ_ADD, requestJson);
                        responseWrapper = gson.fromJson(responseJson, SecMsgResp.class);
                        // A reply that parses to null skips the callback; the check after the
                        // switch then resets the button instead.
                        if (responseWrapper != null) {
                            RequestStatus status = RequestStatus.fromCode(responseWrapper.getStatus());
                            // Only a VALID reply is decrypted with the user's private key and
                            // reported as SUCCESS with the decrypted content.
                            if (status == validStatus) {
                                responseContent = requestBuilder.decryptResponse(userSession.getPrivateKey(), responseWrapper);
                                callback.onNotifUpdateWithHandler(handler, SyncOperation.SVC_REQ_ADD, "SvcReq", responseContent, successStatus, activity.getString(R.string.msgServiceReqAddSuccess));
                            } else {
                                // On any other status, the failure text is passed as both content
                                // and message, and the callback shows it in a dialog.
                                callback.onNotifUpdateWithHandler(handler, SyncOperation.SVC_REQ_ADD, "SvcReq", activity.getString(R.string.msgServiceReqAddFail), failStatus, activity.getString(R.string.msgServiceReqAddFail));
                            }
                        }
                        break;
                    case COPY:
                        requestContent = gson.toJson(ext);
                        requestWrapper = requestBuilder.buildRequest(0, userSession.getServerPublicKey(), requestContent, activeStatus);
                        requestJson = gson.toJson(requestWrapper);
                        responseJson = httpClient.postJson(Endpoints.SVC_REQ_ADD, requestJson);
                        responseWrapper = gson.fromJson(responseJson, SecMsgResp.class);
                        if (responseWrapper != null) {
                            RequestStatus status = RequestStatus.fromCode(responseWrapper.getStatus());
                            if (status == validStatus) {
                                responseContent = requestBuilder.decryptResponse(userSession.getPrivateKey(), responseWrapper);
                                callback.onNotifUpdateWithHandler(handler, SyncOperation.SVC_REQ_ADD, "SvcReq", responseContent, successStatus, activity.getString(R.string.msgServiceReqAddSuccess));
                            } else {
                                callback.onNotifUpdateWithHandler(handler, SyncOperation.SVC_REQ_ADD, "SvcReq", activity.getString(R.string.msgServiceReqAddFail), failStatus, activity.getString(R.string.msgServiceReqAddFail));
                            }
                        }
                        break;
                    case UPD:
                        requestContent = gson.toJson(ext);
                        requestWrapper = requestBuilder.buildRequest(0, userSession.getServerPublicKey(), requestContent, activeStatus);
                        requestJson = gson.toJson(requestWrapper);
                        responseJson = httpClient.postJson(Endpoints.SVC_REQ_UPD, requestJson);
                        responseWrapper = gson.fromJson(responseJson, SecMsgResp.class);
                        if (responseWrapper != null) {
                            RequestStatus status = RequestStatus.fromCode(responseWrapper.getStatus());
                            if (status == validStatus) {
                                responseContent = requestBuilder.decryptResponse(userSession.getPrivateKey(), responseWrapper);
                                callback.onNotifUpdateWithHandler(handler, SyncOperation.SVC_REQ_UPD, "SvcReq", responseContent, successStatus, activity.getString(R.string.msgServiceReqAddSuccess));
                            } else {
                                callback.onNotifUpdateWithHandler(handler, SyncOperation.SVC_REQ_UPD, "SvcReq", activity.getString(R.string.msgServiceReqAddFail), failStatus, activity.getString(R.string.msgServiceReqAddFail));
                            }
                        }
                        break;
                    // Unsupported action types leave responseWrapper null, so the button is still
                    // reset after the switch.
                    default:
                        break;
                }
                // No reply parsed, so let the handler restore the search button.
                if (responseWrapper == null) Message.obtain(handler, null).sendToTarget();
            } catch (RuntimeException e) {
                // Any runtime failure during serialization, network or decryption is logged, and
                // the button is reset so the user can try again.
                String msg = className + ".run()--->RNX<" + e.getMessage() + ">";
                Log.i("SwiftApp", msg);
                Message.obtain(handler, null).sendToTarget();
            }
        }
    }

    /**
     * Handles the enabling of request button.
     */
    private static class ProgressResetHandler extends Handler {
        /**
         * Holds only the two views it resets, so no reference to the fragment is kept.
         */
        private FrameLayout pb;
        private ProgressBar pgr;

        /**
         * Uses Handler's no-argument constructor, so it must be created on a thread with a Looper,
         * here the UI thread in submit.
         */
        ProgressResetHandler(FrameLayout button, ProgressBar progress) {
            pb = button;
            pgr = progress;
        }

        @Override
        public void handleMessage(Message msg) {
            // Any message hides the progress bar and re-enables the button; the message content is
            // ignored.
            pgr.setVisibility(ProgressBar.GONE);
            pb.setEnabled(true);
        }
    }
}
