/*
 * Mutable record of one notice for a service request. It groups long ids that link it to a
 * request, an assignment, a location, users and a photo. It also holds category and repeat
 * settings, rate and duration amounts with their int type codes, and descriptive text. Three Date
 * fields come with it: reqDt, crtDt and expDt. Every field has a getter and setter with no checks.
 * ReqNoticeVw extends this class to add thumbnail data, so any field added here also reaches that
 * view.
 */
package com.valdetec.lib.model;

import java.util.Date;

public class ReqNotice {
    private long reqNoticeId;
    /**
     * distance is a double that starts at 0.0, and nothing in this class computes it from locId,
     * locP1 or locP2.
     */
    private double distance;
    private long svcReqId;
    private int status;
    private long svcAssignId;
    private long locId;
    private long reqUserId;
    private int rsrcType;
    private long svcUserId;
    private int cat1;
    private int cat2;
    private int rptType;
    /**
     * The repeat setting is split into an int rptType and a String rptDow, and the class does not
     * check that the two agree.
     */
    private String rptDow;
    private Date reqDt;
    private String desc;
    private Date crtDt;
    private String locP1;
    private String locP2;
    /**
     * Each amount is stored next to its own int type code: rate with rateType and dur with
     * durType. A reader has to look at both values, because the class never combines or converts
     * them.
     */
    private double rate;
    private int rateType;
    private double dur;
    private int durType;
    private long reqPhotoId;
    /**
     * expDt is held apart from reqDt and crtDt, and no order among the three Dates is enforced.
     */
    private Date expDt;
    private String refId;
    /**
     * reqName is plain text held next to the numeric reqUserId, and the two are not kept in step
     * here.
     */
    private String reqName;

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

    public Date getExpDt() {
        return expDt;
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

    public double getRate() {
        return rate;
    }

    public int getRateType() {
        return rateType;
    }

    public String getRefId() {
        return refId;
    }

    public Date getReqDt() {
        return reqDt;
    }

    public String getReqName() { return reqName; };

    public long getReqNoticeId() {
        return reqNoticeId;
    }

    public long getReqPhotoId() {
        return reqPhotoId;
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

    public long getSvcAssignId() {
        return svcAssignId;
    }

    public long getSvcReqId() {
        return svcReqId;
    }

    public long getSvcUserId() {
        return svcUserId;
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

    /**
     * As with the other Date setters in this class, this stores the caller's Date object itself
     * rather than a copy.
     */
    public void setExpDt(Date expDt) {
        this.expDt = expDt;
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

    public void setRate(double rate) {
        this.rate = rate;
    }

    public void setRateType(int rateType) {
        this.rateType = rateType;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public void setReqDt(Date reqDt) {
        this.reqDt = reqDt;
    }

    public void setReqName(String reqName) { this.reqName = reqName; }

    public void setReqNoticeId(long reqNoticeId) {
        this.reqNoticeId = reqNoticeId;
    }

    public void setReqPhotoId(long reqPhotoId) {
        this.reqPhotoId = reqPhotoId;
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

    public void setSvcAssignId(long svcAssignId) {
        this.svcAssignId = svcAssignId;
    }

    public void setSvcReqId(long svcReqId) {
        this.svcReqId = svcReqId;
    }

    public void setSvcUserId(long svcUserId) {
        this.svcUserId = svcUserId;
    }
}
