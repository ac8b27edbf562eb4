/*
 * Runs a form for creating, copying or updating a service request in the CLEANER category, then
 * submits it and routes the result. onCreate reads the action type and, for update or copy, the
 * earlier request as JSON. On the first onResume the fields are filled from category defaults or
 * from that request, and a location is loaded. Picker dialogs write their results back through
 * onPrimaryAction. submit builds and validates a SvcReq, then runs SubmitTask on a worker thread,
 * which encrypts, posts and decrypts, reports through onNotifUpdateWithHandler, and messages
 * ProgressHandler to restore the search button.
 */
package com.valdetec.swiftapp.svcreq;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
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
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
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
import com.valdetec.lib.util.AppConfig;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract;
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
import com.valdetec.lib.mapper.UserLocMapper;
import com.valdetec.lib.model.RsrcReqDflt;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;
import com.valdetec.lib.model.SvcReq;
import com.valdetec.lib.model.SvcReqExt;
import com.valdetec.lib.model.UserLoc;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.adapter.BasicSpinnerAdapter;
import com.valdetec.swiftapp.dialog.AgeRangePickerDialog;
import com.valdetec.swiftapp.dialog.DatePickerDialogFragment;
import com.valdetec.swiftapp.dialog.DurationPickerDialog;
import com.valdetec.swiftapp.dialog.FailAlertDialog;
import com.valdetec.swiftapp.dialog.MessageDialog;
import com.valdetec.swiftapp.dialog.TimePickerDialog;
import com.valdetec.swiftapp.dialog.UserLocListDialog;
import com.valdetec.swiftapp.anim.BundleBuilder;
import com.valdetec.swiftapp.anim.LocationQueries;
import com.valdetec.swiftapp.anim.ServiceResources;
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
 * Implements BundleActionListener to receive picker and dialog results, and
 * NotifListenerWithHandler so SubmitTask can hand back the outcome of a submit together with the
 * handler that resets the progress UI.
 */
