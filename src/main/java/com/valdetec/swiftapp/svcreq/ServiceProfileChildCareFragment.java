/*
 * Drives a form for creating or editing one child care service profile. For an add, it fills the
 * fields from the category's default profile and the user's default location. For an update, it
 * fills them from a profile passed as JSON in the arguments. Picker dialogs opened from the fields
 * report back through onPrimaryAction, which routes each result by the id of the view that opened
 * it. Saving builds a profile from the form, validates it and posts it encrypted on a worker
 * thread; on a valid reply the returned profile is written to the local content provider, a toast
 * is posted through a handler and the back stack is popped. The dow string, the chosen location
 * and the initialized and saving flags carry state between these steps.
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

/**
 * Acts as the listener both for its dialogs' results and for the save task's outcome; the hosting
 * activity must implement UiCallback or attaching throws.
 */
public class ServiceProfileChildCareFragment extends Fragment implements BundleActionListener, NotifListenerWithHandler {
    private View rootView;
    /**
     * Bundle given to newInstance; on recreation onCreate rebuilds it holding only the serialized
     * profile under Content_Key.
     */
    private Bundle args;
    // Seven-character day-of-week bit string, e.g. "0111110"
    private String dow;
    /**
     * Location the profile is tied to; buildProfile copies its id, so it must be set before a
     * save.
     */
    private UserLoc userLoc;
    /**
     * Profile being edited, set only for an update; buildProfile reads its id and its rate and
     * duration unit types from it.
     */
    private SvcPf svcPf;
    private Activity activity;
    private ActionBar actionBar;
    /**
     * Used by save to validate the built profile before anything is sent.
     */
    private LocationQueries profileSaver;
    private Drawable borderDrawable;
    private ContentResolver contentResolver;
    private UiCallback navListener;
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
    private CheckBox certCb;
    private EditText descEt;
    private CheckBox statusCb;
    private RadioButton cat0Rb;
    private RadioButton cat1Rb;
    private RadioButton cat2Rb;
    private RadioButton cat3Rb;
    private FrameLayout saveBtn;
    private ProgressBar progressBar;

    /**
     * Client used by the save task to post the encrypted request and read the raw JSON reply.
     */
    private ServiceHttpClient networkClient = ServiceHttpClient.getInstance();

    /**
     * False until the form has been filled once; onResume fills it only while this is false, so
     * restored or edited values are not overwritten.
     */
    private boolean initialized = false;
    /**
     * Set while a save is running so repeated presses of the save button start no second request;
     * it is cleared when a save ends or fails validation.
     */
    private boolean saving = false;

    /**
     * Add or update mode, read from the arguments or the saved state in onCreate; it chooses
     * defaults or stored values, the profile id, the endpoint and the messages.
     */
    private static Codes.ActionType actType;
    private static String className;
    /**
     * Shared Gson used for request bodies, server replies, saved state and the location passed
     * back by the location dialog.
     */
    private static Gson gson = SaUtil.createGson();
    private static CryptoHelper secMsgHelper = CryptoHelper.getInstance();
    private static UserService userService = UserService.getInstance();
    private static ContentMapper svcPfMapper = ContentMapper.getInstance();
    private static Codes.RequestStatus statusSuccess = Codes.RequestStatus.SUCCESS;
    private static Codes.RequestStatus statusFail = Codes.RequestStatus.FAIL;
    private static Codes.RequestStatus statusValid = Codes.RequestStatus.VALID;
    /**
     * Status code placed in every outgoing request.
     */
    private static int activeStatusCode = Codes.RequestStatus.ACTIVE.getCode();
    private static Codes.ServiceCategory rsrcType = Codes.ServiceCategory.CHILD_CARE;
    /**
     * Category defaults that applyDefaults reads for the schedule, times, rate, duration and
     * range.
     */
    private static RsrcPfDflt defaultProfile = Codes.ServiceCategory.getPfDefaults(rsrcType);
    private static ServiceResources serviceResources = ServiceResources.getInstance();

    public ServiceProfileChildCareFragment() {
        className = getClass().getSimpleName();
    }

    /**
     * Stores the bundle as given; onCreate reads ActType_Key from it, and for an update the
     * profile JSON under Content_Key, so it must hold those keys.
     */
    public static ServiceProfileChildCareFragment newInstance(Bundle args) {
        ServiceProfileChildCareFragment svcPfFrag = new ServiceProfileChildCareFragment();
        svcPfFrag.args = args;
        return svcPfFrag;
    }

