/*
 * Lets a user create or edit a tutoring service profile. onCreate reads the action type and, for
 * an update, the existing profile JSON from the arguments; onResume then fills the form either
 * from that profile or from the tutoring defaults, and picks a location from the content provider.
 * Picker dialogs send choices back through onPrimaryAction, keyed by the id of the field they were
 * opened for. Saving builds a profile from the form, validates it and posts it encrypted on a
 * background thread. The outcome returns through onNotifUpdateWithHandler, which writes the local
 * database on success, and through a Handler that re-enables the save button; the saving and
 * loaded flags guard against overlapping saves and against refilling the form.
 */
package com.valdetec.swiftapp.svcreq;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.valdetec.lib.util.AppConfig;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.Codes.ActionType;
import com.valdetec.lib.util.Codes.BillingUnit;
import com.valdetec.lib.util.Codes.DateTimeFormat;
import com.valdetec.lib.util.Codes.RequestStatus;
import com.valdetec.lib.util.Codes.ScheduleType;
import com.valdetec.lib.util.Codes.ScreenId;
import com.valdetec.lib.util.Codes.ServiceCategory;
import com.valdetec.lib.util.Codes.SyncOperation;
import com.valdetec.lib.util.Codes.TimeUnit;
import com.valdetec.lib.util.SwiftProviderContract.SvcPf2;
import com.valdetec.lib.util.SwiftProviderContract.UserLocView;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.lib.mapper.UserLocMapper;
import com.valdetec.lib.model.RsrcPfDflt;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;
import com.valdetec.lib.model.SvcPf;
import com.valdetec.lib.model.UserLoc;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.dialog.DayOfWeekPickerDialog;
import com.valdetec.swiftapp.dialog.FailAlertDialog;
import com.valdetec.swiftapp.dialog.MessageDialog;
import com.valdetec.swiftapp.dialog.NumberPickerDialog;
import com.valdetec.swiftapp.dialog.TimePickerDialog;
import com.valdetec.swiftapp.dialog.UserLocListDialog;
import com.valdetec.swiftapp.anim.BundleBuilder;
import com.valdetec.swiftapp.anim.ContentMapper;
import com.valdetec.swiftapp.anim.LocationQueries;
import com.valdetec.swiftapp.anim.ServiceResources;
import com.valdetec.swiftapp.handlers.NotifListenerWithHandler;
import com.valdetec.swiftapp.handlers.PressStateListener;
import com.valdetec.swiftapp.handlers.PressStateListener.ReleaseCallback;
import com.valdetec.swiftapp.handlers.UiCallback;
import com.valdetec.swiftapp.service.UserService;

import java.util.Date;
import java.util.List;

/**
 * Manages creation and update of a tutoring service profile
 */
