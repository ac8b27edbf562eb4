/*
 * Shows a service request's details, lets the user confirm how long the service ran, and then
 * posts a RENDERED status for it. The caller creates it through newInstance with the request view
 * and a view state. onAttach requires the hosting activity to be a UiCallback, which is notified
 * on both cancel and submit. Tapping the duration field opens a picker that steps in days or
 * hours, and the chosen value comes back through onPrimaryAction into svcDuration. Submitting
 * builds a status from the view and svcDuration and hands it to a StatusUpdater on a new thread.
 * That thread encrypts and posts the status, stores the server's reply in the content provider,
 * and reports back through onNotifUpdateWithHandler.
 */
package com.valdetec.swiftapp.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valdetec.lib.util.AppConfig;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.ServiceHttpClient;
import com.valdetec.lib.util.SwiftProviderContract.ReqSvcStatus2;
import com.valdetec.lib.util.Codes.ActionType;
import com.valdetec.lib.util.Codes.BillingUnit;
import com.valdetec.lib.util.Codes.DateFormatPattern;
import com.valdetec.lib.util.Codes.RequestStatus;
import com.valdetec.lib.util.Codes.ServiceCategory;
import com.valdetec.lib.util.Codes.SyncOperation;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.lib.model.BasicPairIntInt;
import com.valdetec.lib.model.ReqSvcStatus;
import com.valdetec.lib.model.ReqSvcVw;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SecMsgResp;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.handlers.NotifListenerWithHandler;
import com.valdetec.swiftapp.handlers.ToastHandler;
import com.valdetec.swiftapp.handlers.UiCallback;
import com.valdetec.swiftapp.svcreq.BundleActionListener;
import com.valdetec.swiftapp.svcreq.ReqSvcMgtFragment;
import com.valdetec.swiftapp.service.UserService;
import com.valdetec.swiftapp.anim.AppConstants;
import com.valdetec.swiftapp.anim.ServiceResources;

import java.util.Date;

/**
 * Dialog for marking a service request as rendered with its service duration.
 * 
 * <br><br>
 * 
 * Provides back integration with host service request view.
 */
public class RenderDialog extends DialogFragment implements BundleActionListener,	NotifListenerWithHandler {
	/**
	 * Shared by every instance; each constructor call overwrites it with the class's simple name,
	 * which is also sent as the ActSrc_Key value to the duration picker.
	 */
	private static String logTag;
	private static Gson gson = SaUtil.createGson();	
	private static UserService userSession = UserService.getInstance();
	private static RequestStatus validStatus = RequestStatus.VALID;
	/**
	 * Builds the encrypted request and decrypts replies in StatusUpdater, using the keys held by
	 * userSession.
	 */
	private static CryptoHelper secCodec = CryptoHelper.getInstance();
	private static RequestStatus successStatus = RequestStatus.SUCCESS;
	private static RequestStatus failStatus = RequestStatus.FAIL;
	private static int activeCode = RequestStatus.ACTIVE.getCode();
	private static ServiceResources iconProvider = ServiceResources.getInstance();
	
	private Activity activity;
	private UiCallback host;
	private ServiceHttpClient formatter = ServiceHttpClient.getInstance();
	/**
	 * Set once the dialog is dismissed and carried through saved state, so a recreated instance
	 * closes itself in onCreate.
	 */
	private boolean dismissed = false;
	private ContentResolver resolver;
	private EditText durationField;
	private ReqSvcVw reqView;
	/**
	 * Host view state sent back as JSON; cancelRender sets its value to 1 before notifying, while
	 * submitRender sends it unchanged.
	 */
	private BasicPairIntInt viewState;
	/**
	 * Duration sent with the status; it starts as the request's default (or the restored value) in
	 * onCreateView and is replaced by each picker result.
	 */
	private double svcDuration = 0.0;
	
	// ************************
	// INNER CLASSES
	// ************************
	/*
	 * Submits the status update and reports the result to the listener.
	 */
	private class StatusUpdater implements Runnable {
		/**
		 * Replaced by the server's decrypted copy on success, so the local store gets the values
		 * the back end returned.
		 */
		private ReqSvcStatus status;
		private NotifListenerWithHandler listener;
		private ToastHandler callback;
		
