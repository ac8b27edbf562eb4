/*
 * Fills one row of a service-match result list from a SvcMatchRsExtVw and wires its touch actions.
 * Binding sets the service name, the rate, gender, age, location, distance, rating, description
 * and thumbnail, and marks the selected and status states. Tapping the rating sends a feedback
 * request on a background thread. Tapping the thumbnail fetches the full photo, whose bytes reach
 * PhotoLoadCallback, which opens ExpandPhotoDialog. When the shared touchFlag value is 1 at bind
 * time, tapping the tile checks the request date and opens SvcAssignDialog with an SvcAssign built
 * from the match, passing it the same touchFlag object.
 */
package com.valdetec.swiftapp.listitem;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valdetec.lib.model.BasicPairIntInt;
import com.valdetec.lib.model.BasicUserReq;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SvcAssign;
import com.valdetec.lib.model.SvcMatchRsExtVw;
import com.valdetec.lib.model.SvcReq;
import com.valdetec.lib.util.AppConfig;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.anim.LocationQueries;
import com.valdetec.swiftapp.dialog.ExpandPhotoDialog;
import com.valdetec.swiftapp.dialog.FailAlertDialog;
import com.valdetec.swiftapp.dialog.FeedbackListDialog;
import com.valdetec.swiftapp.dialog.SvcAssignDialog;
import com.valdetec.swiftapp.handlers.ByteArrayMessageHandler;
import com.valdetec.swiftapp.handlers.ColorFilterTouchListener;
import com.valdetec.swiftapp.handlers.ErrorDialogHandler;
import com.valdetec.swiftapp.handlers.PressDrawableListener;
import com.valdetec.swiftapp.handlers.WsResponseListener;
import com.valdetec.swiftapp.runnable.HttpsWsRun;
import com.valdetec.swiftapp.service.UserService;

import java.util.Date;
import java.util.TimeZone;

public class SvcMatchRsRow {
	/**
	 * Shared by every row, and each constructor call overwrites it with the runtime class's simple
	 * name.
	 */
	private static String className;
	private static UserService userService = UserService.getInstance();
	private static CryptoHelper secMsgFactory = CryptoHelper.getInstance();
	private static Gson gson = SaUtil.createGson();
	/**
	 * Status code passed as the last argument of every secure request this class builds.
	 */
	private static int activeStatus = Codes.RequestStatus.ACTIVE
			.getCode();
	private Activity activity;
	private ProgressBar imgProgressBar;
	private PhotoLoadCallback imgCallback;
	private ImageView svcImageView;
	private View rootView;
	private String reqDateTime;
	private SvcMatchRsExtVw matchRs;
	private String timeZoneId;
	private SvcReq svcReq;
	private Codes.ActionType actType;
	private LocationQueries timeHelper;
	/**
	 * Mutable flag shared with SvcAssignDialog; the tile gets a touch listener only when its value
	 * is 1 at bind time.
	 */
	private BasicPairIntInt touchFlag;
	private int rowIndex;
	/**
	 * Compared with rowIndex so that only the selected row shows the history label.
	 */
	private int selectedIndex;

	/**
	 * Binds at once, so rootView must already hold the row layout with every id that bindView
	 * looks up.
	 */
	public SvcMatchRsRow(Activity activity, View rootView, String reqDateTime,
			SvcMatchRsExtVw matchRs, int rowIndex, String timeZoneId,
			SvcReq svcReq, Codes.ActionType type, BasicPairIntInt touchFlag,
			int selectedIndex) {
		className = this.getClass().getSimpleName();
		this.activity = activity;
		this.rootView = rootView;
		this.reqDateTime = reqDateTime;
		this.matchRs = matchRs;
		this.timeZoneId = timeZoneId;
		this.svcReq = svcReq;
		this.actType = type;
		this.touchFlag = touchFlag;
		this.rowIndex = rowIndex;
		this.selectedIndex = selectedIndex;
		this.timeHelper = new LocationQueries(this.activity);
		bindView();
	}

