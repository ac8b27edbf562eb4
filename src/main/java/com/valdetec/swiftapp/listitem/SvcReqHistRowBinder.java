/*
 * Fills one row of a service request history list from a SvcReqVw and wires the row's touch
 * actions. The constructor stores its inputs and calls bind at once, so each binder does all of
 * its work when it is created. bind writes the request fields, then shows either a provider and
 * charges section or a status section, depending on the request status. Two touch paths leave the
 * row: the message icon opens an InstMsgDialog carrying a message from buildInstMsg, and the COPY
 * label, when enabled, hands the navigator a new SvcReq from buildSvcReq along with a
 * category-specific screen.
 */
package com.valdetec.swiftapp.listitem;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valdetec.lib.model.InstMsgReqVw;
import com.valdetec.lib.model.RsrcReqDflt;
import com.valdetec.lib.model.SvcReq;
import com.valdetec.lib.model.SvcReqVw;
import com.valdetec.lib.util.AppConfig;
import com.valdetec.lib.util.Codes.ActionType;
import com.valdetec.lib.util.Codes.ActorRole;
import com.valdetec.lib.util.Codes.BillingUnit;
import com.valdetec.lib.util.Codes.BooleanFlag;
import com.valdetec.lib.util.Codes.DateFormatPattern;
import com.valdetec.lib.util.Codes.EducationLevel;
import com.valdetec.lib.util.Codes.Gender;
import com.valdetec.lib.util.Codes.PaymentStatus;
import com.valdetec.lib.util.Codes.RequestStatus;
import com.valdetec.lib.util.Codes.ScreenId;
import com.valdetec.lib.util.Codes.ServiceCategory;
import com.valdetec.lib.util.Codes.SyncOperation;
import com.valdetec.lib.util.Codes.UiScreen;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.anim.BundleBuilder;
import com.valdetec.swiftapp.anim.LocationQueries;
import com.valdetec.swiftapp.anim.ServiceResources;
import com.valdetec.swiftapp.dialog.InstMsgDialog;
import com.valdetec.swiftapp.handlers.ColorFilterTouchListener;
import com.valdetec.swiftapp.handlers.PressDrawableListener;
import com.valdetec.swiftapp.handlers.UiCallback;
import com.valdetec.swiftapp.service.UserService;

import java.util.Calendar;
import java.util.TimeZone;

public class SvcReqHistRowBinder
{
   /**
    * Static, yet assigned in every constructor, so all binders share the one value.
    */
   private static String tag;
   /**
    * Shared Gson that turns the outgoing message and the copied request into JSON strings for the
    * dialog and navigation bundles.
    */
   private static Gson gson = SaUtil.createGson();
   /**
    * Session of the signed-in user, which supplies the requester id and first name put into
    * outgoing messages and copied requests.
    */
   private static UserService session = UserService.getInstance();
   /**
    * Supplies the category icon and the category name text shown in the row.
    */
   private static ServiceResources iconProvider = ServiceResources.getInstance();

   private Activity activity;
   private SvcReqVw svcReq;
   /**
    * Receives the target screen and bundle when the COPY action fires.
    */
   private UiCallback navigator;
   /**
    * Row view already inflated from the history row layout; every child lookup in bind goes
    * through it.
    */
   private View itemView;
   private boolean highlighted = false;
   /**
    * Category decoded once from the request's resource type code; it is used for the category name
    * and to choose the copy screen.
    */
   private ServiceCategory rsrcType;
   /**
    * Number shown in the row's number label, exactly as the caller passed it.
    */
   private int rowNumber;
   /**
    * When false, the COPY label is hidden and gets no touch handler.
    */
   private boolean copyEnabled;

   /**
    * The view must already hold every child id that bind looks up; because binding runs inside the
    * constructor, the row is filled once this returns.
    */
   public SvcReqHistRowBinder(
         Activity activity, View v, UiCallback navigator, SvcReqVw svcReq, int rowNumber, boolean copyEnabled)
   {
      this.tag = this.getClass().getSimpleName();
      this.activity = activity;
      this.itemView = v;
      this.navigator = navigator;
      this.svcReq = svcReq;
      this.rowNumber = rowNumber;
      this.copyEnabled = copyEnabled;
      this.rsrcType = ServiceCategory.fromCode(svcReq.getRsrcType());
      bind();
   }

