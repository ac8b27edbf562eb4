/*
 * Binds one incoming service-request notice to a list row and handles the provider's reply to it.
 * The constructor stores the notice, its schedule conflicts and a shared decision pair, then bind
 * fills the texts and wires the distance to a map lookup and the date area to a conflict alert.
 * For the requester's thumbnail, bind decodes bytes the notice already carries, or else fetches
 * them on a background thread. onRawData then shows the fetched image, stores it through the
 * content resolver (delete, then insert) and only then reveals the action area. Accept and decline
 * taps open their dialogs only when the decision value is 1 at bind time.
 */
package com.valdetec.swiftapp.listitem;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valdetec.lib.model.BasicPairIntInt;
import com.valdetec.lib.model.BasicUserReq;
import com.valdetec.lib.model.ConflictReqNotice;
import com.valdetec.lib.model.ReqNoticeVw;
import com.valdetec.lib.model.ReqThumbPhoto;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.AppConfig;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.SwiftProviderContract;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.anim.AppConstants;
import com.valdetec.swiftapp.anim.ContentMapper;
import com.valdetec.swiftapp.anim.ServiceResources;
import com.valdetec.swiftapp.dialog.InfoDialog;
import com.valdetec.swiftapp.dialog.SvcAcceptDialog;
import com.valdetec.swiftapp.dialog.SvcDeclineDialog;
import com.valdetec.swiftapp.handlers.ByteArrayMessageHandler;
import com.valdetec.swiftapp.handlers.PressDrawableListener;
import com.valdetec.swiftapp.handlers.PressStateListener;
import com.valdetec.swiftapp.handlers.WsResponseListener;
import com.valdetec.swiftapp.runnable.HttpsWsRun;
import com.valdetec.swiftapp.service.UserService;

import java.util.List;

public class ReqNoticeRow implements WsResponseListener {
    private Activity activity;
    private View view;
    private ReqNoticeVw notice;
    private LinearLayout actionLayout;
    private int rowNumber;
    /**
     * Schedule conflicts with this notice. The list must be non-null, and any entry turns on the
     * conflict marker and alert.
     */
    private List<ConflictReqNotice> conflicts;
    /**
     * Shared with the accept and decline dialogs. A value of 1 at bind time enables the buttons,
     * and opening either dialog sets it to 0.
     */
    private BasicPairIntInt decision;
    /**
     * Kept as a field so onRawData can reach the same view and check its owner tag.
     */
    private ImageView photoView;
    /**
     * These static helpers and the active status code are shared by every row.
     */
    private static UserService sessionService = UserService.getInstance();
    private static Gson gson = SaUtil.createGson();
    private static CryptoHelper secMsgBuilder = CryptoHelper.getInstance();
    private static ContentMapper thumbValuesMapper = ContentMapper.getInstance();
    private static int activeStatus = Codes.RequestStatus.ACTIVE.getCode();
    private static ServiceResources rsrcFormatter = ServiceResources.getInstance();
    private ContentResolver resolver;

    public ReqNoticeRow(Activity act, View row, ReqNoticeVw notice, int rowNumber,
                        List<ConflictReqNotice> conflicts, BasicPairIntInt decision) {
        this.activity = act;
        this.view = row;
        this.notice = notice;
        this.rowNumber = rowNumber;
        this.conflicts = conflicts;
        this.decision = decision;
        resolver = activity.getContentResolver();
        bind();
    }