		StatusUpdater(ReqSvcStatus status, NotifListenerWithHandler listener, ToastHandler callback) {
			this.status = status;
			this.listener = listener;
			this.callback = callback;
		}
		
    	@Override
    	public void run() {   		 
    		try {	 
    			String content = gson.toJson(status);

    			// The status JSON is wrapped for the server's public key; the leading 0 and
    			// activeCode are passed to buildRequest as given.
    			SecMsgReq request = secCodec.buildRequest(0,userSession.getServerPublicKey(),content,activeCode);
   		  
    			String rawJson = formatter.postJson(Endpoints.reqSvcStatusUpdUrl, gson.toJson(request));
    			// A null parse result, such as from an empty body, counts as failure below, as
    			// does any status other than VALID.
    			SecMsgResp response = gson.fromJson(rawJson, SecMsgResp.class);

    			if (response != null && RequestStatus.fromCode(response.getStatus()) == validStatus) {
    				//response valid; decrypt and store the returned status. 
    				String json = secCodec.decryptResponse(userSession.getPrivateKey(),response);
    				
    				status = gson.fromJson(json, ReqSvcStatus.class);
    				// The local provider is updated before the listener is told, so the success
    				// path reports data that is already stored.
    				updateStatus(status);
    				// On success the decrypted JSON is the notification payload; on failure the
    				// failure text stands in for it.
    				listener.onNotifUpdateWithHandler(callback, SyncOperation.REQ_SVC_STATUS_UPD, "ReqSvcStatus", json, 
    						successStatus, activity.getString(R.string.msgReqStatusUpdSuccess)); 
    			} else {
    				//failed submission or failed response
    				listener.onNotifUpdateWithHandler(callback, SyncOperation.REQ_SVC_STATUS_UPD, "ReqSvcStatus", activity.getString(R.string.msgReqStatusUpdFail), 
    						failStatus, activity.getString(R.string.msgReqStatusUpdFail)); 
    			}
    		} catch (RuntimeException rx) {
    			// Any runtime failure while serializing, posting, parsing or decrypting is logged
    			// and reported as a failure, so the listener hears back on every path.
    			Log.i("SwiftApp", logTag + ".run()--->RNX<" + rx.getMessage() + ">");
    			listener.onNotifUpdateWithHandler(callback, SyncOperation.REQ_SVC_STATUS_UPD, "ReqSvcStatus", activity.getString(R.string.msgReqStatusUpdFail), 
    					failStatus, activity.getString(R.string.msgReqStatusUpdFail)); 
    		}	
    	}		
	}
	
	
	// ************************
	// METHODS
	// ************************
	public RenderDialog () {
		logTag = this.getClass().getSimpleName();
	}
	
	/**
	 * Copies the returned status fields into the content provider row whose SvcReqId matches,
	 * formatting ModDt as a date-time string. Returns the number of rows the resolver reports as
	 * updated, which is zero when no local row has that id. Needs resolver, so onAttach must have
	 * run first.
	 */
	private int updateStatus(ReqSvcStatus status) {
		ContentValues values = new ContentValues();	
		
		values.put("Status",status.getStatus());
		values.put("PmtStatus",status.getPmtStatus());
		values.put("PmtEst",status.getPmtEst());
		values.put("ModDt",SaUtil.formatDateTime(status.getModDt(),DateFormatPattern.DT_TM_FMT));
		values.put("SvcDur",status.getSvcDur());
		values.put("Renderable",status.getRenderable());

		String[] colArgs = { Long.toString(status.getSvcReqId()) };
		return resolver.update(ReqSvcStatus2.updUri, values, "SvcReqId = ?", colArgs);
	}	
	