public class SvcReqCleanerFragment extends Fragment
    implements BundleActionListener, NotifListenerWithHandler {

    /**
     * Static, so every instance shares one value; each constructor call sets it again to the
     * simple class name, and it serves as both the dialog source tag and the log prefix.
     */
    private static String tag;

    private static UserService userSession  = UserService.getInstance();

    private static Gson gson 						= SaUtil.createGson();

    private static ServiceResources resources = ServiceResources.getInstance();

    private static final ServiceCategory rsrcType = ServiceCategory.CLEANER;

    /**
     * Per-category defaults: fillFromDefaults reads the date offset, time, duration, age range and
     * the three flags from here, and the COPY path reads the date offset and time.
     */
    private static final RsrcReqDflt defaults = ServiceCategory.getReqDefaults(rsrcType);

    private Activity    activity;

    private ActionBar actionBar;

    private Bundle args;

    /**
     * Decides the whole flow: which fill method runs, whether existingReq is parsed, whether the
     * existing id is kept, and which endpoint SubmitTask posts to.
     */
    private ActionType actType;

    private RadioButton cat0Radio, cat1Radio, cat2Radio, cat3Radio;

    private EditText dateEt, timeEt, locEt, minAgeEt, durationEt, descEt;

    private ProgressBar progressBar;

    private FrameLayout searchButton;

    private Spinner genderSpinner, edSpinner;

    private CheckBox certifiedCb, kidsFriendlyCb, petsFriendlyCb,
        sunCb, monCb, tueCb, wedCb, thuCb, friCb, satCb;

    private TextView addressTv;

    private UserLoc userLoc;

    /**
     * Starting spinner positions, applied in onCreateView; onCreate replaces them with the saved
     * positions when the fragment is recreated.
     */
    private int genderPos = 3, edPos = 5;

    /**
     * Set only for UPD and COPY, from the Content_Key JSON; fillFromExisting and the location
     * lookup in onResume dereference it, so they may run only in those modes.
     */
    private SvcReq existingReq;

    /**
     * Supplies the zone ID string for a zip and the time comparison that validate uses; it is
     * created in onAttach, so it is null before attach.
     */
    private LocationQueries timeHelper;

    private View rootView;

    /**
     * Pressed-state background for the action bar title; onCreateView declares a local of the same
     * name with a different drawable for the search button.
     */
    private Drawable borderDrawable;

    private ScrollView scrollView;

    private UiCallback navigator;

    /**
     * Created in onCreateView, added in onStart and removed in onStop, so it is attached only
     * while the fragment is started.
     */
    private OnGlobalLayoutListener layoutListener;

    /**
     * Guards the one-time fill in onResume; onCreate sets it on restore so the restored values are
     * not overwritten by defaults.
     */
    private boolean started = false;

    public SvcReqCleanerFragment() {
        tag = this.getClass().getSimpleName();
    }

    /**
     * Stores args in a plain field rather than through setArguments, so the bundle does not
     * survive recreation; onCreate rebuilds the field from the saved state in that case.
     */
    public static SvcReqCleanerFragment newInstance(Bundle args) {

        SvcReqCleanerFragment fragment = new SvcReqCleanerFragment();

        fragment.args = args;

        return fragment;
    }

    /**
     * Picks the location to preselect for a new request: the first active location if it is
     * flagged as default, otherwise the session's billing location.
     */
    private void loadDefaultLocation() {

        String selection = "Status = ?";

        String[] selectionArgs = {
            Integer.toString(RequestStatus.ACTIVE.getCode())
        };

        // Default rows sort first, so checking only row 0 is enough to learn whether any active
        // default exists.
        String sortOrder = "IsDflt DESC,Status DESC, dateTime(ModDt) DESC";

        Cursor cursor = activity.getContentResolver().query(
            SwiftProviderContract.UserLocView.uri,
            SwiftProviderContract.UserLocView.projection,
            selection, selectionArgs, sortOrder
        );

        // The billing location is assigned first as a fallback, and it stays when the cursor is
        // null or empty or when the top row is not a default.
        userLoc = userSession.getBillingLocation();

        if(cursor != null) {

            if(cursor.getCount() > 0) {

                List<UserLoc> locs = (new UserLocMapper()).readUserLocList(cursor);

                if(locs.get(0).getIsDflt() > 0)
                    userLoc = locs.get(0);
            }

            cursor.close();
        }

        // Always updates the location text and the address line, whichever source was chosen.
        refreshLocation();
    }

    /**
     * Loads the location saved on an existing request; -1 selects the billing location and any
     * other id is read from the provider by UserLocId.
     */
    private void loadLocation(long id) {

        if(id == -1)
            userLoc = userSession.getBillingLocation();

        else {

            String selection = "UserLocId = ?";

            String[] selectionArgs = {
                Long.toString(id)
            };

            Cursor cursor = activity.getContentResolver().query(
                    SwiftProviderContract.UserLocView.uri,
                    SwiftProviderContract.UserLocView.projection,
                    selection, selectionArgs, null
            );

            if(cursor != null) {

                // Takes the first row of the result; a null cursor leaves userLoc unchanged.
                userLoc = (new UserLocMapper()).readUserLocList(cursor).get(0);

                cursor.close();
            }
        }

        refreshLocation();
    }

    /**
     * Shows the location name in locEt and a two-line address in addressTv; userLoc must be set
     * before this runs.
     */
    private void refreshLocation() {

        String loc = userLoc.getLoc();

        // Long names are cut to AppConfig.Limits.pageSize characters and then given "..."; with a
        // limit of 20, a 25-character name shows its first 20 characters followed by "...".
        if(loc.length() > AppConfig.Limits.pageSize)
            loc = loc.substring(0,AppConfig.Limits.pageSize) + "...";

        locEt.setText(loc);

        // The valLoc1Loc2 format string receives the street line and the city line in that order.
        addressTv.setText(String.format(
            activity.getString(R.string.valLoc1Loc2),
            formatAddress(userLoc), formatCityLine(userLoc)
        ));
    }

    /**
     * Joins the two street lines: addr1 "A" and addr2 "B" give "A, B"; a null or empty addr2 gives
     * "A" alone, and addr1 is appended as it is.
     */
    private String formatAddress(UserLoc ul) {

        String address = "";

        String addr1 = ul.getAddr1(), addr2 = ul.getAddr2();

        address += addr1;

        if(addr2 != null && !addr2.isEmpty())
            address += ", "+addr2;

        return address;
    }

    /**
     * Builds "city, state zip" from the three fields with no checks, so a null field appears as
     * the text "null".
     */
    private String formatCityLine(UserLoc ul) {

        String cityLine = "";

        String city = ul.getCity(), state = ul.getState(), zip = ul.getZip();

        cityLine += city+", "+state+" "+zip;

        return cityLine;
    }

    /**
     * Opens the date picker preset to the current text; the tag and the dateEt id travel in the
     * bundle so that onPrimaryAction can write the picked value back to this field.
     */
    private void showDatePicker() {

        Bundle args = BundleBuilder.buildDateBundle(
            getString(R.string.titleRequestDate), dateEt.getText().toString(),
            DateTimeFormat.E_MMM_DD_YYYY, tag, dateEt.getId()
        );

        Calendar cal = Calendar.getInstance();

        // The lower bound is now, and the upper bound is now plus a fixed span in milliseconds, so
        // dates in the past cannot be picked.
        args.putLong("Min_Key", cal.getTimeInMillis());
        args.putLong("Max_Key",
            cal.getTimeInMillis() + 1209600000L
        );

        DialogFragment dialog = DatePickerDialogFragment.newInstance(args);

        dialog.show(activity.getFragmentManager(), "Cfm");
    }

    private void showTimePicker() {

        Bundle args = BundleBuilder.buildDateBundle(
            getString(R.string.titleRequestTime), timeEt.getText().toString(),
            DateTimeFormat.TM_FMT, tag, timeEt.getId()
        );

        DialogFragment dialog = TimePickerDialog.newInstance(args);

        dialog.show(activity.getFragmentManager(), "Cfm");
    }

    /**
     * Opens the hour picker limited to 1 through 24, starting from the current value.
     */
    private void showDurationPicker() {

        // durationEt must hold a plain number here, which both fill methods ensure through
        // oneDecimalFormat; other text makes parseDouble throw.
        Bundle args = BundleBuilder.buildNumberInputBundle(
            getString(R.string.titleNumberofHours), 1, 24,
                Double.parseDouble(durationEt.getText().toString()),
            tag, durationEt.getId()
        );

        DialogFragment dialog = DurationPickerDialog.newInstance(args);

        dialog.show(activity.getFragmentManager(), "Cfm");
    }

    /**
     * Opens the age range picker limited to 13 through 70, preset with the current "min - max"
     * text.
     */
    private void showAgePicker() {

        Bundle args = BundleBuilder.buildTextInputBundle(
            getString(R.string.titleAgeRequirement), 13, 70,
            minAgeEt.getText().toString(), tag, minAgeEt.getId()
        );

        DialogFragment dialog = AgeRangePickerDialog.newInstance(args);

        dialog.show(activity.getFragmentManager(), "Cfm");
    }

    /**
     * Unlike the other pickers, this looks up an existing dialog by its class-name tag first, so
     * repeated taps do not stack several location lists.
     */
    private void showLocationPicker() {

        if(activity.getFragmentManager().
            findFragmentByTag(
                UserLocListDialog.class.getSimpleName()
            ) == null) {

            Bundle args = new Bundle();

            args.putString("Title_Key",
                getString(R.string.titleAvailLocations)
            );

            args.putString("ActSrc_Key", tag);

            args.putInt("Target_Key", locEt.getId());

            DialogFragment dialog = UserLocListDialog.newInstance(args);

            dialog.show(activity.getFragmentManager(), UserLocListDialog.class.getSimpleName());
        }
    }

    /**
     * Receives picker results; Target_Key holds the id of the view that opened the picker, and
     * Result_Key holds the chosen value.
     */
    @Override
    public void onPrimaryAction(Bundle args) {

        switch(args.getInt("Target_Key")) {

            case R.id.svcReqCleanerFragDtEt :

                dateEt.setText(args.getString("Result_Key"));

                break;

            case R.id.svcReqCleanerFragTmEt :

                timeEt.setText(args.getString("Result_Key"));

                break;

            case R.id.svcReqCleanerFragDurationEt :

                durationEt.setText(args.getString("Result_Key"));

                break;

            case R.id.svcReqCleanerFragLocEt :

                // The location picker returns a whole UserLoc as JSON, so it replaces userLoc and
                // refreshes both location views instead of only setting text.
                userLoc = gson.fromJson(
                    args.getString("Result_Key"), UserLoc.class
                );

                refreshLocation();

                break;

            case R.id.svcReqCleanerFragMinAgeEt :

                minAgeEt.setText(args.getString("Result_Key"));

            default :
        }
    }

    /**
     * A positive Receipt_Key removes this fragment from the activity's fragment manager; zero or a
     * missing key leaves it in place.
     */
    @Override
    public void onSecondaryAction(Bundle args) {

        if(args.getInt("Receipt_Key") > 0) {

            activity.getFragmentManager()
                .beginTransaction().remove(this).commit();
        }
    }

    /**
     * Called on SubmitTask's worker thread; the empty message sent first makes ProgressHandler
     * hide the spinner and enable the search button again before the result is handled.
     */
    @Override
    public void onNotifUpdateWithHandler(Handler handler, SyncOperation op, String entityType,
                       String content, RequestStatus rsltCd, String displayMsg) {

        //Shut down the progress...
        Message.obtain(handler, null).sendToTarget();
        // On failure only displayMsg is shown; content is not parsed.
        if (rsltCd != RequestStatus.SUCCESS) {
            MessageDialog.newInstance(ActionType.ADD, displayMsg).show(activity.getFragmentManager(), MessageDialog.class.getSimpleName());
            return;
        }

        try {
            // On success, content is the decrypted server reply: the saved request along with its
            // list of candidate matches.
            SvcReqExt svcReqExt = gson.fromJson(content, SvcReqExt.class);

            SvcReq svcReq = svcReqExt.getSvcReq();

            // Match results go to the match screen; an empty match list shows a message and leaves
            // the form open.
            if(svcReqExt.getSvcMatchRsExts().size() > 0) {

                Bundle args = new Bundle();

                args.putLong("SvcReqId_Key", svcReq.getSvcReqId());

                args.putString("RefId_Key", svcReq.getRefId());

                args.putString("ReqDt_Key", SaUtil.formatDateField(
                    svcReq.getRsrcType(), svcReq.getRefId(), 0
                ));

                args.putInt("RsrcType_Key", svcReq.getRsrcType());

                args.putString("Zip_Key", svcReq.getZip());

                // actType is passed on so the match screen knows whether this was an add, copy or
                // update.
                args.putInt("ActType_Key", actType.getCode());

                args.putString("Content_Key", content);

                // The raw reply JSON travels as Content_Key so the next screen can rebuild the
                // matches without another call.
                navigator.onNavigate(ScreenId.SVC_MATCH_RS_EXT, args);

            } else
                MessageDialog.newInstance(
                    ActionType.ADD, "No Servicer available"
                ).show(getFragmentManager(), MessageDialog.class.getSimpleName());
        }
        catch(RuntimeException rx) {

            // A parse failure or missing field is only logged; the progress UI was already reset
            // at the top of the method.
            Log.i("SwiftApp", tag + ".run()--->RNX<" + rx.getMessage() + ">");
        }
    }

    /**
     * Captures the host activity and the helpers built from it; the host has to implement
     * UiCallback, because every navigation in this fragment goes through navigator.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        if(context instanceof Activity) {

            activity = (Activity) context;

            actionBar = activity.getActionBar();

            timeHelper = new LocationQueries(activity);

            borderDrawable = activity.getDrawable(
                R.drawable.sa_border_std_btn_down
            );

            try {
                // A host that does not implement UiCallback fails here with a ClassCastException
                // whose message names the activity, so the problem shows up at attach time rather
                // than at the first navigation.
                navigator = (UiCallback) activity;
            }
            catch(ClassCastException cx) {

                String err = tag + ".onAttach(Activity activity)--->CCX<";

                Log.i("SwiftApp", err + cx.getMessage() + ">");

                throw new ClassCastException(
                    activity.toString() + " missing implementation!"
                );
            }
        }
    }

    /**
     * On a fresh start the action type comes from the newInstance bundle; on recreation every
     * value comes from savedInstanceState, because the field set by newInstance is gone.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if(savedInstanceState == null) {

            actType = ActionType.fromCode(args.getInt("ActType_Key"));
        }
        else {
            // Marks the form as already filled, so that onResume keeps the restored values.
            started = true;

            // Rebuilds args holding only Content_Key, which is the single entry that buildRequest
            // and onSaveInstanceState read from it later.
            args = new Bundle();

            args.putString(
                "Content_Key", savedInstanceState.getString("Content_Key")
            );

            genderPos = savedInstanceState.getInt("Gender_Key");

            edPos = savedInstanceState.getInt("Ed_Key");

            actType = ActionType.fromCode(
                savedInstanceState.getInt("ActType_Key")
            );

            // The chosen location is restored from its JSON form, so a location picked before
            // recreation is kept.
            userLoc = gson.fromJson(savedInstanceState.getString(
                "Loc_Key"), UserLoc.class
            );
        }

        // Runs on both paths, so existingReq is available for fillFromExisting and onResume
        // whenever the mode is UPD or COPY.
        if(actType == ActionType.UPD || actType == ActionType.COPY)
            existingReq = gson.fromJson(
                args.getString("Content_Key"), SvcReq.class
            );
    }

    /**
     * Replaces the action bar title with a custom view showing the category icon and label;
     * tapping the title opens help, and the home item goes to the main screen.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        actionBar.setDisplayShowTitleEnabled(false);

        actionBar.setDisplayShowCustomEnabled(true);

        actionBar.setIcon(resources.getIcon(rsrcType));

        View abView = activity.getLayoutInflater().inflate(
            R.layout.action_bar, null
        );

        TextView titleTv = (TextView) abView.findViewById(R.id.actionBarTitleTv);

        titleTv.setText(ServiceCategory.getLabel(rsrcType));

        // PressStateListener shows the border drawable while the title is pressed and runs
        // onRelease when it is released.
        titleTv.setOnTouchListener(new PressStateListener(
            null, borderDrawable,
            new PressStateListener.ReleaseCallback() {

                @Override
                public void onRelease() {

                    navigator.onNavigate(ScreenId.HELP_SUPPORT, new Bundle());
                }
            }
            )
        );

        actionBar.setCustomView(abView);

        // Clearing the menu first removes items left by an earlier screen before the shared menu
        // is inflated.
        menu.clear();

        inflater.inflate(R.menu.sa_all_ab_mn, menu);

        MenuItem menuItem = menu.findItem(R.id.abMnHomeItem);

        menuItem.getActionView().setOnClickListener(

            new OnClickListener() {

                @Override
                public void onClick(View v) {

                    navigator.onNavigate(ScreenId.SA_MAIN, new Bundle());
                }
            }
        );

        menuItem.setVisible(true);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Inflates the form, looks up every widget, sets up the spinners and click handlers, and
     * prepares the keyboard scroll listener; the values themselves are filled later, in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,Bundle savedInstanceState) {

        rootView = inflater.inflate(
            R.layout.svc_req_cleaner_frag, container, false
        );

        // This local hides the field and gives the search button its own pressed drawable.
        Drawable borderDrawable = activity.getDrawable(
            R.drawable.sa_border_std_btn_down_dr
        );

        cat0Radio 	= (RadioButton) rootView
            .findViewById(R.id.svcReqCleanerFragCat1V0Rb);

        cat1Radio 	= (RadioButton) rootView
            .findViewById(R.id.svcReqCleanerFragCat1V1Rb);

        cat2Radio 	= (RadioButton) rootView
            .findViewById(R.id.svcReqCleanerFragCat1V2Rb);

        cat3Radio 	= (RadioButton) rootView
            .findViewById(R.id.svcReqCleanerFragCat1V3Rb);

        // The category labels fill the four radio buttons in order, so the array must have at
        // least four entries; the first button is checked until fillFromExisting says otherwise.
        String[] rbarr = resources.getCategories(rsrcType);

        cat0Radio.setText(rbarr[0]);
        cat0Radio.setChecked(true);
        cat1Radio.setText(rbarr[1]);
        cat2Radio.setText(rbarr[2]);
        cat3Radio.setText(rbarr[3]);

        dateEt 			= (EditText) rootView
            .findViewById(R.id.svcReqCleanerFragDtEt);

        timeEt 			= (EditText) rootView
            .findViewById(R.id.svcReqCleanerFragTmEt);

        durationEt      = (EditText) rootView
            .findViewById(R.id.svcReqCleanerFragDurationEt);

        locEt 			= (EditText) rootView
                .findViewById(R.id.svcReqCleanerFragLocEt);

        locEt.setOnClickListener(
            new OnClickListener() {
                @Override
                public void onClick(View view) {

                    showLocationPicker();
                }
            }
        );

        addressTv 		= (TextView) rootView
                .findViewById(R.id.svcReqCleanerFragAddressTv);

        minAgeEt 			= (EditText) rootView
            .findViewById(R.id.svcReqCleanerFragMinAgeEt);

        genderSpinner = (Spinner) rootView
            .findViewById(R.id.svcReqCleanerFragGenderSpn);

        edSpinner = (Spinner) rootView
            .findViewById(R.id.svcReqCleanerFragMinEdSpn);

        BasicSpinnerAdapter genderAdapter = new BasicSpinnerAdapter(
                activity, Gender.getLabels());

        BasicSpinnerAdapter edAdapter = new BasicSpinnerAdapter(
                activity, EducationLevel.getLabels());

        genderSpinner.setAdapter(genderAdapter); edSpinner.setAdapter(edAdapter);

        // genderPos and edPos are either the starting values or the ones restored in onCreate.
        genderSpinner.setSelection(genderPos);

        edSpinner.setSelection(edPos);

        certifiedCb 	= (CheckBox) rootView
            .findViewById(R.id.svcReqCleanerFragCertifiedCb);

        kidsFriendlyCb = (CheckBox) rootView
            .findViewById(R.id.svcReqCleanerFragKidsFriendlyCb);

        petsFriendlyCb = (CheckBox) rootView
            .findViewById(R.id.svcReqCleanerFragPetsFriendlyCb);

        descEt 			= (EditText) rootView
            .findViewById(R.id.svcReqCleanerFragDescEt);

        sunCb = (CheckBox) rootView.findViewById(R.id.svcReqCleanerFragSunCb);

        monCb = (CheckBox) rootView.findViewById(R.id.svcReqCleanerFragMonCb);

        tueCb = (CheckBox) rootView.findViewById(R.id.svcReqCleanerFragTueCb);

        wedCb = (CheckBox) rootView.findViewById(R.id.svcReqCleanerFragWedCb);

        thuCb = (CheckBox) rootView.findViewById(R.id.svcReqCleanerFragThuCb);

        friCb = (CheckBox) rootView.findViewById(R.id.svcReqCleanerFragFriCb);

        satCb = (CheckBox) rootView.findViewById(R.id.svcReqCleanerFragSatCb);

        progressBar = (ProgressBar) rootView
                .findViewById(R.id.svcReqCleanerFragSearchPgr);

        searchButton = (FrameLayout) rootView
                .findViewById(R.id.svcReqCleanerFragSearchBtnFl);

        // The search button acts on touch release through PressStateListener rather than on a
        // click; submit disables it while a request is running.
        searchButton.setOnTouchListener(new PressStateListener(
                null,
                borderDrawable,
                new PressStateListener.ReleaseCallback() {

                    @Override
                    public void onRelease() {

                        submit();

                    }
                }));

        dateEt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        timeEt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                showTimePicker();
            }
        });

        durationEt.setOnClickListener(

            new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDurationPicker();
                }
            }
        );

        minAgeEt.setOnClickListener(

            new OnClickListener() {

                @Override
                public void onClick(View v) {

                    showAgePicker();
                }
            }
        );

        scrollView = (ScrollView) rootView.
                findViewById(R.id.svcReqCleanerFragSv);

        // Detects the soft keyboard from layout changes and scrolls the form to the bottom while
        // the keyboard is up.
        layoutListener = new OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();

                rootView.getWindowVisibleDisplayFrame(r);

                int screenHeight = rootView.getRootView().getHeight();

                // The keyboard height is taken as the root view height minus the visible frame
                // height; with no keyboard the two are close, so the difference is small.
                int keypadHeight = screenHeight - (r.bottom - r.top);

                // A difference above 200 pixels counts as the keyboard being open.
                if(keypadHeight > 200) {

                    // Posting the scroll delays it until the current layout pass has finished, so
                    // fullScroll works on the new size.
                    scrollView.post(new Runnable() {

                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }
            }
        };

        // Without this, onCreateOptionsMenu is never called and the custom action bar is not
        // installed.
        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Returns an empty string when the request is valid, otherwise one message that joins every
     * problem found.
     */
    private String validate(SvcReq svcReq) {

        String err = "";

        // The string returned by getAddressByZip is used as a time zone ID; TimeZone.getTimeZone
        // returns GMT for an ID it does not recognize.
        String tz = timeHelper.getAddressByZip(svcReq.getZip());

        // A negative result means the request time, checked in the location's zone, is closer to
        // now than sessionTimeoutMs allows.
        int cmp = timeHelper.compareWithOffset(
                svcReq.getReqDt(), TimeZone.getTimeZone(tz),
                AppConfig.Limits.sessionTimeoutMs
        );

        if(cmp < 0)
            err = "Request date/time must be at least 30 minutes from current time at selected location";

        // When both checks fail the result is the time message followed by ", missing
        // description"; when only the description is empty it is "Missing description".
        if(svcReq.getDesc().equals("")) {

            if(err.equals(""))
                err = "Missing description";
            else
                err += ", missing description";
        }

        return err;
    }

    /**
     * Builds a short reference from fixed character positions in the formatted strings; a date
     * laid out as "Www, Mmm DD, YYYY" and a time as "hh:mm AM" give "<label>_Www_MmmDD_hh:mmAMYY".
     * Other layouts give wrong slices or an index exception.
     */
    private String buildRefId(String date, String time) {

        StringBuilder refIdSb = new StringBuilder();

        refIdSb.append(ServiceCategory.getLabel(rsrcType));
        refIdSb.append("_");
        refIdSb.append(date.substring(0, 3)); //Day of week
        refIdSb.append("_");
        refIdSb.append(date.substring(5, 8)); //Month
        refIdSb.append(date.substring(9, 11));// Day of month
        refIdSb.append("_");
        refIdSb.append(time.substring(0, 5)); //Hour and minutes
        refIdSb.append(time.substring(6, 8)); //AM/PM
        refIdSb.append(date.substring(15, 17)); //Last two digits of year

        return refIdSb.toString();
    }

    /**
     * Reads every form field into a new SvcReq inside a SvcReqExt with an empty match list; the
     * ages, duration and date must already be in the formats the fill methods write.
     */
    private SvcReqExt buildRequest() {

        Date crtDt = new Date();

        SvcReq svcReq = new SvcReq();

        // -1 marks a new request; only UPD replaces it with the existing id further down, so COPY
        // is sent as a new request.
        svcReq.setSvcReqId(-1);

        svcReq.setReqUserId(userSession.getUserId());

        svcReq.setRsrcType(rsrcType.getCode());

        // Each checked button overwrites cat1, so the last checked button in the order 0 to 3
        // wins; with cat0 checked the value stays 0.
        int cat1 = 0;

        if(cat0Radio.isChecked())
            ;

        if(cat1Radio.isChecked())
            cat1 = 1;

        if(cat2Radio.isChecked())
            cat1 = 2;

        if(cat3Radio.isChecked())
            cat1 = 3;

        svcReq.setCat1(cat1);

        svcReq.setCat2(0);

        String dateStr = dateEt.getText().toString();

        String timeStr = timeEt.getText().toString();

        String reqDtStr = dateStr+" "+timeStr;

        // The request time is read in the zone of the chosen location's zip, so the same
        // wall-clock time gives a different instant in a different zone.
        String tz = timeHelper.getAddressByZip(userLoc.getZip());

        svcReq.setReqDt(SaUtil.parseDateTimeInZone(
                reqDtStr, DateFormatPattern.E_MMM_DD_YYYY_TM,
                TimeZone.getTimeZone(tz))
        );

        // The first character of the display name is added to the reference; an empty display name
        // makes substring throw.
        svcReq.setRefId(buildRefId(dateStr, timeStr)+
                userSession.getDisplayName().substring(0,1)
        );

        svcReq.setDur(Double.parseDouble(durationEt.getText().toString()));

        svcReq.setDurType(0);

        svcReq.setLocId(userLoc.getLocId());

        svcReq.setAddr1(userLoc.getAddr1());

        svcReq.setAddr2(userLoc.getAddr2());

        svcReq.setCity(userLoc.getCity());

        svcReq.setState(userLoc.getState());

        svcReq.setZip(userLoc.getZip());

        String ageStr = minAgeEt.getText().toString();

        // Splits the "min - max" text at " - ", so "18 - 65" gives a minimum age of 18 and a
        // maximum age of 65.
        svcReq.setMinAge(Integer.parseInt(
                ageStr.substring(0, ageStr.indexOf(" - ")))
        );

        svcReq.setMaxAge(Integer.parseInt(
                ageStr.substring(ageStr.indexOf(" - ") + 3))
        );

        // The item ids are stored, and fillFromExisting reads them back as spinner positions, so
        // ids and positions must agree.
        svcReq.setSex( ( int )
                genderSpinner.getSelectedItemId()
        );

        svcReq.setEdLvl( ( int )
                edSpinner.getSelectedItemId()
        );

        svcReq.setCert(
                certifiedCb.isChecked() ? 1 : 0
        );

        svcReq.setKidsOk(kidsFriendlyCb.isChecked() ? 1 : 0);

        svcReq.setPetsOk(petsFriendlyCb.isChecked() ? 1 : 0);

        svcReq.setDesc(descEt.getText().toString());

        svcReq.setStatus(RequestStatus.ACTIVE.getCode());

        svcReq.setCrtDt(crtDt);

        // Seven characters, Sunday first, with "1" for each checked day; checking Monday and
        // Wednesday gives "0101000".
        StringBuilder rptDayBuild = new StringBuilder();

        rptDayBuild.append(sunCb.isChecked() ? "1" : "0");
        rptDayBuild.append(monCb.isChecked() ? "1" : "0");
        rptDayBuild.append(tueCb.isChecked() ? "1" : "0");
        rptDayBuild.append(wedCb.isChecked() ? "1" : "0");
        rptDayBuild.append(thuCb.isChecked() ? "1" : "0");
        rptDayBuild.append(friCb.isChecked() ? "1" : "0");
        rptDayBuild.append(satCb.isChecked() ? "1" : "0");

        String rptDow = rptDayBuild.toString();

        svcReq.setRptDow(rptDow);

        // Any checked day sets the repeat type to 1, and none leaves it at 0.
        svcReq.setRptType(rptDow.equals("0000000") ? 0 : 1);

        svcReq.setPSvcReqId(-1);

        // Only an update keeps the original request id, so the server changes that record instead
        // of creating a new one.
        if(actType == ActionType.UPD) {

            String content = args.getString("Content_Key");

            SvcReq existing = gson.fromJson(content, SvcReq.class);

            svcReq.setSvcReqId(existing.getSvcReqId());
        }

        SvcReqExt svcReqExt = new SvcReqExt(
                svcReq, new ArrayList<>()
        );

        return svcReqExt;
    }

    /**
     * Fills a new request from the category defaults; the location is handled separately by
     * loadDefaultLocation.
     */
    private void fillFromDefaults() {

        Calendar today = Calendar.getInstance();

        // The date is today moved forward by the default offset in days; an offset of 0 keeps
        // today.
        today.add(Calendar.DATE, defaults.getDtOffset());

        Date nextDate = today.getTime();

        dateEt.setText(SaUtil.formatDateTime(nextDate, DateFormatPattern.E_MMM_DD_YYYY));

        timeEt.setText(defaults.getAvailTm());

        durationEt.setText(AppConfig.oneDecimalFormat.format(defaults.getDur()));

        // valRange formats the two ages into the "min - max" text that buildRequest splits again
        // later.
        minAgeEt.setText((String.format(
            activity.getString(R.string.valRange),
                defaults.getMinAge(), defaults.getMaxAge()
            )
        ));

        certifiedCb.setChecked(defaults.getCert() == 1);

        kidsFriendlyCb.setChecked(defaults.getKidsOk() == 1);

        petsFriendlyCb.setChecked(defaults.getPetsOk() == 1);
    }

    /**
     * Fills the form from the request being updated or copied;
     * the date and time are chosen by actType.
     */
    private void fillFromExisting() {

        // An update keeps the old date and time while they are still more than sessionTimeoutMs in
        // the future; otherwise both fields move to a freshly rounded current time.
        if(actType == ActionType.UPD) {

            Date reqDt = existingReq.getReqDt();

            Date now = new Date();

            if(now.getTime() < reqDt.getTime() - AppConfig.Limits.sessionTimeoutMs) {

                // The old time is shown in the zone of the request's own zip, which is the same
                // zone buildRequest parses it back in.
                TimeZone tz = TimeZone.getTimeZone(timeHelper.getAddressByZip(existingReq.getZip()));

                dateEt.setText(SaUtil.formatDateTimeInZone(
                    reqDt, DateFormatPattern.E_MMM_DD_YYYY, tz
                ));

                timeEt.setText(SaUtil.formatDateTimeInZone(
                    reqDt, DateFormatPattern.TM_FMT, tz
                ));
            }
            else {
                // The next quarter hour at least 30 minutes ahead, as in the other request forms.
                Calendar today = SaUtil.roundToQuarterHour(now);

                Date nextDate = today.getTime();

                dateEt.setText(SaUtil.formatDateTime(
                    nextDate, DateFormatPattern.E_MMM_DD_YYYY
                ));

                timeEt.setText(SaUtil.formatDate(
                    nextDate, DateTimeFormat.TM_FMT
                ));
            }
        }
        else if(actType == ActionType.COPY) {

            // A copy never reuses the old date and time; it takes the default offset date and
            // default time, just as a new request does.
            Calendar today = Calendar.getInstance();

            today.add(Calendar.DATE, defaults.getDtOffset());

            Date nextDate = today.getTime();

            dateEt.setText(SaUtil.formatDateTime(nextDate, DateFormatPattern.E_MMM_DD_YYYY));

            timeEt.setText(defaults.getAvailTm());
        }

        int cat1 = existingReq.getCat1();

        // Any stored category outside 0 to 3 falls back to the first radio button.
        switch(cat1) {
            case 0   : cat0Radio.setChecked(true);
                break;
            case 1   : cat1Radio.setChecked(true);
                break;
            case 2   : cat2Radio.setChecked(true);
                break;
            case 3   : cat3Radio.setChecked(true);
                break;
            default  : cat0Radio.setChecked(true);
        }

        double dec = existingReq.getDur();

        durationEt.setText(AppConfig.oneDecimalFormat.format(dec));

        int min = existingReq.getMinAge();

        int max = existingReq.getMaxAge();

        minAgeEt.setText(String.format(
                activity.getString(R.string.valRange), min, max)
        );

        genderSpinner.setSelection(existingReq.getSex());

        edSpinner.setSelection(existingReq.getEdLvl());

        boolean isCert = existingReq.getCert() == 1;

        certifiedCb.setChecked(isCert);

        boolean isKidsOk = existingReq.getKidsOk() == 1;

        kidsFriendlyCb.setChecked(isKidsOk);

        boolean isPetsOk = existingReq.getPetsOk() == 1;

        petsFriendlyCb.setChecked(isPetsOk);

        String desc = existingReq.getDesc();

        descEt.setText(desc);

        // The day boxes are set only when the repeat type equals Recurrence.DAILY's code;
        // positions 0 through 6 follow the Sunday-first order written by buildRequest.
        if(existingReq.getRptType() == Recurrence.DAILY.getCode()) {

            String downRpt = existingReq.getRptDow();

            sunCb.setChecked(downRpt.charAt(0) == '1');
            monCb.setChecked(downRpt.charAt(1) == '1');
            tueCb.setChecked(downRpt.charAt(2) == '1');
            wedCb.setChecked(downRpt.charAt(3) == '1');
            thuCb.setChecked(downRpt.charAt(4) == '1');
            friCb.setChecked(downRpt.charAt(5) == '1');
            satCb.setChecked(downRpt.charAt(6) == '1');
        }
    }

    /**
     * Validation is done on the built request, so the form must first hold values that
     * buildRequest can parse.
     */
    private void submit() {

        SvcReqExt request = buildRequest();

        String validation = validate(request.getSvcReq());

        if(validation.equals("")) {

            InputMethodManager imm = ( InputMethodManager )
                    activity.getSystemService(
                            Context.INPUT_METHOD_SERVICE
                    );

            // Closing the keyboard before the progress bar shows keeps the layout listener from
            // scrolling while the request runs.
            imm.hideSoftInputFromWindow(
                    rootView.getWindowToken(), 0
            );

            progressBar.setVisibility(View.VISIBLE);

            // Disabling the button prevents a second submit until ProgressHandler enables it
            // again.
            searchButton.setEnabled(false);

            // ProgressHandler is created here on the UI thread, so its messages are handled on
            // that thread even though the worker thread sends them.
            Thread submit = new Thread(new SubmitTask(
                request, actType, this, new ProgressHandler(searchButton, progressBar)
                )
            );

            submit.start();
        }
        else
            FailAlertDialog.newInstance(
                getString(R.string.titleFailedValidation), validation
            ).show(activity.getFragmentManager(),
                    FailAlertDialog.class.getSimpleName());
    }

    /**
     * The form is filled only on the first resume; later resumes, and resumes after a restore,
     * only show the current location again.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(!started) {
            started = true;

            if (actType == ActionType.UPD || actType == ActionType.COPY) {

                fillFromExisting();

                // For update and copy the location stored on the old request is loaded, with -1
                // selecting the billing location.
                loadLocation(existingReq.getLocId());
            } else {
                fillFromDefaults();

                loadDefaultLocation();
            }
        }

        // After a restore the views are new, so the location text and address are drawn again from
        // the userLoc restored in onCreate.
        if(userLoc != null)
            refreshLocation();
    }

    /**
     * Saves exactly what onCreate reads back: the spinner positions, the action type, the original
     * request JSON and the current location.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putInt("Gender_Key", genderSpinner.getSelectedItemPosition());
        outState.putInt("Ed_Key", edSpinner.getSelectedItemPosition());

        outState.putInt("ActType_Key", actType.getCode());

        outState.putString("Content_Key", args.getString("Content_Key"));

        // The location is stored as JSON, and onCreate rebuilds it with the same Gson instance.
        outState.putString("Loc_Key", gson.toJson(userLoc));
    }

    @Override
    public void onStart() {

        super.onStart();

        // Paired with the removal in onStop, so the listener is registered once per start.
        rootView.getViewTreeObserver().
                addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public void onStop() {

        super.onStop();

        // The listener is added in onStart and removed here, so a stopped fragment does not
        // keep scrolling.
        rootView.getViewTreeObserver()
            .removeOnGlobalLayoutListener(layoutListener);
    }

    /**
     * This runs on a worker thread. The listener is called from this thread with the outcome. A
     * RuntimeException is logged and the handler is messaged.
     */
    private class SubmitTask implements Runnable {

        /**
         * The request is built on the UI thread before the task starts, so the worker does not
         * read any view.
         */
        private SvcReqExt request;

        private ActionType actType;

        private NotifListenerWithHandler listener;

        private Handler handler;

        private CryptoHelper encryptor = CryptoHelper.getInstance();

        private ServiceHttpClient transport = ServiceHttpClient.getInstance();

        /**
         * The VALID status decides whether the reply is decrypted; SUCCESS and FAIL are what the
         * listener receives.
         */
        private RequestStatus successStatus = RequestStatus.SUCCESS,
                failStatus = RequestStatus.FAIL, validStatus = RequestStatus.VALID;

        private int activeStatus = RequestStatus.ACTIVE.getCode();

        SubmitTask(SvcReqExt request, ActionType actType,
                   NotifListenerWithHandler listener, Handler handler) {
            this.request = request;
            this.actType = actType;
            this.listener = listener;
            this.handler = handler;
        }

        /**
         * Builds a request message with the server's public key, posts it, and, when the reply
         * status is VALID, decrypts it with the user's private key before notifying the listener.
         */
        @Override
        public void run() {

            try {
                SecMsgReq requestMsg = null;
                SecMsgResp responseMsg = null;

                // ADD and COPY post the same message to the same endpoint with SVC_REQ_ADD; UPD
                // posts to a different endpoint with SVC_REQ_UPD.
                switch (actType) {

                    case ADD:

                        requestMsg = encryptor.buildRequest(
                                0,userSession.getServerPublicKey(),
                                gson.toJson(request), activeStatus
                        );

                        responseMsg = gson.fromJson(
                                transport.postJson(
                                        Endpoints.K, gson.toJson(requestMsg)
                                ), SecMsgResp.class
                        );

                        // A null response skips the listener; the check after the switch then
                        // messages the handler so the progress UI still resets.
                        if (responseMsg != null) {
                            if (RequestStatus.fromCode(
                                    responseMsg.getStatus()) == validStatus) {

                                String response = encryptor.decryptResponse(
                                        userSession.getPrivateKey(), responseMsg
                                );

                                listener.onNotifUpdateWithHandler(
                                        handler, SyncOperation.SVC_REQ_ADD,
                                        "SvcReq", response, successStatus,
                                        activity.getString(
                                                R.string.msgServiceReqAddSuccess
                                        )
                                );
                            } else {

                                // On a non-VALID reply the failure text is passed as both the
                                // content and the display message, and onNotifUpdateWithHandler
                                // shows it and does not parse it.
                                listener.onNotifUpdateWithHandler(
                                        handler, SyncOperation.SVC_REQ_ADD,
                                        "SvcReq",
                                        activity.getString(R.string.msgServiceReqAddFail),
                                        failStatus,
                                        activity.getString(R.string.msgServiceReqAddFail)
                                );
                            }
                        }

                        break;

                    case COPY:

                        requestMsg = encryptor.buildRequest(
                                0,userSession.getServerPublicKey(),
                                gson.toJson(request), activeStatus
                        );

                        responseMsg = gson.fromJson(
                                transport.postJson(
                                        Endpoints.K, gson.toJson(requestMsg)
                                ), SecMsgResp.class
                        );

                        if (responseMsg != null) {
                            if (RequestStatus.fromCode(
                                    responseMsg.getStatus()) == validStatus) {

                                String response = encryptor.decryptResponse(
                                        userSession.getPrivateKey(), responseMsg
                                );

                                listener.onNotifUpdateWithHandler(
                                        handler, SyncOperation.SVC_REQ_ADD,
                                        "SvcReq", response, successStatus,
                                        activity.getString(
                                                R.string.msgServiceReqAddSuccess
                                        )
                                );
                            } else {

                                listener.onNotifUpdateWithHandler(
                                        handler, SyncOperation.SVC_REQ_ADD,
                                        "SvcReq",
                                        activity.getString(R.string.msgServiceReqAddFail),
                                        failStatus,

                                        activity.getString(R.string.msgServiceReqAddFail)
                                );
                            }
                        }

                        break;

                    // Unlike the other two cases, the request here carries the existing svcReqId
                    // set in buildRequest.
                    case UPD:

                        requestMsg = encryptor.buildRequest(
                                0, userSession.getServerPublicKey(),
                                gson.toJson(request), activeStatus
                        );

                        responseMsg = gson.fromJson(
                                transport.postJson(
                                        Endpoints.L, gson.toJson(requestMsg)
                                ), SecMsgResp.class
                        );

                        if (responseMsg != null) {
                            if (RequestStatus.fromCode(
                                    responseMsg.getStatus()) == validStatus) {

                                String response = encryptor.decryptResponse(
                                        userSession.getPrivateKey(), responseMsg
                                );

                                listener.onNotifUpdateWithHandler(
                                        handler, SyncOperation.SVC_REQ_UPD,
                                        "SvcReq", response, successStatus,
                                        activity.getString(
                                                R.string.msgServiceReqAddSuccess
                                        )
                                );
                            } else {

                                listener.onNotifUpdateWithHandler(
                                        handler, SyncOperation.SVC_REQ_UPD,
                                        "SvcReq",
                                        activity.getString(R.string.msgServiceReqAddFail),
                                        failStatus,
                                        activity.getString(R.string.msgServiceReqAddFail)
                                );
                            }
                        }

                    default:
                }
                // When responseMsg is not null the listener has already messaged the handler, so
                // this sends the reset only when no listener call happened, including for any
                // other action type.
                if (responseMsg == null) Message.obtain(handler, null).sendToTarget();
            } catch (RuntimeException rx) {
                Log.i("SwiftApp", tag + ".run()--->RNX<" + rx.getMessage() + ">");
                Message.obtain(handler, null).sendToTarget();
            }
        }
    }

    /**
     * Static, so it holds only the two views and not the fragment; it exists only to undo what
     * submit did to the button and progress bar.
     */
    private static class ProgressHandler extends Handler {

        private FrameLayout button;

        private ProgressBar progress;

        ProgressHandler(FrameLayout buttonArg, ProgressBar progressArg) {
            button = buttonArg;
            progress = progressArg;
        }

        /**
         * Every message means the same thing whatever its contents: hide the progress bar and
         * enable the search button again.
         */
        @Override
        public void handleMessage(Message m) {

            progress.setVisibility(View.GONE);
            button.setEnabled(true);
        }
    }
}
