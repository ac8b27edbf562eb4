/*
 * Turns the app's model objects into Android ContentValues rows, one public method per model type,
 * each copying getter results under fixed column keys. A single shared ContentMapper is reached
 * through getInstance. It keeps no per-call state, so the methods can be called in any order and
 * each result depends only on its argument. Most date fields are turned into text by
 * SaUtil.formatDateTime with the DT_TM_FMT pattern, while two ModDt fields go through
 * SaUtil.formatTimestamp instead. Four methods take their keys from SwiftProviderContract constant
 * classes, and the others use string literals.
 */
package com.valdetec.swiftapp.anim;

import android.content.ContentValues;

import com.valdetec.lib.model.InstMsg;
import com.valdetec.lib.model.NotifUpd;
import com.valdetec.lib.model.ReqNotice;
import com.valdetec.lib.model.ReqSvcStatus;
import com.valdetec.lib.model.ReqThumbPhoto;
import com.valdetec.lib.model.SvcAccept;
import com.valdetec.lib.model.SvcAssign;
import com.valdetec.lib.model.SvcFeedback;
import com.valdetec.lib.model.SvcPf;
import com.valdetec.lib.model.SvcPhoto;
import com.valdetec.lib.model.SvcReq;
import com.valdetec.lib.model.SvcReqStatus;
import com.valdetec.lib.model.SvcThumbPhoto;
import com.valdetec.lib.model.SysStatus;
import com.valdetec.lib.model.UserAppState;
import com.valdetec.lib.model.UserCred;
import com.valdetec.lib.model.UserInfo;
import com.valdetec.lib.model.UserLoc;
import com.valdetec.lib.model.UserPhoto;
import com.valdetec.lib.model.Zone;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.lib.util.SwiftProviderContract.InstMsg2;
import com.valdetec.lib.util.SwiftProviderContract.SvcFeedback2;
import com.valdetec.lib.util.SwiftProviderContract.UserAppState2;
import com.valdetec.lib.util.SwiftProviderContract.UserInfo2;

/**
 * Maps each model object from com.valdetec.lib.model to a ContentValues whose keys are column
 * names. Each method builds a fresh ContentValues on every call, and the caller owns it. No method
 * checks its argument, so passing null throws NullPointerException at the first getter call.
 */
public class ContentMapper {

    /**
     * Private so that code outside the class can only get an instance through getInstance.
     */
    private ContentMapper() {
    }

    /**
     * Null until the first getInstance call creates the shared mapper. The mapper has no other
     * fields, so every caller gets the same stateless object.
     */
    private static ContentMapper instance;
    
    /**
     * Creates the mapper lazily on the first call, when instance is still null. A call that finds
     * it already set returns it unchanged and constructs nothing.
     */
    public static ContentMapper getInstance() {
    	if(instance == null) {
    		instance = new ContentMapper();
    	}
    	
    	return instance;
    }

	/**
	 * Key names come from the InstMsg2 constants rather than literals, so renaming a column there
	 * changes this row with no edit here.
	 */
	public ContentValues instMsgToValues(InstMsg instMsg) {
        ContentValues values = new ContentValues();
        values.put(InstMsg2.INST_MSG_ID,	         instMsg.getInstMsgId());
        values.put(InstMsg2.REQ_USER_ID,	         instMsg.getReqUserId());
        values.put(InstMsg2.REQ_NAME,	         instMsg.getReqName());
        values.put(InstMsg2.SVC_USER_ID,	         instMsg.getSvcUserId());
        values.put(InstMsg2.SVC_NAME,	         instMsg.getSvcName());
        values.put(InstMsg2.SVC_REQ_ID,	         instMsg.getSvcReqId());
        values.put(InstMsg2.RSRC_TYPE,	         instMsg.getRsrcType());
        values.put(InstMsg2.REF_ID,	             instMsg.getRefId());
        // The date is stored as whatever SaUtil.formatDateTime returns for DT_TM_FMT, so code
        // reading this column back must parse it with that same pattern.
        values.put(InstMsg2.REQ_DT,	             SaUtil.formatDateTime(instMsg.getReqDt(), Codes.DateFormatPattern.DT_TM_FMT));
        values.put(InstMsg2.MSG_TYPE,	         instMsg.getMsgType());
        // The message body comes from getMsg but is stored under the INST_MSG key, not a key named
        // after the getter.
        values.put(InstMsg2.INST_MSG,	             instMsg.getMsg());
        values.put(InstMsg2.CRT_DT,	             SaUtil.formatDateTime(instMsg.getCrtDt(), Codes.DateFormatPattern.DT_TM_FMT));
        // Read state is copied as the model holds it. Its meaning is not changed here.
        values.put(InstMsg2.HAS_READ,	         instMsg.getHasRead());
        return values;
    }
	