	/**
	 * The two values are set directly on fields rather than in an arguments bundle, so they
	 * survive recreation only through onSaveInstanceState.
	 */
	public static RenderDialog newInstance(ReqSvcVw reqView,BasicPairIntInt viewState) {
		RenderDialog f = new RenderDialog();
		f.reqView = reqView;
		f.viewState = viewState;
		return f;
	}
	
	
	/**
	 * Offers the request's default duration plus fixed steps: five values in quarter-day steps for
	 * day billing, otherwise seven values in half-hour steps. For example, a default of 2 hours
	 * gives 2.0, 2.5, 3.0, 3.5, 4.0, 4.5 and 5.0. Target_Key carries the duration field's id,
	 * which onPrimaryAction matches to route the result back.
	 */
	private void showDurationPicker() {
		if (reqView.getDurType() == BillingUnit.DAY.getCode()) {

			// add configuration data to picker argument bundle	
			double dur = reqView.getDur();
			String[] vals = 
				{ AppConfig.twoDecimalFormat.format(dur),
				AppConfig.twoDecimalFormat.format(dur+0.25),
				AppConfig.twoDecimalFormat.format(dur+0.5),
				AppConfig.twoDecimalFormat.format(dur+0.75),
				AppConfig.twoDecimalFormat.format(dur+1.0)};

			Bundle args = new Bundle();
			args.putString("Title_Key", activity.getString(R.string.titleSvcDurationDay));
			args.putString("ActSrc_Key", logTag);
			args.putInt("Target_Key",durationField.getId());	
			args.putStringArray("Vals_Key", vals);	

			// build and display duration picker	
			DurDayPickerDialog d = DurDayPickerDialog.newInstance(args);
			d.show(activity.getFragmentManager(), "Cfm");
		} else {
			// add configuration data to picker argument bundle	
			double dur = reqView.getDur();
			String[] vals = 
				{ AppConfig.oneDecimalFormat.format(dur),
				AppConfig.oneDecimalFormat.format(dur+0.5),
				AppConfig.oneDecimalFormat.format(dur+1.0),
				AppConfig.oneDecimalFormat.format(dur+1.5),
				AppConfig.oneDecimalFormat.format(dur+2.0),
				AppConfig.oneDecimalFormat.format(dur+2.5),
				AppConfig.oneDecimalFormat.format(dur+3.0)};	

			Bundle args = new Bundle();
			args.putString("Title_Key", activity.getString(R.string.titleSvcDurationHr));
			args.putString("ActSrc_Key", logTag);
			args.putInt("Target_Key",durationField.getId());	
			args.putStringArray("Vals_Key", vals);	

			// build and display duration picker	
			DurHrPickerDialog d = DurHrPickerDialog.newInstance(args);
			d.show(activity.getFragmentManager(), "Cfm");
		}
	}
	
	/*
	 * Dismiss dialog and return to host view.
	 */
	private void cancelRender() {
		Bundle args = new Bundle();
		args.putString("ActSrc_Key", ReqSvcMgtFragment.class.getSimpleName());
		// Value 1 marks the cancelled case for the host; submit leaves the state as it came in.
		viewState.setVal(1);		
		args.putString("VwState_Key", gson.toJson(viewState));
		
		host.onNotify(args);
		
		this.dismiss();

	}
	
	/*
	 * Notify host and submit status update.
	 */
	private void submitRender() {
		//compose bundle with fragment action source and view state and notify host. 
		Bundle args = new Bundle();
		args.putString("ActSrc_Key", ReqSvcMgtFragment.class.getSimpleName());
		args.putString("VwState_Key", gson.toJson(viewState));
		
		// The host is notified before the update is sent, so it does not wait for the server's
		// answer.
		host.onNotify(args);	
		
		// Build document status from svc view with status and submit
		// status updates to back end.
		ReqSvcStatus status = buildStatus();
		// Network work runs off the UI thread; this dialog receives the outcome, and the
		// ToastHandler is the Handler the success message is delivered to.
		Thread t = new Thread(new StatusUpdater(status, this, 	new ToastHandler(activity)));
		t.start();  
	}
	
