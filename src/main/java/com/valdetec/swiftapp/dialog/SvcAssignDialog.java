/*
 * Shows a service request and a proposed servicer assignment for the user to confirm or cancel. On
 * confirm, a background Runnable sends the assignment to a server endpoint and reports back
 * through onNotifUpdateWithHandler. newInstance parses the JSON arguments, and onCreateView fills
 * the layout from them. On success the server's reply is written to the content provider and a
 * message is posted to ResultHandler, which shows a toast and opens request management. The
 * dismissed flag, the two argument values and the parsed models are saved in onSaveInstanceState
 * and restored in onCreate.
 */
package com.valdetec.swiftapp.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.valdetec.lib.model.BasicPairIntInt;
import com.valdetec.lib.model.BasicPairLongStr;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;
import com.valdetec.lib.model.SvcAssign;
import com.valdetec.lib.model.SvcAssignExt;
import com.valdetec.lib.model.SvcReq;
import com.valdetec.lib.model.SvcReqStatus;
import com.valdetec.lib.util.AppConfig;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract;
import com.valdetec.lib.util.Codes.ActionType;
import com.valdetec.lib.util.Codes.BillingUnit;
import com.valdetec.lib.util.Codes.Gender;
import com.valdetec.lib.util.Codes.Recurrence;
import com.valdetec.lib.util.Codes.RequestStatus;
import com.valdetec.lib.util.Codes.ScreenId;
import com.valdetec.lib.util.Codes.ServiceCategory;
import com.valdetec.lib.util.Codes.SyncOperation;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.anim.ContentMapper;
import com.valdetec.swiftapp.anim.ServiceResources;
import com.valdetec.swiftapp.handlers.NotifListenerWithHandler;
import com.valdetec.swiftapp.handlers.UiCallback;
import com.valdetec.swiftapp.service.UserService;
import com.valdetec.swiftapp.svcreq.ServiceMatchFragment;

public class SvcAssignDialog extends DialogFragment implements NotifListenerWithHandler {
	/**
	 * Static, so each constructor call overwrites it with this class's simple name; it only
	 * prefixes log messages.
	 */
	private static String	className;
	private static Gson						gson		= SaUtil.createGson();
	private static ContentMapper			valueMapper	= ContentMapper.getInstance();
	private static UserService				svcService	= UserService.getInstance();
	private static CryptoHelper				secMsgCodec	= CryptoHelper.getInstance();
	/**
	 * Status code passed to buildRequest for every outgoing request, whatever the action type.
	 */
	private static int						activeStatusCode;
	/**
	 * validStatus is compared with the status in the server reply; successStatus and failStatus
	 * are passed to the callback to pick its branch.
	 */
	private static RequestStatus			successStatus, failStatus, validStatus;
	private static ServiceResources			resourceDisplay;

	private ServiceHttpClient				secClient;
	/**
	 * Set only in onAttach; the worker thread also reads it for string resources, so it must be
	 * attached before submit runs.
	 */
	private Activity						activity;
	private UiCallback						navigator;
	private ContentResolver					contentResolver;

	/**
	 * Holds at least ActType_Key and ReqDt_Key; after recreation onCreate rebuilds it with only
	 * those two keys.
	 */
	private Bundle							args;
	private SvcReq							svcReq;
	private SvcAssign						svcAssign;
	/**
	 * Sent back to the navigator as JSON; cancel sets its value to 1 first, while submit sends it
	 * unchanged.
	 */
	private BasicPairIntInt					viewState;
	/**
	 * Set by onDismiss and saved with the instance, so a dialog already closed stays closed when
	 * the fragment is recreated.
	 */
	private boolean							dismissed;

	static {
		activeStatusCode = RequestStatus.ACTIVE.getCode();
		successStatus = RequestStatus.SUCCESS;
		failStatus = RequestStatus.FAIL;
		validStatus = RequestStatus.VALID;
		resourceDisplay = ServiceResources.getInstance();
	}

	/**
	 * The framework recreates fragments through this public no-argument constructor, and
	 * recreation gets its state only from the saved bundle.
	 */
	public SvcAssignDialog() {
		this.secClient = ServiceHttpClient.getInstance();
		this.dismissed = false;
		className = this.getClass().getSimpleName();
	}