   private void bind()
   {
      Drawable bg = activity.getDrawable(R.drawable.sa_comp_bg_1);
      itemView.setBackground(bg);

      // Pressed background for the COPY button.
      Drawable pressed = activity.getDrawable(R.drawable.sa_border_std_btn_down_dr);

      // Pressed background for the arrow that expands and collapses the request details.
      Drawable pressedSwivel = activity.getDrawable(R.drawable.sa_border_ll_down_dg1);

      // This status decides, at the end of bind, whether the charges or a status label are shown.
      final RequestStatus reqStatus = RequestStatus.fromCode(svcReq.getStatus());

      TextView copyTv = itemView.findViewById(R.id.svcReqHistLvCopyTv);
      if (copyEnabled)
      {
         // The listener gets no normal drawable and the pressed border; openCopyScreen runs from
         // its release callback.
         copyTv.setOnTouchListener(new PressDrawableListener(
               (Drawable) null, pressed, new PressDrawableListener.ReleaseAction()
         {
            @Override
            public void onRelease()
            {
               openCopyScreen();
            }
         }));
         copyTv.setVisibility(View.VISIBLE);
      }
      else
      {
         // GONE rather than INVISIBLE, so the hidden label takes no space.
         copyTv.setVisibility(View.GONE);
      }

      ImageView rsrcTypeImg = itemView.findViewById(R.id.svcReqHistLvRsrcTypeImg);
      rsrcTypeImg.setImageDrawable(iconProvider.getIcon(ServiceCategory.fromCode(svcReq.getRsrcType())));

      ImageView svcImg = itemView.findViewById(R.id.svcReqHistLvSvcImg);
      ImageView msgImg = itemView.findViewById(R.id.svcReqHistLvMsgImg);
      // On release, a message dialog opens with an INST_MSG_ADD bundle whose content is a fresh
      // InstMsgReqVw for this request, sent in the requester role.
      msgImg.setOnTouchListener(new ColorFilterTouchListener(new ColorFilterTouchListener.ReleaseCallback()
      {
         @Override
         public void onRelease()
         {
            InstMsgDialog msgDialog = InstMsgDialog.newInstance(
                  BundleBuilder.buildServiceBundle(
                        SyncOperation.INST_MSG_ADD,    // code
                        gson.toJson(buildInstMsg()),   // contentJson
                        UiScreen.SVC_REQ_VW_STATUS,    // caller
                        ActionType.MSG,                // actionType
                        ActorRole.REQ));               // actorRole
            // The dialog's class name serves as the fragment tag.
            msgDialog.show(activity.getFragmentManager(), InstMsgDialog.class.getSimpleName());
         }
      }));

      TextView refIdTv = itemView.findViewById(R.id.svcReqHistLvRefTv);
      refIdTv.setText(svcReq.getRefId());

      TextView catTv = itemView.findViewById(R.id.svcReqHistLvCatTv);
      catTv.setText(iconProvider.getCategoryName(rsrcType, svcReq.getCat1(), svcReq.getCat2()));

      TextView rowNbrTv = itemView.findViewById(R.id.svcReqHistLvRowNbrTv);
      rowNbrTv.setText(String.valueOf(rowNumber));

      TextView reqDtTv = itemView.findViewById(R.id.svcReqHistLvReqDtTv);
      // The date label comes from SaUtil.formatDateField, given the resource type code, the
      // reference id and 0 as the last argument.
      reqDtTv.setText(SaUtil.formatDateField(
            svcReq.getRsrcType(), svcReq.getRefId(), 0));

      TextView locNameTv = itemView.findViewById(R.id.svcReqHistLvLocNameTv);
      String addr1 = svcReq.getAddr1();
      String addr2 = svcReq.getAddr2();
      String address;

      // Example: addr1 "A" and addr2 "B" give "A, B"; a null or empty addr2 leaves just "A". The
      // second line is always city, comma, state, space, zip.
      if (addr2 != null && !addr2.isEmpty())
      {
         address = String.format("%s, %s", addr1, addr2);
      }
      else
      {
         address = addr1;
      }
      address += "\n" + svcReq.getCity() + ", " + svcReq.getState() + " " + svcReq.getZip();
      locNameTv.setText(address);

      TextView minAgeTv = itemView.findViewById(R.id.svcReqHistLvMinAgeTv);
      minAgeTv.setText(String.valueOf(svcReq.getMinAge()));

      TextView maxAgeTv = itemView.findViewById(R.id.svcReqHistLvMaxAgeTv);
      maxAgeTv.setText(String.valueOf(svcReq.getMaxAge()));

      TextView sexTv = itemView.findViewById(R.id.svcReqHistLvSexTv);
      // The sex and education codes are used as keys into the label collections, and the matching
      // label's name is shown.
      sexTv.setText(Gender.getLabels().get(svcReq.getSex()).getName());

      TextView edLvlTv = itemView.findViewById(R.id.svcReqHistLvEdLvlTv);
      edLvlTv.setText(EducationLevel.getLabels().get(svcReq.getEdLvl()).getName());

      CheckBox certLicCb = itemView.findViewById(R.id.svcReqHistLvCertLicCb);
      // Flags are stored as numbers: any value above 0 checks the box, while 0 or a negative value
      // leaves it clear.
      certLicCb.setChecked(svcReq.getCert() > 0);

      CheckBox kidsOkCb = itemView.findViewById(R.id.svcReqHistLvKidsOkCb);
      kidsOkCb.setChecked(svcReq.getKidsOk() > 0);

      CheckBox petsOkCb = itemView.findViewById(R.id.svcReqHistLvPetsOkCb);
      petsOkCb.setChecked(svcReq.getPetsOk() > 0);

      TextView descTv = itemView.findViewById(R.id.svcReqHistLvDescTv);
      descTv.setText(svcReq.getDesc());

      final TextView completeDtTv = itemView.findViewById(R.id.svcReqHistLvCompleteDtTv);
      final LinearLayout svcLl = itemView.findViewById(R.id.svcReqHistLvSvcLl);
      final LinearLayout statusLl = itemView.findViewById(R.id.svcReqHistLvStatusLl);
      final TextView statusTv = itemView.findViewById(R.id.svcReqHistLvStatusTv);

      byte[] byteArray = svcReq.getThumbPhoto();
      // If the bytes are not a decodable image, BitmapFactory returns null and the image view is
      // left with no bitmap.
      Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
      svcImg.setImageBitmap(bmp);

      final LinearLayout reqLl = itemView.findViewById(R.id.svcReqHistLvReqLl);
      final TextView reqArrowTv = itemView.findViewById(R.id.svcReqHistLvReqArrowTv);
      // Each release toggles the request detail layout between GONE and VISIBLE and swaps the
      // arrow to match: down when open, right when closed.
      reqArrowTv.setOnTouchListener(new PressDrawableListener(
            (Drawable) null, pressedSwivel, new PressDrawableListener.ReleaseAction()
      {
         @Override
         public void onRelease()
         {
            int visibility = reqLl.getVisibility();

            if (visibility == View.GONE)
            {
               reqLl.setVisibility(View.VISIBLE);
               reqArrowTv.setCompoundDrawablesWithIntrinsicBounds(
                     R.drawable.ic_arrow_down, 0, 0, 0);
            }
            else
            {
               reqLl.setVisibility(View.GONE);
               reqArrowTv.setCompoundDrawablesWithIntrinsicBounds(
                     R.drawable.ic_arrow_right, 0, 0, 0);
            }
         }
      }));

      // The completion date shown is the request's last modification date.
      completeDtTv.setText(SaUtil.formatDateTime(
            svcReq.getModDt(), DateFormatPattern.E_MMM_DD_YYYY_TM));

      final TextView svcNameTv = itemView.findViewById(R.id.svcReqHistLvSvcNameTv);
      svcNameTv.setText(svcReq.getSvcName());

      final TextView svcAgeTv = itemView.findViewById(R.id.svcReqHistLvSvcAgeTv);
      svcAgeTv.setText(String.valueOf(svcReq.getSvcAge()));

      final TextView svcSexTv = itemView.findViewById(R.id.svcReqHistLvSvcSexTv);
      svcSexTv.setText(Gender.getLabels().get(svcReq.getSvcSex()).getName());

      final TextView svcLocTv = itemView.findViewById(R.id.svcReqHistLvSvcLocTv);
      svcLocTv.setText(svcReq.getSvcLoc());

      final TextView svcDistanceTv = itemView.findViewById(R.id.svcReqHistLvSvcDistanceTv);
      double distance = svcReq.getDistance();

      // A distance of exactly 0 shows the near-by label instead of a number; any other value goes
      // through oneDecimalFormat into the miles template.
      if (distance == 0f)
      {
         svcDistanceTv.setText(activity.getString(R.string.lblNearBy));
      }
      else
      {
         svcDistanceTv.setText(String.format(
               activity.getString(R.string.valDistanceMi),
               AppConfig.oneDecimalFormat.format(distance)));
      }

      final TextView durTypeLblTv = itemView.findViewById(R.id.svcReqHistLvDurTypeLblTv);
      final TextView durationTv = itemView.findViewById(R.id.svcReqHistLvDurationTv);

      double rate = svcReq.getRate();
      final TextView svcRateTv = itemView.findViewById(R.id.svcReqHistLvSvcRateTv);

      // The billing unit picks the rate template and the duration label. Day-billed requests show
      // the duration through intFormat; every other unit is treated as hourly and shown through
      // oneDecimalFormat.
      if (svcReq.getDurType() == BillingUnit.DAY.getCode())
      {
         svcRateTv.setText(String.format(
               activity.getString(R.string.valRateDay),
               AppConfig.intFormat.format(svcReq.getRate())));
         durTypeLblTv.setText(activity.getString(R.string.lblDurDay1));
         durationTv.setText(AppConfig.intFormat.format(svcReq.getDur()));
      }
      else
      {
         svcRateTv.setText(String.format(
               activity.getString(R.string.valRateHr),
               AppConfig.intFormat.format(svcReq.getRate())));
         durTypeLblTv.setText(activity.getString(R.string.lblDurHr1));
         durationTv.setText(AppConfig.oneDecimalFormat.format(svcReq.getDur()));
      }

      LinearLayout svcDescLl = itemView.findViewById(R.id.svcReqHistLvSvcDescLl);
      String svcDesc = svcReq.getSvcDesc();

      // The section shows only when the text has non-space characters, and then the trimmed text
      // is used; both branches set visibility explicitly on every bind.
      if (svcDesc != null && svcDesc.trim().length() > 0)
      {
         svcDescLl.setVisibility(View.VISIBLE);
         TextView svcDescTv = itemView.findViewById(R.id.svcReqHistLvSvcDescTv);
         svcDescTv.setText(svcDesc.trim());
      }
      else
      {
         svcDescLl.setVisibility(View.GONE);
      }

      LinearLayout compLl = itemView.findViewById(R.id.svcReqHistLvCompLl);
      LinearLayout pmtRefLl = itemView.findViewById(R.id.svcReqHistFragPmtRefLl);
      pmtRefLl.setVisibility(View.GONE);

      // Cancelled and overdue requests have no provider service to show, so the provider fields
      // are blanked, the service and completion sections are hidden and the status label is shown
      // instead.
      if (reqStatus == RequestStatus.CANCELLED ||
            reqStatus == RequestStatus.OVERDUE)
      {
         svcNameTv.setText("");
         svcAgeTv.setText("");
         svcSexTv.setText("");
         svcLocTv.setText("");
         svcDistanceTv.setText("");
         svcRateTv.setText("");
         // This is the label for the same status already held in reqStatus.
         statusTv.setText(RequestStatus.getLabel(RequestStatus.fromCode(svcReq.getStatus())));
         svcLl.setVisibility(View.GONE);
         compLl.setVisibility(View.GONE);
         statusLl.setVisibility(View.VISIBLE);
      }
      else
      {
         final TextView svcDurTypeLblTv = itemView.findViewById(R.id.svcReqHistLvSvcDurTypeLblTv);
         final TextView svcDurationTv = itemView.findViewById(R.id.svcReqHistLvSvcDurationTv);

         double duration = svcReq.getSvcDur();
         // The total uses the provider's service duration, not the requested duration. For
         // example, rate 20 and service duration 3.5 give 70, which goes through twoDecimalFormat
         // into the dollar template.
         double totalCharge = rate * duration;

         // Day-billed service durations go through twoDecimalFormat, hourly ones through
         // oneDecimalFormat.
         if (svcReq.getDurType() == BillingUnit.DAY.getCode())
         {
            svcDurTypeLblTv.setText(activity.getString(R.string.lblSvcDurDay));
            svcDurationTv.setText(AppConfig.twoDecimalFormat.format(duration));
         }
         else
         {
            svcDurTypeLblTv.setText(activity.getString(R.string.lblSvcDurHr));
            svcDurationTv.setText(AppConfig.oneDecimalFormat.format(duration));
         }

         TextView svcTotalRateTv = itemView.findViewById(R.id.svcReqHistLvSvcTotalRateTv);
         String totalRate = String.format(activity.getString(R.string.valDollarAmt),
               AppConfig.twoDecimalFormat.format(totalCharge));
         svcTotalRateTv.setText(totalRate);

         // The payment reference row is made visible only when payment is settled and the
         // reference is non-empty. Every bind hides it first, so a reused row does not keep it.
         if (svcReq.getPmtStatus() == PaymentStatus.SETTLED.getCode())
         {
            String pmtRef = svcReq.getPmtRef();

            if (pmtRef != null && !pmtRef.equals(""))
            {
               TextView pmtRefTv = itemView.findViewById(R.id.svcReqHistLvPmtRefTv);
               pmtRefTv.setText(pmtRef);
               pmtRefLl.setVisibility(View.VISIBLE);
            }
         }

         // This mirrors the cancelled/overdue branch, so every bind leaves either the service and
         // completion sections visible or the status section visible, never both.
         svcLl.setVisibility(View.VISIBLE);
         compLl.setVisibility(View.VISIBLE);
         statusLl.setVisibility(View.GONE);
      }
   }

