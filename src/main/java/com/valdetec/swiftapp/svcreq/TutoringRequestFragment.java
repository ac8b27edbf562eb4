/*
 * Builds a tutoring service request from a form, checks it, and sends it to a server on a worker
 * thread, then goes to a match screen or shows a message dialog. onCreate picks the action (add,
 * copy or update) and, for copy and update, parses the prior request from the Content_Key JSON;
 * the first onResume then fills the views from that request or from the tutoring defaults and
 * loads a location. Picker dialogs return their values through onPrimaryAction, keyed by the id of
 * the view that opened them. submit builds a SvcReqExt from the views, validates it, shows a
 * progress bar and starts SubmitTask, which wraps the JSON with the server public key, posts it,
 * unpacks the reply with the session private key and calls onNotifUpdateWithHandler. A
 * ProgressHandler created on the calling thread hides the progress bar again. Instance state keeps
 * the action, prior content, chosen location and two spinner positions so a recreated fragment
 * skips the first-time fill.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valdetec.lib.model.RsrcReqDflt;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;
import com.valdetec.lib.model.SvcReq;
import com.valdetec.lib.model.SvcReqExt;
import com.valdetec.lib.model.UserLoc;
import com.valdetec.lib.mapper.UserLocMapper;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.AppConfig.Limits;
import com.valdetec.lib.util.AppConfig;
import com.valdetec.lib.util.Codes.ActionType;
import com.valdetec.lib.util.Codes.DateFormatPattern;
import com.valdetec.lib.util.Codes.DateTimeFormat;
import com.valdetec.lib.util.Codes.EducationLevel;
import com.valdetec.lib.util.Codes.Gender;
import com.valdetec.lib.util.Codes.Recurrence;
import com.valdetec.lib.util.Codes.RequestStatus;
import com.valdetec.lib.util.Codes.ScreenId;
import com.valdetec.lib.util.Codes.ServiceCategory;
import com.valdetec.lib.util.Codes.SyncOperation;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.lib.util.SwiftProviderContract.UserLocView;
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
 * This fragment is used to build a request for a tutoring service. 
 */
public class TutoringRequestFragment extends Fragment implements BundleActionListener, NotifListenerWithHandler {

	
	/**
	 * Sends the service request to the server in the background.
	 */
	private class SubmitTask implements Runnable {

		
		/**
		 * CryptoHelper and ServiceHttpClient singletons. run uses the first to build the outgoing
		 * message with the server public key and to unpack the reply with the session private key,
		 * and the second to post the JSON.
		 */
		private CryptoHelper msgBuilder = CryptoHelper.getInstance();
		private ServiceHttpClient securityHelper = ServiceHttpClient.getInstance();
		/**
		 * Statuses passed to the listener: successStatus when the reply carries VALID, failStatus
		 * otherwise. onNotifUpdateWithHandler compares against RequestStatus.SUCCESS, so success
		 * here must stay SUCCESS for navigation to happen.
		 */
		private RequestStatus successStatus = RequestStatus.SUCCESS;
		private RequestStatus failStatus = RequestStatus.FAIL;
		private RequestStatus validStatus = RequestStatus.VALID;
		/**
		 * Numeric code of ACTIVE, passed as the last argument of every buildRequest call below.
		 */
		private int activeStatus = RequestStatus.ACTIVE.getCode();
		/**
		 * Request and action are captured when submit starts, so later edits to the form do not
		 * change what this task sends.
		 */
		private SvcReqExt svcReqExt;
		private ActionType actType;
		/**
		 * Receives the outcome; submit passes the fragment itself, so onNotifUpdateWithHandler
		 * runs on the worker thread that executes run.
		 */
		private NotifListenerWithHandler listener;
		/**
		 * ProgressHandler that every finished path must message so the progress bar is hidden and
		 * the button re-enabled. The listener sends it on the paths that reach it, and run sends
		 * it on the others.
		 */
		private Handler handler;

		
		/**
		 * Only stores references; nothing is sent until submit starts run on a new Thread.
		 */
		SubmitTask(
			SvcReqExt svcReqExt,
			ActionType actType,
			NotifListenerWithHandler listener, 
			Handler handler) {
			// initialize object
			this.svcReqExt = svcReqExt;
			this.actType = actType;
			this.listener = listener;
			this.handler = handler;
		}

		
		/**
		 * Each branch builds a message from the request JSON, posts it, parses the reply as
		 * SecMsgResp and reports to the listener. On VALID the content is the unpacked reply text;
		 * otherwise it is the failure string. For example, an UPD whose reply maps to VALID calls
		 * the listener with SVC_REQ_UPD, the unpacked JSON and SUCCESS, while any other status
		 * gives SVC_REQ_UPD, the fail text and FAIL.
		 */
		@Override
		public void run() {
			
			// initialize variables
			SecMsgReq msgReq;
			// Starts null so the check after the switch can tell that no reply was parsed,
			// including the default branch where nothing is sent.
			SecMsgResp msgResp = null;
			String msgRespJson;
			String decryptedMsg;

			// A null parsed response, and any RuntimeException caught below, ends the task without
			// calling the listener, so the handler is messaged directly.
			try {
				// determine save method
				switch (actType) {
					// New requests; buildRequest gets 0 as its first argument for every action.
					case ADD:
						// create the request transfer object
						msgReq = 
							msgBuilder.buildRequest(
								0,
								session.getServerPublicKey(), 
								gson.toJson(this.svcReqExt), 
								activeStatus);
						
						// send the save request
						msgRespJson = 
							securityHelper.postJson(
								Endpoints.SVC_REQ_ADD,
								gson.toJson(msgReq));

						// convert to response object
						msgResp = gson.fromJson(
								msgRespJson,
								SecMsgResp.class);
						
						// error checking
						if (msgResp != null) {
							// fromCode maps the raw status of the reply; only VALID counts as
							// success, and every other code goes to the fail branch.
							if (RequestStatus.fromCode(msgResp.getStatus()) == this.validStatus) {
								// decrypt message
								decryptedMsg = 
									msgBuilder.decryptResponse(
										session.getPrivateKey(),
										msgResp);
								listener.onNotifUpdateWithHandler(
									this.handler,
									SyncOperation.SVC_REQ_ADD, 
									"SvcReq",
									decryptedMsg, 
									successStatus,
									activity.getString(R.string.msgServiceReqAddSuccess));
							} else {
								// On a non-VALID reply the content argument is the fail message
								// rather than server data. The listener parses content only when
								// the status is SUCCESS.
								listener.onNotifUpdateWithHandler(
									this.handler,
									SyncOperation.SVC_REQ_ADD, 
									"SvcReq",
									activity.getString(R.string.msgServiceReqAddFail),
									failStatus, 
									activity.getString(R.string.msgServiceReqAddFail));
							}
						}
						
						break;
					// COPY is sent just like ADD, to the same add endpoint with the same sync
					// operation, since buildRequest leaves a copy with svcReqId -1.
					case COPY:
						// create the request transfer object
						msgReq = 
							msgBuilder.buildRequest(
								0,
								session.getServerPublicKey(), 
								gson.toJson(this.svcReqExt), 
								activeStatus);
						
						// send the save request
						msgRespJson = 
							securityHelper.postJson(
								Endpoints.SVC_REQ_ADD,
								gson.toJson(msgReq));

						// convert to response object
						msgResp = gson.fromJson(
								msgRespJson,
								SecMsgResp.class);
						
						// error checking
						if (msgResp != null) {
							if (RequestStatus.fromCode(msgResp.getStatus()) == this.validStatus) {
								// decrypt message
								decryptedMsg = 
									msgBuilder.decryptResponse(
										session.getPrivateKey(),
										msgResp);
								listener.onNotifUpdateWithHandler(
									this.handler,
									SyncOperation.SVC_REQ_ADD, 
									"SvcReq",
									decryptedMsg, 
									successStatus,
									activity.getString(R.string.msgServiceReqAddSuccess));
							} else {
								listener.onNotifUpdateWithHandler(
									this.handler,
									SyncOperation.SVC_REQ_ADD, 
									"SvcReq",
									activity.getString(R.string.msgServiceReqAddFail),
									failStatus, 
									activity.getString(R.string.msgServiceReqAddFail));
							}
						}
						
						break;
					// UPD differs from ADD only in the endpoint and the SyncOperation. The request
					// to update is identified by the svcReqId that buildRequest copied from the
					// original Content_Key JSON.
					case UPD:
						// create the request transfer object
						msgReq = 
							msgBuilder.buildRequest(
								0,
								session.getServerPublicKey(), 
								gson.toJson(this.svcReqExt), 
								activeStatus);
						
						// send the update request
						msgRespJson = 
							securityHelper.postJson(
								Endpoints.SVC_REQ_UPD,
								gson.toJson(msgReq));

						// convert to response object
						msgResp = gson.fromJson(
								msgRespJson,
								SecMsgResp.class);
						
						// error checking
						if (msgResp != null) {
							if (RequestStatus.fromCode(msgResp.getStatus()) == this.validStatus) {
								// decrypt message
								decryptedMsg = 
									msgBuilder.decryptResponse(
										session.getPrivateKey(),
										msgResp);
								listener.onNotifUpdateWithHandler(
									this.handler,
									SyncOperation.SVC_REQ_UPD, 
									"SvcReq",
									decryptedMsg, 
									successStatus,
									activity.getString(R.string.msgServiceReqAddSuccess));
							} else {
								listener.onNotifUpdateWithHandler(
									this.handler,
									SyncOperation.SVC_REQ_UPD, 
									"SvcReq",
									activity.getString(R.string.msgServiceReqAddFail),
									failStatus, 
									activity.getString(R.string.msgServiceReqAddFail));
							}
						}
						
						break;
					// Any other action sends nothing and leaves msgResp null, so it still triggers
					// the handler message below.
					default:
						break;
				}
				// Covers a reply body that Gson parses to null. Without this the listener is never
				// called, so the progress bar would stay visible and the button disabled.
				if (msgResp == null) Message.obtain(this.handler, null).sendToTarget();
			} catch (RuntimeException rux) {
				// Runtime failures here are logged and the listener is not notified, so the
				// handler is messaged directly.
				Log.i("SwiftApp", logTag + ".run()--->RNX<" + rux.getMessage() + ">");
				// Also reached when the exception comes from inside the listener after it already
				// messaged the handler. A second message only repeats hiding the bar and enabling
				// the button.
				Message.obtain(this.handler, null).sendToTarget();
			}
		}
	}
	
	
	/**
	 * Hides the progress bar and re-enables the search button when a message arrives.
	 */
	private static class ProgressHandler extends Handler {

		
		private FrameLayout button; 
		private ProgressBar progressBar;
		
		
		/**
		 * Created in submit on the thread handling the touch. With the no-argument Handler
		 * constructor it is bound to that thread's Looper, so handleMessage runs there and not on
		 * the worker.
		 */
		ProgressHandler(FrameLayout button, ProgressBar progressBar) {
			this.button = button;
			this.progressBar = progressBar;
		}

		
		/**
		 * Message contents are ignored. SubmitTask and onNotifUpdateWithHandler both send an empty
		 * message built with Message.obtain(handler, null).
		 */
		@Override
		public void handleMessage(Message msg) {		
			this.progressBar.setVisibility(View.GONE);
			this.button.setEnabled(true);
		}
	}
	

