/*
 * Edits a helper-category service profile and saves it to the server and then to the local content
 * provider. In add mode, onResume fills the form from the category defaults and the default active
 * location. In update mode it fills the form from a SvcPf that onCreate parses from the
 * "Content_Key" JSON. Picker dialogs opened from the fields report back through onPrimaryAction,
 * keyed by the target view id. The save button calls submit, which builds and validates a SvcPf
 * and starts a SaveTask thread. That thread sends an encrypted request, decrypts the reply and
 * calls onNotifUpdateWithHandler, which writes the returned profile locally, while
 * SaveResultHandler shows a toast on the UI thread.
 */
package com.valdetec.swiftapp.svcreq;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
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

public class ServiceProfileEditFragment extends Fragment implements BundleActionListener,NotifListenerWithHandler {

    /**
     * Add or update mode, set in onCreate; because it is static, every instance of this class
     * shares it, and buildProfile, submit, SaveTask and onCreateOptionsMenu all read it.
     */
    private static Codes.ActionType actType;
    /**
     * Set by each constructor to the simple class name; passed to the picker dialogs as the source
     * and used in log tags.
     */
    private static String fragmentName;
    private static Gson gson;
    /**
     * Builds the encrypted request body and decrypts the server reply inside SaveTask.
     */
    private static CryptoHelper secMsgBuilder;
    private static UserService userSession;
    private static ContentMapper svcPfMapper;

    private static Codes.RequestStatus successStatus;
    private static Codes.RequestStatus failStatus;
    private static Codes.RequestStatus validStatus;
    /**
     * Sent as the status argument of every add and update request built in SaveTask.
     */
    private static int activeStatusCode;

    private static ServiceResources resources;
    /**
     * Fixed to HELPER; it selects the default profile, the action bar icon, the category labels
     * and the rsrcType code written into each built profile.
     */
    private static Codes.ServiceCategory rsrcType;
    private static RsrcPfDflt defaultProfile;

    private ServiceHttpClient httpClient;

    private Activity activity;
    private ActionBar actionBar;
    private ContentResolver resolver;
    private View rootView;
    private EditText locField,dowField,tmFromField,tmToField,rateField,durField,rangeField,descField;
    private TextView locAddrView,rateTypeView,durTypeView;
    private CheckBox kidsOkBox,petsOkBox,certBox,statusBox;
    private ProgressBar saveProgress;
    private FrameLayout saveButton;
    private RadioButton catRadio0,catRadio1,catRadio2,catRadio3;
    private Drawable borderDrawable;
    private UiCallback navigator;

    /**
     * Bundle given to newInstance, holding "ActType_Key" and, in update mode, "Content_Key";
     * onCreate rebuilds it from saved state when the fragment is recreated.
     */
    private Bundle args;
    /**
     * True once the form has been filled, so onResume does not overwrite user edits; onCreate sets
     * it on restore, onSaveInstanceState sets it, and onSecondaryAction can clear it to force a
     * refill.
     */
    private boolean initialized;
    /**
     * Guards submit against starting a second save while a SaveTask is running.
     */
    private boolean submitting;
    /**
     * Only set in update mode; buildProfile takes its id, rate type and duration type from it.
     */
    private SvcPf existingProfile;
    /**
     * Seven '0'/'1' characters, one per weekday; fillDefaults maps WEEKEND to "1000001", so the
     * first and last positions are the weekend days.
     */
    private String dowValue;
    /**
     * Location shown in the form; its id goes into the built profile, and it is saved as JSON
     * under "Loc_Key".
     */
    private UserLoc userLoc;
    private LocationQueries validator;

    static {
        // Runs once when the class loads, so these shared helpers and defaults exist before any
        // instance is built.
        gson = SaUtil.createGson();
        secMsgBuilder = CryptoHelper.getInstance();
        userSession = UserService.getInstance();
        svcPfMapper = ContentMapper.getInstance();

        successStatus = Codes.RequestStatus.SUCCESS;
        failStatus = Codes.RequestStatus.FAIL;
        validStatus = Codes.RequestStatus.VALID;
        activeStatusCode = Codes.RequestStatus.ACTIVE.getCode();

        rsrcType = Codes.ServiceCategory.HELPER;
        defaultProfile = Codes.ServiceCategory.getPfDefaults(rsrcType);
        resources = ServiceResources.getInstance();
    }

    /**
     * Public no-arg constructor that the framework uses when recreating the fragment; such an
     * instance has no args until onCreate rebuilds them from saved state.
     */
    public ServiceProfileEditFragment() {
        httpClient = ServiceHttpClient.getInstance();
        initialized = false;
        submitting = false;
        fragmentName = getClass().getSimpleName();
    }