	/*
	 * Builds document status from service request view to submit for update.
	 */
	private ReqSvcStatus buildStatus( ) {
		ReqSvcStatus status = new ReqSvcStatus();
		
		status.setSvcReqId(reqView.getSvcReqId());
		status.setSvcUserId(userSession.getUserId());
		status.setReqUserId(reqView.getReqUserId());
		status.setReqNoticeId(reqView.getSvcReqNoticeId());
		status.setSvcAcceptId(reqView.getSvcAcceptId());			
		status.setStatus(RequestStatus.RENDERED.getCode());
		
		status.setModDt(new Date());
		status.setSvcDur(svcDuration);
		// The payment estimate is duration times rate, e.g. 2.5 hours at a rate of 40 gives 100.0.
		status.setPmtEst(svcDuration*reqView.getRate());
		status.setRenderable(reqView.getRenderable());
		
		return status;
	}	
	
	// *********************************
	// INTERFACE ACTION LISTENER HANDLERS
	// *********************************
	
	@Override
	public void onPrimaryAction(Bundle args) {
		// Only a result aimed at the duration field is handled. Its text is shown as given and
		// also parsed into svcDuration, so it must be a plain decimal string.
		switch (args.getInt("Target_Key")) {
		case R.id.svcRenderDlgSvcDurationEt: 			
			durationField.setText(args.getString("Result_Key"));
			svcDuration = Double.parseDouble(args.getString("Result_Key"));
			break;
		default: 
			break;
		}	
	}

	@Override
	public void onSecondaryAction(Bundle args) {
	}
	
	
	// *********************************************************************
	// INTERFACE NOTIFICATION UPDATE WITH HANDLER LISTENER HANDLERS
	
	@Override
	public void onNotifUpdateWithHandler(Handler worker, SyncOperation operation, String objType, String notif, RequestStatus status, String message) {
		// Called from the StatusUpdater thread. On success the message text is posted to the
		// supplied Handler and the dialog is closed; otherwise an error dialog shows the message
		// and no dismiss is issued here.
		if (status == RequestStatus.SUCCESS) {
			try {
				Message msg = Message.obtain(worker);

				Bundle b = new Bundle();
				b.putString("Desc_Key", message);
				msg.setData(b);
				msg.sendToTarget();
				
				this.dismiss();			
			} catch (RuntimeException rx) {
				Log.i("SwiftApp", logTag + ".run()--->RNX<" + rx.getMessage() + ">");
			}	
		} else {
			MessageDialog md = MessageDialog.newInstance(ActionType.ADD, message);	
			md.show(activity.getFragmentManager(), MessageDialog.class.getSimpleName());
		}
	}

