/*
 * Binds one service request view model to a list row and wires the row's touch actions. The
 * status, category and recurrence codes decide which sections, buttons and listeners the row
 * shows. Taps either navigate through the UiCallback to an edit screen, start background HTTPS
 * requests for a photo or feedback, launch a map intent, or open message, cancel and completion
 * dialogs. The cancel and completion dialogs first query the content provider for related requests
 * in the same daily series. A BasicPairIntInt flag, also handed to those two dialogs, decides at
 * bind time whether the cancel and complete buttons get listeners.
 */
package com.valdetec.swiftapp.listitem;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valdetec.lib.model.BasicPairIntInt;
import com.valdetec.lib.model.BasicPairLongStr;
import com.valdetec.lib.model.BasicUserReq;
import com.valdetec.lib.model.InstMsgReqVw;
import com.valdetec.lib.model.ReqCancel;
import com.valdetec.lib.model.SecMsgReq;
import com.valdetec.lib.model.SvcReq;
import com.valdetec.lib.model.SvcReqRel;
import com.valdetec.lib.model.SvcReqVw;
import com.valdetec.lib.util.AppConfig;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.SwiftProviderContract;
import com.valdetec.lib.util.net.Endpoints;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.anim.BundleBuilder;
import com.valdetec.swiftapp.anim.ServiceResources;
import com.valdetec.swiftapp.dialog.FeedbackListDialog;
import com.valdetec.swiftapp.dialog.InstMsgDialog;
import com.valdetec.swiftapp.dialog.ExpandPhotoDialog;
import com.valdetec.swiftapp.dialog.ReqCancelDialog;
import com.valdetec.swiftapp.dialog.ServiceCompletionDialog;
import com.valdetec.swiftapp.handlers.ByteArrayMessageHandler;
import com.valdetec.swiftapp.handlers.ColorFilterTouchListener;
import com.valdetec.swiftapp.handlers.ErrorDialogHandler;
import com.valdetec.swiftapp.handlers.PressDrawableListener;
import com.valdetec.swiftapp.handlers.PressStateListener;
import com.valdetec.swiftapp.handlers.UiCallback;
import com.valdetec.swiftapp.handlers.WsResponseListener;
import com.valdetec.swiftapp.runnable.HttpsWsRun;
import com.valdetec.swiftapp.service.UserService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The class is itself a WsResponseListener, so the photo request can hand it back the downloaded
 * bytes through onRawData.
 */
public class SvcReqListItem implements WsResponseListener {
    /**
     * Static, but each constructor overwrites it with the same simple class name, used only as a
     * log prefix.
     */
    private static String logTag;
    /**
     * These static singletons and codes are shared by every row; activeStatus is passed as the
     * last argument of each secure request built here.
     */
    private static UserService session = UserService.getInstance();
    private static Gson gson = SaUtil.createGson();
    private static CryptoHelper secMsgFactory = CryptoHelper.getInstance();
    private static int activeStatus = Codes.RequestStatus.ACTIVE.getCode();
    private static ServiceResources rsrcTypeLookup = ServiceResources.getInstance();
    private Activity activity;
    private View rowView;
    private UiCallback handler;
    private SvcReqVw svcReq;
    private ImageView svcImage;
    /**
     * At bind time, a value of 1 attaches the cancel and complete listeners. showCancelDialog and
     * showRelatedDialog set it to 0 before showing their dialog, which receives the same object.
     */
    private BasicPairIntInt cancelFlag;
    private int rowNumber;
    /**
     * When true, declined or expired requests show an update button that opens the edit screen.
     */
    private boolean updatable;
    private ProgressBar imgProgress;
    /**
     * Parsed once from the request's resource type code and reused for the icon, the category name
     * and the choice of edit screen.
     */
    private Codes.ServiceCategory rsrcType;

    /**
     * Binding happens inside the constructor, so pRowView must already contain every view id that
     * bindViews looks up, and pSvcReq must be non-null.
     */
    public SvcReqListItem(Activity activity, View pRowView, UiCallback pHandler, SvcReqVw pSvcReq, int pRowNumber, boolean updatable, BasicPairIntInt cancelFlag) {
        logTag = getClass().getSimpleName();
        this.activity = activity;
        rowView = pRowView;
        handler = pHandler;
        svcReq = pSvcReq;
        rowNumber = pRowNumber;
        this.updatable = updatable;
        this.cancelFlag = cancelFlag;
        // Must run before bindViews, which reads this field.
        rsrcType = Codes.ServiceCategory.fromCode(svcReq.getRsrcType());
        bindViews();
    }