	/*
	 * *************************************************************************
	 * 
	 * Private Methods
	 * 
	 * *************************************************************************
	 */
	private Uri insertRecords(SvcAssignExt svcAssignExt) {
		// Inserts the request, then its status, then the assignment; the value returned is the
		// fixed insert URI, not the row URI that insert returns.
		contentResolver.insert(SwiftProviderContract.SvcReq2.insUri, valueMapper.svcReqToValues(svcAssignExt.getSvcReq()));
		contentResolver.insert(SwiftProviderContract.SvcReqStatus2.insUri, valueMapper.svcReqStatusToValues(svcAssignExt.getSvcReqStatus()));
		contentResolver.insert(SwiftProviderContract.SvcAssign2.insUri, valueMapper.svcAssignToValues(svcAssignExt.getSvcAssign()));
		return SwiftProviderContract.SvcAssign2.insUri;
	}

	/**
	 * Fields are set directly rather than through setArguments, so after recreation they come from
	 * onCreate's saved state instead; Content_Key carries the SvcAssign JSON and SvcReqExt_Key the
	 * SvcReq JSON.
	 */
	public static SvcAssignDialog newInstance(Bundle args, BasicPairIntInt viewState) {
		SvcAssignDialog dlg = new SvcAssignDialog();
		dlg.args = args;
		dlg.svcAssign = gson.fromJson(args.getString("Content_Key"), SvcAssign.class);
		dlg.svcReq = gson.fromJson(args.getString("SvcReqExt_Key"), SvcReq.class);
		dlg.viewState = viewState;
		return dlg;
	}

	// Drops the request's stored rows, then inserts the server's version
	private Uri replaceRecords(SvcAssignExt svcAssignExt) {
		// The key is the request id from the server's reply, and rows are deleted in the reverse
		// of the order they are inserted.
		String[] whereArgs = new String[] { Long.toString(svcAssignExt.getSvcReq().getSvcReqId()) };
		contentResolver.delete(SwiftProviderContract.SvcAssign2.delUri, "SvcReqId = ?", whereArgs);
		contentResolver.delete(SwiftProviderContract.SvcReqStatus2.delUri, "SvcReqId = ?", whereArgs);
		contentResolver.delete(SwiftProviderContract.SvcReq2.delUri, "SvcReqId = ?", whereArgs);
		contentResolver.insert(SwiftProviderContract.SvcReq2.insUri, valueMapper.svcReqToValues(svcAssignExt.getSvcReq()));
		contentResolver.insert(SwiftProviderContract.SvcReqStatus2.insUri, valueMapper.svcReqStatusToValues(svcAssignExt.getSvcReqStatus()));
		contentResolver.insert(SwiftProviderContract.SvcAssign2.insUri, valueMapper.svcAssignToValues(svcAssignExt.getSvcAssign()));
		return SwiftProviderContract.SvcAssign2.insUri;
	}

	/**
	 * The navigator is notified before the dialog closes, with the view state value forced to 1.
	 */
	private void cancel() {
		Bundle args = new Bundle();
		args.putString("ActSrc_Key", ServiceMatchFragment.class.getSimpleName());
		viewState.setVal(1);
		args.putString("VwState_Key", gson.toJson(viewState));
		navigator.onNotify(args);
		dismiss();
	}

	/**
	 * The navigator is notified first, so the UI moves on before the network call finishes.
	 * ResultHandler is created here on the click's UI thread and binds to that thread's Looper, so
	 * its messages run on the main thread.
	 */
	private void submit() {
		Bundle args = new Bundle();
		args.putString("ActSrc_Key", ServiceMatchFragment.class.getSimpleName());
		args.putString("VwState_Key", gson.toJson(viewState));
		navigator.onNotify(args);
		ActionType actionType = ActionType.fromCode(this.args.getInt("ActType_Key"));
		// Pairs the request and assignment with a new, empty SvcReqStatus as the request body.
		SvcAssignExt svcAssignExt = new SvcAssignExt(this.svcReq, new SvcReqStatus(), this.svcAssign);
		Thread thread = new Thread(new WsRunSvcAssignExt(svcAssignExt, actionType, this, new ResultHandler(activity, navigator)));
		thread.start();
	}