    /**
     * Shows the location list dialog unless one with the same tag is already showing, which stops
     * a double tap from stacking two. Target_Key carries locEt's id so the chosen location comes
     * back to the location branch of onPrimaryAction as JSON.
     */
    private void showLocationPicker() {
        FragmentManager fragMgr = activity.getFragmentManager();
        if (fragMgr.findFragmentByTag(UserLocListDialog.class.getSimpleName()) == null) {
            Bundle dlgBundle = new Bundle();
            String title = getString(R.string.titleAvailLocations);
            dlgBundle.putString("Title_Key", title);
            dlgBundle.putString("ActSrc_Key", className);
            dlgBundle.putInt("Target_Key", locEt.getId());
            UserLocListDialog locDlg = UserLocListDialog.newInstance(dlgBundle);
            locDlg.show(activity.getFragmentManager(), UserLocListDialog.class.getSimpleName());
        }
    }

    /**
     * An id of -1 selects the billing location without a query. Otherwise the first row matching
     * the id is used, so the query must return that row; a null cursor leaves userLoc as it was
     * before the views are refreshed.
     */
    private void loadLocation(long locId) {
        if (locId == -1) {
            userLoc = userService.getBillingLocation();
        } else {
            ContentResolver contentResolver = activity.getContentResolver();
            String predicate = "UserLocId = ?";
            String[] predParams = {Long.toString(locId)};
            Cursor cursor = contentResolver.query(SwiftProviderContract.UserLocView.uri, SwiftProviderContract.UserLocView.projection, predicate, predParams, null);
            if (cursor != null) {
                UserLocMapper locMapper = new UserLocMapper();
                List<UserLoc> userLocList = locMapper.readUserLocList(cursor);
                userLoc = userLocList.get(0);
                cursor.close();
            }
        }
        updateLocationViews();
    }

    /**
     * Converts the profile to column values and inserts it through the insert URI, returning the
     * provider's URI for the new row.
     */
    private Uri insertProfile(SvcPf profile) {
        ContentValues values = svcPfMapper.svcPfToValues(profile);
        return contentResolver.insert(SwiftProviderContract.SvcPf2.insUri, values);
    }

    /**
     * The id is stripped from the values so only the other columns are rewritten, and the same id
     * picks the row in the where clause.
     */
    private int updateProfile(SvcPf profile) {
        ContentValues values = svcPfMapper.svcPfToValues(profile);
        values.remove("SvcPfId");
        String predicate = "SvcPfId = ?";
        String[] predParams = {Long.toString(profile.getPfId())};
        return contentResolver.update(SwiftProviderContract.SvcPf2.updUri, values, predicate, predParams);
    }

    /**
     * Joins the two address lines with a comma, or returns the first line alone when the second is
     * null or empty.
     */
    private String formatAddress(UserLoc userLoc) {
        String addr1 = userLoc.getAddr1();
        String addr2 = userLoc.getAddr2();
        return (addr2 != null && !addr2.isEmpty()) ? addr1 + ", " + addr2 : addr1;
    }

    /**
     * Requires userLoc to be set. Names longer than 20 characters are cut to their first 20 plus
     * "...", so a 25-character name shows 23 characters. The address line fills the format
     * resource with the street part and the city, state and zip part.
     */
    private void updateLocationViews() {
        String loc = userLoc.getLoc();
        String locTxt = (loc.length() > 20) ? loc.substring(0, 20) + "..." : loc;
        locEt.setText(locTxt);
        String text = String.format(activity.getString(R.string.valLoc1Loc2), formatAddress(userLoc), formatCityState(userLoc));
        locAddrTv.setText(text);
    }

    /**
     * Produces "city, state zip" from the location's fields.
     */
    private String formatCityState(UserLoc userLoc) {
        return userLoc.getCity() + ", " + userLoc.getState() + " " + userLoc.getZip();
    }

    /**
     * Starts from the billing location, then queries the active locations sorted default-flagged
     * first, then by status, then newest modification. The first row replaces the billing location
     * only when its default flag is above zero; with no rows or no default flag the billing
     * location stays.
     */
    private void loadDefaultLocation() {
        userLoc = userService.getBillingLocation();
        ContentResolver contentResolver = activity.getContentResolver();
        String predicate = "Status = ?";
        String[] predParams = {Integer.toString(Codes.RequestStatus.ACTIVE.getCode())};
        String sortOrder = "IsDflt DESC,Status DESC, dateTime(ModDt) DESC";
        Cursor cursor = contentResolver.query(SwiftProviderContract.UserLocView.uri, SwiftProviderContract.UserLocView.projection, predicate, predParams, sortOrder);
        if (cursor != null) {
            int cnt = cursor.getCount();
            if (cnt > 0) {
                UserLocMapper locMapper = new UserLocMapper();
                List<UserLoc> userLocList = locMapper.readUserLocList(cursor);
                if (userLocList.get(0).getIsDflt() > 0) {
                    userLoc = userLocList.get(0);
                }
            }
            cursor.close();
        }
        updateLocationViews();
    }

