/*
 * Binds one request-history list row to a request record, filling its text, icon and photo views
 * and choosing which status and action sections to show from the request status. The constructor
 * stores the row's collaborators and then calls bindViews once, which does all the work. Touch
 * handlers set up there later open dialogs or navigate, building their payloads (a message, a
 * feedback record or a bundle of request fields) from the stored request at the moment of release.
 * Gson, the user service and the resource formatter are static and shared by every row.
 */
package com.valdetec.swiftapp.listitem;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valdetec.lib.model.InstMsgSvcVw;
import com.valdetec.lib.model.ReqSvcVw;
import com.valdetec.lib.model.SvcFeedback;
import com.valdetec.lib.util.AppConfig;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.Codes.ActionType;
import com.valdetec.lib.util.Codes.RequestStatus;
import com.valdetec.lib.util.Codes.ScreenId;
import com.valdetec.lib.util.Codes.ServiceCategory;
import com.valdetec.lib.util.Codes.TimeUnit;
import com.valdetec.lib.util.Codes.UiScreen;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.dialog.FeedbackDialog;
import com.valdetec.swiftapp.dialog.InstMsgDialog;
import com.valdetec.swiftapp.dialog.ReqFeedbackDialog;
import com.valdetec.swiftapp.anim.BundleBuilder;
import com.valdetec.swiftapp.anim.ServiceResources;
import com.valdetec.swiftapp.handlers.ColorFilterTouchListener;
import com.valdetec.swiftapp.handlers.PressStateListener;
import com.valdetec.swiftapp.handlers.UiCallback;
import com.valdetec.swiftapp.service.UserService;

import java.util.Date;

/**
 * Each instance wraps one row view and one request; the row is fully bound in the constructor, so
 * a new request needs a new instance.
 */
public class ReqSvcHistRow {
    private Activity activity;
    private UiCallback navigator;
    private View rowView;
    private ReqSvcVw request;
    private int rowNbr;
    private ServiceCategory rsrcType;

    /**
     * Created once in the static block and shared across all rows; used to serialize the message
     * and feedback payloads to JSON for dialog bundles.
     */
    private static Gson gson;
    private static UserService userService;
    private static ServiceResources rsrcFormatter;

    static {
        gson = SaUtil.createGson();
        userService = UserService.getInstance();
        rsrcFormatter = ServiceResources.getInstance();
    }

    public ReqSvcHistRow(Activity activity, View rowView, UiCallback navigator, ReqSvcVw request,
                         int rowNbr) {
        this.activity = activity;
        this.rowView = rowView;
        this.navigator = navigator;
        this.request = request;
        this.rowNbr = rowNbr;

        // Must be set before bindViews runs, because bindViews reads rsrcType to build the
        // category name.
        rsrcType = ServiceCategory.fromCode(request.getRsrcType());
        bindViews();
    }

