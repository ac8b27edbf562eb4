/*
 * Shows and saves a form for creating or editing a landscape service profile. newInstance hands in
 * the arguments bundle. onCreate reads the action type and, for an update, decodes the stored
 * profile. onCreateView binds the views and wires the picker dialogs, whose results come back
 * through onPrimaryAction keyed by the id of the view that opened them. onResume fills the form
 * once, guarded by initialized, from either the profile or the category defaults. save builds and
 * validates a SvcPf, then SaveTask posts it to the server on a new thread;
 * onNotifUpdateWithHandler writes the reply to the local provider, and SaveHandler shows the
 * message and restores the save button.
 */
package com.valdetec.swiftapp.svcreq;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.valdetec.lib.mapper.UserLocMapper;
import com.valdetec.lib.model.RsrcPfDflt;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;
import com.valdetec.lib.model.SvcPf;
import com.valdetec.lib.model.UserLoc;
import com.valdetec.lib.util.AppConfig;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract;
import com.valdetec.lib.util.Codes.ActionType;
import com.valdetec.lib.util.Codes.BillingUnit;
import com.valdetec.lib.util.Codes.DateTimeFormat;
import com.valdetec.lib.util.Codes.RequestStatus;
import com.valdetec.lib.util.Codes.ScheduleType;
import com.valdetec.lib.util.Codes.ScreenId;
import com.valdetec.lib.util.Codes.ServiceCategory;
import com.valdetec.lib.util.Codes.SyncOperation;
import com.valdetec.lib.util.Codes.TimeUnit;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.anim.BundleBuilder;
import com.valdetec.swiftapp.anim.ContentMapper;
import com.valdetec.swiftapp.anim.LocationQueries;
import com.valdetec.swiftapp.anim.ServiceResources;
import com.valdetec.swiftapp.dialog.DayOfWeekPickerDialog;
import com.valdetec.swiftapp.dialog.FailAlertDialog;
import com.valdetec.swiftapp.dialog.MessageDialog;
import com.valdetec.swiftapp.dialog.NumberPickerDialog;
import com.valdetec.swiftapp.dialog.TimePickerDialog;
import com.valdetec.swiftapp.dialog.UserLocListDialog;
import com.valdetec.swiftapp.handlers.NotifListenerWithHandler;
import com.valdetec.swiftapp.handlers.PressStateListener;
import com.valdetec.swiftapp.handlers.UiCallback;
import com.valdetec.swiftapp.service.UserService;

import java.util.Date;
import java.util.List;

/**
 * Receives picker results through BundleActionListener and save results through
 * NotifListenerWithHandler.
 */
public class SvcPfLandscapeFragment extends Fragment implements BundleActionListener, NotifListenerWithHandler {

    /**
     * Set by every constructor call. Used as the source tag in dialog bundles and as the prefix of
     * log lines.
     */
    private static String className;

    /**
     * One Gson instance serves profile, location and secure-message JSON.
     */
    private static Gson gson = SaUtil.createGson();

    private static CryptoHelper secureMsgHelper = CryptoHelper.getInstance();
    private static UserService userService = UserService.getInstance();
    private static ContentMapper svcPfMapper = ContentMapper.getInstance();

    private static RequestStatus successStatus = RequestStatus.SUCCESS;
    private static RequestStatus failStatus = RequestStatus.FAIL;
    private static RequestStatus validStatus = RequestStatus.VALID;

    /**
     * Passed as the status argument of each secure request that SaveTask builds.
     */
    private static int activeStatusCode = RequestStatus.ACTIVE.getCode();

    private static ServiceCategory rsrcType = ServiceCategory.LANDSCAPE;
    /**
     * The landscape defaults that applyDefaults copies into the form for a new profile.
     */
    private static RsrcPfDflt rsrcDefaults = ServiceCategory.getPfDefaults(rsrcType);

    private static ServiceResources resources = ServiceResources.getInstance();

    /**
     * Holds ADD or UPD. It is static, so it is shared by every instance, and each onCreate
     * overwrites it.
     */
    private static ActionType actType;

    private ServiceHttpClient httpClient = ServiceHttpClient.getInstance();

    private Bundle args;

    private Activity activity;
    private ActionBar actionBar;
    private Drawable drawable;
    private View rootView;
    private LocationQueries validator;
    private SvcPf svcPf;
    private ContentResolver contentResolver;
    private UiCallback navListener;
    /**
     * False until the form has been filled once. onResume checks it so a return to the fragment
     * keeps the user's edits. onSecondaryAction clears it, and onSaveInstanceState and a
     * recreating onCreate set it.
     */
    private boolean initialized = false;

