/*
 * Presents a form for creating or editing a pet care service profile, filling it from a stored
 * profile or from the category defaults, and sends the result to the server. Picker dialogs return
 * values through onPrimaryAction, keyed by the id of the target view. The chosen weekdays and
 * location are kept in dowStr and userLoc, outside the form fields. save builds and validates a
 * profile on the UI thread; SaveTask then posts it on a worker thread and reports back through
 * onNotifUpdateWithHandler, which writes the server's copy to the content provider and leaves the
 * screen. ToastHandler, reached through sendResult, shows the outcome and re-enables the save
 * button, while the saving flag blocks a second save until the first one ends.
 */
package com.valdetec.swiftapp.svcreq;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.valdetec.lib.util.Codes.ActionType;
import com.valdetec.lib.util.Codes.BillingUnit;
import com.valdetec.lib.util.Codes.DateTimeFormat;
import com.valdetec.lib.util.Codes.RequestStatus;
import com.valdetec.lib.util.Codes.ScheduleType;
import com.valdetec.lib.util.Codes.ScreenId;
import com.valdetec.lib.util.Codes.ServiceCategory;
import com.valdetec.lib.util.Codes.SyncOperation;
import com.valdetec.lib.util.Codes.TimeUnit;
import com.valdetec.lib.util.SwiftProviderContract.SvcPf2;
import com.valdetec.lib.util.SwiftProviderContract.UserLocView;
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
import com.valdetec.swiftapp.handlers.PressStateListener.ReleaseCallback;
import com.valdetec.swiftapp.handlers.UiCallback;
import com.valdetec.swiftapp.service.UserService;

import java.util.Date;
import java.util.List;

/**
 * Builds a user service profile record based on user input.
 * 
 */
public class PetCareProfileFragment extends Fragment implements BundleActionListener, NotifListenerWithHandler {
	/**
	 * Shared Gson instance, used for profile, location and request JSON in both directions.
	 */
	private final static Gson gson = SaUtil.createGson();
	private final static CryptoHelper secMsgHelper = CryptoHelper.getInstance();
	private final static UserService userService = UserService.getInstance();
	private final static ContentMapper pfValuesMapper = ContentMapper.getInstance();
	private final static RequestStatus okStatus = RequestStatus.SUCCESS;
	private final static RequestStatus invalidStatus = RequestStatus.FAIL;
	private final static RequestStatus validStatus = RequestStatus.VALID;
	/**
	 * Status code sent with every add or update request, taken from ACTIVE.
	 */
	private final static int activeStatusCode = RequestStatus.ACTIVE.getCode();
	private final static ServiceCategory rsrcType = ServiceCategory.PET_CARE;
	/**
	 * Defaults for this category, read by applyDefaults when a new profile is started.
	 */
	private final static RsrcPfDflt rsrcDefaults = ServiceCategory.getPfDefaults(rsrcType);
	private final static ServiceResources resources = ServiceResources.getInstance();
	/**
	 * Add or update mode. Because it is static, every instance of this class shares it; onCreate
	 * sets it from the arguments or from the saved state.
	 */
	private static ActionType actType;
	/**
	 * Set by the constructor and also passed to each picker as its source tag.
	 */
	private static String logTag;
	private UiCallback navListener;
	private ActionBar actionBar;
	private Activity activity;
	private ContentResolver resolver;
	private EditText dowEt;
	private EditText tmFromEt;
	private EditText tmToEt;
	private EditText rateEt;
	private TextView rateTypeTv;
	private EditText minDurEt;
	private TextView durTypeTv;
	private EditText rangeEt;
	private EditText locEt;
	private TextView locAddrView;
	private CheckBox kidsOkCb;
	private CheckBox petsOkCb;
	private CheckBox certCb;
	private EditText descEt;
	private CheckBox statusCb;
	private RadioButton cat0Rb;
	private RadioButton cat1Rb;
	private RadioButton cat2Rb;
	private FrameLayout saveBtn;
	private ProgressBar savePgr;
	private Bundle args;
	/**
	 * Created in onAttach; save uses it to validate a profile, and an empty string back means the
	 * profile passed.
	 */
	private LocationQueries actionHelper;
	/**
	 * Pressed-state drawable for the custom action bar title.
	 */
	private Drawable pressedDrawable;
	private ServiceHttpClient httpClient = ServiceHttpClient.getInstance();
	/**
	 * False until onResume first fills the form; while it is true, onResume leaves the field
	 * contents alone. onSaveInstanceState sets it, and onSecondaryAction clears it when
	 * Receipt_Key is positive, so the next onResume refills the form.
	 */
	private boolean restored = false;
	/**
	 * Profile being edited, parsed from Content_Key in onCreate; it is set only in update mode.
	 */
	private SvcPf svcPf;
	/**
	 * Location tied to the profile; buildProfile copies its id into the saved record.
	 */
	private UserLoc userLoc;
	/**
	 * Seven characters of 0 and 1, one per weekday. It is kept apart from dowEt, which shows only
	 * day names; applyDefaults treats the first and last positions as the weekend.
	 */
	private String dowStr;
	private View rootView;
	/**
	 * True from the start of save until the result arrives or the save fails, so repeated taps
	 * start only one request.
	 */
	private boolean saving = false;