	/**
	 * Static and reassigned by every constructor call, so all instances share the simple class
	 * name. It tags log lines and is the source value placed in each dialog bundle.
	 */
	private static String logTag;
	
	/**
	 * Shared singletons: session supplies user id, display name, keys and the billing location.
	 * gson serializes everything exchanged with dialogs, saved state and the server.
	 */
	private static UserService session = UserService.getInstance();
	private static Gson gson = SaUtil.createGson();
	private static ServiceResources iconProvider = ServiceResources.getInstance();
	/**
	 * Fixed to TUTORING. It picks the defaults below, the action bar icon and title, the label
	 * prefix of the reference id and the resource type written into each request.
	 */
	private static final ServiceCategory rsrcType = ServiceCategory.TUTORING;	
	/**
	 * Computed once from rsrcType. populateFromDefaults and the COPY branch of populateFromRequest
	 * read the date offset, time, duration, age range and flags from it.
	 */
	private static final RsrcReqDflt defaults = ServiceCategory.getReqDefaults(rsrcType);
	
	/**
	 * Set in onAttach. Many methods use it for strings, drawables, the fragment manager and the
	 * content resolver, so they need the fragment to be attached.
	 */
	private Activity activity;
	private ActionBar actionBar;
	/**
	 * The host activity cast to UiCallback in onAttach, used for the navigation calls out of this
	 * screen.
	 */
	private UiCallback navigator;
	/**
	 * Pressed-state drawable for the action bar title; onCreateView gives the search button a
	 * different drawable.
	 */
	private Drawable buttonDrawable;

	private View rootView;

	//---------------------------- UI Views -------------------------------------------------------
	private Spinner cat1Spinner;
	private Spinner cat2Spinner;
	private Spinner cat2MusicSpinner;

	private EditText ageRangeEt;
	private EditText dateEt;
	private EditText timeEt;
	private EditText durationEt;
	private EditText locationEt; 
	private TextView addressTv;
	private EditText descEt;

	private Spinner genderSpinner;
	private Spinner edLevelSpinner;

	private CheckBox certifiedCb;
	private CheckBox kidsFriendlyCb;
	private CheckBox petsFriendlyCb;