    private void bindViews() {
        rowView.setBackground(activity.getDrawable(R.drawable.sa_comp_bg_1));

        Drawable simpleBtnDownDr = activity.getDrawable(R.drawable.sa_border_std_btn_down_dr);
        Drawable largeLlDownDr = activity.getDrawable(R.drawable.sa_border_ll_down_tint);

        TextView reqNameTv = (TextView) rowView.findViewById(R.id.reqSvcHistLvReqNameTv);
        ImageView reqUserImg = (ImageView) rowView.findViewById(R.id.reqSvcHistLvReqUserImg);
        ImageView reqMsgImg = (ImageView) rowView.findViewById(R.id.reqSvcHistLvMsgImg);
        ImageView rsrcTypeImg = (ImageView) rowView.findViewById(R.id.reqSvcHistLvRsrcTypeImg);
        TextView refTv = (TextView) rowView.findViewById(R.id.reqSvcHistLvRefTv);
        TextView catTv = (TextView) rowView.findViewById(R.id.reqSvcHistLvCatTv);
        TextView rowNbrTv = (TextView) rowView.findViewById(R.id.reqSvcHistLvRowNbrTv);
        TextView reqDtTv = (TextView) rowView.findViewById(R.id.reqSvcHistLvReqDtTv);
        TextView rateTv = (TextView) rowView.findViewById(R.id.reqSvcHistLvRateTv);
        TextView rateTypeTv = (TextView) rowView.findViewById(R.id.reqSvcHistLvRateTypeTv);
        TextView durTypeLblTv = (TextView) rowView.findViewById(R.id.reqSvcHistLvDurTypeLblTv);
        TextView durTv = (TextView) rowView.findViewById(R.id.reqSvcHistLvDurationTv);
        TextView svcLocationTv = (TextView) rowView.findViewById(R.id.reqSvcHistLvLocNameTv);
        LinearLayout statusLl = (LinearLayout) rowView.findViewById(R.id.reqSvcHistLvStatusLl);
        TextView statusTv = (TextView) rowView.findViewById(R.id.reqSvcHistLvStatusTv);
        TextView descTv = (TextView) rowView.findViewById(R.id.reqSvcHistLvDescTv);
        TextView photoGalleryTv = (TextView) rowView.findViewById(R.id.reqSvcHistLvPhotoGalleryTv);
        LinearLayout actLl = (LinearLayout) rowView.findViewById(R.id.reqSvcHistLvActLl);
        LinearLayout requPmtRequestorLl = (LinearLayout) rowView.findViewById(R.id.reqSvcHistFragPmtRefLl);
        // Hidden by default; it is shown only further down, for a completed request whose payment
        // is settled and has a non-empty payment reference.
        requPmtRequestorLl.setVisibility(View.GONE);


        reqNameTv.setText(request.getReqUser());
        rsrcTypeImg.setImageDrawable(rsrcFormatter.getIcon(ServiceCategory.fromCode(request.getRsrcType())));
        refTv.setText(request.getRefId());
        catTv.setText(rsrcFormatter.getCategoryName(rsrcType, request.getCat1(), request.getCat2()));
        rowNbrTv.setText(String.valueOf(rowNbr));
        // The date text is built from the resource type and reference id with an offset of 0, not
        // from the request's date field.
        reqDtTv.setText(SaUtil.formatDateField(request.getRsrcType(), request.getRefId(), 0));
        rateTv.setText(String.format(activity.getString(R.string.valDollarAmt),
                AppConfig.intFormat.format(request.getRate())));
        // Only the DAY code takes this branch; any other rate type is shown with hourly labels.
        // Day durations use the integer format, hourly ones the one-decimal format.
        if (request.getRateType() == TimeUnit.DAY.getCode()) {
            rateTypeTv.setText(activity.getString(R.string.lblPerDay));
            durTypeLblTv.setText(activity.getString(R.string.lblDurDay1));
            durTv.setText(AppConfig.intFormat.format(request.getDur()));
        } else {
            rateTypeTv.setText(activity.getString(R.string.lblPerHr));
            durTypeLblTv.setText(activity.getString(R.string.lblDurHr1));
            durTv.setText(AppConfig.oneDecimalFormat.format(request.getDur()));
        }
        svcLocationTv.setText(String.format(activity.getString(R.string.valLoc1Loc2), request.getLocP1(), request.getLocP2()));
        descTv.setText(request.getDesc());

        // photo
        byte[] thumbPhotoBytes = request.getThumbPhoto();
        // Decodes the whole thumbnail byte array (offset 0, full length) into the requester image.
        reqUserImg.setImageBitmap(BitmapFactory.decodeByteArray(thumbPhotoBytes, 0, thumbPhotoBytes.length));

        // The gallery listener is attached for every status; only the COMPLETE branch below sets
        // the gallery label's visibility from the service photo count.
        photoGalleryTv.setOnTouchListener(new PressStateListener(null, simpleBtnDownDr,
                new PressStateListener.ReleaseCallback() {
            @Override
            public void onRelease() {
                openPhotoGallery();
            }
        }));

        // actions
        RequestStatus status = RequestStatus.fromCode(request.getStatus());

        LinearLayout simpleStatusInfoLl = (LinearLayout) rowView.findViewById(R.id.reqSvcHistLvCompleteLl);
        // Three layouts by status: CANCELLED shows only the status label and hides the simple info
        // and actions; COMPLETE shows both info sections plus optional actions; every other status
        // shows only the simple info section.
        if (status == RequestStatus.CANCELLED) {
            // status info
            statusTv.setText(RequestStatus.getLabel(RequestStatus.fromCode(request.getStatus())));
            simpleStatusInfoLl.setVisibility(View.GONE);
            statusLl.setVisibility(View.VISIBLE);
            actLl.setVisibility(View.GONE);
        } else if (status == RequestStatus.COMPLETE) {
            TextView svcDurTypeLblTv = (TextView) rowView.findViewById(R.id.reqSvcHistLvSvcDurTypeLblTv);
            TextView svcDurTv = (TextView) rowView.findViewById(R.id.reqSvcHistLvSvcDurationTv);
            TextView completeDtTv = (TextView) rowView.findViewById(R.id.reqSvcHistLvCompleteDtTv);
            TextView pmtEstTotTv = (TextView) rowView.findViewById(R.id.reqSvcHistLvPmtEstTotalTv);
            RatingBar ratingRb = (RatingBar) rowView.findViewById(R.id.reqSvcHistLvRatingRb);
            LinearLayout ratingLl = (LinearLayout) rowView.findViewById(R.id.reqSvcHistLvRatingLl);
            TextView feedbackTvIc = (TextView) rowView.findViewById(R.id.reqSvcHistLvFeedbackTvIc);

            // Final so the anonymous release callback can capture it; it carries requester, rating
            // and feedback text to the feedback-view dialog.
            final Bundle ratingBundle = new Bundle();
            ratingBundle.putString("Requester_Key", request.getReqUser());
            ratingBundle.putFloat("Rating_Key", request.getRating());
            ratingBundle.putString("Feedback_Key", request.getFeedback());

            // Becomes true only if at least one action (feedback or photo gallery) is offered, so
            // the action container is hidden when it would be empty.
            boolean showActLl = false;

            completeDtTv.setText(SaUtil.formatDateTime(request.getModDt(), Codes.DateFormatPattern.E_MMM_DD_YYYY_TM));
            pmtEstTotTv.setText(String.format(activity.getString(R.string.valDollarAmt),
                    AppConfig.twoDecimalFormat.format(request.getPmtEst())));
            ratingRb.setRating(request.getRating());

            ratingLl.setOnTouchListener(new PressStateListener(null, largeLlDownDr,
                new PressStateListener.ReleaseCallback() {
                    @Override
                    public void onRelease() {
                        ReqFeedbackDialog.newInstance(ratingBundle)
                                .show(activity.getFragmentManager(), ReqFeedbackDialog.class.getSimpleName());
                    }
                }));

            // Same DAY versus other split as the requested duration, but the day service duration
            // uses two decimals here instead of an integer.
            if (request.getRateType() ==  TimeUnit.DAY.getCode()) {
                svcDurTypeLblTv.setText(activity.getString(R.string.lblSvcDurDay));
                svcDurTv.setText(AppConfig.twoDecimalFormat.format(request.getSvcDur()));
            } else {
                svcDurTypeLblTv.setText(activity.getString(R.string.lblSvcDurHr));
                svcDurTv.setText(AppConfig.oneDecimalFormat.format(request.getSvcDur()));
            }

            // In the completed case the status text shows the payment status label rather than the
            // request status.
            statusTv.setText(com.valdetec.lib.util.Codes.PaymentStatus.getLabel(
                    com.valdetec.lib.util.Codes.PaymentStatus.fromCode(request.getPmtStatus())));

            // displays
            if (request.getPmtStatus() == com.valdetec.lib.util.Codes.PaymentStatus.SETTLED.getCode()) {
                String pmtRef = request.getPmtRef();
                // Both null and the empty string count as no reference, so the reference section
                // stays hidden for either.
                if (pmtRef != null && !pmtRef.equals("")) {
                    TextView pmtRefTv = (TextView) rowView.findViewById(R.id.reqSvcHistLvPmtRefTv);
                    pmtRefTv.setText(pmtRef);

                    requPmtRequestorLl.setVisibility(View.VISIBLE);
                }
            }

            // action items
            if (request.getHasFeedback() == 0) {
                feedbackTvIc.setOnTouchListener(new PressStateListener(null, simpleBtnDownDr,
                    new PressStateListener.ReleaseCallback() {
                        @Override
                        public void onRelease() {
                            openFeedbackDialog();
                        }
                    }));
                feedbackTvIc.setVisibility(View.VISIBLE);
                showActLl = true;
            } else {
                feedbackTvIc.setVisibility(View.GONE);
            }

            // The gallery action is offered only when the count is positive; zero or a negative
            // count hides it.
            if (request.getSvcPhotoCnt() > 0) {
                photoGalleryTv.setVisibility(View.VISIBLE);
                showActLl = true;
            } else {
                photoGalleryTv.setVisibility(View.GONE);
            }

            if (showActLl) {
                actLl.setVisibility(View.VISIBLE);
            } else {
                actLl.setVisibility(View.GONE);
            }

            // info displays / actions
            simpleStatusInfoLl.setVisibility(View.VISIBLE);
            statusLl.setVisibility(View.VISIBLE);
        } else {
            simpleStatusInfoLl.setVisibility(View.VISIBLE);
            statusLl.setVisibility(View.GONE);
            actLl.setVisibility(View.GONE);
        }

        // Attached for every status. The message is built at release time, so it uses the current
        // user from the user service and the request as stored in this row.
        reqMsgImg.setOnTouchListener(new ColorFilterTouchListener(
                new ColorFilterTouchListener.ReleaseCallback() {
            @Override
            public void onRelease() {
                // The message object goes to the dialog as JSON, tagged as an instant-message add
                // from the service role and the active service screen.
                Bundle bundle = BundleBuilder.buildServiceBundle(Codes.SyncOperation.INST_MSG_ADD, gson.toJson(buildInstMsg()),
                        UiScreen.ACTIVE_SVC_EXT, Codes.ActionType.MSG, Codes.ActorRole.SVC);
                InstMsgDialog instMsgDialog = InstMsgDialog.newInstance(bundle);
                instMsgDialog.show(activity.getFragmentManager(),
                        InstMsgDialog.class.getSimpleName());
            }
        }));
    }

