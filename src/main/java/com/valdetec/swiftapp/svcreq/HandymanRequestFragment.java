/*
 * Builds, checks and sends a handyman service request from a form screen, and hands the server's
 * match results to the next screen. Lifecycle callbacks load the form once, from the default
 * request values or from a saved request passed as JSON. Picker dialogs write their results back
 * through onPrimaryAction, keyed by the id of the target field. submit reads the form into a
 * request with buildRequest and checks it with validate. A background SvcRequestTask encrypts and
 * posts the request, then reports to onNotifUpdateWithHandler, which resets the progress views
 * through ProgressHandler and navigates on success.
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
import com.valdetec.lib.mapper.UserLocMapper;
import com.valdetec.lib.model.RsrcReqDflt;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;
import com.valdetec.lib.model.SvcReq;
import com.valdetec.lib.model.SvcReqExt;
import com.valdetec.lib.model.UserLoc;
import com.valdetec.lib.util.AppConfig;
import com.valdetec.lib.util.AppConfig.Limits;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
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
import com.valdetec.swiftapp.handlers.PressStateListener.ReleaseCallback;
import com.valdetec.swiftapp.handlers.UiCallback;
import com.valdetec.swiftapp.service.UserService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The host activity must implement UiCallback; onAttach fails otherwise. Pickers and the location
 * list call back into this fragment through BundleActionListener, and the network task reports
 * through NotifListenerWithHandler.
 */
public class HandymanRequestFragment extends Fragment implements BundleActionListener, NotifListenerWithHandler {
	/**
	 * Stores args in a private field rather than through setArguments, so only a fresh start reads
	 * them. After recreation, onCreate rebuilds the field from the saved state instead.
	 */
	public static HandymanRequestFragment newInstance(Bundle args) {
		HandymanRequestFragment instance = new HandymanRequestFragment();
		instance.arguments = args;
		return instance;
	}

	/**
	 * Static and reassigned by every constructor call. It is also sent to each dialog as the
	 * source tag, so results can be routed back.
	 */
	private static String tag;

	private static final ServiceCategory svcType = ServiceCategory.HANDYMAN;
	private static UserService userService = UserService.getInstance();
	private static Gson gson = SaUtil.createGson();
	private static ServiceResources resourceHelper = ServiceResources.getInstance();
	/**
	 * Read once per class load from the category defaults. fillFromDefaults and the COPY branch of
	 * fillFromRequest use it for the date offset, time, duration, age range and flags.
	 */
	private static final RsrcReqDflt defaultRequest = ServiceCategory.getReqDefaults(svcType);
	private Activity activity;
	private View rootView;
	private Bundle arguments;
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	private ScrollView scrollView;
	private UiCallback callbacks;
	private ActionBar actionBar;
	private FrameLayout searchButton;
	private ProgressBar searchProgress;
	private RadioButton cat0Radio, cat1Radio, cat2Radio, cat3Radio;
	private EditText dateEt, timeEt, durationEt, locEt, minAgeEt, descEt;
	private Spinner genderSpinner, edLevelSpinner;
	private CheckBox certCb, kidsCb, petsCb, sunCb, monCb, tueCb, wedCb, thuCb, friCb, satCb;
	private TextView addressTv;
	private ActionType actType;
	/**
	 * Set once the form has been filled, or when state is restored in onCreate. This stops
	 * onResume from overwriting what the user entered each time the screen comes back.
	 */
	private boolean initialized = false;
	private SvcReq svcReq;
	private Drawable borderDrawable;
	/**
	 * Starting spinner positions, 3 and 5, used when nothing is restored. onCreate replaces them
	 * with the positions saved in onSaveInstanceState.
	 */
	private int genderIndex = 3;
	private int edLevelIndex = 5;

	private UserLoc userLoc;
	private LocationQueries locHelper;

	public HandymanRequestFragment() {
		super();
		tag = getClass().getSimpleName();
	}

	/**
	 * The date text must be at least 17 characters and the time text at least 8. Otherwise the
	 * substring calls throw StringIndexOutOfBoundsException. It takes characters 0-2, 5-7 and 9-10
	 * of the date, 0-4 and 6-7 of the time, then 15-16 of the date.
	 */
	private String buildRefId(String date, String time) {
		// Reference id from category label and parts of the date and time text
		return ServiceCategory.getLabel(svcType) + "_" + date.substring(0, 3) + "_"
				+ date.substring(5, 8) + date.substring(9, 11) + "_" + time.substring(0, 5) + time.substring(6, 8)
				+ date.substring(15, 17);
	}

