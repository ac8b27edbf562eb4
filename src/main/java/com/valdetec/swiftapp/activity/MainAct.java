package com.valdetec.swiftapp.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.braintreepayments.api.models.PaymentMethodNonce;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.gson.Gson;
import com.valdetec.lib.model.BtPmtTrans;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;
import com.valdetec.lib.model.User;
import com.valdetec.lib.model.UserExt;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.anim.AppConstants;
import com.valdetec.swiftapp.anim.ServiceResources;
import com.valdetec.swiftapp.dialog.InvalidDeviceDialog;
import com.valdetec.swiftapp.dialog.MessageDialog;
import com.valdetec.swiftapp.dialog.ServiceCompletionDialog;
import com.valdetec.swiftapp.handlers.AlertMessageHandler;
import com.valdetec.swiftapp.handlers.NotifListener;
import com.valdetec.swiftapp.handlers.NotifListenerWithHandler;
import com.valdetec.swiftapp.handlers.PressDrawableListener;
import com.valdetec.swiftapp.handlers.ToastHandler;
import com.valdetec.swiftapp.handlers.UiCallback;
import com.valdetec.swiftapp.handlers.WsResponseListener;
import com.valdetec.swiftapp.service.GcmRegIntentSvc;
import com.valdetec.swiftapp.service.MainSvc;
import com.valdetec.swiftapp.service.SvcServiceConnection;
import com.valdetec.swiftapp.service.UserService;
import com.valdetec.swiftapp.svcreq.BtPmtTransListener;
import com.valdetec.swiftapp.svcreq.BundleActionListener;
import com.valdetec.swiftapp.svcreq.CancelRequestFragment;
import com.valdetec.swiftapp.svcreq.ChildCareFragment;
import com.valdetec.swiftapp.svcreq.ElectricianProfileFragment;
import com.valdetec.swiftapp.svcreq.HandymanProfileFragment;
import com.valdetec.swiftapp.svcreq.HandymanRequestFragment;
import com.valdetec.swiftapp.svcreq.HelpSupportFragment;
import com.valdetec.swiftapp.svcreq.InstMsgFragment;
import com.valdetec.swiftapp.svcreq.LegalFragment;
import com.valdetec.swiftapp.svcreq.MainFragment;
import com.valdetec.swiftapp.svcreq.NoticeListFragment;
import com.valdetec.swiftapp.svcreq.PetCareProfileFragment;
import com.valdetec.swiftapp.svcreq.ReqSvcMgtFragment;
import com.valdetec.swiftapp.svcreq.RequestHistoryFragment;
import com.valdetec.swiftapp.svcreq.ServiceMatchFragment;
import com.valdetec.swiftapp.svcreq.ServicePhotoFragment;
import com.valdetec.swiftapp.svcreq.ServiceProfileChildCareFragment;
import com.valdetec.swiftapp.svcreq.ServiceProfileEditFragment;
import com.valdetec.swiftapp.svcreq.ServiceProfileFragment;
import com.valdetec.swiftapp.svcreq.ServiceProfileFragment2;
import com.valdetec.swiftapp.svcreq.SvcPfCleanerFragment;
import com.valdetec.swiftapp.svcreq.SvcPfLandscapeFragment;
import com.valdetec.swiftapp.svcreq.SvcReqCleanerFragment;
import com.valdetec.swiftapp.svcreq.SvcReqElectricianFragment;
import com.valdetec.swiftapp.svcreq.SvcReqHelperFragment;
import com.valdetec.swiftapp.svcreq.SvcReqHistFragment;
import com.valdetec.swiftapp.svcreq.SvcReqLandscapeFragment;
import com.valdetec.swiftapp.svcreq.SvcReqMgtFragment;
import com.valdetec.swiftapp.svcreq.SvcReqPetCareFragment;
import com.valdetec.swiftapp.svcreq.SvcReqPlumberFragment;
import com.valdetec.swiftapp.svcreq.TutoringProfileFragment;
import com.valdetec.swiftapp.svcreq.TutoringRequestFragment;
import com.valdetec.swiftapp.svcreq.UserCredentialsFragment;
import com.valdetec.swiftapp.svcreq.UserInfoFragment;
import com.valdetec.swiftapp.svcreq.UserLocationsFragment;

import java.util.Date;

