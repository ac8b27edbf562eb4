/*
 * Mutable, wide view of one service request. It joins the fields of ReqSvcStatus with the
 * location, rate, duration, category and repeat fields of ReqNotice, and adds the requester's
 * name, a photo count, a thumbnail, and feedback text with a rating. It does not extend either
 * class, so each shared field is declared again here and must be copied by hand. Every field has a
 * getter and setter that stores the value as given, with no checks. Unset ids and counts are 0,
 * and unset Strings, Dates and the thumbnail are null.
 */
package com.valdetec.lib.model;

import java.util.Date;

public class ReqSvcVw {
    private long svcReqId;
    private long svcAcceptId;
    /**
     * This link is named svcReqNoticeId here, while ReqSvcStatus calls the matching field
     * reqNoticeId, so code that copies between them must pair the two names.
     */
    private long svcReqNoticeId;
    private long reqUserId;
    private long locId;
    /**
     * distance is stored as given, and nothing here derives it from locId, locP1 or locP2.
     */
    private double distance;
    private String locP1;
    private String locP2;
    private int status;
    /**
     * As in ReqNotice, rate and dur are each stored with an int type code, rateType and durType,
     * and this class does not interpret the pair.
     */
    private double rate;
    private int rateType;
    private double dur;
    private int durType;
    private Date reqDt;
    private String desc;
    private int pmtStatus;
    private double pmtEst;
    private String pmtRef;
    /**
     * svcPhotoCnt is a stored count, and it is not computed from any array in this class.
     */
    private int svcPhotoCnt;
    /**
     * reqUser is text kept next to the numeric reqUserId, and a setter call on one leaves the
     * other unchanged.
     */
    private String reqUser;
    private int rsrcType;
    private int cat1;
    private int cat2;
    private int rptType;
    private String rptDow;
    private String refId;
    /**
     * crtDt and modDt are Date references that the setters store directly, and no order between
     * them is enforced.
     */
    private Date crtDt;
    private Date modDt;
    /**
     * thumbSize is set apart from thumbPhoto, so it can differ from thumbPhoto.length unless the
     * caller keeps the two in step.
     */
    private byte[] thumbPhoto;
    private int thumbSize;
    private int renderable;
    /**
     * hasFeedback is an int marker that is not linked to feedback or rating. For example,
     * hasFeedback can stay 0 while feedback holds text, because each setter changes only its own
     * field.
     */
    private int hasFeedback;
    private String feedback;
    private int rating;
    /**
     * svcDur is a second double duration, held apart from dur and its durType.
     */
    private double svcDur;

    public int getCat1() {
        return cat1;
    }

    public int getCat2() {
        return cat2;
    }

    public Date getCrtDt() {
        return crtDt;
    }

    public String getDesc() {
        return desc;
    }

    public double getDistance() {
        return distance;
    }

    public double getDur() {
        return dur;
    }

    public int getDurType() {
        return durType;
    }

    public String getFeedback() {
        return feedback;
    }

    public int getHasFeedback() {
        return hasFeedback;
    }

    public long getLocId() {
        return locId;
    }

    public String getLocP1() {
        return locP1;
    }

    public String getLocP2() {
        return locP2;
    }

    public Date getModDt() {
        return modDt;
    }

    public double getPmtEst() {
        return pmtEst;
    }

    public String getPmtRef() {
        return pmtRef;
    }

    public int getPmtStatus() {
        return pmtStatus;
    }

    public double getRate() {
        return rate;
    }

    public int getRateType() {
        return rateType;
    }

    public int getRating() {
        return rating;
    }

    public String getRefId() {
        return refId;
    }

    public int getRenderable() {
        return renderable;
    }

    public Date getReqDt() {
        return reqDt;
    }

    public String getReqUser() {
        return reqUser;
    }

    public long getReqUserId() {
        return reqUserId;
    }

    public String getRptDow() {
        return rptDow;
    }

    public int getRptType() {
        return rptType;
    }

    public int getRsrcType() {
        return rsrcType;
    }

    public int getStatus() {
        return status;
    }

    public long getSvcAcceptId() {
        return svcAcceptId;
    }

    public double getSvcDur() {
        return svcDur;
    }

    public int getSvcPhotoCnt() {
        return svcPhotoCnt;
    }

    public long getSvcReqId() {
        return svcReqId;
    }

    public long getSvcReqNoticeId() {
        return svcReqNoticeId;
    }

    public byte[] getThumbPhoto() {
        return thumbPhoto;
    }

    public int getThumbSize() {
        return thumbSize;
    }

    public void setCat1(int cat1) {
        this.cat1 = cat1;
    }

    public void setCat2(int cat2) {
        this.cat2 = cat2;
    }

    public void setCrtDt(Date crtDt) {
        this.crtDt = crtDt;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setDur(double dur) {
        this.dur = dur;
    }

    public void setDurType(int durType) {
        this.durType = durType;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }

    public void setHasFeedback(int hasFeedback) {
        this.hasFeedback = hasFeedback;
    }

    public void setLocId(long locId) {
        this.locId = locId;
    }

    public void setLocP1(String locP1) {
        this.locP1 = locP1;
    }

    public void setLocP2(String locP2) {
        this.locP2 = locP2;
    }

    public void setModDt(Date modDt) {
        this.modDt = modDt;
    }

    public void setPmtEst(double pmtEst) {
        this.pmtEst = pmtEst;
    }

    public void setPmtRef(String pmtRef) {
        this.pmtRef = pmtRef;
    }

    public void setPmtStatus(int pmtStatus) {
        this.pmtStatus = pmtStatus;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public void setRateType(int rateType) {
        this.rateType = rateType;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public void setRenderable(int renderable) {
        this.renderable = renderable;
    }

    public void setReqDt(Date reqDt) {
        this.reqDt = reqDt;
    }

    public void setReqUser(String reqUser) {
        this.reqUser = reqUser;
    }

    public void setReqUserId(long reqUserId) {
        this.reqUserId = reqUserId;
    }

    public void setRptDow(String rptDow) {
        this.rptDow = rptDow;
    }

    public void setRptType(int rptType) {
        this.rptType = rptType;
    }

    public void setRsrcType(int rsrcType) {
        this.rsrcType = rsrcType;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSvcAcceptId(long svcAcceptId) {
        this.svcAcceptId = svcAcceptId;
    }

    public void setSvcDur(double svcDur) {
        this.svcDur = svcDur;
    }

    public void setSvcPhotoCnt(int svcPhotoCnt) {
        this.svcPhotoCnt = svcPhotoCnt;
    }

    public void setSvcReqId(long svcReqId) {
        this.svcReqId = svcReqId;
    }

    public void setSvcReqNoticeId(long svcReqNoticeId) {
        this.svcReqNoticeId = svcReqNoticeId;
    }

    /**
     * Keeps the caller's array reference, so later edits to that array change this view's
     * thumbnail.
     */
    public void setThumbPhoto(byte[] thumbPhoto) {
        this.thumbPhoto = thumbPhoto;
    }

    public void setThumbSize(int thumbSize) {
        this.thumbSize = thumbSize;
    }
}