    private void bind() {
        Drawable background1 = activity.getDrawable(R.drawable.sa_comp_bg_1);
        view.setBackground(background1);
        Drawable buttonBorder = activity.getDrawable(R.drawable.sa_border_std_btn_down_dr);
        Drawable touchBorder = activity.getDrawable(R.drawable.sa_border_ll_down_dg1);
        Codes.ServiceCategory cat = Codes.ServiceCategory.fromCode(notice.getRsrcType());
        ImageView rTypeImg = (ImageView) view.findViewById(R.id.reqNoticeLvRsrcTypeImg);
        rTypeImg.setImageDrawable(rsrcFormatter.getIcon(cat));
        TextView requesterTv = (TextView) view.findViewById(R.id.reqNoticeLvReqUserNameTv);
        requesterTv.setText(notice.getReqName());
        photoView = (ImageView) view.findViewById(R.id.reqNoticeLvReqUserImg);
        TextView refTv = (TextView) view.findViewById(R.id.reqNoticeLvRefTv);
        refTv.setText(notice.getRefId());
        TextView catTv = (TextView) view.findViewById(R.id.reqNoticeLvCatTv);
        catTv.setText(rsrcFormatter.getCategoryName(cat, notice.getCat1(), notice.getCat2()));
        TextView numberTv = (TextView) view.findViewById(R.id.reqNoticeLvRowNbrTv);
        numberTv.setText(String.valueOf(rowNumber));
        TextView dateTv = (TextView) view.findViewById(R.id.reqNoticeLvReqDtTv);
        // Both the date and time texts come from formatDateField on the resource type and
        // reference id, not from the request date.
        dateTv.setText(SaUtil.formatDateField(notice.getRsrcType(), notice.getRefId(), 1));
        TextView timeTv = (TextView) view.findViewById(R.id.reqNoticeLvReqTmTv);
        timeTv.setText(SaUtil.formatDateField(notice.getRsrcType(), notice.getRefId(), 2));
        TextView rateTv = (TextView) view.findViewById(R.id.reqNoticeLvRateTv);
        TextView durationLblTv = (TextView) view.findViewById(R.id.reqNoticeLvDurTypeLblTv);
        TextView durationTv = (TextView) view.findViewById(R.id.reqNoticeLvDurationTv);
        // The DAY code shows a daily rate with the duration in intFormat. Any other type shows an
        // hourly rate with the duration in oneDecimalFormat instead.
        if (notice.getDurType() == Codes.BillingUnit.DAY.getCode()) {
            rateTv.setText(String.format(activity.getString(R.string.valRateDay), AppConfig.intFormat.format(notice.getRate())));
            durationLblTv.setText(activity.getString(R.string.lblDurDay1));
            durationTv.setText(AppConfig.intFormat.format(notice.getDur()));
        } else {
            rateTv.setText(String.format(activity.getString(R.string.valRateHr), AppConfig.intFormat.format(notice.getRate())));
            durationLblTv.setText(activity.getString(R.string.lblDurHr1));
            durationTv.setText(AppConfig.oneDecimalFormat.format(notice.getDur()));
        }
        TextView locTv = (TextView) view.findViewById(R.id.reqNoticeLvLocTv);
        locTv.setText(notice.getLocP2());
        TextView distTv = (TextView) view.findViewById(R.id.reqNoticeLvDistanceTv);
        double dist = notice.getDistance();
        // The miles text is always set first, then replaced by the near-by label when the distance
        // is exactly 0.0.
        distTv.setText(String.format(activity.getString(R.string.valDistanceMi), AppConfig.oneDecimalFormat.format(dist)));
        if (dist == 0.0) distTv.setText(activity.getString(R.string.lblNearBy));
        // Releasing a touch on the distance opens a map search for the second location part.
        distTv.setOnTouchListener(new PressDrawableListener(null, touchBorder,
            new PressDrawableListener.ReleaseAction() {
                @Override
                public void onRelease() {
                    // The address is percent-encoded for the geo query. The intent is limited to
                    // the Google Maps package, and a tap does nothing if no activity resolves.
                    Uri geoUrl = Uri.parse("geo:0,0?q=" + Uri.encode(notice.getLocP2()));
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, geoUrl);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    if (mapIntent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(mapIntent);
                    }
                }
        }));
        TextView descTv = (TextView) view.findViewById(R.id.reqNoticeLvDescTv);
        descTv.setText(notice.getDesc());
        LinearLayout rptLayout = (LinearLayout) view.findViewById(R.id.reqNoticeFragLvRptLl);
        TextView durationDTTV = (TextView) view.findViewById(R.id.reqNoticeFragLvRptTv);
        LinearLayout conflictLl = (LinearLayout) view.findViewById(R.id.reqNoticeLvSchdConflictLl);
        // With any conflict, the conflict marker shows and a release on the request-date area pops
        // an InfoDialog; with none, the marker is GONE.
        if (conflicts.size() > 0) {
            conflictLl.setVisibility(View.VISIBLE);
            LinearLayout alertTrigger = (LinearLayout) view.findViewById(R.id.reqNoticeLvReqDtLl);
            alertTrigger.setOnTouchListener(new PressDrawableListener(null, touchBorder,
                            new PressDrawableListener.ReleaseAction() {
                                @Override
                                public void onRelease() {
                                    InfoDialog dialog = InfoDialog.newInstance(activity.getString(R.string.valSchdConflict));
                                    dialog.show(activity.getFragmentManager(), "Alert");
                                }
                            }));

        } else {
            conflictLl.setVisibility(View.GONE);
        }
        // Only DAILY recurrence shows the repeat area. Another formatDateField result is passed
        // with the repeat weekdays to weekdaysAfter, and the repeat icon gets the fade animation.
        if (notice.getRptType() == Codes.Recurrence.DAILY.getCode()) {
            rptLayout.setVisibility(View.VISIBLE);
            String endDtStr = SaUtil.formatDateField(notice.getRsrcType(), notice.getRefId(), 3);
            durationDTTV.setText(SaUtil.weekdaysAfter(endDtStr, notice.getRptDow()));
            ImageView rpt = (ImageView) view.findViewById(R.id.reqNoticeLvRptImg);
            rpt.setAnimation(AppConstants.getFadeAnimation());
        } else {
            rptLayout.setVisibility(View.GONE);
        }
        actionLayout = (LinearLayout) view.findViewById(R.id.reqNoticeLvActionLl);
        // Tagging the photo view with this row marks it as the current owner, and onRawData
        // compares this tag before drawing a late-arriving image.
        photoView.setTag(R.id.reqNoticeLvReqUserImg, this);
        // Matching photo and thumbnail ids mean the notice already carries the current thumbnail
        // bytes. They are decoded here, must be non-null in this case, and the action area shows
        // at once.
        if (notice.getReqPhotoId() == notice.getThumbId()) {
            byte [] photo = notice.getReqThumbPhoto();
            Bitmap bp = BitmapFactory.decodeByteArray(photo, 0, photo.length);
            photoView.setImageBitmap(bp);
            actionLayout.setVisibility(View.VISIBLE);
        } else {
            // Fetch the requester's thumbnail from the server
            BasicUserReq req = sessionService.createUserReq();
            // The request names the requester's user id and is wrapped by buildRequest with the
            // server public key. It is then sent as JSON on a new thread each time bind runs, with
            // this row handed to ByteArrayMessageHandler under the "UserPhotoThumb_Key" key.
            req.setRefId(notice.getReqUserId());
            SecMsgReq smr = secMsgBuilder.buildRequest(0, sessionService.getServerPublicKey(),
                                                            gson.toJson(req), activeStatus);
            Runnable task = new HttpsWsRun(new ByteArrayMessageHandler(this, "UserPhotoThumb_Key"),
                    Codes.ResourceKind.THUMB, Endpoints.USER_PHOTO_THUMB,
                    "UserPhotoThumb_Key", Codes.EncodingType.BYTE, gson.toJson(smr));
            new Thread(task).start();
        }
        TextView expTV = (TextView) view.findViewById(R.id.reqNoticeLvExpireDtTv);
        expTV.setText(SaUtil.formatDateTime(notice.getExpDt(), Codes.DateFormatPattern.E_MMM_DD_YYYY_TM));
        TextView acceptTv = (TextView) view.findViewById(R.id.reqNoticeLvAcceptTv);
        TextView declineTv = (TextView) view.findViewById(R.id.reqNoticeLvDeclineTv);
        // Only a decision value of 1 attaches the accept and decline listeners; any other value
        // clears them, so a reused view drops handlers left from an earlier row.
        if (decision.getVal() == 1) {
            acceptTv.setOnTouchListener(new PressStateListener(null, buttonBorder,
                    new PressStateListener.ReleaseCallback() {
                        @Override
                        public void onRelease() {
                            showAcceptDialog();
                        }
                    }));
            declineTv.setOnTouchListener(new PressStateListener(null, buttonBorder,
                new PressStateListener.ReleaseCallback() {
                    @Override
                    public void onRelease() {
                        showDeclineDialog();
                    }
                }));
        } else {
            acceptTv.setOnTouchListener(null);
            declineTv.setOnTouchListener(null);
        }
    }

    /**
     * Deletes every stored thumbnail whose UserId equals the thumb's requester id and returns the
     * provider's count of deleted rows.
     */
    private int deleteOldThumb(ReqThumbPhoto thumb) {
        String oldTh[] = {Long.toString(thumb.getReqUserId())};
        return resolver.delete(SwiftProviderContract.ReqThumbPhoto2.delUri,
                "UserId = ?", oldTh);
    }

    @Override
    public void onServerResponse(Codes.EntityKind rsrcKind, int respCode, String response, String key) {
    }

    /**
     * Handles the fetched thumbnail bytes. Null or empty data skips drawing and storing, but the
     * action area is revealed in every case, so the buttons appear even when the fetch yields
     * nothing.
     */
    @Override
    public void onRawData(byte[] data) {
        if (data != null && data.length > 0) {
            // A reused view shows the photo of the row bound to it last.
            if (photoView.getTag(R.id.reqNoticeLvReqUserImg) == this) {
                Bitmap bp = BitmapFactory.decodeByteArray(data, 0, data.length);
                photoView.setImageBitmap(bp);
            }
            // The stored thumb takes the notice's requester id and photo id, with the byte length
            // as its size.
            ReqThumbPhoto thumb = new ReqThumbPhoto(notice.getReqUserId(), notice.getReqPhotoId(),
                    data, data.length);
            saveThumb(thumb);
        }
        actionLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Deletes before inserting so a user keeps at most the newly inserted thumbnail row, and
     * returns the Uri from the insert, whose values are built by ContentMapper.
     */
    public Uri saveThumb(ReqThumbPhoto thumb) {
        // Replace any stored thumbnail for this user
        deleteOldThumb(thumb);
        Uri uri = resolver.insert(SwiftProviderContract.ReqThumbPhoto2.insUri,
                                  thumbValuesMapper.reqThumbPhotoToValues(thumb));
        return uri;
    }

    /**
     * The tag lookup keeps a second tap from stacking another accept dialog while one is shown.
     * The decision is set to 0 before the dialog receives it, along with a thumbnail-free copy of
     * the notice and the conflicts.
     */
    private void showAcceptDialog() {
        if (activity.getFragmentManager().findFragmentByTag(SvcAcceptDialog.class.getSimpleName()) == null) {
            decision.setVal(0);
            SvcAcceptDialog dialog = SvcAcceptDialog.newInstance(buildNoticeCopy(), conflicts, decision);
            dialog.show(activity.getFragmentManager(), SvcAcceptDialog.class.getSimpleName());
        }
    }

    /**
     * Uses the same guard, by SvcDeclineDialog's tag; this dialog gets the notice copy and the
     * decision but not the conflicts.
     */
    private void showDeclineDialog() {
        if (activity.getFragmentManager().findFragmentByTag(SvcDeclineDialog.class.getSimpleName()) == null) {
            decision.setVal(0);
            SvcDeclineDialog dialog = SvcDeclineDialog.newInstance(buildNoticeCopy(), decision);
            dialog.show(activity.getFragmentManager(), SvcDeclineDialog.class.getSimpleName());
        }
    }

    // Copies the notice without its thumbnail bytes
    private ReqNoticeVw buildNoticeCopy() {
        ReqNoticeVw notice2 = new ReqNoticeVw();
        // thumbId and thumbSize are carried over even though the bytes are set to null. The other
        // fields are copied one by one, so a new ReqNoticeVw field reaches the dialogs only if it
        // is added here.
        notice2.setThumbId(notice.getThumbId());
        notice2.setThumbSize(notice.getThumbSize());
        notice2.setReqThumbPhoto(null);
        notice2.setReqNoticeId(notice.getReqNoticeId());
        notice2.setSvcReqId(notice.getSvcReqId());
        notice2.setReqUserId(notice.getReqUserId());
        notice2.setSvcUserId(notice.getSvcUserId());
        notice2.setRsrcType(notice.getRsrcType());
        notice2.setCat1(notice.getCat1());
        notice2.setCat2(notice.getCat2());
        notice2.setReqName(notice.getReqName());
        notice2.setRefId(notice.getRefId());
        notice2.setLocId(notice.getLocId());
        notice2.setLocP1(notice.getLocP1());
        notice2.setLocP2(notice.getLocP2());
        notice2.setReqDt(notice.getReqDt());
        notice2.setRate(notice.getRate());
        notice2.setRateType(notice.getRateType());
        notice2.setDur(notice.getDur());
        notice2.setDurType(notice.getDurType());
        notice2.setDesc(notice.getDesc());
        notice2.setExpDt(notice.getExpDt());
        notice2.setStatus(notice.getStatus());
        notice2.setCrtDt(notice.getCrtDt());
        notice2.setRptType(notice.getRptType());
        notice2.setRptDow(notice.getRptDow());
        notice2.setReqPhotoId(notice.getReqPhotoId());
        notice2.setDistance(notice.getDistance());
        return notice2;
    }

}