public class TutoringProfileFragment extends Fragment implements BundleActionListener,
                                                                 NotifListenerWithHandler
{
    /**
     * Static and set by the instance initializer from the runtime class. It is sent as the source
     * tag in every dialog bundle and prefixes log lines.
     */
    private static String simpleName;

    /**
     * Shared Gson that turns profiles, locations and server messages into JSON and back, including
     * the location kept across state saves.
     */
    private static Gson gson = SaUtil.createGson();

    /**
     * Builds the encrypted request in SaveProfileTask and decrypts the server's response payload
     * with the user's private key.
     */
    private static CryptoHelper secMsgCodec = CryptoHelper.getInstance();

    /**
     * Supplies the user id stamped on each profile, the billing location used as a fallback, and
     * the key pair used by the save thread.
     */
    private static UserService userService = UserService.getInstance();

    /**
     * Turns a SvcPf into ContentValues for the local insert and update.
     */
    private static ContentMapper svcPfMapper = ContentMapper.getInstance();

    /**
     * Status handed to the listener when the server accepted the save and its payload was
     * decrypted.
     */
    private static RequestStatus successStatus = RequestStatus.SUCCESS;

    /**
     * Status handed to the listener when the response was missing or not VALID.
     */
    private static RequestStatus failStatus = RequestStatus.FAIL;

    /**
     * A server response must carry this status before its payload is decrypted; any other status
     * counts as failure.
     */
    private static RequestStatus validStatus = RequestStatus.VALID;

    /**
     * Passed as the last argument of every buildRequest call in SaveProfileTask.
     */
    private static int activeStatusCode = RequestStatus.ACTIVE.getCode();

    /** indicates the type of profile operation (add or update) */
    private static ActionType actType;

    /**
     * Fixed category for this screen. Its code goes into each built profile, and it picks the
     * defaults, the action bar icon and the title text.
     */
    private static ServiceCategory rsrcType = ServiceCategory.TUTORING;

    /**
     * Default availability type, times, rate, duration and range, read by applyDefaults when a new
     * profile is started.
     */
    private static RsrcPfDflt rsrcPfDefaults = ServiceCategory.getPfDefaults(rsrcType);

    /**
     * Supplies the action bar icon for rsrcType.
     */
    private static ServiceResources iconProvider = ServiceResources.getInstance();

    /**
     * Posts the encrypted JSON requests from the save thread and returns the raw response text.
     */
    private ServiceHttpClient httpClient = ServiceHttpClient.getInstance();

    /** xml view - root*/
    private View rootView;

    /** xml view - 1st level category spinner */
    private Spinner cat1Spinner;

    /**
     * Second-level spinner shown for every first-level position except 3.
     */
    private Spinner cat2Spinner;

    /**
     * Second-level spinner shown only when the first-level position is 3. In that case
     * buildProfile takes cat2 from this spinner instead of cat2Spinner.
     */
    private Spinner cat2MusicSpinner;

    /**
     * Shows the day names for availDow. Tapping it opens the day-of-week picker seeded with the
     * current availDow.
     */
    private EditText availDowEt;

    /**
     * Start time as text, set by the time picker or from the stored profile and saved without
     * parsing.
     */
    private EditText tmFromEt;

    /**
     * End time as text, filled the same way as the start time.
     */
    private EditText tmToEt;

    /**
     * Parsed with Double.parseDouble in buildProfile. Blank or non-numeric text throws there, and
     * saveProfile catches it.
     */
    private EditText minRateEt;

    /**
     * Shows the per-hour or per-day label chosen from the stored rate type code.
     */
    private TextView rateTypeTv;

    /**
     * Parsed with Integer.parseInt when the hours picker opens, and with Double.parseDouble when
     * saving.
     */
    private EditText minDurEt;

    /**
     * Shows the duration label chosen from the stored duration type code.
     */
    private TextView durTypeTv;

    /**
     * Parsed as an int both to seed the 1–50 picker and when saving.
     */
    private EditText locRangeEt;

    /**
     * Shows at most the first 20 characters of the location name. Tapping it opens the location
     * list dialog.
     */
    private EditText locationEt;

    /**
     * Shows the full street line plus city, state and zip of selectedLoc.
     */
    private TextView locationAddrTv;

    /**
     * Saved as 1 when checked and 0 when not; the same holds for the next three check boxes.
     */
    private CheckBox kidsOkBox;

    private CheckBox petsOkBox;

    private CheckBox certLicBox;

    /**
     * Its text is trimmed before saving.
     */
    private EditText descriptionField;

    /**
     * Checked means status 1, and populateForm checks it only for a stored status of exactly 1.
     */
    private CheckBox statusBox;

    /**
     * Disabled while a save is running, and enabled again by SaveResultHandler when the result
     * message arrives.
     */
    private FrameLayout saveButton;

    /**
     * Visible while a save is running, hidden by SaveResultHandler.
     */
    private ProgressBar progressBar;

    /** arguments supplied when the fragment was created */
    private Bundle arguments;

    /**
     * Seven characters of '0' or '1', one per day. It is set by applyDefaults, populateForm, the
     * day picker or the saved state, and it is saved as is.
     */
    private String availDow;

    /**
     * Location whose id goes into the profile. It must be non-null before buildProfile or
     * displayLocation run, and it is kept across state saves as JSON.
     */
    private UserLoc selectedLoc;

    /**
     * Pressed-state drawable for the touch listener on the action bar title. The save button uses
     * a separate local drawable.
     */
    private Drawable borderDrawable;

    /** how we interact w/ the app content provider */
    private ContentResolver contentResolver;

    /**
     * Set in onAttach. It is used for strings, the fragment manager and the content resolver,
     * including from the save thread.
     */
    private Activity activity;

    /**
     * Taken from the host in onAttach and filled with a custom title view in onCreateOptionsMenu.
     */
    private ActionBar actionBar;

    /**
     * Last first-level position picked, so onResume can show the matching second-level spinner
     * again.
     */
    private int selectedCat1;

    /** host activity, used for navigation */
    private UiCallback navListener;

    /**
     * validateProfile returns an empty string for a valid profile and an error message otherwise.
     * It is built in onAttach and built again in onCreate.
     */
    private LocationQueries pfValidator;

    /* ref. to existing profile (when in 'UPD' mode) */
    private SvcPf existingPf;

    /** indicates if the form has been loaded */
    private boolean loaded = false;

    /** prevents sending duplicate profiles to the server */
    private boolean saving = false;


    {
        // The instance initializer writes the static field each time an instance is constructed,
        // so it always holds this class's simple name.
        simpleName = this.getClass().getSimpleName();
    }


    /**
     * Arguments are not passed through setArguments. newInstance sets the field, and after the
     * system recreates the fragment, onCreate rebuilds the arguments from the saved state.
     */
    public TutoringProfileFragment() {
        super();
    }


    /**
     * Joins the two street lines with ", " only when the second line is non-null and non-empty,
     * for example "addr1" and "addr2" give "addr1, addr2"; otherwise the first line alone is
     * returned.
     */
    private String formatAddress(final UserLoc location)
    {
        String address = location.getAddr1();
        String address2 = location.getAddr2();

        if (address2 != null && !address2.isEmpty()) {
            address = address + ", " + address2;
        }

        return address;
    }


    /**
     * Shows the 2nd category spinner based on 1st level category selection. Category 3
     * shows the music sub category spinner, the others show the general one.
     */
    private void showCat2Spinner(final int spinnerId)
    {
        // Exactly one of the two second-level spinners is left visible. buildProfile makes the
        // same test on position 3 to decide which spinner supplies cat2.
        if (spinnerId == 3) {
            cat2Spinner.setVisibility(View.GONE);
            cat2MusicSpinner.setVisibility(View.VISIBLE);
        }
        else {
            cat2MusicSpinner.setVisibility(View.GONE);
            cat2Spinner.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Opens the location list only if no dialog with that tag is already in the fragment manager,
     * so repeated taps don't stack dialogs. The target id is locationEt's, so the onPrimaryAction
     * case for that id receives the chosen location as UserLoc JSON.
     */
    private void showLocationPicker()
    {
        //display the location picker dialog
        final Activity activity = this.activity;
        FragmentManager manager = activity.getFragmentManager();
        Fragment fragment = manager.findFragmentByTag(UserLocListDialog.class.getSimpleName());

        if (fragment == null) {

            final Bundle args = new Bundle();
            args.putString("Title_Key", getString(R.string.titleAvailLocations));
            args.putString("ActSrc_Key", simpleName);
            args.putInt("Target_Key", locationEt.getId());

            UserLocListDialog.newInstance(args).show(activity.getFragmentManager(), UserLocListDialog.class.getSimpleName());
        }
    }


    /**
     * Produces "city, state zip", with a comma only after the city.
     */
    private String formatCityState(final UserLoc location)
    {
        return location.getCity() + ", " + location.getState() + " " + location.getZip();
    }


    /**
     * Names longer than 20 characters are cut to their first 20 plus "...", so a 25-character name
     * shows 23 characters; 20 or fewer are shown unchanged.
     */
    private void displayLocation()
    {
        String tmpStr = selectedLoc.getLoc();
        String location = (tmpStr.length() > 20 ? tmpStr.substring(0, 20) + "..." : tmpStr);
        locationEt.setText(location);

        // The format string resource places the street line from formatAddress and the city line
        // from formatCityState in one text view.
        String address = String.format(activity.getString(R.string.valLoc1Loc2),
                                       formatAddress(selectedLoc),
                                       formatCityState(selectedLoc));
        locationAddrTv.setText(address);
    }


    /**
     * Starts from the user's billing location and queries active locations. Only if the top row of
     * the sorted result is flagged as default does that row replace the billing location; either
     * way the result is then displayed.
     */
    private void loadDefaultLocation()
    {
        selectedLoc = userService.getBillingLocation();
        // Rows sort with the default flag first, then status, then most recently modified, so the
        // top row is the default whenever any active row is one.
        String sortOrder = "IsDflt DESC,Status DESC, dateTime(ModDt) DESC";
        String filter = "Status = ?";
        String[] filterValues = {Integer.toString(RequestStatus.ACTIVE.getCode())};

        Cursor cursor = activity.getContentResolver()
                .query(UserLocView.uri, UserLocView.projection, filter, filterValues, sortOrder);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                UserLocMapper locMapper = new UserLocMapper();
                List<UserLoc> locs = locMapper.readUserLocList(cursor);
                // Only the first row is tested. With the default flag sorted descending, a first
                // row that isn't default means no active row is.
                if (locs.get(0).getIsDflt() > 0) {
                    selectedLoc = locs.get(0);
                }
            }
            cursor.close();
        }
        displayLocation();
    }


    /**
     * An id of -1 selects the billing location. Any other id is looked up in the location view and
     * the first row is used.
     */
    private void loadLocation(final long locationId)
    {
        if (locationId == -1L) {
            selectedLoc = userService.getBillingLocation();
        }
        else {
            // make a query against the location table
            String filter = "UserLocId = ?";
            String[] queryArgs = {Long.toString(locationId)};

            ContentResolver contentResolver = activity.getContentResolver();
            Cursor cursor = contentResolver.query(UserLocView.uri, UserLocView.projection, filter,
                                                  queryArgs, null);
            // process location query results
            if (cursor != null) {
                UserLocMapper locMapper = new UserLocMapper();
                List<UserLoc> locations = locMapper.readUserLocList(cursor);
                // Expects the id to match at least one row; get(0) on an empty list throws
                // IndexOutOfBoundsException.
                selectedLoc = locations.get(0);
                cursor.close();
            }
        }
        displayLocation();
    }


    /**
     * Opens a 1–24 hour picker seeded with the field's current value parsed as an int, so a field
     * showing "3" opens at 3. The result returns through the minDurEt case of onPrimaryAction.
     */
    private void showHoursPicker()
    {
        final Bundle args = BundleBuilder.buildIntInputBundle(
                getString(R.string.titleNumberofHours), 1, 24,
                Integer.parseInt(minDurEt.getText().toString()), simpleName, minDurEt.getId());
        NumberPickerDialog.newInstance(args).show(activity.getFragmentManager(), "Cfm");
    }


    /**
     * Fills every field for a new profile from the tutoring defaults and sets the kids, pets and
     * status boxes checked and the certification box unchecked.
     */
    private void applyDefaults()
    {
        // one character per day of the week
        availDow = "0000000";
        availDowEt.setText("");

        ScheduleType availType = rsrcPfDefaults.getAvailType();
        if (availType == ScheduleType.DAILY) {
            availDow = "1111111";
        }

        // This second if/else chain decides the final value. WEEKDAY gives "0111110" and WEEKEND
        // gives "1000001", meaning only the first and last characters are set. DAILY and any other
        // type give "1111111".
        if (availType == ScheduleType.WEEKDAY) {
            availDow = "0111110";
        }
        else if (availType == ScheduleType.WEEKEND) {
            availDow = "1000001";
        }
        else {
            availDow = "1111111";
        }
        availDowEt.setText(SaUtil.weekdayBitsToNames(availDow));

        tmFromEt.setText(rsrcPfDefaults.getTmFrm());
        tmToEt.setText(rsrcPfDefaults.getTmTo());

        // The rate is formatted through AppConfig.intFormat here, while populateForm shows a
        // stored rate with String.valueOf.
        minRateEt.setText(AppConfig.intFormat.format(rsrcPfDefaults.getRate()));
        minDurEt.setText(String.valueOf(rsrcPfDefaults.getDur()));
        locRangeEt.setText(String.valueOf(rsrcPfDefaults.getRange()));

        kidsOkBox.setChecked(true);
        petsOkBox.setChecked(true);
        certLicBox.setChecked(false);

        descriptionField.setText("");
        statusBox.setChecked(true);
    }


    private void populateForm(final SvcPf servicePf)
    {
        // An empty stored day string is replaced by all zeros with a blank field, so availDow
        // always holds seven characters afterwards.
        availDow = servicePf.getDow();
        if (!availDow.equals("")) {
            availDowEt.setText(SaUtil.weekdayBitsToNames(availDow));
        }
        else {
            availDow = "0000000";
            availDowEt.setText("");
        }

        tmFromEt.setText(servicePf.getTmFrm());
        tmToEt.setText(servicePf.getTmTo());

        // The stored rate is shown in full, so 12.75 keeps its cents.
        minRateEt.setText(String.valueOf(servicePf.getRate()));
        String lblText = getString(R.string.lblPerHr);
        // Only a code equal to TimeUnit.DAY shows the per-day label; any other code shows per
        // hour. The duration label below compares against BillingUnit.DAY instead.
        if (servicePf.getRateType() == TimeUnit.DAY.getCode()) {
            lblText = getString(R.string.lblPerDay);
        }
        rateTypeTv.setText(lblText);

        lblText = getString(R.string.lblMinDuration2);
        if (servicePf.getDurType() == BillingUnit.DAY.getCode()) {
            lblText = getString(R.string.lblMinDurationDay1);
        }
        durTypeTv.setText(lblText);
        minDurEt.setText(AppConfig.intFormat.format(servicePf.getDur()));
        locRangeEt.setText(String.valueOf(servicePf.getRngFrm()));
        // Stored category codes are used directly as spinner positions, matching buildProfile,
        // which saves the selected item id. For an ArrayAdapter that id is the position.
        cat1Spinner.setSelection(servicePf.getCat1());

        // Visibility is set here directly as well as by the spinner listener, so the correct
        // second-level spinner shows before the listener runs.
        if (servicePf.getCat1() == 3) {
            cat2MusicSpinner.setSelection(servicePf.getCat2());
            cat2Spinner.setVisibility(View.GONE);
            cat2MusicSpinner.setVisibility(View.VISIBLE);
        }
        else {
            cat2Spinner.setSelection(servicePf.getCat2());
            cat2MusicSpinner.setVisibility(View.GONE);
            cat2Spinner.setVisibility(View.VISIBLE);
        }

        // A stored 1 checks the box; 0 or any other value leaves it unchecked.
        kidsOkBox.setChecked((servicePf.getKidsOk() == 1));
        petsOkBox.setChecked((servicePf.getPetsOk() == 1));
        certLicBox.setChecked((servicePf.getCert() == 1));
        descriptionField.setText(servicePf.getDesc());
        statusBox.setChecked((servicePf.getStatus() == 1));
    }


    /**
     * Inserts the profile returned by the server into the local provider and returns the new row's
     * Uri.
     */
    private Uri insertProfile(final SvcPf servicePf)
    {
        return contentResolver.insert(SvcPf2.insUri, svcPfMapper.svcPfToValues(servicePf));
    }


    /**
     * Updates the local row whose SvcPfId equals the profile's id and returns the number of rows
     * changed.
     */
    private int updateProfile(final SvcPf servicePf)
    {
        ContentValues values = svcPfMapper.svcPfToValues(servicePf);
        // The key column is removed from the values so the update only matches on it and never
        // writes it.
        values.remove("SvcPfId");

        String filter = "SvcPfId = ?";
        String[] selectArgs = {Long.toString(servicePf.getPfId())};

        return contentResolver.update(SvcPf2.updUri, values, filter, selectArgs);
    }


    /**
     * Validates the form and saves the profile in the background.
     */
    public void saveProfile()
    {
        // While saving is true, further taps do nothing. It is cleared after a build or validation
        // failure, on a failure response, after a successful local write, or when the save thread
        // catches an exception.
        if (!saving) {
            saving = true;
            // read all field values from xml view into a service profile
            SvcPf profile;
            // Blank or non-numeric rate, duration or range text makes buildProfile throw
            // NumberFormatException. This shows a generic add or update failure instead of
            // crashing.
            try {
                profile = buildProfile();
            }
            catch (RuntimeException rnx) {
                saving = false;
                FailAlertDialog.newInstance(getString(R.string.titleFailedValidation),
                                            getString(actType == ActionType.ADD ? R.string.msgServiceProfileAddFail
                                                              : R.string.msgServiceProfileUpdFail))
                        .show(activity.getFragmentManager(), FailAlertDialog.class.getSimpleName());
                return;
            }

            // validate the profile
            String validMsg = pfValidator.validateProfile(profile, actType);

            // An empty message means the profile passed validation.
            if (validMsg.equals("")) {

                // The button is disabled and the keyboard hidden before the thread starts.
                // SaveResultHandler enables the button and hides the progress bar when the result
                // message arrives.
                saveButton.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);

                InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

                // SaveResultHandler is created here on the UI thread. Its no-argument Handler
                // constructor binds it to this thread's Looper, so handleMessage runs on the UI
                // thread even though the task posts from its own thread.
                Thread saveProfileTask = new Thread(
                        new SaveProfileTask(profile, actType, this,
                                            new SaveResultHandler(activity, saveButton,
                                                                  progressBar)));
                saveProfileTask.start();
            }
            else {
                saving = false;
                FailAlertDialog.newInstance(getString(R.string.titleFailedValidation), validMsg)
                        .show(activity.getFragmentManager(), FailAlertDialog.class.getSimpleName());
            }
        }
    }


    /**
     * Reads every field into a new SvcPf. For ADD the id is -1; for an update the id and the rate
     * and duration type codes come from existingPf, which must therefore be set.
     */
    private SvcPf buildProfile()
    {
        SvcPf servicePf = new SvcPf();
        if (actType == ActionType.ADD) {
            servicePf.setPfId(-1L);
        }
        else {
            servicePf.setPfId(existingPf.getPfId());
        }

        servicePf.setUserId(userService.getUserId());
        servicePf.setRsrcType(rsrcType.getCode());

        // getSelectedItemId returns a long, and for these array adapters it equals the position,
        // so cat1 and cat2 are positions converted to int.
        int cat1 = Double.valueOf(cat1Spinner.getSelectedItemId()).intValue();
        int cat2 = Double.valueOf(cat2Spinner.getSelectedItemId()).intValue();
        // For first-level position 3 the music spinner's selection replaces cat2, whichever
        // second-level spinner is visible.
        if (cat1 == 3) {
            cat2 = Double.valueOf(cat2MusicSpinner.getSelectedItemId()).intValue();
        }
        servicePf.setCat1(cat1);
        servicePf.setCat2(cat2);

        servicePf.setDow(availDow);
        servicePf.setTmFrm(tmFromEt.getText().toString());
        servicePf.setTmTo(tmToEt.getText().toString());
        servicePf.setRate(Double.parseDouble(minRateEt.getText().toString()));
        // A new profile saves rate type and duration type 0; an update keeps the stored codes,
        // which populateForm shows as the per-day or per-hour labels.
        servicePf.setRateType(actType == ActionType.ADD ? 0 : existingPf.getRateType());
        servicePf.setDur(Double.parseDouble(minDurEt.getText().toString()));
        servicePf.setDurType(actType == ActionType.ADD ? 0 : existingPf.getDurType());
        // The range must be whole-number text; "5.5" would throw here.
        servicePf.setRngFrm(Integer.parseInt(locRangeEt.getText().toString()));
        // Fails with a NullPointerException if no location has been loaded or chosen, which
        // saveProfile also catches.
        servicePf.setLocId(selectedLoc.getLocId());

        int boolValue;
        boolValue = (kidsOkBox.isChecked() ? 1 : 0);
        servicePf.setKidsOk(boolValue);
        boolValue = (petsOkBox.isChecked() ? 1 : 0);
        servicePf.setPetsOk(boolValue);
        boolValue = (certLicBox.isChecked() ? 1 : 0);
        servicePf.setCert(boolValue);

        servicePf.setDesc(descriptionField.getText().toString().trim());
        boolValue = (statusBox.isChecked() ? 1 : 0);
        servicePf.setStatus(boolValue);
        // The modification date is the current time on every save.
        servicePf.setModDt(new Date());

        return servicePf;
    }


    // Creates a new fragment with arguments supplied in the bundle.
    public static TutoringProfileFragment newInstance(final Bundle arguments)
    {
        // The bundle must contain ActType_Key, and for an update Content_Key holding the profile
        // JSON, because onCreate reads both from this field.
        TutoringProfileFragment fragment = new TutoringProfileFragment();
        fragment.arguments = arguments;

        return fragment;
    }


    @Override
    public void onPrimaryAction(Bundle dlgBundle)
    {
        /*
        The target of the dlgBundle indicates the user prompt that
        was completed. The 'case' statement tells us which prompt
        and action to use.
        */
        int targetId = dlgBundle.getInt("Target_Key");

        // Each case id equals the target id passed when that dialog was opened, and the chosen
        // value always arrives as a string under Result_Key.
        switch (targetId) {
            case R.id.svcPfTutoringFragAvailDowEt:
                // The day picker returns a day string. When it is null or empty the field is
                // cleared, and availDow keeps that returned value.
                availDow = dlgBundle.getString("Result_Key");
                if (availDow != null && !availDow.equals("")) {
                    availDowEt.setText(SaUtil.weekdayBitsToNames(availDow));
                }
                else {
                    availDowEt.setText("");
                }
                break;

            case R.id.svcPfTutoringFragAvailTmFromEt:
                tmFromEt.setText(dlgBundle.getString("Result_Key"));
                break;

            case R.id.svcPfTutoringFragAvailTmToEt:
                tmToEt.setText(dlgBundle.getString("Result_Key"));
                break;

            case R.id.svcPfTutoringFragLocRangeEt:
                locRangeEt.setText(dlgBundle.getString("Result_Key"));
                break;

            case R.id.svcPfTutoringFragMinDurEt:
                minDurEt.setText(dlgBundle.getString("Result_Key"));
                break;

            case R.id.svcPfTutoringFragLocEt:
                // The location list returns the chosen location as JSON, which replaces
                // selectedLoc and is redrawn at once.
                selectedLoc = gson.fromJson(dlgBundle.getString("Result_Key"), UserLoc.class);
                displayLocation();
                break;

            default:
                // Unknown target ids are only logged.
                Log.i("SwiftApp",
                      simpleName + ".fragCbHandler(Bundle dlgBundle)--------->targetId<" +
                              targetId + ">");
                break;
        }
    }


    @Override
    public void onNotifUpdateWithHandler(Handler responseHandler, SyncOperation opCode,
                                         String entityName, String payload, RequestStatus status,
                                         String description)
    {
        // Called by SaveProfileTask on its own thread. On success the payload is the server's
        // profile JSON; on failure it holds only the failure text, and the payload goes unused.
        if (status == RequestStatus.SUCCESS) {
            try {

                SvcPf servicePf = gson.fromJson(payload, SvcPf.class);

                // add or update the profile in the local app db
                switch (opCode) {
                    case SVC_PF_ADD:
                        insertProfile(servicePf);
                        break;

                    case SVC_PF_UPD:
                        updateProfile(servicePf);
                        break;
                }

                // The result message goes to SaveResultHandler, which toasts the description and
                // enables the button. The fragment then pops itself off the back stack.
                sendResult(responseHandler, description);

                saving = false;
                activity.getFragmentManager().popBackStack();
            }
            catch (RuntimeException rnx) {
                // Any runtime error while parsing the payload or writing locally is only logged.
                Log.i("SwiftApp", simpleName + ".run()--->RNX<" + rnx.getMessage() + ">");
            }
        }
        else {
            // On failure the flag is cleared so the user can retry. The description is both posted
            // to the handler and shown in a MessageDialog.
            saving = false;
            sendResult(responseHandler, description);
            MessageDialog.newInstance(ActionType.ADD, description)
                    .show(activity.getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }


    /**
     * Passes a save result message to the result handler.
     */
    private static void sendResult(Handler responseHandler, String description)
    {
        // Message.obtain binds the message to the handler, so sendToTarget queues it on that
        // handler's thread. SaveResultHandler reads the description back under Desc_Key.
        Message msg = Message.obtain(responseHandler);
        Bundle resultBundle = new Bundle();
        resultBundle.putString("Desc_Key", description);
        msg.setData(resultBundle);
        msg.sendToTarget();
    }


    @Override
    public void onSecondaryAction(Bundle dlgBundle)
    {
        // Bundle.getInt returns 0 when the key is missing, so only a positive receipt code clears
        // loaded.
        int requestCd = dlgBundle.getInt("Receipt_Key");

        if (requestCd > 0) {
            // With loaded false, the next onResume refills the form from existingPf or the
            // defaults and reloads the location.
            loaded = false; //launch a reload in the resume operation
        }
    }


    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Everything cached here comes from the host; if the context is not an Activity these
        // fields stay null.
        if (context instanceof Activity) {
            activity = (Activity) context;
            actionBar = activity.getActionBar();
            contentResolver = activity.getContentResolver();
            pfValidator = new LocationQueries(activity);
            borderDrawable = activity.getDrawable(R.drawable.sa_border_std_btn_down);

            try {
                // The host must implement UiCallback for the title and home menu navigation.
                // Otherwise the cast failure is logged and thrown again with the host's name.
                navListener = (UiCallback) activity;
            }
            catch (ClassCastException ccx) {

                Log.i("SwiftApp", simpleName + ".onAttach(Activity activity)--->CCX<" +
                        ccx.getMessage() + ">");

                throw new ClassCastException(activity.toString() + " missing implementation!");
            }
        }
    }


    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        // A null saved state means a fresh start, so the action type comes from the bundle given
        // to newInstance. actType is static, so it holds the value from whichever instance ran
        // onCreate last.
        if (savedState == null) {
            // restore profile type from bundle (if present)
            actType = ActionType.fromCode(arguments.getInt("ActType_Key"));
        }
        else {
            /*
             Restore the profile content, action type, days of the week and
             selected location from the saved state.
            */
            loaded = true;
            // Only Content_Key is copied into the rebuilt arguments, so for an update existingPf
            // can be parsed again below.
            arguments = new Bundle();
            arguments.putString("Content_Key", savedState.getString("Content_Key"));
            actType = ActionType.fromCode(savedState.getInt("ActType_Key"));
            availDow = savedState.getString("Dow_Key");
            selectedLoc = gson.fromJson(savedState.getString("Loc_Key"),
                                                             UserLoc.class);
        }

        // For an update the profile JSON is parsed into existingPf, which buildProfile and
        // onResume then depend on.
        if (actType == ActionType.UPD) {
            // parse the existing profile from the arguments
            String payload = arguments.getString("Content_Key");
            existingPf = gson.fromJson(payload, SvcPf.class);
        }

        // Rebuilt here as well as in onAttach, using the activity cached there.
        pfValidator = new LocationQueries(activity);
    }


    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
    {
        //show the action bar with an icon and title
        actionBar.setDisplayShowTitleEnabled(false);
        // The built-in title is hidden and a custom view is shown instead. Its text is "New" or
        // "Update" plus the category name plus "Profile", depending on actType.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setIcon(iconProvider.getIcon(rsrcType));

        LayoutInflater abInflator = activity.getLayoutInflater();
        View customAb = abInflator.inflate(R.layout.action_bar, null);
        TextView abTitleTv = (TextView) customAb.findViewById(R.id.actionBarTitleTv);
        if (actType == ActionType.ADD) {
            abTitleTv.setText("New " + ServiceCategory.nameFromCode(rsrcType.getCode()) + " Profile");
        }
        else if (actType == ActionType.UPD) {
            abTitleTv.setText("Update " + ServiceCategory.nameFromCode(rsrcType.getCode()) + " Profile");
        }

        // Releasing a press on the title navigates the host to the help and support screen.
        abTitleTv.setOnTouchListener(new PressStateListener(null, borderDrawable,
                                                            new ReleaseCallback() {
                                                                @Override
                                                                public void onRelease()
                                                                {
                                                                    navListener.onNavigate(ScreenId.HELP_SUPPORT, new Bundle());
                                                                }
                                                            }));

        actionBar.setCustomView(customAb);

        // The menu is cleared before inflating so only this shared menu's items appear. Its home
        // item's action view sends the host to the main screen.
        menu.clear();
        inflater.inflate(R.menu.sa_all_ab_mn, menu);
        MenuItem mainMenuItem = menu.findItem(R.id.abMnHomeItem);

        // handle tapping of the menu item
        mainMenuItem.getActionView().setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                navListener.onNavigate(ScreenId.SA_MAIN, new Bundle());
            }
        });
        mainMenuItem.setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Builds the form, wires every picker field to a dialog that reports back through
        // onPrimaryAction with that field's id as target, and returns the root view.
        rootView = inflater.inflate(R.layout.svc_pf_tutoring_frag, container, false);
        // This local drawable hides the field of the same name and is used only for the save
        // button's pressed state.
        Drawable borderDrawable = activity.getDrawable(R.drawable.sa_border_std_btn_down_dr);

        //setup the the category spinner
        cat2Spinner = (Spinner) rootView.findViewById(R.id.svcPfTutoringFragCat2TypeSpn);
        ArrayAdapter<CharSequence> cat2Adapter = ArrayAdapter
                .createFromResource(activity, R.array.TutoringCat2, R.layout.spinner_item);
        cat2Spinner.setAdapter(cat2Adapter);

        cat2MusicSpinner = (Spinner) rootView.findViewById(R.id.svcPfTutoringFragCat2MusicTypeSpn);
        ArrayAdapter<CharSequence> cat2MusicAdapter = ArrayAdapter
                .createFromResource(activity, R.array.TutoringCat2Music, R.layout.spinner_item);
        cat2MusicSpinner.setAdapter(cat2MusicAdapter);

        cat1Spinner = (Spinner) rootView.findViewById(R.id.svcPfTutoringFragCat1LvlSpn);
        ArrayAdapter<CharSequence> cat1Adapter = ArrayAdapter
                .createFromResource(activity, R.array.TutoringCat1, R.layout.spinner_item);
        cat1Spinner.setAdapter(cat1Adapter);

        // Spinner selection changes are delivered after layout, so this also runs after
        // populateForm's setSelection and records the restored first-level position.
        cat1Spinner.setOnItemSelectedListener(new OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int spinnerId, long l)
            {
                selectedCat1 = spinnerId;
                showCat2Spinner(spinnerId);
            }


            @Override
            public void onNothingSelected(AdapterView<?> adapter)
            {
            }
        });

        availDowEt = (EditText) rootView.findViewById(R.id.svcPfTutoringFragAvailDowEt);
        tmFromEt = (EditText) rootView.findViewById(R.id.svcPfTutoringFragAvailTmFromEt);
        tmToEt = (EditText) rootView.findViewById(R.id.svcPfTutoringFragAvailTmToEt);

        minRateEt = (EditText) rootView.findViewById(R.id.svcPfTutoringFragMinRateEt);
        rateTypeTv = (TextView) rootView.findViewById(R.id.svcPfTutoringFragRateTypeTv);
        minDurEt = (EditText) rootView.findViewById(R.id.svcPfTutoringFragMinDurEt);
        durTypeTv = (TextView) rootView.findViewById(R.id.svcPfTutoringFragDurTypeTv);
        locRangeEt = (EditText) rootView.findViewById(R.id.svcPfTutoringFragLocRangeEt);

        //setup the location fields
        locationEt = (EditText) rootView.findViewById(R.id.svcPfTutoringFragLocEt);
        locationEt.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showLocationPicker();
            }
        });
        locationAddrTv = (TextView) rootView.findViewById(R.id.svcPfTutoringFragLocAddrTv);

        kidsOkBox = (CheckBox) rootView.findViewById(R.id.svcPfTutoringFragKidsOkCb);
        petsOkBox = (CheckBox) rootView.findViewById(R.id.svcPfTutoringFragPetsOkCb);
        certLicBox = (CheckBox) rootView.findViewById(R.id.svcPfTutoringFragCertLicCb);

        descriptionField = (EditText) rootView.findViewById(R.id.svcPfTutoringFragDescEt);
        statusBox = (CheckBox) rootView.findViewById(R.id.svcPfTutoringFragStatusCb);
        progressBar = (ProgressBar) rootView.findViewById(R.id.svcPfTutoringFragSavePgr);
        saveButton = (FrameLayout) rootView.findViewById(R.id.svcPfTutoringFragSaveBtnFl);

        // Releasing a press on the save frame starts saveProfile, which ignores the press while a
        // save is already running.
        saveButton.setOnTouchListener(new PressStateListener(null, borderDrawable,
                                                             new ReleaseCallback() {
                                                                @Override
                                                                public void onRelease() {
                                                                    saveProfile();
                                                                }
                                                             }));

        availDowEt.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The current availDow goes to the picker so it opens showing the days already
                // chosen.
                Bundle args = BundleBuilder
                        .buildSelectionBundle(availDow, simpleName, availDowEt.getId());
                DayOfWeekPickerDialog.newInstance(args).show(activity.getFragmentManager(), "Cfm");
            }
        });

        tmFromEt.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String dateValue = tmFromEt.getText().toString();
                // The start-time picker is seeded with the field's current text and the time
                // format, and the chosen time returns as text for the same field id.
                Bundle argsBundle =
                        BundleBuilder.buildDateBundle(getString(R.string.titleAvailableFromTime),
                                                      dateValue, DateTimeFormat.TM_FMT,
                                                      TutoringProfileFragment.simpleName,
                                                      tmFromEt.getId());
                TimePickerDialog.newInstance(argsBundle).show(activity.getFragmentManager(), "Cfm");
            }
        });

        tmToEt.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String dateValue = tmToEt.getText().toString();
                Bundle argsBundle =
                        BundleBuilder.buildDateBundle(getString(R.string.titleAvailableToTime),
                                                      dateValue, DateTimeFormat.TM_FMT,
                                                      TutoringProfileFragment.simpleName,
                                                      tmToEt.getId());
                TimePickerDialog.newInstance(argsBundle).show(activity.getFragmentManager(), "Cfm");
            }
        });

        minDurEt.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showHoursPicker();
            }
        });

        locRangeEt.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The range picker allows 1–50 and is seeded with the field's current value parsed
                // as an int.
                Bundle argsBundle = BundleBuilder
                        .buildIntInputBundle(getString(R.string.titleNumberOfMiles), 1, 50,
                                             Integer.parseInt(locRangeEt.getText().toString()),
                                             TutoringProfileFragment.simpleName, locRangeEt.getId());
                NumberPickerDialog.newInstance(argsBundle).show(activity.getFragmentManager(), "Cfm");
            }
        });
        // Needed so the framework calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        return rootView;
    }


    @Override
    public void onResume()
    {
        super.onResume();

        /*
        Only load the form the first time or after a reload was requested.
        After restoring state the form is marked as loaded, so the following
        condition will be false.
        */
        if (!loaded) {

            loaded = true;

            // An update fills the form from existingPf and loads that profile's location id; an
            // add applies the defaults and picks the default location.
            if (actType == ActionType.UPD) {
                populateForm(existingPf);
                loadLocation(existingPf.getLocId());
            }
            else {
                applyDefaults();
                loadDefaultLocation();
            }
        }

        // reset the location field
        if (selectedLoc != null) {
            // The location fields are redrawn after every resume, covering views rebuilt after a
            // state restore.
            displayLocation();
        }

        // reset the second level category spinner
        if (selectedCat1 != 0) {
            // Position 0 is skipped, leaving the visibility as the listener or layout set it.
            showCat2Spinner(selectedCat1);
        }
    }


    @Override
    public void onSaveInstanceState(final Bundle savedState)
    {
        super.onSaveInstanceState(savedState);

        // Setting loaded here keeps a later onResume in this instance from refilling the form over
        // the user's edits.
        loaded = true;
        savedState.putString("Dow_Key", availDow);
        // onCreate reads back only the content, action type, day string and location; the source
        // and service type keys are saved but not read there.
        savedState.putString("Content_Key", arguments.getString("Content_Key"));
        savedState.putInt("ActType_Key", actType.getCode());
        savedState.putInt("ActSrc_Key", arguments.getInt("ActSrc_Key"));
        savedState.putInt("SvcType_Key", arguments.getInt("SvcType_Key"));
        // The chosen location is kept as JSON so onCreate can restore it without a new database
        // query.
        savedState.putString("Loc_Key", gson.toJson(selectedLoc));
    }


    @Override
    public void onStop()
    {
        // Only passes through to the framework.
        super.onStop();
    }

    //-------------------------------------------------------------------------

    private class SaveProfileTask implements Runnable
    {
        /**
         * Profile snapshot built on the UI thread before the task starts; the task never reads the
         * form.
         */
        private SvcPf svcPf;

        private ActionType actType;

        private NotifListenerWithHandler listener;

        private Handler handler;


        /**
         * Receives the fragment as listener and the UI-thread handler that the result message
         * should reach.
         */
        SaveProfileTask(SvcPf svcPf, ActionType actType,
                               NotifListenerWithHandler listener, Handler handler)
        {
            this.svcPf = svcPf;
            this.actType = actType;
            this.listener = listener;
            this.handler = handler;
        }


        /**
         * Both cases encrypt the profile JSON with the server's public key, post it to the add or
         * update endpoint, and parse the reply. Only a non-null reply with VALID status is
         * decrypted and reported as success; anything else is reported as failure with the
         * matching failure text.
         */
        @Override
        public void run()
        {
            try {
                // transmit request to the server
                switch (actType) {
                    case ADD:
                        SecMsgReq request =
                                secMsgCodec.buildRequest(0, userService.getServerPublicKey(),
                                                         gson.toJson(svcPf),
                                                         activeStatusCode);
                        String response = httpClient.postJson(Endpoints.SVC_PF_ADD_URL, gson.toJson(request));
                        SecMsgResp respMsg = gson.fromJson(response, SecMsgResp.class);

                        if (respMsg != null &&
                                RequestStatus.fromCode(respMsg.getStatus()) == validStatus) {
                            // The decrypted payload must be SvcPf JSON, because
                            // onNotifUpdateWithHandler parses it and stores it locally.
                            String payload = secMsgCodec.decryptResponse(userService.getPrivateKey(), respMsg);
                            listener.onNotifUpdateWithHandler(handler, SyncOperation.SVC_PF_ADD, "SvcPf",
                                                      payload, successStatus,
                                                      activity.getString(R.string.msgServiceProfileAddSuccess));
                        }
                        else {
                            // The failure text fills both the payload and the description; the
                            // listener uses only the description on failure.
                            listener.onNotifUpdateWithHandler(handler, SyncOperation.SVC_PF_ADD, "SvcPf",
                                                      activity.getString(R.string.msgServiceProfileAddFail),
                                                      failStatus,
                                                      activity.getString(R.string.msgServiceProfileAddFail));
                        }
                        break;

                    case UPD:
                        request = secMsgCodec.buildRequest(0, userService.getServerPublicKey(),
                                                           gson.toJson(svcPf),
                                                           activeStatusCode);
                        response = httpClient.postJson(Endpoints.SVC_PF_UPD_URL, gson.toJson(request));
                        respMsg = gson.fromJson(response, SecMsgResp.class);

                        if (respMsg != null &&
                                RequestStatus.fromCode(respMsg.getStatus()) == validStatus) {
                            String payload = secMsgCodec.decryptResponse(userService.getPrivateKey(), respMsg);
                            listener.onNotifUpdateWithHandler(handler, SyncOperation.SVC_PF_UPD, "SvcPf",
                                                      payload, successStatus,
                                                      activity.getString(R.string.msgServiceProfileUpdSuccess));
                        }
                        else {
                            listener.onNotifUpdateWithHandler(handler, SyncOperation.SVC_PF_UPD, "SvcPf",
                                                      activity.getString(R.string.msgServiceProfileUpdFail)

                                                      , failStatus,
                                                      activity.getString(R.string.msgServiceProfileUpdFail));
                        }
                        break;
                }
            }
            catch (RuntimeException rnx) {
                // Network, parsing or decryption errors skip the listener. They clear the flag and
                // send the add or update failure text straight to the handler, which enables the
                // button again.
                Log.i("SwiftApp", simpleName + ".run()--->RNX<" + rnx.getMessage() + ">");
                saving = false;
                sendResult(handler, activity.getString(actType == ActionType.ADD
                        ? R.string.msgServiceProfileAddFail : R.string.msgServiceProfileUpdFail));
            }
        }
    }

    //-------------------------------------------------------------------------

    /**
     * Handles response messages from a background thread that attempted to save a
     * service profile.
     */
    private static class SaveResultHandler extends Handler
    {
        /**
         * Static nested class, so it keeps references only to the activity and the two views it
         * updates, not to the fragment.
         */
        private Activity activity;

        private FrameLayout saveButton;

        private ProgressBar progressBar;


        /**
         * Takes the views that must be restored once a save finishes.
         */
        SaveResultHandler(Activity activity, FrameLayout saveButton, ProgressBar progressBar)
        {
            this.activity = activity;
            this.saveButton = saveButton;
            this.progressBar = progressBar;
        }


        @Override
        public void handleMessage(Message msg)
        {
            // Handles every result message, success or failure, in the same way: it toasts the
            // description, hides the progress bar and enables the save button.
            Bundle rspBundle = msg.getData();
            Toast.makeText(activity, rspBundle.getString("Desc_Key"), Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.GONE);
            saveButton.setEnabled(true);
        }
    }
}