    /**
     * Fills every widget of the row from svcReq and sets each section's visibility and listeners
     * from the request status, so it is the single place that maps status to row layout.
     */
    private void bindViews() {
        rowView.setBackground(activity.getDrawable(R.drawable.sa_comp_bg_1));
        Drawable btnDownDrawable = activity.getDrawable(R.drawable.sa_border_std_btn_down_dr);
        Drawable llDownDrawable = activity.getDrawable(R.drawable.sa_border_ll_down_dg1);
        Drawable tintDrawable = activity.getDrawable(R.drawable.sa_border_ll_down_tint);
        TextView updateTv = rowView.findViewById(R.id.svcReqMgtLvUpdTv);
        // Decoded once here and compared against several statuses below; statusTv gets its label
        // from a separate decode.
        Codes.RequestStatus status = Codes.RequestStatus.fromCode(svcReq.getStatus());
        //only declined and expired service requests are updatable
        if (updatable && (status == Codes.RequestStatus.DECLINE || status == Codes.RequestStatus.EXPIRED)) {
            // On release the listener opens the edit screen; the drawable is only the pressed
            // look.
            updateTv.setOnTouchListener(new PressDrawableListener(null, btnDownDrawable, new PressDrawableListener.ReleaseAction() {
                @Override
                public void onRelease() {
                    openEditRequest();
                }
            }));
            updateTv.setVisibility(View.VISIBLE);
        } else {
            updateTv.setVisibility(View.GONE);
        }

        // This local shadows the rsrcType field, which is why the field is reached as
        // this.rsrcType.
        ImageView rsrcType = rowView.findViewById(R.id.svcReqMgtLvRsrcTypeImg);
        rsrcType.setImageDrawable(rsrcTypeLookup.getIcon(this.rsrcType));

        TextView tv = rowView.findViewById(R.id.svcReqMgtLvRefTv);
        tv.setText(svcReq.getRefId());
        tv = rowView.findViewById(R.id.svcReqMgtLvRowNbrTv);
        tv.setText(String.valueOf(rowNumber));

        tv = rowView.findViewById(R.id.svcReqMgtLvCatTv);
        tv.setText(rsrcTypeLookup.getCategoryName(this.rsrcType, svcReq.getCat1(), svcReq.getCat2()));
        tv = rowView.findViewById(R.id.svcReqMgtLvReqDtTv);
        // The shown request date comes from SaUtil.formatDateField on the resource type and
        // reference id with selector 0, not from getReqDt.
        tv.setText(SaUtil.formatDateField(svcReq.getRsrcType(), svcReq.getRefId(), 0));
        String lblDur;
        String valRate;
        // Only the DAY billing code picks day labels; every other duration type, unknown codes
        // included, falls to the hourly labels. valRate is kept as the format template for the
        // rate further down.
        if (svcReq.getDurType() == Codes.BillingUnit.DAY.getCode()) {
            lblDur = activity.getString(R.string.lblDurDay1);
            valRate = activity.getString(R.string.valRateDay);
        } else {
            lblDur = activity.getString(R.string.lblDurHr1);
            valRate = activity.getString(R.string.valRateHr);
        }


        tv = rowView.findViewById(R.id.svcReqMgtLvDurLblTv);
        tv.setText(lblDur);
        tv = rowView.findViewById(R.id.svcReqMgtLvDurationTv);
        tv.setText(AppConfig.intFormat.format(svcReq.getDur()));

        tv = rowView.findViewById(R.id.svcReqMgtLvLocTv);
        String loc;
        // With addr1 "12 Oak St", addr2 "Apt 4", city "Springfield", state "IL" and zip "62701",
        // the text becomes "12 Oak St, Apt 4" then a newline and "Springfield, IL 62701". A null
        // or empty addr2 drops the comma part.
        String line1 = svcReq.getAddr1();
        String line2 = svcReq.getAddr2();
        if (line2 == null || line2.isEmpty()) {
            loc = line1;
        } else loc = line1 + ", " + line2;
        loc += ("\n" + svcReq.getCity() + ", " + svcReq.getState() + " " + svcReq.getZip());
        tv.setText(loc);
        tv = rowView.findViewById(R.id.svcReqMgtLvMinAgeTv);
        tv.setText(String.valueOf(svcReq.getMinAge()));
        tv = rowView.findViewById(R.id.svcReqMgtLvMaxAgeTv);
        tv.setText(String.valueOf(svcReq.getMaxAge()));

        tv = rowView.findViewById(R.id.svcReqMgtLvSexTv);
        // Gender and education labels are looked up by the stored code, and the entry's name is
        // displayed.
        BasicPairLongStr data = Codes.Gender.getLabels().get(svcReq.getSex());
        tv.setText(data.getName());
        tv = rowView.findViewById(R.id.svcReqMgtLvEdLvlTv);
        data = Codes.EducationLevel.getLabels().get(svcReq.getEdLvl());
        tv.setText(data.getName());
        CheckBox cb = rowView.findViewById(R.id.svcReqMgtLvCertLicCb);
        // These flags are stored as ints; any positive value shows as checked.
        cb.setChecked(svcReq.getCert() > 0);
        cb = rowView.findViewById(R.id.svcReqMgtLvKidsOkCb);
        cb.setChecked(svcReq.getKidsOk() > 0);
        cb = rowView.findViewById(R.id.svcReqMgtLvPetsOkCb);
        cb.setChecked(svcReq.getPetsOk() > 0);
        // Declared final because the anonymous listener captures it; the arrow toggles this
        // requirements block between shown and hidden.
        final LinearLayout reqLl = rowView.findViewById(R.id.svcReqMgtLvReqLl);
        final TextView reqArrowTv = rowView.findViewById(R.id.svcReqMgtLvReqArrowTv);
        reqArrowTv.setOnTouchListener(new PressDrawableListener(null, llDownDrawable, new PressDrawableListener.ReleaseAction() {
            @Override
            public void onRelease() {
                handleArrowClick(reqLl, reqArrowTv);
            }
        }));
        tv = rowView.findViewById(R.id.svcReqMgtLvDescTv);
        tv.setText(svcReq.getDesc());
        TextView statusLblTv = rowView.findViewById(R.id.svcReqMgtLvStatusLblTv);
        TextView statusTv = rowView.findViewById(R.id.svcReqMgtLvStatusTv);
        // For RENDERED requests this text is replaced further down by the rendered date and time.
        statusTv.setText(Codes.RequestStatus.getLabel(Codes.RequestStatus.fromCode(svcReq.getStatus())));

        LinearLayout svcLl = rowView.findViewById(R.id.svcReqMgtLvSvcLl);
        TextView svcRateTv = rowView.findViewById(R.id.svcReqMgtLvSvcRateTv);
        svcImage = rowView.findViewById(R.id.svcReqMgtLvSvcImg);
        imgProgress = rowView.findViewById(R.id.svcReqMgtLvImgPrg);
        TextView svcNameTv = rowView.findViewById(R.id.svcReqMgtLvSvcNameTv);
        RatingBar ratingBar = rowView.findViewById(R.id.svcReqMgtLvRatingRb);
        TextView svcAgeTv = rowView.findViewById(R.id.svcReqMgtLvSvcAgeTv);
        TextView svcSexTv = rowView.findViewById(R.id.svcReqMgtLvSvcSexTv);
        TextView svcLocTv = rowView.findViewById(R.id.svcReqMgtLvSvcLocTv);
        TextView svcDistanceTv = rowView.findViewById(R.id.svcReqMgtLvSvcDistanceTv);
        ImageView msgImg = rowView.findViewById(R.id.svcReqMgtLvMsgImg);

        // Display service specific fields when a service match is made
        if (status == Codes.RequestStatus.ASSIGNED || status == Codes.RequestStatus.ACCEPT || status == Codes.RequestStatus.RENDERED) {
            // The thumbnail bytes come with the request; decodeByteArray yields null for data it
            // cannot decode, which leaves the image empty.
            byte[] bytes = svcReq.getThumbPhoto();
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            svcImage.setImageBitmap(bitmap);
            // Tapping the thumbnail fetches the full photo through requestPhoto.
            svcImage.setOnTouchListener(new ColorFilterTouchListener(new ColorFilterTouchListener.ReleaseCallback() {
                @Override
                public void onRelease() {
                    requestPhoto();
                }
            }));
            svcNameTv.setText(svcReq.getSvcName());
            LinearLayout svcRatingLl = rowView.findViewById(R.id.svcReqMgtLvSvcRatingLl);
            float rating = (float) svcReq.getRating();

            // A rating of exactly 0 means nothing to show: the feedback touch target is removed
            // and the bar hidden. Any other value makes the row tappable to load feedback.
            if (rating == 0.0F) {
                svcRatingLl.setOnTouchListener(null);
                ratingBar.setVisibility(View.GONE);
            } else {
                svcRatingLl.setOnTouchListener(new PressDrawableListener(null, tintDrawable, new PressDrawableListener.ReleaseAction() {
                    @Override
                    public void onRelease() {
                        requestFeedback();
                    }
                }));
                ratingBar.setVisibility(View.VISIBLE);
            }
            ratingBar.setRating(rating);
            // The rate is formatted with the integer formatter and placed into the day or hour
            // template chosen above.
            String amount = AppConfig.intFormat.format(svcReq.getRate());
            svcRateTv.setText(String.format(valRate, amount));
            svcLl.setVisibility(View.VISIBLE);

            LinearLayout llSvcDesc = rowView.findViewById(R.id.svcReqMgtLvSvcDescLl);
            String svcDesc = svcReq.getSvcDesc();
            // A null, empty or whitespace-only provider description hides its block; otherwise the
            // trimmed text is shown.
            if (svcDesc == null || svcDesc.trim().length() <= 0) {
                llSvcDesc.setVisibility(View.GONE);
            } else {
                llSvcDesc.setVisibility(View.VISIBLE);
                tv = rowView.findViewById(R.id.svcReqMgtLvSvcDescTv);
                tv.setText(svcDesc.trim());
            }
        } else {
            // Statuses without a provider match hide the whole provider section and clear the rate
            // text.
            svcLl.setVisibility(View.GONE);
            svcRateTv.setText("");
        }

        // Messaging only opens once the request is accepted or rendered. The dialog gets an
        // INST_MSG_ADD bundle whose content is the JSON of a new requester-side message.
        if (status == Codes.RequestStatus.ACCEPT || status == Codes.RequestStatus.RENDERED) {
            msgImg.setOnTouchListener(new ColorFilterTouchListener(new ColorFilterTouchListener.ReleaseCallback() {
                @Override
                public void onRelease() {

                    String content = gson.toJson(buildInstMsgReq());
                    InstMsgDialog.newInstance(BundleBuilder.buildServiceBundle(Codes.SyncOperation.INST_MSG_ADD,
                            content, Codes.UiScreen.SVC_REQ_VW_STATUS, Codes.ActionType.MSG, Codes.ActorRole.REQ)).show(activity.getFragmentManager(),
                            InstMsgDialog.class.getSimpleName());

                }
            }));
            msgImg.setVisibility(View.VISIBLE);
        } else {
            msgImg.setVisibility(View.GONE);
        }
        // The weekday summary appears only for DAILY recurrence while the request is ASSIGNED,
        // DECLINE or EXPIRED; it is built from the date with selector 3 plus the stored weekday
        // value rptDow.
        int rptType = svcReq.getRptType();
        if (rptType == Codes.Recurrence.DAILY.getCode() &&
                (status == Codes.RequestStatus.ASSIGNED || status == Codes.RequestStatus.DECLINE || status == Codes.RequestStatus.EXPIRED)) {
            LinearLayout rptLl = rowView.findViewById(R.id.svcReqMgtLvRptLl);
            String valueLongDate = SaUtil.formatDateField(svcReq.getRsrcType(), svcReq.getRefId(), 3);
            TextView rptDowTv = rowView.findViewById(R.id.svcReqMgtLvRptDowTv);

            rptDowTv.setText(SaUtil.weekdaysAfter(valueLongDate, svcReq.getRptDow()));
            rptLl.setVisibility(View.VISIBLE);


        } else {
            rowView.findViewById(R.id.svcReqMgtLvRptLl).setVisibility(View.GONE);
        }
        // Only declined and expired statuses set a text colour here; other statuses leave it as it
        // is.
        if (status == Codes.RequestStatus.DECLINE || status == Codes.RequestStatus.EXPIRED) {
            statusTv.setTextColor(activity.getResources().getColor(R.color.red));
        }

        // Provider age, sex and location are filled for every status, even when the provider
        // section above is hidden.
        tv = svcAgeTv;
        tv.setText(String.valueOf(svcReq.getSvcAge()));
        tv = svcSexTv;
        tv.setText(Codes.Gender.labelFromCode(svcReq.getSvcSex()));
        tv = svcLocTv;
        tv.setText(svcReq.getSvcLoc());

        double distance = svcReq.getDistance();
        tv = svcDistanceTv;
        // A distance of exactly 0.0 shows the "nearby" label instead of a number; any other value
        // is formatted with the one-decimal formatter into the miles template.
        if (distance == 0.0) {
            tv.setText(activity.getString(R.string.lblNearBy));
        } else {
            String distanceStr = AppConfig.oneDecimalFormat.format(distance);
            tv.setText(String.format(activity.getString(R.string.valDistanceMi), distanceStr));
        }
        // Tapping the provider location row opens the provider's coordinates in a map app.
        LinearLayout svcLocLl = rowView.findViewById(R.id.svcReqMgtSvcLocLl);
        svcLocLl.setOnTouchListener(new PressDrawableListener(null, llDownDrawable, new PressDrawableListener.ReleaseAction() {
            @Override
            public void onRelease() {
                openMap();
            }
        }));


        TextView cancelTv = rowView.findViewById(R.id.svcReqMgtLvCancelTv);
        TextView completeTv = rowView.findViewById(R.id.svcReqMgtLvCompleteTv);
        // When the flag is not 1, any listener on the two buttons is cleared, so presses do
        // nothing even if the buttons are visible.
        if (cancelFlag.getVal() == 1) {
            cancelTv.setOnTouchListener(new PressStateListener(null, btnDownDrawable, new PressStateListener.ReleaseCallback() {
                @Override
                public void onRelease() {
                    showCancelDialog();
                }
            }));
            completeTv.setOnTouchListener(new PressStateListener(null, btnDownDrawable, new PressStateListener.ReleaseCallback() {
                @Override
                public void onRelease() {
                    showRelatedDialog();
                }
            }));
        } else {
            cancelTv.setOnTouchListener(null);
            completeTv.setOnTouchListener(null);
        }
        // Cancelable requests show the cancel button and hide the location row. Otherwise the
        // location row is made visible only when both coordinates are nonzero, and is left
        // unchanged in any other case.
        if (svcReq.getCancelable() == Codes.YesNo.YES.getCode()) {
            cancelTv.setVisibility(View.VISIBLE);
            svcLocLl.setVisibility(View.GONE);
        } else {
            cancelTv.setVisibility(View.GONE);
            double svcLatitude = svcReq.getSvcLatitude();
            double svcLongitude = svcReq.getSvcLongitude();
            if (svcLatitude != 0.0 && svcLongitude != 0.0) {
                svcLocLl.setVisibility(View.VISIBLE);
            }
        }

        LinearLayout llSvcDur = rowView.findViewById(R.id.svcReqMgtLvSvcDurationLl);
        // Rendered requests show the actual service duration: days with two decimals, hours with
        // one. The status label switches to the rendered label with the last modification date and
        // time, and the complete button appears.
        if (status == Codes.RequestStatus.RENDERED) {
            TextView svcDurLblTv = rowView.findViewById(R.id.svcReqMgtLvSvcDurLblTv);
            TextView svcDurTv = rowView.findViewById(R.id.svcReqMgtLvSvcDurationTv);
            if (svcReq.getDurType() == Codes.BillingUnit.DAY.getCode()) {
                svcDurLblTv.setText(activity.getString(R.string.lblSvcDurDay));
                svcDurTv.setText(AppConfig.twoDecimalFormat.format(svcReq.getSvcDur()));
            } else {
                svcDurLblTv.setText(activity.getString(R.string.lblSvcDurHr));
                svcDurTv.setText(AppConfig.oneDecimalFormat.format(svcReq.getSvcDur()));
            }
            statusLblTv.setText(activity.getString(R.string.lblRendered1));
            statusTv.setText(SaUtil.formatDateTime(svcReq.getModDt(), Codes.DateFormatPattern.E_MMM_DD_YYYY_TM));
            llSvcDur.setVisibility(View.VISIBLE);
            completeTv.setVisibility(View.VISIBLE);
        } else {
            // Every other status clears the status label and hides the duration block and the
            // complete button.
            statusLblTv.setText("");
            llSvcDur.setVisibility(View.GONE);
            completeTv.setVisibility(View.GONE);
        }
    }