    /**
     * Opens a 1 to 24 picker seeded with the current duration; the field text must parse as an
     * integer or parseInt throws. The result returns to onPrimaryAction under durEt's id.
     */
    private void showHoursPicker() {
        String title = getString(R.string.titleNumberofHours);
        Bundle args = BundleBuilder.buildIntInputBundle(title, 1, 24, Integer.parseInt(durEt.getText().toString()), className, durEt.getId());
        NumberPickerDialog numberPickerDialog = NumberPickerDialog.newInstance(args);
        numberPickerDialog.show(activity.getFragmentManager(), "Cfm");
    }

    /**
     * Sets the day string from the default schedule type: WEEKDAY gives "0111110", WEEKEND gives
     * "1000001", and any other type, DAILY included, gives "1111111". The other fields take the
     * defaults, with kids and pets checked, certification unchecked, the profile active and the
     * first category selected.
     */
    private void applyDefaults() {
        dow = "0000000";
        dowEt.setText("");
        Codes.ScheduleType schedType = defaultProfile.getAvailType();
        if (schedType == Codes.ScheduleType.DAILY) {
            dow = "1111111";
        }
        if (schedType == Codes.ScheduleType.WEEKDAY) {
            dow = "0111110";
        } else if (schedType == Codes.ScheduleType.WEEKEND) {
            dow = "1000001";
        } else
            dow = "1111111";
        String dayNames = SaUtil.weekdayBitsToNames(dow);
        dowEt.setText(dayNames);
        tmFromEt.setText(defaultProfile.getTmFrm());
        tmToEt.setText(defaultProfile.getTmTo());
        rateEt.setText(AppConfig.intFormat.format(defaultProfile.getRate()));
        durEt.setText(String.valueOf(defaultProfile.getDur()));
        rangeEt.setText(String.valueOf(defaultProfile.getRange()));
        kidsOkCb.setChecked(true);
        petsOkCb.setChecked(true);
        certCb.setChecked(false);
        descEt.setText("");
        statusCb.setChecked(true);
        cat0Rb.setChecked(true);
    }

    /**
     * Category codes 0 to 3 select the matching radio button and any other code falls back to the
     * first. An empty day string becomes all zeros with a blank field. Rate and duration labels
     * switch to their per-day forms only when the stored unit codes match DAY.
     */
    private void populateForm(SvcPf profile) {
        switch (profile.getCat1()) {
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
                cat0Rb.setChecked(true);
                break;
        }
        dow = profile.getDow();
        if (!dow.equals("")) {
            String dayNames = SaUtil.weekdayBitsToNames(dow);
            dowEt.setText(dayNames);
        } else {
            dow = "0000000";
            dowEt.setText("");
        }
        tmFromEt.setText(profile.getTmFrm());
        tmToEt.setText(profile.getTmTo());
        // The stored rate is shown in full, for example 12.75 keeps its cents.
        rateEt.setText(String.valueOf(profile.getRate()));
        String rateUnits = getString(R.string.lblPerHr);
        if (profile.getRateType() == Codes.TimeUnit.DAY.getCode()) {
            rateUnits = getString(R.string.lblPerDay);
        }
        rateTypeTv.setText(rateUnits);

        String durLbl = getString(R.string.lblMinDuration2);
        if (profile.getDurType() == Codes.BillingUnit.DAY.getCode()) {
            durLbl = getString(R.string.lblMinDurationDay1);
        }
        durTypeTv.setText(durLbl);
        durEt.setText(AppConfig.intFormat.format(profile.getDur()));

        rangeEt.setText(String.valueOf(profile.getRngFrm()));
        // Flags are stored as integers and only 1 shows as checked, so any other value appears
        // unchecked.
        kidsOkCb.setChecked((profile.getKidsOk() == 1));
        petsOkCb.setChecked((profile.getPetsOk() == 1));
        certCb.setChecked((profile.getCert() == 1));
        descEt.setText(profile.getDesc());
        statusCb.setChecked((profile.getStatus() == 1));
    }

