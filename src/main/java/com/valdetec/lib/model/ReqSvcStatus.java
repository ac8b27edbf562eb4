/*
 * Mutable status snapshot of one service request. It holds the request, accept, notice and user
 * ids as longs, an int status and an int rsrcType, the request and modified Dates, and payment
 * data made of a double estimate, an int status and a String reference. It also has int
 * hasFeedback and renderable markers and a double svcDur. ReqSvcVw carries these same fields plus
 * many more, so values copied between the two keep their names and types. Getters and setters
 * apply no checks, and unset fields are 0, 0.0 or null.
 */
package com.valdetec.lib.model;

import java.util.Date;

public class ReqSvcStatus {
    private long svcReqId;
    private long svcAcceptId;
    private long svcUserId;
    private int status;
    /**
     * reqDt and modDt are separate Date references, and nothing here orders them or refreshes
     * modDt when other fields change.
     */
    private Date reqDt;
    private Date modDt;
    private int rsrcType;
    /**
     * Payment state is spread over three fields, pmtEst as a double, pmtStatus as an int and
     * pmtRef as a String, and the class does not check that they agree.
     */
    private double pmtEst;
    private int pmtStatus;
    private String pmtRef;
    private long reqNoticeId;
    private long reqUserId;
    /**
     * hasFeedback and renderable are ints, not booleans, so this class accepts any value for them.
     */
    private int hasFeedback;
    private int renderable;
    /**
     * svcDur is a double, like dur in ReqNotice, but it has no duration type code beside it here.
     */
    private double svcDur;

    public int getHasFeedback() {
        return hasFeedback;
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

    public int getRenderable() {
        return renderable;
    }

    public Date getReqDt() {
        return reqDt;
    }

    public long getReqNoticeId() {
        return reqNoticeId;
    }

    public long getReqUserId() {
        return reqUserId;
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

    public long getSvcReqId() {
        return svcReqId;
    }

    public long getSvcUserId() {
        return svcUserId;
    }

    public void setHasFeedback(int hasFeedback) {
        this.hasFeedback = hasFeedback;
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

    public void setRenderable(int renderable) {
        this.renderable = renderable;
    }

    public void setReqDt(Date reqDt) {
        this.reqDt = reqDt;
    }

    public void setReqNoticeId(long reqNoticeId) {
        this.reqNoticeId = reqNoticeId;
    }

    public void setReqUserId(long reqUserId) {
        this.reqUserId = reqUserId;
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

    public void setSvcReqId(long svcReqId) {
        this.svcReqId = svcReqId;
    }

    public void setSvcUserId(long svcUserId) {
        this.svcUserId = svcUserId;
    }
}
