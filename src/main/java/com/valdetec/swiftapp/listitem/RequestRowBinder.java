/*
 * Binds one service-request row for the service side. The constructor resolves the request's
 * category and calls bindViews, which fills every label, picks day or hour wording, and shows or
 * hides the camera, gallery, rendered and duration controls based on the renderable flag and the
 * status. Touch listeners set up there start the other flows: the thumbnail runs requestPhoto on a
 * background thread, the message icon opens an instant-message dialog built by buildInstMsg, the
 * distance opens a map, and the rendered label opens a render dialog on a copy of the request.
 * onRawData, when handed bytes, clears the loading state and opens an expanded photo dialog. The
 * renderedState object is handed to that render dialog and decides whether the rendered label
 * reacts to touch.
 */
package com.valdetec.swiftapp.listitem;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valdetec.lib.model.BasicPairIntInt;
import com.valdetec.lib.model.BasicUserReq;
import com.valdetec.lib.model.InstMsgSvcVw;
import com.valdetec.lib.model.ReqSvcVw;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SvcPhoto;
import com.valdetec.lib.util.AppConfig;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.anim.BundleBuilder;
import com.valdetec.swiftapp.anim.ServiceResources;
import com.valdetec.swiftapp.dialog.ExpandPhotoDialog;
import com.valdetec.swiftapp.dialog.InstMsgDialog;
import com.valdetec.swiftapp.dialog.RenderDialog;
import com.valdetec.swiftapp.handlers.ByteArrayMessageHandler;
import com.valdetec.swiftapp.handlers.ColorFilterTouchListener;
import com.valdetec.swiftapp.handlers.PressDrawableListener;
import com.valdetec.swiftapp.handlers.PressStateListener;
import com.valdetec.swiftapp.handlers.UiCallback;
import com.valdetec.swiftapp.handlers.WsResponseListener;
import com.valdetec.swiftapp.runnable.HttpsWsRun;
import com.valdetec.swiftapp.service.UserService;
import com.valdetec.swiftapp.svcreq.SvcPhotoListener;

public class RequestRowBinder implements WsResponseListener{
  private static String logTag;
  /**
   * These are shared by every row binder: the session, crypto and formatting singletons, and one
   * Gson. The ACTIVE status code is read once at class load and sent with each photo request.
   */
  private static UserService sessionService = UserService.getInstance();
  private static CryptoHelper cryptoHelper = CryptoHelper.getInstance();
  private static Gson gson = SaUtil.createGson();
  private static int activeStatusCode = Codes.RequestStatus.ACTIVE.getCode();
  private static ServiceResources resourceFormatter = ServiceResources.getInstance();

  private Activity activity;
  private View rowView;
  private UiCallback navigator;
  private ProgressBar progressBar;
  private ReqSvcVw request;
  private int rowNumber;
  private ImageView reqUserImg;
  /**
   * Created once per binder and refilled on every camera tap, so the photo listener always
   * receives this same object carrying the latest request ids.
   */
  private SvcPhoto photo;
  /**
   * This value decides whether the rendered label reacts to touch. A value of 1 makes bindViews
   * attach the render tap listener, and showRenderDialog sets it to 0 before passing this same
   * object to RenderDialog.
   */
  private BasicPairIntInt renderedState;
  private Codes.ServiceCategory rsrcType;
  private SvcPhotoListener photoListener;

  /**
   * All binding happens here. rowView must contain the ids looked up in bindViews. request must
   * carry thumbnail bytes, because their length is read without a null check.
   */
  public RequestRowBinder(Activity activity, SvcPhotoListener photoListener, View rowView, UiCallback navigator, ReqSvcVw request, int rowNumber, BasicPairIntInt renderedState) {
    logTag = this.getClass().getSimpleName();
    this.activity = activity;
    this.photoListener = photoListener;
    this.rowView = rowView;
    this.navigator = navigator;
    this.request = request;
    this.rowNumber = rowNumber;
    this.renderedState = renderedState;
    this.rsrcType = Codes.ServiceCategory.fromCode(request.getRsrcType());
    this.photo = new SvcPhoto();
    bindViews();
  }