    /**
     * Any parse failure here, such as a non-numeric rate or range, throws and is caught by save,
     * which shows a failure dialog instead. A new profile gets id -1; an update reuses the stored
     * id.
     */
    private SvcPf buildProfile() {
        SvcPf svcPf = new SvcPf();
        if (actType == Codes.ActionType.ADD) {
            svcPf.setPfId(-1L);
        } else {
            svcPf.setPfId(this.svcPf.getPfId());
        }
        svcPf.setUserId(userService.getUserId());
        svcPf.setRsrcType(rsrcType.getCode());

        // When more than one button reads checked, the last one tested wins; with none checked the
        // code stays 0.
        int cat1Code = 0;
        if (cat0Rb.isChecked()) {
            cat1Code = 0;
        }
        if (cat1Rb.isChecked()) {
            cat1Code = 1;
        }
        if (cat2Rb.isChecked()) {
            cat1Code = 2;
        }
        if (cat3Rb.isChecked()) {
            cat1Code = 3;
        }
        svcPf.setCat1(cat1Code);
        // cat2 is always saved as 0. rateType and durType are 0 for a new profile; an update keeps
        // the stored units.
        svcPf.setCat2(0);

        svcPf.setDow(dow);
        svcPf.setTmFrm(tmFromEt.getText().toString());
        svcPf.setTmTo(tmToEt.getText().toString());
        svcPf.setRate(Double.parseDouble(rateEt.getText().toString()));
        svcPf.setRateType(actType == Codes.ActionType.ADD ? 0 : this.svcPf.getRateType());
        svcPf.setDur(Double.parseDouble(durEt.getText().toString()));
        svcPf.setDurType(actType == Codes.ActionType.ADD ? 0 : this.svcPf.getDurType());
        svcPf.setRngFrm(Integer.parseInt(rangeEt.getText().toString()));
        // A null location throws here and lands in the same failure path in save as a parse error.
        svcPf.setLocId(userLoc.getLocId());
        svcPf.setKidsOk((kidsOkCb.isChecked()) ? 1 : 0);
        svcPf.setPetsOk((petsOkCb.isChecked()) ? 1 : 0);
        svcPf.setCert((certCb.isChecked()) ? 1 : 0);
        svcPf.setDesc(descEt.getText().toString().trim());
        svcPf.setStatus((statusCb.isChecked()) ? 1 : 0);
        // Stamps the modification time when the profile is built, before validation and sending.
        svcPf.setModDt(new Date());
        return svcPf;
    }

    /**
     * Runs one add or update request off the calling thread. Both branches encrypt the profile
     * JSON for the server's public key, post it and parse the reply. Only a reply whose status
     * maps to VALID is decrypted with the user's private key and passed on as a success; a null or
     * other reply is reported as a failure with the failure message as its content.
     */
    private class SaveTask implements Runnable {
        private SvcPf profile;
        private NotifListenerWithHandler listener;
        private Handler handler;
        private Codes.ActionType actionType;

        SaveTask(SvcPf profile, Codes.ActionType actionType, NotifListenerWithHandler listener, Handler handler) {
            this.profile = profile;
            this.actionType = actionType;
            this.listener = listener;
            this.handler = handler;
        }