	/**
	 * A locId of -1 selects the billing location from UserService. Any other id is looked up in
	 * the location view, and the first mapped row is used, so the query needs at least one match.
	 * Both paths end by showing the location.
	 */
	private void loadLocation(long locId) {
		if (locId == -1) {
			userLoc = userService.getBillingLocation();
		} else {
			String args[] = { Long.toString(locId) };
			Cursor loCursor = activity.getContentResolver().query(UserLocView.uri, UserLocView.projection,
					"UserLocId = ?", args, null);
			if (loCursor != null) {
				List<UserLoc> locations = new UserLocMapper().readUserLocList(loCursor);
				userLoc = locations.get(0);
				loCursor.close();
			}
		}
		showLocation();
	}

	/**
	 * Addr2 is appended after a comma only when it is non-null and non-empty. So "12 Oak St" with
	 * addr2 "Apt 4" gives "12 Oak St, Apt 4".
	 */
	private String formatAddress(UserLoc userLoc) {
		String addr = userLoc.getAddr1();
		if (userLoc.getAddr2() != null && !userLoc.getAddr2().isEmpty()) {
			addr += ", " + userLoc.getAddr2();
		}
		return addr;
	}

	/**
	 * Joins the parts as "City, ST Zip", for example "Springfield, IL 62704". Null parts appear as
	 * the text "null".
	 */
	private String formatCityLine(UserLoc userLoc) {
		String cityLine;

		cityLine = userLoc.getCity() + ", ";
		cityLine += userLoc.getState() + " ";
		cityLine += userLoc.getZip();

		return cityLine;
	}

	/**
	 * The date picker is limited to today through 1209600000 ms later, which is fourteen days. The
	 * dialog gets the field id, so its result comes back to onPrimaryAction under Target_Key.
	 */
	private void showDatePicker() {
		Bundle startArgs = BundleBuilder.buildDateBundle(getString(R.string.titleRequestDate),
				dateEt.getText().toString(), DateTimeFormat.E_MMM_DD_YYYY, tag, dateEt.getId());
		Calendar today = Calendar.getInstance();
		startArgs.putLong("Min_Key", today.getTimeInMillis());
		startArgs.putLong("Max_Key", (today.getTimeInMillis() + 1209600000L));
		DatePickerDialogFragment dialog = DatePickerDialogFragment.newInstance(startArgs);
		dialog.show(activity.getFragmentManager(), "Cfm");
	}

	private void showTimePicker() {
		TimePickerDialog dialog = TimePickerDialog.newInstance(BundleBuilder.buildDateBundle(
				getString(R.string.titleRequestTime), timeEt.getText().toString(), DateTimeFormat.TM_FMT, tag,
				timeEt.getId()));

		dialog.show(activity.getFragmentManager(), "Cfm");
	}

	/**
	 * The age picker range is 13 to 70. The current field text, a "min - max" string, is passed as
	 * the starting value.
	 */
	private void showAgePicker() {
		AgeRangePickerDialog dialog = AgeRangePickerDialog
				.newInstance(BundleBuilder.buildTextInputBundle(getString(R.string.titleAgeRequirement), 13,
						70, minAgeEt.getText().toString(), tag, minAgeEt.getId()));

		dialog.show(activity.getFragmentManager(), "Cfm");
	}

	/**
	 * Opens the location list only if none is already showing under its class-name tag, so
	 * repeated taps do not stack dialogs. The chosen location comes back as JSON to
	 * onPrimaryAction.
	 */
	private void showLocationPicker() {
		if (activity.getFragmentManager().findFragmentByTag(UserLocListDialog.class.getSimpleName()) == null) {
			Bundle args = new Bundle();
			args.putString("Title_Key", getString(R.string.titleAvailLocations));
			args.putString("ActSrc_Key", tag);
			args.putInt("Target_Key", locEt.getId());
			UserLocListDialog.newInstance(args).show(activity.getFragmentManager(), UserLocListDialog.class.getSimpleName());
		}
	}

	/**
	 * Uses userLoc, which must be set before this is called. A name longer than Limits.pageSize is
	 * cut to that many characters and "..." is added; the full address goes to addressTv.
	 */
	private void showLocation() {
		String actName = userLoc.getLoc();
		if (actName.length() > Limits.pageSize) {
			actName = actName.substring(0, Limits.pageSize) + "...";
		}
		locEt.setText(actName);
		addressTv.setText(String.format(activity.getString(R.string.valLoc1Loc2), formatAddress(userLoc),
				formatCityLine(userLoc)));
	}

	/**
	 * Starts from the billing location, then queries active locations sorted with the
	 * default-flagged row first. The first row replaces the billing location only if its IsDflt
	 * value is above zero. So when no active location is marked default, the billing location
	 * stays.
	 */
	private void loadDefaultLocation() {
		List<UserLoc> locations;

		userLoc = userService.getBillingLocation();
		String args[] = { Integer.toString(RequestStatus.ACTIVE.getCode()) };
		Cursor loCursor = activity
				.getContentResolver()
				.query(UserLocView.uri, UserLocView.projection, "Status = ?", args,
						"IsDflt DESC,Status DESC, dateTime(ModDt) DESC");
		if (loCursor != null) {
			if (loCursor.getCount() > 0) {
				locations = new UserLocMapper().readUserLocList(loCursor);
				if (locations.get(0).getIsDflt() > 0) {
					userLoc = locations.get(0);
				} 
			}
			loCursor.close();
		} 
		showLocation();
	}

