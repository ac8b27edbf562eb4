/*
 * Mutable record of one cancellation against a svcReqId, made by reqUserId. It carries two int
 * markers, a String refId, a free-text reason, an int status and a creation Date. All access goes
 * through unchecked getters and setters, and unset fields stay 0 or null.
 */
package com.valdetec.lib.model;

import java.util.Date;

public class ReqCancel {
    private long reqCancelId;
    private long svcReqId;
    private long reqUserId;
    /**
     * invalidReqDt and noLongerReq are plain ints, so any int is accepted, and this class gives
     * neither value a meaning.
     */
    private int invalidReqDt;
    private int noLongerReq;
    /**
     * refId is a String here, while NotifUpd holds its refId as a long, so a value moved between
     * the two classes must be converted by the caller.
     */
    private String refId;
    private String reason;
    private int status;
    private Date crtDt;

    public Date getCrtDt() {
        return crtDt;
    }

    public int getInvalidReqDt() {
        return invalidReqDt;
    }

    public int getNoLongerReq() {
        return noLongerReq;
    }

    public String getReason() {
        return reason;
    }

    public String getRefId() {
        return refId;
    }

    public long getReqCancelId() {
        return reqCancelId;
    }

    public long getReqUserId() {
        return reqUserId;
    }

    public int getStatus() {
        return status;
    }

    public long getSvcReqId() {
        return svcReqId;
    }

    /**
     * Stores the Date reference itself, so it shares state with whatever Date the caller passed.
     */
    public void setCrtDt(Date crtDt) {
        this.crtDt = crtDt;
    }

    public void setInvalidReqDt(int invalidReqDt) {
        this.invalidReqDt = invalidReqDt;
    }

    public void setNoLongerReq(int noLongerReq) {
        this.noLongerReq = noLongerReq;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public void setReqCancelId(long reqCancelId) {
        this.reqCancelId = reqCancelId;
    }

    public void setReqUserId(long reqUserId) {
        this.reqUserId = reqUserId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSvcReqId(long svcReqId) {
        this.svcReqId = svcReqId;
    }
}
