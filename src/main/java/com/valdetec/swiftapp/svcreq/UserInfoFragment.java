/*
 * Drives a user's profile setup screen: it loads the stored user info and self-photo from a
 * content provider through two cursor loaders, fills an editable form, and checks age, address and
 * photo before payment verification. Verification fetches an encrypted client token from the
 * server, opens the Braintree drop-in with it, and on success saves the form to the server and
 * then to the local provider. Network calls run on plain worker threads (InfoSaveTask,
 * PhotoUploadTask, HttpsWsRun), which reply to handlers built on the UI thread; those handlers
 * show toasts and restore the progress bar and next button. onAttach must set the activity before
 * onCreate uses it. The restored flag decides whether the loader or the saved-state bundle
 * supplies the payment and status fields.
 */
package com.valdetec.swiftapp.svcreq;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.braintreepayments.api.PaymentRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.google.gson.Gson;
import com.valdetec.lib.mapper.UserInfoMapper;
import com.valdetec.lib.mapper.UserPhotoMapper;
import com.valdetec.lib.model.BasicPairLongStr;
import com.valdetec.lib.model.BtToken;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;
import com.valdetec.lib.model.User;
import com.valdetec.lib.model.UserInfo;
import com.valdetec.lib.model.UserPhoto;
import com.valdetec.lib.model.UserPhotoRaw;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.Codes.ActionType;
import com.valdetec.lib.util.Codes.PaymentResult;
import com.valdetec.lib.util.Codes.RequestStatus;
import com.valdetec.lib.util.Codes.SyncOperation;
import com.valdetec.lib.util.Codes.VerificationStatus;
import com.valdetec.lib.util.Codes.ViewType;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract.UserInfo2;
import com.valdetec.lib.util.SwiftProviderContract.UserPhoto2;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.adapter.BasicSpinnerAdapter;
import com.valdetec.swiftapp.listitem.CameraPhotoHelper;
import com.valdetec.swiftapp.dialog.DatePickerDialogFragment;
import com.valdetec.swiftapp.dialog.ExpandPhotoDialog;
import com.valdetec.swiftapp.dialog.FailAlertDialog;
import com.valdetec.swiftapp.dialog.MessageDialog;
import com.valdetec.swiftapp.handlers.ColorFilterTouchListener;
import com.valdetec.swiftapp.handlers.NotifListenerWithHandler;
import com.valdetec.swiftapp.handlers.PressStateListener;
import com.valdetec.swiftapp.handlers.UiCallback;
import com.valdetec.swiftapp.runnable.HttpsWsRun;
import com.valdetec.swiftapp.service.UserService;
import com.valdetec.swiftapp.anim.ContentMapper;
import com.valdetec.swiftapp.anim.LocationQueries;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Fragment listening to loader results, dialog results (BundleActionListener) and save outcomes
 * (NotifListenerWithHandler); the shared fields below carry form and payment state between the UI
 * thread and worker callbacks.
 */