    private RadioButton cat1Rb0;
    private RadioButton cat1Rb1;
    private RadioButton cat1Rb2;
    private RadioButton cat1Rb3;

    private EditText dowEt;
    private EditText tmFromEt;
    private EditText tmToEt;

    private EditText rateEt;
    private TextView rateTypeTv;
    private EditText durEt;
    private TextView durTypeTv;
    private EditText rangeEt;

    private EditText locEt;
    private TextView locAddrTv;

    private CheckBox kidsOkCb;
    private CheckBox petsOkCb;
    private CheckBox certLicCb;

    private EditText descEt;
    private CheckBox statusCb;

    private FrameLayout saveBtn;
    private ProgressBar saveProgress;

    /**
     * The selected location. Its id goes into the built profile, and the whole object is saved as
     * JSON across recreation.
     */
    private UserLoc userLoc;

    /**
     * Seven '0'/'1' flags, one per weekday. In applyDefaults the first and last positions are the
     * weekend days, as in "1000001".
     */
    private String dow;

    /**
     * Blocks a second save while one is running. It is cleared on a build or validation failure,
     * on a task exception and on each result callback, except when the success path throws.
     */
    private boolean saving = false;

    public SvcPfLandscapeFragment() {
        // Writes the static name each time an instance is created, including when the system
        // recreates the fragment.
        className = getClass().getSimpleName();
    }

    /**
     * Joins the two address lines with ", " only when addr2 has text. For example, "12 Oak St" and
     * "Apt 3" give "12 Oak St, Apt 3", while a null or empty addr2 gives "12 Oak St".
     */
    private String formatAddress(UserLoc loc) {
        String result;

        String addr1 = loc.getAddr1();
        String addr2 = loc.getAddr2();

        if (addr2 != null && !addr2.isEmpty()) {
            result = addr1 + ", " + addr2;
        } else {
            result = addr1;
        }

        return result;
    }

    private String formatCityLine(UserLoc loc) {
        // Builds a line such as "Springfield, IL 62701" from city, state and zip.
        return loc.getCity() + ", " + loc.getState() + " " + loc.getZip();
    }

    /**
     * An id of -1 selects the user's billing location. Any other id queries the location view for
     * that id and takes the first mapped row. Either way the form is refreshed afterwards. A null
     * cursor leaves userLoc as it was.
     */
    private void loadLocation(long id) {
        if (id == -1L) {
            userLoc = userService.getBillingLocation();
        } else {
            String selection = "UserLocId = ?";
            String[] selArgs = {
                    Long.toString(id)
            };

            Cursor cursor = activity.getContentResolver().query(SwiftProviderContract.UserLocView.uri,
                    SwiftProviderContract.UserLocView.projection,
                    selection,
                    selArgs,
                    null);

            if (cursor != null) {
                UserLocMapper locMapper = new UserLocMapper();
                userLoc = locMapper.readUserLocList(cursor).get(0);
                cursor.close();
            }
        }

        refreshLocation();
    }

    /**
     * Opens the location list only when no dialog with this tag is already attached, so repeated
     * taps don't stack dialogs. Target_Key carries locEt's id, so the chosen location comes back
     * to the locEt case of onPrimaryAction.
     */
    private void showLocationPicker() {
        String fragKey = UserLocListDialog.class.getSimpleName();

        if (activity.getFragmentManager().findFragmentByTag(fragKey) == null) {
            Bundle dlgBundle = new Bundle();

            String title = getString(R.string.titleAvailLocations);

            dlgBundle.putString("Title_Key", title);
            dlgBundle.putString("ActSrc_Key", className);
            dlgBundle.putInt("Target_Key", locEt.getId());

            UserLocListDialog dialog = UserLocListDialog.newInstance(dlgBundle);
            dialog.show(activity.getFragmentManager(), fragKey);
        }
    }

    /**
     * Names longer than 20 characters are cut to their first 20 plus "...". A 25-character name
     * therefore shows 23 characters. The address is the two formatted lines placed into the
     * valLoc1Loc2 format string.
     */
    private void refreshLocation() {
        String loc = userLoc.getLoc();

        if (loc.length() > 20) {
            loc = loc.substring(0, 20) + "...";
        }

        locEt.setText(loc);

        String addr1 = formatAddress(userLoc);
        String addr2 = formatCityLine(userLoc);
        String addr = activity.getString(R.string.valLoc1Loc2);
        addr = String.format(addr, addr1, addr2);

        locAddrTv.setText(addr);
    }

    /**
     * Stores the bundle directly in the field rather than through setArguments. onCreate reads it
     * only on a fresh start, and a recreated instance rebuilds args from saved state.
     */
    public static SvcPfLandscapeFragment newInstance(Bundle args) {
        SvcPfLandscapeFragment frag = new SvcPfLandscapeFragment();
        frag.args = args;
        return frag;
    }