    /**
     * Joins the two address lines with ", " only when the second is non-empty, e.g. "12 Main St"
     * and "Apt 4" give "12 Main St, Apt 4"; a null or empty second line returns the first
     * unchanged.
     */
    private String formatAddress(UserLoc loc) {
        String addr1 = loc.getAddr1();
        String addr2 = loc.getAddr2();
        if (addr2 != null && !addr2.isEmpty()) {
            addr1 += ", " + addr2;
        }
        return addr1;
    }

    /**
     * An id of -1 selects the session's billing location; any other id queries UserLocView for
     * that row and takes the first mapped result.
     */
    private void loadLocation(long locId) {
        if (locId == -1) {
            userLoc =userSession.getBillingLocation();
        } else {
            String[] selArgs = {Long.toString(locId)};
            Cursor cursor = activity.getContentResolver().query(SwiftProviderContract.UserLocView.uri,
                    SwiftProviderContract.UserLocView.projection,
                    "UserLocId = ?",selArgs,null);

            // A null cursor leaves userLoc as it was before the query.
            if (cursor != null ) {
                UserLocMapper mapper = new UserLocMapper();
                List<UserLoc> locList = mapper.readUserLocList(cursor);
                userLoc =locList.get(0);
                cursor.close();
            }
        }
        // refreshLocationView dereferences userLoc, so a location must be set by this point.
        refreshLocationView();
    }

    /**
     * Copies a stored profile into the form. Category codes 0–3 check the matching radio button,
     * and any other code falls back to the first one.
     */
    private void populateForm(SvcPf pfItem) {
        switch (pfItem.getCat1()) {
            case 0:
                catRadio0.setChecked(true);
                break;
            case 1:
                catRadio1.setChecked(true);
                break;
            case 2:
                catRadio2.setChecked(true);
                break;
            case 3:
                catRadio3.setChecked(true);
                break;
            default:
                catRadio0.setChecked(true);
                break;
        }

        dowValue = pfItem.getDow();
        // An empty stored schedule is reset to all-zero bits with a blank field, so buildProfile
        // still sends seven characters.
        if (!dowValue.equals("")) {
            String dowLabel = SaUtil.weekdayBitsToNames(dowValue);
            dowField.setText(dowLabel);
        } else {
            dowValue = "0000000";
            dowField.setText("");
        }

        tmFromField.setText(pfItem.getTmFrm());
        tmToField.setText(pfItem.getTmTo());

        // The stored rate is shown in full, so 12.75 keeps its cents.
        rateField.setText(String.valueOf(pfItem.getRate()));
        String hr = getString(R.string.lblPerHr);
        // Only the DAY time-unit code shows the per-day label; every other rate type shows
        // per-hour.
        String unit =pfItem.getRateType() == Codes.TimeUnit.DAY.getCode()? getString(R.string.lblPerDay) :hr;
        rateTypeView.setText(unit);

        String ho = getString(R.string.lblMinDuration2);
        unit =pfItem.getDurType() == Codes.BillingUnit.DAY.getCode()? getString(R.string.lblMinDurationDay1) :ho;
        durTypeView.setText(unit);
        // Duration goes through AppConfig.intFormat, while range below is an integer shown with
        // String.valueOf.
        durField.setText(AppConfig.intFormat.format(pfItem.getDur()));

        rangeField.setText(String.valueOf(pfItem.getRngFrm()));

        // Each flag is stored as an int, and only the value 1 checks its box.
        kidsOkBox.setChecked(pfItem.getKidsOk() == 1);
        petsOkBox.setChecked(pfItem.getPetsOk() == 1);
        certBox.setChecked(pfItem.getCert() == 1);

        descField.setText(pfItem.getDesc());
        statusBox.setChecked(pfItem.getStatus() == 1);
    }

    /**
     * Maps the profile to ContentValues and inserts it through SvcPf2.insUri; the only caller
     * ignores the returned Uri.
     */
    private Uri insertProfile(SvcPf profile) {
        ContentValues values = svcPfMapper.svcPfToValues(profile);
        return resolver.insert(SwiftProviderContract.SvcPf2.insUri,values);
    }

    /**
     * Produces "city, state zip", e.g. "Springfield, IL 62701".
     */
    private String formatLocation(UserLoc userloc) {
        return userloc.getCity() + ", " + userloc.getState() + " " + userloc.getZip();
    }

    /**
     * Removes SvcPfId from the values so only the other columns are written, then updates the row
     * whose id matches; the only caller ignores the returned row count.
     */
    private int updateProfile(SvcPf profile) {
        ContentValues values = svcPfMapper.svcPfToValues(profile);
        values.remove("SvcPfId");
        String  whereCls ="SvcPfId = ?";
        String[] selArgs = {Long.toString(profile.getPfId())};

        return resolver.update(SwiftProviderContract.SvcPf2.updUri,values,whereCls,selArgs);
    }