   /**
    * Builds the message record for the dialog. The requester comes from the session and the
    * provider and request details from the row; the message id is -1, the message type is the
    * requester role code and the read flag is false.
    */
   private InstMsgReqVw buildInstMsg()
   {
      InstMsgReqVw vo = new InstMsgReqVw();
      vo.setInstMsgId(-1L);
      vo.setReqUserId(session.getUserId());
      vo.setReqName(session.getUser().getFname());
      vo.setSvcUserId(svcReq.getSvcUserId());
      vo.setSvcName(svcReq.getSvcName());
      vo.setSvcReqId(svcReq.getSvcReqId());
      vo.setRsrcType(svcReq.getRsrcType());
      vo.setRefId(svcReq.getRefId());
      vo.setReqDt(svcReq.getReqDt());
      vo.setMsgType(ActorRole.REQ.getCode());
      vo.setHasRead(BooleanFlag.FALSE.getCode());
      vo.setCat1(svcReq.getCat1());
      vo.setCat2(svcReq.getCat2());
      vo.setSvcAge(svcReq.getSvcAge());
      vo.setSvcSex(svcReq.getSvcSex());
      vo.setSvcLoc(svcReq.getSvcLoc());
      vo.setStatus(svcReq.getStatus());
      return vo;
   }

   /**
    * The bundle carries the COPY action code, the resource type code and the copied request as
    * JSON. The target screen is the request form for the row's category, and any category not
    * listed falls back to the pet care form.
    */
   private void openCopyScreen()
   {
      Bundle bundle = new Bundle();
      bundle.putInt("ActType_Key", ActionType.COPY.getCode());
      bundle.putInt("RsrcType_Key", svcReq.getRsrcType());
      bundle.putString("Content_Key", gson.toJson(buildSvcReq()));
      ScreenId nextScreen;

      switch (rsrcType)
      {
         case PET_CARE:
            nextScreen = ScreenId.SVC_REQ_PET_CARE;
            break;

         case TUTORING:
            nextScreen = ScreenId.SVC_REQ_TUTORING;
            break;

         case CLEANER:
            nextScreen = ScreenId.SVC_REQ_CLEANER;
            break;

         case LANDSCAPE:
            nextScreen = ScreenId.SVC_REQ_LANDSCAPE;
            break;

         case CHILD_CARE:
            nextScreen = ScreenId.SVC_REQ_CHILD_CARE;
            break;

         case HELPER:
            nextScreen = ScreenId.SVC_REQ_HELPER;
            break;

         case HANDYMAN:
            nextScreen = ScreenId.SVC_REQ_HANDYMAN;
            break;

         case ELECTRICIAN:
            nextScreen = ScreenId.SVC_REQ_ELECTRICIAN;
            break;

         case PLUMBER:
            nextScreen = ScreenId.SVC_REQ_PLUMBER;
            break;

         default:
            nextScreen = ScreenId.SVC_REQ_PET_CARE;
            break;
      }

      navigator.onNavigate(nextScreen, bundle);
   }

