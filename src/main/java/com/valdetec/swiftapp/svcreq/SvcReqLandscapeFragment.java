/*
 * Collects a landscape service request on a form, builds an SvcReq from the fields, checks it, and
 * sends it from a background thread wrapped with the server public key. onCreate reads the action
 * type (add, update or copy) from the arguments or from saved state, onCreateView binds the
 * widgets, and onResume fills them once, either from an existing request or from the category
 * defaults, and then loads a location. Picker dialogs hand their values back through
 * onPrimaryAction, keyed by the id of the field they target. SubmitTask reports through
 * onNotifUpdateWithHandler, which clears the progress through ProgressHandler and then either
 * opens the match results or shows a dialog.
 */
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
import com.valdetec.lib.util.AppConfig;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.lib.util.SwiftProviderContract.UserLocView;
import com.valdetec.lib.util.Codes.ActionType;
import com.valdetec.lib.util.Codes.DateFormatPattern;
import com.valdetec.lib.util.Codes.DateTimeFormat;
import com.valdetec.lib.util.Codes.EducationLevel;
import com.valdetec.lib.util.Codes.Gender;
import com.valdetec.lib.util.Codes.RequestStatus;
import com.valdetec.lib.util.Codes.ScreenId;
import com.valdetec.lib.util.Codes.ServiceCategory;
import com.valdetec.lib.util.Codes.SyncOperation;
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
import com.valdetec.swiftapp.service.UserService;
import com.valdetec.swiftapp.handlers.NotifListenerWithHandler;
import com.valdetec.swiftapp.handlers.PressStateListener;
import com.valdetec.swiftapp.handlers.UiCallback;
import com.valdetec.swiftapp.anim.BundleBuilder;
import com.valdetec.swiftapp.anim.LocationQueries;
import com.valdetec.swiftapp.anim.ServiceResources;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Service request landscape fragment.
 */
public class SvcReqLandscapeFragment extends Fragment implements BundleActionListener, NotifListenerWithHandler {

    /**
     * Set by every constructor call and used only as a log prefix and as the dialog source tag, so
     * all instances share the latest simple class name.
     */
    private static String className;
    private static UserService userService = UserService.getInstance();
    private static Gson gson = SaUtil.createGson();
    private static ServiceResources resourceHelper = ServiceResources.getInstance();
    /**
     * Fixes this fragment to the landscape category, and defaultRequest below is derived from it
     * once, when the class loads.
     */
    private final static ServiceCategory category = ServiceCategory.LANDSCAPE;
    private final static RsrcReqDflt defaultRequest = ServiceCategory.getReqDefaults(category);

    /**
     * Runs off the UI thread. It serialises the request with the shared Gson, wraps it through
     * CryptoHelper with the server public key, posts it, and decrypts a valid reply with the
     * user's private key before it notifies the listener.
     */
    private class SubmitTask implements Runnable {
        private CryptoHelper msgBuilder = CryptoHelper.getInstance();
        private ServiceHttpClient httpClient = ServiceHttpClient.getInstance();
        private RequestStatus successStatus = RequestStatus.SUCCESS;
        private RequestStatus failStatus = RequestStatus.FAIL;
        private RequestStatus validStatus = RequestStatus.VALID;
        /**
         * The same ACTIVE status code is passed to every buildRequest call, whatever the action
         * type.
         */
        private int activeStatus = RequestStatus.ACTIVE.getCode();

        private ActionType actionType;
        private SvcReqExt request;
        private NotifListenerWithHandler listener;
        private Handler handler;


        /**
         * The handler must be bound to the UI thread, because every path that ends in a message
         * makes it touch views.
         */
        SubmitTask(SvcReqExt request, ActionType actionType, NotifListenerWithHandler listener, Handler handler) {
            this.request = request;
            this.actionType = actionType;
            this.listener = listener;
            this.handler = handler;
        }