    /**
     * Maps the profile to ContentValues and inserts it through the provider's insert uri.
     */
    private Uri insertProfile(SvcPf pf) {
        ContentValues values = svcPfMapper.svcPfToValues(pf);

        return contentResolver.insert(SwiftProviderContract.SvcPf2.insUri, values);
    }

    private int updateProfile(SvcPf pf) {
        ContentValues values = svcPfMapper.svcPfToValues(pf);

        // The id is taken out of the values so the key column isn't written. It is used only in
        // the where clause below.
        values.remove("SvcPfId");

        String where = "SvcPfId = ?";

        String[] whereArgs = {
                Long.toString(pf.getPfId())
        };

        return contentResolver.update(SwiftProviderContract.SvcPf2.updUri, values, where, whereArgs);
    }


    /**
     * Category codes 0 to 3 check the matching radio button, and any other code falls back to the
     * first. An empty weekday string is replaced by "0000000" with an empty field.
     */
    private void populateForm(SvcPf pf) {
        switch (pf.getCat1()) {
            case 0:
                cat1Rb0.setChecked(true);
                break;
            case 1:
                cat1Rb1.setChecked(true);
                break;
            case 2:
                cat1Rb2.setChecked(true);
                break;
            case 3:
                cat1Rb3.setChecked(true);
                break;
            default:
                cat1Rb0.setChecked(true);
                break;
        }

        dow = pf.getDow();

        if (!dow.equals("")) {
            dowEt.setText(SaUtil.weekdayBitsToNames(dow));
        } else {
            dow = "0000000";
            dowEt.setText("");
        }

        tmFromEt.setText(pf.getTmFrm());
        tmToEt.setText(pf.getTmTo());

        // The stored rate is shown in full, so 12.75 keeps its cents.
        rateEt.setText(String.valueOf(pf.getRate()));
        String perHr = getString(R.string.lblPerHr);
        // The day code selects the per-day label. Every other rate type shows per hour.
        String label = (pf.getRateType() == TimeUnit.DAY.getCode()) ? getString(R.string.lblPerDay) : perHr;
        rateTypeTv.setText(label);

        String minDur = getString(R.string.lblMinDuration2);
        // BillingUnit.DAY selects the day label. Every other duration type shows the second
        // minimum-duration label.
        label = (pf.getDurType() == BillingUnit.DAY.getCode()) ? getString(R.string.lblMinDurationDay1) : minDur;
        durTypeTv.setText(label);

        // The duration goes through AppConfig.intFormat, unlike the rate above, which is shown
        // with String.valueOf.
        durEt.setText(AppConfig.intFormat.format(pf.getDur()));

        rangeEt.setText(String.valueOf(pf.getRngFrm()));

        kidsOkCb.setChecked((pf.getKidsOk() == 1));
        petsOkCb.setChecked((pf.getPetsOk() == 1));
        certLicCb.setChecked((pf.getCert() == 1));

        descEt.setText(pf.getDesc());
        statusCb.setChecked(pf.getStatus() == 1);
    }

    /**
     * Each picker returns the id of the view that opened it in Target_Key and its value in
     * Result_Key. The switch routes the value to that view's field.
     */
    @Override
    public void onPrimaryAction(Bundle dlgBundle) {
        int code = dlgBundle.getInt("Target_Key");

        switch (code) {
            case R.id.svcPfLandscapeFragAvailDowEt:
                dow = dlgBundle.getString("Result_Key");

                // A null or empty result clears the field text but still stores the result in dow.
                if (dow != null && !dow.equals("")) {
                    dowEt.setText(SaUtil.weekdayBitsToNames(dow));
                } else {
                    dowEt.setText("");
                }
                break;
            case R.id.svcPfLandscapeFragAvailTmFromEt:
                tmFromEt.setText(dlgBundle.getString("Result_Key"));
                break;
            case R.id.svcPfLandscapeFragAvailTmToEt:
                tmToEt.setText(dlgBundle.getString("Result_Key"));
                break;
            case R.id.svcPfLandscapeFragMinDurEt:
                durEt.setText(dlgBundle.getString("Result_Key"));
                break;
            case R.id.svcPfLandscapeFragLocRangeEt:
                rangeEt.setText(dlgBundle.getString("Result_Key"));
                break;
            case R.id.svcPfLandscapeFragLocEt:
                String content = dlgBundle.getString("Result_Key");
                // The location dialog returns the chosen location as JSON, which replaces userLoc
                // before the display is refreshed.
                userLoc = gson.fromJson(content, UserLoc.class);
                refreshLocation();
                break;
            default:
                // A target id not handled here is only logged.
                Log.i("SwiftApp", className + ".fragCbHandler(Bundle dlgBundle)--------->targetId<" + code + ">");
                break;
        }
    }