        @Override
        public void run() {
            String responseTxt;
            SecMsgResp secMsgResp;
            try {
                switch (actionType) {
                    case ADD:
                        // The request wraps the profile JSON, with 0 as its first argument and the
                        // active code as its status.
                        SecMsgReq secMsgReq = secMsgHelper.buildRequest(0, userService.getServerPublicKey(), gson.toJson(profile), activeStatusCode);
                        responseTxt = networkClient.postJson(Endpoints.SVC_PF_ADD, gson.toJson(secMsgReq));
                        secMsgResp = gson.fromJson(responseTxt, SecMsgResp.class);
                        // A reply that Gson reads as null takes the failure branch along with any
                        // non-VALID status.
                        if (secMsgResp != null && Codes.RequestStatus.fromCode(secMsgResp.getStatus()) == statusValid) {
                            responseTxt = secMsgHelper.decryptResponse(userService.getPrivateKey(), secMsgResp);
                            listener.onNotifUpdateWithHandler(handler, Codes.SyncOperation.SVC_PF_ADD, "SvcPf", responseTxt,
                                    statusSuccess, activity.getString(R.string.msgServiceProfileAddSuccess));
                        } else {
                            listener.onNotifUpdateWithHandler(handler, Codes.SyncOperation.SVC_PF_ADD, "SvcPf", activity.getString(R.string.msgServiceProfileAddFail),
                                    statusFail, activity.getString(R.string.msgServiceProfileAddFail));
                        }
                        break;
                    // Same steps as the add branch, differing only in endpoint, sync operation and
                    // message strings.
                    case UPD:
                        secMsgReq = secMsgHelper.buildRequest(0, userService.getServerPublicKey(), gson.toJson(profile), activeStatusCode);
                        responseTxt = networkClient.postJson(Endpoints.SVC_PF_UPD, gson.toJson(secMsgReq));
                        secMsgResp = gson.fromJson(responseTxt, SecMsgResp.class);
                        if (secMsgResp != null && Codes.RequestStatus.fromCode(secMsgResp.getStatus()) == statusValid) {
                            responseTxt = secMsgHelper.decryptResponse(userService.getPrivateKey(), secMsgResp);
                            listener.onNotifUpdateWithHandler(handler, Codes.SyncOperation.SVC_PF_UPD, "SvcPf", responseTxt,
                                    statusSuccess, activity.getString(R.string.msgServiceProfileUpdSuccess));
                        } else {
                            listener.onNotifUpdateWithHandler(handler, Codes.SyncOperation.SVC_PF_UPD, "SvcPf", activity.getString(R.string.msgServiceProfileUpdFail),
                                    statusFail, activity.getString(R.string.msgServiceProfileUpdFail));
                        }
                        break;
                    default:
                        break;
                }
            } catch (RuntimeException rntx) {
                // Runtime errors from building, posting, parsing or decrypting end here: saving is
                // cleared and the failure text goes to the handler, which hides the progress bar
                // and re-enables the button.
                Log.i("SwiftApp", className + ".run()--->RNX<" + rntx.getMessage() + ">");
                saving = false;
                sendResult(handler, activity.getString(actionType == Codes.ActionType.ADD
                        ? R.string.msgServiceProfileAddFail : R.string.msgServiceProfileUpdFail));
            }
        }
    }

    /**
     * Entry point of the save button. The saving flag makes repeat presses return at once until
     * the current attempt ends. A build failure or a validation message clears the flag and shows
     * a dialog; otherwise the button is disabled, the progress bar shown and the keyboard hidden
     * before the worker thread starts.
     */
    public void save() {
        if (saving) {
            return;
        }
        saving = true;
        SvcPf svcPf;
        try {
            svcPf = buildProfile();
        } catch (RuntimeException rnx) {
            saving = false;
            FailAlertDialog.newInstance(getString(R.string.titleFailedValidation),
                    getString(actType == Codes.ActionType.ADD ? R.string.msgServiceProfileAddFail : R.string.msgServiceProfileUpdFail))
                    .show(activity.getFragmentManager(), FailAlertDialog.class.getSimpleName());
            return;
        }
        // An empty string means the profile passed; any other text is the message shown in the
        // failure dialog.
        String failMsg = profileSaver.validateProfile(svcPf, actType);
        if (failMsg.equals("")) {
            saveBtn.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            // The handler is created on the thread calling save, so the messages the worker sends
            // to it are handled on this thread.
            Handler handler = new ToastHandler(activity, saveBtn, progressBar);
            Runnable runnable = new SaveTask(svcPf, actType, this, handler);
            new Thread(runnable).start();
        } else {
            saving = false;
            FragmentManager fm = activity.getFragmentManager();
            String title = getString(R.string.titleFailedValidation);
            FailAlertDialog failDlg = FailAlertDialog.newInstance(title, failMsg);
            failDlg.show(fm, FailAlertDialog.class.getSimpleName());
        }
    }