	/*
	 * *************************************************************************
	 * 
	 * Interfaces and Nested Interfaces
	 * 
	 * *************************************************************************
	 */
	@Override
	public void onNotifUpdateWithHandler(Handler handler, SyncOperation operation, String bundleKey, String response, RequestStatus requestStatus, String message) {
		// Runs on the calling thread, which for this class is the worker thread. Only SUCCESS
		// parses the reply: ADD inserts rows, UPD replaces them, and any other operation writes
		// nothing but still posts the result message.
		if(requestStatus == RequestStatus.SUCCESS) {
			try {
				SvcAssignExt svcAssignExt = gson.fromJson(response, SvcAssignExt.class);
				switch(operation) {
					case SVC_ASSIGN_ADD: {
						insertRecords(svcAssignExt);
						break;
					}
					case SVC_ASSIGN_UPD: {
						replaceRecords(svcAssignExt);
						break;
					}
					default:
						break;
				}
				// The message targets the given handler, so sendToTarget makes ResultHandler show
				// the toast and navigate.
				Message msg = Message.obtain(handler);
				Bundle result = new Bundle();
				result.putString("Desc_Key", message);
				result.putInt("ActType_Key", ActionType.ASSIGN.getCode());
				msg.setData(result);
				msg.sendToTarget();
				// A RuntimeException from parsing or the provider skips the message, so no toast
				// or navigation follows, and it is only logged.
				this.dismiss();
			} catch(RuntimeException rx) {
				Log.i("SwiftApp", className + ".dispatchClientCb(...)--->RNX<" + rx.getMessage() + ">");
			}
		} else {
			// On failure the message is shown in a MessageDialog tagged ADD, whatever the
			// operation was.
			MessageDialog dlg = MessageDialog.newInstance(ActionType.ADD, message);
			dlg.show(activity.getFragmentManager(), MessageDialog.class.getSimpleName());
		}
	}

	/*
	 * *************************************************************************
	 * 
	 * Overridden Public Interfaces and Methods
	 * 
	 * *************************************************************************
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A context that is not an Activity leaves activity, contentResolver and navigator null.
		if(context instanceof Activity) {
			this.activity = (Activity) context;
			contentResolver = activity.getContentResolver();
			try {
				this.navigator = (UiCallback) activity;
			} catch(ClassCastException ccx) {
				Log.i("SwiftApp", className + ".onAttach(Activity activity)--->CCX<" + ccx.getMessage() + ">");
				// The host activity must implement UiCallback; otherwise attaching fails with this
				// rethrown exception.
				throw new ClassCastException(activity.toString() + " missing implementation!");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the keys written by onSaveInstanceState; a first creation keeps the fields set
		// by newInstance.
		if(savedInstanceState != null) {
			this.dismissed = savedInstanceState.getBoolean("Dismiss_Key");
			this.args = new Bundle();
			this.args.putInt("ActType_Key", savedInstanceState.getInt("ActType_Key"));
			this.args.putString("ReqDt_Key", savedInstanceState.getString("ReqDt_Key"));
			this.svcAssign = gson.fromJson(savedInstanceState.getString("Content_Key"), SvcAssign.class);
			this.svcReq = gson.fromJson(savedInstanceState.getString("SvcReqExt_Key"), SvcReq.class);
			this.viewState = gson.fromJson(savedInstanceState.getString("VwState_Key"), BasicPairIntInt.class);
		}
		// Closes a recreated dialog at once if it had been dismissed before the state was saved.
		if(dismissed)
			this.dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup vg, Bundle savedInstanceState) {
		// The title feature must be removed before the content view is set, which is why it
		// happens here; touches outside do not close the dialog, so only the two buttons do.
		Dialog dialog = getDialog();
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);

		View rootView = inflator.inflate(R.layout.svc_assign_dlg, vg, false);
		ImageView imgView = (ImageView) rootView.findViewById(R.id.svcAssignDlgRsrcTypeImg);
		// The request's resource type code selects both the icon and the category name.
		int rsrcType = svcReq.getRsrcType();
		imgView.setImageDrawable(resourceDisplay.getIcon(ServiceCategory.fromCode(rsrcType)));
		TextView tv = (TextView) rootView.findViewById(R.id.svcAssignDlgRsrcTypeTv);
		ServiceCategory category = ServiceCategory.fromCode(rsrcType);
		tv.setText(ServiceCategory.nameFromCode(rsrcType));
		tv = (TextView) rootView.findViewById(R.id.svcAssignDlgSubCatTv);
		String catStr = resourceDisplay.getCategoryName(category, svcReq.getCat1(), svcReq.getCat2());
		tv.setText(String.format(activity.getString(R.string.valDashStr), catStr));
		tv = (TextView) rootView.findViewById(R.id.svcAssignDlgReqDtTv);
		tv.setText(this.args.getString("ReqDt_Key"));
		// The repeat-days row is shown only for DAILY requests and is otherwise left as the layout
		// defines it.
		if(this.svcReq.getRptType() == Recurrence.DAILY.getCode()) {
			LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.svcAssignDlgRptTypeLl);
			ll.setVisibility(View.VISIBLE);
			tv = (TextView) rootView.findViewById(R.id.svcAssignDlgRptDowTv);
			String weekdays = SaUtil.weekdaysAfter(SaUtil.formatDateField(svcReq.getRsrcType(), svcReq.getRefId(), 3), svcReq.getRptDow());
			tv.setText(weekdays);
		}
		tv = (TextView) rootView.findViewById(R.id.svcAssignDlgServicerTv);
		tv.setText(svcAssign.getSvcName());
		tv = (TextView) rootView.findViewById(R.id.svcAssignDlgAgeTv);
		tv.setText(String.valueOf(svcAssign.getSvcAge()));
		tv = (TextView) rootView.findViewById(R.id.svcAssignDlgGenderTv);
		// The gender label is looked up by the assignment's svcSex value.
		tv.setText(Gender.getLabels().get(svcAssign.getSvcSex()).getName());
		tv = (TextView) rootView.findViewById(R.id.svcAssignDlgLocTv);
		tv.setText(svcAssign.getSvcLoc());
		tv = (TextView) rootView.findViewById(R.id.svcAssignDlgRateTv);
		// A DAY billing unit uses the per-day rate string; every other unit falls back to the
		// per-hour string.
		if(svcReq.getDurType() == BillingUnit.DAY.getCode()) {
			tv.setText(String.format(activity.getString(R.string.valRateDay), AppConfig.intFormat.format(svcAssign.getRate())));
		} else {
			tv.setText(String.format(activity.getString(R.string.valRateHr), AppConfig.intFormat.format(svcAssign.getRate())));
		}
		Button btn = (Button) rootView.findViewById(R.id.svcAssignDlgCancelBtn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		btn = (Button) rootView.findViewById(R.id.svcAssignDlgOkBtn);
		// OK starts the worker and then closes the dialog, so the network call continues after the
		// dialog is gone.
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
				dismiss();
			}
		});
		return rootView;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		this.dismissed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Writes the same keys that onCreate reads back.
		savedInstanceState.putBoolean("Dismiss_Key", this.dismissed);
		savedInstanceState.putInt("ActType_Key", this.args.getInt("ActType_Key"));
		savedInstanceState.putString("ReqDt_Key", this.args.getString("ReqDt_Key"));
		savedInstanceState.putString("Content_Key", gson.toJson(this.svcAssign));
		savedInstanceState.putString("SvcReqExt_Key", gson.toJson(this.svcReq));
		savedInstanceState.putString("VwState_Key", gson.toJson(viewState));
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/*
	 * *************************************************************************
	 * 
	 * Nested Classes
	 * 
	 * *************************************************************************
	 */
	private static class ResultHandler extends Handler {
		/**
		 * Static class, so it holds the activity and callback only through these fields and keeps
		 * no implicit link to the dialog.
		 */
		private Activity		activity;
		private UiCallback		navCallback;