    /**
     * Stores the bundle in the args field rather than the framework arguments, so after recreation
     * args come only from onSaveInstanceState through onCreate.
     */
    public static ServiceProfileEditFragment newInstance(Bundle dataBundle) {
        ServiceProfileEditFragment frag = new ServiceProfileEditFragment();
        frag.args = dataBundle;
        return frag;
    }

    /**
     * Looks up an existing dialog by tag so repeated taps do not stack pickers. It passes
     * locField's id as "Target_Key" so the chosen location returns through onPrimaryAction's
     * location case.
     */
    private void showLocationPicker() {
        String fragTag = UserLocListDialog.class.getSimpleName();
        Fragment prev = activity.getFragmentManager().findFragmentByTag(fragTag);
        if (prev == null) {
            Bundle bundle = new Bundle();
            bundle.putString("Title_Key",getString(R.string.titleAvailLocations) );
            bundle.putString("ActSrc_Key",fragmentName);
            bundle.putInt("Target_Key",locField.getId());
            UserLocListDialog newFragment = UserLocListDialog.newInstance(bundle);
            newFragment.show(activity.getFragmentManager(),fragTag);
        }
    }

    /**
     * Shows the location name and the formatted address. Names longer than 20 characters keep
     * their first 20 plus "...", so a 25-character name shows as 23 characters.
     */
    private void refreshLocationView() {
        String name = userLoc.getLoc();
        if (name.length() > 20) {
            name = name.substring(0,20) + "...";
        }
        locField.setText(name );

        String message = String.format(activity.getString(R.string.valLoc1Loc2), formatAddress(userLoc),
                formatLocation(userLoc));

        locAddrView.setText(message);
    }

    /**
     * Starts from the billing location, then queries active locations sorted by default flag,
     * status and newest modification date. The first row replaces the billing location only when
     * it is flagged as default.
     */
    private void loadDefaultLocation() {
        userLoc =userSession.getBillingLocation();

        /*load default user location*/
        String[] selArgs = {Integer.toString(Codes.RequestStatus.ACTIVE.getCode()) };

        String orderBy = "IsDflt DESC,Status DESC, dateTime(ModDt) DESC";
        Cursor cursor = activity.getContentResolver().query(SwiftProviderContract.UserLocView.uri,
                SwiftProviderContract.UserLocView.projection,
                "Status = ?",selArgs,orderBy);
        if (cursor!=null) {
            if (cursor.getCount()>0) {
                UserLocMapper mapper = new UserLocMapper();
                List<UserLoc> locList = mapper.readUserLocList(cursor);
                UserLoc temp =locList.get(0);
                if (temp.getIsDflt() > 0) {
                    userLoc = temp;
                }
            }
            cursor.close();
        }

        refreshLocationView();
    }

    /**
     * Offers 1–24 hours, starting at the current duration; Integer.parseInt throws if the field
     * does not hold a whole number. The result returns through durField's id.
     */
    private void showHoursPicker() {
        int minValue = 1;
        int maxValue = 24;
        int defaultValue = Integer.parseInt(durField.getText().toString());
        Bundle buildBundle = BundleBuilder.buildIntInputBundle(
                getString(R.string.titleNumberofHours),minValue,maxValue,defaultValue,
                fragmentName,durField.getId());
        // All pickers in this fragment are shown under the same "Cfm" tag.
        NumberPickerDialog
                .newInstance(buildBundle)
                .show(activity.getFragmentManager(), "Cfm");

    }

    /**
     * Fills the form for a new profile from defaultProfile. It also turns on kids and pets, turns
     * off the certificate, checks the active status and selects the first category.
     */
    private void fillDefaults() {
        dowValue = "0000000";
        dowField.setText("");

        Codes.ScheduleType values = defaultProfile.getAvailType();

        if (values == Codes.ScheduleType.DAILY) {
            dowValue = "1111111";
        }

        // After this chain, WEEKDAY gives "0111110", WEEKEND gives "1000001", and any other
        // schedule type gives "1111111".
        if (values == Codes.ScheduleType.WEEKDAY) {
            dowValue = "0111110";
        } else if (values == Codes.ScheduleType.WEEKEND) {
            dowValue = "1000001";
        } else {
            dowValue = "1111111";
        }
        String dowLabel = SaUtil.weekdayBitsToNames(dowValue);
        dowField.setText(dowLabel);

        tmFromField.setText(defaultProfile.getTmFrm());
        tmToField.setText(defaultProfile.getTmTo());

        // Rate goes through intFormat here, whereas populateForm shows the stored rate with
        // String.valueOf.
        rateField.setText(AppConfig.intFormat.format(defaultProfile.getRate()));

        durField.setText(String.valueOf(defaultProfile.getDur()));

        rangeField.setText(String.valueOf(defaultProfile.getRange()));

        kidsOkBox.setChecked(true);
        petsOkBox.setChecked(true);
        certBox.setChecked(false);

        descField.setText("");
        statusBox.setChecked(true);
        catRadio0.setChecked(true);
    }