  private void bindViews(){
    // The background and two pressed-state drawables are fetched on each bind. The standard one is
    // shared by the camera, gallery and rendered listeners, and the other is used by the distance
    // listener.
    rowView.setBackground(activity.getDrawable(R.drawable.sa_comp_bg_1));

    Drawable stdPressedDrawable = activity.getDrawable(R.drawable.sa_border_std_btn_down_dr);
    Drawable feedbackPressedDrawable = activity.getDrawable(R.drawable.sa_border_ll_down_dg1);

    ImageView svcRsrcTypeImgView = (ImageView)rowView.findViewById(R.id.reqSvcMgtLvRsrcTypeImg);
    svcRsrcTypeImgView.setImageDrawable(resourceFormatter.getIcon(Codes.ServiceCategory.fromCode(request.getRsrcType())));
    ((TextView)rowView.findViewById(R.id.reqSvcMgtLvRefTv)).setText(request.getRefId());
    ((TextView)rowView.findViewById(R.id.reqSvcMgtLvCatTv)).setText(resourceFormatter.getCategoryName(rsrcType, request.getCat1(), request.getCat2()));
    ((TextView)rowView.findViewById(R.id.reqSvcMgtLvRowNbrTv)).setText(String.valueOf(rowNumber));

    //User thumbnail image view
    reqUserImg = (ImageView)rowView.findViewById(R.id.reqSvcMgtLvReqUserImg);
    progressBar = (ProgressBar)rowView.findViewById(R.id.reqSvcMgtLvImgPrg);
    byte[] thumbBytes = request.getThumbPhoto();
    // decodeByteArray returns null when the bytes are not a decodable image, which leaves the
    // thumbnail with no bitmap.
    Bitmap thumnailScaledBitmap = BitmapFactory.decodeByteArray(thumbBytes, 0, thumbBytes.length);
    reqUserImg.setImageBitmap(thumnailScaledBitmap);

    reqUserImg.setOnTouchListener(new ColorFilterTouchListener(new ColorFilterTouchListener.ReleaseCallback() {
      @Override
      public void onRelease() {
        requestPhoto();
      }
    }));

    //Instant msg image view
    ImageView msgUserImg = (ImageView)rowView.findViewById(R.id.reqSvcMgtLvMsgImg);
    // The message dialog receives the instant message as JSON inside a bundle that marks it as an
    // add operation from the active-service screen, made by the service role.
    msgUserImg.setOnTouchListener(new ColorFilterTouchListener(new ColorFilterTouchListener.ReleaseCallback() {
          @Override
          public void onRelease() {
            InstMsgDialog.newInstance(BundleBuilder.buildServiceBundle(Codes.SyncOperation.INST_MSG_ADD,
                    gson.toJson(buildInstMsg()), Codes.UiScreen.ACTIVE_SVC_EXT, Codes.ActionType.MSG,
                    Codes.ActorRole.SVC))
                    .show(activity.getFragmentManager(), InstMsgDialog.class.getSimpleName());
          }
        })
    );

    ((TextView)rowView.findViewById(R.id.reqSvcMgtLvReqUserTv)).setText(request.getReqUser());
    ((TextView)rowView.findViewById(R.id.reqSvcMgtLvReqDtTv)).setText(SaUtil.formatDateField(request.getRsrcType(), request.getRefId(), 0));
    ((TextView)rowView.findViewById(R.id.reqSvcMgtLvRateTv)).setText(String.format(activity.getString(R.string.valDollarAmt), AppConfig.intFormat.format(request.getRate())));
    TextView rateTypeTv = ((TextView)rowView.findViewById(R.id.reqSvcMgtLvRateTypeTv));
    TextView durationLblTv = ((TextView)rowView.findViewById(R.id.reqSvcMgtLvDurTypeLblTv));
    TextView durationTv = ((TextView)rowView.findViewById(R.id.reqSvcMgtLvDurationTv));
    // Only the DAY code selects per-day wording and the integer duration format. Any other rate
    // type code falls through to the hour wording with one-decimal formatting.
    if(request.getRateType() == Codes.TimeUnit.DAY.getCode()) {
      rateTypeTv.setText(activity.getString(R.string.lblPerDay));
      durationLblTv.setText(activity.getString(R.string.lblDurDay1));
      durationTv.setText(AppConfig.intFormat.format(request.getDur()));
    } else {
      rateTypeTv.setText(activity.getString(R.string.lblPerHr));
      durationLblTv.setText(activity.getString(R.string.lblDurHr1));
      durationTv.setText(AppConfig.oneDecimalFormat.format(request.getDur()));
    }

    TextView distTv = (TextView)rowView.findViewById(R.id.reqSvcMgtLvDistanceTv);
    double distance = request.getDistance();
    distTv.setText(String.format(activity.getString(R.string.valDistanceMi), AppConfig.oneDecimalFormat.format(distance)));
    // The mile text is set first and replaced only when the distance is exactly 0.0. A small
    // non-zero distance such as 0.04 keeps the formatted mile text.
    if(distance == 0){
      distTv.setText(activity.getString(R.string.lblNearBy));
    }

    //open map to request /service location
    distTv.setOnTouchListener(new PressDrawableListener(null, feedbackPressedDrawable,
            new PressDrawableListener.ReleaseAction() {
              @Override
              public void onRelease() {
                openMap();
              }
            }));

    ((TextView)rowView.findViewById(R.id.reqSvcMgtLvLocTv)).setText(String.format(activity.getString(R.string.valLoc1Loc2), request.getLocP1(),request.getLocP2()));
    ((TextView)rowView.findViewById(R.id.reqSvcMgtLvDescTv)).setText(request.getDesc());

    //pass service photo details to listener
    TextView requestPhotoTv = (TextView)rowView.findViewById(R.id.reqSvcMgtLvCameraTv);
    requestPhotoTv.setOnTouchListener(new PressStateListener(null, stdPressedDrawable, new PressStateListener.ReleaseCallback() {
                                              @Override
                                              public void onRelease() {
                                                // The ids are copied into the binder's single
                                                // SvcPhoto just before the callback, so each tap
                                                // hands over the current request's values.
                                                photo.setSvcReqId(request.getSvcReqId());
                                                photo.setRsrcType(request.getRsrcType());
                                                photo.setReqUserId(request.getReqUserId());
                                                photoListener.onPhotoSelected(photo);
                                              }
                                            }
            ));

    //open photo gallery of resource providers photos
    TextView photoListTv = (TextView)rowView.findViewById(R.id.reqSvcMgtLvPhotoGalleryTv);
    photoListTv.setOnTouchListener(new PressStateListener(null, stdPressedDrawable, new PressStateListener.ReleaseCallback() {
              @Override
              public void onRelease() {
                openPhotoGallery();
              }
            }
    ));

    //service rendered dialog
    TextView renderedTv = (TextView)rowView.findViewById(R.id.reqSvcMgtLvSvcRenderedTv);
    // Only a value of 1 makes the label tappable. Otherwise the listener is set to null, so any
    // listener left on this view by an earlier bind can no longer open the dialog.
    if(renderedState.getVal() == 1) {
      renderedTv.setOnTouchListener(new PressStateListener(null, stdPressedDrawable,
              new PressStateListener.ReleaseCallback() {
                @Override
                public void onRelease() {
          showRenderDialog();
        }
              }
      ));
    }else{
      renderedTv.setOnTouchListener(null);
    }

    TextView statusLblTv = (TextView)rowView.findViewById(R.id.reqSvcMgtLvStatusLblTv);
    // Cleared here so the label stays empty unless the rendered branch below sets it.
    statusLblTv.setText("");
    TextView statusTv = (TextView)rowView.findViewById(R.id.reqSvcMgtLvStatusTv);
    // The status code is mapped to its label here; for rendered requests the branch below
    // overwrites this text with a date.
    String status = Codes.RequestStatus.getLabel(Codes.RequestStatus.fromCode(request.getStatus()));
    statusTv.setText(status);

    LinearLayout svcDurationContainer = (LinearLayout)rowView.findViewById(R.id.reqSvcMgtLvSvcDurationLl);

    //show photo taking and svc rendered only for renderable requests
    if(request.getRenderable() == 1) {
      // For a rendered request, the status text becomes the modification time, the service
      // duration is shown and the rendered label is hidden. Otherwise the duration is hidden and
      // the rendered label shown.
      if(Codes.RequestStatus.fromCode(request.getStatus()) == Codes.RequestStatus.RENDERED){
        TextView svcDurationTv = (TextView)rowView.findViewById(R.id.reqSvcMgtLvSvcDurationTv);
        TextView svcDurationLblTv = (TextView)rowView.findViewById(R.id.reqSvcMgtLvSvcDurTypeLblTv);
        // This branch uses durType with BillingUnit, not rateType with TimeUnit as above. Days use
        // twoDecimalFormat, and any other code uses hour wording with oneDecimalFormat.
        if(request.getDurType() == Codes.BillingUnit.DAY.getCode()) {
          svcDurationLblTv.setText(activity.getString(R.string.lblSvcDurDay));
          svcDurationTv.setText(AppConfig.twoDecimalFormat.format(request.getSvcDur()));
        } else {
          svcDurationLblTv.setText(activity.getString(R.string.lblSvcDurHr));
          svcDurationTv.setText(AppConfig.oneDecimalFormat.format(request.getSvcDur()));
        }
        statusLblTv.setText(activity.getString(R.string.lblRendered1));
        statusTv.setText(SaUtil.formatDateTime(request.getModDt(), Codes.DateFormatPattern.E_MMM_DD_YYYY_TM));
        svcDurationContainer.setVisibility(View.VISIBLE);
        renderedTv.setVisibility(View.GONE);
      } else{
        svcDurationContainer.setVisibility(View.GONE);
        renderedTv.setVisibility(View.VISIBLE);
      }

      requestPhotoTv.setVisibility(View.VISIBLE);
      // The gallery link appears only when the photo count is at least 1; a count of 0 or below
      // hides it.
      if(request.getSvcPhotoCnt() > 0){
        photoListTv.setVisibility(View.VISIBLE);
      }else{
        photoListTv.setVisibility(View.GONE);
      }
    } else {
      // Non-renderable requests hide all four controls, whatever their status.
      requestPhotoTv.setVisibility(View.GONE);
      photoListTv.setVisibility(View.GONE);
      renderedTv.setVisibility(View.GONE);
      svcDurationContainer.setVisibility(View.GONE);
    }
  }