		ResultHandler(Activity activity, UiCallback navCallback) {
			this.activity = activity;
			this.navCallback = navCallback;
		}

		@Override
		public void handleMessage(Message msg) {
			// Expects Desc_Key in the message; the navigation bundle is always empty.
			Bundle data = msg.getData();
			Toast toast = Toast.makeText(activity, data.getString("Desc_Key"), Toast.LENGTH_LONG);
			toast.show();
			Bundle args = new Bundle();
			navCallback.onNavigate(ScreenId.SVC_REQ_MGT, args);
		}
	}

	/**
	 * Inner class that uses the dialog's activity and secClient, and is started by submit with the
	 * dialog as callback.
	 */
	private class WsRunSvcAssignExt implements Runnable {
		private SvcAssignExt		ext;
		private ActionType	type;
		private NotifListenerWithHandler	callback;
		private Handler						handler;

		WsRunSvcAssignExt(SvcAssignExt svcAssignExt, ActionType actionType, NotifListenerWithHandler callback, Handler handler) {
			this.ext = svcAssignExt;
			this.type = actionType;
			this.callback = callback;
			this.handler = handler;
		}

		@Override
		public void run() {
			try {
				SecMsgReq smRequest;
				SecMsgResp smResponse;
				String serializedRequest, encryptedResponse, response;
				String service;
				// Each case builds an encrypted request from the JSON of ext with the server's
				// public key, posts it and decrypts a valid reply with the user's private key. ADD
				// and COPY both use the add endpoint and SVC_ASSIGN_ADD; UPD uses the update
				// endpoint but the same success text.
				switch(type) {
					case ADD: {
						service = Endpoints.SVC_ASSIGN_ADD;
						smRequest = secMsgCodec.buildRequest(0, svcService.getServerPublicKey(), gson.toJson(ext), activeStatusCode);
						serializedRequest = gson.toJson(smRequest);
						encryptedResponse = secClient.postJson(service, serializedRequest);
						smResponse = gson.fromJson(encryptedResponse, SecMsgResp.class);
						// A null reply or any status other than VALID takes the failure branch,
						// which passes the failure text as the response.
						if((smResponse != null) && (RequestStatus.fromCode(smResponse.getStatus()) == validStatus)) {
							response = secMsgCodec.decryptResponse(svcService.getPrivateKey(), smResponse);
							callback.onNotifUpdateWithHandler(handler, SyncOperation.SVC_ASSIGN_ADD, "SvcAssign", response, successStatus,
									activity.getString(R.string.msgServicerAssignAddSuccess));
						} else {
							callback.onNotifUpdateWithHandler(handler, SyncOperation.SVC_ASSIGN_ADD, "SvcAssign", activity.getString(R.string.msgServicerAssignAddFail),
									failStatus, activity.getString(R.string.msgServicerAssignAddFail));
						}
						break;
					}
					case UPD: {
						service = Endpoints.SVC_ASSIGN_UPD;
						smRequest = secMsgCodec.buildRequest(0, svcService.getServerPublicKey(), gson.toJson(ext), activeStatusCode);
						serializedRequest = gson.toJson(smRequest);
						encryptedResponse = secClient.postJson(service, serializedRequest);
						smResponse = gson.fromJson(encryptedResponse, SecMsgResp.class);
						if((smResponse != null) && (RequestStatus.fromCode(smResponse.getStatus()) == validStatus)) {
							response = secMsgCodec.decryptResponse(svcService.getPrivateKey(), smResponse);
							callback.onNotifUpdateWithHandler(handler, SyncOperation.SVC_ASSIGN_UPD, "SvcAssign", response, successStatus,
									activity.getString(R.string.msgServicerAssignAddSuccess));
						} else {
							callback.onNotifUpdateWithHandler(handler, SyncOperation.SVC_ASSIGN_UPD, "SvcAssign", activity.getString(R.string.msgServicerAssignAddFail),
									failStatus, activity.getString(R.string.msgServicerAssignAddFail));
						}
						break;
					}
					case COPY: {
						service = Endpoints.SVC_ASSIGN_ADD;
						smRequest = secMsgCodec.buildRequest(0, svcService.getServerPublicKey(), gson.toJson(ext), activeStatusCode);
						serializedRequest = gson.toJson(smRequest);
						encryptedResponse = secClient.postJson(service, serializedRequest);
						smResponse = gson.fromJson(encryptedResponse, SecMsgResp.class);
						if((smResponse != null) && (RequestStatus.fromCode(smResponse.getStatus()) == validStatus)) {
							response = secMsgCodec.decryptResponse(svcService.getPrivateKey(), smResponse);
							callback.onNotifUpdateWithHandler(handler, SyncOperation.SVC_ASSIGN_ADD, "SvcAssign", response, successStatus,
									activity.getString(R.string.msgServicerAssignAddSuccess));
						} else {
							// Only COPY reports the server's own message on failure when a reply
							// was parsed; otherwise the fixed failure text is used.
							callback.onNotifUpdateWithHandler(handler, SyncOperation.SVC_ASSIGN_ADD, "SvcAssign", activity.getString(R.string.msgServicerAssignAddFail),
									failStatus, smResponse != null ? smResponse.getMsg() : activity.getString(R.string.msgServicerAssignAddFail));
						}
						break;
					}
					default:
						// An unhandled action type is only logged, so no callback runs and the
						// handler never gets a message.
						Log.i("SwiftApp", className + ".WsRunSvcAssignExt.run()--->Default<" + type.toString() + ">");
				}
			} catch(RuntimeException rX) {
				// A runtime failure here is logged and reported through the failure path.
				Log.i("SwiftApp", className + ".WsRunSvcAssignExt.run()--->RNX<" + rX.getMessage() + ">");
				// The operation is SVC_ASSIGN_UPD only for UPD; COPY and any other type report as
				// SVC_ASSIGN_ADD.
				callback.onNotifUpdateWithHandler(handler, type == ActionType.UPD ? SyncOperation.SVC_ASSIGN_UPD : SyncOperation.SVC_ASSIGN_ADD, "SvcAssign",
						activity.getString(R.string.msgServicerAssignAddFail), failStatus, activity.getString(R.string.msgServicerAssignAddFail));
			}
		}
	}
}