    /**
     * Every key in this method is a literal. ContentValues keys are exact strings, so spelling and
     * case must match the column names the receiving insert or update expects.
     */
    public ContentValues notifUpdToValues(NotifUpd notifUpd) {
        ContentValues values = new ContentValues();
        values.put("NotifUpdId",	           notifUpd.getNotifUpdId());
        values.put("MsgType",	               notifUpd.getMsgType());
        values.put("RefId",                    notifUpd.getRefId());
        values.put("Msg",                      notifUpd.getMsg());
        // CrtDt is the only date in a notification update, and it uses the shared DT_TM_FMT
        // pattern.
        values.put("CrtDt",	                   SaUtil.formatDateTime(notifUpd.getCrtDt(), Codes.DateFormatPattern.DT_TM_FMT));
        values.put("MsgCode",	               notifUpd.getMsgCode());
        values.put("Status",	               notifUpd.getStatus());
        return values;
    }

    /**
     * Copies a request notice, including location parts, rate, duration and repeat settings. ReqDt
     * and ExpDt are the only fields converted; the rest are copied as the getters return them.
     */
    public ContentValues reqNoticeToValues(ReqNotice reqNotice) {
        ContentValues values = new ContentValues();
        values.put("ReqNoticeId",	     reqNotice.getReqNoticeId());
        values.put("SvcReqId",	         reqNotice.getSvcReqId());
        values.put("ReqUserId",	         reqNotice.getReqUserId());
        values.put("SvcAssignId",	     reqNotice.getSvcAssignId());
        values.put("RsrcType",	         reqNotice.getRsrcType());
        values.put("Cat1",	             reqNotice.getCat1());
        values.put("Cat2",	             reqNotice.getCat2());
        values.put("ReqName",	         reqNotice.getReqName());
        values.put("RefId",	             reqNotice.getRefId());
        values.put("LocId",	             reqNotice.getLocId());
        values.put("LocP1",	             reqNotice.getLocP1());
        values.put("LocP2",	             reqNotice.getLocP2());
        values.put("ReqDt",	             SaUtil.formatDateTime(reqNotice.getReqDt(), Codes.DateFormatPattern.DT_TM_FMT));
        values.put("Rate",	             reqNotice.getRate());
        values.put("RateType",	         reqNotice.getRateType());
        values.put("Dur",	             reqNotice.getDur());
        values.put("DurType",	         reqNotice.getDurType());
        // getDesc is stored under "Description". svcPfToValues, svcReqToValues, userCredToValues
        // and zoneToValues use the same key for their getDesc values.
        values.put("Description",	     reqNotice.getDesc());
        // The expiry date uses the same pattern as ReqDt above, so both columns compare and parse
        // alike.
        values.put("ExpDt",	             SaUtil.formatDateTime(reqNotice.getExpDt(), Codes.DateFormatPattern.DT_TM_FMT));
        values.put("Status",	         reqNotice.getStatus());
        values.put("ReqPhotoId",         reqNotice.getReqPhotoId());
        values.put("RptType",	         reqNotice.getRptType());
        values.put("RptDow",	         reqNotice.getRptDow());
        values.put("Distance",	         reqNotice.getDistance());
        return values;
    }