  /**
   * Builds a geo query from the first comma part of locP1 plus locP2. Line breaks are not cut;
   * they become '+'. The rest is percent-encoded, keeping '+' and ','. Example: locP1 "A B, C"
   * and locP2 "D" give "geo:0,0?q=A+B,D".
   */
  private void openMap(){
    String address = request.getLocP1();

    //address may be separated by commas or line breaks; keep only the first part
    int i = address.indexOf(",");
    if(i != -1){
      address = address.substring(0, i);
    }

    address +=  ("," + request.getLocP2());
    address = address.replace(" ", "+").replace("\n", "+");
    Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(address, "+,"));
    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
    // The intent is pinned to one maps package. When no installed activity resolves it, the tap
    // does nothing.
    mapIntent.setPackage("com.google.android.apps.maps");
    if (mapIntent.resolveActivity(activity.getPackageManager()) != null) {
      activity.startActivity(mapIntent);
    }
  }

  @Override
  public void onServerResponse(Codes.EntityKind entityKind, int responseCode, String msg, String json) {

  }

  private void requestPhoto(){
    // No request is sent while a fragment tagged as the expanded photo dialog is already present.
    if(activity.getFragmentManager().findFragmentByTag(ExpandPhotoDialog.class.getSimpleName()) == null) {
      progressBar.setVisibility(View.VISIBLE);
      // Disabling the thumbnail stops repeat taps while the download runs; onRawData enables it
      // again.
      reqUserImg.setEnabled(false);
      //set up handler to send request to server
      ByteArrayMessageHandler handler = new ByteArrayMessageHandler(this, "Photo_Key");
      BasicUserReq userReq = sessionService.createUserReq();
      userReq.setRefId(request.getReqUserId());
      // The user request JSON, with refId set to the requester's id, is wrapped by
      // cryptoHelper.buildRequest using the server public key and the ACTIVE code. HttpsWsRun then
      // sends it with byte encoding on a new thread, so the UI thread is not blocked. The handler
      // is given this binder as its listener.
      SecMsgReq secReq = cryptoHelper.buildRequest(0, sessionService.getServerPublicKey(), gson.toJson(userReq), activeStatusCode);
      new Thread(new HttpsWsRun(handler, Codes.ResourceKind.PHOTO, Endpoints.USER_PHOTO, "Photo_Key",
              Codes.EncodingType.BYTE, gson.toJson(secReq))).start();
    }
  }

  private void showRenderDialog(){
    // A tap while a render dialog with this tag exists does nothing. Otherwise the state holder is
    // set to 0 and passed along with a copy of the request.
    if(activity.getFragmentManager().findFragmentByTag(RenderDialog.class.getSimpleName()) == null) {
      //set to invalid state
      renderedState.setVal(0);
      //display render dialog
      RenderDialog.newInstance(copyRequest(), renderedState).show(activity.getFragmentManager(),
          RenderDialog.class.getSimpleName());
    }
  }

  /**
   * Copies the request field by field except the thumbnail bytes, and sets thumbSize to 0, so the
   * render dialog gets the request data without the photo. Setting values on the copy leaves this
   * row's request untouched.
   */
  private ReqSvcVw copyRequest(){
    ReqSvcVw copy = new ReqSvcVw();
    copy.setSvcAcceptId(request.getSvcAcceptId());
    copy.setSvcReqNoticeId(request.getSvcReqNoticeId());
    copy.setSvcReqId(request.getSvcReqId());
    copy.setReqUserId(request.getReqUserId());
    copy.setReqUser(request.getReqUser());
    copy.setRefId(request.getRefId());
    copy.setRsrcType(request.getRsrcType());
    copy.setCat1(request.getCat1());
    copy.setCat2(request.getCat2());
    copy.setLocId(request.getLocId());
    copy.setLocP1(request.getLocP1());
    copy.setLocP2(request.getLocP2());
    copy.setReqDt(request.getReqDt());
    copy.setRate(request.getRate());
    copy.setRateType(request.getRateType());
    copy.setDur(request.getDur());
    copy.setDurType(request.getDurType());
    copy.setDesc(request.getDesc());
    copy.setRptType(request.getRptType());
    copy.setRptDow(request.getRptDow());
    copy.setDistance(request.getDistance());
    copy.setStatus(request.getStatus());
    copy.setHasFeedback(request.getHasFeedback());
    copy.setPmtStatus(request.getPmtStatus());
    copy.setPmtEst(request.getPmtEst());
    copy.setCrtDt(request.getCrtDt());
    copy.setModDt(request.getModDt());
    copy.setThumbSize(0);
    copy.setSvcPhotoCnt(request.getSvcPhotoCnt());
    copy.setRating(request.getRating());
    copy.setFeedback(request.getFeedback());
    copy.setSvcDur(request.getSvcDur());
    copy.setRenderable(request.getRenderable());
    return copy;
  }

  private void openPhotoGallery(){
    Bundle data = new Bundle();
    // The gallery screen receives only the service request id, under SvcReqId_Key.
    data.putLong("SvcReqId_Key", request.getSvcReqId());
    navigator.onNavigate(Codes.ScreenId.SVC_PHOTO_VW, data);
  }

  @Override
  public void onRawData(byte[] bytes) {
    // The loading state is undone for every reply, including null or empty bytes, which open no
    // dialog.
    progressBar.setVisibility(View.GONE);
    reqUserImg.setEnabled(true);

    if(bytes != null && bytes.length > 0) {
      //ensure only once instance exists
      if (activity.getFragmentManager().findFragmentByTag(ExpandPhotoDialog.class.getSimpleName()) == null) {
        // The dialog tag is checked again here because time passes between requestPhoto and this
        // reply. show throws IllegalStateException if the activity has already saved its state;
        // that case is logged and the photo is dropped.
        try {
          (ExpandPhotoDialog.newInstance(bytes)).show(activity.getFragmentManager(), ExpandPhotoDialog.class.getSimpleName());
        } catch (IllegalStateException e) {
          Log.i("SwiftApp", logTag + ".handleEvent(byte[] bytes)-->ISEX");
        }
      }
    }
  }

  //build instant message view for this request
  private InstMsgSvcVw buildInstMsg(){
    // Pairs the row's requester details with the session user as the service side. The message is
    // marked unread and typed with the service role code.
    InstMsgSvcVw msg = new InstMsgSvcVw();
    msg.setInstMsgId(-1L);
    msg.setReqUserId(request.getReqUserId());
    msg.setReqName(request.getReqUser());
    msg.setSvcUserId(sessionService.getUserId());
    msg.setSvcName(sessionService.getUser().getFname());
    msg.setSvcReqId(request.getSvcReqId());
    msg.setRsrcType(request.getRsrcType());
    msg.setRefId(request.getRefId());
    msg.setReqDt(request.getReqDt());
    msg.setMsgType(Codes.ActorRole.SVC.getCode());
    msg.setHasRead(Codes.BooleanFlag.FALSE.getCode());
    //update request copies
    msg.setLocP1(request.getLocP1());
    msg.setLocP2(request.getLocP2());
    msg.setCat1(request.getCat1());
    msg.setCat2(request.getCat2());
    msg.setDur(request.getDur());
    msg.setDurType(request.getDurType());
    msg.setStatus(request.getStatus());
    return msg;
  }
}
