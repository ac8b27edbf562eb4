/*
 * Drives a form for creating, copying or updating an electrician service request and sending it to
 * a server. The form is filled from request JSON in the arguments (update, copy) or from category
 * defaults, and picker dialogs write results back through onPrimaryAction, keyed by target view
 * id. On submit, buildRequest reads the widgets, validateRequest checks them, and a SubmitTask
 * thread encrypts, posts and decrypts, then calls onNotifUpdateWithHandler. That callback releases
 * the button through a ProgressHandler and reports failure or opens the match screen. Lifecycle
 * methods keep action type, content JSON, spinner positions and location across recreation.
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
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract;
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
import com.valdetec.swiftapp.handlers.UiCallback;
import com.valdetec.swiftapp.service.UserService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class SvcReqElectricianFragment extends Fragment implements BundleActionListener,
NotifListenerWithHandler {
	/**
	 * Fixed category for this screen; it picks the default request values, the action-bar icon and
	 * title, the category radio labels and the resource type written into every request that
	 * buildRequest makes.
	 */
	private static final Codes.ServiceCategory serviceType = Codes.ServiceCategory.ELECTRICIAN;
	/**
	 * Defaults read by fillDefaults (date offset, available time, duration, age range and the
	 * three flag boxes) and by the copy path of fillFromRequest (date offset and available time).
	 */
	private static final RsrcReqDflt defaultRequest = Codes.ServiceCategory
			.getReqDefaults(serviceType);
	/**
	 * Static, so it is shared by all instances and overwritten by the constructor; it serves as
	 * the log prefix and as the source tag placed in picker dialog bundles.
	 */
	private static String className;
	/**
	 * Session singleton supplying the user id, display name, billing location and the keys used to
	 * build requests and decrypt replies.
	 */
	private static UserService sessionManager = UserService.getInstance();
	private static Gson gson = SaUtil.createGson();
	private static ServiceResources styleHelper = ServiceResources.getInstance();
	private ScrollView scrollView;
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	/**
	 * Holds ActType_Key and, for update or copy, Content_Key with the request JSON; buildRequest
	 * reads Content_Key again to get the id of a request being updated.
	 */
	private Bundle arguments;
	private Codes.ActionType actionType;
	private CheckBox sunCheckBox;
	private CheckBox monCheckBox;
	private CheckBox tueCheckBox;
	private CheckBox wedCheckBox;
	private CheckBox thuCheckBox;
	private CheckBox friCheckBox;
	private CheckBox satCheckBox;
	private ProgressBar searchProgress;
	private FrameLayout searchButton;
	private RadioButton category1Radio0;
	private RadioButton category1Radio1;
	private RadioButton category1Radio2;
	private RadioButton category1Radio3;
	private Activity activity;
	private ActionBar actionBar;
	private UiCallback navigator;
	private Drawable borderDrawable;
	private EditText minAgeEditText;
	private Spinner genderSpinner;
	private Spinner edLevelSpinner;
	private CheckBox kidsFriendlyCheckBox;
	private CheckBox petsFriendlyCheckBox;
	private CheckBox certifiedCheckBox;
	private EditText descEditText;
	private EditText dateEditText;
	private EditText timeEditText;
	private EditText durationEditText;
	private EditText locationEditText;
	private TextView addressTextView;
	/**
	 * Source request parsed from Content_Key in onCreate for update and copy; it is not set for
	 * add.
	 */
	private SvcReq request;
	/**
	 * Location the request is sent for; set by the load methods, the location picker result or
	 * saved state, and read by buildRequest for the id, street, city, state and zip fields.
	 */
	private UserLoc location;
	/**
	 * Guards the one-time form fill in onResume; set on the first resume or when restoring from
	 * saved state, so returning to the screen does not overwrite what the user entered.
	 */
	private boolean loaded = false;
	/**
	 * Initial spinner positions, replaced by the positions saved in onSaveInstanceState when the
	 * fragment is recreated.
	 */
	private int genderSelection = 3;
	private int edSelection = 5;
	/**
	 * Created in onAttach; used to look up a time-zone id from a zip and to compare a request date
	 * against now with a margin.
	 */
	private LocationQueries timeHelper;
	private View rootView;

	/**
	 * Runs one submission off the main thread: serializes the request, wraps it with the server
	 * public key, posts it, and hands the outcome to the listener together with the release
	 * handler. ADD and COPY post to the add endpoint with the SVC_REQ_ADD operation; UPD posts to
	 * the update endpoint with SVC_REQ_UPD.
	 */
	private class SubmitTask implements Runnable {
		private CryptoHelper secMsgBuilder = CryptoHelper.getInstance();
		private ServiceHttpClient transport = ServiceHttpClient.getInstance();
		private SvcReqExt request;
		private Codes.ActionType actionType;
		private NotifListenerWithHandler listener;
		private Codes.RequestStatus successStatus = Codes.RequestStatus.SUCCESS;
		private Codes.RequestStatus failStatus = Codes.RequestStatus.FAIL;
		private Codes.RequestStatus validStatus = Codes.RequestStatus.VALID;
		/**
		 * Status code passed to buildRequest when wrapping the request in the secure message.
		 */
		private int activeStatus = Codes.RequestStatus.ACTIVE.getCode();
		/**
		 * Handler created on the main thread in submit; any message to it hides the progress bar
		 * and re-enables the button, so every path through run ends by messaging it directly or
		 * through the listener.
		 */
		private Handler handler;

		SubmitTask(SvcReqExt request, Codes.ActionType actionType,
					NotifListenerWithHandler listener, Handler releaseHandler) {
			this.request = request;
			this.actionType = actionType;
			this.listener = listener;
			this.handler = releaseHandler;
		}

		@Override
		public void run() {
			// A reply whose status maps to VALID is decrypted with the user's private key and
			// passed on as success content; any other status is reported as FAIL with the
			// add-failure text as both content and message.
			try {
				SecMsgReq msgReq;
				SecMsgResp msgResp = null;
				String response;
				String decryptedBody;

				switch (this.actionType) {
				case ADD:
					msgReq = this.secMsgBuilder.buildRequest(0, sessionManager.getServerPublicKey(),
							SvcReqElectricianFragment.gson.toJson(this.request), this.activeStatus);
					response = this.transport.postJson(Endpoints.SVC_REQ_ADD,
							SvcReqElectricianFragment.gson.toJson(msgReq));
					msgResp = SvcReqElectricianFragment.gson.fromJson(response, SecMsgResp.class);
					// When the reply parses to null, no listener call is made, so the release
					// handler is messaged after the switch.
					if (msgResp != null) {
						if (Codes.RequestStatus.fromCode(msgResp.getStatus()) == this.validStatus) {
							decryptedBody = this.secMsgBuilder.decryptResponse(sessionManager.getPrivateKey(),
									msgResp);
							this.listener.onNotifUpdateWithHandler(this.handler,
									Codes.SyncOperation.SVC_REQ_ADD, "SvcReq", decryptedBody,
									this.successStatus,
									SvcReqElectricianFragment.this.activity.getString(R.string.msgServiceReqAddSuccess));
						} else {
							this.listener.onNotifUpdateWithHandler(this.handler,
									Codes.SyncOperation.SVC_REQ_ADD, "SvcReq",
									SvcReqElectricianFragment.this.activity.getString(R.string.msgServiceReqAddFail),
									this.failStatus,
									SvcReqElectricianFragment.this.activity.getString(R.string.msgServiceReqAddFail));
						}
					}
					break;
				// A copy is submitted as a new request, so it uses the add endpoint and operation
				// just as ADD does.
				case COPY:
					msgReq = this.secMsgBuilder.buildRequest(0, sessionManager.getServerPublicKey(),
							SvcReqElectricianFragment.gson.toJson(this.request), this.activeStatus);
					response = this.transport.postJson(Endpoints.SVC_REQ_ADD,
							SvcReqElectricianFragment.gson.toJson(msgReq));
					msgResp = SvcReqElectricianFragment.gson.fromJson(response, SecMsgResp.class);
					if (msgResp != null) {
						if (Codes.RequestStatus.fromCode(msgResp.getStatus()) == this.validStatus) {
							decryptedBody = this.secMsgBuilder.decryptResponse(sessionManager.getPrivateKey(),
									msgResp);
							this.listener.onNotifUpdateWithHandler(this.handler,
									Codes.SyncOperation.SVC_REQ_ADD, "SvcReq", decryptedBody,
									this.successStatus,
									SvcReqElectricianFragment.this.activity.getString(R.string.msgServiceReqAddSuccess));
						} else {
							this.listener.onNotifUpdateWithHandler(this.handler,
									Codes.SyncOperation.SVC_REQ_ADD, "SvcReq",
									SvcReqElectricianFragment.this.activity.getString(R.string.msgServiceReqAddFail),
									this.failStatus,
									SvcReqElectricianFragment.this.activity.getString(R.string.msgServiceReqAddFail));
						}
					}
					break;
				// An update goes to its own endpoint; buildRequest has already put the original
				// request id into the body.
				case UPD:
					msgReq = this.secMsgBuilder.buildRequest(0, sessionManager.getServerPublicKey(),
							SvcReqElectricianFragment.gson.toJson(this.request), this.activeStatus);
					response = this.transport.postJson(Endpoints.SVC_REQ_UPD,
							SvcReqElectricianFragment.gson.toJson(msgReq));
					msgResp = SvcReqElectricianFragment.gson.fromJson(response, SecMsgResp.class);
					if (msgResp != null) {
						if (Codes.RequestStatus.fromCode(msgResp.getStatus()) == this.validStatus) {
							decryptedBody = this.secMsgBuilder.decryptResponse(sessionManager.getPrivateKey(),
									msgResp);
							this.listener.onNotifUpdateWithHandler(this.handler,
									Codes.SyncOperation.SVC_REQ_UPD, "SvcReq", decryptedBody,
									this.successStatus,
									SvcReqElectricianFragment.this.activity.getString(R.string.msgServiceReqAddSuccess));
						} else {
							this.listener.onNotifUpdateWithHandler(this.handler,
									Codes.SyncOperation.SVC_REQ_UPD, "SvcReq",
									SvcReqElectricianFragment.this.activity.getString(R.string.msgServiceReqAddFail),
									this.failStatus,
									SvcReqElectricianFragment.this.activity.getString(R.string.msgServiceReqAddFail));
						}
					}
					break;
				}
				if (msgResp == null) Message.obtain(this.handler, null).sendToTarget();
			} catch (RuntimeException e) {
				Log.i("SwiftApp", SvcReqElectricianFragment.className + ".run()--->RNX<" +
						e.getMessage() + ">");
				// Any runtime exception from building, posting, parsing or decrypting is logged
				// and still releases the button so the user can try again.
				Message.obtain(this.handler, null).sendToTarget();
			}
		}
	}

	/**
	 * Static nested class, so it holds only the two views and not the fragment; it restores the
	 * submit button once a submission finishes and ignores the message contents.
	 */
	private static class ProgressHandler extends Handler {
		private ProgressBar progressBar;
		private FrameLayout button;

		ProgressHandler(FrameLayout button, ProgressBar progressBar) {
			this.button = button;
			this.progressBar = progressBar;
		}

		@Override
		public void handleMessage(Message msg) {
			this.progressBar.setVisibility(View.GONE);
			this.button.setEnabled(true);
		}
	}

	/**
	 * Records the simple class name in the shared static field each time an instance is made.
	 */
	public SvcReqElectricianFragment() {
		className = getClass().getSimpleName();
	}

	/**
	 * Validate that the service request has an appropriate date and time and
	 * a description.
	 *
	 * @param request the service request
	 * @return the validation errors, or an empty string if there are none
	 */
	private String validateRequest(SvcReq request) {
		String errors = "";

		// The zone comes from the request's zip, so the time check uses the local time where the
		// work takes place rather than the device zone.
		TimeZone settingTimeZone = TimeZone.getTimeZone(this.timeHelper
				.getAddressByZip(request.getZip()));
		int timeCompare = this.timeHelper.compareWithOffset(request.getReqDt(), settingTimeZone,
				AppConfig.Limits.sessionTimeoutMs);
		// A negative result from the margin comparison marks the requested time as too soon.
		if(timeCompare < 0) {
			errors = "Request date/time must be at least 30 minutes from current time at selected location";
		}

		// Example: a too-early date plus an empty description gives the time message followed by
		// ", missing description"; an empty description alone gives "Missing description". The
		// text comes from an EditText, so it is never null.
		if(request.getDesc().equals("")) {
			if(errors.equals("")) {
				errors = "Missing description";
			} else {
				errors += ", missing description";
			}
		}

		return errors;
	}

	/**
	 * Joins the two street lines with a comma, dropping the second when it is null or empty; "12
	 * Main St" and "Apt 4" give "12 Main St, Apt 4", while an empty second line gives "12 Main
	 * St".
	 */
	private String formatAddress(UserLoc location) {
		String result;

		String addr1 = location.getAddr1();
		String addr2 = location.getAddr2();
		if (null == addr2 || addr2.isEmpty()) {
			result = addr1;
		} else {
			result = addr1 + ", " + addr2;
		}

		return result;
	}

	/**
	 * Cuts fixed character ranges from the date and time texts and joins them to the category
	 * label with underscores; dateTxt needs at least 17 characters and timeTxt at least 8, or
	 * substring throws. buildRequest appends the first letter of the display name.
	 */
	private String buildRefId(String dateTxt, String timeTxt) {
		String category = Codes.ServiceCategory.getLabel(this.serviceType);
		String date = dateTxt.substring(0, 3) + "_" + dateTxt.substring(5, 8) +
				dateTxt.substring(9, 11);
		String time = timeTxt.substring(0, 5) + timeTxt.substring(6, 8) +
				dateTxt.substring(15, 17);

		return category + "_" + date + "_" + time;
	}

	/**
	 * An id of -1 selects the session's billing location; any other id is looked up in the
	 * user-location view and the first mapped row is used. A null cursor leaves the current
	 * location unchanged, and the view is refreshed in every case.
	 */
	private void loadLocation(long locId) {
		if(locId == -1) {
			this.location = sessionManager.getBillingLocation();
		} else {
			// Query for other location than default.
			String[] args = new String[1];
			args[0] = Long.toString(locId);
			final Cursor cursor = this.activity.getContentResolver().
					query(SwiftProviderContract.UserLocView.uri,
							SwiftProviderContract.UserLocView.projection,
							"UserLocId = ?", args, null);
			if (cursor != null) {
				this.location = new UserLocMapper().readUserLocList(cursor).get(0);
				cursor.close();
			}
		}

		updateLocationView();
	}

	/**
	 * Example: city "Austin", state "TX" and zip "78701" give "Austin, TX 78701".
	 */
	private String formatCityLine(UserLoc location) {
		return location.getCity() + ", " + location.getState() + " " + location.getZip();
	}

	/**
	 * Create a new instance to add or udpate an electrician service request.
	 *
	 * @param arguments The arguments to support the service request action.
	 * @return Instance of SvcReqElectricianFragment that can be added to the activity.
	 */
	public static SvcReqElectricianFragment newInstance(Bundle arguments) {
		final SvcReqElectricianFragment result = new SvcReqElectricianFragment();
		// Stored in a plain field rather than through setArguments, so the framework does not
		// restore it; onSaveInstanceState and onCreate carry the needed keys instead.
		result.arguments = arguments;

		return result;
	}

	/**
	 * Opens the date picker seeded with the current text and bounded from now to 14 days ahead; 14
	 * * 86400000 is 1,209,600,000 ms, which still fits in an int before it is added to the long
	 * time. The result returns keyed by the date field id.
	 */
	private void showDatePicker() {
		Bundle bundle = BundleBuilder.buildDateBundle(this.getString(R.string.titleRequestDate),
				this.dateEditText.getText().toString(), Codes.DateTimeFormat.E_MMM_DD_YYYY, className,
				this.dateEditText.getId());

		final Calendar calendar = Calendar.getInstance();
		bundle.putLong("Min_Key", calendar.getTimeInMillis());
		bundle.putLong("Max_Key", calendar.getTimeInMillis() + 14 * 86400000);

		DatePickerDialogFragment dialog = DatePickerDialogFragment.newInstance(bundle);
		dialog.show(this.activity.getFragmentManager(), "Cfm");
	}

	/**
	 * Reuses the date-bundle builder with the time format; the chosen text returns keyed by the
	 * time field id.
	 */
	private void showTimePicker() {
		Bundle bundle = BundleBuilder.buildDateBundle(this.getString(R.string.titleRequestTime),
				this.timeEditText.getText().toString(), Codes.DateTimeFormat.TM_FMT, className,
				this.timeEditText.getId());

		TimePickerDialog dialog = TimePickerDialog.newInstance(bundle);
		dialog.show(this.activity.getFragmentManager(), "Cfm");
	}

	/**
	 * Bounds the age range picker to 13 through 70 and seeds it with the current "min - max" text.
	 */
	private void showAgeDialog() {
		Bundle bundle = BundleBuilder.buildTextInputBundle(this.getString(R.string.titleAgeRequirement), 13, 70,
				this.minAgeEditText.getText().toString(), className, this.minAgeEditText.getId());

		AgeRangePickerDialog dialog = AgeRangePickerDialog.newInstance(bundle);
		dialog.show(this.activity.getFragmentManager(), "Cfm");
	}

	/**
	 * Checks for a dialog already shown under this tag, so repeated taps do not stack a second
	 * location list; the pick returns as UserLoc JSON keyed by the location field id.
	 */
	private void showLocationPicker() {
		String cfmTag = UserLocListDialog.class.getSimpleName();
		Fragment fragment = this.activity.getFragmentManager().findFragmentByTag(cfmTag);

		if(fragment == null) {
			Bundle bundle = new Bundle();
			bundle.putString("Title_Key", this.getString(R.string.titleAvailLocations));
			bundle.putString("ActSrc_Key", className);
			bundle.putInt("Target_Key", this.locationEditText.getId());

			final UserLocListDialog dialog = UserLocListDialog.newInstance(bundle);
			dialog.show(this.activity.getFragmentManager(), cfmTag);
		}
	}

	/**
	 * Shows the location name cut to AppConfig.Limits.pageSize characters with "..." appended when
	 * longer, so with a limit of 10 "Downtown Office" becomes "Downtown O...". The address line is
	 * then built from the street and city lines. location must be non-null.
	 */
	private void updateLocationView() {
		String newText = this.location.getLoc();
		if(newText.length() > AppConfig.Limits.pageSize) {
			newText = newText.substring(0, AppConfig.Limits.pageSize) + "...";
		}
		this.locationEditText.setText(newText);
		final String addr1 = formatAddress(this.location);
		final String addr2 = formatCityLine(this.location);
		final String address = String.format(activity.getString(R.string.valLoc1Loc2), addr1, addr2);
		this.addressTextView.setText(address);
	}

	/**
	 * Starts from the billing location, then queries active locations ordered default first, then
	 * status, then most recent modification; the top row replaces the billing location only when
	 * its default flag is above zero. With no rows or no flagged default, the billing location
	 * stays.
	 */
	private void loadDefaultLocation() {
		this.location = sessionManager.getBillingLocation();
		String[] args = new String[1];
		args[0] = Integer.toString(Codes.RequestStatus.ACTIVE.getCode());

		final Cursor cursor = this.activity.getContentResolver().
				query(SwiftProviderContract.UserLocView.uri,
						SwiftProviderContract.UserLocView.projection,
						"Status = ?", args,
						"IsDflt DESC,Status DESC, dateTime(ModDt) DESC");
		if (cursor != null) {
			if(cursor.getCount() > 0) {
				List<UserLoc> locList = new UserLocMapper().readUserLocList(cursor);
				if(locList.get(0).getIsDflt() > 0) {
					this.location = locList.get(0);
				}
			}
			cursor.close();
		}

		updateLocationView();
	}

	/**
	 * Parses the current duration text as a double, so the field must already hold a number, as
	 * the fill methods leave it; the picker is bounded to 1 through 24.
	 */
	private void showHoursDialog() {
		final double hours = Double.parseDouble(this.durationEditText.getText().toString());
		final Bundle bundle = BundleBuilder.buildNumberInputBundle(this.getString(R.string.titleNumberofHours),
				1, 24, hours, className, this.durationEditText.getId());

		DurationPickerDialog dialog = DurationPickerDialog.newInstance(bundle);
		dialog.show(this.activity.getFragmentManager(), "Cfm");
	}

	/**
	 * For an update, a request date still more than sessionTimeoutMs ahead is shown in the zone of
	 * the request's zip; a date closer than that, or past, is replaced by the current time rounded
	 * to a quarter hour.
	 */
	private void fillFromRequest() {
		if(this.actionType == Codes.ActionType.UPD) {
			Date availDt = this.request.getReqDt();
			Date now = new Date();
			long availTime = availDt.getTime();
			if(now.getTime() < availTime - AppConfig.Limits.sessionTimeoutMs) {
				TimeZone tz = TimeZone.getTimeZone(this.timeHelper.getAddressByZip(this.request.getZip()));
				this.dateEditText.setText(SaUtil.formatDateTimeInZone(availDt,
						Codes.DateFormatPattern.E_MMM_DD_YYYY, tz));
				this.timeEditText.setText(SaUtil.formatDateTimeInZone(availDt,
						Codes.DateFormatPattern.TM_FMT, tz));
			} else {
				Calendar calendar = SaUtil.roundToQuarterHour(now);
				this.dateEditText.setText(SaUtil.formatDateTime(calendar.getTime(),
						Codes.DateFormatPattern.E_MMM_DD_YYYY));
				this.timeEditText.setText(SaUtil.formatDate(calendar.getTime(),
						Codes.DateTimeFormat.TM_FMT));
			}
		} else if(this.actionType == Codes.ActionType.COPY) {
			// A copy ignores the source date and uses today plus the default day offset with the
			// default time, while the remaining fields still come from the source request.
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DAY_OF_MONTH, defaultRequest.getDtOffset());

			this.dateEditText.setText(SaUtil.formatDateTime(calendar.getTime(),
					Codes.DateFormatPattern.E_MMM_DD_YYYY));
			this.timeEditText.setText(defaultRequest.getAvailTm());
		}

		// Values outside 0 through 3 check the first category.
		switch(this.request.getCat1()) {
			// Cat1 category text already in place so no need to set text.
			case 0:
				this.category1Radio0.setChecked(true);
				break;
			case 1:
				this.category1Radio1.setChecked(true);
				break;
			case 2:
				this.category1Radio2.setChecked(true);
				break;
			case 3:
				this.category1Radio3.setChecked(true);
				break;
			default:
				this.category1Radio0.setChecked(true);
		}

		// Written through the shared one-decimal format; showHoursDialog and buildRequest parse
		// this text back as a double.
		this.durationEditText.setText(AppConfig.oneDecimalFormat.format(this.request.getDur()));

		// buildRequest later splits this text on " - ", so the valRange format and that parsing
		// must agree.
		this.minAgeEditText.setText(String.format(activity.getString(R.string.valRange),
				this.request.getMinAge(), this.request.getMaxAge()));

		// Stored sex and education values are used directly as spinner positions.
		this.genderSpinner.setSelection(this.request.getSex());
		this.edLevelSpinner.setSelection(this.request.getEdLvl());

		// Certified
		this.certifiedCheckBox.setChecked(this.request.getCert() == 1);

		// Kids friendly
		this.kidsFriendlyCheckBox.setChecked(this.request.getKidsOk() == 1);

		// Pets friendly
		this.petsFriendlyCheckBox.setChecked(this.request.getPetsOk() == 1);

		this.descEditText.setText(this.request.getDesc());
	}

	/**
	 * Fills a new request from the category defaults: today plus the default day offset, the
	 * default time, duration, age range and flag boxes. Spinners and category radios keep what
	 * onCreateView set.
	 */
	private void fillDefaults() {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, defaultRequest.getDtOffset());

		dateEditText.setText(SaUtil.formatDateTime(calendar.getTime(),
				Codes.DateFormatPattern.E_MMM_DD_YYYY));
		timeEditText.setText(defaultRequest.getAvailTm());

		durationEditText.setText(AppConfig.oneDecimalFormat.format(defaultRequest.getDur()));

		minAgeEditText.setText(String.format(activity.getString(R.string.valRange),
				defaultRequest.getMinAge(), defaultRequest.getMaxAge()));

		// Certified
		certifiedCheckBox.setChecked(defaultRequest.getCert() == 1);

		// Kids friendly
		kidsFriendlyCheckBox.setChecked(defaultRequest.getKidsOk() == 1);

		// Pets friendly
		petsFriendlyCheckBox.setChecked(defaultRequest.getPetsOk() == 1);
	}

	/**
	 * Reads the form into a fresh SvcReq with id -1, the session user, this category's code and
	 * ACTIVE status, and wraps it with an empty match list. location must be set and the date,
	 * time, duration and age texts must be in the formats the fill methods and pickers produce, or
	 * parsing throws.
	 */
	private SvcReqExt buildRequest() {
		Date now = new Date();
		SvcReq request = new SvcReq();

		request.setSvcReqId(-1);
		request.setReqUserId(this.sessionManager.getUserId());
		request.setRsrcType(this.serviceType.getCode());

		// category1 types, the highest checked index wins
		int cat1Type = 0;
		if(category1Radio3.isChecked()) {
			cat1Type = 3;
		} else if(category1Radio2.isChecked()) {
			cat1Type = 2;
		} else if(category1Radio1.isChecked()) {
			cat1Type = 1;
		}
		request.setCat1(cat1Type);
		request.setCat2(0);

		String dateTxt = this.dateEditText.getText().toString();
		String timeTxt = this.timeEditText.getText().toString();
		// Date and time are joined with a space and parsed in the zone of the location's zip, so
		// the stored instant matches that local time.
		String reqDtString= dateTxt + " " + timeTxt;

		TimeZone settingTimeZone = TimeZone.getTimeZone(this.timeHelper
				.getAddressByZip(this.location.getZip()));
		request.setReqDt(SaUtil.parseDateTimeInZone(reqDtString,
				Codes.DateFormatPattern.E_MMM_DD_YYYY_TM, settingTimeZone));
		// The display name must have at least one character for substring(0,1).
		request.setRefId(buildRefId(dateTxt, timeTxt) +
				sessionManager.getDisplayName().substring(0,1));
		request.setDur(Double.parseDouble(this.durationEditText.getText().toString()));
		request.setDurType(0);

		request.setLocId(this.location.getLocId());
		request.setAddr1(this.location.getAddr1());
		request.setAddr2(this.location.getAddr2());
		request.setCity(this.location.getCity());
		request.setState(this.location.getState());
		request.setZip(this.location.getZip());

		String ageMin = this.minAgeEditText.getText().toString();
		// Example: for "18 - 65", indexOf(" - ") is 2, so the minimum is "18" and the maximum
		// starts at 2 + 3 = 5, giving "65".
		request.setMinAge(Integer.parseInt(ageMin.substring(0, ageMin.indexOf(" - "))));
		request.setMaxAge(Integer.parseInt(ageMin.substring(ageMin.indexOf(" - ") + 3)));
		request.setSex((int) this.genderSpinner.getSelectedItemId());
		request.setEdLvl((int) this.edLevelSpinner.getSelectedItemId());
		request.setCert(this.certifiedCheckBox.isChecked() ? 1 : 0);
		request.setKidsOk(this.kidsFriendlyCheckBox.isChecked() ? 1 : 0);
		request.setPetsOk(this.petsFriendlyCheckBox.isChecked() ? 1 : 0);

		request.setDesc(this.descEditText.getText().toString());

		request.setStatus(Codes.RequestStatus.ACTIVE.getCode());
		request.setCrtDt(now);
		// Builds a seven-character day mask beginning with Sunday; Monday and Wednesday checked
		// give "0101000" and repeat type 1, while no boxes checked give "0000000" and type 0.
		String rptDow = (this.sunCheckBox.isChecked() ? "1" : "0") +
				(this.monCheckBox.isChecked() ? "1" : "0") +
				(this.tueCheckBox.isChecked() ? "1" : "0") +
				(this.wedCheckBox.isChecked() ? "1" : "0") +
				(this.thuCheckBox.isChecked() ? "1" : "0") +
				(this.friCheckBox.isChecked() ? "1" : "0") +
				(this.satCheckBox.isChecked() ? "1" : "0");
		request.setRptDow(rptDow);
		request.setRptType(rptDow.equals("0000000") ? 0 : 1);
		request.setPSvcReqId(-1);

		// For an update, the id of the request being edited replaces -1, read again from
		// Content_Key.
		if(this.actionType == Codes.ActionType.UPD) {
			final SvcReq loaded = gson.fromJson(this.arguments.getString("Content_Key"), SvcReq.class);
			request.setSvcReqId(loaded.getSvcReqId());
		}

		return new SvcReqExt(request, new ArrayList<>());

	}

	/**
	 * Validates before any network work; on errors only the alert appears and the button stays
	 * enabled. Otherwise it hides the keyboard, shows progress and disables the button before
	 * starting the worker, and the ProgressHandler built here on the main thread undoes those two
	 * view changes when messaged.
	 */
	private void submit() {
		SvcReqExt request = buildRequest();

		String errors = validateRequest(request.getSvcReq());

		if(errors.equals("")) {
			InputMethodManager inputManager = (InputMethodManager) activity.
					getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
			searchProgress.setVisibility(View.VISIBLE);
			searchButton.setEnabled(false);
			Thread thread = new Thread(new SubmitTask(request, this.actionType, this,
					new ProgressHandler(this.searchButton, this.searchProgress)));
			thread.start();
		} else {
			FailAlertDialog dialog = FailAlertDialog.newInstance(getString(R.string.titleFailedValidation),
					errors);
			dialog.show(activity.getFragmentManager(), FailAlertDialog.class.getSimpleName());
		}
	}

	/**
	 * Routes a picker result to the field whose view id was sent as Target_Key when the dialog
	 * opened; the location result is UserLoc JSON and also refreshes the address text. Unknown ids
	 * are ignored.
	 */
	@Override
	public void onPrimaryAction(Bundle bundle) {
		int receipt = bundle.getInt("Target_Key");
		switch(receipt) {
			case R.id.svcReqElectricianFragDtEt:
				this.dateEditText.setText(bundle.getString("Result_Key"));
				break;
			case R.id.svcReqElectricianFragTmEt:
				this.timeEditText.setText(bundle.getString("Result_Key"));
				break;
			case R.id.svcReqElectricianFragDurationEt:
				this.durationEditText.setText(bundle.getString("Result_Key"));
				break;
			case R.id.svcReqElectricianFragLocEt:
				this.location = gson.fromJson(bundle.getString("Result_Key"), UserLoc.class);
				this.updateLocationView();
				break;
			case R.id.svcReqElectricianFragMinAgeEt:
				this.minAgeEditText.setText(bundle.getString("Result_Key"));
				break;
		}
	}

	/**
	 * Called from the SubmitTask thread. It messages the release handler first, so the button
	 * comes back whatever the outcome; a status other than SUCCESS shows the message and stops
	 * there.
	 */
	@Override
	public void onNotifUpdateWithHandler(Handler releaseHandler, Codes.SyncOperation operation, String entityType,
	                                     String content, Codes.RequestStatus status, String message) {

		Message.obtain(releaseHandler, null).sendToTarget();
		if (status != Codes.RequestStatus.SUCCESS) {
			MessageDialog.newInstance(Codes.ActionType.ADD, message).show(activity.getFragmentManager(), MessageDialog.class.getSimpleName());
			return;
		}
		try {
			// Only success content reaches here; a parse error reaches the catch and is logged.
			SvcReqExt request = gson.fromJson(content, SvcReqExt.class);
			SvcReq svcReq = request.getSvcReq();
			// A reply with at least one match opens the match screen with the request id,
			// reference id, a date string, type, zip, action code and the full reply JSON; an
			// empty match list shows a no-servicer message.
			if(request.getSvcMatchRsExts().size() > 0) {
				final Bundle bundle = new Bundle();
				bundle.putLong("SvcReqId_Key", svcReq.getSvcReqId());
				bundle.putString("RefId_Key", svcReq.getRefId());
				bundle.putString("ReqDt_Key", SaUtil.formatDateField(svcReq.getRsrcType(),
						svcReq.getRefId(), 0));
				bundle.putInt("RsrcType_Key", svcReq.getRsrcType());
				bundle.putString("Zip_Key", svcReq.getZip());
				bundle.putInt("ActType_Key", this.actionType.getCode());
				bundle.putString("Content_Key", content);
				this.navigator.onNavigate(Codes.ScreenId.SVC_MATCH_RS_EXT, bundle);
			} else {
				MessageDialog dialog = MessageDialog.newInstance(Codes.ActionType.ADD,
						"No Servicer available");
				dialog.show(getFragmentManager(), MessageDialog.class.getSimpleName());
			}
		} catch(RuntimeException e) {
			Log.i("SwiftApp", className + ".run()--->RNX<" + e.getMessage() + ">");
		}
	}

	/**
	 * A positive Receipt_Key from a dialog's secondary action removes this fragment.
	 */
	@Override
	public void onSecondaryAction(Bundle bundle) {
		if(bundle.getInt("Receipt_Key") > 0) {
			activity.getFragmentManager().beginTransaction().remove(this).commit();
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity){
			this.activity = (Activity) context;
			this.actionBar = this.activity.getActionBar();
			this.timeHelper = new LocationQueries(this.activity);
			this.borderDrawable = this.activity.getDrawable(R.drawable.
					sa_border_std_btn_down);

			try {
				this.navigator = (UiCallback) this.activity;
			} catch (ClassCastException e) {
				Log.i("SwiftApp", className + ".onAttach(Activity activity)--->CCX<" +
						e.getMessage() + ">");
				throw new ClassCastException(this.activity.toString() + " missing implementation!");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(savedInstanceState == null) {
			this.actionType = Codes.ActionType.fromCode(this.arguments.getInt("ActType_Key"));
		} else {
			this.loaded = true;
			this.arguments = new Bundle();
			this.arguments.putString("Content_Key", savedInstanceState.getString("Content_Key"));
			this.genderSelection = savedInstanceState.getInt("Gender_Key");
			this.edSelection = savedInstanceState.getInt("Ed_Key");
			this.actionType = Codes.ActionType.fromCode(savedInstanceState.getInt("ActType_Key"));
			this.location = gson.fromJson(savedInstanceState.getString("Loc_Key"), UserLoc.class);
		}

		if(this.actionType == Codes.ActionType.UPD || this.actionType == Codes.ActionType.COPY) {
			this.request = gson.fromJson(this.arguments.getString("Content_Key"), SvcReq.class);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		this.actionBar.setDisplayShowTitleEnabled(false);
		this.actionBar.setDisplayShowCustomEnabled(true);
		this.actionBar.setIcon(this.styleHelper.getIcon(serviceType));

		final View customView = this.activity.getLayoutInflater().
				inflate(R.layout.action_bar, null);
		final TextView txtHome = (TextView)customView.findViewById(R.id.actionBarTitleTv);
		txtHome.setText(Codes.ServiceCategory.nameFromCode(serviceType.getCode()));
		View.OnTouchListener txtHomeListener = new PressStateListener(null,
				this.borderDrawable,
				new PressStateListener.ReleaseCallback() {
					@Override
					public void onRelease() {
						navigator.onNavigate(Codes.ScreenId.HELP_SUPPORT, new Bundle());
					}
				});
		txtHome.setOnTouchListener(txtHomeListener);
		this.actionBar.setCustomView(customView);

		menu.clear();
		inflater.inflate(R.menu.sa_all_ab_mn, menu);
		MenuItem homeItem = menu.findItem(R.id.abMnHomeItem);
		homeItem.getActionView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigator.onNavigate(Codes.ScreenId.SA_MAIN, new Bundle());
			}
		});
		homeItem.setVisible(true);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		this.rootView = inflater.inflate(R.layout.svc_req_electrician_frag,
				container, false);

		final Drawable submitDrawable = this.activity.getDrawable(R.drawable.
				sa_border_std_btn_down_dr);

		this.category1Radio0 = (RadioButton)this.rootView.
				findViewById(R.id.svcReqElectricianFragCat1V0Rb);
		this.category1Radio1 = (RadioButton)this.rootView.
				findViewById(R.id.svcReqElectricianFragCat1V1Rb);
		this.category1Radio2 = (RadioButton)this.rootView.
				findViewById(R.id.svcReqElectricianFragCat1V2Rb);
		this.category1Radio3 = (RadioButton)this.rootView.
				findViewById(R.id.svcReqElectricianFragCat1V3Rb);

		String[] category1Labels = styleHelper.getCategories(serviceType);
		this.category1Radio0.setText(category1Labels[0]);
		this.category1Radio0.setChecked(true);
		this.category1Radio1.setText(category1Labels[1]);
		this.category1Radio2.setText(category1Labels[2]);
		this.category1Radio3.setText(category1Labels[3]);

		this.dateEditText = (EditText)this.rootView.
				findViewById(R.id.svcReqElectricianFragDtEt);
		this.timeEditText = (EditText)this.rootView.
				findViewById(R.id.svcReqElectricianFragTmEt);
		this.durationEditText = (EditText)this.rootView.
				findViewById(R.id.svcReqElectricianFragDurationEt);
		this.locationEditText = (EditText)this.rootView.
				findViewById(R.id.svcReqElectricianFragLocEt);
		this.locationEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLocationPicker();
			}
		});
		this.addressTextView = (TextView)this.rootView.
				findViewById(R.id.svcReqElectricianFragAddressTv);
		this.minAgeEditText = (EditText)this.rootView.
				findViewById(R.id.svcReqElectricianFragMinAgeEt);
		this.genderSpinner = (Spinner)this.rootView.
				findViewById(R.id.svcReqElectricianFragGenderSpn);
		this.edLevelSpinner = (Spinner)this.rootView.
				findViewById(R.id.svcReqElectricianFragMinEdSpn);
		this.genderSpinner.setAdapter(new BasicSpinnerAdapter(this.activity,
				Codes.Gender.getLabels()));
		this.edLevelSpinner.setAdapter(new BasicSpinnerAdapter(this.activity,
				Codes.EducationLevel.getLabels()));
		this.genderSpinner.setSelection(this.genderSelection);
		this.edLevelSpinner.setSelection(this.edSelection);
		this.certifiedCheckBox = (CheckBox)this.rootView.
				findViewById(R.id.svcReqElectricianFragCertifiedCb);
		this.kidsFriendlyCheckBox = (CheckBox)this.rootView.
				findViewById(R.id.svcReqElectricianFragKidsFriendlyCb);
		this.petsFriendlyCheckBox = (CheckBox)this.rootView.
				findViewById(R.id.svcReqElectricianFragPetsFriendlyCb);
		this.descEditText = (EditText)this.rootView.
				findViewById(R.id.svcReqElectricianFragDescEt);

		this.sunCheckBox = (CheckBox)this.rootView.
				findViewById(R.id.svcReqElectricianFragSunCb);
		this.monCheckBox = (CheckBox)this.rootView.
				findViewById(R.id.svcReqElectricianFragMonCb);
		this.tueCheckBox = (CheckBox)this.rootView.
				findViewById(R.id.svcReqElectricianFragTueCb);
		this.wedCheckBox = (CheckBox)this.rootView.
				findViewById(R.id.svcReqElectricianFragWedCb);
		this.thuCheckBox = (CheckBox)this.rootView.
				findViewById(R.id.svcReqElectricianFragThuCb);
		this.friCheckBox = (CheckBox)this.rootView.
				findViewById(R.id.svcReqElectricianFragFriCb);
		this.satCheckBox = (CheckBox)this.rootView.
				findViewById(R.id.svcReqElectricianFragSatCb);

		this.searchProgress = (ProgressBar)this.rootView.
				findViewById(R.id.svcReqElectricianFragSearchPgr);

		this.searchButton = (FrameLayout)this.rootView.
				findViewById(R.id.svcReqElectricianFragSearchBtnFl);
		// Submission fires on touch release through PressStateListener, which also shows the
		// pressed drawable.
		this.searchButton.setOnTouchListener(new PressStateListener(null,
				submitDrawable, new PressStateListener.ReleaseCallback() {
			@Override
			public void onRelease() {
				submit();
			}
		}));

		this.dateEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker();
			}
		});

		this.timeEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimePicker();
			}
		});

		this.durationEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHoursDialog();
			}
		});

		this.minAgeEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAgeDialog();
			}
		});

		this.scrollView = (ScrollView)this.rootView.
				findViewById(R.id.svcReqElectricianFragSv);
		// Treats a gap above 200 between the root view height and the visible frame as an open
		// keyboard and scrolls to the bottom; a root height of 1920 with a 1100-tall frame gives
		// 820 and scrolls. The scroll is posted so it runs after the current layout pass.
		this.layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				rootView.getWindowVisibleDisplayFrame(r);
				int screenHeight = rootView.getRootView().getHeight();
				int keypadHeight = screenHeight - (r.bottom - r.top);
				if(keypadHeight > 200) {
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							scrollView.fullScroll(ScrollView.FOCUS_DOWN);
						}
					});
				}
			}
		};

		// Without this call onCreateOptionsMenu is not invoked for this fragment.
		setHasOptionsMenu(true);
		return this.rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if(!this.loaded) {
			this.loaded = true;

			if(this.actionType == Codes.ActionType.UPD || this.actionType == Codes.ActionType.COPY) {
				fillFromRequest();
				loadLocation(this.request.getLocId());
			} else {
				fillDefaults();
				loadDefaultLocation();
			}
		}
		if(this.location != null) {
			updateLocationView();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Gender_Key", this.genderSpinner.getSelectedItemPosition());
		outState.putInt("Ed_Key", this.edLevelSpinner.getSelectedItemPosition());

		outState.putInt("ActType_Key", this.actionType.getCode());
		outState.putString("Content_Key", this.arguments.getString("Content_Key"));
		outState.putString("Loc_Key", gson.toJson(this.location));
	}

	@Override
	public void onStart() {
		super.onStart();
		this.rootView.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Undoes the registration made in onStart.
		this.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this.layoutListener);
	}
}