        @Override
        public void run() {

            try {
                switch (actionType) {
                    // ADD and COPY both post to the add endpoint and report SVC_REQ_ADD. A copy is
                    // sent as a new request, and buildRequest leaves its id at -1 for it.
                    case ADD:
                        SecMsgReq request1 = msgBuilder.buildRequest(0, userService.getServerPublicKey(), gson.toJson(request), activeStatus);
                        SecMsgResp response = gson.fromJson(httpClient.postJson(Endpoints.SVC_REQ_ADD, gson.toJson(request1)), SecMsgResp.class);
                        // A null response calls no listener, so the handler is messaged directly.
                        if (response != null) {
                            // Only a reply whose status maps to VALID is decrypted. Any other
                            // status sends the fail string to the listener both as the message and
                            // as the text shown to the user.
                            if (RequestStatus.fromCode(response.getStatus()) == validStatus) {
                                String json = msgBuilder.decryptResponse(userService.getPrivateKey(), response);
                                listener.onNotifUpdateWithHandler(handler, SyncOperation.SVC_REQ_ADD, "SvcReq", json, successStatus, activity.getString(R.string.msgServiceReqAddSuccess));
                            } else {
                                listener.onNotifUpdateWithHandler(handler, SyncOperation.SVC_REQ_ADD, "SvcReq", activity.getString(R.string.msgServiceReqAddFail), failStatus, activity.getString(R.string.msgServiceReqAddFail));
                            }
                        }
                        if (response == null) Message.obtain(handler, null).sendToTarget();
                        break;

                    // Posts to the update endpoint and reports SVC_REQ_UPD. The success and
                    // failure texts are the same add strings used by ADD.
                    case UPD:
                        SecMsgReq request2 = msgBuilder.buildRequest(0, userService.getServerPublicKey(), gson.toJson(request), activeStatus);
                        SecMsgResp response1 = gson.fromJson(httpClient.postJson(Endpoints.SVC_REQ_UPD, gson.toJson(request2)), SecMsgResp.class);
                        if (response1 != null) {
                            if (RequestStatus.fromCode(response1.getStatus()) == validStatus) {
                                String json = msgBuilder.decryptResponse(userService.getPrivateKey(), response1);
                                listener.onNotifUpdateWithHandler(handler, SyncOperation.SVC_REQ_UPD, "SvcReq", json, successStatus, activity.getString(R.string.msgServiceReqAddSuccess));
                            } else {
                                listener.onNotifUpdateWithHandler(handler, SyncOperation.SVC_REQ_UPD, "SvcReq", activity.getString(R.string.msgServiceReqAddFail), failStatus, activity.getString(R.string.msgServiceReqAddFail));
                            }
                        }
                        if (response1 == null) Message.obtain(handler, null).sendToTarget();
                        break;

                    case COPY:
                        SecMsgReq request3 = msgBuilder.buildRequest(0, userService.getServerPublicKey(), gson.toJson(request), activeStatus);
                        SecMsgResp response2 = gson.fromJson(httpClient.postJson(Endpoints.SVC_REQ_ADD, gson.toJson(request3)), SecMsgResp.class);
                        if (response2 != null) {
                            if (RequestStatus.fromCode(response2.getStatus()) == validStatus) {
                                String json = msgBuilder.decryptResponse(userService.getPrivateKey(), response2);
                                listener.onNotifUpdateWithHandler(handler, SyncOperation.SVC_REQ_ADD, "SvcReq", json, successStatus, activity.getString(R.string.msgServiceReqAddSuccess));
                            } else {
                                listener.onNotifUpdateWithHandler(handler, SyncOperation.SVC_REQ_ADD, "SvcReq", activity.getString(R.string.msgServiceReqAddFail), failStatus, activity.getString(R.string.msgServiceReqAddFail));
                            }
                        }
                        if (response2 == null) Message.obtain(handler, null).sendToTarget();
                        break;

                    default:
                        break;
                }
            } catch (RuntimeException rx) {
                Log.i("SwiftApp", className + ".run()--->RNX<" + rx.getMessage() + ">");
                Message.obtain(handler, null).sendToTarget();
            }
        }
    }

    // Handler that hides the progress bar and re-enables the search button
    private static class ProgressHandler extends Handler {
        private FrameLayout button;
        private ProgressBar progress;
        ProgressHandler(FrameLayout button, ProgressBar progress) {
            this.button = button;
            this.progress = progress;
        }

        @Override
        public void handleMessage(Message messageFlag) {
            progress.setVisibility(View.GONE);
            button.setEnabled(true);
        }
    }

    private View rootView;
    private ScrollView scrollView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private Bundle arguments;
    private ActionType actionType;
    /**
     * Makes onResume fill the form only once. It is set to true on restore so that restored widget
     * state is not overwritten by defaults.
     */
    private boolean initialized = false;
    /**
     * Initial spinner positions for gender and education level. onCreate replaces them from saved
     * state, and onCreateView applies them.
     */
    private int genderPos = 3;
    private int edPos = 5;
    private Activity activity;
    private ActionBar actionBar;
    private UiCallback navigator;

    private Drawable borderDrawable;

    private RadioButton cat0Radio;
    private RadioButton cat1Radio;
    private RadioButton cat2Radio;
    private RadioButton cat3Radio;
    private EditText dateEt;
    private EditText timeEt;
    private EditText durationEt;
    private EditText locEt;
    private TextView addressTv;
    private EditText ageRangeEt;
    private Spinner genderSpinner;
    private Spinner edLevelSpinner;
    private CheckBox certifiedBox;
    private CheckBox kidsFriendlyBox;
    private CheckBox petsFriendlyBox;
    private EditText descriptionEt;
    private CheckBox sundayBox;
    private CheckBox mondayBox;
    private CheckBox tuesdayBox;
    private CheckBox wednesdayBox;
    private CheckBox thursdayBox;
    private CheckBox fridayBox;
    private CheckBox saturdayBox;
    private ProgressBar searchProgress;
    private FrameLayout searchButton;

