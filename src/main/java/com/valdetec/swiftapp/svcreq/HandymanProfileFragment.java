/*
 * Edits one handyman service profile: a new one starts from category defaults, and an update
 * starts from a profile passed as JSON under Content_Key. Taps on fields open picker dialogs, and
 * their results return through onPrimaryAction, keyed by the view id of the field that opened
 * them. To save, the form is built into an SvcPf and validated, then posted on a worker thread by
 * SaveRunnable. The reply reaches onNotifUpdateWithHandler, which writes the profile into the
 * local content provider and posts a message to ResultHandler so it can reset the save button. The
 * saving flag blocks a second save until that round trip ends, and the restored flag decides
 * whether onResume fills the form.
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
import com.valdetec.lib.util.AppConfig;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.lib.util.Codes.ActionType;
import com.valdetec.lib.util.Codes.BillingUnit;
import com.valdetec.lib.util.Codes.DateTimeFormat;
import com.valdetec.lib.util.Codes.RequestStatus;
import com.valdetec.lib.util.Codes.ScheduleType;
import com.valdetec.lib.util.Codes.ScreenId;
import com.valdetec.lib.util.Codes.ServiceCategory;
import com.valdetec.lib.util.Codes.SyncOperation;
import com.valdetec.lib.util.Codes.TimeUnit;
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
import com.valdetec.swiftapp.handlers.NotifListenerWithHandler;
import com.valdetec.swiftapp.handlers.PressStateListener;
import com.valdetec.swiftapp.handlers.UiCallback;
import com.valdetec.swiftapp.service.UserService;
import com.valdetec.swiftapp.anim.BundleBuilder;
import com.valdetec.swiftapp.anim.ContentMapper;
import com.valdetec.swiftapp.anim.LocationQueries;
import com.valdetec.swiftapp.anim.ServiceResources;

import java.util.Date;
import java.util.List;

/**
 * onPrimaryAction and onSecondaryAction receive dialog results, and onNotifUpdateWithHandler
 * receives the outcome that SaveRunnable reports for a save.
 */