    /**
     * A hidden block (GONE) becomes visible with a down arrow. A VISIBLE or INVISIBLE block is set
     * to GONE with a right arrow.
     */
    private void handleArrowClick(final LinearLayout vwLl, final TextView arrowTv) {
        if (vwLl.getVisibility() == View.GONE) {
            vwLl.setVisibility(View.VISIBLE);
            arrowTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_down, 0, 0, 0);
        } else {
            vwLl.setVisibility(View.GONE);
            arrowTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_right, 0, 0, 0);
        }
    }

    /**
     * Sends the UPD action, the resource type and a JSON SvcReq to the edit screen that matches
     * the service category.
     */
    private void openEditRequest() {
        Bundle args = new Bundle();
        args.putInt("ActType_Key", Codes.ActionType.UPD.getCode());
        args.putInt("RsrcType_Key", svcReq.getRsrcType());
        // buildSvcReq copies only the request-side fields and sets the requester to the signed-in
        // user.
        String content = gson.toJson(buildSvcReq());
        args.putString("Content_Key", content);
        Codes.ScreenId screenId;
        switch (this.rsrcType) {
            case PET_CARE:
                screenId = Codes.ScreenId.SVC_REQ_PET_CARE;
                break;
            case TUTORING:
                screenId = Codes.ScreenId.SVC_REQ_TUTORING;
                break;
            case CLEANER:
                screenId = Codes.ScreenId.SVC_REQ_CLEANER;
                break;
            case LANDSCAPE:
                screenId = Codes.ScreenId.SVC_REQ_LANDSCAPE;
                break;
            case CHILD_CARE:
                screenId = Codes.ScreenId.SVC_REQ_CHILD_CARE;
                break;
            case HELPER:
                screenId = Codes.ScreenId.SVC_REQ_HELPER;
                break;
            case HANDYMAN:
                screenId = Codes.ScreenId.SVC_REQ_HANDYMAN;
                break;
            case ELECTRICIAN:
                screenId = Codes.ScreenId.SVC_REQ_ELECTRICIAN;
                break;
            case PLUMBER:
                screenId = Codes.ScreenId.SVC_REQ_PLUMBER;
                break;
            // Categories without a dedicated screen fall back to the pet care screen.
            default:
                screenId = Codes.ScreenId.SVC_REQ_PET_CARE;
                break;
        }
        // Navigation itself is left to the owning screen through the UiCallback.
        handler.onNavigate(screenId, args);
    }

    /**
     * Starts only when no feedback dialog is showing. The request is a user request whose refId is
     * the provider's user id, wrapped by CryptoHelper with the server public key, and run on a new
     * thread. The response goes to an ErrorDialogHandler under the DlgData_Key key as a string.
     */
    private void requestFeedback() {
        if (activity.getFragmentManager().findFragmentByTag(FeedbackListDialog.class.getSimpleName()) == null) {
            long svcUserId = svcReq.getSvcUserId();
            BasicUserReq userReq = session.createUserReq();
            userReq.setRefId(svcUserId);
            SecMsgReq secMsgReq = secMsgFactory.buildRequest(0, session.getServerPublicKey(),
                    gson.toJson(userReq), activeStatus);
            HttpsWsRun rc = new HttpsWsRun(new ErrorDialogHandler(activity), Codes.ResourceKind.SVC_FEEDBACK,
                    Endpoints.svcFeedback, "DlgData_Key", Codes.EncodingType.STRING, gson.toJson(secMsgReq));
            // The web call runs on its own raw thread, off the UI thread. Only the dialog tag is
            // checked, so taps made before the dialog appears each start a further request.
            Thread t = new Thread(rc);
            t.start();

        }
    }

    private void openMap() {
        // With latitude 40.5, longitude -74.25 and provider name P, the URI is
        // geo:0,0?q=40.5,-74.25(P), a query placed at the coordinates and labelled with the name.
        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + svcReq.getSvcLatitude() + "," + svcReq.getSvcLongitude() + "(" + svcReq.getSvcName() + ")");
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

        // The intent is pinned to the Google Maps package; when nothing resolves it, the tap does
        // nothing.
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(mapIntent);
        }
    }

    /**
     * Present only to meet the listener interface; server status responses are ignored here.
     */
    @Override
    public void onServerResponse(Codes.EntityKind etKd, int resultCode, String rawData, String detailedMessage) {

    }

    /**
     * Only non-empty bytes count. Then the thumbnail is re-enabled, the spinner hidden, and the
     * expanded photo dialog shown unless one already exists. Null or empty bytes leave the spinner
     * visible.
     */
    @Override
    public void onRawData(byte[] bytes) {
        if (bytes != null && bytes.length > 0) {
            svcImage.setEnabled(true);
            imgProgress.setVisibility(View.GONE);
            if (activity.getFragmentManager().findFragmentByTag(ExpandPhotoDialog.class.getSimpleName()) == null) {
                try {
                    ExpandPhotoDialog.newInstance(bytes).show(activity.getFragmentManager(), ExpandPhotoDialog.class.getSimpleName());
                } catch (IllegalStateException ex) {
                    // show throws IllegalStateException when the fragment manager cannot commit,
                    // for example after its state is saved; the exception is logged and the photo
                    // is dropped.
                    Log.i("SwiftApp", logTag + ".handleEvent(byte[] bytes)-->ISEX");
                }
            }
        }
    }

    /**
     * Shows the spinner and requests the provider's photo as raw bytes under the Photo_Key key.
     * The ByteArrayMessageHandler is built with this row as its listener, which is how the bytes
     * reach onRawData.
     */
    private void requestPhoto() {
        if (activity.getFragmentManager().findFragmentByTag(ExpandPhotoDialog.class.getSimpleName()) == null) {
            imgProgress.setVisibility(View.VISIBLE);
            ByteArrayMessageHandler handler = new ByteArrayMessageHandler(this, "Photo_Key");
            BasicUserReq userReq = session.createUserReq();
            userReq.setRefId(svcReq.getSvcUserId());
            SecMsgReq secMsgReq = secMsgFactory.buildRequest(0, session.getServerPublicKey(),
                    gson.toJson(userReq), activeStatus);
            HttpsWsRun rc = new HttpsWsRun(handler, Codes.ResourceKind.PHOTO,
                    Endpoints.photo, "Photo_Key", Codes.EncodingType.BYTE, gson.toJson(secMsgReq));
            Thread t = new Thread(rc);
            t.start();
        }
    }

    /**
     * The edit screen gets only request-side fields; provider, payment and match fields are left
     * out. The requester id comes from the session, not from the row.
     */
    private SvcReq buildSvcReq() {
        SvcReq svcReq = new SvcReq();
        svcReq.setSvcReqId(this.svcReq.getSvcReqId());
        svcReq.setReqUserId(session.getUserId());
        svcReq.setRefId(this.svcReq.getRefId());
        svcReq.setDesc(this.svcReq.getDesc());
        svcReq.setRsrcType(this.svcReq.getRsrcType());
        svcReq.setCat1(this.svcReq.getCat1());
        svcReq.setCat2(this.svcReq.getCat2());
        svcReq.setReqDt(this.svcReq.getReqDt());
        svcReq.setDur(this.svcReq.getDur());
        svcReq.setDurType(this.svcReq.getDurType());
        svcReq.setLocId(this.svcReq.getLocId());
        svcReq.setAddr1(this.svcReq.getAddr1());
        svcReq.setAddr2(this.svcReq.getAddr2());
        svcReq.setCity(this.svcReq.getCity());
        svcReq.setState(this.svcReq.getState());
        svcReq.setZip(this.svcReq.getZip());
        svcReq.setMinAge(this.svcReq.getMinAge());
        svcReq.setMaxAge(this.svcReq.getMaxAge());
        svcReq.setSex(this.svcReq.getSex());
        svcReq.setEdLvl(this.svcReq.getEdLvl());
        svcReq.setCert(this.svcReq.getCert());
        svcReq.setKidsOk(this.svcReq.getKidsOk());
        svcReq.setPetsOk(this.svcReq.getPetsOk());
        svcReq.setStatus(this.svcReq.getStatus());
        svcReq.setCrtDt(this.svcReq.getCrtDt());
        svcReq.setRptType(this.svcReq.getRptType());
        svcReq.setRptDow(this.svcReq.getRptDow());
        return svcReq;
    }

    /**
     * A full copy for the completion dialog. thumbSize is forced to 0 and no thumbnail photo is
     * copied, so the dialog gets no image bytes; status is set twice to the same value.
     */
    private SvcReqVw buildSvcReqVw() {
        SvcReqVw s = new SvcReqVw();
        s.setSvcReqId(this.svcReq.getSvcReqId());
        s.setRefId(this.svcReq.getRefId());
        s.setDesc(this.svcReq.getDesc());
        s.setRsrcType(this.svcReq.getRsrcType());
        s.setCat1(this.svcReq.getCat1());
        s.setCat2(this.svcReq.getCat2());
        s.setReqDt(this.svcReq.getReqDt());
        s.setDur(this.svcReq.getDur());
        s.setDurType(this.svcReq.getDurType());
        s.setLocId(this.svcReq.getLocId());
        s.setAddr1(this.svcReq.getAddr1());
        s.setAddr2(this.svcReq.getAddr2());
        s.setCity(this.svcReq.getCity());
        s.setState(this.svcReq.getState());
        s.setZip(this.svcReq.getZip());
        s.setMinAge(this.svcReq.getMinAge());
        s.setMaxAge(this.svcReq.getMaxAge());
        s.setSex(this.svcReq.getSex());
        s.setEdLvl(this.svcReq.getEdLvl());
        s.setCert(this.svcReq.getCert());
        s.setKidsOk(this.svcReq.getKidsOk());
        s.setPetsOk(this.svcReq.getPetsOk());
        s.setStatus(this.svcReq.getStatus());
        s.setCrtDt(this.svcReq.getCrtDt());
        s.setRptType(this.svcReq.getRptType());
        s.setRptDow(this.svcReq.getRptDow());
        s.setpSvcReqId(this.svcReq.getpSvcReqId());
        s.setCancelable(this.svcReq.getCancelable());
        s.setStatus(this.svcReq.getStatus());
        s.setPmtStatus(this.svcReq.getPmtStatus());
        s.setModDt(this.svcReq.getModDt());
        s.setSvcMatchRsId(this.svcReq.getSvcMatchRsId());
        s.setSvcUserId(this.svcReq.getSvcUserId());
        s.setSvcName(this.svcReq.getSvcName());
        s.setRate(this.svcReq.getRate());
        s.setThumbSize(0);
        s.setRating(this.svcReq.getRating());
        s.setSvcAge(this.svcReq.getSvcAge());
        s.setSvcSex(this.svcReq.getSvcSex());
        s.setSvcLoc(this.svcReq.getSvcLoc());
        s.setDistance(this.svcReq.getDistance());
        s.setSvcDesc(this.svcReq.getSvcDesc());
        s.setSvcDur(this.svcReq.getSvcDur());
        s.setCfmDur(this.svcReq.getCfmDur());
        s.setPmtAmount(this.svcReq.getPmtAmount());
        s.setSvcCnt(this.svcReq.getSvcCnt());
        s.setSvcLatitude(this.svcReq.getSvcLatitude());
        s.setSvcLongitude(this.svcReq.getSvcLongitude());
        return s;
    }

    /**
     * Collects what the cancel dialog needs: the JSON cancel request for this row, the formatted
     * date, the category codes, and any related cancelable requests from the same daily series.
     */
    private void showCancelDialog() {
        Bundle b = new Bundle();
        String content = gson.toJson(buildCancelReq());
        b.putString("Content_Key", content);
        String reqDtFormatted = SaUtil.formatDateField(svcReq.getRsrcType(), svcReq.getRefId(), 0);
        b.putString("ReqDt_Key", reqDtFormatted);
        int rsrcType = svcReq.getRsrcType();
        b.putInt("RsrcType_Key", rsrcType);
        int cat1 = svcReq.getCat1();
        b.putInt("Cat1_Key", cat1);
        int cat2 = svcReq.getCat2();
        b.putInt("Cat2_Key", cat2);
        long svcReqId = svcReq.getSvcReqId();
        long pSvcReqId = svcReq.getpSvcReqId();

        Codes.Recurrence rptType = Codes.Recurrence.fromCode(svcReq.getRptType());
        // collect the related cancelable requests of a daily recurring request
        List<ReqCancel> data = new ArrayList<>();
        // The cancel path reads only columns 0 (request id) and 1 (reference id) of this
        // projection.
        String[] projection = SwiftProviderContract.SvcReqView.keyProjection;
        String[] selectionArgs = null;
        String selection = null;
        // A DAILY request is the parent of the series. Its cancelable, accepted, non-recurring
        // children are selected, the parent itself excluded. For parent 100 with children 101 and
        // 102, both children are picked when they meet the filters.
        if (rptType == Codes.Recurrence.DAILY) {
            selection = "PSvcReqId = ? and " +
                    "SvcReqId != ? and " +
                    "Cancelable = ? and " +
                    "ReqStatus = ? and " +
                    "RptType = " + Codes.Recurrence.NONE.getCode();

            selectionArgs = new String[]{Long.toString(svcReqId), Long.toString(svcReqId), Integer.toString(Codes.YesNo.YES.getCode()),
                    Integer.toString(Codes.RequestStatus.ACCEPT.getCode())};
        } else if (rptType == Codes.Recurrence.NONE && pSvcReqId != -1) {
            selection = "((PSvcReqId = ? and SvcReqId != ? and RptType = " +
                    Codes.Recurrence.NONE.getCode() + ") or (SvcReqId = ? and PSvcReqId = -1 and RptType = " +
                    Codes.Recurrence.DAILY.getCode() + " )) and Cancelable = ? and ReqStatus = ?";
            selectionArgs = new String[]{Long.toString(pSvcReqId), Long.toString(svcReqId),
                    Long.toString(pSvcReqId), Integer.toString(Codes.YesNo.YES.getCode()),
                    Integer.toString(Codes.RequestStatus.ACCEPT.getCode())};
        }
        Cursor c;
        if (selection != null) {
            c = activity.getContentResolver().query(SwiftProviderContract.SvcReqView.uri,
                    projection,
                    selection,
                    selectionArgs,
                    "ReqDt");
            if (c != null) {
                if (c.getCount() > 0) {
                    // A single timestamp is shared by every collected cancellation, so they all
                    // carry the same creation time.
                    Date pDate = new Date();
                    while (c.moveToNext()) {
                        ReqCancel req = new ReqCancel();
                        req.setReqCancelId(-1L);
                        req.setSvcReqId(c.getLong(0));
                        req.setReqUserId(session.getUserId());
                        req.setCrtDt(pDate);
                        req.setRefId(c.getString(1));
                        req.setStatus(Codes.RequestStatus.CANCELLED.getCode());
                        data.add(req);
                    }
                }
                // The cursor is closed whether or not it held rows; a null cursor is skipped.
                c.close();
            }
        }

        // The main cancel request for this row travels separately from the related list.
        ReqCancel rc = buildCancelReq();
        if (activity.getFragmentManager().findFragmentByTag(ReqCancelDialog.class.getSimpleName()) == null) {
            // Setting the flag to 0 makes rows bound from now on skip attaching the cancel and
            // complete listeners until something sets it back to 1.
            cancelFlag.setVal(0);
            ReqCancelDialog.newInstance(b, rc, data, cancelFlag)
                    .show(activity.getFragmentManager(), ReqCancelDialog.class.getSimpleName());

        }
    }

    /**
     * -1 marks a cancel record that has no id yet; it carries the CANCELLED status and the current
     * time.
     */
    private ReqCancel buildCancelReq() {
        ReqCancel rc = new ReqCancel();
        rc.setReqCancelId(-1);
        rc.setSvcReqId(svcReq.getSvcReqId());
        rc.setReqUserId(session.getUserId());
        rc.setCrtDt(new Date());
        rc.setRefId(svcReq.getRefId());
        rc.setStatus(Codes.RequestStatus.CANCELLED.getCode());
        return rc;
    }

    /**
     * A new message (id -1) sent in the requester role and marked unread, with the signed-in
     * user's first name as sender name and the provider and request details copied from this row.
     */
    private InstMsgReqVw buildInstMsgReq() {
        InstMsgReqVw iRqV = new InstMsgReqVw();
        iRqV.setInstMsgId(-1);
        iRqV.setReqUserId(session.getUserId());
        iRqV.setReqName(session.getUser().getFname());
        iRqV.setSvcUserId(svcReq.getSvcUserId());
        iRqV.setSvcName(svcReq.getSvcName());
        iRqV.setSvcReqId(svcReq.getSvcReqId());
        iRqV.setRsrcType(svcReq.getRsrcType());
        iRqV.setRefId(svcReq.getRefId());
        iRqV.setReqDt(svcReq.getReqDt());
        iRqV.setMsgType(Codes.ActorRole.REQ.getCode());
        iRqV.setHasRead(Codes.BooleanFlag.FALSE.getCode());
        iRqV.setCat1(svcReq.getCat1());
        iRqV.setCat2(svcReq.getCat2());
        iRqV.setSvcAge(svcReq.getSvcAge());
        iRqV.setSvcSex(svcReq.getSvcSex());
        iRqV.setSvcLoc(svcReq.getSvcLoc());
        iRqV.setStatus(svcReq.getStatus());
        return iRqV;
    }

    /**
     * Same selection as showCancelDialog, but filtered to non-cancelable RENDERED requests, so the
     * completion dialog sees the rendered rows of the same daily series.
     */
    private void showRelatedDialog() {
        long svcReqId = svcReq.getSvcReqId();
        long pSvcReqId = svcReq.getpSvcReqId();

        Codes.Recurrence rptType = Codes.Recurrence.fromCode(svcReq.getRptType());
        List<SvcReqRel> data = new ArrayList<>();
        String[] projection = SwiftProviderContract.SvcReqView.keyProjection;
        String[] selectionArgs = null;
        String selection = null;
        if (rptType == Codes.Recurrence.DAILY) {
            selection = "PSvcReqId = ? and " +
                    "SvcReqId != ? and " +
                    "Cancelable = ? and " +
                    "ReqStatus = ? and " +
                    "RptType = " + Codes.Recurrence.NONE.getCode();

            selectionArgs = new String[]{Long.toString(svcReqId), Long.toString(svcReqId), Integer.toString(Codes.YesNo.NO.getCode()),
                    Integer.toString(Codes.RequestStatus.RENDERED.getCode())};
        } else if (rptType == Codes.Recurrence.NONE && pSvcReqId != -1) {
            selection = "((PSvcReqId = ? and SvcReqId != ? and RptType = " +
                    Codes.Recurrence.NONE.getCode() + ") or (SvcReqId = ? and PSvcReqId = -1 and RptType = " +
                    Codes.Recurrence.DAILY.getCode() + " )) and Cancelable = ? and ReqStatus = ?";
            selectionArgs = new String[]{Long.toString(pSvcReqId), Long.toString(svcReqId),
                    Long.toString(pSvcReqId), Integer.toString(Codes.YesNo.NO.getCode()),
                    Integer.toString(Codes.RequestStatus.RENDERED.getCode())};
        }
        Cursor c;
        if (selection != null) {
            c = activity.getContentResolver().query(SwiftProviderContract.SvcReqView.uri,
                    projection,
                    selection,
                    selectionArgs,
                    "ReqDt");
            if (c != null) {
                if (c.getCount() > 0) {

                    while (c.moveToNext()) {
                        // Unlike the cancel path, this reads columns 0 through 7, so keyProjection
                        // must list at least eight columns in the order SvcReqRel's constructor
                        // expects.
                        SvcReqRel related = new SvcReqRel(c.getLong(0), c.getString(1), c.getInt(2),
                                c.getString(3), c.getLong(4), c.getInt(5), c.getInt(6), c.getDouble(7));
                        data.add(related);
                    }
                }
                c.close();
            }
        }

        // Shown only when no completion dialog exists; the flag is cleared just as in
        // showCancelDialog.
        if (activity.getFragmentManager().findFragmentByTag(ServiceCompletionDialog.class.getSimpleName()) == null) {
            cancelFlag.setVal(0);
            ServiceCompletionDialog.newInstance(buildSvcReqVw(), data, cancelFlag)
                    .show(activity.getFragmentManager(), ServiceCompletionDialog.class.getSimpleName());
        }
    }
}