    /**
     * Reads the form into a new SvcPf: id -1 when adding, or the existing id when updating. Rate
     * and duration are parsed as doubles and range as an int. Non-numeric text throws
     * NumberFormatException, which submit catches as a RuntimeException.
     */
    private SvcPf buildProfile() {
        SvcPf profile = new SvcPf();
        if (actType == Codes.ActionType.ADD) {
            profile.setPfId(-1L);
        } else {
            profile.setPfId(existingProfile.getPfId());
        }

        profile.setUserId(userSession.getUserId());
        profile.setRsrcType(rsrcType.getCode());

        // The buttons are checked in order 0 to 3, so the last checked one wins; with none checked
        // the category stays 0.
        int cat1 = 0;
        cat1 = catRadio0.isChecked()? 0 : cat1;
        cat1 = catRadio1.isChecked()? 1 : cat1;
        cat1 = catRadio2.isChecked()? 2 : cat1;
        cat1 = catRadio3.isChecked()? 3 : cat1;
        profile.setCat1(cat1);
        profile.setCat2(0); /*default*/

        profile.setDow(dowValue);
        profile.setTmFrm(tmFromField.getText().toString());
        profile.setTmTo(tmToField.getText().toString());

        profile.setRate(Double.parseDouble(rateField.getText().toString()));
        // A new profile gets rate type 0 and duration type 0; an update keeps the stored types
        // because the form has no control for them.
        profile.setRateType(actType == Codes.ActionType.ADD ? 0 : existingProfile.getRateType());

        profile.setDur(Double.parseDouble(durField.getText().toString()));
        profile.setDurType(actType == Codes.ActionType.ADD ? 0 : existingProfile.getDurType());

        profile.setRngFrm(Integer.parseInt(rangeField.getText().toString()));
        // Needs userLoc to be set, which onResume's location loading or a restored "Loc_Key"
        // provides.
        profile.setLocId(userLoc.getLocId());

        profile.setKidsOk(kidsOkBox.isChecked()? 1 : 0);
        profile.setPetsOk(petsOkBox.isChecked()? 1 : 0);
        profile.setCert(certBox.isChecked()? 1 : 0);
        profile.setDesc(descField.getText().toString().trim());

        int status = statusBox.isChecked()? 1 : 0;
        profile.setStatus(status);
        profile.setModDt(new Date()); /*current time*/
        return profile;
    }

    /**
     * The submitting flag blocks a second save while one is in flight; a failed validation and
     * onNotifUpdateWithHandler clear it. An empty string from the validator means the profile
     * passed. The handler is created here on the UI thread, so its messages are handled by that
     * thread's looper, not the worker's.
     */
    public void submit() {
        if (!submitting) {
            submitting = true;
            SvcPf formProfile;
            try {
                // A parse failure while reading the form clears the guard and shows a validation
                // failure without starting a thread.
                formProfile = buildProfile();
            } catch (RuntimeException rnx) {
                submitting = false;
                FailAlertDialog.newInstance(getString(R.string.titleFailedValidation),
                        getString(actType == Codes.ActionType.ADD ? R.string.msgServiceProfileAddFail : R.string.msgServiceProfileUpdFail))
                        .show(activity.getFragmentManager(), FailAlertDialog.class.getSimpleName());
                return;
            }
            String response = validator.validateProfile(formProfile,actType);
            if (response.equals("")) {
                // The button stays disabled and the progress bar visible until SaveResultHandler
                // handles a message.
                saveButton.setEnabled(false);
                saveProgress.setVisibility(View.VISIBLE);

                InputMethodManager inputManager = (InputMethodManager)
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                inputManager.hideSoftInputFromWindow(rootView.getWindowToken(),0);

                // Created on the UI thread so that handleMessage later touches views on that
                // thread, even though the worker sends the message.
                SaveResultHandler handler = new SaveResultHandler(activity,saveButton,saveProgress);
                Runnable task = new SaveTask(formProfile,actType,this,handler);
                // Each accepted save runs on its own new thread, so the network call stays off the
                // UI thread.
                Thread thread = new Thread(task);
                thread.start();
            } else {
                submitting = false;
                DialogFragment alert = FailAlertDialog.newInstance( getString(R.string.titleFailedValidation), response);
                alert.show(activity.getFragmentManager(), FailAlertDialog.class.getSimpleName());
            }
        }
    }