    // ************************
	// LIFE CYCLE METHODS
	// ************************
	@Override
	public void onAttach(Context c) {
		super.onAttach(c);

		// Only an Activity context sets activity, resolver and host; any other context leaves them
		// null.
		if (c instanceof Activity) {
			activity = (Activity) c;
			resolver = activity.getContentResolver();

			try {
				host = (UiCallback) activity;
			} catch (ClassCastException ccx) {
				Log.i("SwiftApp", logTag + ".onAttach(Activity activity)--->CCX<" + ccx.getMessage() + ">");
				// A host that is not a UiCallback is rejected here, since cancel and submit both
				// call host.onNotify.
				throw new ClassCastException(activity.toString() + " missing implementation!");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores the fields newInstance set, plus the duration and the dismissed flag, using the
		// keys written by onSaveInstanceState.
		if (savedInstanceState != null) {
			dismissed = savedInstanceState.getBoolean("Dismiss_Key");
			reqView = gson.fromJson(savedInstanceState.getString("Content_Key"), ReqSvcVw.class);
			svcDuration = savedInstanceState.getDouble("SvcDuration_Key");
			viewState = gson.fromJson(savedInstanceState.getString("VwState_Key"), BasicPairIntInt.class);
		}

		// A dialog already dismissed before recreation is closed again instead of reappearing.
		if (dismissed) this.dismiss();
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		// The title bar must be removed before the content view is attached.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);

		// construct the parent view for the dialog using the object layout
		View v = inflater.inflate(R.layout.svc_render_dlg, container, false);


		// display service request	
		ServiceCategory tmCat = ServiceCategory.fromCode(reqView.getRsrcType());
		ImageView icon = (ImageView) v.findViewById(R.id.svcRenderDlgRsrcTypeImg);
		icon.setImageDrawable(iconProvider.getIcon(ServiceCategory.fromCode(tmCat.getCode())));
		
		// *******************************************************
		// ReqUser Information
		// *******************************************************	
		TextView refId = (TextView) v.findViewById(R.id.svcRenderDlgRefTv);
		refId.setText(reqView.getRefId());

		TextView tm = (TextView) v.findViewById(R.id.svcRenderDlgSubCatTv);
		tm.setText(iconProvider.getCategoryName(tmCat,reqView.getCat1(),reqView.getCat2()));
		
		tm = (TextView) v.findViewById(R.id.svcRenderDlgRequesterTv);
		tm.setText(reqView.getReqUser());

		// *******************************************************
		// SVC Charge Information
		// *******************************************************	
		TextView rate = (TextView) v.findViewById(R.id.svcRenderDlgRateTv);
		TextView durType = (TextView) v.findViewById(R.id.svcRenderDlgDurTypeLblTv);
		TextView dur = (TextView) v.findViewById(R.id.svcRenderDlgDurationTv);
		durationField = (EditText) v.findViewById(R.id.svcRenderDlgSvcDurationEt);
		// A fresh dialog starts at the request's default duration; a recreated one keeps the
		// duration chosen before.
		double duration = savedInstanceState == null ? reqView.getDur() : svcDuration;

		//display formatted service charge rate and default duration.
		if (reqView.getDurType() == BillingUnit.DAY.getCode()) {
			rate.setText(String.format(activity.getString(R.string.valRateDay), AppConfig.intFormat.format(reqView.getRate())));
			durType.setText(activity.getString(R.string.lblDurDay1));
			dur.setText(AppConfig.intFormat.format(reqView.getDur()));
			durationField.setText(AppConfig.twoDecimalFormat.format(duration));
		} else {
			rate.setText(String.format(activity.getString(R.string.valRateHr), AppConfig.intFormat.format(reqView.getRate())));
			durType.setText(activity.getString(R.string.lblDurHr1));
			dur.setText(AppConfig.oneDecimalFormat.format(reqView.getDur()));
			durationField.setText(AppConfig.oneDecimalFormat.format(duration));
		}
		
		// display svc location	
		TextView loc = (TextView) v.findViewById(R.id.svcRenderDlgLocTv);
		// Duration update arrow animation.
		ImageView soIv = (ImageView) v.findViewById(R.id.svcRenderDlgSvcDurationUpdArrowImg);
		soIv.setAnimation(AppConstants.getFadeAnimation());
		
		// Seeds svcDuration so that submitting without opening the picker sends the shown default.
		svcDuration = duration;
		durationField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDurationPicker();
			}
		});
		loc.setText(String.format(activity.getString(R.string.valLoc1Loc2), reqView.getLocP1(), reqView.getLocP2()));
	
		// *******************************************************
		// Button Bar	
		// *******************************************************
		Button button = (Button) v.findViewById(R.id.svcRenderDlgCancelBtn);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelRender();
			}
		});

		button = (Button) v.findViewById(R.id.svcRenderDlgOkBtn);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				// Submit starts the update thread and the dialog closes at once; the outcome
				// arrives later through onNotifUpdateWithHandler.
				submitRender();
				RenderDialog.this.dismiss();
			}
		});

		return v;
	}

	@Override
	public void onDismiss(DialogInterface d) {
		super.onDismiss(d);
		dismissed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean("Dismiss_Key", dismissed);
		// reqView and viewState are saved as JSON because they are not kept in the fragment
		// arguments.
		outState.putString("Content_Key", gson.toJson(reqView));
		outState.putDouble("SvcDuration_Key", svcDuration);
		outState.putString("VwState_Key", gson.toJson(viewState));
	}

	@Override
	public void onStart() {
		super.onStart();
	}
}