    /**
     * Parsed from the "Content_Key" JSON for UPD and COPY only, so it stays null for an add.
     */
    private SvcReq existingRequest;
    private UserLoc userLoc;
    /**
     * Supplies time-zone lookups by zip and date comparisons. It is built in onAttach and must
     * exist before validation or submission.
     */
    private LocationQueries dateHelper;


    /**
     * The arguments are stored straight into the field rather than through setArguments. On
     * recreation, onCreate rebuilds them from saved state instead.
     */
    public static SvcReqLandscapeFragment newInstance(Bundle arguments) {
        SvcReqLandscapeFragment fragment = new SvcReqLandscapeFragment();
        fragment.arguments = arguments;
        return fragment;
    }

    public SvcReqLandscapeFragment() {
        super();
        className = getClass().getSimpleName();
    }

    // ----
    // Validation methods
    // ----

    // Validate that criteria are properly bound
    private String validateRequest(SvcReq request) {
        String result = "";
        // TimeZone.getTimeZone falls back to GMT for an id it does not recognise, so the
        // comparison then runs in GMT.
        TimeZone tz = TimeZone.getTimeZone(dateHelper.getAddressByZip(request.getZip()));
        long minOffset = AppConfig.Limits.sessionTimeoutMs;

        // Confirm that request time is more than the minimum wait time (30 minutes) at the selected location
        if (dateHelper.compareWithOffset(request.getReqDt(), tz, minOffset) < 0) {
            result = "Request date/time must be at least 30 minutes from current time at selected location";
        }
        // The description comes from EditText text, so it is non-null, and only an exactly empty
        // string fails. Text made of spaces passes.
        if (request.getDesc().equals("")) {
            result = result.equals("")? "Missing description" : result + ", missing description";
        }
        return result;
    }

    // ---------------------------------------------
    // Builder, formatter and data retriever methods
    // ---------------------------------------------
    // Format address from location
    private String formatAddress(UserLoc loc) {
        String address1 = loc.getAddr1();
        String address2 = loc.getAddr2();
        if (address2 != null && !address2.isEmpty()) {
            address1 = address1 + ", " + address2;
        }
        return address1;
    }

    // Build reference Id from the category label and parts of the date and time texts
    private String buildRefId(String date, String time) {
        return ServiceCategory.getLabel(category) + "_"
                + date.substring(0, 3) + "_"
                + date.substring(5, 8)
                + date.substring(9, 11) + "_"
                + time.substring(0, 5) + time.substring(6, 8)
                + date.substring(15, 17);
    }

    // Load location from storage
    private void loadLocation(long locId) {
        if (locId == -1) {
            userLoc = userService.getBillingLocation();
        } else {
            String[] selArgs = {Long.toString(locId)};
            Cursor cursor = activity.getContentResolver().query(
                    UserLocView.uri, UserLocView.projection, "UserLocId = ?", selArgs, null);
            // A null cursor leaves userLoc as it was. An empty cursor makes get(0) throw
            // IndexOutOfBoundsException.
            if (cursor != null) {
                List<UserLoc> locList = new UserLocMapper().readUserLocList(cursor);
                userLoc = locList.get(0);
                cursor.close();
            }
        }

        // Requires userLoc to be non-null here, because updateLocationViews dereferences it.
        updateLocationViews();
    }

    // Format city, state and zip
    private String formatCityStateZip(UserLoc loc) {
        return loc.getCity() + ", " + loc.getState() + " " + loc.getZip();
    }

    private void showDatePicker() {
        // The date picker dialog starts from the current text of the date field
        Bundle bundle = BundleBuilder.buildDateBundle(getString(R.string.titleRequestDate), dateEt.getText().toString(),
                DateTimeFormat.E_MMM_DD_YYYY, className, dateEt.getId());
        // Allow dates from now up to 14 days ahead
        Calendar cal = Calendar.getInstance();
        // The minimum is the moment the picker opens, so today stays selectable. The maximum adds
        // 14 × 86,400,000 ms = 1,209,600,000 ms.
        bundle.putLong("Min_Key", cal.getTimeInMillis());
        bundle.putLong("Max_Key", cal.getTimeInMillis() + 1209600000L);
        DatePickerDialogFragment fragment = DatePickerDialogFragment.newInstance(bundle);
        fragment.show(activity.getFragmentManager(), "Cfm");
    }

    private void showTimePicker() {
        // Reuses the date bundle builder with the time format, and the current time text is the
        // starting value.
        Bundle bundle = BundleBuilder.buildDateBundle(getString(R.string.titleRequestTime), timeEt.getText().toString(),
                DateTimeFormat.TM_FMT, className, timeEt.getId());
        TimePickerDialog fragment = TimePickerDialog.newInstance(bundle);
        fragment.show(activity.getFragmentManager(), "Cfm");
    }