    /**
     * A static nested class that holds only the activity and the two views, not the fragment. It
     * shows the "Desc_Key" text as a long toast, hides the progress bar and re-enables the save
     * button.
     */
    private static class SaveResultHandler extends Handler {
        private Activity activity;
        private ProgressBar progressBar;
        private FrameLayout saveButton;

        SaveResultHandler(Activity activity,FrameLayout saveButton, ProgressBar progress) {
            this.activity = activity;
            this.saveButton = saveButton;
            this.progressBar =progress;
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            Toast.makeText(activity,bundle.getString("Desc_Key"),Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.GONE);
            saveButton.setEnabled(true);
        }
    }

    /**
     * A non-static inner class, so run() reads the fragment's activity and httpClient and can
     * clear submitting. onNotifUpdateWithHandler is called on this worker thread, not the UI
     * thread.
     */
    private class SaveTask implements Runnable {
        private SvcPf profile;
        private Codes.ActionType actType;
        private NotifListenerWithHandler callback;
        private Handler handler;

        SaveTask(SvcPf profile,Codes.ActionType actType,
                 NotifListenerWithHandler callback,Handler handler) {
            this.profile = profile;
            this.actType = actType;
            this.callback = callback;
            this.handler = handler;
        }

        @Override
        public void run() {
            try {
                switch (actType) {
                    case ADD:
                        // Serializes the profile to JSON and wraps it in a request built with the
                        // server public key and the active status code.
                        SecMsgReq postBody = secMsgBuilder
                                .buildRequest(0, userSession.getServerPublicKey(),
                                        gson.toJson(profile),activeStatusCode);

                        String jsonResponse = httpClient.postJson(Endpoints.SVC_PF_ADD,gson.toJson(postBody));
                        SecMsgResp response = gson.fromJson(jsonResponse,SecMsgResp.class);

                        // A null reply object, as Gson returns for an empty body, or any status
                        // other than VALID takes the failure branch; the failure message is then
                        // passed as the payload.
                        if (response != null && Codes.RequestStatus.fromCode(response.getStatus()) == validStatus) {
                            // Only a VALID reply is decrypted, with the session private key, and
                            // its plaintext becomes the payload that onNotifUpdateWithHandler
                            // parses as a SvcPf.
                            String payload = secMsgBuilder.decryptResponse(userSession.getPrivateKey(), response);
                            callback.onNotifUpdateWithHandler(handler,Codes.SyncOperation.SVC_PF_ADD, "SvcPf",payload,successStatus,
                                    activity.getString(R.string.msgServiceProfileAddSuccess));
                        } else {
                            callback.onNotifUpdateWithHandler(handler,Codes.SyncOperation.SVC_PF_ADD, "SvcPf",activity.getString(R.string.msgServiceProfileAddFail),failStatus,
                                    activity.getString(R.string.msgServiceProfileAddFail));
                        }
                        break;
                    case UPD:
                        // Same steps as the add case, but posted to the update endpoint with the
                        // update messages and sync operation.
                        postBody = secMsgBuilder
                                .buildRequest(0, userSession.getServerPublicKey(),
                                        gson.toJson(profile),activeStatusCode);
                        jsonResponse = httpClient.postJson(Endpoints.SVC_PF_UPD,gson.toJson(postBody));
                        response = gson.fromJson(jsonResponse,SecMsgResp.class);

                        if (response != null && Codes.RequestStatus.fromCode(response.getStatus()) == validStatus) {
                            String payload = secMsgBuilder.decryptResponse(userSession.getPrivateKey(), response);
                            callback.onNotifUpdateWithHandler(handler,Codes.SyncOperation.SVC_PF_UPD, "SvcPf",payload,successStatus,
                                    activity.getString(R.string.msgServiceProfileUpdSuccess));
                        } else {
                            callback.onNotifUpdateWithHandler(handler,Codes.SyncOperation.SVC_PF_UPD, "SvcPf",activity.getString(R.string.msgServiceProfileUpdFail),failStatus,
                                    activity.getString(R.string.msgServiceProfileUpdFail));
                        }
                        break;
                    default:
                        break;
                }
            } catch (RuntimeException rnx) {
                // Any runtime failure in the request, parse or callback is logged. It then clears
                // the guard and messages the handler, so the button is re-enabled and the toast
                // shows the add or update failure.
                Log.i("SwiftApp", fragmentName + ".run()--->RNX<" + rnx.getMessage() +">");
                submitting = false;
                sendResult(handler,activity.getString(actType == Codes.ActionType.ADD
                        ? R.string.msgServiceProfileAddFail : R.string.msgServiceProfileUpdFail));
            }
        }
    }