    /**
     * Builds the requester-side status row, linking the request, notice and acceptance ids with
     * payment fields. ReqDt and ModDt are the formatted dates.
     */
    public ContentValues reqSvcStatusToValues(ReqSvcStatus reqSvcStatus) {
        ContentValues values = new ContentValues();
        values.put("SvcReqId",	       reqSvcStatus.getSvcReqId());
        values.put("ReqUserId",	       reqSvcStatus.getReqUserId());
        values.put("ReqNoticeId",	   reqSvcStatus.getReqNoticeId());
        values.put("SvcAcceptId",	   reqSvcStatus.getSvcAcceptId());
        values.put("rsrcType",	       reqSvcStatus.getRsrcType());
        values.put("reqDt",	           SaUtil.formatDateTime(reqSvcStatus.getReqDt(), Codes.DateFormatPattern.DT_TM_FMT));
        values.put("Status",	       reqSvcStatus.getStatus());
        values.put("HasFeedback",      reqSvcStatus.getHasFeedback());
        values.put("PmtStatus",        reqSvcStatus.getPmtStatus());
        // Payment estimate and payment reference are copied as is, next to PmtStatus.
        values.put("PmtEst",           reqSvcStatus.getPmtEst());
        values.put("PmtRef",           reqSvcStatus.getPmtRef());
        values.put("ModDt",            SaUtil.formatDateTime(reqSvcStatus.getModDt(), Codes.DateFormatPattern.DT_TM_FMT));
        values.put("SvcDur",           reqSvcStatus.getSvcDur());
        // Renderable is copied straight from the model. Nothing in this method derives or checks
        // it.
        values.put("Renderable",       reqSvcStatus.getRenderable());
        return values;
    }

    /**
     * Writes the requester's id under the generic key "UserId". svcThumbPhotoToValues writes the
     * provider's id under that same key and includes no ThumbId.
     */
    public ContentValues reqThumbPhotoToValues(ReqThumbPhoto reqThumbPhoto) {
        ContentValues values = new ContentValues();
        values.put("UserId",	       reqThumbPhoto.getReqUserId());
        values.put("ThumbId",	       reqThumbPhoto.getThumbId());
        // The ContentValues.put overload is chosen at compile time from the getter's declared
        // return type. Changing that type in the model changes how the value is stored, with no
        // edit here.
        values.put("ThumbPhoto",	   reqThumbPhoto.getThumbPhoto());
        values.put("ThumbSize",	       reqThumbPhoto.getThumbSize());
        return values;
    }

    /**
     * Copies an acceptance, tying it to its notice, request and requesting user. CrtDt is the only
     * formatted field.
     */
    public ContentValues svcAcceptToValues(SvcAccept svcAccept) {
        ContentValues values = new ContentValues();
        values.put("SvcAcceptId",	       svcAccept.getSvcAcceptId());
        values.put("ReqNoticeId",	       svcAccept.getReqNoticeId());
        values.put("SvcReqId",	           svcAccept.getSvcReqId());
        values.put("ReqUserId",	           svcAccept.getReqUserId());
        values.put("Status",	           svcAccept.getStatus());
        values.put("CrtDt",	               SaUtil.formatDateTime(svcAccept.getCrtDt(), Codes.DateFormatPattern.DT_TM_FMT));
        return values;
    }

    /**
     * Copies an assignment with the provider's profile details. It has no date fields, so every
     * value goes in exactly as the getter returns it.
     */
    public ContentValues svcAssignToValues(SvcAssign svcAssign) {
        ContentValues values = new ContentValues();
        values.put("SvcAssignId",	       svcAssign.getSvcAssignId());
        values.put("SvcReqId",	           svcAssign.getSvcReqId());
        values.put("SvcMatchRsId",	       svcAssign.getSvcMatchRsId());
        values.put("SvcUserId",	           svcAssign.getSvcUserId());
        values.put("SvcName",	           svcAssign.getSvcName());
        values.put("Rate",	               svcAssign.getRate());
        values.put("Status",	           svcAssign.getStatus());
        // Rating, age, sex, location and distance describe the assigned provider and are copied as
        // is.
        values.put("Rating",	           svcAssign.getRating());
        values.put("SvcAge",	           svcAssign.getSvcAge());
        values.put("SvcSex",	           svcAssign.getSvcSex());
        values.put("SvcLoc",	           svcAssign.getSvcLoc());
        values.put("Distance",	           svcAssign.getDistance());
        values.put("SvcDesc",	           svcAssign.getSvcDesc());
        return values;
    }