	private CheckBox sundayCb;
	private CheckBox mondayCb;
	private CheckBox tuesdayCb;
	private CheckBox wednesdayCb;
	private CheckBox thursdayCb;
	private CheckBox fridayCb;
	private CheckBox saturdayCb;
	
	private FrameLayout searchButton;
	private ProgressBar searchProgress;
	private ScrollView scrollView;
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

	/**
	 * Arguments given to newInstance. After recreation onCreate replaces them with a bundle
	 * holding only Content_Key, so nothing else should be read from them after a restore.
	 */
	private Bundle args;
	private ActionType actType;
	/**
	 * Prior request parsed from Content_Key in onCreate for UPD and COPY only; it is null for
	 * other actions.
	 */
	private SvcReq svcReq;
	/**
	 * Location that buildRequest copies into the request. It is set by loadLocation,
	 * loadDefaultLocation, the location picker result or saved state, and refreshLocationView and
	 * buildRequest need it non-null.
	 */
	private UserLoc userLoc;

	/**
	 * Last cat1 position reported by the spinner listener; onResume reapplies it so the matching
	 * cat2 spinner is visible.
	 */
	private int catSelection;
	
	private LocationQueries geoHelper;
	
	/**
	 * False only on a fresh creation. onResume fills the form once and then sets it, and a restore
	 * sets it in onCreate, so the form is not refilled from the request or the defaults.
	 */
	private boolean restored = false;
	/**
	 * Spinner positions applied in onCreateView: these starting values on a fresh form, or the
	 * positions read back in onCreate after a restore.
	 */
	private int savedGender = 3;
	private int savedEdLevel = 5;

	
	/**
	 * The framework recreates fragments through a public no-argument constructor; newInstance is
	 * the entry point that also stores the arguments.
	 */
	public TutoringRequestFragment() {
		// initialize members
		logTag = this.getClass().getSimpleName();
	}
	
	
	/**
	 * Validates the request and returns an error text, or an empty string when it is valid.
	 */
	private String validateRequest(SvcReq svcReq) {
		// initialize variables
		String error = "";
		int current;
		TimeZone tz;

		// validate request date/time
		tz = TimeZone.getTimeZone(this.geoHelper.getAddressByZip(svcReq.getZip()));
		// compareWithOffset checks the request time in that zone against now shifted by
		// Limits.sessionTimeoutMs; a negative result means the time is too soon.
		current = this.geoHelper.compareWithOffset(svcReq.getReqDt(), tz, Limits.sessionTimeoutMs);
		if (current < 0) {
			error = "Request date/time must be at least 30 minutes from current time at selected location";
		}
		
		// check the description	
		if (svcReq.getDesc().equals("")) {
			// Errors are joined with ", ". A too-soon time with an empty description yields the
			// time message followed by ", missing description".
			if (error.equals("")) {
				error = "Missing description";
			} else {
				error = error + ", missing description";
			}
		}

		// submit sends only when this comes back as "".
		return error;
	}
	

	/**
	 * Joins the two address lines with ", " when the second one is non-empty. For lines "A" and
	 * "B" the result is "A, B"; with a null or empty second line it is just "A".
	 */
	private String formatAddress(UserLoc userLoc) {
		// initialize variables
		String address1 = userLoc.getAddr1();
		String address2 = userLoc.getAddr2();
		
		if (address2 != null && address2.isEmpty() == false) {
			address1 += (", " + address2);
		}
		
		return address1;
	}
	
	
	/**
	 * Builds the reference id from the service label and parts of the date and time texts.
	 */
	private String buildRefId(String dateKey, String timeKey) {
		// Takes fixed character ranges, so the date text must be at least 17 characters and the
		// time text at least 8, or substring throws. For a date text d and time text t the result
		// is label_d[0,3)_d[5,8)d[9,11)_t[0,5)t[6,8)d[15,17). buildRequest then appends one more
		// character.
		return ServiceCategory.getLabel(rsrcType) + "_" + 
			dateKey.substring(0, 3) + "_" +
			dateKey.substring(5, 8) + dateKey.substring(9, 11) + "_" +
			timeKey.substring(0, 5) + timeKey.substring(6, 8) + dateKey.substring(15, 17); 
	}
	

	/**
	 * Shows the music sub-category spinner for category 3, the general one otherwise.
	 */
	private void showCatSpinners(int cat1) {	
		// Position 3 is the only cat1 choice with its own sub-category list. buildRequest applies
		// the same test to decide which cat2 spinner to read.
		if (cat1 == 3) {
			cat2Spinner.setVisibility(View.GONE);
			cat2MusicSpinner.setVisibility(View.VISIBLE);
		} else {
			cat2MusicSpinner.setVisibility(View.GONE);
			cat2Spinner.setVisibility(View.VISIBLE);
		}	
	}
	
	
	/**
	 * Loads the location with the given id, or the billing location for -1.
	 */
	private void loadLocation(long id) {
		// check for default
		if (id == -1) {
			// -1 selects the session billing location instead of a database row.
			this.userLoc = session.getBillingLocation();
		} else {
			// load location by id
			String[] args = {Long.toString(id)};
			// Selects a single row by id. readUserLocList(...).get(0) assumes the id exists, since
			// an empty result throws.
			String where = "UserLocId = ?";
			Cursor cursor = activity.getContentResolver().query(
				UserLocView.uri,
				UserLocView.projection, 
				where,
				args, 
				null);
	
			// check the cursor
			if (cursor != null) {
				// If the cursor is null, userLoc keeps its previous value and refreshLocationView
				// shows that.
				this.userLoc = new UserLocMapper().readUserLocList(cursor).get(0);
				cursor.close();
			}
		}

		// refresh location views
		this.refreshLocationView();
	}

	
	/**
	 * Receives results from the picker dialogs: Target_Key is the id of the view that opened the
	 * dialog, and Result_Key is the value. Date, time, duration and age texts are shown as
	 * returned, while the location result is UserLoc JSON that replaces userLoc.
	 */
	@Override
	public void onPrimaryAction(Bundle args) {
		// get the component identifier
		switch (args.getInt("Target_Key")) {
			case R.id.svcReqTutoringFragDtEt:
				this.dateEt.setText(args.getString("Result_Key"));
				break;
			case R.id.svcReqTutoringFragTmEt:
				this.timeEt.setText(args.getString("Result_Key"));
				break;
			// The location is stored, not just displayed, because buildRequest reads the address
			// fields from userLoc.
			case R.id.svcReqTutoringFragLocEt:
				this.userLoc = gson.fromJson(args.getString("Result_Key"), UserLoc.class);
				this.refreshLocationView();
				break;
			case R.id.svcReqTutoringFragDurationEt:
				this.durationEt.setText(args.getString("Result_Key"));
				break;
			case R.id.svcReqTutoringFragMinAgeEt:
				this.ageRangeEt.setText(args.getString("Result_Key"));
				break;
			default:
				break;
		}
	}


