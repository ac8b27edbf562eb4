package com.valdetec.swiftapp.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;
import com.valdetec.lib.model.UserLoc;
import com.valdetec.lib.util.Codes.ActionType;
import com.valdetec.lib.util.Codes.BooleanFlag;
import com.valdetec.lib.util.Codes.RequestStatus;
import com.valdetec.lib.util.Codes.SyncOperation;
import com.valdetec.lib.util.Codes.UiScreen;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract.UserInfo2;
import com.valdetec.lib.util.SwiftProviderContract.UserLoc2;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.anim.ContentMapper;
import com.valdetec.swiftapp.anim.LocationQueries;
import com.valdetec.swiftapp.handlers.NotifListenerWithHandler;
import com.valdetec.swiftapp.service.UserService;

import java.util.Date;

/**
 * The Class UserLocEditDialog is used to either create a new {@link UserLoc}
 * instance or update an existing {@link UserLoc} instance for the current user.
 * 
 */
public class UserLocEditDialog extends DialogFragment implements
		NotifListenerWithHandler {

	/** The class name. */
	private static String className;

	/** The Gson instance. */
	private static Gson gson = com.valdetec.lib.util.SaUtil.createGson();

	/** The content mapper. */
	private static ContentMapper userLocMapper = ContentMapper.getInstance();

	/** The message processor. */
	private static CryptoHelper msgCrypto = CryptoHelper.getInstance();

	/** The user service. */
	private static UserService session = com.valdetec.swiftapp.service.UserService
			.getInstance();

	/** The RequestStatus SUCCESS code. */
	private static RequestStatus successStatus = RequestStatus.SUCCESS;

	/** The RequestStatus FAIL code. */
	private static RequestStatus failStatus = RequestStatus.FAIL;

	/** The RequestStatus VALID code. */
	private static RequestStatus validStatus = RequestStatus.VALID;

	/** The RequestStatus ACTIVE code. */
	private static int activeStatusCode = RequestStatus.ACTIVE.getCode();

	/** The DialogFragment Activity. */
	private Activity activity;

	/** The transport client. */
	private ServiceHttpClient transport = com.valdetec.lib.util.ServiceHttpClient
			.getInstance();

	/** The location query service. */
	private LocationQueries locationChecker;

	/** The arguments bundle. */
	private Bundle args;

	/** The content resolver. */
	private ContentResolver resolver;

	/** The address line 1 field. */
	private EditText addressLine1Field;

	/** The address line 2 field. */
	private EditText addressLine2Field;

	/** The city field. */
	private EditText cityField;

	/** The state field. */
	private EditText stateField;

	/** The zip (postal code) field. */
	private EditText zipField;

	/** The active status field. */
	private CheckBox activeCheckBox;

	/** The default status field. */
	private CheckBox defaultCheckBox;

	/** The value indicating whether the {@link DialogFragment} has been disposed. */
	private boolean dismissed = false;

	/** The location action type. */
	private ActionType actionType;

	/**
	 * Instantiates a new {@link UserLocEditDialog}.
	 */
	public UserLocEditDialog() {
		// className is static and shared by all instances, so each construction overwrites it;
		// SaveRunnable's constructor also writes it, so log lines after a save carry that class's
		// simple name.
		className = getClass().getSimpleName();
	}

	/**
	 * Creates a new location with a {@link UserLoc} instance from web service.
	 * 
	 * @param location
	 *            the {@link UserLoc} returned from web service.
	 * @return the {@link Uri} returned from the Content Provider.
	 */
	private Uri insertLocation(UserLoc location) {
		//
		// If the new location is the default location, the profile will have to
		// be updated.
		//
		if (location.getIsDflt() == BooleanFlag.TRUE.getCode()) {
			// The profile's default is pointed at the server-assigned locId before the local row
			// exists, so both writes use the id from the server response rather than a local one.
			setDefaultLocation(location.getLocId());
		}
		// The row is built from the location the server returned, so server-set fields such as
		// locId are what get stored.
		return resolver.insert(UserLoc2.insUri,
				userLocMapper.userLocToValues(location));
	}

	/**
	 * Creates a new instance of a {@link UserLocEditDialog}.
	 * 
	 * @param args
	 *            the arguments {@link Bundle}.
	 * @return the {@link UserLocEditDialog}.
	 */
	public static UserLocEditDialog newInstance(Bundle args) {
		UserLocEditDialog fragment = new UserLocEditDialog();
		// Arguments are kept in a field rather than through setArguments, so after re-creation
		// they exist only as rebuilt in onCreate from the saved-state bundle.
		fragment.args = args;
		return fragment;
	}

	/**
	 * Sets the given location Id as the default location Id of the current
	 * user.
	 * 
	 * @param locId
	 *            the location Id.
	 */
	private void setDefaultLocation(long locId) {
		ContentValues values = new ContentValues();
		values.put(UserInfo2.DFLT_LOC_ID, locId);

		// No selection is passed, so every row the provider matches at updUri gets the new default
		// id.
		resolver.update(UserInfo2.updUri, values, null, null);
	}

	/**
	 * Updates the local database following the update of a location.
	 * 
	 * @param location
	 *            the updated {@link UserLoc}.
	 * @return the count of records updated.
	 */
	private int updateLocation(UserLoc location) {

		if (location.getIsDflt() == BooleanFlag.TRUE.getCode()) {
			//
			// If location is set to default, the profile will have to be
			// updated to reflect the new default locId.
			//
			setDefaultLocation(location.getLocId());
		} else {
			//
			// If a new default has not been chosen, check to see whether the
			// location being edited has been the default location. If so, set
			// the default location to -1.
			//
			Cursor cursor = resolver.query(UserInfo2.selUri,
					UserInfo2.dfltLocProjection, null, null, null);
			// Only the first row's first column is read, as the current default locId; the
			// comparison assumes the profile query returns at least one row.
			if (cursor != null) {
				cursor.moveToFirst();
				if (cursor.getLong(0) == location.getLocId()) {
					ContentValues values = new ContentValues();
					// -1 marks that the user has no default location any more.
					values.put(UserInfo2.DFLT_LOC_ID, -1);
					resolver.update(UserInfo2.updUri, values, null, null);
				}
				cursor.close();
			}
		}
		ContentValues values = userLocMapper.userLocToValues(location);

		// The key column is dropped from the values so the update cannot rewrite it; the row is
		// chosen by the where clause instead.
		values.remove("UserLocId");
		// The where argument holds the server-returned locId, e.g. "42" for locId 42.
		String[] args = new String[] { Long.toString(location.getLocId()) };
		return resolver.update(UserLoc2.updUri, values, "UserLocId = ?",
				args);
	}

	/**
	 * Populates the location form.
	 */
	private void populateForm() {
		//
		// Get the location being edited.
		//
		UserLoc location = readLocation();

		addressLine1Field.setText(location.getAddr1());
		addressLine2Field.setText(location.getAddr2());
		cityField.setText(location.getCity());
		stateField.setText(location.getState());
		zipField.setText(location.getZip());

		//
		// Set the active location status and display format.
		//
		activeCheckBox.setChecked(location.getStatus() > 0);
		// Active is locked whenever hasLocationWithId reports this id. defaultCheckBox is set
		// after this, so for a default location its listener locks Active as checked whatever was
		// decided here.
		if (locationChecker.hasLocationWithId(location.getLocId())) {
			activeCheckBox.setEnabled(false);
		} else {
			activeCheckBox.setEnabled(true);
		}
		//
		// Set the default location status and display format.
		//
		defaultCheckBox.setChecked(location.getIsDflt() > 0);
	}

	/**
	 * Reads the {@link UserLoc} from the arguments {@link Bundle}.
	 * 
	 * @return the {@link UserLoc}, or null if it could not be parsed.
	 */
	private UserLoc readLocation() {
		UserLoc location = null;
		try {
			// Returns null when Content_Key is missing or unparseable; populateForm and the update
			// path in saveLocation use the result directly, so non-ADD dialogs need a parseable
			// UserLoc there.
			location = gson.fromJson(
					args.getString("Content_Key"),
					UserLoc.class);
		} catch (RuntimeException e) {
			Log.i("SwiftApp", className + ".procWsRs(String json)--->RNX<" + e.getMessage() + ">");
		}
		return location;
	}

	/**
	 * Saves the {@link UserLoc} of the current user to the remote and local
	 * databases.
	 */
	private void saveLocation() {
		//
		// Build UserLoc transfer data object.
		//
		UserLoc location = new UserLoc();
		location.setUserId(session.getUserId());
		location.setAddr1(addressLine1Field.getText().toString().trim());
		location.setAddr2(addressLine2Field.getText().toString().trim());
		location.setCity(cityField.getText().toString().trim());
		location.setState(stateField.getText().toString());
		location.setZip(zipField.getText().toString().trim());
		location.setStatus(activeCheckBox.isChecked() ? 1 : 0);
		location.setIsDflt(defaultCheckBox.isChecked() ? 1 : 0);
		location.setModDt(new Date());
		//
		// Update unique location code for the User.
		//

		String addr1 = location.getAddr1().trim();
		String addr2 = location.getAddr2().trim();
		if (!addr1.isEmpty()) {
			addr1 = addr1.replaceAll("\\s", "");
		}
		// Builds the location key that uniqueness is checked against. For example, state "TX", zip
		// "75001", addr1 "12 Main St" and addr2 "Apt 4" give "TX75001_12MainSt_Apt4"; with addr2
		// empty the result is "TX75001_12MainSt".
		location.setLoc(location.getState() + location.getZip() + "_" + addr1
				+ (addr2.equals("") ? "" : "_" + addr2.replaceAll("\\s", "")));
		String invalidFields = "";
		if (actionType == ActionType.ADD) {
			if (locationChecker.hasLocationName(location.getLoc())) {
				invalidFields = invalidFields + "Location - already exists, ";
			}
		} else {
			UserLoc oldLocation = readLocation();
			// An update keeps the id of the location being edited; only its fields and key change.
			location.setLocId(oldLocation.getLocId());
			// The duplicate check runs only when the key changed, so saving an unchanged location
			// does not collide with itself.
			if (!location.getLoc().equals(oldLocation.getLoc())) {
				if (locationChecker.hasLocationName(location.getLoc())) {
					invalidFields = invalidFields
							+ "Location - already exists, ";
				}
			}
		}
		if (location.getAddr1().equals("")) {
			invalidFields = invalidFields + "Address, ";
		}
		if (!locationChecker.hasLocationAddress(location.getCity(),
				location.getState(), location.getZip())) {
			invalidFields = invalidFields + "City, State, and Zip, ";
		}
		// Each failed check appends "Name, ", so the substring in the alert strips the last ", ",
		// e.g. "Invalid Address, City, State, and Zip".
		if (invalidFields.equals("")) {
			if (actionType == ActionType.ADD) {
				args.putInt("SvcType_Key",
						SyncOperation.USER_LOC_ADD.getCode());
				// args is rewritten in place, so Content_Key now holds the edited location and is
				// what onSaveInstanceState persists.
				args.putString("Content_Key",
						gson.toJson(location));
				args.putInt("ActSrc_Key",
						UiScreen.LOC_DLG.getCode());
				args.putInt("ActType_Key",
						ActionType.ADD.getCode());

			} else {
				args.putInt("SvcType_Key",
						SyncOperation.USER_LOC_UPD.getCode());
				args.putString("Content_Key",
						gson.toJson(location));
				args.putInt("ActSrc_Key",
						UiScreen.LOC_DLG.getCode());
				args.putInt("ActType_Key",
						ActionType.UPD.getCode());
			}
			// The network call runs off the UI thread. ResultHandler is created here on the UI
			// thread, so it is bound to that thread's looper and its Toast runs there.
			Thread runner = new Thread(new SaveRunnable(location, actionType,
					this, new ResultHandler(activity, this)));
			runner.start();
			// The dialog is dismissed before the background save finishes; ResultHandler calls
			// dismiss again when the result arrives.
			dismiss();
		} else {
			// On a validation failure nothing is sent and the dialog stays open so the entries
			// can be corrected.
			FailAlertDialog.newInstance(
					getString(R.string.titleFailedValidation),
					"Invalid "
							+ invalidFields
									.substring(0, invalidFields.length() - 2))
					.show(activity.getFragmentManager(),
							FailAlertDialog.class.getSimpleName());
		}
	}

	/**
	 * Sends the given result description to the handler.
	 */
	private void sendResultMessage(Handler handler, String descMessage) {
		Message message = Message.obtain(handler);
		Bundle data = new Bundle();
		data.putString("Desc_Key", descMessage);
		message.setData(data);
		message.sendToTarget();
	}

	/**
	 * Called from SaveRunnable's worker thread, so the resolver writes happen there. Only the
	 * Toast and dismiss are handed back through the handler.
	 */
	@Override
	public void onNotifUpdateWithHandler(Handler handler,
			SyncOperation svcType, String extraMsg, String desc,
			RequestStatus status, String descMessage) {
		if (status == RequestStatus.SUCCESS) {
			try {
				// desc is the decrypted server JSON; svcType decides between inserting a new row
				// and updating an existing one.
				UserLoc userLoc = gson.fromJson(desc, UserLoc.class);
				switch (svcType) {
				case USER_LOC_ADD:
					insertLocation(userLoc);
					break;
				case USER_LOC_UPD:
					updateLocation(userLoc);
					break;
				default:
					break;
				}
				// The result message is sent only after the local write completes; an exception in
				// parsing or writing sends a failure message instead.
				sendResultMessage(handler, descMessage);
			} catch (RuntimeException e) {
				Log.i("SwiftApp", className + ".run()--->RNX<" + e.getMessage() + ">");
				sendResultMessage(handler, activity.getString(svcType == SyncOperation.USER_LOC_ADD
						? R.string.msgLocAddFail : R.string.msgLocUpdFail));
			}
		} else {
			MessageDialog newFragment = MessageDialog.newInstance(
					ActionType.ADD, descMessage);

			newFragment.show(activity.getFragmentManager(),
					MessageDialog.class.getSimpleName());
		}

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// activity and resolver are set only when the context is an Activity; the later steps use
		// both.
		if (context instanceof Activity) {
			activity = (Activity) context;
			resolver = activity.getContentResolver();
		}
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		// On re-creation only Title_Key and Content_Key are rebuilt into args, together with the
		// dismissed flag and the action type.
		if (savedState != null) {
			args = new Bundle();
			args.putString("Title_Key",
					savedState.getString("Title_Key"));
			args.putString("Content_Key",
					savedState.getString("Content_Key"));
			dismissed = savedState.getBoolean("Dismiss_Key");
			actionType = ActionType.fromCode(savedState
					.getInt("ActType_Key"));
		} else {
			actionType = ActionType.fromCode(args
					.getInt("ActType_Key"));
		}
		// A dialog that was dismissed before re-creation closes again at once; the flag is then
		// cleared for the new instance.
		if (dismissed) {
			this.dismiss();
		}
		locationChecker = new LocationQueries(activity);
		dismissed = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//
		// Remove title bar from this window.
		//
		Dialog dialog = getDialog();
		// requestFeature has to come before the dialog's content is set, which is why it is called
		// here, before the view is returned.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);

		View root = inflater
				.inflate(R.layout.user_loc_dlg, container, false);

		TextView tv = (TextView) root.findViewById(R.id.userLocDlgTitleTv);
		tv.setText(args.getString("Title_Key"));
		addressLine1Field = (EditText) root
				.findViewById(R.id.userLocDlgAddress1Et);
		addressLine2Field = (EditText) root
				.findViewById(R.id.userLocDlgAddress2Et);
		cityField = (EditText) root.findViewById(R.id.userLocDlgCityEt);
		stateField = (EditText) root.findViewById(R.id.userLocDlgStateEt);
		zipField = (EditText) root.findViewById(R.id.userLocDlgZipEt);
		activeCheckBox = (CheckBox) root.findViewById(R.id.userLocDlgActiveCb);
		defaultCheckBox = (CheckBox) root.findViewById(R.id.userLocDlgIsDfltCb);
		// A default location is always active: checking Default forces Active on and locks it, and
		// unchecking Default unlocks Active again.
		defaultCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				if (checked) {
					activeCheckBox.setChecked(true);
					activeCheckBox.setEnabled(false);
				} else {
					activeCheckBox.setEnabled(true);
				}
			}
		});

		if (actionType != ActionType.ADD) {
			populateForm();
		} else {
			// New locations start out active.
			activeCheckBox.setChecked(true);
		}

		Button cancelButton = (Button) root
				.findViewById(R.id.userLocDlgCancelBtn);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		Button saveButton = (Button) root.findViewById(R.id.userLocDlgSaveBtn);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveLocation();
			}
		});
		return root;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		dismissed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("Dismiss_Key", dismissed);
		savedInstanceState.putString("Title_Key",
				args.getString("Title_Key"));
		savedInstanceState.putString("Content_Key",
				args.getString("Content_Key"));
		// actionType is never null here, since onCreate always sets it from the stored code.
		savedInstanceState.putInt("ActType_Key",
				actionType.getCode());

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * The Class SaveRunnable used to update/add the current user's
	 * {@link UserLoc}.
	 */
	private class SaveRunnable implements Runnable {

		/** The handler used to report the result invoked by the add or update. */
		private Handler myHandler;

		/** The notification listener used to initiate a callback. */
		private NotifListenerWithHandler notifListener;

		/** The action type to be performed. */
		private ActionType actionType;

		/** The user location object. */
		private UserLoc myLocation;

		/**
		 * Instantiates a new SaveRunnable.
		 * 
		 * @param location
		 *            the {@link UserLoc} to be added or updated.
		 * @param type
		 *            the action {@link ActionType}.
		 * @param listener
		 *            the notification listener used to initiate a callback.
		 * @param resultHandler
		 *            the handler used to report the result invoked by the add or
		 *            update.
		 */
		SaveRunnable(UserLoc location, ActionType type,
				NotifListenerWithHandler listener, Handler resultHandler) {
			// Writes the outer class's static className field.
			className = getClass().getSimpleName();
			myHandler = resultHandler;
			myLocation = location;
			actionType = type;
			notifListener = listener;
		}

		@Override
		public void run() {
			try {
				//
				// Encrypt object with server public key.
				//
				SecMsgReq transportMessage;
				String svcResponse;
				String desc;
				switch (actionType) {
				case ADD:
					// The payload is encrypted with the server's public key, and the reply is
					// decrypted with the user's private key.
					transportMessage = msgCrypto.buildRequest(0,
							session.getServerPublicKey(),
							gson.toJson(myLocation), activeStatusCode);
					svcResponse = transport.postJson(Endpoints.USER_LOC_ADD,
							gson.toJson(transportMessage));
					SecMsgResp serverResponse = gson.fromJson(svcResponse,
							SecMsgResp.class);
					// Only a VALID status counts as success; an empty or unparseable response
					// yields null and takes the failure path.
					if (serverResponse != null
							&& RequestStatus.fromCode(serverResponse.getStatus()) == validStatus) {
						desc = msgCrypto.decryptResponse(
								session.getPrivateKey(), serverResponse);
						notifListener.onNotifUpdateWithHandler(myHandler,
								SyncOperation.USER_LOC_ADD, "UserLoc",
								desc, successStatus,
								activity.getString(R.string.msgLocAddSuccess));
					} else {
						// On failure the fail text is passed both as desc and as the message shown
						// to the user.
						notifListener.onNotifUpdateWithHandler(myHandler,
								SyncOperation.USER_LOC_ADD, "UserLoc",
								activity.getString(R.string.msgLocAddFail),
								failStatus,
								activity.getString(R.string.msgLocAddFail));
					}
					break;
				case UPD:
					transportMessage = msgCrypto.buildRequest(0,
							session.getServerPublicKey(),
							gson.toJson(myLocation), activeStatusCode);
					svcResponse = transport.postJson(Endpoints.USER_LOC_UPD,
							gson.toJson(transportMessage));
					serverResponse = gson.fromJson(svcResponse,
							SecMsgResp.class);
					if (serverResponse != null
							&& RequestStatus.fromCode(serverResponse.getStatus()) == validStatus) {
						desc = msgCrypto.decryptResponse(
								session.getPrivateKey(), serverResponse);
						notifListener.onNotifUpdateWithHandler(myHandler,
								SyncOperation.USER_LOC_UPD, "UserLoc",
								desc, successStatus,
								activity.getString(R.string.msgLocUpdSuccess));
					} else {
						notifListener.onNotifUpdateWithHandler(myHandler,
								SyncOperation.USER_LOC_UPD, "UserLoc",
								activity.getString(R.string.msgLocUpdFail),
								failStatus,
								activity.getString(R.string.msgLocUpdFail));
					}
					break;
				default:
					Log.i("SwiftApp", className + ".run()--->DFLT");
					break;
				}
			} catch (RuntimeException e) {
				// An exception here is logged and reported to the user as a failure message.
				Log.i("SwiftApp", className + ".run()--->RNX<" + e.getMessage() + ">");
				sendResultMessage(myHandler, activity.getString(actionType == ActionType.ADD
						? R.string.msgLocAddFail : R.string.msgLocUpdFail));
			}
		}
	}

	/**
	 * The Class ResultHandler handles the result message for the current
	 * user's {@link UserLoc} following update or add.
	 */
	private static class ResultHandler extends Handler {

		/** The calling {@link Activity} {@link Context}. */
		private Activity activity;

		/** The controlling fragment. */
		private DialogFragment fragment;

		/**
		 * Instantiates a new result handler.
		 * 
		 * @param context
		 *            the calling {@link Activity} {@link Context}.
		 * @param delegate
		 *            the delegate.
		 */
		ResultHandler(Activity context, DialogFragment delegate) {
			activity = context;
			fragment = delegate;
		}

		/**
		 * Displays a {@link Toast} with the result message.
		 * 
		 * @param msg
		 *            the local {@link Message} containing the result
		 *            description.
		 */
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			Toast toast = Toast.makeText(activity,
					data.getString("Desc_Key"),
					Toast.LENGTH_LONG);
			toast.show();
			// Closes the edit dialog after the Toast is shown.
			fragment.dismiss();
		}
	}
}