    /**
     * Like instMsgToValues, this takes every key from a contract class, here SvcFeedback2.
     */
    public ContentValues svcFeedbackToValues(SvcFeedback svcFeedback) {
        ContentValues values = new ContentValues();
        values.put(SvcFeedback2.SVC_FEEDBACK_ID,   svcFeedback.getSvcFeedbackId());
        values.put(SvcFeedback2.REQ_USER_ID,       svcFeedback.getReqUserId());
        values.put(SvcFeedback2.REQ_NAME,	     svcFeedback.getReqName());
        values.put(SvcFeedback2.SVC_USER_ID,   	 svcFeedback.getSvcUserId());
        values.put(SvcFeedback2.SVC_NAME,	     svcFeedback.getSvcName());
        values.put(SvcFeedback2.SVC_REQ_ID,   	 svcFeedback.getSvcReqId());
        values.put(SvcFeedback2.FEEDBACK_TYPE,    svcFeedback.getFeedbackType());
        values.put(SvcFeedback2.RSRC_TYPE,        svcFeedback.getRsrcType());
        values.put(SvcFeedback2.FEEDBACK,	     svcFeedback.getFeedback());
        values.put(SvcFeedback2.RATING,  	     svcFeedback.getRating());
        // Only the creation date is converted; the rating and feedback text are copied unchanged.
        values.put(SvcFeedback2.CRT_DT,  	     SaUtil.formatDateTime(svcFeedback.getCrtDt(), Codes.DateFormatPattern.DT_TM_FMT));
        return values;
    }

    /**
     * getPfId is stored under "SvcPfId", so the key name differs from the getter name.
     */
    public ContentValues svcPfToValues(SvcPf svcPf) {
        ContentValues values = new ContentValues();
        values.put("SvcPfId",	               svcPf.getPfId());
        values.put("RsrcType",	               svcPf.getRsrcType());
        values.put("Cat1",	                   svcPf.getCat1());
        values.put("Cat2",	                   svcPf.getCat2());
        // Day of week and the TmFrm/TmTo time range are copied raw, not passed through SaUtil like
        // the date fields.
        values.put("Dow",	                   svcPf.getDow());
        values.put("TmFrm",	                   svcPf.getTmFrm());
        values.put("TmTo",	                   svcPf.getTmTo());
        values.put("Rate",	                   svcPf.getRate());
        values.put("RateType",	               svcPf.getRateType());
        values.put("Dur",	                   svcPf.getDur());
        values.put("DurType",	               svcPf.getDurType());
        values.put("RngFrm",	               svcPf.getRngFrm());
        values.put("LocId",	                   svcPf.getLocId());
        values.put("KidsOk",	               svcPf.getKidsOk());
        values.put("PetsOk",	               svcPf.getPetsOk());
        values.put("Cert",	                   svcPf.getCert());
        values.put("Description",	           svcPf.getDesc());
        values.put("Status",	               svcPf.getStatus());
        // ModDt is the only date here and uses DT_TM_FMT.
        values.put("ModDt",	                   SaUtil.formatDateTime(svcPf.getModDt(), Codes.DateFormatPattern.DT_TM_FMT));
        return values;
    }