	/**
	 * Sends the add or update request to the server.
	 */
	class SaveTask implements Runnable {
		/**
		 * Copies of the profile and mode taken in save, so edits made to the form after the tap do
		 * not change what is sent.
		 */
		SvcPf pf;
		ActionType actType;
		NotifListenerWithHandler listener;
		Handler handler;

		SaveTask(SvcPf pf, ActionType actType, NotifListenerWithHandler listener, Handler handler) {
			this.pf = pf;
			this.actType = actType;
			this.listener = listener;
			this.handler = handler;
		}

		/**
		 * Runs on a worker thread. For ADD or UPD it wraps the profile JSON in an encrypted
		 * request built with the server's public key and posts it to the matching endpoint. A
		 * VALID response is decrypted with the user's private key and passed to the listener as
		 * SUCCESS. Any other response is reported as FAIL, with the failure text as the content.
		 * Other modes do nothing.
		 */
		@Override
		public void run() {
			try {
				SecMsgReq secMsgReq;
				SecMsgResp secMsgResp;
				String jsonString;
				switch (actType) {
				case ADD:
					// Send add request to server.
					secMsgReq = secMsgHelper.buildRequest(0, userService.getServerPublicKey(), gson.toJson(pf), activeStatusCode);
					jsonString = gson.toJson(secMsgReq);
					jsonString = httpClient.postJson(Endpoints.SVC_PF_ADD, jsonString);
					secMsgResp = gson.fromJson(jsonString, SecMsgResp.class);
					// A null parsed response, or any status other than VALID, takes the failure
					// branch.
					if (secMsgResp != null && RequestStatus.fromCode(secMsgResp.getStatus()) == validStatus) {
						// Decrypt raw json string.
						jsonString = secMsgHelper.decryptResponse(userService.getPrivateKey(), secMsgResp);
						// The decrypted JSON is the server's copy of the profile, which
						// onNotifUpdateWithHandler stores locally.
						listener.onNotifUpdateWithHandler(handler, SyncOperation.SVC_PF_ADD, "SvcPf", jsonString, okStatus, activity
								.getString(R.string.msgServiceProfileAddSuccess));
					} else {
						// Send notification of invalid transaction.
						listener.onNotifUpdateWithHandler(handler, SyncOperation.SVC_PF_ADD, "SvcPf", activity.getString(R.string.msgServiceProfileAddFail),
								invalidStatus, activity.getString(R.string.msgServiceProfileAddFail));
					}
					break;
				case UPD:
					// Send update request to server.
					secMsgReq = secMsgHelper.buildRequest(0, userService.getServerPublicKey(), gson.toJson(pf), activeStatusCode);
					jsonString = gson.toJson(secMsgReq);
					jsonString = httpClient.postJson(Endpoints.SVC_PF_UPD, jsonString);
					secMsgResp = gson.fromJson(jsonString, SecMsgResp.class);
					if (secMsgResp != null && RequestStatus.fromCode(secMsgResp.getStatus()) == validStatus) {
						// Decrypt raw json string.
						jsonString = secMsgHelper.decryptResponse(userService.getPrivateKey(), secMsgResp);
						listener.onNotifUpdateWithHandler(handler, SyncOperation.SVC_PF_UPD, "SvcPf", jsonString, okStatus, activity
								.getString(R.string.msgServiceProfileUpdSuccess));
					} else {
						// Send notification of invalid transaction.
						listener.onNotifUpdateWithHandler(handler, SyncOperation.SVC_PF_UPD, "SvcPf", activity
								.getString(R.string.msgServiceProfileUpdFail), invalidStatus, activity.getString(R.string.msgServiceProfileUpdFail));
					}
					break;
				default:
					break;
				}
			} catch (RuntimeException Rx) {
				// Any runtime failure in encryption, posting or parsing ends here: saving is
				// cleared and the failure text goes to the handler, so the toast shows and the
				// button returns.
				Log.i("SwiftApp", logTag + ".run()--->RNX<" + Rx.getMessage() + ">");
				saving = false;
				sendResult(handler, activity.getString(actType == ActionType.ADD ? R.string.msgServiceProfileAddFail
						: R.string.msgServiceProfileUpdFail));
			}
		}
	}