    private void showAgePicker() {
        // Limits the age range picker to 13 through 70 and seeds it with the current "min - max"
        // text.
        Bundle bundle = BundleBuilder.buildTextInputBundle(getString(R.string.titleAgeRequirement), 13,
                70, ageRangeEt.getText().toString(), className, ageRangeEt.getId());
        AgeRangePickerDialog dialog = AgeRangePickerDialog.newInstance(bundle);
        dialog.show(activity.getFragmentManager(), "Cfm");
    }

    private void showLocationPicker() {
        // The tag check keeps a second location dialog from opening while one is already showing.
        // The other pickers share the tag "Cfm" and have no such guard.
        if (activity.getFragmentManager().findFragmentByTag(UserLocListDialog.class.getSimpleName()) == null) {
            // Build bundle for the location list dialog
            Bundle topics = new Bundle();
            topics.putString("Title_Key", getString(R.string.titleAvailLocations));
            topics.putString("ActSrc_Key", className);
            topics.putInt("Target_Key", locEt.getId());
            UserLocListDialog dialog = UserLocListDialog.newInstance(topics);
            dialog.show(activity.getFragmentManager(), UserLocListDialog.class.getSimpleName());
        }
    }

    private void showDurationPicker() {
        // The duration text must parse as a double, or parseDouble throws NumberFormatException.
        // The picker is bounded from 1 to 24.
        Bundle bundle = BundleBuilder.buildNumberInputBundle(getString(R.string.titleNumberofHours), 1,
                24, Double.parseDouble(durationEt.getText().toString()), className, durationEt.getId());
        DurationPickerDialog dialog = DurationPickerDialog.newInstance(bundle);
        dialog.show(activity.getFragmentManager(), "Cfm");
    }

    // Utility method to apply all location-dependent data fields
    private void updateLocationViews() {
        String value = userLoc.getLoc();
        // Long names are cut to pageSize characters plus "...". With a pageSize of 20, a
        // 25-character name shows its first 20 characters and then the ellipsis.
        if (value.length() > AppConfig.Limits.pageSize) {
            value = value.substring(0, AppConfig.Limits.pageSize) + "...";
        }
        locEt.setText(value);
        // The second line combines the street line from formatAddress with "city, state zip"
        // through the valLoc1Loc2 format string.
        addressTv.setText(String.format(activity.getString(R.string.valLoc1Loc2), formatAddress(userLoc), formatCityStateZip(userLoc)));
    }

    // Retrieve any defined location
    private void loadDefaultLocation() {
        // First, set to the Default billing address
        userLoc = userService.getBillingLocation();
        // Search the client in case there is a different default location
        String[] whereArgs = {Integer.toString(RequestStatus.ACTIVE.getCode())};
        // The sort puts rows with IsDflt set first, so row 0 is the flagged default when one
        // exists. It is taken only if its IsDflt is above zero, and otherwise the billing location
        // stands.
        Cursor cursor = activity.getContentResolver().query(UserLocView.uri, UserLocView.projection,
                "Status = ?", whereArgs, "IsDflt DESC,Status DESC, dateTime(ModDt) DESC");
        if (cursor != null) {
            int locCount = cursor.getCount();
            if (locCount > 0) {
                List<UserLoc> locList = new UserLocMapper().readUserLocList(cursor);
                if (locList.get(0).getIsDflt() > 0) {
                    userLoc = locList.get(0);
                }
            }
            cursor.close();
        }
        updateLocationViews();
    }

    /**
     * Must run after onCreateView, because it writes to the widgets. onResume guarantees this
     * order.
     */
    private void fillFromExisting() {
        if (actionType == ActionType.UPD) {
            // For an update, the default is the request date; if that date is too close or in the past, derive it from the current time
            Date requestDt = existingRequest.getReqDt();
            Date now = new Date();
            long minOffset = AppConfig.Limits.sessionTimeoutMs;
            // The existing time is kept only if it is still more than minOffset ahead. For
            // example, with a 30-minute offset, a request due in 20 minutes falls through to now
            // rounded to the quarter hour.
            if (now.getTime() < requestDt.getTime() - minOffset) {
                TimeZone tz = TimeZone.getTimeZone(dateHelper.getAddressByZip(existingRequest.getZip()));
                dateEt.setText(SaUtil.formatDateTimeInZone(requestDt, DateFormatPattern.E_MMM_DD_YYYY, tz));
                timeEt.setText(SaUtil.formatDateTimeInZone(requestDt, DateFormatPattern.TM_FMT, tz));
            } else {
                Calendar cal = SaUtil.roundToQuarterHour(now);
                dateEt.setText(SaUtil.formatDateTime(cal.getTime(), DateFormatPattern.E_MMM_DD_YYYY));
                timeEt.setText(SaUtil.formatDate(cal.getTime(), DateTimeFormat.TM_FMT));
            }
        } else if (actionType == ActionType.COPY) {
            // A copy never reuses the old date. It starts at today plus the default day offset,
            // with the default available time.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, defaultRequest.getDtOffset());
            dateEt.setText(SaUtil.formatDateTime(cal.getTime(), DateFormatPattern.E_MMM_DD_YYYY));
            timeEt.setText(defaultRequest.getAvailTm());
        }

        // Maps the stored sub-category 0-3 onto the four radio buttons, and any other value falls
        // back to the first one.
        switch (existingRequest.getCat1()) {
            case 0:
                cat0Radio.setChecked(true);
                break;
            case 1:
                cat1Radio.setChecked(true);
                break;
            case 2:
                cat2Radio.setChecked(true);
                break;
            case 3:
                cat3Radio.setChecked(true);
                break;
            default:
                cat0Radio.setChecked(true);
                break;
        }

        durationEt.setText(AppConfig.oneDecimalFormat.format(existingRequest.getDur()));
        ageRangeEt.setText(String.format(activity.getString(R.string.valRange), existingRequest.getMinAge(), existingRequest.getMaxAge()));
        // The stored sex and education codes are used directly as spinner positions, which assumes
        // they match the order of the label lists.
        genderSpinner.setSelection(existingRequest.getSex());
        edLevelSpinner.setSelection(existingRequest.getEdLvl());
        certifiedBox.setChecked(existingRequest.getCert() == 1);
        kidsFriendlyBox.setChecked(existingRequest.getKidsOk() == 1);
        petsFriendlyBox.setChecked(existingRequest.getPetsOk() == 1);
        descriptionEt.setText(existingRequest.getDesc());
    }