    /**
     * Carries both the thumbnail and the full photo with their sizes, so one row can hold both
     * images.
     */
    public ContentValues svcPhotoToValues(SvcPhoto svcPhoto) {
        ContentValues values = new ContentValues();
        values.put("SvcPhotoId",          svcPhoto.getSvcPhotoId());
        values.put("ReqUserId",           svcPhoto.getReqUserId());
        values.put("SvcReqId",            svcPhoto.getSvcReqId());
        values.put("RsrcType",            svcPhoto.getRsrcType());
        values.put("FileName",            svcPhoto.getFileName());
        values.put("ThumbPhoto",          svcPhoto.getThumbPhoto());
        values.put("ThumbSize",           svcPhoto.getThumbSize());
        values.put("Photo",               svcPhoto.getPhoto());
        values.put("PhotoSize",           svcPhoto.getPhotoSize());
        values.put("IsPublic",            svcPhoto.getIsPublic());
        values.put("CrtDt",               SaUtil.formatDateTime(svcPhoto.getCrtDt(), Codes.DateFormatPattern.DT_TM_FMT));
        // getIsUpload is stored under "IsUploaded", so code searching by getter name will not find
        // this key.
        values.put("IsUploaded",          svcPhoto.getIsUpload());
        return values;
    }

    /**
     * Copies a full service request: category, schedule, address, provider requirements, repeat
     * settings and parent request id. ReqDt and CrtDt are the formatted dates.
     */
    public ContentValues svcReqToValues(SvcReq svcReq) {
        ContentValues values = new ContentValues();
        values.put("SvcReqId",              svcReq.getSvcReqId());
        values.put("RefId",                 svcReq.getRefId());
        values.put("Description",           svcReq.getDesc());
        values.put("RsrcType",              svcReq.getRsrcType());
        values.put("Cat1",                  svcReq.getCat1());
        values.put("Cat2",                  svcReq.getCat2());
        values.put("ReqDt",                 SaUtil.formatDateTime(svcReq.getReqDt(), Codes.DateFormatPattern.DT_TM_FMT));
        values.put("Dur",	                svcReq.getDur());
        values.put("DurType",	            svcReq.getDurType());
        values.put("LocId",                 svcReq.getLocId());
        values.put("Addr1",                 svcReq.getAddr1());
        values.put("Addr2",                 svcReq.getAddr2());
        values.put("City",	                svcReq.getCity());
        values.put("State",	                svcReq.getState());
        values.put("Zip",	                svcReq.getZip());
        // MinAge, MaxAge, Sex, EdLvl and Cert hold the requirements for a provider and are copied
        // unchanged.
        values.put("MinAge",	            svcReq.getMinAge());
        values.put("MaxAge",	            svcReq.getMaxAge());
        values.put("Sex",	                svcReq.getSex());
        values.put("EdLvl",	                svcReq.getEdLvl());
        values.put("Cert",	                svcReq.getCert());
        values.put("KidsOk",	            svcReq.getKidsOk());
        values.put("PetsOk",	            svcReq.getPetsOk());
        values.put("Status",	            svcReq.getStatus());
        values.put("CrtDt",	                SaUtil.formatDateTime(svcReq.getCrtDt(), Codes.DateFormatPattern.DT_TM_FMT));
        values.put("RptType",	            svcReq.getRptType());
        values.put("RptDow",	            svcReq.getRptDow());
        // PSvcReqId takes getPSvcReqId directly and can link this request to another request's id.
        values.put("PSvcReqId",	            svcReq.getPSvcReqId());
        return values;
    }

    /**
     * Status row for the requester's view of a request, with cancel and payment fields and the
     * provider's coordinates.
     */
    public ContentValues svcReqStatusToValues(SvcReqStatus svcReqStatus) {
        ContentValues values = new ContentValues();
        values.put("SvcReqId",        svcReqStatus.getSvcReqId());
        values.put("RsrcType",        svcReqStatus.getRsrcType());
        values.put("ReqDt",	          SaUtil.formatDateTime(svcReqStatus.getReqDt(), Codes.DateFormatPattern.DT_TM_FMT));
        // Cancelable is copied from the model. Nothing here works out whether the request can
        // still be cancelled.
        values.put("Cancelable",      svcReqStatus.getCancelable());
        values.put("Status",          svcReqStatus.getStatus());
        values.put("PmtStatus",	      svcReqStatus.getPmtStatus());
        values.put("PmtRef",          svcReqStatus.getPmtRef());
        values.put("ModDt",           SaUtil.formatDateTime(svcReqStatus.getModDt(), Codes.DateFormatPattern.DT_TM_FMT));
        values.put("SvcDur",          svcReqStatus.getSvcDur());
        // Short getter names map to longer keys: getSvcLat goes to "SvcLatitude" and getSvcLong to
        // "SvcLongitude".
        values.put("SvcLatitude",     svcReqStatus.getSvcLat());
        values.put("SvcLongitude",    svcReqStatus.getSvcLong());
        return values;
    }