   	/**
   	 * Creates a new fragment with the given arguments.
   	 */
	public static TutoringRequestFragment newInstance(Bundle args) {
		//initialize object
		TutoringRequestFragment fragment = new TutoringRequestFragment();
		
		// set the fragment arguments
		fragment.args = args;
		
		// The bundle is kept in a field, not set with setArguments. onCreate reads ActType_Key
		// from it on a fresh start, so args must not be null.
		return fragment;
	}
	
	
	/**
	 * Shows the date picker, limited to the next two weeks.
	 */
	private void showDatePicker() {
		// initialize variables
		Calendar current;
		// This local bundle shadows the args field and only carries the dialog's settings.
		Bundle args;

		// build date inputRange 
		args = BundleBuilder.buildDateBundle(
			this.getString(R.string.titleRequestDate),
			this.dateEt.getText().toString(),
			DateTimeFormat.E_MMM_DD_YYYY,
			logTag, 
			this.dateEt.getId());
        // Min_Key and Max_Key share this one reading, so the window is exactly 14 × 86400000 =
        // 1209600000 ms wide, starting now.
        current = Calendar.getInstance();
		args.putLong("Min_Key", current.getTimeInMillis());
		// two weeks in milliseconds
		args.putLong("Max_Key", current.getTimeInMillis() + 1209600000L);
        DatePickerDialogFragment.newInstance(args).show(this.activity.getFragmentManager(), "Cfm");
	}
	
	
	/**
	 * Uses the same bundle builder as the date picker, with the time format; the result comes back
	 * through onPrimaryAction under the time field id.
	 */
	private void showTimePicker() {
		// initialize variables
		Bundle args;

		// build time dialog
		args = BundleBuilder.buildDateBundle(
			this.getString(R.string.titleRequestTime),
			this.timeEt.getText().toString(),
			DateTimeFormat.TM_FMT,
			logTag, 
			this.timeEt.getId());
        TimePickerDialog.newInstance(args).show(this.activity.getFragmentManager(), "Cfm");
	}
	
	
	/**
	 * Age picker bounded to 13 through 70 and seeded with the current range text. Its result
	 * replaces ageRangeEt's text, which buildRequest later parses.
	 */
	private void showAgeDialog() {
		AgeRangePickerDialog.newInstance(
			BundleBuilder.buildTextInputBundle(
				this.getString(R.string.titleAgeRequirement),
				13,
				70,
				this.ageRangeEt.getText().toString(),
				logTag,
				this.ageRangeEt.getId()))
			.show(activity.getFragmentManager(), "Cfm");
	}


	/**
	 * Shows the location list dialog unless it is already showing.
	 */
	private void showLocationPicker() {
		// initialize variables
    	Bundle args;
    	
		// The tag lookup keeps repeated taps from stacking several location dialogs; the same
		// simple class name is used as the tag when showing it.
		if (this.activity.getFragmentManager().findFragmentByTag(UserLocListDialog.class.getSimpleName()) == null) {
			// build the filter view arguments
			args = new Bundle();
	    	args.putString("Title_Key", this.getString(R.string.titleAvailLocations));
	    	args.putString("ActSrc_Key", logTag);
	    	args.putInt("Target_Key", this.locationEt.getId());

	    	// show the filter view
	    	UserLocListDialog.newInstance(args).show(this.activity.getFragmentManager(), UserLocListDialog.class.getSimpleName());
		}
	}
	
	
	/**
	 * Shows the (shortened) location name and its address.
	 */
	private void refreshLocationView() {
		// initialize variables
		String name = this.userLoc.getLoc();
		
		// A name longer than Limits.pageSize keeps its first Limits.pageSize characters plus
		// "..."; shorter names are shown whole. userLoc must be non-null here.
		if (name.length() > Limits.pageSize) {
			name = name.substring(0, Limits.pageSize) + "...";
		}
		
		// The address line fills the valLoc1Loc2 format string with the street line from
		// formatAddress and the city line from formatCityLine.
		this.locationEt.setText(name);
		this.addressTv.setText(
			String.format(
				this.activity.getString(R.string.valLoc1Loc2), 
				this.formatAddress(this.userLoc),
				this.formatCityLine(this.userLoc)));
	}	
	
	
	/**
	 * Uses the billing location unless the database holds a default active location.
	 */
	private void loadDefaultLocation() {
		// initialize variables
		Cursor cursor;
		
		// check for the default billing
		this.userLoc = session.getBillingLocation();
		
		// look up the default location in the database
		String[] args = {Integer.toString(RequestStatus.ACTIVE.getCode())};
		// Only ACTIVE locations are queried. The ordering puts rows with the highest IsDflt first
		// and then the newest modification date, so row 0 is the best default candidate.
		String where = "Status = ?";
		String orderBy = "IsDflt DESC,Status DESC, dateTime(ModDt) DESC";
		cursor = activity.getContentResolver().query(
			UserLocView.uri, 
			UserLocView.projection, 
			where, 
			args, 
			orderBy);

		// A null cursor, no rows, or a first row whose IsDflt is not above 0 all leave the billing
		// location chosen above.
		if (cursor != null) {
			// get default from database
			if (cursor.getCount() > 0) {
				List<UserLoc> userLocList = new UserLocMapper().readUserLocList(cursor);
				// Only the first row is examined; with IsDflt DESC ordering, if it is not above 0
				// no later row is either.
				if (userLocList.get(0).getIsDflt() > 0) {
					this.userLoc = userLocList.get(0);
				}
			}
			cursor.close();
		}

		this.refreshLocationView();
	}
	
	
	/**
	 * The current duration text must parse as a double, or parseDouble throws. The picker is
	 * bounded to 1 through 24, and its result comes back through onPrimaryAction.
	 */
	private void showDurationDialog() {
		DurationPickerDialog.newInstance(
			BundleBuilder.buildNumberInputBundle(
				this.getString(R.string.titleNumberofHours), 
				1, 
				24, 
				Double.parseDouble(this.durationEt.getText().toString()),
				logTag, 
				this.durationEt.getId()))
			.show(this.activity.getFragmentManager(), "Cfm");
	}