    /**
     * Fills only date, time, duration, age and the three flags. The spinners keep genderPos and
     * edPos, and the description stays empty.
     */
    private void fillFromDefaults() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, defaultRequest.getDtOffset());
        dateEt.setText(SaUtil.formatDateTime(cal.getTime(), DateFormatPattern.E_MMM_DD_YYYY));
        timeEt.setText(defaultRequest.getAvailTm());
        durationEt.setText(AppConfig.oneDecimalFormat.format(defaultRequest.getDur()));
        ageRangeEt.setText(String.format(activity.getString(R.string.valRange), defaultRequest.getMinAge(), defaultRequest.getMaxAge()));
        certifiedBox.setChecked(defaultRequest.getCert() == 1);
        kidsFriendlyBox.setChecked(defaultRequest.getKidsOk() == 1);
        petsFriendlyBox.setChecked(defaultRequest.getPetsOk() == 1);
    }

    // Build domain object based on app inputs
    private SvcReqExt buildRequest() {
        Date now = new Date();
        SvcReq request = new SvcReq();
        request.setSvcReqId(-1L);
        request.setReqUserId(userService.getUserId());
        request.setRsrcType(category.getCode());
        int cat1 = 0;
        // The checks run in order, so if more than one radio were checked, the highest index would
        // win.
        if (cat0Radio.isChecked()) cat1 = 0;
        if (cat1Radio.isChecked()) cat1 = 1;
        if (cat2Radio.isChecked()) cat1 = 2;
        if (cat3Radio.isChecked()) cat1 = 3;
        request.setCat1(cat1);
        request.setCat2(0);

        String date = dateEt.getText().toString();
        String time = timeEt.getText().toString();
        String dateTime = date + " " + time;
        // The entered date and time are read as wall-clock time at the chosen location's zip, not
        // at the device's zone.
        TimeZone tz = TimeZone.getTimeZone(dateHelper.getAddressByZip(userLoc.getZip()));
        
        // Request time is entered as local time at the selected location and parsed in that location's time zone
        Date calendarTime = SaUtil.parseDateTimeInZone(dateTime, DateFormatPattern.E_MMM_DD_YYYY_TM, tz);
        request.setReqDt(calendarTime);
        // The reference id ends with the first character of the display name, so an empty display
        // name makes substring throw.
        request.setRefId(buildRefId(date, time) + userService.getDisplayName().substring(0, 1));
        request.setDur(Double.parseDouble(durationEt.getText().toString()));
        request.setDurType(0);

        request.setLocId(userLoc.getLocId());
        request.setAddr1(userLoc.getAddr1());
        request.setAddr2(userLoc.getAddr2());
        request.setCity(userLoc.getCity());
        request.setState(userLoc.getState());
        request.setZip(userLoc.getZip());

        String ageRange = ageRangeEt.getText().toString();
        // Splits on the first " - ". For example "18 - 65" gives a minimum of 18 and a maximum of
        // 65. Text without the separator makes indexOf return -1, and the substring call throws.
        request.setMinAge(Integer.parseInt(ageRange.substring(0, ageRange.indexOf(" - "))));
        request.setMaxAge(Integer.parseInt(ageRange.substring(ageRange.indexOf(" - ") + 3)));
        // Uses the selected item id from BasicSpinnerAdapter as the stored code, not the position.
        request.setSex((int) genderSpinner.getSelectedItemId());
        request.setEdLvl((int) edLevelSpinner.getSelectedItemId());
        request.setCert(certifiedBox.isChecked() ? 1 : 0);
        request.setKidsOk(kidsFriendlyBox.isChecked() ? 1 : 0);
        request.setPetsOk(petsFriendlyBox.isChecked() ? 1 : 0);

        request.setDesc(descriptionEt.getText().toString());

        request.setStatus(RequestStatus.ACTIVE.getCode());
        request.setCrtDt(now);

        // Builds one character per weekday from Sunday to Saturday. Ticking only Sunday and
        // Saturday gives "1000001" and rptType 1, while no ticks give "0000000" and rptType 0.
        String rptDow = (sundayBox.isChecked() ? "1" : "0") + (mondayBox.isChecked() ? "1" : "0") + (tuesdayBox.isChecked() ? "1" : "0")
                + (wednesdayBox.isChecked() ? "1" : "0") + (thursdayBox.isChecked() ? "1" : "0") + (fridayBox.isChecked() ? "1" : "0")
                + (saturdayBox.isChecked() ? "1" : "0");
        request.setRptDow(rptDow);
        request.setRptType(rptDow.equals("0000000") ? 0 : 1);
        request.setPSvcReqId(-1L);

        // Set the requests Id when modifying
        if (actionType == ActionType.UPD) {
            SvcReq oldRequest = gson.fromJson(arguments.getString("Content_Key"), SvcReq.class);
            long oldId = oldRequest.getSvcReqId();
            request.setSvcReqId(oldId);
        }

        // Wraps the request with an empty match list, which the server reply fills in for
        // onNotifUpdateWithHandler.
        return new SvcReqExt(request, new ArrayList<>());
    }

    // ------
    // Handlers
    // ------
    // Prepare and dispatch search requests
    private void submit() {
        SvcReqExt svcRequest = buildRequest();
        String validationError = validateRequest(svcRequest.getSvcReq());
        if (validationError.equals("")) {
            // Hide the keyboard and show progress while the request is sent
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            searchProgress.setVisibility(View.VISIBLE);
            // The button stays disabled until ProgressHandler receives its message, which keeps a
            // second tap from sending a duplicate request.
            searchButton.setEnabled(false);
            // The ProgressHandler is created here on the UI thread, so its default Looper is the
            // main one and handleMessage runs there.
            Thread uploadThread = new Thread(new SubmitTask(svcRequest, actionType, this, new ProgressHandler(searchButton, searchProgress)));
            uploadThread.start();
        } else {
            FailAlertDialog errorDialog = FailAlertDialog.newInstance(getString(R.string.titleFailedValidation), validationError);
            errorDialog.show(activity.getFragmentManager(), FailAlertDialog.class.getSimpleName());
        }
    }

    @Override
    public void onPrimaryAction(Bundle topics) {
        switch (topics.getInt("Target_Key")) {
            case R.id.svcReqLandscapeFragDtEt:
                dateEt.setText(topics.getString("Result_Key"));
                break;
            case R.id.svcReqLandscapeFragTmEt:
                timeEt.setText(topics.getString("Result_Key"));
                break;
            case R.id.svcReqLandscapeFragDurationEt:
                durationEt.setText(topics.getString("Result_Key"));
                break;
            case R.id.svcReqLandscapeFragLocEt:
                // The location dialog returns a whole UserLoc as JSON, which replaces the current
                // location and refreshes both location views.
                userLoc = gson.fromJson(topics.getString("Result_Key"), UserLoc.class);
                updateLocationViews();
                break;
            case R.id.svcReqLandscapeFragMinAgeEt:
                ageRangeEt.setText(topics.getString("Result_Key"));
                break;
            default:
                break;
        }
    }

    @Override
    public void onSecondaryAction(Bundle topics) {
        // A positive receipt count removes this fragment from its manager.
        if (topics.getInt("Receipt_Key") > 0) {
            activity.getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    // Response from submitting inserts and updates
    @Override
    public void onNotifUpdateWithHandler(Handler handler, SyncOperation operation, String svcTable, String message, RequestStatus status, String msg) {
        Message.obtain(handler, null).sendToTarget();
        // Any status other than SUCCESS shows the given text and stops, and the message is not
        // parsed.
        if (status != RequestStatus.SUCCESS) {
            MessageDialog.newInstance(ActionType.ADD, msg).show(activity.getFragmentManager(), MessageDialog.class.getSimpleName());
            return;
        }
        try {
            SvcReqExt requestExt = gson.fromJson(message, SvcReqExt.class);
            SvcReq request = requestExt.getSvcReq();
            // Navigates only when the reply holds at least one match. The whole reply JSON travels
            // on in "Content_Key", along with the original action type.
            if (requestExt.getSvcMatchRsExts().size() > 0) {
                Bundle bundle = new Bundle();
                bundle.putLong("SvcReqId_Key", request.getSvcReqId());
                bundle.putString("RefId_Key", request.getRefId());
                bundle.putString("ReqDt_Key", SaUtil.formatDateField(request.getRsrcType(), request.getRefId(), 0));
                bundle.putInt("RsrcType_Key", request.getRsrcType());
                bundle.putString("Zip_Key", request.getZip());
                bundle.putInt("ActType_Key", actionType.getCode());
                bundle.putString("Content_Key", message);
                navigator.onNavigate(ScreenId.SVC_MATCH_RS_EXT, bundle);

            } else {
                MessageDialog warning = MessageDialog.newInstance(ActionType.ADD, "No Servicer available");
                warning.show(getFragmentManager(), MessageDialog.class.getSimpleName());
            }
        } catch (RuntimeException rx) {
            Log.i("SwiftApp", className + ".run()--->RNX<" + rx.getMessage() + ">");
        }
    }

    // ------------------
    // Fragment overrides
    // ------------------
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Everything below depends on the context being an Activity. Otherwise activity,
        // dateHelper and navigator stay null.
        if (context instanceof Activity) {
            activity = (Activity) context;
            actionBar = activity.getActionBar();
            dateHelper = new LocationQueries(activity);
            borderDrawable = activity.getDrawable(R.drawable.sa_border_std_btn_down);
            // The host activity must implement UiCallback, because navigation to help, home and
            // match results goes through it.
            try {
                navigator = (UiCallback) activity;
            } catch (ClassCastException cce) {
                Log.i("SwiftApp", className + ".onAttach(Activity activity)--->CCX<" + cce.getMessage() + ">");
                throw new ClassCastException(activity.toString() + " missing implementation!");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation the action type comes from the stored arguments. On restore, only the
        // request JSON, the spinner positions, the action type and the location come back from the
        // bundle.
        if (savedInstanceState == null) {
            actionType = ActionType.fromCode(arguments.getInt("ActType_Key"));
        } else {
            initialized = true;
            arguments = new Bundle();
            arguments.putString("Content_Key", savedInstanceState.getString("Content_Key"));
            genderPos = savedInstanceState.getInt("Gender_Key");
            edPos = savedInstanceState.getInt("Ed_Key");
            actionType = ActionType.fromCode(savedInstanceState.getInt("ActType_Key"));
            userLoc = gson.fromJson(savedInstanceState.getString("Loc_Key"), UserLoc.class);
        }

        // Parses the existing request only for update and copy, and an add leaves existingRequest
        // null.
        if (actionType == ActionType.UPD || actionType == ActionType.COPY) {
            existingRequest = gson.fromJson(arguments.getString("Content_Key"), SvcReq.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.svc_req_landscape_frag, container, false);
        Drawable opaqueDarkBackground = activity.getDrawable(R.drawable.sa_border_std_btn_down_dr);
        cat0Radio = (RadioButton) rootView.findViewById(R.id.svcReqLandscapeFragCat1V0Rb);
        cat1Radio = (RadioButton) rootView.findViewById(R.id.svcReqLandscapeFragCat1V1Rb);
        cat2Radio = (RadioButton) rootView.findViewById(R.id.svcReqLandscapeFragCat1V2Rb);
        cat3Radio = (RadioButton) rootView.findViewById(R.id.svcReqLandscapeFragCat1V3Rb);
        // The category must supply at least four names, one for each radio button, or the array
        // access throws.
        String[] rsrcNames = resourceHelper.getCategories(category);
        cat0Radio.setText(rsrcNames[0]);
        cat0Radio.setChecked(true);
        cat1Radio.setText(rsrcNames[1]);
        cat2Radio.setText(rsrcNames[2]);
        cat3Radio.setText(rsrcNames[3]);

        dateEt = (EditText) rootView.findViewById(R.id.svcReqLandscapeFragDtEt);
        timeEt = (EditText) rootView.findViewById(R.id.svcReqLandscapeFragTmEt);
        durationEt = (EditText) rootView.findViewById(R.id.svcReqLandscapeFragDurationEt);
        locEt = (EditText)rootView.findViewById(R.id.svcReqLandscapeFragLocEt);
        locEt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showLocationPicker();
            }
        });
        addressTv = (TextView) rootView.findViewById(R.id.svcReqLandscapeFragAddressTv);
        ageRangeEt = (EditText) rootView.findViewById(R.id.svcReqLandscapeFragMinAgeEt);
        genderSpinner = (Spinner) rootView.findViewById(R.id.svcReqLandscapeFragGenderSpn);
        edLevelSpinner = (Spinner) rootView.findViewById(R.id.svcReqLandscapeFragMinEdSpn);
        genderSpinner.setAdapter(new BasicSpinnerAdapter(activity, Gender.getLabels()));
        edLevelSpinner.setAdapter(new BasicSpinnerAdapter(activity, EducationLevel.getLabels()));
        // Applies default or restored positions before onResume decides whether to fill from a
        // request.
        genderSpinner.setSelection(genderPos);
        edLevelSpinner.setSelection(edPos);
        certifiedBox = (CheckBox) rootView.findViewById(R.id.svcReqLandscapeFragCertifiedCb);
        kidsFriendlyBox = (CheckBox) rootView.findViewById(R.id.svcReqLandscapeFragKidsFriendlyCb);
        petsFriendlyBox = (CheckBox) rootView.findViewById(R.id.svcReqLandscapeFragPetsFriendlyCb);
        descriptionEt = (EditText) rootView.findViewById(R.id.svcReqLandscapeFragDescEt);
        sundayBox = (CheckBox) rootView.findViewById(R.id.svcReqLandscapeFragSunCb);
        mondayBox = (CheckBox) rootView.findViewById(R.id.svcReqLandscapeFragMonCb);
        tuesdayBox = (CheckBox) rootView.findViewById(R.id.svcReqLandscapeFragTueCb);
        wednesdayBox = (CheckBox) rootView.findViewById(R.id.svcReqLandscapeFragWedCb);
        thursdayBox = (CheckBox) rootView.findViewById(R.id.svcReqLandscapeFragThuCb);
        fridayBox = (CheckBox) rootView.findViewById(R.id.svcReqLandscapeFragFriCb);
        saturdayBox = (CheckBox) rootView.findViewById(R.id.svcReqLandscapeFragSatCb);
        searchProgress = (ProgressBar) rootView.findViewById(R.id.svcReqLandscapeFragSearchPgr);
        searchButton = (FrameLayout) rootView.findViewById(R.id.svcLandscapeFragSearchBtnFl);
        // Submits on release rather than on touch down, with the dark background shown while
        // pressed.
        searchButton.setOnTouchListener(new PressStateListener(null, opaqueDarkBackground, new PressStateListener.ReleaseCallback() {
            @Override
            public void onRelease() {
                submit();
            }
        }));

        dateEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });
        timeEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePicker();
            }
        });
        durationEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDurationPicker();
            }
        });
        ageRangeEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAgePicker();
            }
        });

        scrollView = (ScrollView) rootView.findViewById(R.id.svcReqLandscapeFragSv);

        // Treats the window as having a keyboard when the hidden height exceeds 200 pixels. For
        // example, a root of 1200 with a visible frame of 700 gives 500, and the scroll view jumps
        // to the bottom.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Adjust to smaller screen space when keyboard is visible
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();
                int keypadHeight = screenHeight - (r.bottom - r.top);
                if (keypadHeight > 200) {
                    // Posting defers the scroll until the current layout pass has finished.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                }
            }
        };

        // Needed so the system calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fills the form only on the first resume after a fresh creation. Restored or returning
        // instances keep the values already in the widgets.
        if (!initialized) {
            initialized = true;
            if (actionType == ActionType.UPD || actionType == ActionType.COPY) {
                fillFromExisting();
                loadLocation(existingRequest.getLocId());
            } else {
                fillFromDefaults();
                loadDefaultLocation();
            }
        }
        // Refresh the location views when a location is set
        if (userLoc != null) {
            updateLocationViews();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saves spinner positions rather than item ids, matching how onCreateView applies them.
        bundle.putInt("Gender_Key", genderSpinner.getSelectedItemPosition());
        bundle.putInt("Ed_Key", edLevelSpinner.getSelectedItemPosition());
        // Save the action type, request content and location
        bundle.putInt("ActType_Key", actionType.getCode());
        // Keeps only the request JSON from the arguments. This is all buildRequest and onCreate
        // need on restore.
        bundle.putString("Content_Key", arguments.getString("Content_Key"));
        bundle.putString("Loc_Key", gson.toJson(userLoc));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The layout listener is attached only while the fragment is started, and onStop removes
        // it, so the two calls stay paired.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the listener registered in onStart.
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Set up custom view
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setIcon(resourceHelper.getIcon(category));
        LayoutInflater factory = activity.getLayoutInflater();
        View headerLayout = factory.inflate(R.layout.action_bar, null);

        TextView pageTitleTv = (TextView) headerLayout.findViewById(R.id.actionBarTitleTv);
        pageTitleTv.setText(ServiceCategory.nameFromCode(category.getCode()));
        pageTitleTv.setOnTouchListener(new PressStateListener(null, borderDrawable, new PressStateListener.ReleaseCallback() {
            @Override
            public void onRelease() {
                navigator.onNavigate(ScreenId.HELP_SUPPORT, new Bundle());
            }
        }));

        actionBar.setCustomView(headerLayout);

        menu.clear();
        inflater.inflate(R.menu.sa_all_ab_mn, menu);
        MenuItem homeItem = menu.findItem(R.id.abMnHomeItem);
        // The home item uses a custom action view, so its click listener is set on that view
        // rather than through onOptionsItemSelected.
        homeItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigator.onNavigate(ScreenId.SA_MAIN, new Bundle());
            }
        });
        homeItem.setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }
}
