/*
 * Edits one cleaner service profile on a form and saves it to the server and to the local content
 * provider. onCreate picks add or update mode from the arguments or the restored state, and the
 * first onResume fills the form from the edited profile, or from the category defaults plus a
 * default location. Picker dialogs opened from the fields send their results back through
 * onPrimaryAction, matched by the id of the field they fill. save builds and validates a profile,
 * then a SaveTask thread posts an encrypted request and reports to onNotifUpdateWithHandler. On
 * success that method writes the returned profile to the provider and sends a message that
 * SaveHandler turns into a toast and a re-enabled save button. The saving flag, the day mask, the
 * chosen location and the static action type are the state these steps share.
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
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract;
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

public class SvcPfCleanerFragment extends Fragment implements BundleActionListener, NotifListenerWithHandler
{
    /**
     * Shared Gson used for request and response bodies and for the JSON kept in bundles, such as
     * the edited profile and the chosen location.
     */
    private static Gson gson = SaUtil.createGson();
    private static CryptoHelper secMsgCrypto = CryptoHelper.getInstance();
    private static UserService userSession = UserService.getInstance();
    private static ContentMapper svcPfMapper = ContentMapper.getInstance();

    private static Codes.RequestStatus successStatus = Codes.RequestStatus.SUCCESS;
    private static Codes.RequestStatus failStatus = Codes.RequestStatus.FAIL;
    private static Codes.RequestStatus validStatus = Codes.RequestStatus.VALID;
    /**
     * Add or update mode, set in onCreate from the arguments or the saved state. It is static, so
     * every instance of this fragment reads the one value. buildPf, save, the action bar title and
     * the SaveTask construction all depend on it.
     */
    private static Codes.ActionType actType;
    /**
     * Status code put into every save request that SaveTask builds, in both the add and the update
     * branch.
     */
    private static int activeStatusCode = Codes.RequestStatus.ACTIVE.getCode();
    private static Codes.ServiceCategory rsrcType = Codes.ServiceCategory.CLEANER;
    /**
     * Category defaults that applyDefaults copies into the form when a new profile is started.
     */
    private static RsrcPfDflt rsrcPfDefault = Codes.ServiceCategory.getPfDefaults(rsrcType);
    private static ServiceResources serviceResources = ServiceResources.getInstance();

    /**
     * Simple class name, reassigned by each constructor call. It is sent as the source key in
     * dialog bundles and prefixes the log lines.
     */
    private static String tag;

    /**
     * Bundle handed over by newInstance, or rebuilt from the saved state in onCreate. Content_Key
     * holds the edited profile as JSON.
     */
    private Bundle args;
    /**
     * Profile being edited, parsed in onCreate only in update mode. buildPf reads its id and unit
     * types whenever actType is UPD, so it must be set in that mode.
     */
    private SvcPf editedPf;
    /**
     * Location the profile is tied to. buildPf takes its id and refreshLocView reads its fields,
     * so both need it to be non-null.
     */
    private UserLoc userLoc;
    private Activity activity;
    private ActionBar actionBar;
    private Drawable btnDrawable;
    private LocationQueries svcPfValidator;
    private ContentResolver resolver;
    private UiCallback navigator;
    private ServiceHttpClient netClient = ServiceHttpClient.getInstance();

    private View rootView;
    private RadioButton cat0Rb;
    private RadioButton cat1Rb;
    private RadioButton cat2Rb;
    private RadioButton cat3Rb;
    private CheckBox statusCb;
    private EditText dowEt;
    private EditText tmFromEt;
    private EditText tmToEt;
    private EditText minRateEt;
    private EditText minDurEt;
    private EditText locRangeEt;
    private EditText locEt;
    private EditText descEt;
    private TextView rateTypeTv;
    private TextView durTypeTv;
    private TextView locAddrTv;
    private CheckBox kidsOkCb;
    private CheckBox petsOkCb;
    private CheckBox certLicCb;
    private ProgressBar savePgr;
    private FrameLayout saveBtnFl;

    /**
     * True once the form has been filled. onResume fills it only while this is false, so restored
     * or typed values are not overwritten on later resumes.
     */
    private boolean loaded = false;
    /**
     * Blocks a second save while one is running. It is cleared on a build or validation failure,
     * on a finished save and on SaveTask's runtime error.
     */
    private boolean saving = false;

    // Availability days as a seven-character mask of '0' and '1'
    private String dow;

    /**
     * Recreation also goes through this no-argument constructor, so args is not set here; onCreate
     * rebuilds it from the saved state.
     */
    public SvcPfCleanerFragment()
    {
        tag = this.getClass().getSimpleName();
    }

    /**
     * Joins the two address lines with a comma, or uses the first line alone when the second is
     * null or empty. For example, "12 Oak St" and "Apt 4" give "12 Oak St, Apt 4".
     */
    private String formatAddress(UserLoc loc)
    {
        String text = "";
        String a1 = loc.getAddr1();
        String a2 = loc.getAddr2();

        if (a2 == null || a2.isEmpty()) {
            text = a1;
        } else {
            text = a1 + ", " + a2;
        }
        return text;
    }

    private void loadUserLoc(long locId)
    {
        // A value of -1 selects the session's billing location instead of a provider row.
        if (locId == -1) {

            userLoc = userSession.getBillingLocation();

        } else {

            String clause = "UserLocId = ?";
            String[] clauseVals = new String[] { Long.toString(locId) };

            // Only the first matching row is used. A null cursor leaves userLoc as it was before
            // this call.
            Cursor cursor = activity.getContentResolver().query(SwiftProviderContract.UserLocView.uri,
                    SwiftProviderContract.UserLocView.projection, clause, clauseVals, null);

            if (cursor != null) {

                List<UserLoc> locs = new UserLocMapper().readUserLocList(cursor);
                userLoc = locs.get(0);

                cursor.close();
            }
        }

        // The location fields are refreshed on both paths, from whichever userLoc is now set.
        refreshLocView();
    }

    private void populateFields(SvcPf pf)
    {

        // Categories 0 to 3 check their own radio button, and any other value falls back to button
        // 1.
        switch (pf.getCat1()) {
            case 0:
                cat0Rb.setChecked(true);
                break;
            case 1:
                cat1Rb.setChecked(true);
                break;
            case 2:
                cat2Rb.setChecked(true);
                break;
            case 3:
                cat3Rb.setChecked(true);
                break;
            default:
                cat1Rb.setChecked(true);
                break;
        }

        dow = pf.getDow();

        // An empty stored mask is replaced by all zeros, so the day picker and buildPf always get
        // seven characters.
        if (!dow.equals("")) {
            dowEt.setText(SaUtil.weekdayBitsToNames(dow));
        } else { // Default to no days
            dow = "0000000";
            dowEt.setText("");
        }

        tmFromEt.setText(pf.getTmFrm());
        tmToEt.setText(pf.getTmTo());
        // The stored rate is shown in full, so a stored 15.75 keeps its cents.
        minRateEt.setText(String.valueOf(pf.getRate()));

        String hourPerRate = getString(R.string.lblPerHr);
        String dayPerRate = getString(R.string.lblPerDay);
        // Only the DAY time-unit code shows the per-day label; every other code shows per hour.
        String rateType = (pf.getRateType() == Codes.TimeUnit.DAY.getCode()) ? dayPerRate : hourPerRate;

        rateTypeTv.setText(rateType);

        String hourDur = getString(R.string.lblMinDuration2);
        String dayDur = getString(R.string.lblMinDurationDay1);
        // The duration label is chosen by the BillingUnit DAY code, not by the TimeUnit code that
        // the rate label uses.
        String durType = (pf.getDurType() == Codes.BillingUnit.DAY.getCode()) ? dayDur : hourDur;

        durTypeTv.setText(durType);
        minDurEt.setText(AppConfig.intFormat.format(pf.getDur()));
        locRangeEt.setText(String.valueOf(pf.getRngFrm()));

        // The flags are stored as ints, and only the value 1 checks a box; any other value shows
        // it unchecked.
        kidsOkCb.setChecked((pf.getKidsOk() == 1));
        petsOkCb.setChecked((pf.getPetsOk() == 1));
        certLicCb.setChecked((pf.getCert() == 1));
        descEt.setText(pf.getDesc());

        statusCb.setChecked((pf.getStatus() == 1));
    }

    private Uri insertPf(SvcPf pf)
    {
        // Maps the profile to column values and returns the provider's URI for the inserted row.
        ContentValues values = svcPfMapper.svcPfToValues(pf);
        return resolver.insert(SwiftProviderContract.SvcPf2.insUri, values);
    }

    private int updatePf(SvcPf pf)
    {
        ContentValues values = svcPfMapper.svcPfToValues(pf);
        // The id is removed from the values, so it is used only in the WHERE clause and is not
        // written as a column.
        values.remove("SvcPfId");

        String clause = "SvcPfId = ?";
        String[] clauseVals = new String[] { Long.toString(pf.getPfId()) };

        // Returns the number of rows the provider reports as updated.
        return resolver.update(SwiftProviderContract.SvcPf2.updUri, values, clause, clauseVals);
    }

    public static SvcPfCleanerFragment newInstance(Bundle args)
    {
        SvcPfCleanerFragment fragment = new SvcPfCleanerFragment();
        // The bundle is kept in a plain field rather than set as fragment arguments. On a fresh
        // start onCreate reads ActType_Key and Content_Key from it.
        fragment.args = args;

        return fragment;
    }

    private void showLocPicker()
    {
        String dlgId = UserLocListDialog.class.getSimpleName();
        // When a dialog is already registered under this tag, no new one is opened, so a second
        // tap does not stack another list over the first.
        Fragment listDlg = activity.getFragmentManager().findFragmentByTag(dlgId);

        if (listDlg == null) {

            String dlgTitle = getString(R.string.titleAvailLocations);
            Bundle dlgArgs = new Bundle();

            dlgArgs.putString("Title_Key", dlgTitle);
            dlgArgs.putString("ActSrc_Key", tag);
            // onPrimaryAction switches on Target_Key, so passing this field's id selects the
            // branch that parses the chosen location.
            dlgArgs.putInt("Target_Key", locEt.getId());

            UserLocListDialog dialog = UserLocListDialog.newInstance(dlgArgs);

            dialog.show(activity.getFragmentManager(), dlgId);
        }
    }

    private void refreshLocView()
    {
        String locName = userLoc.getLoc();
        // Names longer than 20 characters are cut to their first 20 and given "...". A
        // 25-character name shows as 23 characters, and a 20-character name is shown whole.
        String locDisplay = (locName.length() > 20) ? (locName.substring(0, 20) + "...") : locName;

        locEt.setText(locDisplay);
        locAddrTv.setText(String.format(activity.getString(R.string.valLoc1Loc2),
                formatAddress(userLoc),
                formatCityState(userLoc)));
    }

    private String formatCityState(UserLoc loc)
    {
        // Builds "city, state zip", with a comma only after the city.
        return loc.getCity() + ", " + loc.getState() + " " + loc.getZip();
    }

    private void loadDefaultLoc()
    {
        // Starts from the billing location, which stays in place unless the query below finds a
        // flagged default.
        userLoc = userSession.getBillingLocation();

        String clause = "Status = ?";
        String[] clauseVals = new String[] { Integer.toString(Codes.RequestStatus.ACTIVE.getCode()) };
        // Flagged defaults sort first, and newer modifications come first within each group, so
        // row 0 is the best candidate.
        String order = "IsDflt DESC,Status DESC, dateTime(ModDt) DESC";

        Cursor cursor = activity.getContentResolver().query(SwiftProviderContract.UserLocView.uri,
                SwiftProviderContract.UserLocView.projection, clause, clauseVals, order);

        if (cursor != null) {

            if (cursor.getCount() > 0) {

                List<UserLoc> locs = new UserLocMapper().readUserLocList(cursor);

                // The first row is taken only when it carries the default flag. If no active
                // location is flagged, the billing location is kept.
                if (locs.get(0).getIsDflt() > 0) {
                    userLoc = locs.get(0);
                }
            }

            cursor.close();
        }

        refreshLocView();
    }

    private void showHoursPicker()
    {
        String title = getString(R.string.titleNumberofHours);
        // The duration picker allows 1 to 24.
        int min = 1;
        int max = 24;
        // The current field text seeds the picker and must parse as an int, or parseInt throws
        // NumberFormatException.
        int selectedNumber = Integer.parseInt(minDurEt.getText().toString());

        Bundle args = BundleBuilder.buildIntInputBundle(title, min, max, selectedNumber, tag, minDurEt.getId());

        NumberPickerDialog dlgFrag = NumberPickerDialog.newInstance(args);
        // All of the form's pickers are shown under the same "Cfm" tag.
        dlgFrag.show(activity.getFragmentManager(), "Cfm");
    }

    private void applyDefaults()
    {
        dow = "0000000";

        dowEt.setText("");

        Codes.ScheduleType availType = rsrcPfDefault.getAvailType();

        if (availType == Codes.ScheduleType.DAILY) {
            dow = "1111111";
        }

        // This chain sets the final mask: WEEKDAY gives "0111110", WEEKEND gives "1000001", and
        // DAILY or any other type gives "1111111".
        if (availType == Codes.ScheduleType.WEEKDAY) {
            dow = "0111110";
        } else if (availType == Codes.ScheduleType.WEEKEND) {
            dow = "1000001";
        } else {
            dow = "1111111";
        }

        dowEt.setText(SaUtil.weekdayBitsToNames(dow));
        tmFromEt.setText(rsrcPfDefault.getTmFrm());
        tmToEt.setText(rsrcPfDefault.getTmTo());
        // The rate goes through AppConfig.intFormat, while the duration and the range use
        // String.valueOf.
        minRateEt.setText(AppConfig.intFormat.format(rsrcPfDefault.getRate()));
        minDurEt.setText(String.valueOf(rsrcPfDefault.getDur()));
        locRangeEt.setText(String.valueOf(rsrcPfDefault.getRange()));
        // A new profile starts with kids and pets allowed, no certification, active status and the
        // first category.
        kidsOkCb.setChecked(true);
        petsOkCb.setChecked(true);
        certLicCb.setChecked(false);
        descEt.setText("");
        statusCb.setChecked(true);
        cat0Rb.setChecked(true);
    }

    private SvcPf buildPf()
    {
        SvcPf pf = new SvcPf();

        // A new profile gets id -1, and an update reuses the edited profile's id.
        if (actType == Codes.ActionType.ADD) {

            pf.setPfId(-1);

        } else {

            pf.setPfId(editedPf.getPfId());
        }

        pf.setUserId(userSession.getUserId());
        pf.setRsrcType(rsrcType.getCode());

        int cat = 0;

        // The checks run in order, so if several buttons report checked the last one wins. With
        // none checked the category stays 0.
        if (cat0Rb.isChecked()) {
            cat = 0;
        }

        if (cat1Rb.isChecked()) {
            cat = 1;
        }

        if (cat2Rb.isChecked()) {
            cat = 2;
        }

        if (cat3Rb.isChecked()) {
            cat = 3;
        }

        pf.setCat1(cat);
        pf.setCat2(0);
        pf.setDow(dow);
        pf.setTmFrm(tmFromEt.getText().toString());
        pf.setTmTo(tmToEt.getText().toString());
        // Blank or non-numeric rate, duration or range text throws NumberFormatException here, and
        // save catches it as a RuntimeException.
        pf.setRate(Double.parseDouble(minRateEt.getText().toString()));
        // A new profile saves rate type and duration type as 0; an update keeps the stored units.
        pf.setRateType(actType == Codes.ActionType.ADD ? 0 : editedPf.getRateType());
        pf.setDur(Double.parseDouble(minDurEt.getText().toString()));
        pf.setDurType(actType == Codes.ActionType.ADD ? 0 : editedPf.getDurType());
        pf.setRngFrm(Integer.parseInt(locRangeEt.getText().toString()));
        // userLoc must be set by now; a null here throws, and save catches that through the same
        // RuntimeException handler.
        pf.setLocId(userLoc.getLocId());
        pf.setKidsOk(kidsOkCb.isChecked() ? 1 : 0);
        pf.setPetsOk(petsOkCb.isChecked() ? 1 : 0);
        pf.setCert(certLicCb.isChecked() ? 1 : 0);
        pf.setDesc(descEt.getText().toString().trim());
        pf.setStatus(statusCb.isChecked() ? 1 : 0);
        // The modification time is the moment the profile is built, not the moment the server
        // accepts it.
        pf.setModDt(new Date());

        return pf;
    }

    public void save()
    {
        // The flag is set before any work, so touches that arrive while a save runs are ignored.
        if (!saving) {

            saving = true;

            SvcPf pf;
            try {
                pf = buildPf();
            } catch (RuntimeException rx) {
                saving = false;
                FailAlertDialog.newInstance(getString(R.string.titleFailedValidation),
                        getString(actType == Codes.ActionType.ADD ? R.string.msgServiceProfileAddFail : R.string.msgServiceProfileUpdFail)).show(
                        activity.getFragmentManager(), FailAlertDialog.class.getSimpleName());
                return;
            }

            // The validator returns an empty string when the profile is valid and a reason text
            // otherwise.
            String reason = svcPfValidator.validateProfile(pf, actType);

            if (reason.equals("")) {

                // The button stays disabled and the progress bar visible until SaveHandler handles
                // the result message.
                saveBtnFl.setEnabled(false);
                savePgr.setVisibility(View.VISIBLE);

                // Hides the soft keyboard so the result toast and the form are not covered.
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

                // This fragment is passed as the listener, so SaveTask reports to
                // onNotifUpdateWithHandler. SaveHandler is created on the thread that runs save,
                // and its messages are handled on that thread's looper.
                Thread async = new Thread(new SaveTask(pf, actType, this, new SaveHandler(activity, saveBtnFl, savePgr)));
                async.start();

            } else {

                // A validation failure clears the flag so the user can correct the form and save
                // again.
                saving = false;

                String title = getString(R.string.titleFailedValidation);
                FailAlertDialog.newInstance(title, reason).show(
                        activity.getFragmentManager(), FailAlertDialog.class.getSimpleName());
            }
        }

    }

    @Override
    public void onPrimaryAction(Bundle dlgBundle)
    {
        String selection;

        // Each picker was opened with its field's id as Target_Key, and that id picks the branch
        // below.
        int targetId = dlgBundle.getInt("Target_Key");

        switch (targetId) {

            case R.id.svcPfCleanerFragAvailDowEt:

                selection = dlgBundle.getString("Result_Key");
                // The mask is stored even when it is null or empty, and in either of those cases
                // the field is cleared.
                dow = selection;

                if (selection == null || selection.equals("")) {
                    dowEt.setText("");
                } else {
                    dowEt.setText(SaUtil.weekdayBitsToNames(selection));
                }

                break;

            case R.id.svcPfCleanerFragAvailTmFromEt:

                selection = dlgBundle.getString("Result_Key");
                tmFromEt.setText(selection);

                break;

            case R.id.svcPfCleanerFragAvailTmToEt:

                selection = dlgBundle.getString("Result_Key");
                tmToEt.setText(selection);

                break;

            case R.id.svcPfCleanerFragMinDurEt:

                selection = dlgBundle.getString("Result_Key");
                minDurEt.setText(selection);

                break;

            case R.id.svcPfCleanerFragLocRangeEt:

                selection = dlgBundle.getString("Result_Key");
                locRangeEt.setText(selection);

                break;

            case R.id.svcPfCleanerFragLocEt:
                // The location list returns the chosen location as JSON, which replaces userLoc
                // and refreshes both location fields.
                String json = dlgBundle.getString("Result_Key");
                UserLoc selected = gson.fromJson(json, UserLoc.class);
                userLoc = selected;
                refreshLocView();
                break;

            default:
                // Results for unknown targets are only logged.
                Log.i("SwiftApp", tag + ".fragCbHandler(Bundle dlgBundle)--------->targetId<" + targetId + ">");
                break;
        }

    }

    @Override
    public void onSecondaryAction(Bundle dlgBundle)
    {
        // A positive Receipt_Key clears loaded, so the next onResume refills the form from
        // editedPf or the defaults and drops the values entered so far.
        int reqMsg = dlgBundle.getInt("Receipt_Key");

        if (reqMsg > 0) {
            loaded = false;
        }
    }

    @Override
    public void onNotifUpdateWithHandler(Handler notifHandler, Codes.SyncOperation operation, String modType, String content, Codes.RequestStatus reqStatus, String message)
    {
        // On success, content holds the decrypted profile JSON from the server. On failure it
        // holds only the failure text and is not parsed.
        if (reqStatus == Codes.RequestStatus.SUCCESS) {

            try {

                SvcPf pf = gson.fromJson(content, SvcPf.class);

                switch (operation) {

                    case SVC_PF_UPD:

                        // The operation chooses between updating the existing provider row by id
                        // and inserting a new one.
                        updatePf(pf);

                        break;

                    case SVC_PF_ADD:

                        insertPf(pf);

                        break;

                    default:
                        break;
                }

                // The result message goes out first, then the flag is cleared and the back stack
                // is popped, which closes this form.
                sendResult(notifHandler, message);
                saving = false;

                activity.getFragmentManager().popBackStack();

            } catch (RuntimeException rx) {

                // A failure while parsing or writing the profile is only logged.
                Log.i("SwiftApp", tag + ".run()--->RNX<" + rx.getMessage() + ">");
            }

        } else {

            // On failure the flag is cleared, the message goes to the handler, and a dialog shows
            // the server message.
            saving = false;
            sendResult(notifHandler, message);

            MessageDialog.newInstance(Codes.ActionType.ADD, message).show(
                    activity.getFragmentManager(), MessageDialog.class.getSimpleName());
        }

    }

    // Passes a save result message to the result handler.
    private static void sendResult(Handler notifHandler, String message)
    {
        // Message.obtain binds the message to the handler, and sendToTarget queues it there.
        // SaveHandler reads the text back under Desc_Key.
        Message msg = Message.obtain(notifHandler);
        Bundle data = new Bundle();
        data.putString("Desc_Key", message);
        msg.setData(data);
        msg.sendToTarget();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Fields are cached only for an Activity context; any other context leaves activity null.
        if (context instanceof Activity) {

            this.activity = (Activity) context;

            actionBar = activity.getActionBar();
            resolver = activity.getContentResolver();
            svcPfValidator = new LocationQueries(activity);
            btnDrawable = activity.getDrawable(R.drawable.sa_border_std_btn_down);

            try {

                // The host activity must implement UiCallback, which the action bar title and home
                // item use to navigate.
                navigator = (UiCallback) activity;

            } catch (ClassCastException cc) {

                Log.i("SwiftApp", tag + ".onAttach(Activity activity)--->CCX<" + cc.getMessage() + ">");

                // The cast failure is logged and then rethrown with the activity's name, so
                // attaching to any other host fails at once.
                throw new ClassCastException(activity.toString() + " missing implementation!");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        // A fresh start reads the mode from the bundle passed to newInstance. A restore reads
        // everything from the saved state.
        if (savedState == null) {

            actType = Codes.ActionType.fromCode(args.getInt("ActType_Key"));

        } else {

            // loaded is set so onResume does not reset the form, and dow and userLoc come back
            // from their saved values. args is rebuilt with only Content_Key so the edited profile
            // can be parsed again.
            loaded = true;
            args = new Bundle();
            args.putString("Content_Key", savedState.getString("Content_Key"));
            actType = Codes.ActionType.fromCode(savedState.getInt("ActType_Key"));
            dow = savedState.getString("Dow_Key");
            userLoc = gson.fromJson(savedState.getString("Loc_Key"), UserLoc.class);
        }

        // Only update mode has a profile to parse, so editedPf stays null when adding.
        if (actType == Codes.ActionType.UPD) {
            editedPf = gson.fromJson(args.getString("Content_Key"), SvcPf.class);
        }

        svcPfValidator = new LocationQueries(activity);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        // The built-in title is hidden and a custom view is shown in its place.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setIcon(serviceResources.getIcon(rsrcType));

        LayoutInflater inflater = activity.getLayoutInflater();
        View actionBarView = inflater.inflate(R.layout.action_bar, null);
        TextView title = (TextView) actionBarView.findViewById(R.id.actionBarTitleTv);

        if (actType == Codes.ActionType.ADD) {
            // The title reads "New" or "Update", then the category name, then "Profile"; any other
            // mode keeps the layout's own text.
            title.setText("New " + Codes.ServiceCategory.nameFromCode(rsrcType.getCode()) + " Profile");
        } else if (actType == Codes.ActionType.UPD) {
            title.setText("Update " + Codes.ServiceCategory.nameFromCode(rsrcType.getCode()) + " Profile");
        }

        // Releasing a touch on the title opens the help and support screen.
        title.setOnTouchListener(new PressStateListener(null, btnDrawable, new PressStateListener.ReleaseCallback() {
            @Override
            public void onRelease()
            {
                navigator.onNavigate(Codes.ScreenId.HELP_SUPPORT, new Bundle());
            }
        }));

        actionBar.setCustomView(actionBarView);

        // The menu is cleared before inflating, so only this menu's items are shown.
        menu.clear();
        menuInflater.inflate(R.menu.sa_all_ab_mn, menu);

        MenuItem homeItem = menu.findItem(R.id.abMnHomeItem);

        // The home item's action view takes the user back to the main screen.
        homeItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v)
            {
                navigator.onNavigate(Codes.ScreenId.SA_MAIN, new Bundle());
            }
        });

        homeItem.setVisible(true);

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState)
    {
        rootView = inflater.inflate(R.layout.svc_pf_cleaner_frag, container, false);

        Drawable btnDr = activity.getDrawable(R.drawable.sa_border_std_btn_down_dr);

        cat0Rb = (RadioButton) rootView.findViewById(R.id.svcPfCleanerFragCat1V0Rb);
        cat1Rb = (RadioButton) rootView.findViewById(R.id.svcPfCleanerFragCat1V1Rb);
        cat2Rb = (RadioButton) rootView.findViewById(R.id.svcPfCleanerFragCat1V2Rb);
        cat3Rb = (RadioButton) rootView.findViewById(R.id.svcPfCleanerFragCat1V3Rb);

        // The category list must have at least four entries, one for each radio button.
        String[] cats = serviceResources.getCategories(rsrcType);

        cat0Rb.setText(cats[0]);
        cat1Rb.setText(cats[1]);
        cat2Rb.setText(cats[2]);
        cat3Rb.setText(cats[3]);

        dowEt = (EditText) rootView.findViewById(R.id.svcPfCleanerFragAvailDowEt);
        tmFromEt = (EditText) rootView.findViewById(R.id.svcPfCleanerFragAvailTmFromEt);
        tmToEt = (EditText) rootView.findViewById(R.id.svcPfCleanerFragAvailTmToEt);
        minRateEt = (EditText) rootView.findViewById(R.id.svcPfCleanerFragMinRateEt);
        rateTypeTv = (TextView) rootView.findViewById(R.id.svcPfCleanerFragRateTypeTv);
        minDurEt = (EditText) rootView.findViewById(R.id.svcPfCleanerFragMinDurEt);
        durTypeTv = (TextView) rootView.findViewById(R.id.svcPfCleanerFragDurTypeTv);

        locRangeEt = (EditText) rootView.findViewById(R.id.svcPfCleanerFragLocRangeEt);
        locEt = (EditText) rootView.findViewById(R.id.svcPfCleanerFragLocEt);

        // Tapping the location field opens the list of the user's locations.
        locEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                showLocPicker();
            }
        });

        locAddrTv = (TextView) rootView.findViewById(R.id.svcPfCleanerFragLocAddrTv);
        kidsOkCb = (CheckBox) rootView.findViewById(R.id.svcPfCleanerFragKidsOkCb);
        petsOkCb = (CheckBox) rootView.findViewById(R.id.svcPfCleanerFragPetsOkCb);
        certLicCb = (CheckBox) rootView.findViewById(R.id.svcPfCleanerFragCertLicCb);
        descEt = (EditText) rootView.findViewById(R.id.svcPfCleanerFragDescEt);
        statusCb = (CheckBox) rootView.findViewById(R.id.svcPfCleanerFragStatusCb);
        savePgr = (ProgressBar) rootView.findViewById(R.id.svcPfCleanerFragSavePgr);

        saveBtnFl = (FrameLayout) rootView.findViewById(R.id.svcPfCleanerFragSaveBtnFl);

        // Releasing a touch on the save button runs save. The drawable gives the pressed look
        // while the button is held.
        saveBtnFl.setOnTouchListener(new PressStateListener(null, btnDr, new PressStateListener.ReleaseCallback() {
            @Override
            public void onRelease()
            {
                save();
            }
        }));

        dowEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The day picker is seeded with the current mask and returns the new mask to
                // onPrimaryAction under this field's id.
                DayOfWeekPickerDialog.newInstance(BundleBuilder.buildSelectionBundle(dow, tag, dowEt.getId())).show(
                        activity.getFragmentManager(), "Cfm");
            }
        });

        tmFromEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each time picker is seeded with the field's current text in the TM_FMT format.
                TimePickerDialog.newInstance(BundleBuilder.buildDateBundle(getString(R.string.titleAvailableFromTime),
                        tmFromEt.getText().toString(), Codes.DateTimeFormat.TM_FMT, tag, tmFromEt.getId())).show(
                        activity.getFragmentManager(), "Cfm");
            }
        });

        tmToEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog.newInstance(BundleBuilder.buildDateBundle(getString(R.string.titleAvailableToTime),
                        tmToEt.getText().toString(), Codes.DateTimeFormat.TM_FMT, tag, tmToEt.getId())).show(
                        activity.getFragmentManager(), "Cfm");
            }
        });

        // Tapping the duration field opens the 1 to 24 number picker.
        minDurEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHoursPicker();
            }
        });

        locRangeEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getString(R.string.titleNumberOfMiles);
                int min = 1;
                // The range picker allows 1 to 50, seeded from the field, which must hold an int.
                int max = 50;
                int selectedNumber = Integer.parseInt(locRangeEt.getText().toString());

                Bundle args = BundleBuilder.buildIntInputBundle(title, min, max, selectedNumber, tag, locRangeEt.getId());
                NumberPickerDialog.newInstance(args).show(activity.getFragmentManager(), "Cfm");
            }
        });

        // Without this call onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The form is filled once per load: from the edited profile and its location, or from the
        // defaults and the default location.
        if (!loaded) {

            loaded = true;

            if (actType == Codes.ActionType.UPD) {

                populateFields(editedPf);
                loadUserLoc(editedPf.getLocId());

            } else {

                applyDefaults();
                loadDefaultLoc();
            }
        }

        // After a restore the load step above is skipped, so the location fields are refreshed
        // here from the restored userLoc.
        if (userLoc != null) {
            refreshLocView();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);

        // Setting loaded here keeps a later onResume in the same instance from refilling the form.
        loaded = true;

        savedState.putString("Dow_Key", dow);
        savedState.putString("Content_Key", args.getString("Content_Key"));
        savedState.putInt("ActType_Key", actType.getCode());
        savedState.putInt("ActSrc_Key", args.getInt("ActSrc_Key"));
        savedState.putInt("SvcType_Key", args.getInt("SvcType_Key"));
        // The location is saved as JSON, and onCreate parses it back on restore.
        savedState.putString("Loc_Key", gson.toJson(userLoc));
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * As an inner class, the task can read the fragment's activity, network client and saving
     * flag, and it clears that flag on a runtime error.
     */
    private class SaveTask implements Runnable
    {

        private SvcPf pf;
        private Codes.ActionType actType;
        private NotifListenerWithHandler listener;
        private Handler handler;

        /**
         * Holds the profile to send, the mode, the listener that gets the outcome and the handler
         * that gets the result message.
         */
        SaveTask(SvcPf appUser, Codes.ActionType actionType, NotifListenerWithHandler notifListener, Handler notifHandler)
        {
            this.pf = appUser;
            this.actType = actionType;
            listener = notifListener;
            handler = notifHandler;
        }

        @Override
        public void run()
        {

            try {

                // The add and update branches differ only in endpoint, sync operation and message
                // strings.
                switch (actType) {

                    case ADD:

                        // The profile JSON is wrapped in a secure request built with the server's
                        // public key and the active status code.
                        SecMsgReq addRequest = secMsgCrypto.buildRequest(0, userSession.getServerPublicKey(), gson.toJson(pf),
                                activeStatusCode);
                        String output = netClient.postJson(Endpoints.SVC_PF_ADD, gson.toJson(addRequest));
                        SecMsgResp addResponse = gson.fromJson(output, SecMsgResp.class);

                        // Only a response whose status maps to VALID counts as success. A null
                        // response, as Gson returns for empty output, takes the failure branch.
                        if (addResponse != null && Codes.RequestStatus.fromCode(addResponse.getStatus()) == validStatus) {

                            // The reply is decrypted with the user's private key, and the result
                            // becomes the content passed to the listener.
                            String content = secMsgCrypto.decryptResponse(userSession.getPrivateKey(), addResponse);

                            listener.onNotifUpdateWithHandler(handler, Codes.SyncOperation.SVC_PF_ADD, "SvcPf", content, successStatus,
                                    activity.getString(R.string.msgServiceProfileAddSuccess));

                        } else {

                            // On failure the failure text is passed as both the content and the
                            // message.
                            listener.onNotifUpdateWithHandler(handler, Codes.SyncOperation.SVC_PF_ADD, "SvcPf",
                                    activity.getString(R.string.msgServiceProfileAddFail),
                                    failStatus, activity.getString(R.string.msgServiceProfileAddFail));
                        }
                        break;

                    case UPD:

                        SecMsgReq updRequest = secMsgCrypto.buildRequest(0, userSession.getServerPublicKey(), gson.toJson(pf),
                                activeStatusCode);
                        String outputUpd = netClient.postJson(Endpoints.SVC_PF_UPD, gson.toJson(updRequest));
                        SecMsgResp updResponse = gson.fromJson(outputUpd, SecMsgResp.class);

                        // The update branch uses the same VALID check and decryption as the add
                        // branch.
                        if (updResponse != null && Codes.RequestStatus.fromCode(updResponse.getStatus()) == validStatus) {

                            String content = secMsgCrypto.decryptResponse(userSession.getPrivateKey(), updResponse);

                            listener.onNotifUpdateWithHandler(handler, Codes.SyncOperation.SVC_PF_UPD, "SvcPf", content, successStatus,
                                    activity.getString(R.string.msgServiceProfileUpdSuccess));

                        } else {

                            listener.onNotifUpdateWithHandler(handler, Codes.SyncOperation.SVC_PF_UPD, "SvcPf",
                                    activity.getString(R.string.msgServiceProfileUpdFail),
                                    failStatus, activity.getString(R.string.msgServiceProfileUpdFail));
                        }
                        break;

                    default:
                        break;
                }

            } catch (RuntimeException rx) {

                // A runtime error is logged, the saving flag cleared and the failure text sent to
                // the handler; the listener is not notified.
                Log.i("SwiftApp", tag + ".run()--->RNX<" + rx.getMessage() + ">");
                saving = false;
                sendResult(handler, activity.getString(actType == Codes.ActionType.ADD
                        ? R.string.msgServiceProfileAddFail : R.string.msgServiceProfileUpdFail));
            }
        }
    }

    /**
     * Static nested class that keeps its own references to the activity and the two views, not to
     * the fragment.
     */
    private static class SaveHandler extends Handler
    {
        private Activity activity;
        private ProgressBar progress;
        private FrameLayout btn;

        SaveHandler(Activity activity, FrameLayout btn, ProgressBar progress)
        {
            this.activity = activity;
            this.btn = btn;
            this.progress = progress;
        }

        @Override
        public void handleMessage(Message msg)
        {
            Bundle data = msg.getData();

            // Shows the result text from Desc_Key, whether the save succeeded or failed.
            Toast.makeText(activity, data.getString("Desc_Key"), Toast.LENGTH_LONG).show();
            // Hides the progress bar and re-enables the save button that save disabled.
            progress.setVisibility(View.GONE);
            btn.setEnabled(true);
        }
    }
}