    /**
     * Copies the request's identity, location, category, duration and status into a new message,
     * and fills the sender side from the logged-in user: the user's id and first name.
     */
    private InstMsgSvcVw buildInstMsg() {
        InstMsgSvcVw instMsg = new InstMsgSvcVw();
        // Id is set to -1 rather than taken from the request.
        instMsg.setInstMsgId(-1L);
        instMsg.setReqUserId(request.getReqUserId());
        instMsg.setReqName(request.getReqUser());
        instMsg.setSvcUserId(userService.getUserId());
        instMsg.setSvcName(userService.getUser().getFname());
        instMsg.setSvcReqId(request.getSvcReqId());
        instMsg.setRsrcType(request.getRsrcType());
        instMsg.setRefId(request.getRefId());
        instMsg.setReqDt(request.getReqDt());
        // Marks the message as sent by the service role and not yet read.
        instMsg.setMsgType(com.valdetec.lib.util.Codes.ActorRole.SVC.getCode());
        instMsg.setHasRead(com.valdetec.lib.util.Codes.BooleanFlag.FALSE.getCode());
        instMsg.setLocP1(request.getLocP1());
        instMsg.setLocP2(request.getLocP2());
        instMsg.setCat1(request.getCat1());
        instMsg.setCat2(request.getCat2());
        instMsg.setDur(request.getDur());
        instMsg.setDurType(request.getDurType());
        instMsg.setStatus(request.getStatus());

        return instMsg;
    }