    /**
     * Provider thumbnail row. It has no thumbnail id column, unlike reqThumbPhotoToValues.
     */
    public ContentValues svcThumbPhotoToValues(SvcThumbPhoto svcThumbPhoto) {
        ContentValues values = new ContentValues();
        values.put("UserId",	       svcThumbPhoto.getSvcUserId());
        values.put("ThumbPhoto",	   svcThumbPhoto.getThumbPhoto());
        values.put("ThumbSize",	       svcThumbPhoto.getThumbSize());
        return values;
    }

    /**
     * Three fields, copied as is, with no date conversion.
     */
    public ContentValues sysStatusToValues(SysStatus sysStatus) {
        ContentValues values = new ContentValues();
        values.put("SysStatusId",        sysStatus.getSysStatusId());
        values.put("StatusCode",	     sysStatus.getStatusCode());
        values.put("StatusValue",        sysStatus.getStatusValue());
        return values;
    }

    /**
     * Copies one value per feed type: match results, notices, statuses, assignments, updates,
     * feedback, messages, verification, zones and system messages. All keys come from
     * UserAppState2.
     */
    public ContentValues userAppStateToValues(UserAppState userAppState) {
        ContentValues values = new ContentValues();
        values.put(UserAppState2.SVC_MATCH_RS,       userAppState.getSvcMatchRs());
        values.put(UserAppState2.REQ_NOTICE,        userAppState.getReqNotice());
        values.put(UserAppState2.SVC_REQ_STATUS,     userAppState.getSvcReqStatus());
        values.put(UserAppState2.REQ_SVC_STATUS,     userAppState.getReqSvcStatus());
        values.put(UserAppState2.SVC_ASSIGN,        userAppState.getSvcAssign());
        values.put(UserAppState2.NOTIF_UPD,         userAppState.getNotifUpd());
        values.put(UserAppState2.FEEDBACK,         userAppState.getFeedback());
        values.put(UserAppState2.INST_MSG,          userAppState.getInstMsg());
        values.put(UserAppState2.VERIF_STATUS,      userAppState.getVerifStatus());
        values.put(UserAppState2.AVAIL_ZONE,        userAppState.getAvailZone());
        values.put(UserAppState2.SYS_MSG,           userAppState.getSysMsg());
        return values;
    }

    /**
     * getCredId is stored under "UserCredId" and getLvl under "CredLvl".
     */
    public ContentValues userCredToValues(UserCred userCred) {
        ContentValues values = new ContentValues();
        values.put("UserCredId",	         userCred.getCredId());
        values.put("CredType",	             userCred.getCredType());
        values.put("CredLvl",                userCred.getLvl());
        values.put("Cert",                   userCred.getCert());
        values.put("Description",	         userCred.getDesc());
        values.put("Status",	             userCred.getStatus());
        values.put("ModDt",	                 userCred.getStatus());
        // The date goes through SaUtil.formatTimestamp with no pattern argument, so this column's
        // text follows that method rather than DT_TM_FMT.
        values.put("ModDt",	                 SaUtil.formatTimestamp(userCred.getModDt()));
        return values;
    }