	/**
	 * Built in save on the UI thread, so its messages are handled there. It holds the views it
	 * resets rather than the fragment.
	 */
	private static class ToastHandler extends Handler {
		private Activity activity;
		private FrameLayout saveBtn;
		private ProgressBar progress;

		public ToastHandler(Activity activity, FrameLayout saveBtn, ProgressBar progress) {
			this.activity = activity;
			this.saveBtn = saveBtn;
			this.progress = progress;
		}

		@Override
		public void handleMessage(Message msg) {
			// Reads the text that sendResult stored under Desc_Key, shows it as a long toast,
			// hides the progress bar and re-enables save.
			Bundle b = msg.getData();
			Toast.makeText(activity, b.getString("Desc_Key"), Toast.LENGTH_LONG).show();
			progress.setVisibility(View.GONE);
			saveBtn.setEnabled(true);
		}
	}

	/**
	 * Class constructor.
	 */
	public PetCareProfileFragment() {
		// The static tag is reassigned on every construction, including the no-argument
		// construction used when the fragment is recreated.
		logTag = getClass().getSimpleName();
	}

	/**
	 * The arguments go into a plain field, not setArguments, so a recreated instance starts with
	 * args null; onCreate rebuilds them from the saved state.
	 */
	public static PetCareProfileFragment newInstance(Bundle args) {
		PetCareProfileFragment f = new PetCareProfileFragment();
		f.args = args;
		return f;
	}

	/**
	 * Reads the form into a new profile. ADD uses id -1, while UPD keeps the id from svcPf. Empty
	 * or non-numeric rate, duration or range text makes the parse calls throw
	 * NumberFormatException, and a null userLoc throws as well; save catches both as
	 * RuntimeException.
	 */
	private SvcPf buildProfile() {
		SvcPf pf = new SvcPf();
		if (actType == ActionType.ADD) {
			pf.setPfId(-1L);
		} else {
			pf.setPfId(svcPf.getPfId());
		}
		pf.setUserId(userService.getUserId());
		pf.setRsrcType(rsrcType.getCode());
		int cat = 0;
		// The group allows only one checked button; cat stays 0 when none is checked.
		if (cat0Rb.isChecked()) {
			cat = 0;
		}
		if (cat1Rb.isChecked()) {
			cat = 1;
		}
		if (cat2Rb.isChecked()) {
			cat = 2;
		}
		pf.setCat1(cat);
		pf.setCat2(0);
		pf.setDow(dowStr);
		pf.setTmFrm(tmFromEt.getText().toString());
		pf.setTmTo(tmToEt.getText().toString());
		pf.setRate(Double.parseDouble(rateEt.getText().toString()));
		// Category 2 stores type code 1 for both rate and duration, and the other categories store
		// 0. This matches the per-day labels the radio listener shows only for category 2.
		if (cat == 2) {
			pf.setRateType(1);
			pf.setDurType(1);
		} else {
			pf.setRateType(0);
			pf.setDurType(0);
		}
		pf.setDur(Double.parseDouble(minDurEt.getText().toString()));
		pf.setRngFrm(Integer.parseInt(rangeEt.getText().toString()));
		pf.setLocId(userLoc.getLocId());
		pf.setKidsOk(kidsOkCb.isChecked() ? 1 : 0);
		pf.setPetsOk(petsOkCb.isChecked() ? 1 : 0);
		pf.setCert(certCb.isChecked() ? 1 : 0);
		pf.setDesc(descEt.getText().toString().trim());
		pf.setStatus(statusCb.isChecked() ? 1 : 0);
		pf.setModDt(new Date());
		return pf;
	}

	/**
	 * Returns formatted string consisting of the two address lines.
	 */
	private String formatStreet(UserLoc loc) {
		// The second line is added after a comma only when it is non-empty: lines A and B give "A,
		// B", while A with a null or empty second line gives "A".
		String addrLine1 = loc.getAddr1();
		String addrLine2 = loc.getAddr2();
		if (addrLine2 != null && !addrLine2.isEmpty()) {
			addrLine1 += ", " + addrLine2;
		}
		return addrLine1;
	}

	/**
	 * Returns formatted string made up of city, state and zip.
	 */
	private String formatCityState(UserLoc loc) {
		// City C, state S and zip Z give "C, S Z".
		String addrLine2 = loc.getCity();
		addrLine2 += ", " + loc.getState() + " " + loc.getZip();
		return addrLine2;
	}