	/**
	 * Fills the views from the request being updated or copied.
	 */
	private void populateFromRequest() {
		
		// initialize views
		this.cat1Spinner.setSelection(svcReq.getCat1());
		// Mirrors showCatSpinners for position 3, but also selects the stored cat2 in whichever
		// spinner is shown.
		if (svcReq.getCat1() == 3) {
			this.cat2MusicSpinner.setSelection(svcReq.getCat2());
			cat2Spinner.setVisibility(View.GONE);
			cat2MusicSpinner.setVisibility(View.VISIBLE);
		} else {
			this.cat2Spinner.setSelection(svcReq.getCat2());
			cat2MusicSpinner.setVisibility(View.GONE);
			cat2Spinner.setVisibility(View.VISIBLE);
		}

		// An update keeps the stored date and time, formatted in the location's zone, only while
		// now is earlier than the request time minus Limits.sessionTimeoutMs. Otherwise the fields
		// restart from the current time passed through SaUtil.roundToQuarterHour.
		if (this.actType == ActionType.UPD) {
			Date date = this.svcReq.getReqDt();
			Date current = new Date();
			if (current.getTime() < date.getTime() - Limits.sessionTimeoutMs) {
				TimeZone tz = TimeZone.getTimeZone(this.geoHelper.getAddressByZip(this.svcReq.getZip()));
				this.dateEt.setText(SaUtil.formatDateTimeInZone(date, DateFormatPattern.E_MMM_DD_YYYY, tz));
				this.timeEt.setText(SaUtil.formatDateTimeInZone(date, DateFormatPattern.TM_FMT, tz));
			} else {
				Calendar calendar = SaUtil.roundToQuarterHour(current);
				this.dateEt.setText(SaUtil.formatDateTime(calendar.getTime(), DateFormatPattern.E_MMM_DD_YYYY));
				this.timeEt.setText(SaUtil.formatDate(calendar.getTime(), DateTimeFormat.TM_FMT));
			}
		} else if (this.actType == ActionType.COPY) {
			// A copy never reuses the old date. Like a new request, it gets today plus the default
			// day offset and the default available time.
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DATE, defaults.getDtOffset());
			this.dateEt.setText(SaUtil.formatDateTime(calendar.getTime(), DateFormatPattern.E_MMM_DD_YYYY));
			this.timeEt.setText(defaults.getAvailTm());
		}
		// Duration is shown with AppConfig.oneDecimalFormat and later read back with parseDouble
		// in buildRequest and showDurationDialog.
		this.durationEt.setText(AppConfig.oneDecimalFormat.format(svcReq.getDur()));
		// buildRequest splits this text at " - ", so the valRange resource has to produce that
		// separator between the two numbers.
		this.ageRangeEt.setText(
			String.format(
				this.activity.getString(R.string.valRange),
				this.svcReq.getMinAge(), 
				this.svcReq.getMaxAge()));
		// The stored gender and education codes are used directly as spinner positions.
		this.genderSpinner.setSelection(svcReq.getSex());
		this.edLevelSpinner.setSelection(svcReq.getEdLvl());
		this.certifiedCb.setChecked(svcReq.getCert() == 1);
		this.kidsFriendlyCb.setChecked(svcReq.getKidsOk() == 1);
		this.petsFriendlyCb.setChecked(svcReq.getPetsOk() == 1);

		this.descEt.setText(svcReq.getDesc());
		