	/**
	 * The duration field must hold text that Double.parseDouble accepts, such as "2.5". Empty or
	 * non-numeric text throws NumberFormatException before the dialog opens. The picker range is 1
	 * to 24 hours.
	 */
	private void showDurationPicker() {
		DurationPickerDialog dialog;
		double duration;

		duration = Double.parseDouble(durationEt.getText().toString());
		dialog = DurationPickerDialog.newInstance(BundleBuilder.buildNumberInputBundle(
				getString(R.string.titleNumberofHours), 1, 24, duration,
				tag, durationEt.getId()));
		dialog.show(activity.getFragmentManager(), "Cfm");
	}

	/**
	 * Caches the activity and the helpers built from it, because many later steps need them. If
	 * the host does not implement UiCallback, the cast failure is logged and rethrown with the
	 * activity's name.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			activity = (Activity) context;
			actionBar = activity.getActionBar();
			locHelper = new LocationQueries(activity);
			borderDrawable = activity.getDrawable(R.drawable.sa_border_std_btn_down);
			try {
				callbacks = (UiCallback) activity;
			} catch (ClassCastException cce) {
				Log.i("SwiftApp", tag + ".onAttach(Activity activity)--->CCX<" + cce.getMessage() + ">");
				throw new ClassCastException(activity.toString() + " missing implementation!");
			}
		}
	}

	@Override
	public void onCreate(Bundle inState) {
		super.onCreate(inState);

		// With no saved state, this is a fresh start, and the action type comes from the
		// newInstance arguments.
		if (inState == null) {
			actType = ActionType.fromCode(arguments.getInt("ActType_Key"));
		} else {
			// A restore rebuilds arguments holding only Content_Key, and reloads the spinner
			// positions, action type and location from the keys written in onSaveInstanceState.
			// Setting initialized keeps onResume from refilling the form.
			initialized = true;
			arguments = new Bundle();
			arguments.putString("Content_Key", inState.getString("Content_Key"));
			genderIndex = inState.getInt("Gender_Key");
			edLevelIndex = inState.getInt("Ed_Key");
			actType = ActionType.fromCode(inState.getInt("ActType_Key"));
			userLoc = gson.fromJson(inState.getString("Loc_Key"), UserLoc.class);
		}
		// Only UPD and COPY carry a saved request; for other action types svcReq stays null.
		// fillFromRequest and loadLocation depend on it being set.
		if (actType == ActionType.UPD || actType == ActionType.COPY) {
			svcReq = gson.fromJson(arguments.getString("Content_Key"), SvcReq.class);
		}
	}

	/**
	 * Replaces the action bar title with a custom view. A tap on the title opens help and support,
	 * and the home item returns to the main screen. The menu is cleared first so items are not
	 * duplicated when it is rebuilt.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		View icon;
		TextView title;
		MenuItem item;

		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setIcon(resourceHelper.getIcon(svcType));
		icon = activity.getLayoutInflater().inflate(R.layout.action_bar, null);
		title = (TextView) icon.findViewById(R.id.actionBarTitleTv);
		title.setText(ServiceCategory.nameFromCode(svcType.getCode()));
		title.setOnTouchListener(new PressStateListener(null, borderDrawable, new ReleaseCallback() {
			@Override
			public void onRelease() {
				callbacks.onNavigate(ScreenId.HELP_SUPPORT, new Bundle());
			}
		}));
		actionBar.setCustomView(icon);
		menu.clear();
		inflater.inflate(R.menu.sa_all_ab_mn, menu);
		item = menu.findItem(R.id.abMnHomeItem);
		item.getActionView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callbacks.onNavigate(ScreenId.SA_MAIN, new Bundle());
			}

		});
		item.setVisible(true);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Looks up every form view and wires each picker field to its dialog. The search button is
	 * wired to submit. Field values are not filled here; that happens once in onResume.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.svc_req_handyman_frag, container, false);
		Drawable pressDr = activity.getDrawable(R.drawable.sa_border_std_btn_down_dr);
		cat0Radio = (RadioButton) rootView.findViewById(R.id.svcReqHandymanFragCat1V0Rb);
		cat1Radio = (RadioButton) rootView.findViewById(R.id.svcReqHandymanFragCat1V1Rb);
		cat2Radio = (RadioButton) rootView.findViewById(R.id.svcReqHandymanFragCat1V2Rb);
		cat3Radio = (RadioButton) rootView.findViewById(R.id.svcReqHandymanFragCat1V3Rb);

		// The category list must have at least four entries, one per radio button. The first
		// button starts checked, and fillFromRequest may change that later.
		String[] cat1 = resourceHelper.getCategories(svcType);
		cat0Radio.setText(cat1[0]);
		cat0Radio.setChecked(true);
		cat1Radio.setText(cat1[1]);
		cat2Radio.setText(cat1[2]);
		cat3Radio.setText(cat1[3]);

		dateEt = (EditText) rootView.findViewById(R.id.svcReqHandymanFragDtEt);
		timeEt = (EditText) rootView.findViewById(R.id.svcReqHandymanFragTmEt);
		durationEt = (EditText) rootView.findViewById(R.id.svcReqHandymanFragDurationEt);
		locEt = (EditText) rootView.findViewById(R.id.svcReqHandymanFragLocEt);
		locEt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLocationPicker();
			}
		});
		addressTv = (TextView) rootView.findViewById(R.id.svcReqHandymanFragAddressTv);

		minAgeEt = (EditText) rootView.findViewById(R.id.svcReqHandymanFragMinAgeEt);
		genderSpinner = (Spinner) rootView.findViewById(R.id.svcReqHandymanFragGenderSpn);
		edLevelSpinner = (Spinner) rootView.findViewById(R.id.svcReqHandymanFragMinEdSpn);
		genderSpinner.setAdapter(new BasicSpinnerAdapter(activity, Gender.getLabels()));
		edLevelSpinner.setAdapter(new BasicSpinnerAdapter(activity, EducationLevel.getLabels()));
		// These are the default positions or the restored ones. For UPD and COPY, fillFromRequest
		// later sets them again from the saved request.
		genderSpinner.setSelection(genderIndex);
		edLevelSpinner.setSelection(edLevelIndex);

		certCb = (CheckBox) rootView.findViewById(R.id.svcReqHandymanFragCertifiedCb);
		kidsCb = (CheckBox) rootView.findViewById(R.id.svcReqHandymanFragKidsFriendlyCb);
		petsCb = (CheckBox) rootView.findViewById(R.id.svcReqHandymanFragPetsFriendlyCb);
		descEt = (EditText) rootView.findViewById(R.id.svcReqHandymanFragDescEt);

		sunCb = (CheckBox) rootView.findViewById(R.id.svcReqHandymanFragSunCb);
		monCb = (CheckBox) rootView.findViewById(R.id.svcReqHandymanFragMonCb);
		tueCb = (CheckBox) rootView.findViewById(R.id.svcReqHandymanFragTueCb);
		wedCb = (CheckBox) rootView.findViewById(R.id.svcReqHandymanFragWedCb);
		thuCb = (CheckBox) rootView.findViewById(R.id.svcReqHandymanFragThuCb);
		friCb = (CheckBox) rootView.findViewById(R.id.svcReqHandymanFragFriCb);
		satCb = (CheckBox) rootView.findViewById(R.id.svcReqHandymanFragSatCb);

		searchProgress = (ProgressBar) rootView.findViewById(R.id.svcReqHandymanFragSearchPgr);
		searchButton = (FrameLayout) rootView.findViewById(R.id.svcReqHandymanFragSearchBtnFl);
		// The request is sent on release rather than on touch. The pressed look comes from pressDr
		// while the finger is down.
		searchButton.setOnTouchListener(new PressStateListener(null, pressDr, new ReleaseCallback() {
			@Override
			public void onRelease() {
				submit();
			}
		}));

		dateEt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});
		timeEt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimePicker();
			}
		});
		durationEt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDurationPicker();
			}
		});
		minAgeEt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAgePicker();
			}
		});

		scrollView = (ScrollView) rootView.findViewById(R.id.svcReqHandymanFragSv);
		// The listener is only built here; onStart adds it and onStop removes it. It compares the
		// root view height with the visible window frame. When more than 200 pixels are hidden, it
		// scrolls to the bottom so the lower fields stay in view.
		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				rootView.getWindowVisibleDisplayFrame(r);
				int screenHeight = rootView.getRootView().getHeight();
				int keypadHeight = screenHeight - (r.bottom - r.top);
				if (keypadHeight > 200) {
					// The scroll is posted so it runs after the current layout pass has finished.
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							scrollView.fullScroll(ScrollView.FOCUS_DOWN);
						}
					});
				}
			}
		};

		setHasOptionsMenu(true);
		return rootView;
	}

	/**
	 * Called only for UPD or COPY, when svcReq is set. Only the date and time logic differs
	 * between the two; the other fields are copied from the saved request.
	 */
	private void fillFromRequest() {
		Date date;

		if (actType == ActionType.UPD) {
			date = svcReq.getReqDt();
			Date nowDt = new Date();
			// An update keeps its saved date and time only if that time is still more than
			// sessionTimeoutMs ahead of now. It is then shown in the zone looked up from the
			// request's zip. Otherwise the start moves to the current time rounded to a quarter
			// hour.
			if (nowDt.getTime() < date.getTime() - Limits.sessionTimeoutMs) {
				TimeZone locTz = TimeZone.getTimeZone(locHelper.getAddressByZip(svcReq.getZip()));
				dateEt.setText(SaUtil.formatDateTimeInZone(date, DateFormatPattern.E_MMM_DD_YYYY, locTz));
				timeEt.setText(SaUtil.formatDateTimeInZone(date, DateFormatPattern.TM_FMT, locTz));
			} else {
				Calendar startDt = SaUtil.roundToQuarterHour(nowDt);
				dateEt.setText(SaUtil.formatDateTime(startDt.getTime(), DateFormatPattern.E_MMM_DD_YYYY));
				timeEt.setText(SaUtil.formatDate(startDt.getTime(), DateTimeFormat.TM_FMT));
			}
		} else if (actType == ActionType.COPY) {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, defaultRequest.getDtOffset());
			dateEt.setText(SaUtil.formatDateTime(cal.getTime(), DateFormatPattern.E_MMM_DD_YYYY));
			timeEt.setText(defaultRequest.getAvailTm());
		}
		// Category codes 0 to 3 select the matching radio button. Any other code falls back to the
		// first button.
		switch (svcReq.getCat1()) {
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
		}