    @Override
    public void onSecondaryAction(Bundle dlgBundle) {
        // A positive Receipt_Key clears initialized, so the next onResume fills the form again
        // from the profile or the defaults.
        int receipt = dlgBundle.getInt("Receipt_Key");

        if (receipt > 0) {
            initialized = false;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fields are set only when the context is an Activity; otherwise they stay unset.
        if (context instanceof Activity) {
            this.activity = (Activity) context;
            this.actionBar = activity.getActionBar();
            this.contentResolver = activity.getContentResolver();
            this.validator = new LocationQueries(activity);
            this.drawable = activity.getDrawable(R.drawable.sa_border_std_btn_down);

            try {
                // The host activity must implement UiCallback for navigation. Otherwise attach
                // fails with a ClassCastException naming the activity.
                navListener = (UiCallback) activity;
            } catch (ClassCastException cce) {
                Log.i("SwiftApp", className + ".onAttach(Activity activity)--->CCX<" + cce.getMessage() + ">");
                throw new ClassCastException(activity.toString() + " missing implementation!");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a fresh start the action type comes from the factory arguments. On recreation,
        // initialized is set so onResume won't overwrite restored views, and args is rebuilt
        // holding only the content. dow and the location are then restored from the saved keys.
        if (savedInstanceState == null) {
            actType = ActionType.fromCode(args.getInt("ActType_Key"));
        } else {
            initialized = true;
            args = new Bundle();
            args.putString("Content_Key", savedInstanceState.getString("Content_Key"));
            actType = ActionType.fromCode(savedInstanceState.getInt("ActType_Key"));
            dow = savedInstanceState.getString("Dow_Key");
            userLoc = gson.fromJson(savedInstanceState.getString("Loc_Key"), UserLoc.class);
        }

        // For an update, the profile under edit is decoded from Content_Key in both branches.
        if (actType == ActionType.UPD) {
            svcPf = gson.fromJson(args.getString("Content_Key"), SvcPf.class);
        }

        validator = new LocationQueries(activity);
    }

    /**
     * Replaces the action bar title with a custom view whose text depends on the action type.
     * Releasing a touch on the title opens help, and the home item goes to the main screen. The
     * menu is cleared before inflation so earlier items don't remain.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setIcon(resources.getIcon(rsrcType));

        LayoutInflater li = activity.getLayoutInflater();
        View mnContainer = li.inflate(R.layout.action_bar, null);
        TextView titleTv = mnContainer.findViewById(R.id.actionBarTitleTv);

        if (actType == ActionType.ADD) {
            titleTv.setText("New " + ServiceCategory.nameFromCode(rsrcType.getCode()) + " Profile");
        } else if (actType == ActionType.UPD) {
            titleTv.setText("Update " + ServiceCategory.nameFromCode(rsrcType.getCode()) + " Profile");
        }

        // Uses the pressed drawable loaded in onAttach. The navigation runs on release, not on
        // press.
        PressStateListener psl = new PressStateListener(null, drawable, new PressStateListener.ReleaseCallback() {
            @Override
            public void onRelease() {
                navListener.onNavigate(ScreenId.HELP_SUPPORT, new Bundle());
            }
        });

        titleTv.setOnTouchListener(psl);

        actionBar.setCustomView(mnContainer);

        menu.clear();

        inflater.inflate(R.menu.sa_all_ab_mn, menu);

        MenuItem homeItem = menu.findItem(R.id.abMnHomeItem);

        homeItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navListener.onNavigate(ScreenId.SA_MAIN, new Bundle());
            }
        });

        homeItem.setVisible(true);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Inflates the layout, binds every form view, labels the category radios and attaches each
     * picker and the save button. The local drawable shadows the field, so the save button shows a
     * different pressed drawable than the title.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.svc_pf_landscape_frag, container, false);

        Drawable drawable = activity.getDrawable(R.drawable.sa_border_std_btn_down_dr);

        cat1Rb0 = rootView.findViewById(R.id.svcPfLandscapeFragCat1V0Rb);
        cat1Rb1 = rootView.findViewById(R.id.svcPfLandscapeFragCat1V1Rb);
        cat1Rb2 = rootView.findViewById(R.id.svcPfLandscapeFragCat1V2Rb);
        cat1Rb3 = rootView.findViewById(R.id.svcPfLandscapeFragCat1V3Rb);

        // Indices 0 to 3 are read, so the category list must hold at least four names.
        String[] catNames = resources.getCategories(rsrcType);

        cat1Rb0.setText(catNames[0]);
        cat1Rb1.setText(catNames[1]);
        cat1Rb2.setText(catNames[2]);
        cat1Rb3.setText(catNames[3]);

        dowEt = rootView.findViewById(R.id.svcPfLandscapeFragAvailDowEt);
        tmFromEt = rootView.findViewById(R.id.svcPfLandscapeFragAvailTmFromEt);
        tmToEt = rootView.findViewById(R.id.svcPfLandscapeFragAvailTmToEt);

        rateEt = rootView.findViewById(R.id.svcPfLandscapeFragMinRateEt);
        rateTypeTv = rootView.findViewById(R.id.svcPfLandscapeFragRateTypeTv);
        durEt = rootView.findViewById(R.id.svcPfLandscapeFragMinDurEt);
        durTypeTv = rootView.findViewById(R.id.svcPfLandscapeFragDurTypeTv);
        rangeEt = rootView.findViewById(R.id.svcPfLandscapeFragLocRangeEt);

        locEt = rootView.findViewById(R.id.svcPfLandscapeFragLocEt);

        locEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLocationPicker();
            }
        });

        locAddrTv = rootView.findViewById(R.id.svcPfLandscapeFragLocAddrTv);

        kidsOkCb = rootView.findViewById(R.id.svcPfLandscapeFragKidsOkCb);
        petsOkCb = rootView.findViewById(R.id.svcPfLandscapeFragPetsOkCb);
        certLicCb = rootView.findViewById(R.id.svcPfLandscapeFragCertLicCb);

        descEt = rootView.findViewById(R.id.svcPfLandscapeFragDescEt);
        statusCb = rootView.findViewById(R.id.svcPfLandscapeFragStatusCb);

        saveProgress = rootView.findViewById(R.id.svcPfLandscapeFragSavePgr);
        saveBtn = rootView.findViewById(R.id.svcPfLandscapeFragSaveBtnFl);

        PressStateListener psl = new PressStateListener(null, drawable, new PressStateListener.ReleaseCallback() {
            @Override
            public void onRelease() {
                save();
            }
        });

        saveBtn.setOnTouchListener(psl);

        // pickers
        dowEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current weekday flags are passed in, so the dialog opens with them selected.
                Bundle dlgBundle = BundleBuilder.buildSelectionBundle(dow, className, dowEt.getId());
                DayOfWeekPickerDialog dialog = DayOfWeekPickerDialog.newInstance(dlgBundle);
                dialog.show(activity.getFragmentManager(), "Cfm");
            }
        });

        tmFromEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = getString(R.string.titleAvailableFromTime);
                String timeStr = tmFromEt.getText().toString();

                // The field's current text and the time format seed the picker, and the field id
                // routes the result back to it.
                Bundle dlgBundle = BundleBuilder.buildTimeInputBundle(title, timeStr, DateTimeFormat.TM_FMT,
                        className, tmFromEt.getId());

                TimePickerDialog tpd = TimePickerDialog.newInstance(dlgBundle);
                tpd.show(activity.getFragmentManager(), "Cfm");
            }
        });
        tmToEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = getString(R.string.titleAvailableToTime);
                String timeStr = tmToEt.getText().toString();

                Bundle dlgBundle = BundleBuilder.buildTimeInputBundle(title, timeStr, DateTimeFormat.TM_FMT,
                        className, tmToEt.getId());

                TimePickerDialog tpd = TimePickerDialog.newInstance(dlgBundle);
                tpd.show(activity.getFragmentManager(), "Cfm");
            }
        });

        durEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHoursPicker();
            }
        });

        rangeEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = getString(R.string.titleNumberOfMiles);
                // The current text is parsed as an int, so an empty or non-numeric range field
                // throws here. The picker offers 1 to 50.
                int cur = Integer.parseInt(rangeEt.getText().toString());

                Bundle dlgBundle = BundleBuilder.buildIntInputBundle(title, 1, 50,
                        cur, className, rangeEt.getId());

                NumberPickerDialog dialog = NumberPickerDialog.newInstance(dlgBundle);
                dialog.show(activity.getFragmentManager(), "Cfm");
            }
        });

        // Without this call onCreateOptionsMenu is not invoked for this fragment.
        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Offers 1 to 24 starting from the current duration. Text that Integer.parseInt can't read
     * makes it throw before the dialog opens.
     */
    private void showHoursPicker() {
        String title = getString(R.string.titleNumberofHours);
        int cur = Integer.parseInt(durEt.getText().toString());

        Bundle dlgBundle = BundleBuilder.buildIntInputBundle(title, 1, 24, cur,
                className, durEt.getId());

        NumberPickerDialog dialog = NumberPickerDialog.newInstance(dlgBundle);
        dialog.show(activity.getFragmentManager(), "Cfm");
    }

    /**
     * The final weekday flags come from the if/else chain: WEEKDAY gives "0111110", WEEKEND gives
     * "1000001", and every other type, DAILY included, gives "1111111". A new profile starts with
     * kids and pets allowed, no certification, active status and the first category.
     */
    private void applyDefaults() {
        dow = "0000000";
        dowEt.setText("");

        ScheduleType scheduleType = rsrcDefaults.getAvailType();

        if (scheduleType == ScheduleType.DAILY) {
            dow = "1111111";
        }

        if (scheduleType == ScheduleType.WEEKDAY) {
            dow = "0111110";
        } else if (scheduleType == ScheduleType.WEEKEND) {
            dow = "1000001";
        } else {
            dow = "1111111";
        }

        dowEt.setText(SaUtil.weekdayBitsToNames(dow));
        tmFromEt.setText(rsrcDefaults.getTmFrm());
        tmToEt.setText(rsrcDefaults.getTmTo());

        // The default rate goes through intFormat, while duration and range use String.valueOf.
        rateEt.setText(AppConfig.intFormat.format(rsrcDefaults.getRate()));
        durEt.setText(String.valueOf(rsrcDefaults.getDur()));
        rangeEt.setText(String.valueOf(rsrcDefaults.getRange()));

        kidsOkCb.setChecked(true);
        petsOkCb.setChecked(true);
        certLicCb.setChecked(false);

        descEt.setText("");
        statusCb.setChecked(true);

        cat1Rb0.setChecked(true);
    }

    /**
     * Reads the form into a new SvcPf. A new profile gets id -1 and an update keeps the stored id.
     * The parse calls throw NumberFormatException on empty or malformed text, and save catches it
     * as a RuntimeException.
     */
    private SvcPf buildProfile() {
        SvcPf profile = new SvcPf();

        if (actType == ActionType.ADD) {
            profile.setPfId(-1L);
        } else {
            profile.setPfId(svcPf.getPfId());
        }

        profile.setUserId(userService.getUserId());
        profile.setRsrcType(rsrcType.getCode());

        int cat1Code = 0;
        // Each later check overrides the earlier ones, so the highest checked index wins, and no
        // checked button gives 0.
        cat1Code = (this.cat1Rb0.isChecked()) ? 0 : cat1Code;
        cat1Code = (this.cat1Rb1.isChecked()) ? 1 : cat1Code;
        cat1Code = (this.cat1Rb2.isChecked()) ? 2 : cat1Code;
        cat1Code = (this.cat1Rb3.isChecked()) ? 3 : cat1Code;

        profile.setCat1(cat1Code);
        profile.setCat2(0);

        profile.setDow(dow);
        profile.setTmFrm(tmFromEt.getText().toString());
        profile.setTmTo(tmToEt.getText().toString());

        profile.setRate(Double.parseDouble(rateEt.getText().toString()));
        // A new profile sends rate and duration types as 0; an update keeps the stored units.
        profile.setRateType(actType == ActionType.ADD ? 0 : svcPf.getRateType());
        profile.setDur(Double.parseDouble(durEt.getText().toString()));
        profile.setDurType(actType == ActionType.ADD ? 0 : svcPf.getDurType());
        profile.setRngFrm(Integer.parseInt(rangeEt.getText().toString()));
        // Requires a selected location. A null userLoc throws here and is caught by save.
        profile.setLocId(userLoc.getLocId());

        profile.setKidsOk((kidsOkCb.isChecked()) ? 1 : 0);
        profile.setPetsOk((petsOkCb.isChecked()) ? 1 : 0);
        profile.setCert((certLicCb.isChecked()) ? 1 : 0);

        profile.setDesc(descEt.getText().toString().trim());
        profile.setStatus((statusCb.isChecked()) ? 1 : 0);

        // Stamps the current time as the modification date.
        profile.setModDt(new Date());

        return profile;
    }

    /**
     * The saving flag is set before building, so a second tap during a save does nothing. A build
     * failure or a validation message resets the flag and shows a failure dialog. Only a valid
     * profile starts the background save.
     */
    public void save() {
        if (!saving) {
            saving = true;

            SvcPf profile;
            try {
                profile = buildProfile();
            } catch (RuntimeException rnx) {
                saving = false;
                FailAlertDialog.newInstance(getString(R.string.titleFailedValidation),
                        getString(actType == ActionType.ADD ? R.string.msgServiceProfileAddFail : R.string.msgServiceProfileUpdFail))
                        .show(activity.getFragmentManager(), FailAlertDialog.class.getSimpleName());
                return;
            }

            // validateProfile returns an empty string when the profile passes and an error message
            // otherwise.
            String error = validator.validateProfile(profile, actType);

            if (error.equals("")) {
                // The button stays disabled and the progress visible until SaveHandler handles the
                // result message.
                saveBtn.setEnabled(false);
                saveProgress.setVisibility(View.VISIBLE);

                // hide soft keyboard
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

                // Handler's default constructor binds to the looper of the creating thread, which
                // is the thread running save. That thread handles the result messages.
                Handler handler = new SvcPfLandscapeFragment.SaveHandler(activity, saveBtn, saveProgress);
                // The network work runs on a new thread. onNotifUpdateWithHandler is then called
                // from that same thread, not from the UI thread.
                new Thread(new SaveTask(profile, actType, this, handler)).start();
            } else {
                saving = false;

                String title = getString(R.string.titleFailedValidation);
                FailAlertDialog alertDialog = FailAlertDialog.newInstance(title, error);
                alertDialog.show(activity.getFragmentManager(), FailAlertDialog.class.getSimpleName());
            }
        }
    }

    /**
     * The first resume fills the form. An update shows the stored profile and loads its location,
     * while a new profile gets the defaults and the default location. Any set location is then
     * shown again, which covers a location restored after recreation.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!initialized) {
            initialized = true;

            if (actType == ActionType.UPD) {
                populateForm(this.svcPf);
                loadLocation(svcPf.getLocId());
            } else {
                applyDefaults();
                loadDefaultLocation();
            }
        }

        if (userLoc != null) {
            refreshLocation();
        }
    }

    /**
     * Marks the form as filled and stores dow, content, action type and the location JSON.
     * ActSrc_Key and SvcType_Key are also copied, but onCreate reads back only content, action
     * type, dow and location.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        initialized = true;

        outState.putString("Dow_Key", dow);
        outState.putString("Content_Key", args.getString("Content_Key"));
        outState.putInt("ActType_Key", actType.getCode());
        outState.putInt("ActSrc_Key", args.getInt("ActSrc_Key"));
        outState.putInt("SvcType_Key", args.getInt("SvcType_Key"));
        outState.putString("Loc_Key", gson.toJson(userLoc));
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * On success, the server's reply is decoded as a SvcPf and inserted or updated locally
     * according to syncOp. The message is then posted, saving is cleared and the back stack is
     * popped. On failure, saving is cleared, the message is posted and a MessageDialog opens with
     * ActionType.ADD for either operation.
     */
    @Override
    public void onNotifUpdateWithHandler(Handler handler, SyncOperation syncOp,
                                         String key, String content, RequestStatus status, String extra) {

        if (status == RequestStatus.SUCCESS) {
            try {
                SvcPf profile = gson.fromJson(content, SvcPf.class);

                switch (syncOp) {
                    case SVC_PF_ADD:
                        insertProfile(profile);
                        break;
                    case SVC_PF_UPD:
                        updateProfile(profile);
                        break;
                    default:
                        break;
                }

                // show message
                sendResult(handler, extra);

                saving = false;

                activity.getFragmentManager().popBackStack();
            } catch (RuntimeException rnx) {
                // A runtime exception on the success path is only logged. saving stays set and no
                // message reaches SaveHandler.
                Log.i("SwiftApp", className + ".run()--->RNX<" + rnx.getMessage() + ">");
            }
        } else {
            saving = false;
            sendResult(handler, extra);

            MessageDialog dialog = MessageDialog.newInstance(ActionType.ADD, extra);
            dialog.show(activity.getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    // Passes a save result message to the result handler.
    private static void sendResult(Handler handler, String extra) {
        // Message.obtain sets the handler as target and sendToTarget queues the message, so
        // handleMessage runs on that handler's looper.
        Message msg = Message.obtain(handler);
        Bundle data = new Bundle();
        data.putString("Desc_Key", extra);
        msg.setData(data);
        msg.sendToTarget();
    }

    /**
     * Static, so it holds the activity and the two views it touches rather than the fragment. It
     * shows Desc_Key as a long toast, hides the progress and re-enables the button.
     */
    private static class SaveHandler extends Handler {
        private Activity act;
        private FrameLayout saveButton;
        private ProgressBar saveProgress;

        SaveHandler(Activity act, FrameLayout saveButton, ProgressBar saveProgress) {
            this.act = act;
            this.saveButton = saveButton;
            this.saveProgress = saveProgress;
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            Toast.makeText(act, data.getString("Desc_Key"), Toast.LENGTH_LONG).show();
            saveProgress.setVisibility(View.GONE);
            saveButton.setEnabled(true);
        }
    }

    /**
     * Inner class, so it reads the fragment's activity, httpClient and saving. For both actions it
     * serializes the profile, wraps it in a secure request with the server public key and posts it
     * to the matching endpoint. A VALID response is decrypted with the private key and reported as
     * success. A null response or any other status is reported as failure, with the fail message
     * as content.
     */
    private class SaveTask implements Runnable {

        private SvcPf profile;
        private ActionType type;
        private NotifListenerWithHandler listener;
        private Handler handler;

        SaveTask(SvcPf profile, ActionType type, NotifListenerWithHandler listener, Handler handler) {
            this.profile = profile;
            this.type = type;
            this.listener = listener;
            this.handler = handler;
        }

        @Override
        public void run() {
            try {
                SecMsgReq req;
                SecMsgResp resp;
                String json;
                String content;

                switch (type) {
                    case ADD:
                        json = gson.toJson(profile);

                        req = secureMsgHelper.buildRequest(0, userService.getServerPublicKey(),
                                json, activeStatusCode);

                        json = gson.toJson(req);
                        json = httpClient.postJson(Endpoints.SVC_PF_ADD, json);
                        resp = gson.fromJson(json, SecMsgResp.class);

                        // Both a null parsed response and a non-VALID status take the failure
                        // branch.
                        if (resp != null && RequestStatus.fromCode(resp.getStatus()) == validStatus) {
                            content = secureMsgHelper.decryptResponse(userService.getPrivateKey(), resp);
                            listener.onNotifUpdateWithHandler(handler, SyncOperation.SVC_PF_ADD, "SvcPf",
                                    content, successStatus, activity.getString(R.string.msgServiceProfileAddSuccess));
                        } else {
                            listener.onNotifUpdateWithHandler(handler, SyncOperation.SVC_PF_ADD, "SvcPf",
                                    activity.getString(R.string.msgServiceProfileAddFail), failStatus,
                                    activity.getString(R.string.msgServiceProfileAddFail));
                        }
                        break;

                    case UPD:
                        json = gson.toJson(profile);
                        req = secureMsgHelper.buildRequest(0, userService.getServerPublicKey(),
                                json, activeStatusCode);

                        json = gson.toJson(req);
                        json = httpClient.postJson(Endpoints.SVC_PF_UPD, json);
                        resp = gson.fromJson(json, SecMsgResp.class);

                        if (resp != null && RequestStatus.fromCode(resp.getStatus()) == validStatus) {
                            content = secureMsgHelper.decryptResponse(userService.getPrivateKey(), resp);
                            listener.onNotifUpdateWithHandler(handler, SyncOperation.SVC_PF_UPD, "SvcPf",
                                    content, successStatus, activity.getString(R.string.msgServiceProfileUpdSuccess));
                        } else {
                            listener.onNotifUpdateWithHandler(handler, SyncOperation.SVC_PF_UPD, "SvcPf",
                                    activity.getString(R.string.msgServiceProfileUpdFail), failStatus,
                                    activity.getString(R.string.msgServiceProfileUpdFail));
                        }
                        break;
                    default:
                        break;
                }
            } catch (RuntimeException rnx) {
                // Any runtime exception in the request clears saving and sends the matching fail
                // message, so SaveHandler still restores the button.
                Log.i("SwiftApp", className + ".run()--->RNX<" + rnx.getMessage() + ">");
                saving = false;
                sendResult(handler, activity.getString(type == ActionType.ADD
                        ? R.string.msgServiceProfileAddFail : R.string.msgServiceProfileUpdFail));
            }
        }

    }

    /**
     * Starts from the billing location, then queries active locations ordered by default flag,
     * status and newest modification date. The first row replaces the billing location only when
     * it is flagged default, so with no default the billing location stays. The form is refreshed
     * either way.
     */
    private void loadDefaultLocation() {
        userLoc = userService.getBillingLocation();

        String selection = "Status = ?";

        String[] selArgs = {
                Integer.toString(RequestStatus.ACTIVE.getCode()),
        };

        String order = "IsDflt DESC,Status DESC, dateTime(ModDt) DESC";

        Cursor cursor = activity.getContentResolver().query(SwiftProviderContract.UserLocView.uri,
                SwiftProviderContract.UserLocView.projection,
                selection,
                selArgs,
                order);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                UserLocMapper locMapper = new UserLocMapper();
                List<UserLoc> list = locMapper.readUserLocList(cursor);

                // Only the first row is checked, because the ordering puts any default location
                // first.
                if (list.get(0).getIsDflt() > 0) {
                    userLoc = list.get(0);
                }
            }

            cursor.close();
        }

        refreshLocation();
    }
}
