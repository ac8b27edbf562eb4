/*
 * Builds and submits a helper service request from a form. onCreate works out the action type
 * (add, update or copy) and any request JSON. onCreateView wires each field to a picker dialog,
 * and onResume fills the form once, from an existing request or from category defaults, and adds a
 * location. onPrimaryAction takes picker results, keyed by the Target_Key view id that each picker
 * bundle carries. submit turns the form into a SvcReq, validates it and runs SvcReqSubmitTask on a
 * new thread; that task encrypts and posts the request and hands the decrypted reply to
 * onNotifUpdateWithHandler, which resets the search button and then opens the match screen or
 * shows a message.
 */
package com.valdetec.swiftapp.svcreq;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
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
import com.valdetec.lib.mapper.UserLocMapper;
import com.valdetec.lib.model.RsrcReqDflt;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;
import com.valdetec.lib.model.SvcReq;
import com.valdetec.lib.model.SvcReqExt;
import com.valdetec.lib.model.UserLoc;
import com.valdetec.lib.util.AppConfig;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract;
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
 * Implements BundleActionListener so picker results and receipts arrive through onPrimaryAction
 * and onSecondaryAction, and NotifListenerWithHandler so the submit task can report its outcome;
 * the host activity must also implement UiCallback.
 */
public class SvcReqHelperFragment extends Fragment  implements
    BundleActionListener, NotifListenerWithHandler {
  /**
   * Static, so all instances share it and each constructor call reassigns it; used as a log prefix
   * and as the ActSrc_Key value passed to dialogs.
   */
  private static String logTag;

  public SvcReqHelperFragment() {
    logTag = getClass().getSimpleName();
  }

  /**
   * The session supplies the user id, display name, billing location and the key pair used by the
   * submit task.
   */
  private static UserService userSession = UserService.getInstance();
  private static Gson gson = SaUtil.createGson();
  private static ServiceResources resources = ServiceResources.getInstance();
  private static final Codes.ServiceCategory category = Codes.ServiceCategory.HELPER;
  /**
   * Read once when the class loads; fillFromTemplate and the COPY branch of fillFromRequest take
   * the date offset, time, duration, age range and flags from it.
   */
  private static final RsrcReqDflt reqDefaults = Codes.ServiceCategory.getReqDefaults(category);
  private View rootView;
  private Activity activity;
  private ActionBar actionBar;
  private Drawable borderDrawable;
  private UiCallback helperCallback;
  /**
   * Used for the zone id lookup by zip and for the offset comparison in validate.
   */
  private LocationQueries dateHelper;

  // UI controls
  private RadioButton catRadio0, catRadio1, catRadio2, catRadio3;
  private EditText dateEt;
  private EditText timeEt;
  private EditText durationEt;
  private EditText locEt;
  private TextView addressTv;
  private EditText minAgeEt;
  private Spinner genderSpinner;
  private Spinner minEdSpinner;
  private CheckBox certifiedCb;
  private CheckBox kidsFriendlyCb;
  private CheckBox petsFriendlyCb;
  private EditText descEt;
  private CheckBox sunCb, monCb, tueCb, wedCb, thuCb, friCb, satCb;
  private FrameLayout searchButton;
  private ProgressBar searchProgress;
  private ScrollView scrollView;
  private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

  // state variables
  private boolean restored = false;
  /**
   * Set by newInstance. A fragment that the system recreates through the no-argument constructor
   * does not get it, so onCreate rebuilds it from saved state, keeping only Content_Key.
   */
  private Bundle args;
  private Codes.ActionType actType;
  /**
   * The request being updated or copied, parsed from Content_Key; it stays null for ADD.
   */
  private SvcReq svcReq;
  /**
   * Initial spinner positions, applied in onCreateView; on recreation they are overwritten from
   * saved state, and fillFromRequest may later replace the selection.
   */
  private int genderIndex = 3;
  private int edIndex = 5;
  /**
   * Set by loadLocation, loadDefaultLocation, a location picker result or saved-state JSON;
   * buildRequest reads its zip, address and id, so it must be non-null before submit.
   */
  private UserLoc userLoc;

  /**
   * The args must hold ActType_Key, and also Content_Key with SvcReq JSON when the action is UPD
   * or COPY.
   */
  public static SvcReqHelperFragment newInstance (Bundle args) {
    SvcReqHelperFragment fragment = new SvcReqHelperFragment();
    fragment.args = args;
    return fragment;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The fields are set only when the context is an Activity, and every later method relies on
    // activity and helperCallback being set here.
    if (context instanceof Activity) {
      activity = (Activity) context;
      actionBar = activity.getActionBar();
      dateHelper =new LocationQueries(activity);
      borderDrawable = activity.getDrawable(R.drawable.sa_border_std_btn_down);
      // If the cast fails, the failure is logged and rethrown naming the activity, so attachment
      // stops instead of leaving helperCallback null for the navigation handlers.
      try {
        helperCallback = (UiCallback) activity;
      } catch (ClassCastException cx) {
        Log.i("SwiftApp", logTag + ".onAttach(Activity activity)--->CCX<" + cx.getMessage() + ">");
        throw new ClassCastException(activity.toString() + " missing implementation!");
      }
    }
  }

  @Override
  public void onCreate (Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A null bundle means a fresh creation, so the action type comes from the newInstance args;
    // otherwise every value comes from the keys that onSaveInstanceState wrote.
    if (savedInstanceState == null) {
      actType = Codes.ActionType.fromCode(args.getInt("ActType_Key"));
    } else {
      restored = true;
      args = new Bundle();
      args.putString("Content_Key", savedInstanceState.getString("Content_Key"));
      genderIndex = savedInstanceState.getInt("Gender_Key");
      edIndex = savedInstanceState.getInt("Ed_Key");
      actType = Codes.ActionType.fromCode(savedInstanceState.getInt("ActType_Key"));
      // Loc_Key holds userLoc as JSON; if userLoc was null when saved, Gson writes "null" and
      // reads back null, so onResume skips showLocation.
      userLoc = gson.fromJson(savedInstanceState.getString("Loc_Key"), UserLoc.class);
    }
    // Only update and copy carry an existing request, and for them Content_Key must hold SvcReq
    // JSON.
    if ((actType == Codes.ActionType.UPD) || (actType == Codes.ActionType.COPY)) {
      svcReq = gson.fromJson(args.getString("Content_Key"), SvcReq.class);
    }
  }

  @Override
  public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.svc_req_helper_frag, container, false);
    Drawable buttonFaceDr = activity.getDrawable(R.drawable.sa_border_std_btn_down_dr);

    catRadio0 = (RadioButton) rootView.findViewById(R.id.svcReqHelperFragCat1V0Rb);
    catRadio1 = (RadioButton) rootView.findViewById(R.id.svcReqHelperFragCat1V1Rb);
    catRadio2 = (RadioButton) rootView.findViewById(R.id.svcReqHelperFragCat1V2Rb);
    catRadio3 = (RadioButton) rootView.findViewById(R.id.svcReqHelperFragCat1V3Rb);

    // The category list needs at least four entries, one per radio; the first radio stays checked
    // unless fillFromRequest picks another.
    String[] items = resources.getCategories(category);
    catRadio0.setText(items[0]);
    catRadio0.setChecked(true);
    catRadio1.setText(items[1]);
    catRadio2.setText(items[2]);
    catRadio3.setText(items[3]);

    dateEt = (EditText) rootView.findViewById(R.id.svcReqHelperFragDtEt);
    timeEt = (EditText) rootView.findViewById(R.id.svcReqHelperFragTmEt);
    durationEt = (EditText) rootView.findViewById(R.id.svcReqHelperFragDurationEt);
    locEt = (EditText) rootView.findViewById(R.id.svcReqHelperFragLocEt);
    // Tapping the field opens a picker instead of editing it in place; the date, time, duration
    // and age fields below follow the same pattern.
    locEt.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showLocationPicker();
      }
    });

    addressTv = (TextView) rootView.findViewById(R.id.svcReqHelperFragAddressTv);
    minAgeEt = (EditText) rootView.findViewById(R.id.svcReqHelperFragMinAgeEt);
    genderSpinner = (Spinner) rootView.findViewById(R.id.svcReqHelperFragGenderSpn);
    minEdSpinner = (Spinner) rootView.findViewById(R.id.svcReqHelperFragMinEdSpn);
    genderSpinner.setAdapter(new BasicSpinnerAdapter(activity, Codes.Gender.getLabels()));
    minEdSpinner.setAdapter(new BasicSpinnerAdapter(activity, Codes.EducationLevel.getLabels()));
    // These positions come from the defaults or from saved state; fillFromRequest may override
    // them in onResume.
    genderSpinner.setSelection(genderIndex);
    minEdSpinner.setSelection(edIndex);
    certifiedCb = (CheckBox) rootView.findViewById(R.id.svcReqHelperFragCertifiedCb);
    kidsFriendlyCb = (CheckBox) rootView.findViewById(R.id.svcReqHelperFragKidsFriendlyCb);
    petsFriendlyCb = (CheckBox) rootView.findViewById(R.id.svcReqHelperFragPetsFriendlyCb);

    descEt = (EditText) rootView.findViewById(R.id.svcReqHelperFragDescEt);
    sunCb = (CheckBox) rootView.findViewById(R.id.svcReqHelperFragSunCb);
    monCb = (CheckBox) rootView.findViewById(R.id.svcReqHelperFragMonCb);
    tueCb = (CheckBox) rootView.findViewById(R.id.svcReqHelperFragTueCb);
    wedCb = (CheckBox) rootView.findViewById(R.id.svcReqHelperFragWedCb);
    thuCb = (CheckBox) rootView.findViewById(R.id.svcReqHelperFragThuCb);
    friCb = (CheckBox) rootView.findViewById(R.id.svcReqHelperFragFriCb);
    satCb = (CheckBox) rootView.findViewById(R.id.svcReqHelperFragSatCb);

    searchProgress = (ProgressBar) rootView.findViewById(R.id.svcReqHelperFragSearchPgr);
    searchButton = (FrameLayout) rootView.findViewById(R.id.svcReqHelperFragSearchBtnFl);
    // The listener gets buttonFaceDr and calls submit from its release callback, so a request is
    // sent when the touch on the frame is released.
    searchButton.setOnTouchListener(new PressStateListener(null, buttonFaceDr, new PressStateListener.ReleaseCallback() {
      @Override
      public void onRelease() {
        submit();
      }
    }));

    //----- SET DATE/TIME LISTENERS -----
    dateEt.setOnClickListener(new View.OnClickListener( ) {
      @Override
      public void onClick (View view) {
        showDatePicker();
      }
    });

    timeEt.setOnClickListener(new View.OnClickListener( ) {
      @Override
      public void onClick (View view) {
        showTimePicker();
      }
    });

    durationEt.setOnClickListener(new View.OnClickListener( ) {
      @Override
      public void onClick (View view) {
        showDurationPicker();
      }
    });

    minAgeEt.setOnClickListener(new View.OnClickListener( ) {
      @Override
      public void onClick (View view) {
        showAgePicker();
      }
    });

    scrollView = (ScrollView) rootView.findViewById(R.id.svcReqHelperFragSv);
    // Compares the full root view height with the visible window frame. A gap over 200 pixels, as
    // when the soft keyboard is up, makes the scroll view jump to the bottom so the lower fields
    // stay visible; posting delays the scroll until the current layout pass is done.
    layoutListener = new ViewTreeObserver.OnGlobalLayoutListener( ) {
      @Override
      public void onGlobalLayout ( ) {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);
        if (heightDiff > 200) {
          scrollView.post(new Runnable( ) {
            @Override
            public void run ( ) {
              scrollView.fullScroll(View.FOCUS_DOWN);
            }
          });
        }
      }
    };

    // Without this call onCreateOptionsMenu would not run for this fragment.
    setHasOptionsMenu(true);
    return rootView;
  }

  /**
   * Static, so it holds no reference to the fragment. It is created in submit on the UI thread, so
   * its no-argument Handler constructor binds it to that thread's looper, and every message,
   * whatever its content, hides the progress bar and re-enables the button.
   */
  private static class ProgressHandler extends android.os.Handler {
    private FrameLayout frame;
    private ProgressBar progress;

    ProgressHandler (FrameLayout buttonFrame, ProgressBar indicator) {
      frame = buttonFrame;
      progress = indicator;
    }

    @Override
    public void handleMessage (android.os.Message msg) {
      progress.setVisibility(View.GONE);
      frame.setEnabled(true);
    }
  }

  /**
   * addr2 is added after a comma only when it is present; for example, addr1 "12 Oak St" with
   * addr2 "Apt 4" gives "12 Oak St, Apt 4".
   */
  private String formatAddress(UserLoc userLocation) {
    String addr = userLocation.getAddr1();
    String addr2 = userLocation.getAddr2();
    if ((addr2 != null) && !(addr2.isEmpty())) {
      addr = addr + ", " + addr2;
    }
    return addr;
  }

  /**
   * Joins the category label with fixed slices of the date and time text: date chars 0-2, 5-7 and
   * 9-10, time chars 0-4 and 6-7, then date chars 15-16. It depends on the exact text layouts in
   * the fields; a date shorter than 17 characters or a time shorter than 8 throws
   * StringIndexOutOfBoundsException. buildRequest then appends one more character.
   */
  private String buildRefId (String date, String time) {
    String catLbl = Codes.ServiceCategory.getLabel(category);
    return catLbl + "_" + date.substring(0,3) + "_" + date.substring(5,8) + date.substring(9,11) +
        "_" + time.substring(0, 5) + time.substring(6,8) + date.substring(15,17);
  }

  private String formatCityLine (UserLoc userLocation) {
    return userLocation.getCity() + ", " + userLocation.getState() + " " +
          userLocation.getZip();
  }

  /**
   * An id of -1 selects the session's billing location. Any other id is looked up in the user
   * location view and the first mapped row is used, so the id must match at least one row. If the
   * cursor is null, userLoc keeps its earlier value and showLocation still runs.
   */
  private void loadLocation (long lid) {
    if (lid == -1) {
      userLoc = userSession.getBillingLocation();
    } else {
      String[] selArgs = { Long.toString(lid) };
      Cursor c = activity.getContentResolver().
          query(SwiftProviderContract.UserLocView.uri, SwiftProviderContract.UserLocView.projection,
                  "UserLocId = ?", selArgs, null);
      if (c != null) {
        List<UserLoc> userLocList = new UserLocMapper().readUserLocList(c);
        userLoc = userLocList.get(0);
        c.close();
      }
    }
    showLocation();
  }

  /**
   * Starts from the billing location and replaces it only when the top active location is flagged
   * default. The sort puts IsDflt rows first, then orders by status and newest modification date,
   * so row 0 is the best default candidate.
   */
  private void loadDefaultLocation ( ) {
    userLoc = userSession.getBillingLocation();
    String[] selArgs = { Integer.toString(Codes.RequestStatus.ACTIVE.getCode()) };
    Cursor c = activity.getContentResolver().
        query(SwiftProviderContract.UserLocView.uri, SwiftProviderContract.UserLocView.projection,
                "Status = ?", selArgs, "IsDflt DESC,Status DESC, dateTime(ModDt) DESC");
    if (c != null) {
      if (c.getCount() > 0) {
        List<UserLoc> userLocList = new UserLocMapper().readUserLocList(c);
        if (userLocList.get(0).getIsDflt() > 0)  userLoc = userLocList.get(0);
      }
      c.close();
    }
    showLocation();
  }

  /**
   * Needs a non-null userLoc. A label longer than AppConfig.Limits.pageSize is cut to that many
   * characters plus "...", and the address line joins formatAddress and formatCityLine through the
   * valLoc1Loc2 format.
   */
  private void showLocation ( ) {
    String label = userLoc.getLoc();
    if (label.length() > AppConfig.Limits.pageSize) {
      label = label.substring(0, AppConfig.Limits.pageSize) + "...";
    }
    locEt.setText(label);
    addressTv.setText(String.format(activity.getString(R.string.valLoc1Loc2), formatAddress(userLoc), formatCityLine(userLoc)));
  }

  private void showLocationPicker ( ) {
    // The tag lookup stops a second tap from stacking another location dialog while one is open.
    // Target_Key carries the field id so that onPrimaryAction can route the result.
    if (activity.getFragmentManager().findFragmentByTag(UserLocListDialog.class.getSimpleName()) == null) {
      Bundle args = new Bundle();
      args.putString("Title_Key", getString(R.string.titleAvailLocations));
      args.putString("ActSrc_Key", logTag);
      args.putInt("Target_Key", locEt.getId());
      UserLocListDialog dialog = UserLocListDialog.newInstance(args);
      dialog.show(activity.getFragmentManager(), UserLocListDialog.class.getSimpleName());
    }
  }

  private void showDatePicker ( ) {
    Bundle args = BundleBuilder.buildDateBundle(getString(R.string.titleRequestDate), dateEt.getText().toString(),
                                                Codes.DateTimeFormat.E_MMM_DD_YYYY, logTag, dateEt.getId());
    // Min and max are epoch milliseconds taken from the same Calendar instant, so the allowed
    // window starts at the current moment.
    Calendar today = Calendar.getInstance();
    args.putLong("Min_Key", today.getTimeInMillis());
    args.putLong("Max_Key", today.getTimeInMillis() + 1209600000L);
    DatePickerDialogFragment dialog = DatePickerDialogFragment.newInstance(args);
    dialog.show(activity.getFragmentManager(), "Cfm");
  }

  private void showTimePicker ( ) {
    Bundle args = BundleBuilder.buildDateBundle(getString(R.string.titleRequestTime), timeEt.getText().toString(),
                      Codes.DateTimeFormat.TM_FMT, logTag, timeEt.getId());
    TimePickerDialog dialog = TimePickerDialog.newInstance(args);
    dialog.show(activity.getFragmentManager(), "Cfm");
  }

  private void showAgePicker ( ) {
    // Passes 13 and 70 as bounds along with the current range text; the reply comes back to
    // onPrimaryAction as the new minAgeEt text, which buildRequest later splits on " - ".
    Bundle args = BundleBuilder.buildTextInputBundle(getString(R.string.titleAgeRequirement), 13,
                    70, minAgeEt.getText().toString(), logTag, minAgeEt.getId());
    AgeRangePickerDialog dialog = AgeRangePickerDialog.newInstance(args);
    dialog.show(activity.getFragmentManager(), "Cfm");
  }

  private void showDurationPicker ( ) {
    // The current text is parsed as a double before the dialog opens, so durationEt must already
    // hold a number; onResume fills it before the user can tap.
    Bundle args = BundleBuilder.buildNumberInputBundle(getString(R.string.titleNumberofHours), 1,
                    24, Double.parseDouble(durationEt.getText().toString()), logTag, durationEt.getId());
    DurationPickerDialog dialog = DurationPickerDialog.newInstance(args);
    dialog.show(activity.getFragmentManager(), "Cfm");
  }

  /**
   * Needs a non-null svcReq. For UPD the original date and time are kept only while the request is
   * still more than AppConfig.Limits.sessionTimeoutMs ahead; otherwise the current time, passed
   * through roundToQuarterHour, is shown. For COPY the date is today plus the category offset and
   * the time is the category default. Category, duration, age, spinners, flags and description
   * always come from the request.
   */
  private void fillFromRequest ( ) {
    if (actType == Codes.ActionType.UPD) {
      Date reqDate = svcReq.getReqDt();
      Date now = new Date();
      if (now.getTime() < reqDate.getTime() - AppConfig.Limits.sessionTimeoutMs) {
        // The zone id comes from the request's zip; TimeZone.getTimeZone falls back to GMT for an
        // id it does not recognise.
        TimeZone timeZone = TimeZone.getTimeZone(dateHelper.getAddressByZip(svcReq.getZip()));
        dateEt.setText(SaUtil.formatDateTimeInZone(reqDate, Codes.DateFormatPattern.E_MMM_DD_YYYY, timeZone));
        timeEt.setText(SaUtil.formatDateTimeInZone(reqDate, Codes.DateFormatPattern.TM_FMT, timeZone));
      } else {
        Calendar next = SaUtil.roundToQuarterHour(now);
        dateEt.setText(SaUtil.formatDateTime(next.getTime(), Codes.DateFormatPattern.E_MMM_DD_YYYY));
        timeEt.setText(SaUtil.formatDate(next.getTime(), Codes.DateTimeFormat.TM_FMT));
      }
    } else if (actType == Codes.ActionType.COPY) {
      Calendar next = Calendar.getInstance();
      next.add(Calendar.DAY_OF_MONTH, reqDefaults.getDtOffset());
      dateEt.setText(SaUtil.formatDateTime(next.getTime(), Codes.DateFormatPattern.E_MMM_DD_YYYY));
      timeEt.setText(reqDefaults.getAvailTm());
    }
    // Cat1 values 0 to 3 check the matching radio, and any other value falls back to the first
    // one.
    int value = svcReq.getCat1();
    switch (value) {
      case 0:  catRadio0.setChecked(true);
        break;
      case 1:  catRadio1.setChecked(true);
        break;
      case 2:  catRadio2.setChecked(true);
        break;
      case 3:  catRadio3.setChecked(true);
        break;
      default: catRadio0.setChecked(true);
    }

    durationEt.setText(AppConfig.oneDecimalFormat.format(svcReq.getDur()));
    // buildRequest expects this text to contain " - " between the two numbers when it parses them
    // back.
    minAgeEt.setText(String.format(activity.getString(R.string.valRange),svcReq.getMinAge(),svcReq.getMaxAge()));
    genderSpinner.setSelection(svcReq.getSex());
    minEdSpinner.setSelection(svcReq.getEdLvl());
    certifiedCb.setChecked((svcReq.getCert() == 1));
    kidsFriendlyCb.setChecked((svcReq.getKidsOk() == 1));
    petsFriendlyCb.setChecked(svcReq.getPetsOk() == 1);
    descEt.setText(svcReq.getDesc());

    // Day flags are read only for DAILY requests. rptDow must then have at least seven characters,
    // index 0 for Sunday through 6 for Saturday, with '1' meaning selected.
    if (svcReq.getRptType() == Codes.Recurrence.DAILY.getCode()) {
      String rptDays = svcReq.getRptDow();
      sunCb.setChecked((rptDays.charAt(0) == '1'));
      monCb.setChecked((rptDays.charAt(1) == '1'));
      tueCb.setChecked((rptDays.charAt(2) == '1'));
      wedCb.setChecked((rptDays.charAt(3) == '1'));
      thuCb.setChecked((rptDays.charAt(4) == '1'));
      friCb.setChecked((rptDays.charAt(5) == '1'));
      satCb.setChecked((rptDays.charAt(6) == '1'));
    }
  }

  /**
   * Used for ADD. Fills the date, time, duration, age range and three flags from the category
   * defaults; the category radio, spinners, description and day boxes keep their view defaults.
   */
  private void fillFromTemplate( ) {
    Calendar next = Calendar.getInstance();
    next.add(Calendar.DAY_OF_MONTH, reqDefaults.getDtOffset());
    dateEt.setText(SaUtil.formatDateTime(next.getTime(), Codes.DateFormatPattern.E_MMM_DD_YYYY));
    timeEt.setText(reqDefaults.getAvailTm());
    durationEt.setText(AppConfig.oneDecimalFormat.format(reqDefaults.getDur()));
    minAgeEt.setText(String.format(activity.getString(R.string.valRange), reqDefaults.getMinAge(), reqDefaults.getMaxAge()));
    certifiedCb.setChecked((reqDefaults.getCert() == 1));
    kidsFriendlyCb.setChecked(reqDefaults.getKidsOk() == 1);
    petsFriendlyCb.setChecked(reqDefaults.getPetsOk() == 1);
  }

  @Override
  public void onResume( ) {
    super.onResume();
    // restored is false only on the first resume of a fresh instance, so the fill runs once; later
    // resumes and recreated instances keep what the user entered. UPD and COPY need the svcReq
    // from onCreate, while ADD uses the category template.
    if (!restored) {
      restored = true;
      if ((actType == Codes.ActionType.UPD) || (actType == Codes.ActionType.COPY)) {
        fillFromRequest();
        loadLocation(svcReq.getLocId());
      } else {
        fillFromTemplate();
        loadDefaultLocation();
      }
    }
    // Shows the location again on every resume, for example after recreation, when userLoc came
    // from saved JSON.
    if (userLoc != null) {
      showLocation();
    }
  }

  /**
   * Returns an empty string when the request passes, otherwise a comma-joined message. For
   * example, a time rejected by compareWithOffset together with a blank description gives the
   * timing message followed by ", missing description".
   */
  private String validate (SvcReq newRequest) {
    String result = "";
    String timeZone = dateHelper.getAddressByZip(newRequest.getZip());
    // The zone again comes from the zip. A negative result from compareWithOffset, given the
    // request time, that zone and AppConfig.Limits.sessionTimeoutMs, marks the time as rejected.
    long proposedTime = dateHelper.compareWithOffset(newRequest.getReqDt(), TimeZone.getTimeZone(timeZone), AppConfig.Limits.sessionTimeoutMs);
    if (proposedTime < 0) result = "Request date/time must be at least 30 minutes from current time at selected location";
    if (newRequest.getDesc().equals("")) {
      if (result.equals("")) {
        result = "Missing description";
      } else {
        result = result + ", missing description";
      }
    }
    return result;
  }

  /**
   * Reads every control into a new SvcReq with id -1 and status ACTIVE, wrapped in an SvcReqExt
   * with an empty match list. It needs a non-null userLoc and field text in the layouts the
   * pickers produce, or parsing throws.
   */
  private SvcReqExt buildRequest ( ) {
    int catType;
    Date current = new Date();
    SvcReq newRequest = new SvcReq();
    newRequest.setSvcReqId(-1L);
    newRequest.setReqUserId(userSession.getUserId());
    newRequest.setRsrcType(category.getCode());
    catType = 0;
    // The radios are tested in order and the last checked one wins; for example, with only
    // catRadio2 checked the value becomes 1 after the first test and then 2.
    if (catRadio0.isChecked()) { catType = 0; } else { catType = 1; }
    if (catRadio1.isChecked()) { catType = 1; }
    if (catRadio2.isChecked()) { catType = 2; }
    if (catRadio3.isChecked()) { catType = 3; }
    newRequest.setCat1(catType);
    newRequest.setCat2(0);
    String date = dateEt.getText().toString();
    String time = timeEt.getText().toString();
    String dateTime = date + " " + time;
    String timeZone = dateHelper.getAddressByZip(userLoc.getZip());
    // Date and time are joined with a space and parsed in the zone for the location's zip, so the
    // stored instant is that wall-clock time at the location, not in the device zone.
    newRequest.setReqDt(SaUtil.parseDateTimeInZone(dateTime, Codes.DateFormatPattern.E_MMM_DD_YYYY_TM, TimeZone.getTimeZone(timeZone)));
    // The ref id ends with the first character of the display name, so the display name must not
    // be empty.
    newRequest.setRefId(buildRefId(date, time) + userSession.getDisplayName().substring(0,1));
    newRequest.setDur(Double.parseDouble(durationEt.getText().toString()));
    newRequest.setDurType(0);
    newRequest.setLocId(userLoc.getLocId());
    newRequest.setAddr1(userLoc.getAddr1());
    newRequest.setAddr2(userLoc.getAddr2());
    newRequest.setCity(userLoc.getCity());
    newRequest.setState(userLoc.getState());
    newRequest.setZip(userLoc.getZip());
    String ageRange = minAgeEt.getText().toString();
    // Splits the range on " - ": for "18 - 65", indexOf gives 2, so min is "18" and max starts
    // three characters later at "65".
    newRequest.setMinAge(Integer.parseInt(ageRange.substring(0, ageRange.indexOf(" - "))));
    newRequest.setMaxAge(Integer.parseInt(ageRange.substring(ageRange.indexOf(" - ")+3)));
    newRequest.setSex((int) genderSpinner.getSelectedItemId());
    newRequest.setEdLvl((int) minEdSpinner.getSelectedItemId());
    newRequest.setCert(certifiedCb.isChecked()? 1 : 0);
    newRequest.setKidsOk(kidsFriendlyCb.isChecked()? 1 : 0);
    newRequest.setPetsOk(petsFriendlyCb.isChecked()? 1 : 0);
    newRequest.setDesc(descEt.getText().toString());
    newRequest.setStatus(Codes.RequestStatus.ACTIVE.getCode());
    newRequest.setCrtDt(current);
    // Builds one character per weekday from Sunday to Saturday, the same order that
    // fillFromRequest reads back; Monday and Wednesday alone give "0101000".
    String rptRule = (sunCb.isChecked() ? "1" : "0") + (monCb.isChecked() ? "1" : "0") +
                      (tueCb.isChecked() ? "1" : "0") + (wedCb.isChecked() ? "1" : "0") +
                      (thuCb.isChecked() ? "1" : "0") + (friCb.isChecked() ? "1" : "0") +
                      (satCb.isChecked() ? "1" : "0");
    newRequest.setRptDow(rptRule);
    newRequest.setRptType( (rptRule.equals("0000000")) ? 0 : 1 ); // recurring request if at least one day of week was selected
    newRequest.setPSvcReqId(-1L);
    if (actType == Codes.ActionType.UPD) {
      // An update keeps the id of the original request from Content_Key, while add and copy keep
      // -1.
      newRequest.setSvcReqId(gson.fromJson(args.getString("Content_Key"), SvcReq.class).getSvcReqId());
    }
    return new SvcReqExt(newRequest, new ArrayList<>());
  }

  /**
   * Validation errors open a FailAlertDialog and nothing is sent. On success the keyboard is
   * hidden, the progress bar is shown and the button is disabled until ProgressHandler gets a
   * message, which blocks a second submit while one is running.
   */
  private void submit ( ) {
    SvcReqExt newRequest = buildRequest();
    String validInput = validate(newRequest.getSvcReq());
    if (validInput.equals("")) {
      InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
      searchProgress.setVisibility(View.VISIBLE);
      searchButton.setEnabled(false);
      // Each submit starts a new thread; the fragment itself is the callback, and the handler is
      // bound to the UI thread.
      new Thread(new SvcReqSubmitTask(newRequest, actType, this, new ProgressHandler(searchButton, searchProgress))).start();
    } else {            // show validation errors
      FailAlertDialog dialog = FailAlertDialog.newInstance(getString(R.string.titleFailedValidation), validInput);
      dialog.show(activity.getFragmentManager(), FailAlertDialog.class.getSimpleName());
    }
  }

  /**
   * Replaces the action bar title with a custom view showing the category name. Touching that view
   * navigates to HELP_SUPPORT, and the home item navigates to SA_MAIN, both through UiCallback.
   */
  @Override
  public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setDisplayShowCustomEnabled(true);
    actionBar.setIcon(resources.getIcon(category));
    LayoutInflater layoutInflater = activity.getLayoutInflater();
    View theCustomView = layoutInflater.inflate(R.layout.action_bar, null);
    TextView label = (TextView) theCustomView.findViewById(R.id.actionBarTitleTv);
    label.setText(Codes.ServiceCategory.nameFromCode(category.getCode()));
    label.setOnTouchListener(new PressStateListener(null, borderDrawable, new PressStateListener.ReleaseCallback() {
      @Override
      public void onRelease() {
        helperCallback.onNavigate(Codes.ScreenId.HELP_SUPPORT, new Bundle());
      }
    }));
    actionBar.setCustomView(theCustomView);
    // Clearing first drops any items added earlier, so only the items from sa_all_ab_mn show.
    menu.clear();
    inflater.inflate(R.menu.sa_all_ab_mn,menu);
    MenuItem item = menu.findItem(R.id.abMnHomeItem);
    item.getActionView().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick (View v) {
        helperCallback.onNavigate(Codes.ScreenId.SA_MAIN, new Bundle());
      }
    });
    item.setVisible(true);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public void onPrimaryAction (Bundle data) {
    // Each picker put its field id in Target_Key, so that id picks which field receives
    // Result_Key. A location result is UserLoc JSON and refreshes both location views; unknown ids
    // are ignored.
    switch (data.getInt("Target_Key")) {
      case R.id.svcReqHelperFragDtEt:
        dateEt.setText(data.getString("Result_Key"));
        break;
      case R.id.svcReqHelperFragTmEt:
        timeEt.setText(data.getString("Result_Key"));
        break;
      case R.id.svcReqHelperFragLocEt:
        userLoc = gson.fromJson(data.getString("Result_Key"), UserLoc.class);
        showLocation();
        break;
      case R.id.svcReqHelperFragDurationEt:
        durationEt.setText(data.getString("Result_Key"));
        break;
      case R.id.svcReqHelperFragMinAgeEt:
        minAgeEt.setText(data.getString("Result_Key"));
        break;
      default:    // do nothing
    }
  }

  @Override
  public void onSecondaryAction (Bundle data) {
    // A positive Receipt_Key removes this fragment in a new transaction; zero or a missing key,
    // for which getInt returns 0, leaves it in place.
    if (data.getInt("Receipt_Key") > 0) {
      FragmentManager fm = activity.getFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      ft.remove(this);
      ft.commit();
    }
  }

  @Override
  public void onSaveInstanceState (Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("Gender_Key", genderSpinner.getSelectedItemPosition());
    outState.putInt("Ed_Key", minEdSpinner.getSelectedItemPosition());
    outState.putInt("ActType_Key", actType.getCode());
    outState.putString("Content_Key", args.getString("Content_Key"));
    outState.putString("Loc_Key", gson.toJson(userLoc));
  }

  @Override
  public void onStart ( ) {
    super.onStart();
    rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
  }

  @Override
  public void onStop ( ) {
    super.onStop();
    // The listener is registered in onStart, so it must be removed here to stop it firing on
    // a stopped view.
    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
  }

  /**
   * Called by SvcReqSubmitTask from its worker thread. The empty message is sent before any
   * branching, so the progress bar and button are reset whatever the outcome; on failure only the
   * message dialog is shown and nothing is parsed.
   */
  @Override
  public void onNotifUpdateWithHandler(Handler actionHandler, Codes.SyncOperation operation, String entity,
                                       String content, Codes.RequestStatus result, String message) {
    Message.obtain(actionHandler, null).sendToTarget();   // Notify handler and hide progress indicator
    if (result != Codes.RequestStatus.SUCCESS) {
      MessageDialog.newInstance(Codes.ActionType.ADD, message).show(activity.getFragmentManager(), MessageDialog.class.getSimpleName());
      return;
    }
    try {                       // On success, content will have Json rendering of SvcReqExt
      SvcReqExt reqExtension = gson.fromJson(content, SvcReqExt.class);
      SvcReq request = reqExtension.getSvcReq();
      // A non-empty match list opens the match screen with the request's id, ref id, type, zip,
      // action code and the full reply JSON; an empty list shows a message instead.
      if (reqExtension.getSvcMatchRsExts().size() > 0) {
        Bundle topMatchesArgs = new Bundle();
        topMatchesArgs.putLong("SvcReqId_Key", request.getSvcReqId());
        topMatchesArgs.putString("RefId_Key", request.getRefId());
        // ReqDt_Key is derived from the resource type and the ref id, not from the request date.
        topMatchesArgs.putString("ReqDt_Key", SaUtil.formatDateField(request.getRsrcType(), request.getRefId(), 0));
        topMatchesArgs.putInt("RsrcType_Key", request.getRsrcType());
        topMatchesArgs.putString("Zip_Key", request.getZip());
        topMatchesArgs.putInt("ActType_Key", actType.getCode());
        topMatchesArgs.putString("Content_Key", content);
        helperCallback.onNavigate(Codes.ScreenId.SVC_MATCH_RS_EXT, topMatchesArgs);
      } else {    // no match found
        MessageDialog dialog = MessageDialog.newInstance(Codes.ActionType.ADD, "No Servicer available");
        dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
      }
    } catch (RuntimeException rx) {
      Log.i("SwiftApp", logTag + ".run()--->RNX<" + rx.getMessage() + ">");
    }
  }

  /**
   * A non-static inner class run on a worker thread; it uses userSession, gson, logTag and
   * activity from the enclosing fragment. It encrypts the request JSON with the server public key
   * and posts it. When the reply status is VALID it decrypts the reply with the user's private key
   * and reports success; any other status reports failure.
   */
  private class SvcReqSubmitTask implements Runnable {
    // helper classes
    private CryptoHelper reqBuilder = CryptoHelper.getInstance();
    private ServiceHttpClient reqSender = ServiceHttpClient.getInstance();

    // other fields
    private Codes.RequestStatus successStatus = Codes.RequestStatus.SUCCESS;
    private Codes.RequestStatus failStatus = Codes.RequestStatus.FAIL;
    private Codes.RequestStatus validStatus = Codes.RequestStatus.VALID;
    private int activeStatus = Codes.RequestStatus.ACTIVE.getCode();
    private NotifListenerWithHandler callback;
    private SvcReqExt request;
    private Codes.ActionType actType;
    private Handler resultHandler;

    SvcReqSubmitTask (SvcReqExt request, Codes.ActionType actType, NotifListenerWithHandler callback, Handler actionHandler) {
      this.request = request;
      this.actType = actType;
      this.callback = callback;
      this.resultHandler = actionHandler;
    }

    @Override
    public void run ( ) {
      SecMsgReq secMsgReq;
      SecMsgResp secMsgResp = null;
      String response = "";
      String result = "";
      try {
        // ADD and COPY post to SVC_REQ_ADD and are handled the same way, while UPD posts to
        // SVC_REQ_UPD and reports SVC_REQ_UPD. Each branch calls the callback only when the reply
        // parses to a non-null SecMsgResp.
        switch (actType) {
          case ADD:
            secMsgReq = reqBuilder.buildRequest(0, userSession.getServerPublicKey(), gson.toJson(request), activeStatus);
            response = reqSender.postJson(Endpoints.SVC_REQ_ADD, gson.toJson(secMsgReq));
            // Gson returns null for a null or empty body, which skips the callback and leaves the
            // reset to the check after the switch.
            secMsgResp = gson.fromJson(response, SecMsgResp.class);
            if (secMsgResp != null) {
              if (Codes.RequestStatus.fromCode(secMsgResp.getStatus()) == validStatus) {
                result = reqBuilder.decryptResponse(userSession.getPrivateKey(), secMsgResp);
                callback.onNotifUpdateWithHandler(resultHandler, Codes.SyncOperation.SVC_REQ_ADD, "SvcReq",
                    result, successStatus, activity.getString(R.string.msgServiceReqAddSuccess));
              } else {
                callback.onNotifUpdateWithHandler(resultHandler, Codes.SyncOperation.SVC_REQ_ADD, "SvcReq",
                    activity.getString(R.string.msgServiceReqAddFail), failStatus, activity.getString(R.string.msgServiceReqAddFail));
              }
            }
            break;
          case COPY:
            secMsgReq = reqBuilder.buildRequest(0, userSession.getServerPublicKey(), gson.toJson(request), activeStatus);
            response = reqSender.postJson(Endpoints.SVC_REQ_ADD, gson.toJson(secMsgReq));
            secMsgResp = gson.fromJson(response, SecMsgResp.class);
            if (secMsgResp != null) {
              if (Codes.RequestStatus.fromCode(secMsgResp.getStatus()) == validStatus) {
                result = reqBuilder.decryptResponse(userSession.getPrivateKey(), secMsgResp);
                callback.onNotifUpdateWithHandler(resultHandler, Codes.SyncOperation.SVC_REQ_ADD, "SvcReq",
                    result, successStatus, activity.getString(R.string.msgServiceReqAddSuccess));
              } else {
                callback.onNotifUpdateWithHandler(resultHandler, Codes.SyncOperation.SVC_REQ_ADD, "SvcReq",
                    activity.getString(R.string.msgServiceReqAddFail), failStatus, activity.getString(R.string.msgServiceReqAddFail));
              }
            }
            break;
          case UPD:
            secMsgReq = reqBuilder.buildRequest(0, userSession.getServerPublicKey(), gson.toJson(request), activeStatus);
            response = reqSender.postJson(Endpoints.SVC_REQ_UPD, gson.toJson(secMsgReq));
            secMsgResp = gson.fromJson(response, SecMsgResp.class);
            if (secMsgResp != null) {
              if (Codes.RequestStatus.fromCode(secMsgResp.getStatus()) == validStatus) {
                result = reqBuilder.decryptResponse(userSession.getPrivateKey(), secMsgResp);
                callback.onNotifUpdateWithHandler(resultHandler, Codes.SyncOperation.SVC_REQ_UPD,
                    "SvcReq", result, successStatus, activity.getString(R.string.msgServiceReqAddSuccess));
              } else {
                callback.onNotifUpdateWithHandler(resultHandler, Codes.SyncOperation.SVC_REQ_UPD,
                    "SvcReq", activity.getString(R.string.msgServiceReqAddFail), failStatus,
                    activity.getString(R.string.msgServiceReqAddFail));
              }
            }
            break;
          default:
        }
        // Covers a null parse and any action type with no branch; without this message the
        // progress bar would stay visible and the button disabled.
        if (secMsgResp == null) Message.obtain(resultHandler, null).sendToTarget();
      } catch (RuntimeException rx) {
        Log.i("SwiftApp", logTag + ".run()--->RNX<" + rx.getMessage() + ">");
        Message.obtain(resultHandler, null).sendToTarget();
      }
    }
  }
}