	/**
	 * Looks up each child view by id and fills it from matchRs and svcReq, hiding optional blocks
	 * that have no data.
	 */
	private void bindView() {
		this.rootView.setBackground(this.activity
				.getDrawable(R.drawable.sa_comp_bg_1));
		Drawable selectBack = this.activity
				.getDrawable(R.drawable.sa_border_ll_down_btnblue);
		Drawable touchBack = this.activity
				.getDrawable(R.drawable.sa_border_ll_down_tint);
		TextView histTv = this.rootView.findViewById(R.id.svcMatchRsLvHistTv);
		if (this.selectedIndex == this.rowIndex) {
			histTv.setVisibility(View.VISIBLE);
		} else {
			histTv.setVisibility(View.GONE);
		}
		TextView svcNameTv = this.rootView
				.findViewById(R.id.svcMatchRsLvSvcNameTv);
		svcNameTv.setText(this.matchRs.getSvcName());
		TextView rateTv = this.rootView.findViewById(R.id.svcMatchRsLvRateTv);
		// The request's duration type picks the label: the DAY code gives the per-day format, and
		// any other unit gives the hourly one.
		if (this.svcReq.getDurType() == Codes.BillingUnit.DAY.getCode()) {
			rateTv.setText(String.format(
					this.activity.getString(R.string.valRateDay),
					AppConfig.intFormat.format(this.matchRs.getRate())));
		} else {
			rateTv.setText(String.format(
					this.activity.getString(R.string.valRateHr),
					AppConfig.intFormat.format(this.matchRs.getRate())));
		}
		LinearLayout ratingVw = rootView
				.findViewById(R.id.svcMatchRsLvSvcRatingLl);
		RatingBar ratingRb = rootView
				.findViewById(R.id.svcMatchRsLvSvcRatingRb);
		TextView genderTv = rootView.findViewById(R.id.svcMatchRsLvGenderTv);
		genderTv.setText(Codes.Gender.getLabels().get(
				this.matchRs.getSex()).getName());
		TextView ageTv = rootView.findViewById(R.id.svcMatchRsLvAgeTv);
		ageTv.setText(String.valueOf(this.matchRs.getAge()));
		TextView locTv = rootView.findViewById(R.id.svcMatchRsLvLocTv);
		locTv.setText(matchRs.getLoc());
		TextView distTv = this.rootView
				.findViewById(R.id.svcMatchRsLvDistanceTv);
		double distance = this.matchRs.getDistance();
		// An exact zero distance shows the near-by label; any other value is formatted with one
		// decimal in the miles string.
		if (distance == 0) {
			distTv.setText(activity.getString(R.string.lblNearBy));
		} else {
			distTv.setText(String.format(
					this.activity.getString(R.string.valDistanceMi),
					AppConfig.oneDecimalFormat.format(distance)));
		}
		svcImageView = rootView.findViewById(R.id.svcMatchRsLvSvcImg);
		imgProgressBar = rootView
				.findViewById(R.id.svcMatchRsLvImgPgr);
		// Created before loadPhoto, because the thumbnail's touch listener hands this callback to
		// the photo request's handler.
		this.imgCallback = new PhotoLoadCallback(activity, svcImageView,
				imgProgressBar);
		float rating = (float) this.matchRs.getRating();
		// A rating of 0 counts as unrated, so the rating block is hidden and gets no feedback
		// listener.
		if (rating != 0) {
			ratingRb.setRating(rating);
			ratingVw.setOnTouchListener(new PressDrawableListener(null,
					touchBack, new PressDrawableListener.ReleaseAction() {
						@Override
						public void onRelease() {
							// Feedback flow here
							sendFeedback();
						}
					}));
			ratingVw.setVisibility(View.VISIBLE);
		} else {
			ratingVw.setVisibility(View.GONE);
		}
		LinearLayout descView = rootView
				.findViewById(R.id.svcMatchRsLvSvcDescLl);
		String svcDesc = this.matchRs.getSvcDesc();
		// A null, empty or whitespace-only description hides the whole description block.
		if (svcDesc == null || svcDesc.trim().length() <= 0) {
			descView.setVisibility(View.GONE);
		} else {
			descView.setVisibility(View.VISIBLE);
			TextView descTv = rootView
					.findViewById(R.id.svcMatchRsLvSvcDescTv);
			descTv.setText(svcDesc);
		}
		// Only the thumbnail bytes carried in the match are decoded here, on the calling thread;
		// the full photo loads only when the image is tapped.
		byte[] photoBytes = this.matchRs.getThumbPhoto();
		Bitmap svcBitmap = BitmapFactory.decodeByteArray(photoBytes, 0,
				photoBytes.length);
		svcImageView.setImageBitmap(svcBitmap);
		loadPhoto();
		svcImageView.refreshDrawableState();
		LinearLayout tileLayout = rootView
				.findViewById(R.id.svcMatchRsLvLl);
		// With any flag value other than 1, the tile's listener is set to null, so taps on the
		// tile do nothing.
		if (touchFlag.getVal() == 1) {
			tileLayout.setOnTouchListener(new PressDrawableListener(null,
					selectBack,
					new PressDrawableListener.ReleaseAction() {
						@Override
						public void onRelease() {
							// launch assign flow here
							openRequest();
						}
					}));
		} else {
			tileLayout.setOnTouchListener(null);
		}
		View statusView = rootView.findViewById(R.id.svcMatchRsLvHistVw);
		View divView = rootView.findViewById(R.id.svcMatchRsLvDiv);
		// Status 1 gives a dark blue divider and hides the status view; any other status shows it
		// over a light grey divider.
		if (this.matchRs.getStatus() == 1) {
			divView.setBackground(this.activity.getDrawable(R.color.darkblue));
			statusView.setVisibility(View.GONE);
		} else {
			divView.setBackground(this.activity.getDrawable(R.color.lightgrey));
			statusView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Does nothing while a FeedbackListDialog is found by tag. Otherwise it builds a user request
	 * whose reference id is the service user, wraps it with buildRequest using the server public
	 * key, and posts the JSON to the feedback endpoint with an ErrorDialogHandler bound to the
	 * activity.
	 */
	private void sendFeedback() {
		Fragment frag = this.activity.getFragmentManager().findFragmentByTag(
				FeedbackListDialog.class.getSimpleName());
		if (frag == null) {
			long svcUserId = this.matchRs.getSvcUserId();
			BasicUserReq basicReq = this.userService.createUserReq();
			basicReq.setRefId(svcUserId);
			SecMsgReq secMsgReq = this.secMsgFactory.buildRequest(
					0,
					this.userService.getServerPublicKey(),
					this.gson.toJson(basicReq),
					this.activeStatus);
			HttpsWsRun wsRun = new HttpsWsRun(new ErrorDialogHandler(
					this.activity), Codes.ResourceKind.SVC_FEEDBACK,
					Endpoints.svcFeedback, "DlgData_Key",
					Codes.EncodingType.STRING, this.gson.toJson(secMsgReq));
			// Runs on its own thread so the network call does not block the UI thread that
			// delivered the touch.
			new Thread(wsRun).start();
		}
	}

	/**
	 * validateReqDt returns an empty string when the request is still valid; any other string is
	 * shown in a FailAlertDialog instead of opening the assign dialog.
	 */
	private void openRequest() {
		String errMsg = validateReqDt();
		if (errMsg.equals("")) {
			Bundle bundle = new Bundle();
			bundle.putString("Content_Key", this.gson.toJson(buildAssign()));
			bundle.putString("SvcReqExt_Key", this.gson.toJson(this.svcReq));
			bundle.putInt("ActType_Key", this.actType.getCode());
			bundle.putString("ReqDt_Key", this.reqDateTime);
			Fragment frag = this.activity.getFragmentManager().findFragmentByTag(
					SvcAssignDialog.class.getSimpleName());
			if (frag == null) {
				// Zeroed before the dialog is shown, so rows bound later with this flag get no
				// tile listener; the tag check above keeps a second assign dialog from stacking.
				touchFlag.setVal(0);
			    SvcAssignDialog.newInstance(bundle, touchFlag).show(
			    		this.activity.getFragmentManager(),
			    		SvcAssignDialog.class.getSimpleName());
			}
		} else {
			FailAlertDialog.newInstance(
					this.activity.getString(R.string.titleFailedValidation),
					errMsg).show(this.activity.getFragmentManager(),
					FailAlertDialog.class.getSimpleName());
		}
	}

	/**
	 * Gets a TimeZone from timeHelper.getAddressByZip for the stored zone id and compares the
	 * request date against it with offset argument 15. A negative result gives the failure
	 * message, and anything else returns an empty string.
	 */
	private String validateReqDt() {
		String msg = "";
		TimeZone locTimeZone = TimeZone.getTimeZone(this.timeHelper
				.getAddressByZip(this.timeZoneId));
		if (this.timeHelper.compareWithOffset(this.svcReq.getReqDt(),
				locTimeZone, 15L) < 0) {
			msg = "Request Date/Time is no longer valid";
		}
		return msg;
	}

	/**
	 * Attaches the thumbnail listener only if no ExpandPhotoDialog is found by tag at bind time.
	 */
	private void loadPhoto() {
		final long svcUserId = this.matchRs.getSvcUserId();
		final Fragment frag = this.activity.getFragmentManager()
				.findFragmentByTag(ExpandPhotoDialog.class.getSimpleName());
		if (frag == null) {
			svcImageView
					.setOnTouchListener(new ColorFilterTouchListener(
							new ColorFilterTouchListener.ReleaseCallback() {
								@Override
								public void onRelease() {
									// The image is disabled and the progress bar shown, so
									// repeated taps are ignored until PhotoLoadCallback.onRawData
									// restores both.
									svcImageView.setEnabled(false);
									imgProgressBar
											.setVisibility(View.VISIBLE);
									BasicUserReq basicReq = userService
											.createUserReq();
									basicReq.setRefId(svcUserId);
									SecMsgReq secMsgReq = secMsgFactory
											.buildRequest(
													0,
													userService
															.getServerPublicKey(),
													gson.toJson(basicReq),
													activeStatus);
									// Wraps imgCallback so the photo bytes fetched with BYTE
									// encoding reach onRawData.
									ByteArrayMessageHandler handler = new ByteArrayMessageHandler(
											imgCallback, "Photo_Key");
									HttpsWsRun wsRun = new HttpsWsRun(
											handler,
											Codes.ResourceKind.PHOTO,
											Endpoints.photo,
											"Photo_Key",
											Codes.EncodingType.BYTE,
											gson.toJson(secMsgReq));
									new Thread(wsRun).start();
								}
							}));
		}
	}

	/**
	 * Sets the id to -1, the status to ASSIGNED, the mod date to now and the requesting user to
	 * the current user; the other fields are copied from the match row.
	 */
	private SvcAssign buildAssign() {
		SvcAssign svcAssign = new SvcAssign();
		svcAssign.setSvcAssignId(-1L);
		svcAssign.setSvcReqId(matchRs.getSvcReqId());
		svcAssign.setSvcMatchRsId(matchRs.getSvcMatchRsId());
		svcAssign.setReqUserId(userService.getUserId());
		svcAssign.setSvcUserId(matchRs.getSvcUserId());
		svcAssign.setSvcName(matchRs.getSvcName());
		svcAssign.setRate(matchRs.getRate());
		svcAssign.setStatus(Codes.RequestStatus.ASSIGNED.getCode());
		svcAssign.setModDt(new Date());
		svcAssign.setRating(matchRs.getRating());
		svcAssign.setSvcAge(matchRs.getAge());
		svcAssign.setSvcSex(matchRs.getSex());
		svcAssign.setSvcLoc(matchRs.getLoc());
		svcAssign.setDistance(matchRs.getDistance());
		svcAssign.setSvcDesc(matchRs.getSvcDesc());
		return svcAssign;
	}

	/**
	 * Static nested class, so it holds only the views and activity passed in, not the row itself.
	 */
	private static class PhotoLoadCallback implements WsResponseListener {
		private Activity activity;
		private ImageView imageView;
		private ProgressBar progress;

		PhotoLoadCallback(Activity activity, ImageView imageView,
				ProgressBar progress) {
			this.activity = activity;
			this.imageView = imageView;
			this.progress = progress;
		}

		/**
		 * Status responses are ignored; only raw photo bytes are used.
		 */
		@Override
		public void onServerResponse(Codes.EntityKind entity, int status,
				String message, String prefName) {
		}

		@Override
		public void onRawData(byte[] rawData) {
			// Restored before the data check, so a null or empty response still leaves the
			// thumbnail ready for another tap.
			this.progress.setVisibility(View.GONE);
			this.imageView.setEnabled(true);
			if (rawData != null && rawData.length > 0) {
				Fragment frag = this.activity.getFragmentManager()
						.findFragmentByTag(
								ExpandPhotoDialog.class.getSimpleName());
				// The tag lookup keeps a second ExpandPhotoDialog from stacking if one is already
				// showing.
				if (frag == null) {
					ExpandPhotoDialog.newInstance(rawData).show(
							this.activity.getFragmentManager(),
							ExpandPhotoDialog.class.getSimpleName());
				}
			}
		}
	}

}