    @Override
    public void onPrimaryAction(Bundle dlgBundle) {
        // Dispatches on the "Target_Key" set when the picker was opened, which is the id of the
        // field that launched it.
        int targetId = dlgBundle.getInt("Target_Key");
        switch (targetId) {
            case R.id.svcPfHelperFragLocEt:
                String geoJSON = dlgBundle.getString("Result_Key");
                // The location picker returns a UserLoc as JSON, which replaces the current
                // location before the labels are redrawn.
                userLoc = gson.fromJson(geoJSON,UserLoc.class);
                refreshLocationView();
                break;
            case R.id.svcPfHelperFragAvailDowEt:
                // A null or empty result clears the text, and dowValue keeps the value the dialog
                // returned.
                dowValue = dlgBundle.getString("Result_Key");
                if (dowValue!= null &&!dowValue.equals("")) {
                    String val = SaUtil.weekdayBitsToNames(dowValue);
                    dowField.setText(val);
                } else {
                    dowField.setText("");
                }
                break;
            case R.id.svcPfHelperFragAvailTmFromEt:
                String time = dlgBundle.getString("Result_Key");
                tmFromField.setText(time);
                break;
            case R.id.svcPfHelperFragAvailTmToEt:
                time = dlgBundle.getString("Result_Key");
                tmToField.setText(time);
                break;
            case R.id.svcPfHelperFragMinDurEt:
                String val = dlgBundle.getString("Result_Key");
                durField.setText(val);
                break;
            case R.id.svcPfHelperFragLocRangeEt:
                val = dlgBundle.getString("Result_Key");
                rangeField.setText(val);
                break;
            default:
                // Results for unknown target ids are only logged.
                Log.i("SwiftApp", fragmentName + ".fragCbHandler(Bundle dlgBundle)--------->targetId<"+ targetId + ">");
                break;
        }
    }

    /**
     * On success it parses the decrypted payload and inserts or updates it locally, then posts
     * desc to the handler, clears the guard and pops the back stack to leave the screen. Any
     * exception in that path is only logged, so the guard is cleared only if every earlier step
     * completes.
     */
    @Override
    public void onNotifUpdateWithHandler(Handler handler,Codes.SyncOperation actType, String entityName, String payload,
                                 Codes.RequestStatus actStatus, String desc) {
        if (actStatus == successStatus) {
            try {
                SvcPf profile = gson.fromJson(payload,SvcPf.class);
                switch (actType) {
                    case SVC_PF_ADD:
                        insertProfile(profile);
                        break;
                    case SVC_PF_UPD:
                        updateProfile(profile);
                        break;
                    default:
                        break;
                }
                sendResult(handler, desc);

                submitting = false;
                activity.getFragmentManager().popBackStack();
            } catch (RuntimeException rnx) {
                Log.i("SwiftApp", fragmentName + ".run()--->RNX<" + rnx.getMessage() +">");
            }
        } else {
            // On failure it clears the guard and re-enables the button through the handler, then
            // shows a MessageDialog built with the ADD action type for both operations.
            submitting = false;
            sendResult(handler,desc);
            DialogFragment dlg = MessageDialog.newInstance(Codes.ActionType.ADD, desc);
            dlg.show(activity.getFragmentManager(), MessageDialog.class.getSimpleName());
        }
    }

    /**
     * Passes a save result message to the result handler.
     */
    private static void sendResult(Handler handler,String desc) {
        // Message.obtain ties the message to the handler, so sendToTarget delivers it on that
        // handler's looper thread under the "Desc_Key" that handleMessage reads.
        Message message = Message.obtain(handler);
        Bundle data = new Bundle();
        data.putString("Desc_Key",desc);
        message.setData(data);
        message.sendToTarget();
    }

    @Override
    public void onSecondaryAction(Bundle dlgBundle) {
        // A positive "Receipt_Key" clears initialized, so the next onResume refills the form from
        // the stored profile or the defaults.
        if (dlgBundle.getInt("Receipt_Key") > 0) {
            initialized = false;
        }
    }