	/**
	 * A location name longer than 20 characters is cut to 20 and followed by "...", so a
	 * 25-character name shows as 23 characters. The address view is filled from the valLoc1Loc2
	 * format using the street line and the city line.
	 */
	private void refreshLocationViews() {
		String locStr = userLoc.getLoc();
		if (locStr.length() > 20) {
			locStr = locStr.substring(0, 20) + "...";
		}
		locEt.setText(locStr);
		locAddrView.setText(String.format(activity.getString(R.string.valLoc1Loc2), formatStreet(userLoc), formatCityState(userLoc)));
	}

	/**
	 * Retrieves the selected location record.
	 */
	private void loadLocation(long locId) {
		// An id of -1 means the profile names no stored location, so the billing location is used;
		// otherwise the id is looked up in the user location view and the first row is taken.
		if (locId == -1) {
			userLoc = userService.getBillingLocation();
		} else {
			Cursor c;
			String selection = "UserLocId = ?";
			String selArgs[] = new String[] { Long.toString(locId) };
			c = activity.getContentResolver().query(UserLocView.uri, UserLocView.projection, selection, selArgs, null);
			if (c != null) {
				UserLocMapper m = new UserLocMapper();
				List<UserLoc> l = m.readUserLocList(c);
				userLoc = l.get(0);
				c.close();
			}
		}
		refreshLocationViews();
	}

	/**
	 * Loads the default active location, falling back to the billing location.
	 */
	private void loadActiveLocation() {
		// First try to load billing location.
		userLoc = userService.getBillingLocation();
		// Active locations are ordered with the default flag first, then status, then the newest
		// change. Row 0 is therefore the default when any row has the flag; otherwise the billing
		// location loaded above stays.
		String selection = "Status = ?";
		String selArgs[] = new String[] { Integer.toString(RequestStatus.ACTIVE.getCode()) };
		String orderBy = "IsDflt DESC,Status DESC, dateTime(ModDt) DESC";
		// Get list of all user's active locations and determine if default flag is set.
		Cursor c = activity.getContentResolver().query(UserLocView.uri, UserLocView.projection, selection, selArgs, orderBy);
		if (c != null) {
			if (c.getCount() > 0) {
				UserLocMapper m = new UserLocMapper();
				List<UserLoc> l = m.readUserLocList(c);
				if (l.get(0).getIsDflt() > 0) {
					userLoc = l.get(0);
				}
			}
			// The cursor is closed whether or not it had rows.
			c.close();
		}
		refreshLocationViews();
	}

	/**
	 * Launches dialog for choosing location.
	 */
	private void showLocationPicker() {
		// An open picker is looked up by tag first, so repeated taps show only one. The picker
		// returns its choice as UserLoc JSON through onPrimaryAction, with the id of locEt.
		DialogFragment currentDialog;
		String tag = UserLocListDialog.class.getSimpleName();
		FragmentManager fm = activity.getFragmentManager();
		currentDialog = (DialogFragment) fm.findFragmentByTag(tag);
		if (currentDialog == null) {
			Bundle b = new Bundle();
			b.putString("Title_Key", getString(R.string.titleAvailLocations));
			b.putString("ActSrc_Key", logTag);
			b.putInt("Target_Key", locEt.getId());
			currentDialog = UserLocListDialog.newInstance(b);
			currentDialog.show(fm, tag);
		}
	}

	/**
	 * Launches dialog for choosing number of hours or days.
	 */
	private void showDurationPicker() {
		// Category 2 asks for 1 to 7 days, and other categories for 1 to 24 hours. The current
		// field text is parsed as the starting value, so non-integer text makes parseInt throw.
		if (cat2Rb.isChecked()) {
			Bundle b = BundleBuilder.buildIntInputBundle(getString(R.string.titleNumberofDays), 1, 7, Integer.parseInt(minDurEt.getText().toString()), logTag,
					minDurEt.getId());
			NumberPickerDialog.newInstance(b).show(activity.getFragmentManager(), "Cfm");
		} else {
			Bundle b = BundleBuilder.buildIntInputBundle(getString(R.string.titleNumberofHours), 1, 24, Integer.parseInt(minDurEt.getText().toString()), logTag,
					minDurEt.getId());
			NumberPickerDialog.newInstance(b).show(activity.getFragmentManager(), "Cfm");
		}
	}