    /**
     * Passes only the service request id; the photo view screen reached through the navigator gets
     * nothing else from this row.
     */
    private void openPhotoGallery() {
        Bundle params = new Bundle();
        params.putLong("SvcReqId_Key", request.getSvcReqId());

        navigator.onNavigate(ScreenId.SVC_PHOTO_VW, params);
    }

    /**
     * Bundles a title, the JSON feedback record, the source screen and action type, and the
     * request's reference and date text for the feedback dialog.
     */
    private void openFeedbackDialog() {
        Bundle params = new Bundle();
        params.putString("Title_Key", activity.getString(R.string.titleServicerFeedbacksRating));
        params.putString("Content_Key", gson.toJson(buildFeedback()));
        params.putInt("ActSrc_Key", UiScreen.REQ_SVC_HIST.getCode());
        params.putInt("ActType_Key", ActionType.FEEDBACK.getCode());
        params.putString("RefId_Key", request.getRefId());
        // Uses the same date formatting call as the row's date field, so the dialog shows the same
        // text as the row.
        params.putString("ReqDt_Key", SaUtil.formatDateField(request.getRsrcType(),
                request.getRefId(),
                0));

        // Shows the dialog only if none with this tag is already attached, so repeated taps before
        // it appears do not stack duplicate dialogs.
        if (activity.getFragmentManager().findFragmentByTag(FeedbackDialog.class.getSimpleName()) == null) {
            FeedbackDialog.newInstance(params).show(activity.getFragmentManager(), FeedbackDialog.class.getSimpleName());
        }
    }

    /**
     * Fills a new feedback record with the requester and request ids, the current user as the
     * service user, the service role as feedback type, and an id of -1.
     */
    private SvcFeedback buildFeedback() {
        SvcFeedback feedback = new SvcFeedback();
        feedback.setSvcFeedbackId(-1L);
        feedback.setReqUserId(request.getReqUserId());
        feedback.setReqName(request.getReqUser());
        feedback.setSvcUserId(userService.getUserId());
        feedback.setSvcReqId(request.getSvcReqId());
        feedback.setFeedbackType(com.valdetec.lib.util.Codes.ActorRole.SVC.getCode());
        feedback.setRsrcType(request.getRsrcType());
        // The creation time is taken when the dialog is opened, not when the feedback is finally
        // submitted.
        feedback.setCrtDt(new Date());

        return feedback;
    }
}