    /**
     * Routes each dialog result by Target_Key, the id of the field that opened the dialog. Time,
     * duration and range results are strings written straight into their fields; the location
     * result is a UserLoc in JSON.
     */
    @Override
    public void onPrimaryAction(Bundle dlgBundle) {
        int targetId = dlgBundle.getInt("Target_Key");
        switch (targetId) {
            case R.id.svcPfChildCareFragAvailDowEt:
                // A null or empty result is stored as is in dow and blanks the field.
                dow = dlgBundle.getString("Result_Key");
                if (dow != null && !dow.equals("")) {
                    String dayNames = SaUtil.weekdayBitsToNames(dow);
                    dowEt.setText(dayNames);
                } else {
                    dowEt.setText("");
                }
                break;
            case R.id.svcPfChildCareFragAvailTmFromEt:
                tmFromEt.setText(dlgBundle.getString("Result_Key"));
                break;
            case R.id.svcPfChildCareFragAvailTmToEt:
                tmToEt.setText(dlgBundle.getString("Result_Key"));
                break;
            case R.id.svcPfChildCareFragMinDurEt:
                durEt.setText(dlgBundle.getString("Result_Key"));
                break;
            case R.id.svcPfChildCareFragLocRangeEt:
                rangeEt.setText(dlgBundle.getString("Result_Key"));
                break;
            case R.id.svcPfChildCareFragLocEt:
                String serializedLoc = dlgBundle.getString("Result_Key");
                userLoc = gson.fromJson(serializedLoc, UserLoc.class);
                updateLocationViews();
                break;
            default:
                Log.i("SwiftApp", className + ".fragCbHandler(Bundle dlgBundle)--------->targetId<" + targetId + ">");
                break;
        }
    }

    /**
     * A positive Receipt_Key clears initialized so the next onResume refills the form from the
     * stored profile or the defaults.
     */
    @Override
    public void onSecondaryAction(Bundle dlgBundle) {
        int cancel = dlgBundle.getInt("Receipt_Key");
        if (cancel > 0) {
            initialized = false;
        }
    }