    /**
     * Caches objects derived from the activity. The host must implement UiCallback, otherwise a
     * ClassCastException naming the activity is thrown; a context that is not an Activity leaves
     * these fields unset.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (Activity)context;
            actionBar = activity.getActionBar();
            resolver = activity.getContentResolver();
            validator = new LocationQueries(activity);
            borderDrawable = activity.getDrawable(R.drawable.sa_border_std_btn_down);

            try {
                navigator = (UiCallback) activity;
            } catch (ClassCastException cx) {
                Log.i("SwiftApp", fragmentName + ".onAttach(Activity activity)--->CCX<" + cx.getMessage() +">");
                throw new ClassCastException(activity.toString()
                        + " missing implementation!");
            }
        }

    }

    /**
     * A fresh start reads the mode from args. A restore rebuilds args with only "Content_Key",
     * marks the form initialized so onResume keeps the restored view state, and reloads the
     * schedule bits and location.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            actType = Codes.ActionType.fromCode(args.getInt("ActType_Key"));
        } else {
            initialized = true;
            args = new Bundle();
            args.putString("Content_Key", savedInstanceState.getString("Content_Key"));
            actType = Codes.ActionType.fromCode(savedInstanceState.getInt("ActType_Key"));
            dowValue = savedInstanceState.getString("Dow_Key");
            userLoc = gson.fromJson(savedInstanceState.getString("Loc_Key"),UserLoc.class);
        }

        if (actType == Codes.ActionType.UPD) {
            // In update mode the profile being edited always comes from the "Content_Key" JSON,
            // whether fresh or restored.
            existingProfile = gson.fromJson(args.getString("Content_Key"),SvcPf.class);
        }

        // Rebuilt here as well as in onAttach, using the activity cached there.
        validator = new LocationQueries(activity);
    }

    /**
     * Replaces the action bar title with a custom view reading "New …" or "Update …" plus the
     * category name. Touching the title opens help, and the home menu item opens the main screen.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setIcon(resources.getIcon(rsrcType));

        View custom = activity.getLayoutInflater().inflate(R.layout.action_bar,null);
        TextView titleTv = (TextView) custom.findViewById(R.id.actionBarTitleTv);
        if (actType == Codes.ActionType.ADD) {
            titleTv.setText("New " +
                    Codes.ServiceCategory.nameFromCode(rsrcType.getCode()) + " Profile");
        } else if (actType == Codes.ActionType.UPD) {
            titleTv.setText("Update " +
                    Codes.ServiceCategory.nameFromCode(rsrcType.getCode()) + " Profile");
        }

        PressStateListener.ReleaseCallback helpCallback =new PressStateListener.ReleaseCallback() {
            @Override
            public void onRelease() {
                navigator.onNavigate(Codes.ScreenId.HELP_SUPPORT,new Bundle());
            }
        };

        PressStateListener titleTouchListener =new PressStateListener(null,
                borderDrawable,helpCallback);

        titleTv.setOnTouchListener(titleTouchListener);
        actionBar.setCustomView(custom);

        // Clears existing items before inflating, so the menu does not collect duplicate entries
        // when it is rebuilt.
        menu.clear();
        inflater.inflate(R.menu.sa_all_ab_mn,menu);

        final MenuItem optionsItem = menu.findItem(R.id.abMnHomeItem);
        View menuLayout = optionsItem.getActionView();
        menuLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                navigator.onNavigate(Codes.ScreenId.SA_MAIN,new Bundle());
            }
        });

        optionsItem.setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.svc_pf_helper_frag, container, false);

        Drawable drawable=activity.getDrawable(R.drawable.sa_border_std_btn_down_dr);

        catRadio0=(RadioButton) rootView.findViewById(R.id.svcPfHelperFragCat1V0Rb);
        catRadio1=(RadioButton) rootView.findViewById(R.id.svcPfHelperFragCat1V1Rb);
        catRadio2=(RadioButton) rootView.findViewById(R.id.svcPfHelperFragCat1V2Rb);
        catRadio3=(RadioButton) rootView.findViewById(R.id.svcPfHelperFragCat1V3Rb);

        // Labels the four category buttons from the resource list for rsrcType, which must hold at
        // least four entries.
        String[] cats =resources.getCategories(rsrcType);
        catRadio0.setText(cats[0]);
        catRadio1.setText(cats[1]);
        catRadio2.setText(cats[2]);
        catRadio3.setText(cats[3]);

        dowField =(EditText) rootView.findViewById(R.id.svcPfHelperFragAvailDowEt);
        tmFromField =(EditText) rootView.findViewById(R.id.svcPfHelperFragAvailTmFromEt);
        tmToField =(EditText) rootView.findViewById(R.id.svcPfHelperFragAvailTmToEt);
        rateField =(EditText) rootView.findViewById(R.id.svcPfHelperFragMinRateEt);
        rateTypeView =(TextView) rootView.findViewById(R.id.svcPfHelperFragRateTypeTv);
        durField =(EditText) rootView.findViewById(R.id.svcPfHelperFragMinDurEt);
        durTypeView =(TextView) rootView.findViewById(R.id.svcPfHelperFragDurTypeTv);
        rangeField =(EditText) rootView.findViewById(R.id.svcPfHelperFragLocRangeEt);
        locField =(EditText) rootView.findViewById(R.id.svcPfHelperFragLocEt);

        locField.setOnClickListener(new View.OnClickListener() {
                                                   @Override
                                                   public void onClick(View v) {
                                                       showLocationPicker();
                                                   }
                                               }
        );

        locAddrView=(TextView) rootView.findViewById(R.id.svcPfHelperFragLocAddrTv);
        kidsOkBox =(CheckBox) rootView.findViewById(R.id.svcPfHelperFragKidsOkCb);
        petsOkBox =(CheckBox) rootView.findViewById(R.id.svcPfHelperFragPetsOkCb);
        certBox =(CheckBox) rootView.findViewById(R.id.svcPfHelperFragCertLicCb);
        descField =(EditText) rootView.findViewById(R.id.svcPfHelperFragDescEt);
        statusBox =(CheckBox) rootView.findViewById(R.id.svcPfHelperFragStatusCb);

        saveProgress =(ProgressBar) rootView.findViewById(R.id.svcPfHelperFragSavePgr);
        saveButton =(FrameLayout) rootView.findViewById(R.id.svcPfHelperFragSaveBtnFl);
        // The pressed-state drawable gives visual feedback, and releasing the touch calls submit.
        saveButton.setOnTouchListener(new PressStateListener(null,drawable,new PressStateListener.ReleaseCallback() {
            @Override
            public void onRelease() {
                submit();
            }
        }));


        dowField.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Passes the current bit string so the day picker
                                                    // opens with those days selected.
                                                    Bundle buildBundle = BundleBuilder.buildSelectionBundle(
                                                             dowValue, fragmentName,dowField.getId());

                                                    DayOfWeekPickerDialog
                                                            .newInstance(buildBundle)
                                                            .show(activity.getFragmentManager(), "Cfm");
                                                }
                                            }
        );

        tmFromField.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Opens the time picker on the field's current text
                                                // in TM_FMT; the chosen time returns through
                                                // tmFromField's id.
                                                Bundle buildBundle = BundleBuilder.buildDateBundle(
                                                        getString(R.string.titleAvailableFromTime),tmFromField.getText().toString(),
                                                        Codes.DateTimeFormat.TM_FMT, fragmentName,tmFromField.getId());

                                                TimePickerDialog
                                                        .newInstance(buildBundle)
                                                        .show(activity.getFragmentManager(), "Cfm");
                                            }
                                        }
        );

        tmToField.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   // Same as the from-time picker, for the end of the
                                                   // availability window.
                                                   Bundle buildBundle = BundleBuilder.buildDateBundle(
                                                           getString(R.string.titleAvailableToTime),tmToField.getText().toString(),
                                                           Codes.DateTimeFormat.TM_FMT, fragmentName,tmToField.getId());

                                                   TimePickerDialog
                                                           .newInstance(buildBundle)
                                                           .show(activity.getFragmentManager(), "Cfm");
                                               }
                                           }
        );

        durField.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                 showHoursPicker();
                                             }
                                         }
        );

        rangeField.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Offers 1–50 miles starting at the current range;
                                            // parseInt throws if the field is not a whole number.
                                            int minValue = 1;
                                            int maxValue = 50;
                                            int defaultValue = Integer.parseInt(rangeField.getText().toString());
                                            Bundle buildBundle = BundleBuilder.buildIntInputBundle(
                                                    getString(R.string.titleNumberOfMiles),minValue,maxValue,defaultValue,
                                                    fragmentName,rangeField.getId());
                                            NumberPickerDialog
                                                    .newInstance(buildBundle)
                                                    .show(activity.getFragmentManager(), "Cfm");
                                        }
                                    }
        );

        // Without this, the framework would not call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();
        // The form is filled once: update mode loads the stored profile and its location, and add
        // mode loads the defaults and the default location.
        if (!initialized) {
            initialized = true;

            if (actType == Codes.ActionType.UPD) {
                populateForm(existingProfile);
                loadLocation(existingProfile.getLocId());
            } else {
                fillDefaults();
                loadDefaultLocation();
            }
        }

        // Redraws the location labels on every resume once a location exists, including after a
        // restore that skipped the fill.
        if (userLoc != null) {
            refreshLocationView();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Marks the form as filled so a resume after this save does not overwrite the user's
        // edits.
        initialized = true;
        outState.putString("Dow_Key", dowValue);
        outState.putString("Content_Key", args.getString("Content_Key"));
        outState.putInt("ActType_Key", actType.getCode());
        outState.putInt("ActSrc_Key", args.getInt("ActSrc_Key"));
        outState.putInt("SvcType_Key", args.getInt("SvcType_Key"));
        // onCreate reads back "Dow_Key", "Content_Key", "ActType_Key" and "Loc_Key". The location
        // is stored as JSON so it can be restored with Gson.
        outState.putString("Loc_Key", gson.toJson(userLoc) );
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