public class MainAct extends Activity implements
		View.OnClickListener,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		BtPmtTransListener,
		UiCallback,
		WsResponseListener,
		NotifListener,
		NotifListenerWithHandler {

	/**
	 * Posts the selected payment to the server on a worker thread. It reports back only through
	 * listener.onNotifUpdateWithHandler, never by touching views directly. The fields are captured
	 * when the task is built, so replacing the activity's pmtTrans afterwards does not change
	 * which object this task sends.
	 */
	private class PaymentAddTask implements Runnable {

		private BtPmtTrans pmtTrans;
		private NotifListenerWithHandler listener;
		private ToastHandler handler;
		private String fragTag;

		PaymentAddTask(BtPmtTrans pmtTrans, NotifListenerWithHandler listener, ToastHandler handler, String fragTag) {

			this.pmtTrans = pmtTrans;
			this.listener = listener;
			this.handler = handler;
			this.fragTag = fragTag;

		}

		@Override
		public void run() {

			try {

				// create the request data
				taskPmtTrans.set(pmtTrans);
				String reqData = gson.toJson(pmtTrans);

				// encrypt
				SecMsgReq reqMsg = cryptoHelper.buildRequest(

						0,
						appService.getServerPublicKey(),
						reqData,
						activeStatusCode);

				// convert to json
				String reqMsgJson = gson.toJson(reqMsg);

				// send the request to the Service Server
				String respMsgJson = requestClient.postJson(Endpoints.PMT_ADD_URL, reqMsgJson);

				// process the response
				SecMsgResp resMsg = gson.fromJson(respMsgJson, SecMsgResp.class);

				// Only a non-null response whose status decodes to VALID is decrypted and reported
				// as success. A null result from fromJson (for example, an empty body) or any
				// other status reports failStatus, with the fail text passed as both data and
				// message.
				if (resMsg != null && Codes.RequestStatus.fromCode(resMsg.getStatus()) == validStatus) {

					// The response is decrypted with the local private key, while the request
					// above was built with the server public key. Swapping either key breaks the
					// exchange.
					String jsonData = cryptoHelper.decryptResponse(appService.getPrivateKey(), resMsg);
					listener.onNotifUpdateWithHandler(handler,

							Codes.SyncOperation.SVC_COMP_PMT_ADD, fragTag,
							jsonData,
							successStatus, getString(R.string.msgPaymentAddSuccess));

				}
				else
					listener.onNotifUpdateWithHandler(handler,

							Codes.SyncOperation.SVC_COMP_PMT_ADD, fragTag,
							getString(R.string.msgPaymentAddFail),
							failStatus, getString(R.string.msgPaymentAddFail));

			}
			catch (RuntimeException rnx) {
				// The failure is reported to the listener, as a refused payment is.
				Log.i("SwiftApp", logTag + ".run()--->RNX<" + rnx.getMessage() + ">");
				listener.onNotifUpdateWithHandler(handler,

						Codes.SyncOperation.SVC_COMP_PMT_ADD, fragTag,
						getString(R.string.msgPaymentAddFail),
						failStatus, getString(R.string.msgPaymentAddFail));
			}

		}

	}

	/**
	 * Static, so every instance shares it. It stays null until the first onCreate assigns it.
	 */
	private static String logTag;

	/**
	 * Static and shared across instances. onCreate and onRestart reassign them, and every other
	 * method assumes they are already set.
	 */
	private static UserService appService;
	private static TelephonyManager telephonyMgr;
	private static Person currentPerson;

	private static Gson gson = SaUtil.createGson();
	private static CryptoHelper cryptoHelper = CryptoHelper.getInstance();

	/**
	 * Static, but also saved and restored through the instance state bundle under "signedIn_Key".
	 */
	private static boolean signedIn = false;

	private static Codes.RequestStatus validStatus = Codes.RequestStatus.VALID;
	private static Codes.RequestStatus successStatus = Codes.RequestStatus.SUCCESS;
	private static Codes.RequestStatus failStatus = Codes.RequestStatus.FAIL;
	private static int activeStatusCode = Codes.RequestStatus.ACTIVE.getCode();

	private FragmentManager fragmentMgr;

	private GoogleApiClient apiClient;

	private SvcServiceConnection mainSvcConn;
	private Intent mainSvcIntent, gcmRegIntent;

	private Drawable borderDrawable;

	private SignInButton signInBtn;
	private TextView loginStatusTv;
	private TextView privacyPolicyTv, conditionOfUseTv;

	private BtPmtTrans pmtTrans;
	private final ThreadLocal<BtPmtTrans> taskPmtTrans = new ThreadLocal<BtPmtTrans>();

	private ServiceHttpClient requestClient = ServiceHttpClient.getInstance();

	/**
	 * isResolving is true only while a resolution activity started with code 9001 is outstanding.
	 * It stops onConnectionFailed from launching a second one.
	 */
	private boolean isResolving = false;
	/**
	 * shouldResolve is set only by a user click (startSignIn). Connection failures from automatic
	 * connects therefore go to the signed-out flow instead of showing resolution screens.
	 */
	private boolean shouldResolve = false;
	/**
	 * hasFrag makes sure the main fragment is added once. It is restored from the bundle so a
	 * recreated activity does not add it again over the restored fragments.
	 */
	private boolean hasFrag = false;
	/**
	 * showPerDlg blocks a second permission request while one is pending.
	 * onRequestPermissionsResult clears it.
	 */
	private boolean showPerDlg = false;

	/**
	 * Decides between a user-fixable Play Services dialog and a toast followed by the signed-out
	 * flow.
	 */
	private void handleConnectionError(ConnectionResult conRs) {

		// check error
		GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		// This checks Play Services availability rather than conRs itself. If that check returns
		// SUCCESS, this method does nothing at all, and shouldResolve is left unchanged.
		int errorCode = api.isGooglePlayServicesAvailable(this);

		// determine if the error will go away if the user takes action
		// if so then show the dialog to handle the error
		if (errorCode !=
				ConnectionResult.SUCCESS) {

			if (api.a(errorCode)) {

				// 9001 is the same request code that onConnectionFailed uses and onActivityResult
				// checks.
				api.getErrorDialog(this, errorCode, 9001, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dlg) {

						shouldResolve = false;
						enterSignedOutFlow();


					}


				})

								.show();

			}
			// where there is no "fix" from the user, for example
			// when the device is unsupported
			else {
				Toast.makeText(this, api.c(errorCode),
						Toast.LENGTH_LONG)

						.show();
				shouldResolve = false;
				enterSignedOutFlow();

			}

		}

	}

	/**
	 * The caller passes its own screen check. A large enough screen means the failure came from
	 * the number or mobile-data check, so the phone number message is kept.
	 */
	private void showValidationError(boolean isTabletSized) {

		String errMsg = getString(R.string.valInvalidPhoneNbr);

		if (!isTabletSized)
			errMsg = getString(R.string.valInvalidScreenSize);

		// show error dialog
		InvalidDeviceDialog dlg = InvalidDeviceDialog.newInstance(Codes.ActionType.ADD, errMsg);
		dlg.show(getFragmentManager(), InvalidDeviceDialog.class.getSimpleName());

		// sign out user
		resetSignIn2();

	}

	/**
	 * Entry point of both flows. Every path with signedIn false, or without a G+ profile, ends in
	 * enterSignedOutFlow.
	 */
	private void proceedSignIn(boolean signedIn) {

		String email, phnNbr;
		String lastName;

		if (signedIn) {

			// dim the Signin button and hide the Privacy Policy, Condition of Use labels
			hideSignInViews();

			// retrieve the G+ user profile
			currentPerson = Plus.g.a(apiClient);

			if (currentPerson != null) {

				// This may be null. onConnected only comes here after checking it is non-null, or
				// after its account-name exception.
				phnNbr = telephonyMgr.getLine1Number();

				// email is the G+ server account name
				email = Plus.h.b(apiClient);

				// fill in the progress label
				loginStatusTv.setText(getString(R.string.valSignedInFmt,
						currentPerson.e()));

				// == APP USAGE FLOW ==
				// 01. First check if any logged in user exists
				// 02. If it exists then we check if it is the same user.  If not, then we show an error
				//	   and sign out.
				// 03. If the same user then check all information matches, in which case we enter the app.
				//     Otherwise, update the user information
				// 04. If no user exists then initialise a new user

				// check if user is in the database and logged-in
				if (appService.isUserLoaded()) {

					// get user
					User user = appService.getUser();

					// the Google account is the same as stored in the local database
					if (appService.isSameUser(currentPerson, email)) {

						// check if all data matches
						if (appService.matchesProfile(currentPerson, email, PhoneNumberUtils.normalizeNumber(phnNbr))) {

							// enter app
							finishSignInSetup();

						}
						else {

							// get the name object
							Person.Name name = currentPerson.h();
							// The last name may be null and is stored as "" instead.
							lastName = name.g();

							// update the user information in the User table
							user.updUser(

									currentPerson.e(),
									name.f(),
									(lastName == null ? "" : lastName),
									name.e(),
									PhoneNumberUtils.normalizeNumber(phnNbr),
									new Date());

							// start update
							appService.updateUserAsync(user, this);

						}

					}
					else {

						// setup message information
						String dispMsg = getString(R.string.valInvalidAccount) + " '" + user.getDispName() + "\"";

						// show error dialog
						MessageDialog dlg = MessageDialog.newInstance(Codes.ActionType.ADD, dispMsg);
						// The stored user is left as it is. Only the Google session is reset, so
						// the device stays tied to the first account.
						dlg.show(getFragmentManager(), MessageDialog.class.getSimpleName());

						// sign out user
						resetSignIn2();


					}

				}
				else {

					// initialise the new user with the G+ user information
					appService.initGoogleUser(currentPerson, this, email, PhoneNumberUtils.normalizeNumber(phnNbr));

				}

			}
			else {

				// user status information
				enterSignedOutFlow();

			}


		}
		else {

			enterSignedOutFlow();

		}


	}

	/**
	 * Stops at the first permission not granted. An empty PERMISSIONS list counts as having
	 * everything.
	 */
	private boolean hasAllPermissions() {

		boolean hasPermis = true;

		for (String perm : AppConstants.Permissions.PERMISSIONS) {

			if (checkCallingOrSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {

				hasPermis = false;
				break;

			}

		}

		return (hasPermis);

	}

	/**
	 * Returns true below API 23, where there are no runtime permissions. From API 23 on, it
	 * returns true only if a rationale is wanted for every permission in the list.
	 */
	private boolean shouldShowPermissionRationale() {

		boolean shouldShow = true;

		// Greater than LOLLIPOP_MR1 means API 23 or later, the first level with runtime
		// permissions.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {

			for (String perm : AppConstants.Permissions.PERMISSIONS) {

				if (shouldShowRequestPermissionRationale(perm) == false) {

					shouldShow = false;
					break;

				}

			}

		}

		return (shouldShow);

	}

	private void requestAppPermissions() {

		// Runs at most once until onRequestPermissionsResult resets showPerDlg.
		if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) &&
				(!showPerDlg)) {

			// trigger the system dialog for the user to grant the permissions
			requestPermissions(AppConstants.Permissions.PERMISSIONS, 10);
			// Request code 10 must match the case in onRequestPermissionsResult.
			showPerDlg = true;

		}

	}

	/**
	 * Uses the width in the current rotation. A 480x800 display passes in landscape (x = 800) but
	 * fails in portrait (x = 480). A width of exactly 720 passes, and 719 does not.
	 */
	private boolean isTabletSized() {

		// check screen type
		Display disp = getWindowManager().getDefaultDisplay();
		Point pt = new Point();
		disp.getSize(pt);

		return (pt.x >= 720 ? true : false);

	}

	/**
	 * shouldResolve must be set before connecting, or a failure from this connect attempt would
	 * not start a resolution.
	 */
	private void startSignIn() {

		// indicate that resolution "may" be needed
		shouldResolve = true;

		// trigger the login dialog
		apiClient.e();

		// update the progress label
		loginStatusTv.setText(R.string.valSigningIn);

	}

	/**
	 * Returns false both when a fix dialog is shown and when the device cannot be fixed. In the
	 * second case the activity is also finished. Its request code 9000 is kept apart from 9001.
	 */
	private boolean checkPlayServices() {

		// check if play services is installed on the device
		GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		int rsCode = api.isGooglePlayServicesAvailable(this);

		if (rsCode !=
				ConnectionResult.SUCCESS) {

			if (api.a(rsCode)) {

				api.getErrorDialog(this, rsCode, 9000)

						.show();

			}
			else {

				Log.i("SwiftApp", logTag + ".This device is not supported.");
				finish();

			}

			return (false);

		}

		return (true);

	}

	private void enterSignedInFlow() {

		proceedSignIn(true);

	}

	private void enterSignedOutFlow() {

		showSignInViews();

	}

	private void initViews() {

		// controls
		loginStatusTv = (TextView)findViewById(R.id.mainActLoginStatusTv);

		// Privacy Policy TextView
		privacyPolicyTv = (TextView)findViewById(R.id.mainActPrivacyPolicyTv);
		// borderDrawable must be loaded before this runs, which is why onCreate loads it before
		// calling initViews.
		privacyPolicyTv.setOnTouchListener(
				new PressDrawableListener(

						null, borderDrawable,
						new PressDrawableListener.ReleaseAction() {

							@Override
							public void onRelease() {

								// navigate to the Privacy Policy
								onNavigate(Codes.ScreenId.PRIVACY_POLICY, new Bundle());

							}

						}

				)

		);

		// Condition Of Use TextView
		conditionOfUseTv = (TextView)findViewById(R.id.mainActConditionOfUseTv);
		conditionOfUseTv.setOnTouchListener(
				new PressDrawableListener(

						null, borderDrawable,
						new PressDrawableListener.ReleaseAction() {

							@Override
							public void onRelease() {

								// navigate to the Terms of Service
								onNavigate(Codes.ScreenId.TERMS_OF_SERVICE, new Bundle());

							}

						})

		);

		// build "SIGNIN with Google" button
		signInBtn = (SignInButton)findViewById(R.id.mainActSignInBtn);

		// set the on-click listener so we "capture" it when it was clicked
		signInBtn.setOnClickListener(this);
		// disable the button until the "handling" process is completed
		signInBtn.setEnabled(false);
		// set the button size
		signInBtn.setSize(SignInButton.SIZE_WIDE);

		// onStart calls initViews again when apiClient is null, so this is also where the client
		// is rebuilt.
		apiClient = new GoogleApiClient.Builder(this)
				.a((GoogleApiClient.ConnectionCallbacks)this)
				.a((GoogleApiClient.OnConnectionFailedListener)this)
				.a(Plus.c)
				.a(new Scope("profile"))
				.a(new Scope("email"))
				.a(new Scope("https://www.googleapis.com/auth/plus.me"))
				.a(Plus.d)
				.b();

	}

	/**
	 * The main fragment is not added to the back stack, so it stays at the bottom. Every later
	 * onNavigate entry sits above it.
	 */
	private void showMainFragment() {

		Bundle b;
		int fragCode;

		if (!hasFrag) {

			FragmentTransaction ft = getFragmentManager().beginTransaction();

			ft.replace(R.id.mainActCont, MainFragment.newInstance(), MainFragment.class.getSimpleName());
			ft.commit();

			hasFrag = true;

		}

		// The intent extras may ask for a start screen. A missing "FragId_Key" reads as 0, and
		// only codes above 0 navigate. The whole extras bundle is passed on as the screen
		// arguments.
		b = getIntent().getExtras();

		// determine if any screen has to be opened after startup
		if (b != null) {

			fragCode = b.getInt("FragId_Key");

			if (fragCode >
					0) {

				onNavigate(Codes.ScreenId.fromCode(fragCode), b);

			}

		}

	}

	/**
	 * Called when sign-in goes ahead. The buttons stay disabled until showSignInViews re-enables
	 * them.
	 */
	private void hideSignInViews() {

		signInBtn.setEnabled(false);

		// detach the click listeners
		conditionOfUseTv.setOnClickListener(null);
		// The labels react through touch listeners, which stay attached. Setting them to GONE is
		// what keeps them from being pressed.
		privacyPolicyTv.setOnClickListener(null);

		// hide labels
		conditionOfUseTv.setVisibility(View.GONE);
		privacyPolicyTv.setVisibility(View.GONE);


	}

	/**
	 * New touch listeners are attached each time, replacing the ones set in initViews.
	 */
	private void showSignInViews() {

		// blank the progress label
		loginStatusTv.setText("");

		// enable the button
		signInBtn.setEnabled(true);

		// set the button size
		signInBtn.setSize(SignInButton.SIZE_WIDE);

		// attach the click to the labels
		privacyPolicyTv.setOnTouchListener(
				new PressDrawableListener(

						null, borderDrawable,
						new PressDrawableListener.ReleaseAction() {

							@Override
							public void onRelease() {

								// navigate to the Privacy Policy
								onNavigate(Codes.ScreenId.PRIVACY_POLICY, new Bundle());

							}

						})

		);

		conditionOfUseTv.setOnTouchListener(
				new PressDrawableListener(

						null, borderDrawable,
						new PressDrawableListener.ReleaseAction() {

							@Override
							public void onRelease() {

								// navigate to the Terms of Service
								onNavigate(Codes.ScreenId.TERMS_OF_SERVICE, new Bundle());

							}

						})

		);

		// show labels
		conditionOfUseTv.setVisibility(View.VISIBLE);
		privacyPolicyTv.setVisibility(View.VISIBLE);

	}

	/**
	 * Returns the screen to the signed-out state. The Google session is cleared only when the
	 * client is connected.
	 */
	private void resetSignIn2() {

		if (apiClient != null) {

			if (apiClient.i()) {

				// user will be asked for Google authentication when signing IN
				// delete the access token, which will force the authentication process when signing IN
				// user will be asked for Google authentication when signing IN
				Plus.h.a(apiClient);
				apiClient.g();

			}

		}
		else {

			Log.i("SwiftApp", logTag + ".resetSignIn()--->googleApiClient is null");

		}

		// show the login
		showSignInViews();

		// With both resolve flags cleared, the next connection failure goes to the signed-out flow
		// until the user clicks sign-in again.
		isResolving = false;
		shouldResolve = false;
		signedIn = false;


	}

	/**
	 * Order matters here. The extra must be on mainSvcIntent before startService. Binding gives
	 * the AlertMessageHandler its link for UI updates. The main fragment is shown last. Several
	 * paths call this, and each call starts and binds the service again.
	 */
	public void finishSignInSetup() {

		// disable the button until the "handling" process is completed
		// hide the Privacy Policy and Condition of Use labels
		hideSignInViews();

		// disable notifications from the server
		mainSvcIntent.putExtra(Codes.SyncOperation.DISABLE_NOTIF.toString(), true);

		// start the messaging service
		startService(mainSvcIntent);

		// bind to the service so we can request the UI update via notifications
		bindService(new Intent(this, MainSvc.class), mainSvcConn, Context.BIND_AUTO_CREATE);

		// do we have Google Play Services?
		if (checkPlayServices())
			// start the GCM instance ID service
			startService(gcmRegIntent);

		showMainFragment();

	}

	/**
	 * "ActSrc_Key" holds the tag of the fragment that raised the dialog. That fragment must
	 * implement BundleActionListener, or the cast throws.
	 */
	@Override
	public void onNotify(Bundle dlgBundle) {

		String fragId = dlgBundle.getString("ActSrc_Key");
		BundleActionListener fragCfm = (BundleActionListener)getFragmentManager().findFragmentByTag(fragId);

		if (fragCfm != null) {

			fragCfm.onPrimaryAction(dlgBundle);

		}
		else
			Log.i("SwiftApp", logTag + ".cfmAct(Bundle dlgBundle)--->FNF");

	}

	/**
	 * Called from PaymentAddTask on its worker thread. tag1 is the fragment tag to notify, and the
	 * text reaches the UI through the handler as "Desc_Key".
	 */
	@Override
	public void onNotifUpdateWithHandler(Handler handler, Codes.SyncOperation op,
										 String tag1, String tag2, Codes.RequestStatus status, String msg) {

		// successful case
		if (status == Codes.RequestStatus.SUCCESS) {

			// notify the fragment
			BundleActionListener fragListener = (BundleActionListener)fragmentMgr.findFragmentByTag(tag1);

			if (fragListener != null)
				fragListener.onSecondaryAction(new Bundle());

			// update the details
			try {

				// set the new request and payment status
				ContentValues cv = new ContentValues();
				// The same values mark the request COMPLETE and its payment SUBMITTED. They are
				// applied to the main request and then to each of its reference ids.
				cv.put(
						"Status",
						Codes.RequestStatus.COMPLETE.getCode());
				cv.put(
						"PmtStatus",
						Codes.PaymentStatus.SUBMITTED.getCode());

				// execute the update
				BtPmtTrans trans = (taskPmtTrans.get() != null ? taskPmtTrans.get() : pmtTrans);
				String[] strArr1 = {Long.toString(trans.getSvcReqId())};
				// Uses the object the running payment task sent, or the activity's pmtTrans field
				// when called from outside a payment task.
				getContentResolver().update(

						SwiftProviderContract.SvcReqStatus2.updUri,
						cv,

						"SvcReqId = ?",
						strArr1);

				// update all requests associated to the service request
				for (long refId : trans.getRefIds()) {

					// execute the update
					strArr1 = new String[]{Long.toString(refId)};
					getContentResolver().update(

							SwiftProviderContract.SvcReqStatus2.updUri,
							cv,

							"SvcReqId = ?",
							strArr1);

				}

				// set the details message
				Message m = Message.obtain(handler);
				Bundle b = new Bundle();
				b.putString("Desc_Key", msg);
				m.setData(b);

				// send the message
				m.sendToTarget();

			}
			catch (RuntimeException rnx) {
				Log.i("SwiftApp", logTag + ".run()--->RNX<" + rnx.getMessage() + ">");
			}

		}
		else {

			// show the dialog message
			MessageDialog msgDlg = MessageDialog.newInstance(Codes.ActionType.ADD, msg);
			msgDlg.show(getFragmentManager(), MessageDialog.class.getSimpleName());

		}

	}

	/**
	 * A failed add or update is only logged. The sign-in views stay hidden, and the app is not
	 * entered.
	 */
	@Override
	public void onNotifUpdate(Codes.SyncOperation op, String tag1, String tag2,
							  Codes.RequestStatus status, String msg) {

		switch (op) {

			case USER_ADD:

				if (status == Codes.RequestStatus.SUCCESS)
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							finishSignInSetup();
						}
					});
				else
					Log.i("SwiftApp", logTag + ".dispatchClientCb(...)--->USER_ADD failed!");

				break;

			case USER_UPD:

				if (status == Codes.RequestStatus.SUCCESS)
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							finishSignInSetup();
						}
					});
				else
					Log.i("SwiftApp", logTag + ".dispatchClientCb(...)--->USER_UPD failed!");

				break;

			case USER_SETTING_UPD:

				// For a settings update, tag2 carries the toast text.
				if (status == Codes.RequestStatus.SUCCESS)
					Toast.makeText(MainAct.this, tag2, Toast.LENGTH_LONG).show();

				break;

			default:
				break;

		}

	}

	/**
	 * Every screen except SA_MAIN is pushed on the back stack under its tag name. Back stack entry
	 * names are therefore never null for entries added here.
	 */
	@Override
	public void onNavigate(Codes.ScreenId screenCode, Bundle b) {

		String name;
		Fragment frag;
		FragmentTransaction ft = fragmentMgr.beginTransaction();

		switch (screenCode) {

			// SA_MAIN pops synchronously until the stack is empty and commits an empty transaction
			// that is not added to the back stack.
			case SA_MAIN:

				// fragment id
				name = "";

				// force remove all fragments from the backstack so we end up in the main screen
				while (fragmentMgr.getBackStackEntryCount() > 0)
					fragmentMgr.popBackStackImmediate();

				break;

			case USER_INFO:

				// fragment id
				name = UserInfoFragment.class.getSimpleName();

				// avoid adding this fragment to the backstack
				fragmentMgr.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				// popBackStack only queues the pop. It still runs before this commit, because both
				// go through the same pending queue in order.
				frag = UserInfoFragment.newInstance();
				ft.replace(R.id.mainActCont, frag, name);
				break;

			case USER_CRED:

				// fragment id
				name = UserCredentialsFragment.class.getSimpleName();

				frag = UserCredentialsFragment.newInstance();
				ft.replace(R.id.mainActCont, frag, name);
				break;

			case USER_LOC:

				// fragment id
				name = UserLocationsFragment.class.getSimpleName();

				frag = UserLocationsFragment.newInstance();
				ft.replace(R.id.mainActCont, frag, name);
				break;

			case SVC_REQ_PET_CARE:

				// fragment id
				name = SvcReqPetCareFragment.class.getSimpleName();

				frag = SvcReqPetCareFragment.newInstance(b);
				ft.replace(R.id.mainActCont, frag, name);
				break;

			case SVC_REQ_TUTORING:

				// fragment id
				name = TutoringRequestFragment.class.getSimpleName();

				frag = TutoringRequestFragment.newInstance(b);
				ft.replace(R.id.mainActCont, frag, name);
				break;

			case SVC_REQ_CHILD_CARE:

				// fragment id
				name = ChildCareFragment.class.getSimpleName();

				frag = ChildCareFragment.newInstance(b);
				ft.replace(R.id.mainActCont, frag, name);
				break;

			case SVC_REQ_CLEANER:

				// fragment id
				name = SvcReqCleanerFragment.class.getSimpleName();

				frag = SvcReqCleanerFragment.newInstance(b);
				ft.replace(R.id.mainActCont, frag, name);
				break;

			case SVC_REQ_HELPER:

				// fragment id
				name = SvcReqHelperFragment.class.getSimpleName();

				frag = SvcReqHelperFragment.newInstance(b);
				ft.replace(R.id.mainActCont, frag, name);
				break;

			case SVC_REQ_LANDSCAPE:

				// fragment id
				name = SvcReqLandscapeFragment.class.getSimpleName();

				frag = SvcReqLandscapeFragment.newInstance(b);
				ft.replace(R.id.mainActCont, frag, name);
				break;

			case SVC_REQ_ELECTRICIAN:

				// fragment id
				name = SvcReqElectricianFragment.class.getSimpleName();

				frag = SvcReqElectricianFragment.newInstance(b);
				ft.replace(R.id.mainActCont, frag, name);
				break;

			case SVC_REQ_HANDYMAN:

				// fragment id
				name = HandymanRequestFragment.class.getSimpleName();

				frag = HandymanRequestFragment.newInstance(b);
				ft.replace(R.id.mainActCont, frag, name);
				break;

			case SVC_REQ_PLUMBER:

				// fragment id
				name = SvcReqPlumberFragment.class.getSimpleName();

				frag = SvcReqPlumberFragment.newInstance(b);
				ft.replace(R.id.mainActCont, frag, name);
				break;

			case SVC_REQ_MGT:

				// remove the main fragment from the backstack
				name = MainFragment.class.getSimpleName();
				fragmentMgr.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				// fragment ids
				name = SvcReqMgtFragment.class.getSimpleName();
				// Declared in this case but shared by the later cases of the same switch block.
				// Each case assigns them before it reads them.
				String name2 = SvcReqHistFragment.class.getSimpleName();
				FragmentManager.BackStackEntry bse;
				// -1 means not found. A higher index is nearer the top of the stack.
				int svcReqMgtIdx = -1;
				int svcReqHistIdx = -1;

				// locate both fragments in the backstack
				for (int i = 0; i < fragmentMgr.getBackStackEntryCount(); i++) {

					bse = fragmentMgr.getBackStackEntryAt(i);

					if (bse.getName().equals(name))
						svcReqMgtIdx = i;

					if (bse.getName().equals(name2))
						svcReqHistIdx = i;

				}

				// At most one of the management and history screens is kept. Example: with Mgt at
				// index 1 and Hist at index 2, the Mgt pop also removes Hist above it. The final
				// else is reached only when Mgt alone is present.
				if ((svcReqHistIdx == -1) &&
					(svcReqMgtIdx == -1))

					// neither fragment is in the backstack
					fragmentMgr.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				else if ((svcReqHistIdx != -1) &&
						 (svcReqMgtIdx == -1))

					// if management fragment not in the stack then remove the history fragment
					fragmentMgr.popBackStack(name2, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				else if ((svcReqHistIdx != -1) &&
						 (svcReqHistIdx < svcReqMgtIdx))

					// if history fragment in the stack before the management fragment then remove the history fragment
					fragmentMgr.popBackStack(name2, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				else if ((svcReqHistIdx != -1) &&
						 (svcReqHistIdx > svcReqMgtIdx))

					// if history fragment in the stack after the management fragment then remove the management fragment
					fragmentMgr.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				else

					// otherwise remove the management fragment so it is reloaded
					fragmentMgr.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				// The management screen is always rebuilt from scratch, never taken from the back
				// stack.
				frag = SvcReqMgtFragment.newInstance();
				ft.replace(R.id.mainActCont, frag, name);
				break;

			case SVC_REQ_HIST:

				// remove the main fragment from the backstack
				name = MainFragment.class.getSimpleName();
				fragmentMgr.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				// fragment ids
				name = SvcReqHistFragment.class.getSimpleName();
				name2 = SvcReqMgtFragment.class.getSimpleName();
				svcReqMgtIdx = -1;
				int svcReqHistIdx2 = -1;

				// locate both fragments in the backstack
				for (int i = 0; i < fragmentMgr.getBackStackEntryCount(); i++) {

					bse = fragmentMgr.getBackStackEntryAt(i);

					if (bse.getName().equals(name))
						svcReqHistIdx2 = i;

					if (bse.getName().equals(name2))
						svcReqMgtIdx = i;

				}

				// Mirror of SVC_REQ_MGT with the roles swapped. The final else is reached only
				// when history alone is present.
				if ((svcReqMgtIdx == -1) &&
					(svcReqHistIdx2 == -1))

					// neither fragment is in the backstack
					fragmentMgr.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				else if ((svcReqMgtIdx != -1) &&
						(svcReqHistIdx2 == -1))

					// if history fragment not in the stack then remove the management fragment
					fragmentMgr.popBackStack(name2, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				else if ((svcReqMgtIdx != -1) &&
						 (svcReqMgtIdx < svcReqHistIdx2))

					// if management fragment in the stack before the history fragment then remove the management fragment
					fragmentMgr.popBackStack(name2, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				else if ((svcReqMgtIdx != -1) &&
						 (svcReqMgtIdx > svcReqHistIdx2))

					// if management fragment in the stack after the history fragment then remove the history fragment
					fragmentMgr.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				else

					// otherwise remove the history fragment so it is reloaded
					fragmentMgr.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				frag = SvcReqHistFragment.newInstance();
				ft.replace(R.id.mainActCont, frag, name);
				break;

			case SVC_PF:

				// remove the main fragment from the backstack
				name = MainFragment.class.getSimpleName();
				fragmentMgr.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				// fragment id
				name = ServiceProfileFragment.class.getSimpleName();

				// avoid adding this fragment to the backstack
				fragmentMgr.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				frag = ServiceProfileFragment.newInstance();
				ft.replace(R.id.mainActCont, frag, name);
				break;

			case SVC_PF_PET_CARE:

				// fragment id
				name = PetCareProfileFragment.class.getSimpleName();

				frag = PetCareProfileFragment.newInstance(b);
				ft.replace(R.id.mainActCont, frag, name);
				break;

			case SVC_PF_TUTORING:

				// fragment id
				name = TutoringProfileFragment.class.getSimpleName();

				frag = TutoringProfileFragment.newInstance(b);
				ft.replace(R.id.mainActCont, frag, name);
				break;

			case SVC_PF_CLEANER:

				// fragment id
				name = SvcPfCleanerFragment.class.getSimpleName();

				frag = SvcPfCleanerFragment.newInstance(b);
				ft.replace(R.id.mainActCont, frag, name);
				break;

			case SVC_PF_LANDSCAPE:

				// fragment id
				name = SvcPfLandscapeFragment.class.getSimpleName();

				frag = SvcPfLandscapeFragment.newInstance(b);
				ft.replace(R.id.mainActCont, frag, name);
				break;

			case SVC_PF_CHILD_CARE:

				// fragment id
				name = ServiceProfileChildCareFragment.class.getSimpleName();

				frag = ServiceProfileChildCareFragment.newInstance(b);
				ft.replace(R.id.mainActCont, frag, name);
				break;

			case SVC_PF_HELPER:

				// fragment id
				name = ServiceProfileEditFragment.class.getSimpleName();

				frag = ServiceProfileEditFragment.newInstance(b);
				ft.replace(R.id.mainActCont, frag, name);
				break;

			case SVC_PF_HANDYMAN:

				// fragment id
				name = HandymanProfileFragment.class.getSimpleName();

				frag = HandymanProfileFragment.newInstance(b);
				ft.replace(R.id.mainActCont, frag, name);
				break;

			case SVC_PF_ELECTRICIAN:

				// fragment id
				name = ElectricianProfileFragment.class.getSimpleName();

				frag = ElectricianProfileFragment.newInstance(b);
				ft.replace(R.id.mainActCont, frag, name);
				break;

			case SVC_PF_PLUMBER:

				// fragment id
				name = ServiceProfileFragment2.class.getSimpleName();

				frag = ServiceProfileFragment2.newInstance(b);
				ft.replace(R.id.mainActCont, frag, name);
				break;

			case REQ_NOTICE:

				// fragment id
				name = NoticeListFragment.class.getSimpleName();

				frag = NoticeListFragment.newInstance();
				ft.replace(R.id.mainActCont, frag, name);

				break;

			case REQ_SVC_MGT:

				// remove the main fragment from the backstack
				name = MainFragment.class.getSimpleName();
				fragmentMgr.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				// fragment ids
				name = ReqSvcMgtFragment.class.getSimpleName();
				name2 = RequestHistoryFragment.class.getSimpleName();
				svcReqHistIdx = -1;
				svcReqMgtIdx = -1;

				// locate both fragments in the backstack
				for (int i = 0; i < fragmentMgr.getBackStackEntryCount(); i++) {

					bse = fragmentMgr.getBackStackEntryAt(i);

					if (bse.getName().equals(name))
						svcReqMgtIdx = i;

					if (bse.getName().equals(name2))
						svcReqHistIdx = i;

				}

				// Same pairing rule as SVC_REQ_MGT, applied to the request management and request
				// history screens.
				if ((svcReqHistIdx == -1) &&
					(svcReqMgtIdx == -1))

					// neither fragment is in the backstack
					fragmentMgr.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				else if ((svcReqHistIdx != -1) &&
						 (svcReqMgtIdx == -1))

					// if management fragment not in the stack then remove the history fragment
					fragmentMgr.popBackStack(name2, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				else if ((svcReqHistIdx != -1) &&
						 (svcReqHistIdx < svcReqMgtIdx))

					// if history fragment in the stack before the management fragment then remove the history fragment
					fragmentMgr.popBackStack(name2, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				else if ((svcReqHistIdx != -1) &&
						 (svcReqHistIdx > svcReqMgtIdx))

					// if history fragment in the stack after the management fragment then remove the management fragment
					fragmentMgr.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				else

					// otherwise remove the management fragment so it is reloaded
					fragmentMgr.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				frag = ReqSvcMgtFragment.newInstance();
				ft.replace(R.id.mainActCont, frag, name);

				break;

			case REQ_SVC_HIST:

				// remove the main fragment from the backstack
				name = MainFragment.class.getSimpleName();
				fragmentMgr.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				// fragment ids
				name = RequestHistoryFragment.class.getSimpleName();
				name2 = ReqSvcMgtFragment.class.getSimpleName();
				svcReqMgtIdx = -1;
				svcReqHistIdx = -1;

				// locate both fragments in the backstack
				for (int i = 0; i < fragmentMgr.getBackStackEntryCount(); i++) {

					bse = fragmentMgr.getBackStackEntryAt(i);

					if (bse.getName().equals(name))
						svcReqHistIdx = i;

					if (bse.getName().equals(name2))
						svcReqMgtIdx = i;

				}

				// Mirror of REQ_SVC_MGT. The final else is reached only when history alone is
				// present.
				if ((svcReqMgtIdx == -1) &&
					(svcReqHistIdx == -1))

					// neither fragment is in the backstack
					fragmentMgr.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				else if ((svcReqMgtIdx != -1) &&
						(svcReqHistIdx == -1))

					// if history fragment not in the stack then remove the management fragment
					fragmentMgr.popBackStack(name2, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				else if ((svcReqMgtIdx != -1) &&
						 (svcReqMgtIdx < svcReqHistIdx))

					// if management fragment in the stack before the history fragment then remove the management fragment
					fragmentMgr.popBackStack(name2, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				else if ((svcReqMgtIdx != -1) &&
						 (svcReqMgtIdx > svcReqHistIdx))

					// if management fragment in the stack after the history fragment then remove the history fragment
					fragmentMgr.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				else

					// otherwise remove the history fragment so it is reloaded
					fragmentMgr.popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);

				frag = RequestHistoryFragment.newInstance();
				ft.replace(R.id.mainActCont, frag, name);

				break;

			case SVC_MATCH_RS_EXT:

				// fragment id
				name = ServiceMatchFragment.class.getSimpleName();

				frag = ServiceMatchFragment.newInstance(b);
				ft.replace(R.id.mainActCont, frag, name);

				break;

			case SVC_PHOTO_VW:

				// fragment id
				name = ServicePhotoFragment.class.getSimpleName();

				// b must not be null. A missing "SvcReqId_Key" gives 0L.
				frag = ServicePhotoFragment.newInstance(b.getLong("SvcReqId_Key"));
				ft.replace(R.id.mainActCont, frag, name);

				break;

			case HELP_SUPPORT:

				name = HelpSupportFragment.class.getSimpleName();

				frag = HelpSupportFragment.getInstance();
				ft.replace(R.id.mainActCont, frag, name);

				break;

			case INST_MSG_FRAG:

				// fragment id
				name = InstMsgFragment.class.getSimpleName();

				frag = InstMsgFragment.getInstance();
				ft.replace(R.id.mainActCont, frag, name);

				break;

			case PRIVACY_POLICY:

				// fragment id
				name = LegalFragment.class.getSimpleName();

				// check if the fragment is already loaded, in which case we remove it
				if (fragmentMgr.findFragmentByTag(name) != null)
					fragmentMgr.popBackStack();

				// Both legal documents share the LegalFragment tag. If one is already loaded, the
				// top entry is popped first, so switching documents does not stack them.
				frag = LegalFragment.newInstance(Codes.LegalDocument.PRIVACY_POLICY.getCode());
				ft.replace(R.id.mainActCont, frag, name);

				break;

			case TERMS_OF_SERVICE:

				// fragment id
				name = LegalFragment.class.getSimpleName();

				// check if the fragment is already loaded, in which case we remove it
				if (fragmentMgr.findFragmentByTag(name) != null)
					fragmentMgr.popBackStack();

				frag = LegalFragment.newInstance(Codes.LegalDocument.TERMS_OF_SERVICE.getCode());
				ft.replace(R.id.mainActCont, frag, name);

				break;

			case REQ_CANCEL_FRAG:

				// fragment id
				name = CancelRequestFragment.class.getSimpleName();

				// check if the fragment is already loaded, in which case we remove it
				if (fragmentMgr.findFragmentByTag(name) != null)
					fragmentMgr.popBackStack();

				frag = CancelRequestFragment.newInstance(b);
				ft.replace(R.id.mainActCont, frag, name);

				break;

			case SVC_COMP_FRAG:

				// Fragment ID
				name = "";

				// No fragment is replaced. The empty transaction is still pushed under the name
				// "".
				break;

			default:

				Log.i("SwiftApp", logTag + ".switchFrag(int index, SAEUtil.FRAG_ID fragId, Bundle fragBundle)---------->INVALID.  NEED FIXING!");
				name = "";

		}

		// The default case and SVC_COMP_FRAG also push an entry here, under "".
		if (screenCode != Codes.ScreenId.SA_MAIN)
			ft.addToBackStack(name);

		ft.commit();

	}

	@Override
	public void onServerResponse(Codes.EntityKind entKind, int status, String entCode, String respMsgJson) {

		Codes.ExistenceState existState;

		switch (entKind) {

			case USER:

				// The int status is read as an ExistenceState. EXISTING and UPDATE_REQ are handled
				// the same way: store the UserExt, then enter the app.
				existState = Codes.ExistenceState.fromCode(status);

				if (existState == Codes.ExistenceState.EXISTING) {

					// store the extended user data
					// convert json -> UserExt object
					UserExt userExt = gson.fromJson(respMsgJson, UserExt.class);
					appService.insertUserExt(userExt);

					// get rid of blocking screen and populate all data
					finishSignInSetup();

				}
				else if (existState == Codes.ExistenceState.UPDATE_REQ) {

					// store the extended user data
					// convert json -> UserExt object
					UserExt userExt = gson.fromJson(respMsgJson, UserExt.class);
					appService.insertUserExt(userExt);

					// get rid of blocking screen and populate all data
					finishSignInSetup();

				}
				else if (existState == Codes.ExistenceState.NON_EXISTING) {

					// get the name object
					Person.Name name = currentPerson.h();
					// currentPerson is set in proceedSignIn and must be non-null here. A null last
					// name becomes "".
					String lastName = name.g();
					Date now = new Date();

					// build the request
					User user = new User(

							-1L,
							currentPerson.g(),
							Plus.h.b(apiClient),	// tie the email account name to the specific user behalf
							currentPerson.e(),
							name.f(),
							(lastName == null ? "" : lastName),
							name.e(),
							PhoneNumberUtils.normalizeNumber(telephonyMgr.getLine1Number()),

							Codes.RequestStatus.ACTIVE.getCode(),

							now,
							now);

					// start add
					appService.addUserAsync(user, this);

				}
				else {
					Log.i("SwiftApp", logTag + ".handleEvent(SAEUtil.HANDLER_TYPE handlerType, int status, String dataTag, String json)----------->INVALID RESPONSE!");
					resetSignIn2();
				}

				break;

			default:
				break;

		}

	}

	@Override
	public void onBtPmtTransSelected(BtPmtTrans pmtTrans) {

		// update the transaction
		this.pmtTrans = pmtTrans;

	}

	@Override
	public void onRawData(byte[] byteArr) {

	}

	@Override
	public void onAlert(Bundle b) {

		// "SvcType_Key" becomes the message what code, with both args set to 0. A missing key
		// sends what = 0.
		int svcType = b.getInt("SvcType_Key");
		Message m = Message.obtain(null, svcType, 0, 0);

		// attach the bundle
		m.setData(b);

		// send the message
		mainSvcConn.sendToSvc(m);

		b.getInt("Receipt_Key");
		Codes.SyncOperation.fromCode(svcType);

	}

	/**
	 * Called when an activity you launched exits, giving you the requestCode
	 * you started it with, the resultCode it returned, and any additional
	 * data from it. The resultCode will be RESULT_CANCELED if the activity
	 * explicitly returned that, didn't return any result, or crashed during
	 * its operation.
	 * <p/>
	 * <p>You will receive this call immediately before onResume() when your
	 * activity is re-starting.
	 * <p/>
	 *
	 * @param requestCode The integer request code originally supplied to
	 *                    startActivityForResult(), allowing you to identify who this
	 *                    result came from.
	 * @param resultCode  The integer result code returned by the child activity
	 *                    through its setResult().
	 * @param data        An Intent, which can return result data to the caller
	 *                    (various data can be attached to Intent "extras").
	 * @see #startActivityForResult
	 * @see #createPendingResult
	 * @see #setResult(int)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,

									Intent data) {

		super.onActivityResult(requestCode,
				resultCode,
				data);
		
		// After a failed resolution, shouldResolve is cleared so that the reconnect below falls
		// into the signed-out flow instead of relaunching the resolution.
		if (requestCode ==
				9001) {

			// was the resolution successful
			if (resultCode !=
					RESULT_OK)

				// something went wrong
				// the dialog cannot logout because of the dialog action (cancelled)
				shouldResolve = false;

			// attempt to resolve the error
			isResolving = false;
			apiClient.e();

		}
		else if (requestCode == 100 &&
				resultCode == Activity.RESULT_OK) {

			// Requires a non-null data intent carrying the nonce, and a pmtTrans already set by
			// onBtPmtTransSelected. Without either, the next lines throw.
			PaymentMethodNonce nonce = data.getParcelableExtra("com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD_NONCE");

			// get the payment nounce
			pmtTrans.setNonce(nonce.getNonce());

			// get the payment type
			pmtTrans.setPmtLbl(nonce.getTypeLabel());

			// get the payment description
			pmtTrans.setPmtDesc(nonce.getDescription());

			// save it to the server
			PaymentAddTask task = new PaymentAddTask(

					pmtTrans,
					this,
					new ToastHandler(this),
					ServiceCompletionDialog.class.getSimpleName());
			// A plain thread keeps the network call off the UI thread. The result is delivered
			// back to the fragment tagged with the ServiceCompletionDialog name.
			new Thread(task).start();

		}
	
	}

	// ===
	// [API CLIENT]
	// ===

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.mainActSignInBtn:
				startSignIn();

				break;

		}

	}

	@Override
	public void onConnected(Bundle b) {

		// Entry requires a non-null line number, mobile data on (the setting defaults to 1 when
		// absent) and a width of at least 720. One fixed account name is let in even when these
		// checks fail.
		boolean enterApp = false;

		// no need to resolve if connected
		shouldResolve = false;
		// indicate successful signin
		signedIn = true;

		// check the connection type
		boolean mobDataOn = true;

		// check if mobile data is enabled
		if (Settings.Secure.getInt(getContentResolver(), "mobile_data", 1) !=
				1)

			mobDataOn = false;

		// is screen large enough
		boolean isTabletSized = isTabletSized();

		// check if the phone has a number
		if ((telephonyMgr.getLine1Number() != null) &&
				(mobDataOn) &&
				(isTabletSized))

			enterApp = true;

		/**** DEBUG CODE [START] ****/
		else if ((Plus.h.b(apiClient)).equals("developer@mail.example"))
			enterApp = true;

		/**** DEBUG CODE [END] ****/


		if (enterApp)

			// get status details
			enterSignedInFlow();

		else

			// sign out user
			showValidationError(isTabletSized);


	}

	/**
	 * Goes to the signed-out flow when a resolution is already running or the user did not ask to
	 * sign in. Otherwise it resolves when it can, and falls back to the Play Services check when
	 * it cannot.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult conRs) {

		// nothing to resolve
		if (isResolving ||
				!shouldResolve) {

			enterSignedOutFlow();

		}
		// retry the failed resolve if we can
		else if (conRs.a()) {

			try {

				conRs.startResolutionForResult(this, 9001);
				// isResolving is set only after the resolution activity has actually been started.
				isResolving = true;

			}
			catch (IntentSender.SendIntentException isx) {

				Log.i("SwiftApp", logTag + ".onConnectionFailed(ConnectionResult conRs)--->SendIntentException<" + isx.getMessage() + ">");
				isResolving = false;
				// If the resolution cannot be launched, the client reconnects, and shouldResolve
				// is left as is.
				apiClient.e();

			}

		}
		else
			handleConnectionError(conRs);

	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	/**
	 * Called when the activity is starting.  This is where most initialization
	 * should go: calling {@link #setContentView(int)} to inflate the
	 * activity's UI, using {@link #findViewById} to programmatically interact
	 * with widgets in the UI, calling
	 * {@link #managedQuery(android.net.Uri, String[], String, String[], String)} to retrieve
	 * cursors for data being displayed, etc.
	 * <p/>
	 * <p>You can call {@link #finish} from within this function, in
	 * which case onDestroy() will be immediately called without any of the rest
	 * of the activity lifecycle ({@link #onStart}, {@link #onResume},
	 * {@link #onPause}, etc) executing.
	 * <p/>
	 * <p><em>Derived classes must call through to the super class's
	 * implementation of this method.  If they do not, an exception will be
	 * thrown.</em></p>
	 *
	 * @param b If the activity is being re-initialized after
	 *                          previously being shut down then this Bundle contains the data it most
	 *                          recently supplied in {@link #onSaveInstanceState}.  <b><i>Note: Otherwise it is null.</i></b>
	 */
	@Override
	public void onCreate(Bundle b) {

		super.onCreate(b);

		// logTag is static and is used by every log call, so it is set before anything else logs.
		logTag = this.getClass().getSimpleName();

		// keep the soft keyboard hidden
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// setup the connection destined for receiving messages from the service
		AlertMessageHandler mtHandler = new AlertMessageHandler(this, this);
		mainSvcConn = new SvcServiceConnection(mtHandler);

		// appService must exist before isUserLoaded is checked. The welcome screen is started, but
		// this activity keeps initialising behind it.
		appService = UserService.getInstance(getApplicationContext());
		if (!appService.isUserLoaded()) {
			Intent intent = new Intent(this, SaWelcomeAct.class);

			//add extras to the intent:
			Bundle bundle = new Bundle();
			bundle.putString("xyz", "xyz-123");
			intent.putExtras(bundle);
			startActivity(intent);
		}

		telephonyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		setContentView(R.layout.main_act);

		// create the drawable used to represent a border
		borderDrawable = getDrawable(R.drawable.sa_border_ll_down_btnblue1);

		// These keys must match the ones written in onSaveInstanceState. Missing keys read as
		// false.
		if (b != null) {
			// check for a resolution intent already in progress
			isResolving = b.getBoolean("IsResolving_Key");
			shouldResolve = b.getBoolean("ShouldResolve_Key");
			signedIn = b.getBoolean("signedIn_Key");
			hasFrag = b.getBoolean("hasFrag_Key");
			showPerDlg = b.getBoolean("ShowPerDlg_Key");

		}

		// initialize the service resources
		ServiceResources.initInstance(this);

		pmtTrans = (b != null ? gson.fromJson(b.getString("PmtTrans_Key"), BtPmtTrans.class) : null);

		// fragmentMgr and the service intents must be set before any navigation or
		// finishSignInSetup call.
		fragmentMgr = getFragmentManager();
		mainSvcIntent = new Intent(getApplicationContext(), MainSvc.class);
		gcmRegIntent = new Intent(this, GcmRegIntentSvc.class);

		// Runs last, because it needs borderDrawable and builds apiClient.
		initViews();

	}

	/**
	 * Initialize the contents of the Activity's standard options menu.
	 *
	 * @param menu The options menu in which you place your items.
	 * @see #onPrepareOptionsMenu
	 * @see #onOptionsItemSelected
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The menu is cleared and nothing is inflated, so the action bar shows only the custom
		// title view.
		menu.clear();

		// set the title of the Action Bar
		ActionBar ab = getActionBar();
		ab.setDisplayShowTitleEnabled(false);

		ab.setDisplayShowCustomEnabled(true);
		ab.setIcon(R.mipmap.ic_sa_swift_logo_bw);

		// inflate the custom view from an xml layout file
		LayoutInflater li = getLayoutInflater();
		View abView = li.inflate(R.layout.action_bar, null);

		// add the custom view to the action bar
		TextView abTitleTv = (TextView)abView.findViewById(R.id.actionBarTitleTv);
		abTitleTv.setTextColor(getResources().getColor(R.color.black));
		abTitleTv.setText(R.string.app_service_name);
		ab.setCustomView(abView);

		return (super.onCreateOptionsMenu(menu)); 

	}

	/**
	 * This hook is called whenever an item in your options menu is selected.
	 * The default implementation simply returns false to have the normal
	 * processing happen (calling the item's Runnable or sending a message to
	 * its Handler as appropriate).  You can use this method for any items
	 * for which you would like to do processing without those other
	 * facilities.
	 * <p/>
	 * <p>Derived classes should call through to the base class for it to
	 * perform the default menu handling.</p>
	 *
	 * @param item The menu item that was selected.
	 * @return boolean Return false to allow normal menu processing to
	 * proceed, true to consume it here.
	 * @see #onCreateOptionsMenu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case R.id.mainActAbMnUserSetupItem:
				onNavigate(Codes.ScreenId.USER_INFO, new Bundle());

				break;

			case R.id.mainActAbMnLocationsItem:
				onNavigate(Codes.ScreenId.USER_LOC, new Bundle());

				break;

			case R.id.mainActAbMnCredentialsItem:
				onNavigate(Codes.ScreenId.USER_CRED, new Bundle());

				break;

			case R.id.abMnHelpSupportItem:
				onNavigate(Codes.ScreenId.HELP_SUPPORT, new Bundle());

				break;

			case R.id.abMnLegalPrivacyPolicyItem:
				onNavigate(Codes.ScreenId.PRIVACY_POLICY, new Bundle());

				break;

			case R.id.abMnLegalConditionOfUseItem:
				onNavigate(Codes.ScreenId.TERMS_OF_SERVICE, new Bundle());

				break;

		}

		// Always returns false, even for handled items, so normal menu processing still proceeds.
		return (false);

	}

	@Override
	protected void onPause() {

		super.onPause();

	}

	/**
	 * Prepare the options menu to be displayed.
	 *
	 * @param menu The options menu as last shown or first initialized by
	 *             onCreateOptionsMenu().
	 * @see #onCreateOptionsMenu
	 * @see #onOptionsItemSelected
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return (super.onPrepareOptionsMenu(menu));

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		boolean allGranted = true;

		switch (requestCode) {

			case 10:

				// An empty result array, as from an interrupted request, counts as all granted and
				// leads to a connect.
				for (int result : grantResults) {

					if (result != PackageManager.PERMISSION_GRANTED) {

						allGranted = false;
						break;

					}

				}

				if (allGranted)

					// resolve connectivity issues
					apiClient.e();

				else
					requestAppPermissions();

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		}

		// flag the current request state
		showPerDlg = false;

	}

	@Override
	public void onRestart() {

		// UserService.getInstance() without a context relies on the instance created in onCreate.
		super.onRestart();

		// reconnect the API client
		apiClient.e();
		// re-create the UserService
		appService = UserService.getInstance();
		// re-create the Telephony manager
		telephonyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

	}

	@Override
	public void onResume() {

		super.onResume();

		invalidateOptionsMenu();

	}

	@Override
	protected void onSaveInstanceState(Bundle b) {

		super.onSaveInstanceState(b);

		// The keys must match those read back in onCreate.
		b.putBoolean("IsResolving_Key", isResolving);
		b.putBoolean("ShouldResolve_Key", shouldResolve);
		b.putBoolean("signedIn_Key", signedIn);
		b.putBoolean("hasFrag_Key", hasFrag);
		b.putBoolean("ShowPerDlg_Key", showPerDlg);
		b.putString("PmtTrans_Key", gson.toJson(pmtTrans));

	}

	@Override
	protected void onStart() {

		// When permissions are granted, either the client is rebuilt with the views or the
		// existing one reconnects. When a rationale is wanted, it connects without asking.
		super.onStart();

		// do we have the appropriate permissions
		if (hasAllPermissions()) {

			// we must re-create it before calling
			if (apiClient == null) {

				// re-create the user interface
				initViews();

			}
			else
				apiClient.e();

		}
		else {

			// should we show an explanation?
			if (shouldShowPermissionRationale())

				// attempt a connection to authenticate automatically or prompt the user to authenticate if needed
				apiClient.e();
			else
				requestAppPermissions();

		}

	}

	@Override
	protected void onStop() {

		super.onStop();

		// disconnect the API client
		apiClient.g();

		// do not process any notifications from the server
		if (mainSvcConn != null) {

			// unbind
			if (mainSvcConn.isBound()) {

				// unbind from all receiving messages from the service
				mainSvcConn.unbind();

				// stopReceiving runs before unbindService. Unbinding happens only when the
				// connection reports it is bound.
				unbindService(mainSvcConn);

			}

		}

	}

}