    /**
     * Caches the activity and the objects taken from it that later callbacks use; if the context
     * is not an activity these stay null. A host that does not implement UiCallback gets a
     * ClassCastException, so the action bar handlers can rely on navListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.activity = (Activity) context;
            actionBar = activity.getActionBar();
            contentResolver = activity.getContentResolver();
            profileSaver = new LocationQueries(activity);
            borderDrawable = activity.getDrawable(R.drawable.sa_border_std_btn_down);
            try {
                navListener = (UiCallback) this.activity;
            } catch (ClassCastException cc) {
                Log.i("SwiftApp", className + ".onAttach(Activity activity)--->CCX<" + cc.getMessage() + ">");
                throw new ClassCastException(activity.toString() + " missing implementation!");
            }
        }
    }

    /**
     * On first creation the mode comes from the arguments. On recreation the saved state supplies
     * mode, day string and location, and initialized is set true so onResume keeps them instead of
     * reloading. In both cases an update deserializes the profile from Content_Key.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            actType = Codes.ActionType.fromCode(args.getInt("ActType_Key"));
        } else {
            initialized = true;
            args = new Bundle();
            String serializedProfile = savedInstanceState.getString("Content_Key");
            args.putString("Content_Key", serializedProfile);
            actType = Codes.ActionType.fromCode(savedInstanceState.getInt("ActType_Key"));
            dow = savedInstanceState.getString("Dow_Key");
            String serializedLoc = savedInstanceState.getString("Loc_Key");
            userLoc = gson.fromJson(serializedLoc, UserLoc.class);
        }

        if (actType == Codes.ActionType.UPD) {
            String serializedProfile = args.getString("Content_Key");
            svcPf = gson.fromJson(serializedProfile, SvcPf.class);
        }
    }

    /**
     * Replaces the action bar title with a custom view reading "New" or "Update" plus the category
     * name and "Profile". Releasing a touch on the title opens the help screen, and the home
     * item's view returns to the main screen. The menu is cleared before inflating so items are
     * not doubled.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setIcon(serviceResources.getIcon(rsrcType));
        View customView = activity.getLayoutInflater().inflate(R.layout.action_bar, null);
        TextView actionBarTitle = (TextView) customView.findViewById(R.id.actionBarTitleTv);
        if (actType == Codes.ActionType.ADD) {
            actionBarTitle.setText("New " + Codes.ServiceCategory.nameFromCode(rsrcType.getCode()) + " Profile");
        } else if (actType == Codes.ActionType.UPD) {
            actionBarTitle.setText("Update " + Codes.ServiceCategory.nameFromCode(rsrcType.getCode()) + " Profile");
        }
        actionBarTitle.setOnTouchListener(new PressStateListener(null, borderDrawable, new PressStateListener.ReleaseCallback() {
            @Override
            public void onRelease() {
                navListener.onNavigate(Codes.ScreenId.HELP_SUPPORT, new Bundle());
            }
        }));
        actionBar.setCustomView(customView);
        menu.clear();
        inflater.inflate(R.menu.sa_all_ab_mn, menu);
        MenuItem homeMenuItem = menu.findItem(R.id.abMnHomeItem);
        View actionView = homeMenuItem.getActionView();
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navListener.onNavigate(Codes.ScreenId.SA_MAIN, new Bundle());
            }
        });
        homeMenuItem.setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Inflates the form, binds every view and wires each field to its picker dialog, which returns
     * through onPrimaryAction keyed by the field's id. Form values are filled later, in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedBundle) {
        rootView = inflater.inflate(R.layout.svc_pf_childcare_frag, container, false);
        Drawable btnBorderDownDr = activity.getDrawable(R.drawable.sa_border_std_btn_down_dr);

        cat0Rb = (RadioButton) rootView.findViewById(R.id.svcPfChildCareFragCat1V0Rb);
        cat1Rb = (RadioButton) rootView.findViewById(R.id.svcPfChildCareFragCat1V1Rb);
        cat2Rb = (RadioButton) rootView.findViewById(R.id.svcPfChildCareFragCat1V2Rb);
        cat3Rb = (RadioButton) rootView.findViewById(R.id.svcPfChildCareFragCat1V3Rb);

        // The category resource must supply at least four names, one per radio button, or the
        // indexing throws.
        String[] categories = serviceResources.getCategories(rsrcType);
        cat0Rb.setText(categories[0]);
        cat1Rb.setText(categories[1]);
        cat2Rb.setText(categories[2]);
        cat3Rb.setText(categories[3]);

        dowEt = (EditText) rootView.findViewById(R.id.svcPfChildCareFragAvailDowEt);
        tmFromEt = (EditText) rootView.findViewById(R.id.svcPfChildCareFragAvailTmFromEt);
        tmToEt = (EditText) rootView.findViewById(R.id.svcPfChildCareFragAvailTmToEt);
        rateEt = (EditText) rootView.findViewById(R.id.svcPfChildCareFragMinRateEt);
        rateTypeTv = (TextView) rootView.findViewById(R.id.svcPfChildCareFragRateTypeTv);
        durEt = (EditText) rootView.findViewById(R.id.svcPfChildCareFragMinDurEt);
        durTypeTv = (TextView) rootView.findViewById(R.id.svcPfChildCareFragDurTypeTv);
        rangeEt = (EditText) rootView.findViewById(R.id.svcPfChildCareFragLocRangeEt);
        locEt = (EditText) rootView.findViewById(R.id.svcPfChildCareFragLocEt);
        locEt.setOnClickListener(new View.OnClickListener() {
                                     @Override
                                     public void onClick(View v) {
                                         showLocationPicker();
                                     }
                                 }
        );
        locAddrTv = (TextView) rootView.findViewById(R.id.svcPfChildCareFragLocAddrTv);
        kidsOkCb = (CheckBox) rootView.findViewById(R.id.svcPfChildCareFragKidsOkCb);
        petsOkCb = (CheckBox) rootView.findViewById(R.id.svcPfChildCareFragPetsOkCb);
        certCb = (CheckBox) rootView.findViewById(R.id.svcPfChildCareFragCertLicCb);
        descEt = (EditText) rootView.findViewById(R.id.svcPfChildCareFragDescEt);
        statusCb = (CheckBox) rootView.findViewById(R.id.svcPfChildCareFragStatusCb);

        progressBar = (ProgressBar) rootView.findViewById(R.id.svcPfChildCareFragSavePgr);
        saveBtn = (FrameLayout) rootView.findViewById(R.id.svcPfChildCareFragSaveBtnFl);
        saveBtn.setOnTouchListener(new PressStateListener(null, btnBorderDownDr, new PressStateListener.ReleaseCallback() {
            @Override
            public void onRelease() {
                save();
            }
        }));

        // Passes the current dow string to the day picker along with this field's id for routing
        // the result.
        dowEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = BundleBuilder.buildSelectionBundle(dow, className, dowEt.getId());
                DayOfWeekPickerDialog dowPickerDialog = DayOfWeekPickerDialog.newInstance(args);
                dowPickerDialog.show(activity.getFragmentManager(), "Cfm");
            }
        });
        tmFromEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fromTime = tmFromEt.getText().toString();
                String msg = getString(R.string.titleAvailableFromTime);
                Bundle args = BundleBuilder.buildDateBundle(msg, fromTime, Codes.DateTimeFormat.TM_FMT, className, tmFromEt.getId());
                TimePickerDialog fragment = TimePickerDialog.newInstance(args);
                fragment.show(activity.getFragmentManager(), "Cfm");
            }
        });
        tmToEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String toTime = tmToEt.getText().toString();
                String msg = getString(R.string.titleAvailableToTime);
                Bundle args = BundleBuilder.buildDateBundle(msg, toTime, Codes.DateTimeFormat.TM_FMT, className, tmToEt.getId());
                TimePickerDialog fragment = TimePickerDialog.newInstance(args);
                fragment.show(activity.getFragmentManager(), "Cfm");
            }
        });
        durEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHoursPicker();
            }
        });
        // Range picker allows 1 to 50 and, like the hours picker, needs the field to hold an
        // integer.
        rangeEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getString(R.string.titleNumberOfMiles);
                Bundle args = BundleBuilder.buildIntInputBundle(title, 1, 50, Integer.parseInt(rangeEt.getText().toString()), className, rangeEt.getId());
                NumberPickerDialog numberPickerDialog = NumberPickerDialog.newInstance(args);
                numberPickerDialog.show(activity.getFragmentManager(), "Cfm");
            }
        });
        // Lets this fragment supply the options menu built in onCreateOptionsMenu.
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * The first resume fills the form: an update loads the stored profile and its location, an add
     * loads defaults and the default location. Every resume then redraws the location views if a
     * location is known, which shows a location restored in onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!initialized) {
            initialized = true;
            if (actType == Codes.ActionType.UPD) {
                populateForm(svcPf);
                loadLocation(svcPf.getLocId());
            } else {
                applyDefaults();
                loadDefaultLocation();
            }
        }
        if (userLoc != null) {
            updateLocationViews();
        }
    }

    /**
     * Writes the day string, profile JSON, mode and location JSON that onCreate reads back on
     * recreation. Setting initialized keeps a later onResume on this instance from overwriting the
     * user's edits.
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
        String serializedLoc = gson.toJson(userLoc);
        outState.putString("Loc_Key", serializedLoc);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Receives the result message from sendResult: it shows the Desc_Key text as a long toast,
     * hides the progress bar and re-enables the save button, which stays disabled until such a
     * message arrives.
     */
    private static class ToastHandler extends Handler {
        private Activity activity;
        private FrameLayout saveBtn;
        private ProgressBar progressBar;