		// recurrence attributes
		if (svcReq.getRptType() == Recurrence.DAILY.getCode()) {		
			// get the bit stream
			String bits = svcReq.getRptDow();
			
			// set the checked states
			this.sundayCb.setChecked(bits.charAt(0) == '1');
			// Index 0 is Sunday and index 6 Saturday, the order buildRequest writes. rptDow must
			// hold at least seven characters, and only '1' checks a box.
			this.mondayCb.setChecked(bits.charAt(1) == '1');
			this.tuesdayCb.setChecked(bits.charAt(2) == '1');
			this.wednesdayCb.setChecked(bits.charAt(3) == '1');
			this.thursdayCb.setChecked(bits.charAt(4) == '1');
			this.fridayCb.setChecked(bits.charAt(5) == '1');
			this.saturdayCb.setChecked(bits.charAt(6) == '1');
		}
	}

	
	
	/**
	 * Fills the views from the request defaults of the service type.
	 */
	private void populateFromDefaults() {
		// set the calendar for initial default date
		Calendar calendar = Calendar.getInstance();
		// The default date is today shifted by defaults.getDtOffset() days; with an offset of 1, a
		// form opened on a Monday shows Tuesday.
		calendar.add(Calendar.DATE, defaults.getDtOffset());

		this.dateEt.setText(SaUtil.formatDateTime(calendar.getTime(), DateFormatPattern.E_MMM_DD_YYYY));
		this.timeEt.setText(defaults.getAvailTm());
		this.durationEt.setText(AppConfig.oneDecimalFormat.format(defaults.getDur()));
		this.ageRangeEt.setText(
			String.format(
				this.activity.getString(R.string.valRange),
				defaults.getMinAge(),
				defaults.getMaxAge()));
		// Categories, gender, education level, description and recurrence are not touched here, so
		// they keep what onCreateView set.
		this.certifiedCb.setChecked(defaults.getCert() == 1);
		this.kidsFriendlyCb.setChecked(defaults.getKidsOk() == 1);
		this.petsFriendlyCb.setChecked(defaults.getPetsOk() == 1);
	}


	/**
	 * Builds the service request from the views.
	 */
	private SvcReqExt buildRequest() {
		// initialize variables
		Date now = new Date();
		// This local shadows the field holding the original request. The only value taken from the
		// original is its id, and only for an update.
		SvcReq svcReq = new SvcReq();
		String range;
		Date date;
		String refId;
		
		// -1 marks a new request. It stays for ADD and COPY and is replaced below for UPD.
		svcReq.setSvcReqId(-1);
		svcReq.setReqUserId(session.getUserId());
		svcReq.setRsrcType(rsrcType.getCode());
		
		// The selected item id goes from long to double to int; for id 3 this gives 3.
		int cat1 = ((Double) (double) cat1Spinner.getSelectedItemId()).intValue();
		int cat2 = ((Double) (double) cat2Spinner.getSelectedItemId()).intValue();
		// The music sub-category replaces the general one when cat1 is 3, matching the spinner
		// that showCatSpinners made visible.
		if (cat1 == 3) {
			cat2 = ((Double) (double) this.cat2MusicSpinner.getSelectedItemId()).intValue();
		}
		
		svcReq.setCat1(cat1);
		svcReq.setCat2(cat2);
		
		String dt = this.dateEt.getText().toString();
		String tm =	this.timeEt.getText().toString(); 
		// Joined with a single space and parsed with E_MMM_DD_YYYY_TM in the location's zone, so
		// the same wall-clock text gives different instants for locations in different zones.
		String dtTime = dt + " " + tm;
		TimeZone tz = TimeZone.getTimeZone(this.geoHelper.getAddressByZip(this.userLoc.getZip()));
		date = SaUtil.parseDateTimeInZone(dtTime, DateFormatPattern.E_MMM_DD_YYYY_TM, tz);
		svcReq.setReqDt(date);
		// Reference id from buildRefId plus the first character of the display name, which must
		// therefore be non-empty.
		refId = this.buildRefId(dt, tm) + session.getDisplayName().substring(0, 1);
		svcReq.setRefId(refId);
		// DurType is always 0; the duration is the parsed text of durationEt.
		svcReq.setDur(Double.parseDouble(this.durationEt.getText().toString()));
		svcReq.setDurType(0);
		
		
		svcReq.setLocId(this.userLoc.getLocId());
		svcReq.setAddr1(this.userLoc.getAddr1());
		svcReq.setAddr2(this.userLoc.getAddr2());
		svcReq.setCity(this.userLoc.getCity());
		svcReq.setState(this.userLoc.getState());
		svcReq.setZip(this.userLoc.getZip());
		
		range = this.ageRangeEt.getText().toString();
		// Parses the "min - max" text. For "13 - 70", indexOf(" - ") is 2, so min is "13" and max
		// starts at 2 + 3 = 5, giving "70". Text without " - " makes substring throw.
		svcReq.setMinAge((Integer.parseInt(range.substring(0, range.indexOf(" - ")))));
		svcReq.setMaxAge((Integer.parseInt(range.substring(range.indexOf(" - ") + 3))));
		svcReq.setSex((int) this.genderSpinner.getSelectedItemId());
		svcReq.setEdLvl((int) this.edLevelSpinner.getSelectedItemId());
		svcReq.setCert(this.certifiedCb.isChecked() ? 1 : 0);
		svcReq.setKidsOk(this.kidsFriendlyCb.isChecked() ? 1 : 0);
		svcReq.setPetsOk(this.petsFriendlyCb.isChecked() ? 1 : 0);
		
		svcReq.setDesc(this.descEt.getText().toString());
		svcReq.setStatus(RequestStatus.ACTIVE.getCode());
		svcReq.setCrtDt(now);

		// build the recurrence attributes
		String bits;
		// One character per weekday, Sunday first, '1' when checked; with Monday and Wednesday
		// checked the string is "0101000".
		bits = (this.sundayCb.isChecked() ? "1" : "0") +
			(this.mondayCb.isChecked() ? "1" : "0") +
			(this.tuesdayCb.isChecked() ? "1" : "0") +
			(this.wednesdayCb.isChecked() ? "1" : "0") +
			(this.thursdayCb.isChecked() ? "1" : "0") +
			(this.fridayCb.isChecked() ? "1" : "0") +
			(this.saturdayCb.isChecked() ? "1" : "0");
		svcReq.setRptDow(bits);
		// All seven zeros mean recurrence type 0, and any checked day gives type 1.
		// populateFromRequest reads the days back only when the type equals Recurrence.DAILY's
		// code.
		svcReq.setRptType(bits.equals("0000000") ? 0 : 1);
		svcReq.setPSvcReqId(-1);
		
		// For an update the id is read from the original Content_Key JSON in args, which onCreate
		// keeps across restores.
		if (this.actType == ActionType.UPD) {
			svcReq.setSvcReqId((gson.fromJson(this.args.getString("Content_Key"), SvcReq.class)).getSvcReqId());
		}
		
		// Sent with an empty match list. onNotifUpdateWithHandler reads the matches from the
		// SvcReqExt in the reply.
		return new SvcReqExt(svcReq, new ArrayList<>());
	}
	
	
	/**
	 * Validates the request and sends it in the background, or shows the validation errors.
	 */
	private void submit() {
		// initialize variables
		SvcReqExt svcReqExt;
		String error;
		
		// build and validate the request
		svcReqExt = this.buildRequest();
		// buildRequest runs before validation and can itself throw on a malformed date, duration
		// or age text; those cases never reach validateRequest.
		error = this.validateRequest(svcReqExt.getSvcReq());
		if (error.equals("")) {
			// hide the keyboard
			InputMethodManager imm = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Uses the root view's window token to hide the keyboard before the progress bar
			// appears.
			imm.hideSoftInputFromWindow(this.rootView.getWindowToken(), 0);
		
			// start progress
			this.searchProgress.setVisibility(View.VISIBLE);
			// The button stays disabled until ProgressHandler receives its message, which blocks a
			// second submission while one is in flight.
			this.searchButton.setEnabled(false);
			
			// save the request
			new Thread(
				new SubmitTask(
					svcReqExt, 
					this.actType, 
					this,
					new ProgressHandler(this.searchButton, this.searchProgress))).start();
		} else {
			// FailAlertDialog : error
			FailAlertDialog.newInstance(getString(R.string.titleFailedValidation), error).show(activity.getFragmentManager(), FailAlertDialog.class.getSimpleName());
		}
	}


	/**
	 * Called from SubmitTask.run on its thread. It first messages the handler so progress ends on
	 * every outcome, and a non-SUCCESS status shows the message in a dialog. On success the
	 * content is the unpacked reply JSON, read as SvcReqExt. A non-empty match list navigates to
	 * the match screen with the request id, reference id, date field, resource type, zip, action
	 * code and raw content; an empty list shows a dialog instead.
	 */
	@Override
	public void onNotifUpdateWithHandler(
		Handler handler,
		SyncOperation action, 
		String itemType,
		String content, 
		RequestStatus status, 
		String message) {
		// terminate progress bar
		Message.obtain(handler, null).sendToTarget();
		if (status != RequestStatus.SUCCESS) {
			MessageDialog.newInstance(ActionType.ADD, message).show(activity.getFragmentManager(), MessageDialog.class.getSimpleName());
			return;
		}
		
		// Parse failures or a null match list raise RuntimeExceptions that are only logged here;
		// progress was already ended above.
		try {
			// navigate to match page
			SvcReqExt svcReqExt = gson.fromJson(content, SvcReqExt.class);
			SvcReq svcReq = svcReqExt.getSvcReq();
			List<?> rsExtList = svcReqExt.getSvcMatchRsExts();
			
			// check success
			if (rsExtList.size() > 0) {
				// build the necessary arguments
				Bundle bundle = new Bundle();
				bundle.putLong("SvcReqId_Key", svcReq.getSvcReqId());
				bundle.putString("RefId_Key", svcReq.getRefId());
				// ReqDt_Key is derived from the resource type and reference id by
				// SaUtil.formatDateField, not from the request's date value.
				bundle.putString("ReqDt_Key", SaUtil.formatDateField(svcReq.getRsrcType(), svcReq.getRefId(), 0));
				bundle.putInt("RsrcType_Key", svcReq.getRsrcType());
				bundle.putString("Zip_Key", svcReq.getZip());
				bundle.putInt("ActType_Key", this.actType.getCode());
				// The full reply JSON is passed on unchanged as Content_Key.
				bundle.putString("Content_Key", content);
				
				// navigate to the screen
				this.navigator.onNavigate(ScreenId.SVC_MATCH_RS_EXT, bundle);
			} else {
				// show the message
				MessageDialog.newInstance(
					ActionType.ADD, 
					"No Servicer available").show(this.getFragmentManager(), MessageDialog.class.getSimpleName());
			}
		} catch (RuntimeException rux) {
			Log.i("SwiftApp", logTag + ".run()--->RNX<" + rux.getMessage() + ">");
		}
	}


	/**
	 * A dialog result with Receipt_Key above 0 removes this fragment through the activity's
	 * fragment manager; zero, or a missing key read as 0, does nothing.
	 */
	@Override
	public void onSecondaryAction(Bundle args) {
		if (args.getInt("Receipt_Key") > 0) {
			// remove the calling fragment
			this.activity.getFragmentManager().beginTransaction().remove(this).commit();
		}
	}

	
	@Override
	public void onAttach(Context context) {
	    super.onAttach(context);

		// Setup happens only when the context is an Activity; otherwise none of these fields are
		// set.
		if (context instanceof Activity) {
	        this.activity = (Activity) context;
	        this.actionBar = this.activity.getActionBar();
	        this.geoHelper = new LocationQueries(this.activity);
	        this.buttonDrawable = this.activity.getDrawable(R.drawable.sa_border_std_btn_down);

	    	// The cast is checked here so a host without UiCallback fails at attach time, rethrown
	    	// with the activity's text, rather than at the first navigation.
	    	try {
	        	// the activity must implement UiCallback
	        	this.navigator = (UiCallback) this.activity;
	        } catch (ClassCastException ccx) {
				Log.i("SwiftApp", logTag + ".onAttach(Activity activity)--->CCX<" + ccx.getMessage() + ">");
	            throw new ClassCastException(this.activity.toString() + " missing implementation!");
	        }
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// let fragment to create itself
		super.onCreate(savedInstanceState);

		// check arguments
		if (savedInstanceState == null) {
			// On a fresh start the action comes from the newInstance bundle, which must contain
			// ActType_Key.
			this.actType = ActionType.fromCode(args.getInt("ActType_Key"));
		} else {
			// Marks the form as already filled so onResume does not reload it from the request or
			// the defaults.
			this.restored = true;
			this.args = new Bundle();
			this.args.putString("Content_Key", savedInstanceState.getString("Content_Key"));
			this.savedGender = savedInstanceState.getInt("Gender_Key");
			this.savedEdLevel = savedInstanceState.getInt("Ed_Key");

			// The saved location comes back from its JSON; when it reads back as null, onResume
			// skips the location refresh.
			this.actType = ActionType.fromCode(savedInstanceState.getInt("ActType_Key"));
			this.userLoc = gson.fromJson(savedInstanceState.getString("Loc_Key"), UserLoc.class);
		}

		// Only UPD and COPY have a prior request; on restore its JSON comes from saved state
		// through the rebuilt args.
		if (this.actType == ActionType.UPD || this.actType == ActionType.COPY) {
			this.svcReq = gson.fromJson(this.args.getString("Content_Key"), SvcReq.class);
		}
	}
	
	
	/**
	 * Replaces the action bar title with a custom view and clears the menu before inflating the
	 * shared menu, so no items from a previous screen remain.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// set up the action bar
		this.actionBar.setDisplayShowTitleEnabled(false);
		this.actionBar.setDisplayShowCustomEnabled(true);
		this.actionBar.setIcon(iconProvider.getIcon(rsrcType));
		
		// set up the custom view
		View customView = this.activity.getLayoutInflater().inflate(R.layout.action_bar, null);
		// The title shows the service category name; releasing a touch on it opens help and
		// support.
		TextView textView = (TextView) customView.findViewById(R.id.actionBarTitleTv);
		textView.setText(ServiceCategory.nameFromCode(rsrcType.getCode()));
		textView.setOnTouchListener(
			new PressStateListener(
				null,
				this.buttonDrawable,
				new PressStateListener.ReleaseCallback() {
					@Override
					public void onRelease() {
						// open help and support
						navigator.onNavigate(ScreenId.HELP_SUPPORT, new Bundle());
					}	
				}));
		
		// set the custom view
		this.actionBar.setCustomView(customView);

		//inflate the menu
		menu.clear();
		inflater.inflate(R.menu.sa_all_ab_mn, menu);
		MenuItem listItem = menu.findItem(R.id.abMnHomeItem);
		// The home item uses its action view's click listener rather than onOptionsItemSelected,
		// and returns to the main screen.
		listItem.getActionView().setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					navigator.onNavigate(ScreenId.SA_MAIN, new Bundle());
				}	
			});
		listItem.setVisible(true);
		
		super.onCreateOptionsMenu(menu, inflater);
	}


	/**
	 * Inflates the form, binds each view to a field, attaches adapters, and wires taps to the
	 * pickers and the search button. Values are not filled here; the first onResume does that once
	 * these fields exist.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// inflate the root view
		this.rootView = inflater.inflate(R.layout.svc_req_tutoring_frag, container, false);
		
		// This local drawable shadows the field and is used for the search button.
		Drawable buttonDrawable = this.activity.getDrawable(R.drawable.sa_border_std_btn_down_dr);
		
		// set up the category views
		ArrayAdapter<CharSequence> adapter;
		
		this.cat2Spinner = (Spinner) this.rootView.findViewById(R.id.svcReqTutoringFragCat2TypeSpn);
		adapter = ArrayAdapter.createFromResource(
			this.activity, 
			R.array.TutoringCat2, 
			R.layout.spinner_item);
	    this.cat2Spinner.setAdapter(adapter);

		this.cat2MusicSpinner = (Spinner) this.rootView.findViewById(R.id.svcReqTutoringFragCat2MusicTypeSpn);
		adapter = ArrayAdapter.createFromResource(
			this.activity, 
			R.array.TutoringCat2Music, 
			R.layout.spinner_item);
	    this.cat2MusicSpinner.setAdapter(adapter);
	    
		this.cat1Spinner = (Spinner) this.rootView.findViewById(R.id.svcReqTutoringFragCat1LvlSpn);
		adapter = ArrayAdapter.createFromResource(
			this.activity, 
			R.array.TutoringCat1, 
			R.layout.spinner_item);
		this.cat1Spinner.setAdapter(adapter);
		// Records the position and swaps which cat2 spinner is visible.
		AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// change the category 
				catSelection = position;
				showCatSpinners(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		};
		this.cat1Spinner.setOnItemSelectedListener(listener);
		
		// date time duration
		this.dateEt = (EditText) this.rootView.findViewById(R.id.svcReqTutoringFragDtEt);
		this.timeEt = (EditText) this.rootView.findViewById(R.id.svcReqTutoringFragTmEt);
		this.durationEt = (EditText) this.rootView.findViewById(R.id.svcReqTutoringFragDurationEt);
		
		// location
		this.locationEt = (EditText) this.rootView.findViewById(R.id.svcReqTutoringFragLocEt);
		// Tapping the location field opens the list dialog; its result arrives in onPrimaryAction
		// under this field's id.
		this.locationEt.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showLocationPicker();
				}
			});
		this.addressTv = (TextView) this.rootView.findViewById(R.id.svcReqTutoringFragAddressTv);
		
		this.ageRangeEt = (EditText) this.rootView.findViewById(R.id.svcReqTutoringFragMinAgeEt);
		
		// gender
		this.genderSpinner = (Spinner) this.rootView.findViewById(R.id.svcReqTutoringFragGenderSpn);

		// ed level
		this.edLevelSpinner = (Spinner) this.rootView.findViewById(R.id.svcReqTutoringFragMinEdSpn);
		
		// custom adapters
		this.genderSpinner.setAdapter(new BasicSpinnerAdapter(this.activity, Gender.getLabels()));
		this.edLevelSpinner.setAdapter(new BasicSpinnerAdapter(this.activity, EducationLevel.getLabels()));

		// set the defaults
		this.genderSpinner.setSelection(this.savedGender);
		// Uses savedGender and savedEdLevel, which hold either their starting values or the
		// positions restored in onCreate; populateFromRequest later overrides them for UPD and
		// COPY.
		this.edLevelSpinner.setSelection(this.savedEdLevel);
		
		this.certifiedCb = (CheckBox) this.rootView.findViewById(R.id.svcReqTutoringFragCertifiedCb);
		this.kidsFriendlyCb = (CheckBox) this.rootView.findViewById(R.id.svcReqTutoringFragKidsFriendlyCb);
		this.petsFriendlyCb = (CheckBox) this.rootView.findViewById(R.id.svcReqTutoringFragPetsFriendlyCb);

		this.descEt = (EditText) this.rootView.findViewById(R.id.svcReqTutoringFragDescEt);
		
		// recurrence
		this.sundayCb = (CheckBox) this.rootView.findViewById(R.id.svcReqTutoringFragSunCb);
		this.mondayCb = (CheckBox) this.rootView.findViewById(R.id.svcReqTutoringFragMonCb);
		this.tuesdayCb = (CheckBox) this.rootView.findViewById(R.id.svcReqTutoringFragTueCb);
		this.wednesdayCb = (CheckBox) this.rootView.findViewById(R.id.svcReqTutoringFragWedCb);
		this.thursdayCb = (CheckBox) this.rootView.findViewById(R.id.svcReqTutoringFragThuCb);
		this.fridayCb = (CheckBox) this.rootView.findViewById(R.id.svcReqTutoringFragFriCb);
		this.saturdayCb = (CheckBox) this.rootView.findViewById(R.id.svcReqTutoringFragSatCb);
		
		this.searchProgress = (ProgressBar) this.rootView.findViewById(R.id.svcReqTutoringFragSearchPgr);
		this.searchButton = (FrameLayout) this.rootView.findViewById(R.id.svcReqTutoringFragSearchBtnFl);
		// Submission starts from the release callback of PressStateListener.
		this.searchButton.setOnTouchListener(
			new PressStateListener(
				null,
				buttonDrawable,
				new PressStateListener.ReleaseCallback() {
					@Override
					public void onRelease() {
						// submit the transaction
						submit();
					}
				}));
		
		this.dateEt.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showDatePicker();
				}
			});
		this.timeEt.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showTimePicker();
				}
			});
		this.durationEt.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showDurationDialog();
				}
			});
		this.ageRangeEt.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showAgeDialog();
				}
			});

		scrollView = (ScrollView) this.rootView.findViewById(R.id.svcReqTutoringFragSv);
		// Compares the full root height with the visible display frame. A difference above 200
		// pixels counts as an open keyboard and scrolls the form to its bottom; for a root 1920 px
		// tall with a visible frame 1100 px tall, the difference is 820, so it scrolls.
		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// scroll to the bottom when the keyboard is showing
				Rect r = new Rect();
				rootView.getWindowVisibleDisplayFrame(r);
				int screenHeight = rootView.getRootView().getHeight();
				int keypadHeight = screenHeight - (r.bottom - r.top);
				// Posting defers the scroll until after the current layout pass.
				if (keypadHeight > 200) {
					scrollView.post(
						new Runnable() {
							@Override
							public void run() {
								scrollView.fullScroll(View.FOCUS_DOWN);
							}
						});
				}
			}
		
		};
		
		// Without this, onCreateOptionsMenu is not called for this fragment.
		setHasOptionsMenu(true);
		
		return this.rootView;
	}
	
	
	/**
	 * The first resume after a fresh creation fills the form once: from the prior request and its
	 * location for UPD and COPY, or from the defaults and the default location otherwise. Later
	 * resumes only re-show the location and the cat2 spinner choice.
	 */
	@Override
	public void onResume() {
		// let fragment to resume
		super.onResume();

		// initialize views 
		if (!this.restored) {
			this.restored = true;
			
			if ((this.actType == ActionType.UPD || this.actType == ActionType.COPY)) {
				this.populateFromRequest();
				this.loadLocation(this.svcReq.getLocId());
			} else {
				this.populateFromDefaults();
				this.loadDefaultLocation();
			}
		}

		// userLoc can be null after a restore, and the refresh is skipped then.
		if (this.userLoc != null) {
			this.refreshLocationView();
		}

		// Position 0 skips this call, leaving whichever spinner the layout or populateFromRequest
		// made visible.
		if (this.catSelection != 0) {
			this.showCatSpinners(this.catSelection);
		}
	}	
	
	
	/**
	 * Saves what onCreate needs to rebuild the fragment: the two spinner positions, the action
	 * code, the prior request JSON and the location.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putInt("Gender_Key", this.genderSpinner.getSelectedItemPosition());
	    outState.putInt("Ed_Key", this.edLevelSpinner.getSelectedItemPosition());
	    
	    // save the state	
	    outState.putInt("ActType_Key", this.actType.getCode());
	    outState.putString("Content_Key", this.args.getString("Content_Key"));
		// Gson writes a null userLoc as JSON null, which onCreate reads back as null.
		outState.putString("Loc_Key", gson.toJson(this.userLoc));
	}


	/**
	 * Added here and removed in onStop, so the keyboard check runs only while the fragment is
	 * started.
	 */
	@Override
	public void onStart() {
		// let fragment to start
		super.onStart();
		
		// register the layout listener
		this.rootView.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
	}


	@Override
	public void onStop() {
		// let fragment to stop
		super.onStop();
		
		// unregister the layout listener
		this.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this.layoutListener);
	}
	
	/**
	 * Formats the city, state and zip of a location.
	 */
	private String formatCityLine(UserLoc userLoc) {
		// For city C, state S and zip Z the text is "C, S Z".
		return userLoc.getCity() + ", " +
			userLoc.getState() + " " +
			userLoc.getZip(); 
	}
}