    /**
     * Keys come from UserInfo2 constants. The row mixes address, payment, terms-acceptance, status
     * and merchant fields.
     */
    public ContentValues userInfoToValues(UserInfo userInfo) {
        ContentValues values = new ContentValues();
        values.put(UserInfo2.USER_ID,	         userInfo.getUserId());
        values.put(UserInfo2.DFLT_LOC_ID,	         userInfo.getDfltLocId());
        // The birth date uses the same DT_TM_FMT pattern as the CrtDt and ModDt fields, so all
        // three are stored in one text format.
        values.put(UserInfo2.DOB,	             SaUtil.formatDateTime(userInfo.getDob(), Codes.DateFormatPattern.DT_TM_FMT));
        values.put(UserInfo2.SEX,	             userInfo.getSex());
        values.put(UserInfo2.ADDR1,	             userInfo.getAddr1());
        values.put(UserInfo2.ADDR2,	             userInfo.getAddr2());
        values.put(UserInfo2.CITY,	             userInfo.getCity());
        values.put(UserInfo2.STATE,	             userInfo.getState());
        values.put(UserInfo2.ZIP,	             userInfo.getZip());
        // BtNonce and CustId are copied unchanged, next to the payment label, description, status
        // and message fields below.
        values.put(UserInfo2.BT_NONCE,            userInfo.getBtNonce());
        values.put(UserInfo2.CUST_ID,	         userInfo.getCustId());
        // getPmtLbl is stored under the PMT_LABEL key.
        values.put(UserInfo2.PMT_LABEL,	         userInfo.getPmtLbl());
        values.put(UserInfo2.PMT_DESC,	         userInfo.getPmtDesc());
        values.put(UserInfo2.PMT_STATUS,	         userInfo.getPmtStatus());
        values.put(UserInfo2.PMT_MSG,	         userInfo.getPmtMsg());
        values.put(UserInfo2.ACCEPT_TERMS,  	     userInfo.getAcceptTerms());
        values.put(UserInfo2.STATUS,             userInfo.getStatus());
        values.put(UserInfo2.STATUS_MSG,	         userInfo.getStatusMsg());
        values.put(UserInfo2.RCV_E_ADDR,	         userInfo.getRcvEAddr());
        values.put(UserInfo2.MERCH_ID,            userInfo.getMerchId());
        values.put(UserInfo2.CRT_DT,              SaUtil.formatDateTime(userInfo.getCrtDt(), Codes.DateFormatPattern.DT_TM_FMT));
        values.put(UserInfo2.MOD_DT,	             SaUtil.formatDateTime(userInfo.getModDt(), Codes.DateFormatPattern.DT_TM_FMT));
        return values;
    }

    /**
     * getLocId is stored under "UserLocId" and getLoc under "LocName". ModDt uses formatTimestamp,
     * as in userCredToValues.
     */
    public ContentValues userLocToValues(UserLoc userLoc) {
        ContentValues values = new ContentValues();
        values.put("UserLocId",            userLoc.getLocId());
        values.put("LocName",              userLoc.getLoc());
        values.put("Addr1",                userLoc.getAddr1());
        values.put("Addr2",                userLoc.getAddr2());
        values.put("City",                 userLoc.getCity());
        values.put("State",                userLoc.getState());
        values.put("Zip",                  userLoc.getZip());
        values.put("Status",               userLoc.getStatus());
        values.put("ModDt",                SaUtil.formatTimestamp(userLoc.getModDt()));
        return values;
    }

    /**
     * Copies the file name and both images. Unlike svcPhotoToValues, it writes no sizes and no
     * date.
     */
    public ContentValues userPhotoToValues(UserPhoto userPhoto) {
        ContentValues values = new ContentValues();
        values.put("UserPhotoId",         userPhoto.getUserPhotoId());
        values.put("FileName",            userPhoto.getFileName());
        values.put("ThumbPhoto",          userPhoto.getThumbPhoto());
        values.put("Photo",               userPhoto.getPhoto());
        return values;
    }

    /**
     * Zone row: the id, description, status and AvailRsrc value, each copied straight from its
     * getter.
     */
    public ContentValues zoneToValues(Zone zone) {
        ContentValues values = new ContentValues();
        values.put("ZoneId",                   zone.getZoneId());
        values.put("Description",              zone.getDesc());
        values.put("Status",                   zone.getStatus());
        values.put("AvailRsrc",                zone.getAvailRsrc());
        return values;
    }

}