		durationEt.setText(AppConfig.oneDecimalFormat.format(svcReq.getDur()));
		// The age range is written through the valRange format, and buildRequest later splits that
		// text on " - ". So the format must keep that separator.
		minAgeEt.setText(String.format(activity.getString(R.string.valRange), svcReq.getMinAge(), svcReq.getMaxAge()));
		genderSpinner.setSelection(svcReq.getSex());
		edLevelSpinner.setSelection(svcReq.getEdLvl());
		certCb.setChecked(svcReq.getCert() == 1);
		kidsCb.setChecked(svcReq.getKidsOk() == 1);
		petsCb.setChecked(svcReq.getPetsOk() == 1);
		descEt.setText(svcReq.getDesc());
	}

	/**
	 * A new request starts on today plus the default day offset, with default time, duration, age
	 * range and flag checkboxes. The category, spinners, description and weekdays keep their
	 * layout or restored values.
	 */
	private void fillFromDefaults() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, defaultRequest.getDtOffset());
		dateEt.setText(SaUtil.formatDateTime(cal.getTime(), DateFormatPattern.E_MMM_DD_YYYY));
		timeEt.setText(defaultRequest.getAvailTm());
		durationEt.setText(AppConfig.oneDecimalFormat.format(defaultRequest.getDur()));
		minAgeEt.setText(String.format(activity.getString(R.string.valRange), defaultRequest.getMinAge(),
				defaultRequest.getMaxAge()));
		certCb.setChecked(defaultRequest.getCert() == 1);
		kidsCb.setChecked(defaultRequest.getKidsOk() == 1);
		petsCb.setChecked(defaultRequest.getPetsOk() == 1);
	}

	/**
	 * Reads the whole form into a new SvcReq, which hides the svcReq field of the same name. The
	 * new id is -1 and the parent id is -1. The category comes from the highest-numbered checked
	 * button, so cat3 wins over cat2, and none checked gives 0.
	 */
	private SvcReqExt buildRequest() {
		String dateStr;
		String timeStr;
		Date date = new Date();
		SvcReq svcReq = new SvcReq();
		svcReq.setSvcReqId(-1L);
		svcReq.setReqUserId(userService.getUserId());
		svcReq.setRsrcType(svcType.getCode());
		int cat1;

		// the highest checked category wins
		cat1 = 0;
		if (cat3Radio.isChecked()) {
			cat1 = 3;
		} else if (cat2Radio.isChecked()) {
			cat1 = 2;
		} else if (cat1Radio.isChecked()) {
			cat1 = 1;
		}
		svcReq.setCat1(cat1);
		svcReq.setCat2(0);
		dateStr = dateEt.getText().toString();
		timeStr = timeEt.getText().toString();
		String startDtString = dateStr + " " + timeStr;
		// The date and time text are parsed in the zone looked up from the chosen location's zip.
		// So "9:00" means nine o'clock at that location, not on the device.
		TimeZone locTz = TimeZone.getTimeZone(locHelper.getAddressByZip(userLoc.getZip()));
		svcReq.setReqDt(SaUtil.parseDateTimeInZone(startDtString, DateFormatPattern.E_MMM_DD_YYYY_TM, locTz));
		// The reference id is buildRefId plus the first character of the user's display name. An
		// empty display name would throw here.
		svcReq.setRefId(buildRefId(dateStr, timeStr) + userService.getDisplayName().substring(0, 1));
		svcReq.setDur(Double.parseDouble(durationEt.getText().toString()));
		svcReq.setDurType(0);
		svcReq.setLocId(userLoc.getLocId());
		svcReq.setAddr1(userLoc.getAddr1());
		svcReq.setAddr2(userLoc.getAddr2());
		svcReq.setCity(userLoc.getCity());
		svcReq.setState(userLoc.getState());
		svcReq.setZip(userLoc.getZip());
		String ageString = minAgeEt.getText().toString();
		// The age text must contain " - ". For example, "18 - 65" gives a minimum of 18 (text
		// before the separator) and a maximum of 65 (text after it).
		svcReq.setMinAge(Integer.parseInt(ageString.substring(0, ageString.indexOf(" - "))));
		svcReq.setMaxAge(Integer.parseInt(ageString.substring(ageString.indexOf(" - ") + 3)));
		svcReq.setSex((int) genderSpinner.getSelectedItemId());
		svcReq.setEdLvl((int) edLevelSpinner.getSelectedItemId());
		svcReq.setCert(certCb.isChecked() ? 1 : 0);
		svcReq.setKidsOk(kidsCb.isChecked() ? 1 : 0);
		svcReq.setPetsOk(petsCb.isChecked() ? 1 : 0);
		svcReq.setDesc(descEt.getText().toString());
		svcReq.setStatus(RequestStatus.ACTIVE.getCode());
		svcReq.setCrtDt(date);
		// Builds seven 0/1 characters from Sunday to Saturday. With Monday and Friday checked the
		// result is "0100010", which makes the repeat type 1; with none checked, "0000000" gives
		// repeat type 0.
		String rptDow = (sunCb.isChecked() ? "1" : "0") + (monCb.isChecked() ? "1" : "0");
		rptDow += (tueCb.isChecked() ? "1" : "0") + (wedCb.isChecked() ? "1" : "0");
		rptDow += (thuCb.isChecked() ? "1" : "0") + (friCb.isChecked() ? "1" : "0");
		rptDow += (satCb.isChecked() ? "1" : "0");
		svcReq.setRptDow(rptDow);
		svcReq.setRptType(rptDow.equals("0000000") ? 0 : 1);
		svcReq.setPSvcReqId(-1L);
		// For an update, the id is taken from the original request JSON so the server changes that
		// record. ADD and COPY keep -1.
		if (actType == ActionType.UPD) {
			SvcReq oldRequest;

			oldRequest = gson.fromJson(arguments.getString("Content_Key"), SvcReq.class);
			svcReq.setSvcReqId(oldRequest.getSvcReqId());
		}
		// The match list starts empty. The server's reply fills it, and onNotifUpdateWithHandler
		// reads it back.
		return new SvcReqExt(svcReq, new ArrayList<>());
	}

	/**
	 * Called by SvcRequestTask after the server replies. It first sends an empty message so
	 * ProgressHandler hides the spinner and re-enables the button. Any status other than SUCCESS
	 * shows the message and stops.
	 */
	@Override
	public void onNotifUpdateWithHandler(Handler srcHandler, SyncOperation op, String tblName, String event,
			RequestStatus status, String message) {
		SvcReqExt request;
		SvcReq svcReq;
		Message.obtain(srcHandler, null).sendToTarget();
		if (status != RequestStatus.SUCCESS) {
			MessageDialog.newInstance(ActionType.ADD, message).show(activity.getFragmentManager(), MessageDialog.class.getSimpleName());
			return;
		}
		try {
			// On success, event holds the decrypted SvcReqExt JSON. If it contains at least one
			// match, the request's id, reference, date field, type, zip, action type and the raw
			// JSON are bundled for the match results screen.
			request = gson.fromJson(event, SvcReqExt.class);
			svcReq = request.getSvcReq();
			if (request.getSvcMatchRsExts().size() > 0) {
				Bundle inStateBundle = new Bundle();
				inStateBundle.putLong("SvcReqId_Key", svcReq.getSvcReqId());
				inStateBundle.putString("RefId_Key", svcReq.getRefId());
				inStateBundle.putString("ReqDt_Key",
						SaUtil.formatDateField(svcReq.getRsrcType(), svcReq.getRefId(), 0));
				inStateBundle.putInt("RsrcType_Key", svcReq.getRsrcType());
				inStateBundle.putString("Zip_Key", svcReq.getZip());
				inStateBundle.putInt("ActType_Key", actType.getCode());
				inStateBundle.putString("Content_Key", event);
				callbacks.onNavigate(ScreenId.SVC_MATCH_RS_EXT, inStateBundle);
			} else {
				// With an empty match list, the user only sees a notice, and the fragment stays on
				// the form.
				MessageDialog dialog = MessageDialog.newInstance(ActionType.ADD, "No Servicer available");
				dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
			}
		} catch (RuntimeException ex) {
			Log.i("SwiftApp", tag + ".run()--->RNX<" + ex.getMessage() + ">");
		}
	}

	/**
	 * Returns an empty string when the request passes, otherwise a comma-joined error text. A
	 * request that is too soon and has no description gives the 30-minute message followed by ",
	 * missing description".
	 */
	private String validate(SvcReq request) {
		String zip = request.getZip();
		TimeZone locTz = TimeZone.getTimeZone(locHelper.getAddressByZip(zip));
		// A negative result means the request time is less than sessionTimeoutMs after the current
		// time in the location's zone.
		int comparison = locHelper.compareWithOffset(request.getReqDt(), locTz, Limits.sessionTimeoutMs);
		String errors = "";
		if (comparison < 0) {
			errors = "Request date/time must be at least 30 minutes from current time at selected location";
		}
		if (request.getDesc().equals("")) {
			if (errors.equals("")) {
				errors = "Missing description";
			} else {
				errors += ", missing description";
			}
		}

		return errors;
	}

	/**
	 * On a failed check, the errors are shown and nothing is sent. On a pass, the keyboard is
	 * hidden, the spinner is shown and the button is disabled before the worker thread starts.
	 * Only ProgressHandler turns them back, so each path in SvcRequestTask must send it a message.
	 */
	private void submit() {
		InputMethodManager imm;

		String validations;
		SvcReqExt request = buildRequest();
		validations = validate(request.getSvcReq());
		if (validations.equals("")) {
			imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
			searchProgress.setVisibility(View.VISIBLE);
			searchButton.setEnabled(false);
			new Thread(new SvcRequestTask(request, actType, this, new ProgressHandler(searchButton, searchProgress)))
					.start();
		} else {
			FailAlertDialog dialog = FailAlertDialog
					.newInstance(getString(R.string.titleFailedValidation), validations);
			dialog.show(activity.getFragmentManager(), FailAlertDialog.class.getSimpleName());
		}
	}

	/**
	 * Each picker returns the field id it was opened with under Target_Key, and its value under
	 * Result_Key. The location picker returns a UserLoc as JSON, which replaces userLoc before it
	 * is shown. Unknown ids are ignored.
	 */
	@Override
	public void onPrimaryAction(Bundle response) {
		switch (response.getInt("Target_Key")) {
		case R.id.svcReqHandymanFragDtEt:
			dateEt.setText(response.getString("Result_Key"));
			break;
		case R.id.svcReqHandymanFragTmEt:
			timeEt.setText(response.getString("Result_Key"));
			break;
		case R.id.svcReqHandymanFragDurationEt:
			durationEt.setText(response.getString("Result_Key"));
			break;
		case R.id.svcReqHandymanFragLocEt:
			userLoc = gson.fromJson(response.getString("Result_Key"), UserLoc.class);
			showLocation();
			break;
		case R.id.svcReqHandymanFragMinAgeEt:
			minAgeEt.setText(response.getString("Result_Key"));
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The form is filled on the first resume only. UPD and COPY take the saved request and its
		// location; everything else takes the defaults and the default location. The location is
		// shown again on every resume, because its views are rebuilt with the fragment's view.
		if (!initialized) {
			initialized = true;
			if (actType == ActionType.UPD || actType == ActionType.COPY) {
				fillFromRequest();
				loadLocation(svcReq.getLocId());
			} else {
				fillFromDefaults();
				loadDefaultLocation();
			}
		}
		if (userLoc != null) {
			showLocation();
		}
	}

	/**
	 * Writes the keys that onCreate reads on restore. The location is stored as JSON, so a
	 * user-picked location survives recreation even though the form is not refilled.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Gender_Key", genderSpinner.getSelectedItemPosition());
		outState.putInt("Ed_Key", edLevelSpinner.getSelectedItemPosition());

		outState.putInt("ActType_Key", actType.getCode());
		outState.putString("Content_Key", arguments.getString("Content_Key"));
		outState.putString("Loc_Key", gson.toJson(userLoc));
	}

	/**
	 * A positive Receipt_Key removes this fragment from the activity's fragment manager.
	 */
	@Override
	public void onSecondaryAction(Bundle args) {
		if (args.getInt("Receipt_Key") > 0) {
			activity.getFragmentManager().beginTransaction().remove(this).commit();
		}
	}

	/**
	 * Registers the keyboard-scroll listener while the fragment is started; onStop removes it.
	 */
	@Override
	public void onStart() {
		super.onStart();
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Paired with the add in onStart, so the listener does not outlive the visible
		// fragment.
		rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
	}

	/**
	 * Static and holding only the two views, not the fragment. Any message, whatever its content,
	 * hides the spinner and re-enables the search button. It is built in submit on the UI thread,
	 * so its messages run on that thread's looper.
	 */
	private static class ProgressHandler extends Handler {

		private ProgressBar progressBar;
		private FrameLayout frame;

		ProgressHandler(FrameLayout frame, ProgressBar progressBar) {
			this.frame = frame;
			this.progressBar = progressBar;
		}

		@Override
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.GONE);
			frame.setEnabled(true);
		}

	}

	/**
	 * An inner class, so it reads the fragment's activity for message strings and the shared
	 * UserService for keys. It runs on its own thread, started from submit.
	 */
	private class SvcRequestTask implements Runnable {
		private SvcReqExt request;
		private NotifListenerWithHandler listener;
		private Handler handler;
		private CryptoHelper cryptoHelper = CryptoHelper.getInstance();
		private ServiceHttpClient transport = ServiceHttpClient.getInstance();
		private RequestStatus successStatus = RequestStatus.SUCCESS;
		private RequestStatus failStatus = RequestStatus.FAIL;
		private RequestStatus validStatus = RequestStatus.VALID;
		private ActionType actType;
		private int activeStatus = RequestStatus.ACTIVE.getCode();

		SvcRequestTask(SvcReqExt request, ActionType actType, NotifListenerWithHandler listener, Handler handler) {
			this.request = request;
			this.actType = actType;
			this.listener = listener;
			this.handler = handler;
		}

		/**
		 * The request JSON is encrypted with the server's public key and posted; a reply with
		 * VALID status is decrypted with the user's private key. COPY posts to the add endpoint
		 * just like ADD, and only UPD uses the update endpoint. A non-VALID reply is reported as a
		 * failure, with the failure text as both event and message.
		 */
		@Override
		public void run() {
			SecMsgReq secReq;
			SecMsgResp secRsp = null;
			String response;
			String clientData;

			try {
				switch (actType) {
				case ADD:
					secReq = cryptoHelper.buildRequest(0, userService.getServerPublicKey(), gson.toJson(request),
							activeStatus);
					response = transport.postJson(Endpoints.SVC_REQ_ADD, gson.toJson(secReq));
					secRsp = gson.fromJson(response, SecMsgResp.class);
					if (secRsp != null) {
						if (RequestStatus.fromCode(secRsp.getStatus()) == validStatus) {
							clientData = cryptoHelper.decryptResponse(userService.getPrivateKey(), secRsp);
							listener.onNotifUpdateWithHandler(
									handler,
									SyncOperation.SVC_REQ_ADD,
									"SvcReq",
									clientData,
									successStatus,
									activity.getString(R.string.msgServiceReqAddSuccess));
						} else {
							listener.onNotifUpdateWithHandler(handler, SyncOperation.SVC_REQ_ADD, "SvcReq", activity
									.getString(R.string.msgServiceReqAddFail), failStatus,
									activity.getString(R.string.msgServiceReqAddFail));
						}
					}
					break;
				case COPY:
					secReq = cryptoHelper.buildRequest(0, userService.getServerPublicKey(), gson.toJson(request),
							activeStatus);
					response = transport.postJson(Endpoints.SVC_REQ_ADD, gson.toJson(secReq));
					secRsp = gson.fromJson(response, SecMsgResp.class);
					if (secRsp != null) {
						if (RequestStatus.fromCode(secRsp.getStatus()) == validStatus) {
							clientData = cryptoHelper.decryptResponse(userService.getPrivateKey(), secRsp);
							listener.onNotifUpdateWithHandler(
									handler,
									SyncOperation.SVC_REQ_ADD,
									"SvcReq",
									clientData,
									successStatus,
									activity.getString(R.string.msgServiceReqAddSuccess));
						} else {
							listener.onNotifUpdateWithHandler(handler, SyncOperation.SVC_REQ_ADD, "SvcReq", activity
									.getString(R.string.msgServiceReqAddFail), failStatus,
									activity.getString(R.string.msgServiceReqAddFail));
						}
					}
					break;
				case UPD:
					secReq = cryptoHelper.buildRequest(0, userService.getServerPublicKey(), gson.toJson(request),
							activeStatus);
					response = transport.postJson(Endpoints.SVC_REQ_UPD, gson.toJson(secReq));
					secRsp = gson.fromJson(response, SecMsgResp.class);
					if (secRsp != null) {
						if (RequestStatus.fromCode(secRsp.getStatus()) == validStatus) {
							clientData = cryptoHelper.decryptResponse(userService.getPrivateKey(), secRsp);
							listener.onNotifUpdateWithHandler(
									handler,
									SyncOperation.SVC_REQ_UPD,
									"SvcReq",
									clientData,
									successStatus,
									activity.getString(R.string.msgServiceReqAddSuccess));
						} else {
							listener.onNotifUpdateWithHandler(handler, SyncOperation.SVC_REQ_UPD, "SvcReq", activity
									.getString(R.string.msgServiceReqAddFail), failStatus,
									activity.getString(R.string.msgServiceReqAddFail));
						}
					}
					break;
				default:
					break;
				}
				// A null reply, or an action type with no branch, never reaches the listener.
				// Sending the message here still resets the progress views, as the catch below
				// does after an exception.
				if (secRsp == null) Message.obtain(handler, null).sendToTarget();
			} catch (RuntimeException rx) {
				// Runtime failures here are logged, and the handler still resets the progress.
				Log.i("SwiftApp", tag + ".run()--->RNX<" + rx.getMessage() + ">");
				Message.obtain(handler, null).sendToTarget();
			}
		}
	}

}