public class UserInfoFragment extends android.app.Fragment
		implements LoaderManager.LoaderCallbacks,
		           BundleActionListener,
		           NotifListenerWithHandler
{
	/**
	 * Static, so it is shared by all instances and reassigned by each constructor call.
	 */
	private static String logTag;

	/**
	 * These statics are shared by every instance and by the static handler classes, which use
	 * gson, cipher and authService directly.
	 */
	private static Gson gson = SaUtil.createGson();
	private static UserService authService = UserService.getInstance();
	private static ContentMapper contentMapper = ContentMapper.getInstance();
	private static RequestStatus validStatus = RequestStatus.VALID;
	private static RequestStatus successStatus = RequestStatus.SUCCESS;
	private static RequestStatus failStatus = RequestStatus.FAIL;
	private static int activeCode = RequestStatus.ACTIVE.getCode();
	private static CryptoHelper cipher = CryptoHelper.getInstance();

	private Activity activity;
	private android.app.ActionBar actionBar;
	private UiCallback navigator;
	private ContentResolver resolver;
	private PressStateListener nextTouchListener;
	private LocationQueries addressValidator;
	private CameraPhotoHelper photoHelper;
	private UserPhoto userPhoto;

	private Drawable pressedDrawable;

	private EditText zipEt;
	private ImageView photoView;
	private TextView nameText;
	private TextView emailText;
	private TextView phoneText;
	private EditText dobEt;
	private Spinner sexSpinner;
	private EditText address1Et;
	private EditText address2Et;
	private EditText cityEt;
	private EditText stateEt;
	private TextView paymentText;
	private FrameLayout nextFrame;

	private LinearLayout confirmLayout;
	private TextView statusText;
	private ProgressBar saveProgress;
	private LinearLayout verifLayout;
	private TextView verifHintText;

	private ServiceHttpClient httpClient = ServiceHttpClient.getInstance();

	private boolean restored = false;
	private boolean hasPhoto = false;
	/**
	 * Payment fields start empty, are filled from the loaded record, the saved bundle or the
	 * Braintree result, and are copied into every model built from the form.
	 */
	private String  btNonce = "";
	private String  pmtLabel = "";
	private String  pmtDesc = "";
	/**
	 * Verification status code; it is shown through VerificationStatus labels and saved across
	 * recreation.
	 */
	private int     status;
	private String  statusMsg;
	private UserInfo userInfo;

	public UserInfoFragment()
	{
		// Sets the static tag on each construction, so all instances log with the same simple
		// class name.
		logTag = getClass().getSimpleName();
	}

	public static UserInfoFragment newInstance()
	{
		return new UserInfoFragment();
	}

	/**
	 * Worker-thread job that encrypts the user info for the server, posts it to the add or update
	 * endpoint chosen by mode, and reports the outcome through listener, which is this fragment,
	 * with replyHandler passed along for the UI reply.
	 */
	private class InfoSaveTask implements Runnable
	{
		private UserInfo info;
		private ActionType mode;
		private NotifListenerWithHandler listener;
		private Handler replyHandler;

		InfoSaveTask(UserInfo info,
				ActionType mode,
				NotifListenerWithHandler listener,
				Handler replyHandler)
		{
			this.info = info;
			this.mode = mode;
			this.listener = listener;
			this.replyHandler = replyHandler;
		}

		@Override
		public void run()
		{
			try {
				// Only ADD and UPD have cases; any other ActionType value leaves the switch
				// without calling the listener.
				switch (mode) {
					case ADD:
						String jsonBuffer;
						SecMsgReq secReq;
						SecMsgResp secResp;
						// The request wraps the info serialized to JSON and is built with the
						// server public key; the reply is decrypted with the client private key
						// below.
						secReq = cipher.buildRequest(
								0,
								authService.getServerPublicKey(),
								gson.toJson(info),
								activeCode);
						jsonBuffer = gson.toJson(secReq);
						jsonBuffer = httpClient.postJson(Endpoints.USER_INFO_ADD_URL, jsonBuffer);
						secResp = gson.fromJson(jsonBuffer, SecMsgResp.class);
						if (secResp != null) {
							// Only a reply whose status maps to VALID is decrypted; any other
							// status takes the failure path and carries the server's own message.
							if (RequestStatus.fromCode(secResp.getStatus()) == validStatus) {
								jsonBuffer = cipher.decryptResponse(authService.getPrivateKey(), secResp);
								// On success the decrypted UserInfo JSON goes in the buffer slot,
								// and onNotifUpdateWithHandler parses it to insert the local row.
								listener.onNotifUpdateWithHandler(
										replyHandler,
										SyncOperation.USER_INFO_ADD,
										"UserInfo", jsonBuffer, successStatus,
										activity.getString(R.string.msgUserInfoAddSuccess));
							} else {
								// On failure the buffer slot holds the fail text, and msgTxt holds
								// the server message, which is the text the failure dialog shows.
								listener.onNotifUpdateWithHandler(
										replyHandler,
										SyncOperation.USER_INFO_ADD,
										"UserInfo",
										activity.getString(R.string.msgUserInfoAddFail),
										failStatus,
										secResp.getMsg());
							}
						} else {
							// Gson yields null here, for example for an empty body, so the generic
							// fail text fills both slots.
							listener.onNotifUpdateWithHandler(
									replyHandler,
									SyncOperation.USER_INFO_ADD,
									"UserInfo",
									activity.getString(R.string.msgUserInfoAddFail),
									failStatus,
									activity.getString(R.string.msgUserInfoAddFail));
						}
						break;

					// The variables declared under ADD are in scope here because both cases share
					// one switch block; each is assigned again before use.
					case UPD:
						secReq = cipher.buildRequest(
								0,
								authService.getServerPublicKey(),
								gson.toJson(info),
								activeCode);
						jsonBuffer = gson.toJson(secReq);
						jsonBuffer = httpClient.postJson(Endpoints.USER_INFO_UPD_URL, jsonBuffer);
						secResp = gson.fromJson(jsonBuffer, SecMsgResp.class);
						if (secResp != null) {
							if (RequestStatus.fromCode(secResp.getStatus()) == validStatus) {
								jsonBuffer = cipher.decryptResponse(authService.getPrivateKey(), secResp);
								listener.onNotifUpdateWithHandler(
										replyHandler,
										SyncOperation.USER_INFO_UPD,
										"UserInfo", jsonBuffer, successStatus,
										activity.getString(R.string.msgUserInfoUpdSuccess));
							} else {
								listener.onNotifUpdateWithHandler(
										replyHandler,
										SyncOperation.USER_INFO_UPD,
										"UserInfo",
										activity.getString(R.string.msgUserInfoUpdFail),
										failStatus,
										secResp.getMsg());
							}
						} else {
							listener.onNotifUpdateWithHandler(
									replyHandler,
									SyncOperation.USER_INFO_UPD,
									"UserInfo",
									activity.getString(R.string.msgUserInfoUpdFail),
									failStatus,
									activity.getString(R.string.msgUserInfoUpdFail));
						}
						break;
				}

			} catch (RuntimeException rntx) {
				// A runtime exception is logged. The listener is not called, but an empty reply
				// message is still sent so the progress and button are reset.
				Log.i("SwiftApp", logTag + ".WsRunCompPmt.run()--->RNX<" + rntx.getMessage() + ">");
				Message.obtain(replyHandler).sendToTarget();
			}
		}
	}

	//----------------------------------------
	// Handler: receives update status
	//----------------------------------------
	private static class SaveResultHandler extends Handler
	{
		private Activity activity;
		private FrameLayout nextFrame;
		private PressStateListener touchListener;
		private ProgressBar progressBar;

		/**
		 * Constructed in saveUserInfo on the UI thread; the no-argument Handler constructor binds
		 * to that thread's looper, so handleMessage may touch the views.
		 */
		SaveResultHandler(
				Activity activity,
				FrameLayout nextFrame,
				PressStateListener touchListener,
				ProgressBar progressBar)
		{
			super();
			this.activity = activity;
			this.nextFrame = nextFrame;
			this.touchListener = touchListener;
			this.progressBar = progressBar;
		}

		@Override
		public void handleMessage(Message msg)
		{
			Bundle bundle = msg.getData();
			// A message sent without data still returns an empty Bundle here, so getInt gives 0
			// and no toast is shown; the catch in InfoSaveTask relies on this.
			if (bundle.getInt("DoToast_Key") == 1) {
				String desc = bundle.getString("Desc_Key");
				Toast.makeText(activity, desc, Toast.LENGTH_LONG).show();
			}
			progressBar.setVisibility(View.GONE);
			// Reattaching the stored listener re-enables the next button, which
			// startPaymentVerification detached while the request was in flight.
			nextFrame.setOnTouchListener(touchListener);
		}
	}

	//----------------------------------------------------
	// Handler for token reply: launches Braintree payment
	//----------------------------------------------------
	private static class PaymentHandler extends Handler
	{
		private Activity activity;
		private Fragment fragment;

		/**
		 * Built in startPaymentVerification on the UI thread; fragment must be this
		 * UserInfoFragment, because the catch block casts it back.
		 */
		PaymentHandler(Activity activity, Fragment fragment)
		{
			super();
			this.activity = activity;
			this.fragment = fragment;
		}

		@Override
		public void handleMessage(Message msg)
		{
			try {
				Bundle bundle = msg.getData();
				// token is encrypted
				String jsonBuffer = bundle.getString("Token");
				// The reply arrives under the "Token" key, the same key passed to HttpsWsRun, as
				// an encrypted SecMsgResp that must be decrypted before the BtToken can be read.
				SecMsgResp receipt = gson.fromJson(jsonBuffer, SecMsgResp.class);
				jsonBuffer = cipher.decryptResponse(authService.getPrivateKey(), receipt);
				BtToken btToken = gson.fromJson(jsonBuffer, BtToken.class);
				// The drop-in is configured with a zero amount and a verify button label, and is
				// authorised by the client token from the decrypted BtToken.
				PaymentRequest request = new PaymentRequest()
						.actionBarTitle(activity.getString(R.string.titlePaymentInfo))
						.actionBarLogo(R.mipmap.ic_sa_swift_logo_bw)
						.primaryDescription(activity.getString(R.string.titlePmtInfoPrimDesc))
						.secondaryDescription(activity.getString(R.string.titlePmtInfoSecDesc))
						.amount("$0.00")
						.submitButtonText(activity.getString(R.string.lblVerify))
						.collectDeviceData(true)
						.clientToken(btToken.getClientToken());
				// Launching through the fragment routes the result to this fragment's
				// onActivityResult, where request code 101 is handled.
				fragment.startActivityForResult(request.getIntent(activity), 101);
			} catch (RuntimeException rntx) {
				Log.i("SwiftApp", logTag + ".handleMessage(Message msg)--->RNX<" + rntx.getMessage() + ">----ERR");
				// Any runtime failure while reading the token or building the request hides the
				// progress bar and restores the next button, so the user can retry.
				UserInfoFragment frag = (UserInfoFragment) fragment;
				frag.saveProgress.setVisibility(View.GONE);
				frag.nextFrame.setOnTouchListener(frag.nextTouchListener);
			}
		}
	}

	/**
	 * Worker-thread job that uploads the captured photo, takes the new server id from the
	 * decrypted reply, stores the photo locally, and then replies to PhotoHandler with Msg_Key and
	 * Status_Key.
	 */
	private class PhotoUploadTask implements Runnable
	{
		private UserPhoto photo;
		private Handler replyHandler;

		PhotoUploadTask(UserPhoto photo,
				Handler replyHandler)
		{
			this.photo = photo;
			this.replyHandler = replyHandler;
		}

		@Override
		public void run()
		{
			try {
				String jsonBuffer;
				SecMsgResp secReceipt;

				// submit to WS
				jsonBuffer = httpClient.uploadUserPhoto(Endpoints.USER_PHOTO_ADD_URL, photo);
				secReceipt = gson.fromJson(jsonBuffer, SecMsgResp.class);
				String msgStr;
				int status;
				if ((secReceipt != null) && (RequestStatus.fromCode(secReceipt.getStatus()) == validStatus)) {
					// The server's own status code is forwarded, which on this path maps to VALID,
					// so PhotoHandler keeps the image.
					status = secReceipt.getStatus();
					// decrypt result: id of photo added
					jsonBuffer = cipher.decryptResponse(authService.getPrivateKey(), secReceipt);
					// The decrypted payload is expected to be a bare number. Anything else throws
					// NumberFormatException, which the catch below logs before sending a failure
					// reply.
					Long id = Long.parseLong(jsonBuffer);
					// Replaces the placeholder id of -1 set in onActivityResult with the
					// server-assigned id before the local insert.
					photo.setUserPhotoId(id.longValue());
					//save to local repo
					savePhotoToDatabase(photo);
					msgStr = activity.getString(R.string.msgUserPhotoAddSuccess);

				} else {
					// The FAIL code is sent so that PhotoHandler, which treats anything but
					// VALID's code as failure, reverts the image.
					status = failStatus.getCode();
					msgStr = activity.getString(R.string.msgUserPhotoAddFail);
				}

				Bundle bundle = new Bundle();
				bundle.putString("Msg_Key", msgStr);
				bundle.putInt("Status_Key", status);
				// Passing null sets no obj; all data travels in the bundle.
				Message respMsg = Message.obtain(replyHandler, null);
				respMsg.setData(bundle);
				respMsg.sendToTarget();

			} catch (RuntimeException rntx) {
				Log.i("SwiftApp", logTag + ".WsRunPhoto.run()--->RNX<" + rntx.getMessage() + ">");
				Bundle failBundle = new Bundle();
				failBundle.putString("Msg_Key", activity.getString(R.string.msgUserPhotoAddFail));
				failBundle.putInt("Status_Key", failStatus.getCode());
				Message failMsg = Message.obtain(replyHandler);
				failMsg.setData(failBundle);
				failMsg.sendToTarget();
			}
		}
	}

	/**
	 * Handles photo upload replies on the UI thread, because onActivityResult constructs it there;
	 * it always toasts Msg_Key and clears the image and click listener unless Status_Key equals
	 * VALID's code.
	 */
	private static class PhotoHandler extends Handler
	{
		private Activity activity;
		private ImageView photoView;

		PhotoHandler(Activity activity, ImageView photoView)
		{
			super();
			this.activity = activity;
			this.photoView = photoView;
		}

		@Override
		public void handleMessage(Message msg)
		{
			Bundle bundle = msg.getData();
			if (bundle.getInt("Status_Key") != RequestStatus.VALID.getCode()) {
				// revert to initial state
				photoView.setImageBitmap(null);
				photoView.setOnClickListener(null);
			}
			Toast.makeText(activity, bundle.getString("Msg_Key"), Toast.LENGTH_LONG).show();
		}
	}

	//**************************************************
	// BundleActionListener methods
	//**************************************************
	@Override
	public void onPrimaryAction(Bundle bundle)
	{
		// Target_Key is the view id that showDobPicker placed in the picker bundle; only the
		// date-of-birth field is handled, and its Result_Key text is written as returned.
		int targetId = bundle.getInt("Target_Key");
		switch (targetId) {
			case R.id.userInfoFragDobEt:
				String selectedDate = bundle.getString("Result_Key");
				dobEt.setText(selectedDate);
				break;

			default:
				break;
		}
	}

	@Override
	public void onSecondaryAction(Bundle bundle)
	{
		// Any positive receipt number reloads the record: the payment fields and restored flag are
		// cleared first, so the reloaded row, not stale state, repaints the form in populateForm.
		int receiptNbr = bundle.getInt("Receipt_Key");
		if (receiptNbr > 0) {
			// force reload of userInfo record
			btNonce = "";
			pmtLabel = "";
			pmtDesc = "";
			restored = false;
			int viewCode = ViewType.USER_INFO.getCode();
			this.getLoaderManager().restartLoader(viewCode, null, this);
		}
	}

	//**************************************************
	// NotifListenerWithHandler methods
	//**************************************************
	@Override
	public void onNotifUpdateWithHandler(Handler handler,
			SyncOperation operation,
			String model,
			String jsonBuffer,
			RequestStatus status,
			String msgTxt)
	{
		// Called from InfoSaveTask's worker thread, so the provider insert or update below also
		// runs off the UI thread, before the UI reply is queued.
		if (status == RequestStatus.SUCCESS) {
			// process incoming json buffer
			try {
				switch (operation) {
					case USER_INFO_ADD:
						// The ADD path inserts a local row built from the server's returned
						// UserInfo; the UPD path overwrites the existing row with it.
						this.insertUserInfo(gson.fromJson(jsonBuffer, UserInfo.class));
						break;
					case USER_INFO_UPD:
						this.updateUserInfo(gson.fromJson(jsonBuffer, UserInfo.class));
						break;
					default:
						break;
				}

				// trigger reply message
				Message msg = Message.obtain(handler);
				Bundle bundle = new Bundle();
				// DoToast_Key 1 makes SaveResultHandler show msgTxt as a toast, as well as
				// resetting the progress bar and button.
				bundle.putInt("DoToast_Key", 1);
				bundle.putString("Desc_Key", msgTxt);
				msg.setData(bundle);
				msg.sendToTarget();

			} catch (RuntimeException rntx) {
				Log.i("SwiftApp", logTag + ".run()--->RNX<" + rntx.getMessage() + ">");
			}

		} else {
			// trigger reply message
			Message msg = Message.obtain(handler);
			Bundle bundle = new Bundle();
			// DoToast_Key 0 only resets the progress bar and button; the failure text is shown in
			// a dialog instead.
			bundle.putInt("DoToast_Key", 0);
			bundle.putString("Desc_Key", msgTxt);
			msg.setData(bundle);
			msg.sendToTarget();
			final String tag = MessageDialog.class.getSimpleName();
			final String dialogMsg = msgTxt;
			// Posting to the same handler runs the dialog on its UI thread, queued after the reset
			// message sent just above.
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					MessageDialog.newInstance(Codes.ActionType.ADD, dialogMsg).show(activity.getFragmentManager(), tag);
				}
			});
		}
	}

	//--------------------------------------------------------
	// callback from Braintree and camera activities
	//--------------------------------------------------------
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// The status message is cleared on every activity result, so the next model built from the
		// form carries an empty message.
		statusMsg = "";
		String msg = "";
		PaymentMethodNonce paymentMethodNonce;
		switch (requestCode) {
			// Camera result; 111 is the request code launchPhotoPicker hands to the photo helper.
			case 111:
				if (resultCode  == activity.RESULT_OK) {
					UserPhotoRaw photoRaw = photoHelper.buildUserPhoto();
					byte[] bytes = photoRaw.getThumbPhoto();
					// A null or empty thumbnail counts as a failed capture and shows the failure
					// dialog instead of uploading.
					if ((bytes != null) && (bytes.length > 0)) {
						// build a local clone
						UserPhoto photo = new UserPhoto();
						// A placeholder id of -1 is used until PhotoUploadTask replaces it with
						// the server id.
						photo.setUserPhotoId(-1L);
						photo.setUserId(authService.getUserId());
						photo.setFileName(photoRaw.getFileName());
						photo.setThumbPhoto(photoRaw.getThumbPhoto());
						photo.setPhoto(photoRaw.getPhoto());

						// upload to WS
						new Thread(new PhotoUploadTask(
								photo,
								new PhotoHandler(activity, photoView))).start();

					} else {
						// report error
						msg = getString(R.string.msgUserPhotoAddFail);
						String fragTag = MessageDialog.class.getSimpleName();
						MessageDialog.newInstance(ActionType.ADD, msg).show(getFragmentManager(), fragTag);
					}
				} else if (resultCode == activity.RESULT_CANCELED) {
					Log.i("SwiftApp", logTag + ".onActivityResult(...)--->cancelled");
				} else {
					Log.i("SwiftApp", logTag + ".onActivityResult(...)--->resultCode != activity.RESULT_OK");
					msg = getString(R.string.msgUserPhotoAddFail);
					String fragTag = MessageDialog.class.getSimpleName();
					MessageDialog.newInstance(ActionType.ADD, msg).show(getFragmentManager(), fragTag);
				}
				break;

			// Braintree drop-in result; 101 is the request code PaymentHandler launched with.
			case 101:
				if (resultCode == Activity.RESULT_OK) {
					paymentMethodNonce = intent.getParcelableExtra("com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD_NONCE");
					// parse BT result
					btNonce = paymentMethodNonce.getNonce();
					pmtLabel = paymentMethodNonce.getTypeLabel();
					pmtDesc = paymentMethodNonce.getDescription();
					paymentText.setText(pmtLabel + " " + pmtDesc);
					// paint status bar
					confirmLayout.setVisibility(View.VISIBLE);
					// Status is shown as pending at once, before the server save completes.
					status = VerificationStatus.PENDING.getCode();
					statusText.setText(VerificationStatus.getLabel(VerificationStatus.fromCode(status)));
					verifHintText.setText(R.string.valVerifStatusPending);
					// save
					saveUserInfo();

				} else if (resultCode == 2) {
					// The result codes 2, 3 and 4 are only logged; the text each log line writes
					// names its case.
					paymentMethodNonce = intent.getParcelableExtra("com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD_NONCE");
					msg = paymentMethodNonce.getDescription();
					Log.i("SwiftApp", logTag + ".onActivityResult(...)--->resultCode == BraintreePaymentActivity.BRAINTREE_RESULT_DEVELOPER_ERROR<" + msg + ">");

				} else if (resultCode == 3) {
					Serializable serializable = intent.getSerializableExtra("com.braintreepayments.api.dropin.EXTRA_ERROR_MESSAGE");
					Log.i("SwiftApp", logTag + ".onActivityResult(...)--->resultCode == BraintreePaymentActivity.BRAINTREE_RESULT_SERVER_ERROR<" + serializable + ">");
					paymentMethodNonce = intent.getParcelableExtra("com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD_NONCE");
					if (paymentMethodNonce != null) {
						msg = paymentMethodNonce.getDescription();
						Log.i("SwiftApp", logTag + ".onActivityResult(...)--->resultCode == BraintreePaymentActivity.BRAINTREE_RESULT_SERVER_ERROR<" + msg + ">");
					}

				} else if (resultCode == 4) {
					Serializable serializable = intent.getSerializableExtra("com.braintreepayments.api.dropin.EXTRA_ERROR_MESSAGE");
					Log.i("SwiftApp", logTag + ".onActivityResult(...)--->resultCode == BraintreePaymentActivity.BRAINTREE_RESULT_SERVER_UNAVAILABLE<" + serializable + ">");

				} else if (resultCode == Activity.RESULT_CANCELED) {
					// hide spinner
					saveProgress.setVisibility(View.GONE);
					// A cancelled drop-in restores the next button and hides progress straight
					// away, since no save follows.
					nextFrame.setOnTouchListener(nextTouchListener);
				}
				break;

			default:
				Log.i("SwiftApp", logTag + ".onActivityResult(...)--->default");
		}
	}

	//**************************************************
	// Android service methods
	//**************************************************
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// Setup runs only for an Activity context; the activity, resolver, action bar and drawable
		// set here are used by onCreate, onCreateView and the menu.
		if (context instanceof Activity) {
			if (authService == null) {
				// The static service is fetched with the context only when the class-load
				// getInstance() left it null.
				authService = UserService.getInstance(context);
			}
			this.activity = (Activity) context;
			this.resolver = activity.getContentResolver();
			this.actionBar = activity.getActionBar();
			this.pressedDrawable = activity.getDrawable(R.drawable.sa_border_std_btn_down);
			try {
				// The host activity must implement UiCallback; otherwise a ClassCastException
				// naming the activity is thrown and attachment fails.
				this.navigator = (UiCallback) activity;
			} catch (ClassCastException classEx) {
				Log.i("SwiftApp", logTag + ".onAttach(Activity activity)--->CCX<" + classEx.getMessage() + ">");
				throw new ClassCastException(activity.toString() + " missing implementation!");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A non-null bundle means recreation after onSaveInstanceState, so the payment, status and
		// userInfo values come from it.
		if (savedInstanceState != null) {
			// Once restored is true, the user info loader is not started and the form's payment and status
			// text are rebuilt from this bundle instead. onSecondaryAction clears the flag to
			// force a reload.
			this.restored = true;
			this.btNonce = savedInstanceState.getString("BtNonce_Key");
			this.pmtLabel = savedInstanceState.getString("PmtLabel_Key");
			this.pmtDesc = savedInstanceState.getString("PmtDesc_Key");
			this.status = savedInstanceState.getInt("VerifStatus_key");
			this.statusMsg = savedInstanceState.getString("VerifMsg_Key");
			String jsonText = savedInstanceState.getString("Content_Key");
			this.userInfo = gson.fromJson(jsonText, UserInfo.class);
		}
		// Both helpers take the activity set in onAttach, which runs before onCreate.
		this.addressValidator = new LocationQueries(activity);
		this.photoHelper = CameraPhotoHelper.getInstance(activity, this);

		// read user info from resolver unless restoring previous state
		if (!restored) {
			int viewCode = ViewType.USER_INFO.getCode();
			this.getLoaderManager().initLoader(viewCode, null, this);
		}
		// The photo loader starts on every creation, restored or not, so the photo is always read
		// from the provider.
		this.getLoaderManager().initLoader(ViewType.USER_PHOTO.getCode(), null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Both loaders read a whole table with no selection or sort; an unknown id returns null.
		Loader<Cursor> loader = null;
		switch (ViewType.fromCode(id)) {
			case USER_INFO:
				loader = new CursorLoader(activity,
						UserInfo2.selUri,
						UserInfo2.projection,
						null,
						null,
						null);
				break;

			case USER_PHOTO:
				loader = new CursorLoader(activity,
						UserPhoto2.selUri,
						UserPhoto2.projection,
						null,
						null,
						null);
				break;

			default:
				Log.i("SwiftApp", logTag + ".onCreateLoader(....)--->DFLT");
		}

		return loader;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// action bar: setup
		actionBar.setDisplayShowTitleEnabled(false);
		// actionBar was captured in onAttach; the inflated custom view replaces the standard
		// title.
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setIcon(R.mipmap.ic_sa_swift_logo_bw);
		LayoutInflater li = activity.getLayoutInflater();
		View v = li.inflate(R.layout.action_bar, null);

		// set screen title
		TextView titleTv = (TextView) v.findViewById(R.id.actionBarTitleTv);
		titleTv.setText(R.string.titleSetup);
		// Help & support
		PressStateListener helpButtonListener = new PressStateListener(
				null, pressedDrawable, new PressStateListener.ReleaseCallback() {
			@Override
			public void onRelease()
			{
				navigator.onNavigate(Codes.ScreenId.HELP_SUPPORT, new Bundle());
			}
		});
		// Releasing a press on the screen title navigates to help and support.
		titleTv.setOnTouchListener(helpButtonListener);

		actionBar.setCustomView(v);

		// menu: setup
		menu.clear();
		// The menu is cleared before inflating, so items added earlier are not duplicated.
		inflater.inflate(R.menu.sa_all_ab_mn, menu);

		// home actionView
		MenuItem homeMenuItem = menu.findItem(R.id.abMnHomeItem);
		View homeActnView = homeMenuItem.getActionView();
		homeActnView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				navigator.onNavigate(Codes.ScreenId.SA_MAIN, new Bundle());
			}
		});
		homeMenuItem.setVisible(true);

		// refresh actionView
		MenuItem refreshMenuItem = menu.findItem(R.id.mainActAbMnRefreshItem);
		View refreshActnView = refreshMenuItem.getActionView();
		final ImageView refreshImg = (ImageView) refreshActnView.findViewById(R.id.saAbMnMessageRefreshImg);
		refreshActnView.setOnClickListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The refresh icon spins while the host handles the SYNC_USER_APP_STATE request
				// passed through onAlert.
				refreshImg.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.ic_sa_rotate));
				Bundle bundle = new Bundle();
				int operCode = Codes.SyncOperation.SYNC_USER_APP_STATE.getCode();
				bundle.putInt("SvcType_Key", operCode);
				navigator.onAlert(bundle);
			}
		});
		refreshMenuItem.setVisible(true);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Pressed-state drawable shared by the camera and next buttons.
		Drawable downDr = activity.getDrawable(R.drawable.sa_border_std_btn_down_dr);

		View view = inflater.inflate(R.layout.user_info_frag, container, false);
		photoView = (ImageView) view.findViewById(R.id.userInfoFragUserImg);
		ImageView cameraImg = (ImageView) view.findViewById(R.id.userInfoFragCameraImg);
		cameraImg.setOnTouchListener(new PressStateListener(null, downDr, new PressStateListener.ReleaseCallback()
		{
			@Override
			public void onRelease()
			{
				launchPhotoPicker();
			}
		}));

		nameText = (TextView) view.findViewById(R.id.userInfoFragNameTv);
		emailText = (TextView) view.findViewById(R.id.userInfoFragEmailTv);
		phoneText = (TextView) view.findViewById(R.id.userInfoFragPhoneTv);
		dobEt = (EditText) view.findViewById(R.id.userInfoFragDobEt);
		dobEt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showDobPicker();
			}
		});

		sexSpinner = (Spinner) view.findViewById(R.id.userInfoFragSexSpn);
		List<BasicPairLongStr> sexLabels = Codes.Gender.getTrimmedLabels();
		BasicSpinnerAdapter sexAdapter = new BasicSpinnerAdapter(activity, sexLabels);
		sexSpinner.setAdapter(sexAdapter);

		address1Et = (EditText) view.findViewById(R.id.userInfoFragAddress1Et);
		address2Et = (EditText) view.findViewById(R.id.userInfoFragAddress2Et);
		cityEt = (EditText) view.findViewById(R.id.userInfoFragCityEt);
		stateEt = (EditText) view.findViewById(R.id.userVerifStateEt);
		zipEt = (EditText) view.findViewById(R.id.userInfoFragZipEt);

		paymentText = (TextView) view.findViewById(R.id.userInfoFragPmtTv);

		// Kept as a field so that SaveResultHandler, PaymentHandler and the cancel path can
		// reattach it after detaching it during a request.
		nextTouchListener = new PressStateListener(null, downDr, new PressStateListener.ReleaseCallback() {
			@Override
			public void onRelease() {
				startPaymentVerification();
			}
		});
		nextFrame = (FrameLayout) view.findViewById(R.id.userInfoFragNextFl);
		nextFrame.setOnTouchListener(nextTouchListener);

		confirmLayout = (LinearLayout) view.findViewById(R.id.userInfoFragCfmLl);
		statusText = (TextView) view.findViewById(R.id.userInfoFragStatusTv);
		saveProgress = (ProgressBar) view.findViewById(R.id.userInfoSavePgr);

		verifLayout = (LinearLayout) view.findViewById(R.id.userSetupFragVerifLl);
		verifHintText = (TextView) view.findViewById(R.id.userSetupFragVerifHintMsgTv);

		// populate fields
		showAccountDetails();
		// After a restore the user info loader does not run, so only the payment and status text are
		// repainted here from the saved fields.
		if (restored) {
			// Fills the views from the fields restored in onCreate; otherwise the USER_INFO loader
			// later fills them through populateForm.
			paymentText.setText((pmtLabel != null) ? pmtLabel + " " + pmtDesc : "No Payment info");
			statusText.setText(VerificationStatus.getLabel(VerificationStatus.fromCode(status)));
		}

		// Enables onCreateOptionsMenu for this fragment, which builds the custom action bar.
		setHasOptionsMenu(true);

		return view;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data)
	{
		// The raw LoaderCallbacks interface delivers Object, so the data is cast to the Cursor
		// that both CursorLoaders produce.
		handleLoadedCursor(loader, (Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader loader)
	{
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// Marks this instance as restored too, so a later onCreate on it skips the user info
		// loader.
		this.restored = true;
		// save snapshots on completed steps
		bundle.putString("BtNonce_Key", btNonce);
		bundle.putString("PmtLabel_Key", pmtLabel);
		bundle.putString("PmtDesc_Key", pmtDesc);
		bundle.putInt("VerifStatus_key", status);
		bundle.putString("VerifMsg_Key", statusMsg);
		// A null userInfo serialises to "null", which Gson reads back as null in onCreate, so a
		// fragment without a loaded record is still treated as new and saves in ADD mode.
		bundle.putString("Content_Key", gson.toJson(userInfo));
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	//**************************************************
	// private methods
	//**************************************************
	private String getInvalidFieldsMessage(UserInfo userInfo)
	{
		// Returns an empty string when all checks pass; startPaymentVerification tests for exactly
		// that.
		String invalidFields = "";

		// 13+ years old
		Date today = new Date();
		// Users younger than 13 years fail the age check.
		long age = SaUtil.getDifference(userInfo.getDob(), today, SaUtil.DiffUnit.YEAR);
		if (age < 13) {
			invalidFields += "Age, ";
		}

		// address: street given; city, state and zip must be a valid combination
		if (     (userInfo.getAddr1().equals(""))
				|| (!addressValidator.hasLocationAddress(
					userInfo.getCity(), userInfo.getState(), userInfo.getZip()))) {
			// The street line is trimmed in buildUserInfoFromForm, so a blank or whitespace-only
			// first line fails, as does a city, state and zip that LocationQueries does not
			// recognise.
			invalidFields += "Address, ";
		}

		// photo exists
		if (!hasPhoto) {
			// hasPhoto becomes true when a photo row is loaded or shown through showUserPhoto.
			invalidFields += "Self-Photo, ";
		}

		// prepare message with invalid fields
		if (invalidFields.length() > 0) {
			// Example: an age of 12 with no photo gives "Age, Self-Photo, "; dropping the last two
			// characters and prefixing yields "Invalid Age, Self-Photo".
			invalidFields = "Invalid " + invalidFields.substring(0, invalidFields.length() - 2);
		}

		return invalidFields;
	}

	private void showUserPhoto(UserPhoto photo)
	{
		// The full-size photo is kept for the expand dialog; only the thumbnail is decoded for the
		// view.
		userPhoto = photo; // full size
		if (userPhoto != null) {
			hasPhoto = true;
			byte[] bytes = userPhoto.getThumbPhoto();
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			photoView.setImageBitmap(bitmap);
			// Releasing a press on the thumbnail opens the expanded photo dialog.
			photoView.setOnTouchListener(new ColorFilterTouchListener(new ColorFilterTouchListener.ReleaseCallback()
			{
				@Override
				public void onRelease()
				{
					showPhotoOptions();
				}
			}));

		} else {
			photoView.setOnTouchListener(null);
		}
	}

	private Uri savePhotoToDatabase(UserPhoto photo)
	{
		// remove current
		resolver.delete(UserPhoto2.delUri, null, null);
		// adding new
		ContentValues values = contentMapper.userPhotoToValues(photo);
		return resolver.insert(UserPhoto2.insUri, values);
	}

	private void populateForm(UserInfo userInfo)
	{
		//dobEt
		java.util.Date date = userInfo.getDob();
		// The stored date of birth is shown as text in the form's date format, which the DOB
		// picker reads back as its start date.
		dobEt.setText(SaUtil.formatDate(date, Codes.DateTimeFormat.DT_FMT));
		//sexSpinner
		sexSpinner.setSelection(userInfo.getSex());
		//address1Et
		address1Et.setText(userInfo.getAddr1());
		//address2Et
		address2Et.setText(userInfo.getAddr2());
		//cityEt
		cityEt.setText(userInfo.getCity());
		//stateEt
		stateEt.setText(userInfo.getState());
		//zipEt
		zipEt.setText(userInfo.getZip());
		// payment
		btNonce = userInfo.getBtNonce();
		pmtLabel = userInfo.getPmtLbl();
		pmtDesc = userInfo.getPmtDesc();
		// "No Payment info" appears only when the label is null.
		paymentText.setText((pmtLabel != null) ? pmtLabel + " " + pmtDesc : "No Payment info");
		//status & message
		status = userInfo.getStatus();
		statusText.setText(VerificationStatus.getLabel(VerificationStatus.fromCode(status)));
		// Verified, active, suspended, unrecognised and pending each show their own hint in the
		// verification panel; any other status hides the panel.
		if ((status == VerificationStatus.VERIFIED.getCode()) || (status == VerificationStatus.ACTIVE.getCode())) {
			verifHintText.setText(R.string.valVerifStatusVerified);
			verifLayout.setVisibility(View.VISIBLE);
		} else if (status == VerificationStatus.SUSPENDED.getCode()) {
			verifHintText.setText(R.string.valVerifStatusSuspended);
			verifLayout.setVisibility(View.VISIBLE);
		} else if (status == VerificationStatus.UNRECOGNIZED.getCode()) {
			verifHintText.setText(R.string.valVerifStatusUnrecognized);
			verifLayout.setVisibility(View.VISIBLE);
		} else if (status == VerificationStatus.PENDING.getCode()) {
			verifHintText.setText(R.string.valVerifStatusPending);
			verifLayout.setVisibility(View.VISIBLE);
		} else {
			verifLayout.setVisibility(View.GONE);
		}

		// A suspended account disables the next frame; any other status enables it.
		if (status == VerificationStatus.SUSPENDED.getCode()) {
			nextFrame.setEnabled(false);
		} else {
			nextFrame.setEnabled(true);
		}
	}

	//----------------------------------------------
	// Local database methods
	//----------------------------------------------
	private Uri insertUserInfo(UserInfo userInfo)
	{
		// The insert covers all mapped columns, including ids carried over from the server reply.
		ContentValues values = contentMapper.userInfoToValues(userInfo);
		return resolver.insert(UserInfo2.insUri, values);
	}

	private int updateUserInfo(UserInfo userInfo)
	{
		// The update sets the listed columns on every row at updUri, since no selection is given;
		// dates are written in the date-time pattern.
		ContentValues values = new ContentValues();
		values.put(UserInfo2.DOB, SaUtil.formatDateTime(userInfo.getDob(), Codes.DateFormatPattern.DT_TM_FMT));
		values.put(UserInfo2.SEX, userInfo.getSex());
		values.put(UserInfo2.ADDR1, userInfo.getAddr1());
		values.put(UserInfo2.ADDR2, userInfo.getAddr2());
		values.put(UserInfo2.CITY, userInfo.getCity());
		values.put(UserInfo2.STATE, userInfo.getState());
		values.put(UserInfo2.ZIP, userInfo.getZip());
		values.put(UserInfo2.BT_NONCE, userInfo.getBtNonce());
		values.put(UserInfo2.PMT_LABEL, userInfo.getPmtLbl());
		values.put(UserInfo2.PMT_DESC, userInfo.getPmtDesc());
		values.put(UserInfo2.PMT_STATUS, userInfo.getPmtStatus());
		values.put(UserInfo2.PMT_MSG, userInfo.getPmtMsg());
		values.put(UserInfo2.ACCEPT_TERMS, userInfo.getAcceptTerms());
		values.put(UserInfo2.STATUS, userInfo.getStatus());
		values.put(UserInfo2.STATUS_MSG, userInfo.getStatusMsg());
		values.put(UserInfo2.RCV_E_ADDR, userInfo.getRcvEAddr());
		values.put(UserInfo2.MERCH_ID, userInfo.getMerchId());
		values.put(UserInfo2.MOD_DT, SaUtil.formatDateTime(userInfo.getModDt(), Codes.DateFormatPattern.DT_TM_FMT));

		return resolver.update(UserInfo2.updUri, values, null, null);
	}

	//**************************************************
	// event handlers
	//**************************************************
	private void startPaymentVerification()
	{
		// ensure valid form fields
		UserInfo uiModel = buildUserInfoFromForm();
		// The model is built fresh from the form, so validation sees exactly what the user typed.
		String invalidFields = getInvalidFieldsMessage(uiModel);
		if (invalidFields.equals("")) {
			// hide button and show progress
			nextFrame.setOnTouchListener(null);
			// The touch listener is removed just before this line, so further presses are ignored
			// until a handler or the cancel path reattaches it.
			saveProgress.setVisibility(View.VISIBLE);
			// build token req
			BtToken btToken = new BtToken();
			// The token request names the current user with a service request id of -1 and the
			// current creation time.
			btToken.setUserId(authService.getUserId());
			btToken.setSvcReqId(-1L);
			btToken.setCrtDt(new Date());

			// The token request is encrypted for the server like the info saves; PaymentHandler
			// decrypts the reply.
			SecMsgReq secReq = cipher.buildRequest(
					0,
					authService.getServerPublicKey(),
					gson.toJson(btToken),
					activeCode);
			// send to WS
			new Thread(new HttpsWsRun(
					new PaymentHandler(activity, this),
					Codes.ResourceKind.TOKEN,
					Endpoints.TOKEN_URL,
					"Token",
					Codes.EncodingType.STRING,
					gson.toJson(secReq))).start();

		} else {
			// A failed check opens a dialog listing the failing fields from
			// getInvalidFieldsMessage.
			String msg = getString(R.string.titleFailedValidation);
			String fragTag = FailAlertDialog.class.getSimpleName();
			FailAlertDialog.newInstance(msg, invalidFields).show(activity.getFragmentManager(), fragTag);
		}
	}

	private UserInfo buildUserInfoFromForm()
	{
		Date today = new Date();
		// read form items for update
		UserInfo model = new UserInfo();
		model.setUserId(authService.getUserId());
		// Ids and creation date come from the loaded record when there is one; otherwise -1
		// placeholders and today's date mark a new record.
		if (userInfo != null) {
			model.setDfltLocId(userInfo.getDfltLocId());
			model.setCustId(userInfo.getCustId());
			model.setMerchId(userInfo.getMerchId());
			model.setCrtDt(userInfo.getCrtDt());

		} else {
			model.setDfltLocId(-1L);
			model.setCustId(Long.toString(-1L));
			model.setMerchId(Long.toString(-1L));
			model.setCrtDt(today);
		}
		// The date of birth is parsed from the field's text, which populateForm or the DOB picker
		// wrote.
		model.setDob(SaUtil.parseDateTime(dobEt.getText().toString(), Codes.DateFormatPattern.DT_FMT));
		model.setSex((int) sexSpinner.getSelectedItemId());
		model.setAddr1(address1Et.getText().toString().trim());
		model.setAddr2(address2Et.getText().toString().trim());
		model.setCity(cityEt.getText().toString().trim());
		// State is trimmed and upper-cased; the other text fields are only trimmed.
		model.setState(stateEt.getText().toString().trim().toUpperCase());
		model.setZip(zipEt.getText().toString().trim());
		// Every built model is marked pending with an unrecognised payment result and accepted
		// terms, whatever the stored record held.
		model.setStatus(VerificationStatus.PENDING.getCode());
		model.setStatusMsg((statusMsg == null) ? "" : statusMsg);
		model.setPmtStatus(PaymentResult.UNRECOGNIZED.getCode());
		model.setPmtMsg(PaymentResult.UNRECOGNIZED.toString());
		model.setBtNonce(btNonce);
		model.setPmtDesc(pmtDesc);
		model.setPmtLbl(pmtLabel);
		model.setRcvEAddr(authService.getUser().getUsername());
		model.setModDt(new Date());
		model.setAcceptTerms(1);

		return model;
	}

	// save form data: upd|ins local and upd remote
	private void saveUserInfo()
	{
		// build model with payment fields
		UserInfo uiModel = buildUserInfoFromForm();
		uiModel.setBtNonce(btNonce);
		uiModel.setPmtLbl(pmtLabel);
		uiModel.setPmtDesc(pmtDesc);
		// ADD is chosen when no record was loaded or restored, and UPD otherwise; the reply
		// handler gets the current button listener and progress bar so it can restore them.
		Codes.ActionType mode = (userInfo == null) ? Codes.ActionType.ADD : Codes.ActionType.UPD;
		new Thread(new InfoSaveTask(uiModel, mode, this,
				new SaveResultHandler(activity, nextFrame, nextTouchListener, saveProgress))).start();
	}

	// display 'login' info
	private void showAccountDetails()
	{
		User user = authService.getUser();
		nameText.setText(user.getFname() + " " + user.getLname());
		emailText.setText(user.getUsername());
		// The stored phone number is formatted using US numbering rules.
		String phoneNbr = PhoneNumberUtils.formatNumber(user.getPhoneNbr(), "US");
		phoneText.setText(phoneNbr);
	}

	// show user photo
	private void showPhotoOptions()
	{
		String fragTag = ExpandPhotoDialog.class.getSimpleName();
		FragmentManager manager = activity.getFragmentManager();
		// An existing dialog with the same tag is reused, so repeated taps do not stack a second
		// copy.
		Fragment fragment = manager.findFragmentByTag(fragTag);
		if (fragment == null) {
			ExpandPhotoDialog.newInstance(userPhoto.getPhoto()).show(activity.getFragmentManager(), fragTag);
		}
	}

	private void showDobPicker()
	{
		Bundle bundle = new Bundle();
		bundle.putString("Title_Key", getString(R.string.titleDateOfBirth));
		// An empty field starts the picker 13 calendar years before today, using Calendar.add;
		// otherwise it starts from the field's current text.
		if (dobEt.getText().toString().equals("")) {
			// set to today's date - 13 years
			Calendar ccal = Calendar.getInstance();
			ccal.add(Calendar.YEAR, -13);
			bundle.putString("DtStart_Key", SaUtil.formatDate(ccal.getTime(), Codes.DateTimeFormat.DT_FMT));

		} else {
			bundle.putString("DtStart_Key", dobEt.getText().toString());
		}
		bundle.putInt("DtFmt_Key", Codes.DateTimeFormat.DT_FMT.getCode());
		bundle.putString("ActSrc_Key", UserInfoFragment.class.getSimpleName());
		// The target id is returned in the picker's result bundle, and onPrimaryAction uses it to
		// route the date back to the DOB field.
		bundle.putInt("Target_Key", dobEt.getId());
		// Fixed epoch-millisecond lower bound for the picker.
		bundle.putLong("Min_Key", -1261440000000L); // earliest selectable date
		Calendar tcal = Calendar.getInstance();
		// The upper bound subtracts a fixed millisecond span from now, rather than using Calendar
		// arithmetic as the default start date does.
		long maxDt = tcal.getTimeInMillis() - 409968000000L;
		bundle.putLong("Max_Key", maxDt); // 13 years ago

		String fragTag = "Cfm";
		DialogFragment fragment = DatePickerDialogFragment.newInstance(bundle);
		fragment.show(activity.getFragmentManager(), fragTag);
	}

	private void launchPhotoPicker()
	{
		// 111 is the request code that onActivityResult handles as a camera result.
		photoHelper.dispatchCameraIntent2(111);
	}

	/*******************************************
	 * loader results
	 *******************************************/
	@SuppressWarnings("unchecked")
	public void handleLoadedCursor(Loader<Cursor> loader, Cursor cursor)
	{
		// Moves the cursor before its first row, so reading starts at the first row even when a
		// cursor is delivered again.
		cursor.moveToPosition(-1);

		// dispatch on the loader id
		ViewType viewType = ViewType.fromCode(loader.getId());
		switch (viewType) {
			case USER_INFO:
				if (cursor.getCount() > 0) {
					UserInfoMapper mapper = new UserInfoMapper();
					List<UserInfo> infoList = mapper.readUserInfoList(cursor);
					// Only the first row is used; an empty cursor leaves the form as it is.
					userInfo = infoList.get(0);
					populateForm(userInfo);
				}
				break;

			case USER_PHOTO:
				if (cursor.getCount() > 0) {
					// hasPhoto is set here as well as in showUserPhoto, so validation passes once
					// any photo row exists.
					hasPhoto = true;
					UserPhotoMapper mapper = new UserPhotoMapper();
					List<UserPhoto> photoList = mapper.readUserPhotoList(cursor);
					showUserPhoto(photoList.get(0));
				}
				break;

			default:
				Log.i("SwiftApp", logTag + ".onLoadFinished(....)--->DFLT");
		}
	}

}