        ToastHandler(Activity activity, FrameLayout saveBtn, ProgressBar progressBar) {
            this.activity = activity;
            this.saveBtn = saveBtn;
            this.progressBar = progressBar;
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle msgBundle = msg.getData();
            String desc = msgBundle.getString("Desc_Key");
            Toast toast = Toast.makeText(activity, desc, Toast.LENGTH_LONG);
            toast.show();
            progressBar.setVisibility(View.GONE);
            saveBtn.setEnabled(true);
        }
    }

    /**
     * Called by the save task with the outcome. On success the content is the decrypted profile
     * JSON from the server, inserted for an add or updated by id for an update; then the result
     * goes to the handler, saving is cleared and the back stack is popped. On failure saving is
     * cleared, the message goes to the handler and is also shown in a dialog.
     */
    @Override
    public void onNotifUpdateWithHandler(Handler handler, Codes.SyncOperation syncOp, String tableName, String content, Codes.RequestStatus requestStatus, String operationResult) {
        if (requestStatus == Codes.RequestStatus.SUCCESS) {
            try {
                SvcPf svcPf = gson.fromJson(content, SvcPf.class);
                switch (syncOp) {
                    case SVC_PF_ADD:
                        insertProfile(svcPf);
                        break;
                    case SVC_PF_UPD:
                        updateProfile(svcPf);
                        break;
                    default:
                        break;
                }
                sendResult(handler, operationResult);
                saving = false;
                activity.getFragmentManager().popBackStack();
            } catch (RuntimeException rnx) {
                Log.i("SwiftApp", className + ".run()--->RNX<" + rnx.getMessage() + ">");
            }

        } else {
            saving = false;
            sendResult(handler, operationResult);
            MessageDialog dialog = MessageDialog.newInstance(Codes.ActionType.ADD, operationResult);
            dialog.show(activity.getFragmentManager(), MessageDialog.class.getSimpleName());
        }

    }

    /**
     * Passes a save result message to the result handler.
     */
    private static void sendResult(Handler handler, String operationResult) {
        // Message.obtain binds the message to the handler, so sendToTarget delivers it there.
        Message message = Message.obtain(handler);
        Bundle msgBundle = new Bundle();
        msgBundle.putString("Desc_Key", operationResult);
        message.setData(msgBundle);
        message.sendToTarget();
    }
}