	/**
	 * Fills the form from a stored profile. An unknown category code selects category 0, and an
	 * empty weekday string becomes "0000000" with blank day text.
	 */
	private void bindProfile(SvcPf pf) {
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
		default:
			cat0Rb.setChecked(true);
			break;
		}
		dowStr = pf.getDow();
		if (!dowStr.equals("")) {
			dowEt.setText(SaUtil.weekdayBitsToNames(dowStr));
		} else {
			dowStr = "0000000";
			dowEt.setText("");
		}
		tmFromEt.setText(pf.getTmFrm());
		tmToEt.setText(pf.getTmTo());
		// The stored rate is shown in full, so 12.75 keeps its cents.
		rateEt.setText(String.valueOf(pf.getRate()));
		// The rate label reads per day only when the rate type equals the DAY time unit code, and
		// the duration label uses the day form only when the duration type equals the DAY billing
		// code; any other code shows the hourly labels.
		String timeUnit = getString(R.string.lblPerHr);
		if (pf.getRateType() == TimeUnit.DAY.getCode()) {
			timeUnit = getString(R.string.lblPerDay);
		}
		rateTypeTv.setText(timeUnit);
		timeUnit = getString(R.string.lblMinDuration2);
		if (pf.getDurType() == BillingUnit.DAY.getCode()) {
			timeUnit = getString(R.string.lblMinDurationDay1);
		}
		durTypeTv.setText(timeUnit);
		minDurEt.setText(AppConfig.intFormat.format(pf.getDur()));
		rangeEt.setText(String.valueOf(pf.getRngFrm()));
		kidsOkCb.setChecked(pf.getKidsOk() == 1 ? true : false);
		petsOkCb.setChecked(pf.getPetsOk() == 1 ? true : false);
		certCb.setChecked(pf.getCert() == 1 ? true : false);
		descEt.setText(pf.getDesc());
		statusCb.setChecked(pf.getStatus() == 1 ? true : false);
	}

	/**
	 * Resets all fields to default values.
	 */
	private void applyDefaults() {
		// The last if-else decides the pattern: WEEKDAY gives "0111110", WEEKEND gives "1000001",
		// and any other type, DAILY included, ends as "1111111".
		dowStr = "0000000";
		dowEt.setText("");
		ScheduleType sType = rsrcDefaults.getAvailType();
		if (sType == ScheduleType.DAILY) {
			dowStr = "1111111";
		}
		if (sType == ScheduleType.WEEKDAY) {
			dowStr = "0111110";
		} else if (sType == ScheduleType.WEEKEND) {
			dowStr = "1000001";
		} else {
			dowStr = "1111111";
		}
		dowEt.setText(SaUtil.weekdayBitsToNames(dowStr));
		tmFromEt.setText(rsrcDefaults.getTmFrm());
		tmToEt.setText(rsrcDefaults.getTmTo());
		rateEt.setText(AppConfig.intFormat.format(rsrcDefaults.getRate()));
		minDurEt.setText(String.valueOf(rsrcDefaults.getDur()));
		rangeEt.setText(String.valueOf(rsrcDefaults.getRange()));
		kidsOkCb.setChecked(true);
		petsOkCb.setChecked(true);
		certCb.setChecked(false);
		descEt.setText("");
		statusCb.setChecked(true);
		cat0Rb.setChecked(true);
	}

	/**
	 * Stores the server's copy through the insert URI, with the id it carries.
	 */
	private Uri insertProfile(SvcPf pf) {
		return resolver.insert(SvcPf2.insUri, pfValuesMapper.svcPfToValues(pf));
	}

	/**
	 * SvcPfId is removed from the values so it is not rewritten and is used only in the where
	 * clause. The count of updated rows is returned, and onNotifUpdateWithHandler does not read
	 * it.
	 */
	private int updateProfile(SvcPf pf) {
		ContentValues v = pfValuesMapper.svcPfToValues(pf);
		v.remove("SvcPfId");
		String clause = "SvcPfId = ?";
		String[] clauseArgs = new String[] { Long.toString(pf.getPfId()) };
		return resolver.update(SvcPf2.updUri, v, clause, clauseArgs);
	}

	/**
	 * The flag is set before the profile is built and cleared on each failure path before
	 * returning, so a failed attempt never blocks the next tap.
	 */
	public void save() {
		if (saving) {
			return;
		}
		saving = true;
		String error;
		SvcPf pf;
		try {
			pf = buildProfile();
		} catch (RuntimeException e) {
			saving = false;
			FailAlertDialog.newInstance(getString(R.string.titleFailedValidation), getString(actType == ActionType.ADD ? R.string.msgServiceProfileAddFail
					: R.string.msgServiceProfileUpdFail)).show(activity.getFragmentManager(), FailAlertDialog.class.getSimpleName());
			return;
		}
		// Any non-empty text from validateProfile is shown in the failure dialog, and nothing is
		// sent.
		error = actionHelper.validateProfile(pf, actType);
		// If validation fails dialog will be displayed.
		if (error.equals("")) {
			// The button stays disabled and the progress bar visible until ToastHandler reverses
			// both.
			saveBtn.setEnabled(false);
			savePgr.setVisibility(View.VISIBLE);
			InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
			// The handler is created here on the UI thread so the result toast runs there; the
			// fragment itself receives the server result.
			new Thread(new SaveTask(pf, actType, this, new ToastHandler(activity, saveBtn, savePgr))).start();
		} else {
			saving = false;
			FailAlertDialog.newInstance(getString(R.string.titleFailedValidation), error).show(activity.getFragmentManager(), FailAlertDialog.class.getSimpleName());
		}
	}

	/**
	 * Receives picker results. Target_Key is the id of the view that opened the picker, and
	 * Result_Key holds the chosen value as text. A weekday result replaces dowStr, and a null or
	 * empty result clears the shown names. A location result is UserLoc JSON. Unknown ids are only
	 * logged.
	 */
	@Override
	public void onPrimaryAction(Bundle dlgBundle) {
		int targetId = dlgBundle.getInt("Target_Key");
		switch (targetId) {
		case R.id.svcPfPetCareFragAvailTmFromEt:
			tmFromEt.setText(dlgBundle.getString("Result_Key"));
			break;
		case R.id.svcPfPetCareFragAvailTmToEt:
			tmToEt.setText(dlgBundle.getString("Result_Key"));
			break;
		case R.id.svcPfPetCareFragAvailDowEt:
			dowStr = dlgBundle.getString("Result_Key");
			if (dowStr == null || dowStr.equals("")) {
				dowEt.setText("");
			} else {
				dowEt.setText(SaUtil.weekdayBitsToNames(dowStr));
			}
			break;
		case R.id.svcPfPetCareFragLocEt:
			userLoc = gson.fromJson(dlgBundle.getString("Result_Key"), UserLoc.class);
			refreshLocationViews();
			break;
		case R.id.svcPfPetCareFragMinDurEt:
			minDurEt.setText(dlgBundle.getString("Result_Key"));
			break;
		case R.id.svcPfPetCareFragLocRangeEt:
			rangeEt.setText(dlgBundle.getString("Result_Key"));
			break;
		default:
			Log.i("SwiftApp", logTag + ".fragCbHandler(Bundle dlgBundle)--------->targetId<" + targetId + ">");
			break;
		}
	}

	/**
	 * A positive Receipt_Key clears restored, so the next onResume refills the form from the
	 * profile or the defaults.
	 */
	@Override
	public void onSecondaryAction(Bundle savedData) {
		if (savedData.getInt("Receipt_Key") > 0) {
			restored = false;
		}
	}

	/**
	 * Caches the activity and its services, and requires the host to implement UiCallback;
	 * otherwise a ClassCastException naming the activity is rethrown. A context that is not an
	 * Activity leaves all of these fields unset.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			this.activity = (Activity) context;
			actionBar = activity.getActionBar();
			resolver = activity.getContentResolver();
			actionHelper = new LocationQueries(activity);
			pressedDrawable = activity.getDrawable(R.drawable.sa_border_std_btn_down);
			try {
				this.navListener = (UiCallback) activity;
			} catch (ClassCastException Cx) {
				Log.i("SwiftApp", logTag + ".onAttach(Activity activity)--->CCX<" + Cx.getMessage() + ">");
				throw new ClassCastException(activity.toString() + " missing implementation!");
			}
		}
	}

	/**
	 * A fresh start reads the mode from the arguments given to newInstance. After recreation the
	 * args field is null, because a new instance is made, so a new Bundle holding only Content_Key
	 * is built, and the mode, weekdays and location come from the saved state. In update mode the
	 * profile is then parsed from Content_Key.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			actType = ActionType.fromCode(args.getInt("ActType_Key"));
		} else {
			restored = true;
			args = new Bundle();
			args.putString("Content_Key", savedInstanceState.getString("Content_Key"));
			actType = ActionType.fromCode(savedInstanceState.getInt("ActType_Key"));
			dowStr = savedInstanceState.getString("Dow_Key");
			userLoc = gson.fromJson(savedInstanceState.getString("Loc_Key"), UserLoc.class);
		}
		if (actType == ActionType.UPD) {
			svcPf = gson.fromJson(args.getString("Content_Key"), SvcPf.class);
		}
	}

	/**
	 * Inflates home menu options and sets up action for clicking the home button.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The title becomes "New <category name> Profile" for ADD and "Update <category name>
		// Profile" for UPD; releasing a touch on it opens help and support.
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setIcon(resources.getIcon(rsrcType));
		// Set custom view for the title.
		LayoutInflater li = activity.getLayoutInflater();
		View customNavView = li.inflate(R.layout.action_bar, null);
		TextView titleView = (TextView) customNavView.findViewById(R.id.actionBarTitleTv);
		if (actType == ActionType.ADD) {
			titleView.setText("New " + ServiceCategory.nameFromCode(rsrcType.getCode()) + " Profile");
		} else if (actType == ActionType.UPD) {
			titleView.setText("Update " + ServiceCategory.nameFromCode(rsrcType.getCode()) + " Profile");
		}
		titleView.setOnTouchListener(new PressStateListener(null, pressedDrawable, new ReleaseCallback() {
			@Override
			public void onRelease() {
				navListener.onNavigate(ScreenId.HELP_SUPPORT, new Bundle());
			}
		}));

		actionBar.setCustomView(customNavView);
		// Items already in the menu are cleared before inflating, so only this menu's items show;
		// the home item's action view leads to the main screen.
		menu.clear();
		inflater.inflate(R.menu.sa_all_ab_mn, menu);
		MenuItem item = menu.findItem(R.id.abMnHomeItem);
		View v = item.getActionView();
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				navListener.onNavigate(ScreenId.SA_MAIN, new Bundle());
			}
		});
		item.setVisible(true);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Looks up every form view, labels the category buttons and attaches a picker to each
		// field that is filled by a dialog.
		rootView = inflater.inflate(R.layout.svc_pf_petcare_frag, container, false);
		Drawable upDr = activity.getDrawable(R.drawable.sa_border_std_btn_down_dr);
		RadioGroup catRbg = (RadioGroup) rootView.findViewById(R.id.svcPfPetCareFragCat1Grp);
		cat0Rb = (RadioButton) rootView.findViewById(R.id.svcPfPetCareFragCat1V0Rb);
		cat1Rb = (RadioButton) rootView.findViewById(R.id.svcPfPetCareFragCat1V1Rb);
		cat2Rb = (RadioButton) rootView.findViewById(R.id.svcPfPetCareFragCat1V2Rb);
		// The array must hold at least three names, one for each radio button.
		String[] cats = resources.getCategories(rsrcType);
		cat0Rb.setText(cats[0]);
		cat1Rb.setText(cats[1]);
		cat2Rb.setText(cats[2]);
		dowEt = (EditText) rootView.findViewById(R.id.svcPfPetCareFragAvailDowEt);
		tmFromEt = (EditText) rootView.findViewById(R.id.svcPfPetCareFragAvailTmFromEt);
		tmToEt = (EditText) rootView.findViewById(R.id.svcPfPetCareFragAvailTmToEt);
		rateEt = (EditText) rootView.findViewById(R.id.svcPfPetCareFragMinRateEt);
		rateTypeTv = (TextView) rootView.findViewById(R.id.svcPfPetCareFragRateTypeTv);
		minDurEt = (EditText) rootView.findViewById(R.id.svcPfPetCareFragMinDurEt);
		durTypeTv = (TextView) rootView.findViewById(R.id.svcPfPetCareFragDurTypeTv);
		rangeEt = (EditText) rootView.findViewById(R.id.svcPfPetCareFragLocRangeEt);
		locEt = (EditText) rootView.findViewById(R.id.svcPfPetCareFragLocEt);
		locEt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showLocationPicker();
			}
		});
		locAddrView = (TextView) rootView.findViewById(R.id.svcPfPetCareFragLocAddrTv);
		kidsOkCb = (CheckBox) rootView.findViewById(R.id.svcPfPetCareFragKidsOkCb);
		petsOkCb = (CheckBox) rootView.findViewById(R.id.svcPfPetCareFragPetsOkCb);
		certCb = (CheckBox) rootView.findViewById(R.id.svcPfPetCareFragCertLicCb);
		descEt = (EditText) rootView.findViewById(R.id.svcPfPetCareFragDescEt);
		statusCb = (CheckBox) rootView.findViewById(R.id.svcPfPetCareFragStatusCb);
		savePgr = (ProgressBar) rootView.findViewById(R.id.svcPfPetCareFragSavePgr);
		saveBtn = (FrameLayout) rootView.findViewById(R.id.svcPfPetCareFragSaveBtnFl);
		saveBtn.setOnTouchListener(new PressStateListener(null, upDr, new ReleaseCallback() {
			@Override
			public void onRelease() {
				save();
			}
		}));
		// Set up rate type and duration type units when category changes.
		catRbg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// A cleared group reports -1, which is ignored. Category 2 shows the daily labels,
				// and every other button shows the hourly labels, matching the type codes that
				// buildProfile stores.
				RadioButton checked = (RadioButton) group.findViewById(checkedId);
				if (checked == null || checkedId < 0) {
					return;
				}
				if (checked.getId() == cat0Rb.getId()) {
					rateTypeTv.setText(getString(R.string.lblPerHr));
					durTypeTv.setText(getString(R.string.lblMinDuration2));
				} else if (checked.getId() == cat1Rb.getId()) {
					rateTypeTv.setText(getString(R.string.lblPerHr));
					durTypeTv.setText(getString(R.string.lblMinDuration2));
				} else if (checked.getId() == cat2Rb.getId()) {
					rateTypeTv.setText(getString(R.string.lblPerDay));
					durTypeTv.setText(getString(R.string.lblMinDurationDay1));
				} else {
					rateTypeTv.setText(getString(R.string.lblPerHr));
					durTypeTv.setText(getString(R.string.lblMinDuration2));
				}
			}
		});
		dowEt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each picker receives logTag and the id of the field to fill, and its result
				// returns through onPrimaryAction with that id.
				DayOfWeekPickerDialog.newInstance(BundleBuilder.buildSelectionBundle(dowStr, logTag, dowEt.getId())).show(activity.getFragmentManager(), "Cfm");
			}
		});
		tmFromEt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TimePickerDialog.newInstance(
						BundleBuilder.buildDateBundle(getString(R.string.titleAvailableFromTime), tmFromEt.getText().toString(), DateTimeFormat.TM_FMT, logTag, tmFromEt.getId()))
						.show(activity.getFragmentManager(), "Cfm");
			}
		});
		tmToEt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TimePickerDialog.newInstance(
						BundleBuilder.buildDateBundle(getString(R.string.titleAvailableToTime), tmToEt.getText().toString(), DateTimeFormat.TM_FMT, logTag, tmToEt.getId()))
						.show(activity.getFragmentManager(), "Cfm");
			}
		});
		minDurEt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDurationPicker();
			}
		});
		rangeEt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Range is picked from 1 to 50, and the current text is parsed as the starting
				// value.
				NumberPickerDialog.newInstance(BundleBuilder.buildIntInputBundle(getString(R.string.titleNumberOfMiles), 1, 50, Integer.parseInt(rangeEt.getText()
						.toString()), logTag, rangeEt.getId())).show(activity.getFragmentManager(), "Cfm");
			}
		});
		// Needed for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);
		return rootView;
	}

	/**
	 * On the first resume, or after onSecondaryAction cleared restored, the form is filled from
	 * svcPf and its location in update mode, or from the defaults and the active location for a
	 * new profile. Later resumes keep what the user entered and only redraw the location views
	 * when a location is held.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (!restored) {
			restored = true;
			if (actType == ActionType.UPD) {
				bindProfile(svcPf);
				loadLocation(svcPf.getLocId());
			} else {
				applyDefaults();
				loadActiveLocation();
			}
		}
		if (userLoc != null) {
			refreshLocationViews();
		}
	}

	/**
	 * Saves the fragment state across orientation changes.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Sets restored so the next onResume keeps the form. The mode, weekdays, content JSON and
		// location JSON stored here are what onCreate reads back. Once a restore has happened,
		// args holds only Content_Key, so ActSrc_Key and SvcType_Key are then saved as 0, the
		// value Bundle.getInt returns for a missing key.
		super.onSaveInstanceState(outState);
		restored = true;
		outState.putString("Dow_Key", dowStr);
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
	 * Called by SaveTask on its worker thread. On SUCCESS, the decrypted JSON is parsed and
	 * written to the provider by update or insert, depending on the operation. The message then
	 * goes to the handler, saving is cleared and the back stack is popped to leave the form. Any
	 * other status clears saving, sends the message and also shows it in a dialog.
	 */
	@Override
	public void onNotifUpdateWithHandler(Handler h, SyncOperation oper, String type, String content, RequestStatus status, String msg) {
		if (status == RequestStatus.SUCCESS) {
			SvcPf item;
			try {
				item = gson.fromJson(content, SvcPf.class);
				switch (oper) {
				case SVC_PF_UPD:
					updateProfile(item);
					break;
				case SVC_PF_ADD:
					insertProfile(item);
					break;
				default:
					break;
				}
				sendResult(h, msg);
				saving = false;
				activity.getFragmentManager().popBackStack();
			} catch (RuntimeException e) {
				Log.i("SwiftApp", logTag + ".run()--->RNX<" + e.getMessage() + ">");
			}
		} else {
			saving = false;
			sendResult(h, msg);
			MessageDialog.newInstance(ActionType.ADD, msg).show(activity.getFragmentManager(), MessageDialog.class.getSimpleName());
		}
	}

	/**
	 * Passes a save result message to the result handler.
	 */
	private static void sendResult(Handler h, String msg) {
		// The message is obtained with the handler as its target, so sendToTarget delivers it to
		// the thread of that handler, and ToastHandler reads the text under Desc_Key.
		Message m = Message.obtain(h);
		Bundle b = new Bundle();
		b.putString("Desc_Key", msg);
		m.setData(b);
		m.sendToTarget();
	}
}
