/*
 * Mutable holder for one notification-update record: a long id, an int type and code, a text
 * message, a user id, an int status and a creation Date. Each field is read and written through a
 * plain getter and setter that does no checks. The numeric fields start at 0, and msg and crtDt
 * start at null until they are set.
 */
package com.valdetec.lib.model;

import java.util.Date;

public class NotifUpd {
    private long notifUpdId;
    private int msgType;
    private long refId;
    private int msgCode;
    private String msg;
    private long userId;
    private int status;
    private Date crtDt;

    public Date getCrtDt() {
        return crtDt;
    }

    public String getMsg() {
        return msg;
    }

    public int getMsgCode() {
        return msgCode;
    }

    public int getMsgType() {
        return msgType;
    }

    public long getNotifUpdId() {
        return notifUpdId;
    }

    public long getRefId() {
        return refId;
    }

    public int getStatus() {
        return status;
    }

    public long getUserId() {
        return userId;
    }

    /**
     * Stores the given Date object itself, not a copy, so a caller that later changes that Date
     * also changes this record's crtDt.
     */
    public void setCrtDt(Date crtDt) {
        this.crtDt = crtDt;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setMsgCode(int msgCode) {
        this.msgCode = msgCode;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public void setNotifUpdId(long notifUpdId) {
        this.notifUpdId = notifUpdId;
    }

    public void setRefId(long refId) {
        this.refId = refId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