public class HandymanProfileFragment extends Fragment
                                  implements BundleActionListener,
                                             NotifListenerWithHandler {
    /**
     * These helpers and status values are static, so every instance shares them, and SaveRunnable
     * reads them from its worker thread as well as the UI thread.
     */
    private static Gson gson = SaUtil.createGson();
    private static CryptoHelper secMsgHelper = CryptoHelper.getInstance();
    private static UserService userSession = UserService.getInstance();
    private static ContentMapper profileMapper = ContentMapper.getInstance();
    private static RequestStatus statusSuccess = RequestStatus.SUCCESS;
    private static RequestStatus statusFail = RequestStatus.FAIL;
    private static RequestStatus statusValid = RequestStatus.VALID;
    private static int activeStatusCode = RequestStatus.ACTIVE.getCode();

    private static final ServiceCategory rsrcType = ServiceCategory.HANDYMAN;
    private static ServiceResources serviceResources = ServiceResources.getInstance();
    private Bundle args;

    private Activity activity;
    private View rootView;
    private ActionBar actionBar;
    private ContentResolver resolver;
    private LocationQueries validator;
    private UiCallback navHost;
    private ServiceHttpClient netClient = ServiceHttpClient.getInstance();
    /**
     * Static, so all instances share it. onCreate sets it from ActType_Key in the arguments or the
     * saved state, and the menu title, buildProfile, save and SaveRunnable's constructor read it.
     */
    private static ActionType actType;
    /**
     * Set by the constructor to the class's simple name. It is passed to every dialog as the
     * source tag and prefixes the log lines.
     */
    private static String tagName;
    /**
     * Kept apart from dowEt, which shows only day names. This raw code seeds the day picker, is
     * stored into Dow by buildProfile and survives recreation under Dow_Key.
     */
    private String dowCode;
    /**
     * Holds the handyman defaults that fillDefaults uses for a new profile: schedule type, times,
     * rate, duration and range.
     */
    private static RsrcPfDflt rsrcDefault = ServiceCategory.getPfDefaults(rsrcType);

    /**
     * Set only in update mode, from Content_Key. It supplies the profile id and the rate and
     * duration types that buildProfile carries over.
     */
    private SvcPf editPf;
    /**
     * Its location id becomes LocId on save. It comes from the billing location, a provider query,
     * the location picker's JSON or the saved Loc_Key.
     */
    private UserLoc selectedLoc;

    private RadioButton cat0Rb; // Cat1: 0
    private RadioButton cat1Rb; // Cat1: 1
    private RadioButton cat2Rb; // Cat1: 2
    private RadioButton cat3Rb; // Cat1: 3
    private EditText dowEt; //SvcPf::Dow
    private EditText tmFromEt; //SvcPf:TmFrm
    private EditText tmToEt; //SvcPf::TmTo
    private EditText minRateEt; //SvcPf::Rate
    private TextView rateTypeTv; // SvcPf::RateType
    private EditText minDurEt; //SvcPf::Dur
    private TextView durTypeTv; // SvcPf::DurType
    private EditText rangeEt; //SvcPf::RngFrm
    private TextView locAddressView;
    private EditText locEt;   // SvcPf::LocId
    private CheckBox kidsOkCb;//SvcPf::KidsOk
    private CheckBox petsOkCb; //SvcPf::PetsOk
    private CheckBox certLicCb; //SvcPf::Cert
    private EditText descEt; //SvcPf::Desc
    private CheckBox statusCb; //SvcPf::Status

    private ProgressBar savePgr;
    private FrameLayout saveBtnFl;
    /**
     * Pressed-state drawable for the action bar title, loaded in onAttach.
     */
    private Drawable btnDrawable;
    // FLAGS
    private boolean restored = false; // Persistence
    /**
     * True from the start of save until a result is reported, a build fails or validation fails;
     * save does nothing while it is set.
     */
    private boolean saving = false;

    /**
     * Assigns the static tagName, so any instance created sets it to "HandymanProfileFragment".
     */
    public HandymanProfileFragment() {
        HandymanProfileFragment.tagName = this.getClass().getSimpleName();
    }

    /**
     * Joins the two address lines with a comma, for example "12 Oak St" and "Apt 4" give "12 Oak
     * St, Apt 4". A null or empty second line leaves the first line alone.
     */
    private String formatAddress(UserLoc loc) {
        String addr = loc.getAddr1();
        String addr1 = loc.getAddr2();
        if (addr1 != null && !addr1.isEmpty()) {
            addr += ", " + addr1;
        }

        return addr;
    }

    /**
     * An id of -1 selects the session's billing location without a query. Any other id is looked
     * up in the UserLocView provider, and the first mapped row is taken. In both cases the result
     * is then shown by showLocation.
     */
    private void loadLocation(long Id) {
        if (Id == -1L) {
            this.selectedLoc = userSession.getBillingLocation();
        } else {
            ContentResolver resolver = activity.getContentResolver();
            String selection = "UserLocId = ?";
            String[] selectionArgs = new String[1];
            selectionArgs[0] = Long.toString(Id);
            Cursor cur = resolver.query(SwiftProviderContract.UserLocView.uri,
                    SwiftProviderContract.UserLocView.projection,
                    selection,
                    selectionArgs,
                    null);
            // A null cursor leaves selectedLoc unchanged, and showLocation still runs with
            // whatever value it already had.
            if (cur != null) {
                List<UserLoc> items = new UserLocMapper().readUserLocList(cur);
                this.selectedLoc = items.get(0);
                cur.close();
            }
        }

        showLocation();
    }

    /**
     * Copies a stored profile into the form. A Cat1 of 0 to 3 checks the matching radio button,
     * and any other value falls back to the first one.
     */
    private void populateForm(SvcPf pf) {
        int row = pf.getCat1();
        switch (row) {
            case 0:
                this.cat0Rb.setChecked(true);
                break;
            case 1:
                this.cat1Rb.setChecked(true);
                break;
            case 2:
                this.cat2Rb.setChecked(true);
                break;
            case 3:
                this.cat3Rb.setChecked(true);
                break;
            default:
                this.cat0Rb.setChecked(true);
        }

        this.dowCode = pf.getDow();
        // An empty Dow means no days are chosen. The field stays blank, and the code becomes
        // "0000000", so the day picker still gets a seven-character code.
        if (!this.dowCode.equals("")) {
            this.dowEt.setText(SaUtil.weekdayBitsToNames(this.dowCode));
        } else {
            this.dowCode = "0000000";
            this.dowEt.setText("");
        }
        this.tmFromEt.setText(pf.getTmFrm());
        this.tmToEt.setText(pf.getTmTo());
        // The stored rate is shown in full, so a rate of 25.75 keeps its cents.
        this.minRateEt.setText(String.valueOf(pf.getRate()));
        // Shows the per-day label only when RateType equals TimeUnit.DAY's code; any other value
        // shows per hour.
        String timeRateUnit = this.getString(R.string.lblPerHr);
        if (pf.getRateType() == TimeUnit.DAY.getCode()) {
            timeRateUnit = getString(R.string.lblPerDay);
        }
        this.rateTypeTv.setText(timeRateUnit);
        // Likewise, only DurType equal to BillingUnit.DAY's code switches the duration label to
        // days.
        String billingUnit = this.getString(R.string.lblMinDuration2);
        if (pf.getDurType() == BillingUnit.DAY.getCode()) {
            billingUnit = this.getString(R.string.lblMinDurationDay1);
        }
        this.durTypeTv.setText(billingUnit);
        this.minDurEt.setText(AppConfig.intFormat.format(pf.getDur()));
        this.rangeEt.setText(String.valueOf(pf.getRngFrm()));
        // Only a stored value of 1 checks these boxes; 0 or any other number leaves them
        // unchecked.
        this.kidsOkCb.setChecked(pf.getKidsOk() == 1);
        this.petsOkCb.setChecked(pf.getPetsOk() == 1);
        this.certLicCb.setChecked(pf.getCert() == 1);
        this.descEt.setText(pf.getDesc());
        this.statusCb.setChecked(pf.getStatus() == 1);
    }

    /**
     * Maps the profile to ContentValues and inserts it through the provider's insert URI,
     * returning the URI the provider gives back.
     */
    private Uri insertProfile(SvcPf item) {
        ContentValues values = profileMapper.svcPfToValues(item);
        return resolver.insert(SwiftProviderContract.SvcPf2.insUri, values);
    }

    /**
     * Builds "city, state zip", for example "Springfield", "IL" and "62701" give "Springfield, IL
     * 62701".
     */
    private String formatCityLine(UserLoc loc) {
        String cityLine = loc.getCity() + ", ";
        cityLine += loc.getState() + " ";
        cityLine += loc.getZip();

        return cityLine;
    }

    /**
     * Returns the count of rows the provider reports as updated for this profile id.
     */
    private int updateProfile(SvcPf item) {
        ContentValues values = profileMapper.svcPfToValues(item);
        // The id column is dropped from the values so the key is not rewritten; the selection
        // argument alone picks the row.
        values.remove("SvcPfId");
        String selection = "SvcPfId = ?";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = Long.toString(item.getPfId());
        return resolver.update(SwiftProviderContract.SvcPf2.updUri, values, selection, selectionArgs);
    }

    /**
     * The bundle is kept in a field rather than passed to setArguments. An instance the system
     * recreates through the no-arg constructor therefore starts with args null, which is why
     * onCreate rebuilds args from the saved state.
     */
    public static HandymanProfileFragment newInstance(Bundle bundle) {
        HandymanProfileFragment fragment = new HandymanProfileFragment();
        fragment.args = bundle;

        return fragment;
    }

    /**
     * Looks up the dialog by its class-name tag first, so a second tap while the picker is open
     * does not stack another one. Target_Key carries locEt's id, so the picked location comes back
     * to the location case of onPrimaryAction.
     */
    private void showLocationPicker() {
        String tag = UserLocListDialog.class.getSimpleName();
        FragmentManager fragMgr = activity.getFragmentManager();
        Fragment alert = fragMgr.findFragmentByTag(tag);
        if (alert == null) {
            String title = getString(R.string.titleAvailLocations);
            Bundle bundle = new Bundle();
            bundle.putString("Title_Key", title);
            bundle.putString("ActSrc_Key", tagName);
            bundle.putInt("Target_Key", this.locEt.getId());
            UserLocListDialog.newInstance(bundle).show(activity.getFragmentManager(), tag);
        }
    }

    /**
     * Needs selectedLoc to be set. A name longer than 20 characters is cut to its first 20 plus
     * "...", so a 25-character name shows as 23 characters.
     */
    private void showLocation() {
        String loc1 = selectedLoc.getLoc();
        if (loc1.length() > 20) {
            loc1 = loc1.substring(0, 20) + "...";
        }
        this.locEt.setText(loc1);

        String line1 = formatAddress(selectedLoc);
        String line2 = formatCityLine(selectedLoc);
        String address = String.format(
                activity.getString(R.string.valLoc1Loc2),
                line1,
                line2);
        this.locAddressView.setText(address);
    }

    /**
     * Starts from the billing location, then asks for active locations ordered by default flag,
     * status and newest modification time.
     */
    private void loadDefaultLocation() {
        this.selectedLoc = userSession.getBillingLocation();
        ContentResolver resolver = this.activity.getContentResolver();
        String selection = "Status = ?";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = Integer.toString(RequestStatus.ACTIVE.getCode());
        String sortOrder = "IsDflt DESC,Status DESC, dateTime(ModDt) DESC";
        Cursor cur = resolver.query(
                SwiftProviderContract.UserLocView.uri,
                SwiftProviderContract.UserLocView.projection,
                selection,
                selectionArgs,
                sortOrder);
        if (cur != null) {
            if (cur.getCount() > 0) {
                UserLocMapper mapper = new UserLocMapper();
                List<UserLoc> items = mapper.readUserLocList(cur);
                // Only a first row flagged as default replaces the billing location; with no rows,
                // or no default, the billing location stays.
                if (items.get(0).getIsDflt() > 0) {
                    this.selectedLoc = items.get(0);
                }
            }
            cur.close();
        }
        this.showLocation();
    }

    /**
     * Offers whole hours from 1 to 24, starting at the current field value. That text must parse
     * as an integer, or Integer.parseInt throws NumberFormatException before the dialog opens.
     */
    private void showHoursPicker() {
        String title = this.getString(R.string.titleNumberofHours);
        String value = this.minDurEt.getText().toString();
        Bundle args = BundleBuilder.buildIntInputBundle(
                title,
                1,
                24,
                Integer.parseInt(value),
                tagName,
                this.minDurEt.getId());
        // The chosen number returns through onPrimaryAction under minDurEt's id and is written
        // back into the field.
        NumberPickerDialog.newInstance(args).show(this.activity.getFragmentManager(), "Cfm");
    }

    /**
     * Fills the form for a new profile from rsrcDefault, with all three checkboxes except the
     * certificate one checked and the first category selected.
     */
    private void fillDefaults() {
        this.dowCode = "0000000";
        this.dowEt.setText("");
        // After both checks, WEEKDAY gives "0111110", WEEKEND gives "1000001", and every other
        // type, DAILY included, gives "1111111".
        ScheduleType type = rsrcDefault.getAvailType();
        if (type == ScheduleType.DAILY) {
            this.dowCode = "1111111";
        }
        if (type == ScheduleType.WEEKDAY) {
            this.dowCode = "0111110";
        } else if (type == ScheduleType.WEEKEND) {
            this.dowCode = "1000001";
        } else {
            this.dowCode = "1111111";
        }
        String schedule = SaUtil.weekdayBitsToNames(this.dowCode);
        this.dowEt.setText(schedule);

        this.tmFromEt.setText(rsrcDefault.getTmFrm());
        this.tmToEt.setText(rsrcDefault.getTmTo());
        this.minRateEt.setText(AppConfig.intFormat.format(rsrcDefault.getRate()));
        this.minDurEt.setText(String.valueOf(rsrcDefault.getDur()));
        this.rangeEt.setText(String.valueOf(rsrcDefault.getRange()));
        this.kidsOkCb.setChecked(true);
        this.petsOkCb.setChecked(true);
        this.certLicCb.setChecked(false);
        this.descEt.setText("");
        this.statusCb.setChecked(true);
        this.cat0Rb.setChecked(true);
    }

    /**
     * Converts the form into an SvcPf for sending. An add uses id -1, and an update reuses
     * editPf's id. A parse failure in the numeric fields throws out of here to save.
     */
    private SvcPf buildProfile() {
        SvcPf item = new SvcPf();
        if (actType == ActionType.ADD) {
            item.setPfId(-1L);
        } else {
            item.setPfId(this.editPf.getPfId());
        }
        item.setUserId(userSession.getUserId());
        item.setRsrcType(rsrcType.getCode());
        // Each checked button overwrites cat1, so the last checked one wins; if none is checked,
        // the value stays 0.
        int cat1 = 0;
        if (this.cat0Rb.isChecked()) {
            cat1 = 0;
        }
        if (this.cat1Rb.isChecked()) {
            cat1 = 1;
        }
        if (this.cat2Rb.isChecked()) {
            cat1 = 2;
        }
        if (this.cat3Rb.isChecked()) {
            cat1 = 3;
        }
        item.setCat1((cat1));
        // Cat2 is always sent as 0; an update keeps the stored rate and duration types.
        item.setCat2(0);
        item.setDow(dowCode);
        item.setTmFrm(this.tmFromEt.getText().toString());
        item.setTmTo(this.tmToEt.getText().toString());
        // Text such as "25.75" parses to 25.75. Empty or non-numeric text throws
        // NumberFormatException, which save catches.
        item.setRate(Double.parseDouble(this.minRateEt.getText().toString()));
        // A new profile sends rate and duration type 0; an update resends the types stored in
        // editPf.
        item.setRateType(actType == ActionType.ADD ? 0 : this.editPf.getRateType());
        item.setDur(Double.parseDouble(this.minDurEt.getText().toString()));
        item.setDurType(actType == ActionType.ADD ? 0 : this.editPf.getDurType());
        // Range must be a whole number, so "10" parses but "10.5" throws.
        item.setRngFrm(Integer.parseInt(this.rangeEt.getText().toString()));
        item.setLocId(this.selectedLoc.getLocId());
        item.setKidsOk(this.kidsOkCb.isChecked() ? 1 : 0);
        item.setPetsOk(this.petsOkCb.isChecked() ? 1 : 0);
        item.setCert(this.certLicCb.isChecked() ? 1 : 0);
        item.setDesc(this.descEt.getText().toString().trim());
        item.setStatus(this.statusCb.isChecked() ? 1 : 0);
        item.setModDt(new Date());

        return item;
    }

    /**
     * Runs when the save button is released. Build errors and validation errors are shown in
     * dialogs, and a valid profile is sent on a new thread.
     */
    public void save() {
        if (!saving) {
            saving = true;
            String errors;
            SvcPf item;
            try {
                item = buildProfile();
            } catch (RuntimeException rx) {
                saving = false;
                FailAlertDialog.newInstance(getString(R.string.titleFailedValidation),
                        getString(actType == ActionType.ADD ? R.string.msgServiceProfileAddFail : R.string.msgServiceProfileUpdFail))
                        .show(activity.getFragmentManager(), FailAlertDialog.class.getSimpleName());
                return;
            }
            // The validator returns an empty string when the profile passes; any other text is
            // shown as the body of the failure dialog.
            errors = validator.validateProfile(item, actType);
            if (errors.equals("")) {
                // Disables the button and shows the progress bar; ResultHandler reverses both when
                // the result message arrives.
                saveBtnFl.setEnabled(false);
                savePgr.setVisibility(View.VISIBLE);
                InputMethodManager imeManager;
                imeManager = (InputMethodManager) activity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard so the result toast and any dialog are not covered.
                imeManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                // A Handler made with this constructor binds to the Looper of the thread that
                // calls save, and that is where handleMessage later runs.
                ResultHandler handler = new ResultHandler(activity, saveBtnFl, savePgr);
                Thread st = new Thread(new SaveRunnable(item, actType, this, handler));
                st.start();
            } else {
                saving = false;
                String tag = FailAlertDialog.class.getSimpleName();
                String title = getString(R.string.titleFailedValidation);
                FailAlertDialog.newInstance(title, errors).show(activity.getFragmentManager(), tag);
            }
        }
    }

    /**
     * Routes each dialog result by the view id the dialog was opened with, reading the chosen
     * value from Result_Key.
     */
    @Override
    public void onPrimaryAction(Bundle result) {
        String value;
        int targetId = result.getInt("Target_Key");
        switch (targetId) {
            case R.id.svcPfHandymanFragAvailDowEt:
                // The raw code is stored even when it is null or empty. Only the display is
                // cleared in that case, and a non-empty code is shown as day names.
                this.dowCode = value = result.getString("Result_Key");
                if (value == null || value.equals("")) {
                    this.dowEt.setText("");
                } else {
                    value = SaUtil.weekdayBitsToNames(value);
                    this.dowEt.setText(value);
                }
                break;
            case R.id.svcPfHandymanFragAvailTmFromEt:
                value = result.getString("Result_Key");
                this.tmFromEt.setText(value);
                break;
            case R.id.svcPfHandymanFragAvailTmToEt:
                value = result.getString("Result_Key");
                this.tmToEt.setText(value);
                break;
            case R.id.svcPfHandymanFragMinDurEt:
                value = result.getString("Result_Key");
                this.minDurEt.setText(value);
                break;
            case R.id.svcPfHandymanFragLocRangeEt:
                value = result.getString("Result_Key");
                this.rangeEt.setText(value);
                break;
            case R.id.svcPfHandymanFragLocEt:
                value = result.getString("Result_Key");
                // The location picker returns a UserLoc as JSON, which is parsed and shown at
                // once.
                this.selectedLoc = gson.fromJson(value, UserLoc.class);
                showLocation();
                break;
            // Results for an unknown target id are only logged.
            default:
                String errMsg = ".fragCbHandler(Bundle dlgBundle)--------->targetId<" + targetId + ">";
                Log.i("SwiftApp", tagName + errMsg);
        }
    }

    /**
     * For SaveRunnable this runs on the worker thread that did the network call, not on the UI
     * thread.
     */
    @Override
    public void onNotifUpdateWithHandler(
            Handler handler,
            SyncOperation op,
            String entity,
            String content,
            RequestStatus status,
            String message) {
        if (status == RequestStatus.SUCCESS) {
            try {
                // On success, content is the profile JSON from the server reply. SVC_PF_UPD
                // updates the local row, SVC_PF_ADD inserts it, and any other op writes nothing.
                SvcPf item = gson.fromJson(content, SvcPf.class);
                switch (op) {
                    case SVC_PF_UPD:
                        updateProfile(item);
                        break;
                    case SVC_PF_ADD:
                        insertProfile(item);
                        break;
                    default:
                }
                // Notify user
                sendResult(handler, message);

                // Cleared here once the save thread reports back, as after a failed validation.
                saving = false;
                activity.getFragmentManager().popBackStack();
            } catch (RuntimeException rx) {
                String errMsg = ".run()--->RNX<" + rx.getMessage() + ">";
                Log.i("SwiftApp", tagName + errMsg);
            }
        } else {
            saving = false;
            sendResult(handler, message);
            MessageDialog dlg = MessageDialog.newInstance(ActionType.ADD, message);
            dlg.show(activity.getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    /**
     * Passes a save result message to the result handler.
     */
    private static void sendResult(Handler handler, String message) {
        // Message.obtain(handler) makes the handler the target, so sendToTarget delivers it there;
        // ResultHandler reads the text back from Desc_Key.
        Message msg = Message.obtain(handler);
        Bundle args = new Bundle();
        args.putString("Desc_Key", message);
        msg.setData(args);
        msg.sendToTarget();
    }

    /**
     * A positive Receipt_Key clears restored, so the next onResume fills the form again from
     * editPf or the defaults.
     */
    @Override
    public void onSecondaryAction(Bundle result) {
        int receipt = result.getInt("Receipt_Key");
        if (receipt > 0) {
            restored = false;
        }
    }

    /**
     * Caches the activity, action bar, resolver, validator and pressed drawable that the rest of
     * the fragment uses. A context that is not an Activity leaves all of them unset.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (context instanceof Activity) {
            this.activity = (Activity) context;
            this.actionBar = this.activity.getActionBar();
            this.resolver = this.activity.getContentResolver();
            validator = new LocationQueries(activity);
            btnDrawable = this.activity.getDrawable(R.drawable.sa_border_std_btn_down);
            try {
                // navHost serves the action bar's help and home taps. An activity that does not
                // implement UiCallback gets a ClassCastException naming it.
                this.navHost = (UiCallback) activity;
            } catch (ClassCastException cay) {
                String errMsg = ".onAttach(Activity activity)--->CCX<" + cay.getMessage() + ">";
                Log.i("SwiftApp", tagName + errMsg);
                throw new ClassCastException(activity.toString() + " missing implementation!");
            }
        }
    }

    /**
     * Sets actType on first creation. On recreation it also restores args, dowCode and selectedLoc
     * from the state saved in onSaveInstanceState.
     */
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (saved == null) {
            actType = ActionType.fromCode(args.getInt("ActType_Key"));
        } else {
            // Marks the instance as restored so onResume does not overwrite the recreated form.
            restored = true;
            // Rebuilt here because newInstance's bundle is lost on recreation; only Content_Key is
            // copied back.
            this.args = new Bundle();
            this.args.putString("Content_Key", saved.getString("Content_Key"));
            actType = ActionType.fromCode(saved.getInt("ActType_Key"));
            this.dowCode = saved.getString("Dow_Key");
            this.selectedLoc = gson.fromJson(saved.getString("Loc_Key"), UserLoc.class);
        }

        // In update mode the profile to edit is parsed from Content_Key, whether that came from
        // the original arguments or the saved state.
        if (actType == ActionType.UPD) {
            this.editPf = gson.fromJson(
                    this.args.getString("Content_Key"), SvcPf.class);
        }
        // Rebuilds the validator with the activity cached in onAttach, replacing the one made
        // there.
        this.validator = new LocationQueries(activity);
    }

    /**
     * Replaces the action bar title with a custom view that reads "New <name> Profile" or "Update
     * <name> Profile", using the category name from ServiceCategory.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.actionBar.setDisplayShowTitleEnabled(false);
        this.actionBar.setDisplayShowCustomEnabled(true);
        this.actionBar.setIcon(serviceResources.getIcon(rsrcType));
        LayoutInflater bannerInfl;
        bannerInfl = this.activity.getLayoutInflater();
        View ab = bannerInfl.inflate(R.layout.action_bar, null);
        TextView title = (TextView) ab.findViewById(R.id.actionBarTitleTv);

        if (actType == ActionType.ADD) {
            String newProfile = "New " + ServiceCategory.nameFromCode(rsrcType.getCode()) + " Profile";
            title.setText(newProfile);
        } else if (actType == ActionType.UPD) {
            String newProfile = "Update " + ServiceCategory.nameFromCode(rsrcType.getCode()) + " Profile";
            title.setText(newProfile);
        }
        // Releasing a press on the title navigates to the help screen through navHost.
        title.setOnTouchListener(new PressStateListener(null, btnDrawable, new PressStateListener.ReleaseCallback() {
            @Override
            public void onRelease() {
                Bundle argBundle = new Bundle();
                navHost.onNavigate(ScreenId.HELP_SUPPORT, argBundle);
            }
        }));
        this.actionBar.setCustomView(ab);
        // The menu is cleared first so only the items from sa_all_ab_mn remain.
        menu.clear();
        inflater.inflate(R.menu.sa_all_ab_mn, menu);
        MenuItem miHome = menu.findItem(R.id.abMnHomeItem);
        View actionV = miHome.getActionView();
        // The home item's action view navigates to the main screen through navHost.
        actionV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle argBundle = new Bundle();
                navHost.onNavigate(ScreenId.SA_MAIN, argBundle);
            }
        });
        miHome.setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Inflates the layout, caches every form view in a field and wires the taps that open the
     * pickers. It sets no values; onResume fills the form.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.svc_pf_handyman_frag, container, false);
        this.rootView = rootView;
        Drawable btnDr = this.activity.getDrawable(R.drawable.sa_border_std_btn_down_dr);
        this.cat0Rb = (RadioButton) rootView.findViewById(R.id.svcPfHandymanFragCat1V0Rb);
        this.cat1Rb = (RadioButton) rootView.findViewById(R.id.svcPfHandymanFragCat1V1Rb);
        this.cat2Rb = (RadioButton) rootView.findViewById(R.id.svcPfHandymanFragCat1V2Rb);
        this.cat3Rb = (RadioButton) rootView.findViewById(R.id.svcPfHandymanFragCat1V3Rb);

        String[] cat1;
        // The category list must hold at least four labels, one for each radio button, or indexing
        // it throws.
        cat1 = serviceResources.getCategories(rsrcType);
        this.cat0Rb.setText(cat1[0]);
        this.cat1Rb.setText(cat1[1]);
        this.cat2Rb.setText(cat1[2]);
        this.cat3Rb.setText(cat1[3]);
        this.dowEt = (EditText) rootView.findViewById(R.id.svcPfHandymanFragAvailDowEt);
        this.tmFromEt = (EditText) rootView.findViewById(R.id.svcPfHandymanFragAvailTmFromEt);
        this.tmToEt = (EditText) rootView.findViewById(R.id.svcPfHandymanFragAvailTmToEt);
        this.minRateEt = (EditText) rootView.findViewById(R.id.svcPfHandymanFragMinRateEt);
        this.rateTypeTv = (TextView) rootView.findViewById(R.id.svcPfHandymanFragRateTypeTv);
        this.minDurEt = (EditText) rootView.findViewById(R.id.svcPfHandymanFragMinDurEt);
        this.durTypeTv = (TextView) rootView.findViewById(R.id.svcPfHandymanFragDurTypeTv);
        this.rangeEt = (EditText) rootView.findViewById(R.id.svcPfHandymanFragLocRangeEt);
        this.locEt = (EditText) rootView.findViewById(R.id.svcPfHandymanFragLocEt);
        this.locEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLocationPicker();
            }
        });

        this.locAddressView = (TextView) rootView.findViewById(R.id.svcPfHandymanFragLocAddrTv);
        this.kidsOkCb = (CheckBox) rootView.findViewById(R.id.svcPfHandymanFragKidsOkCb);
        this.petsOkCb = (CheckBox) rootView.findViewById(R.id.svcPfHandymanFragPetsOkCb);
        this.certLicCb = (CheckBox) rootView.findViewById(R.id.svcPfHandymanFragCertLicCb);
        this.descEt = (EditText) rootView.findViewById(R.id.svcPfHandymanFragDescEt);
        this.statusCb = (CheckBox) rootView.findViewById(R.id.svcPfHandymanFragStatusCb);
        this.savePgr = (ProgressBar) rootView.findViewById(R.id.svcPfHandymanFragSavePgr);
        this.saveBtnFl = (FrameLayout) rootView.findViewById(R.id.svcPfHandymanFragSaveBtnFl);
        // Saving starts when a press on the frame is released, not on the initial touch.
        saveBtnFl.setOnTouchListener(new PressStateListener(null, btnDr, new PressStateListener.ReleaseCallback() {
            @Override
            public void onRelease() {
                save();
            }
        }));

        // The day picker starts from the current dowCode, and its result returns under dowEt's id.
        dowEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = BundleBuilder.buildSelectionBundle(dowCode, tagName, dowEt.getId());
                DayOfWeekPickerDialog.newInstance(args).show(activity.getFragmentManager(), "Cfm");
            }
        });
        // Both time pickers receive the field's current text and DateTimeFormat.TM_FMT, and return
        // their result under the field's own id.
        tmFromEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = HandymanProfileFragment.this.getString(R.string.titleAvailableFromTime);
                Bundle datePickerArgs = BundleBuilder.buildDateBundle(
                        title,
                        tmFromEt.getText().toString(),
                        DateTimeFormat.TM_FMT,
                        HandymanProfileFragment.tagName,
                        tmFromEt.getId());
                TimePickerDialog.newInstance(datePickerArgs).show(activity.getFragmentManager(), "Cfm");
            }
        });
        tmToEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = HandymanProfileFragment.this.getString(R.string.titleAvailableToTime);
                Bundle datePickerArgs = BundleBuilder.buildDateBundle(
                        title,
                        tmToEt.getText().toString(),
                        DateTimeFormat.TM_FMT,
                        HandymanProfileFragment.tagName,
                        tmToEt.getId());
                TimePickerDialog.newInstance(datePickerArgs).show(activity.getFragmentManager(), "Cfm");
            }
        });

        minDurEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHoursPicker();
            }
        });
        // Offers whole miles from 1 to 50. As with hours, the current range text must parse as an
        // integer.
        rangeEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = HandymanProfileFragment.this.getString(R.string.titleNumberOfMiles);
                Bundle args = BundleBuilder.buildIntInputBundle(
                        title,
                        1,
                        50,
                        Integer.parseInt(rangeEt.getText().toString()),
                        tagName,
                        rangeEt.getId());
                NumberPickerDialog.newInstance(args).show(activity.getFragmentManager(), "Cfm");
            }
        });
        // Tell the fragment manager we have an options menu
        setHasOptionsMenu(true);

        return rootView;  // End Of onCreateView(..)
    }

    /**
     * Fills the form only while restored is false, which is the first resume of a fresh instance
     * or after onSecondaryAction clears the flag.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!restored) {
            restored = true;
            // In update mode the stored profile and its location are loaded; otherwise the
            // defaults and the default location are used.
            if (actType == ActionType.UPD) {
                populateForm(editPf);
                loadLocation(editPf.getLocId());
            } else {
                fillDefaults();
                loadDefaultLocation();
            }
        }

        // Shows the location again on every resume, including after recreation when it came from
        // Loc_Key.
        if (this.selectedLoc != null) {
            this.showLocation();
        }
    }

    /**
     * Saves the keys onCreate reads back, namely Dow_Key, Content_Key, ActType_Key and Loc_Key,
     * along with ActSrc_Key and SvcType_Key from the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Set here as well, so a later resume of this same instance keeps the user's edits instead
        // of refilling the form.
        restored = true;
        outState.putString("Dow_Key", this.dowCode);
        outState.putString("Content_Key", this.args.getString("Content_Key"));
        outState.putInt("ActType_Key", actType.getCode());
        outState.putInt("ActSrc_Key", this.args.getInt("ActSrc_Key"));
        outState.putInt("SvcType_Key", this.args.getInt("SvcType_Key"));
        // The location is saved as JSON, and onCreate parses it back into a UserLoc.
        outState.putString("Loc_Key", gson.toJson(this.selectedLoc));
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Does the network part of a save on a worker thread, then reports the outcome to the listener
     * along with the handler it must pass on.
     */
    private class SaveRunnable implements Runnable {
        private SvcPf pf;
        private ActionType actType;
        private NotifListenerWithHandler listener;
        private Handler handler;

        SaveRunnable(
                SvcPf pf,
                ActionType actType,
                NotifListenerWithHandler listener,
                Handler handler) {

            this.pf = pf;
            this.actType = actType;
            this.listener = listener;
            this.handler = handler;
        }

        @Override
        public void run() {
            try {
                SecMsgResp response;
                String prof;
                // Add and update follow the same steps and differ only in endpoint, sync operation
                // and messages. Any other action type sends nothing and reports nothing.
                switch (actType) {
                    case ADD:
                        prof = gson.toJson(pf);
                        SecMsgReq request;
                        // The profile JSON is wrapped into a SecMsgReq built from the server's
                        // public key and the active status code, then sent as JSON.
                        request = secMsgHelper.buildRequest(0, userSession.getServerPublicKey(), prof, activeStatusCode);
                        String text = gson.toJson(request);
                        text = netClient.postJson(Endpoints.SVC_PF_ADD, text);
                        response = gson.fromJson(text, SecMsgResp.class);
                        // Success needs both a parsed reply and a VALID status. The reply is then
                        // passed to decryptResponse with the user's private key to get the profile
                        // JSON.
                        if (response != null && RequestStatus.fromCode(response.getStatus()) == statusValid) {
                            text = secMsgHelper.decryptResponse(userSession.getPrivateKey(), response);
                            listener.onNotifUpdateWithHandler(
                                    handler, SyncOperation.SVC_PF_ADD,
                                    "SvcPf", text,
                                    statusSuccess, activity.getString(R.string.msgServiceProfileAddSuccess));
                        } else {
                            // On failure, the content slot carries the failure text, so the
                            // listener does not parse it as a profile.
                            listener.onNotifUpdateWithHandler(
                                    handler, SyncOperation.SVC_PF_ADD,
                                    "SvcPf",
                                    activity.getString(R.string.msgServiceProfileAddFail),
                                    statusFail, activity.getString(R.string.msgServiceProfileAddFail));
                        }
                        break;
                    case UPD:
                        prof = gson.toJson(pf);
                        request = secMsgHelper.buildRequest(0, userSession.getServerPublicKey(), prof, activeStatusCode);
                        text = gson.toJson(request);
                        text = netClient.postJson(Endpoints.SVC_PF_UPD, text);
                        response = gson.fromJson(text, SecMsgResp.class);
                        if (response != null && RequestStatus.fromCode(response.getStatus()) == statusValid) {
                            // Decrypt response and notify UI
                            text = secMsgHelper.decryptResponse(userSession.getPrivateKey(), response);
                            listener.onNotifUpdateWithHandler(
                                    handler, SyncOperation.SVC_PF_UPD,
                                    "SvcPf", text,
                                    statusSuccess, activity.getString(R.string.msgServiceProfileUpdSuccess));
                        } else {
                            listener.onNotifUpdateWithHandler(
                                    handler, SyncOperation.SVC_PF_UPD,
                                    "SvcPf",
                                    activity.getString(R.string.msgServiceProfileUpdFail),
                                    statusFail, activity.getString(R.string.msgServiceProfileUpdFail));
                        }
                        break;
                    default:
                }
            } catch (RuntimeException rx) {
                String errMsg = ".run()--->RNX<" + rx.getMessage() + ">";
                Log.i("SwiftApp", tagName + errMsg);
                saving = false;
                sendResult(handler, activity.getString(actType == ActionType.ADD
                        ? R.string.msgServiceProfileAddFail : R.string.msgServiceProfileUpdFail));
            }
        }
    }

    /**
     * Keeps the activity, save button and progress bar from the save call that made it, and acts
     * on whichever result message reaches it.
     */
    private static class ResultHandler extends Handler {
        private Activity activity;
        private FrameLayout saveBtn;
        private ProgressBar progress;

        ResultHandler(Activity activity, FrameLayout saveBtn, ProgressBar progress) {
            this.activity = activity;
            this.saveBtn = saveBtn;
            this.progress = progress;
        }

        @Override
        public void handleMessage(Message message) {
            Bundle b = message.getData();
            String desc = b.getString("Desc_Key");
            Toast.makeText(activity, desc, Toast.LENGTH_LONG).show();

            progress.setVisibility(View.GONE);
            saveBtn.setEnabled(true);
        }
    }
}