   private SvcReq buildSvcReq()
   {
      // The copy's request date is now, in the time zone named by the string returned for the zip,
      // moved ahead by the category's default day offset; for example, an offset of 2 gives the
      // date two days after today in that zone. TimeZone.getTimeZone falls back to GMT for an
      // unknown zone ID.
      LocationQueries query = new LocationQueries(activity);
      String zone = query.getAddressByZip(svcReq.getZip());
      RsrcReqDflt dflt = ServiceCategory.getReqDefaults(ServiceCategory.fromCode(svcReq.getRsrcType()));
      Calendar today = Calendar.getInstance(TimeZone.getTimeZone(zone));
      today.add(Calendar.DAY_OF_MONTH, dflt.getDtOffset());

      SvcReq vo = new SvcReq();
      // The copy keeps the original request id and reference id but takes the requester from the
      // session; no provider, rate or payment values are set on it.
      vo.setSvcReqId(svcReq.getSvcReqId());
      vo.setReqUserId(session.getUserId());
      vo.setRefId(svcReq.getRefId());
      vo.setDesc(svcReq.getDesc());
      vo.setRsrcType(svcReq.getRsrcType());
      vo.setCat1(svcReq.getCat1());
      vo.setCat2(svcReq.getCat2());
      vo.setReqDt(today.getTime());
      vo.setDur(svcReq.getDur());
      vo.setDurType(svcReq.getDurType());
      vo.setLocId(svcReq.getLocId());
      vo.setAddr1(svcReq.getAddr1());
      vo.setAddr2(svcReq.getAddr2());
      vo.setCity(svcReq.getCity());
      vo.setState(svcReq.getState());
      vo.setZip(svcReq.getZip());
      vo.setMinAge(svcReq.getMinAge());
      vo.setMaxAge(svcReq.getMaxAge());
      vo.setSex(svcReq.getSex());
      vo.setEdLvl(svcReq.getEdLvl());
      vo.setCert(svcReq.getCert());
      vo.setKidsOk(svcReq.getKidsOk());
      vo.setPetsOk(svcReq.getPetsOk());
      vo.setStatus(svcReq.getStatus());
      vo.setCrtDt(svcReq.getCrtDt());
      vo.setRptType(svcReq.getRptType());
      vo.setRptDow(svcReq.getRptDow());
      return vo;
   }
}
