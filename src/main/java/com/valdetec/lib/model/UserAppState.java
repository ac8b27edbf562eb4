/*
 * Holds a user's extra state as ten long values, a system message and an availability zone, with
 * value equality so two states can be compared. equals and hashCode read the same eleven fields,
 * which is every field except userId, so they stay consistent with each other. Two states that
 * belong to different users but have the same values therefore compare equal and hash alike.
 */
package com.valdetec.lib.model;

import java.util.Objects;

/**
 * UserAppState - Additional attributes of a user.
 */
public class UserAppState {
	private long userId;
	private long svcMatchRs;
	private long reqNotice;
	private long svcReqStatus;
	private long reqSvcStatus;
	private long svcAssign;
	private long notifUpd;
	private long feedback;
	private long instMsg;
	private long verifStatus;
	/**
	 * Starts as a non-null String, but setSysMsg accepts null, and both equals and hashCode handle
	 * that case.
	 */
	private String sysMsg = "";
	/**
	 * The full constructor does not set this, so it stays 0 until setAvailZone is called, yet it
	 * still counts toward equals and hashCode.
	 */
	private long availZone;
	
	public UserAppState() {
	}
	
	public UserAppState(long userId, long svcMatchRs, long reqNotice,
			long svcReqStatus, long reqSvcStatus, long svcAssign,
			long notifUpd, long feedback, long instMsg, long verifStatus) {
		super();
		this.userId = userId;
		this.svcMatchRs = svcMatchRs;
		this.reqNotice = reqNotice;
		this.svcReqStatus = svcReqStatus;
		this.reqSvcStatus = reqSvcStatus;
		this.svcAssign = svcAssign;
		this.notifUpd = notifUpd;
		this.feedback = feedback;
		this.instMsg = instMsg;
		this.verifStatus = verifStatus;
	}
	
	@Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // instanceof also accepts subclasses, so a subclass instance can equal a plain
        // UserAppState.
        if (obj instanceof UserAppState) {
        	UserAppState appState = (UserAppState) obj;
            // One differing field is enough to make the states unequal. sysMsg is compared with
            // Objects.equals, so two null messages match and a null never matches a non-null one.
            if (appState.getSvcMatchRs() != svcMatchRs ||
            		appState.getReqNotice() != reqNotice ||
                    appState.getSvcReqStatus() != svcReqStatus ||
                    appState.getReqSvcStatus() != reqSvcStatus ||
                    appState.getSvcAssign() != svcAssign ||
                    appState.getNotifUpd() != notifUpd ||
                    appState.getFeedback() != feedback ||
                    appState.getInstMsg() != instMsg ||
                    appState.getVerifStatus() != verifStatus ||
                    appState.getAvailZone() != availZone ||
                    !Objects.equals(appState.getSysMsg(), sysMsg)) {
                return false;
            }
            return true;
            
        } else {
            return false;
        }
    }
	
	@Override
	public int hashCode() {
		// Uses the usual 17/31 accumulation. The order of the fields affects the result, so
		// reordering these lines changes every hash value even though equals is unchanged.
		int result = 17;
		result = 31 * result + hashLong(svcMatchRs);
		result = 31 * result + hashLong(reqNotice);
		result = 31 * result + hashLong(svcReqStatus);
		result = 31 * result + hashLong(reqSvcStatus);
		result = 31 * result + hashLong(svcAssign);
		result = 31 * result + hashLong(notifUpd);
		result = 31 * result + hashLong(feedback);
		result = 31 * result + hashLong(instMsg);
		result = 31 * result + hashLong(verifStatus);
		result = 31 * result + hashLong(availZone);
		// A null message adds 0, so two null-message states that are equal also hash alike.
		result = 31 * result + (sysMsg == null ? 0 : sysMsg.hashCode());
		return result;
	}

	/**
	 * Folds the high 32 bits into the low 32 with XOR before the cast, the same rule Long.hashCode
	 * uses. For example, 4294967297 (2^32+1) shifts to 1, XOR gives 2^32, and the int cast gives
	 * 0.
	 */
	private static int hashLong(long value) {
		return (int) (value ^ (value >>> 32));
	}

	public long getAvailZone() {
		return availZone;
	}

	public long getFeedback() {
		return feedback;
	}

	public long getInstMsg() {
		return instMsg;
	}

	public long getNotifUpd() {
		return notifUpd;
	}

	public long getReqNotice() {
		return reqNotice;
	}

	public long getReqSvcStatus() {
		return reqSvcStatus;
	}

	public long getSvcAssign() {
		return svcAssign;
	}

	public long getSvcMatchRs() {
		return svcMatchRs;
	}
	   
	public long getSvcReqStatus() {
		return svcReqStatus;
	}
	
	public String getSysMsg() {
		return sysMsg;
	}

	public long getUserId() {
		return userId;
	}

	public long getVerifStatus() {
		return verifStatus;
	}

	public void setAvailZone(long availZone) {
		this.availZone = availZone;
	}
	
	public void setFeedback(long feedback) {
		this.feedback = feedback;
	}

	public void setInstMsg(long instMsg) {
		this.instMsg = instMsg;
	}

	public void setNotifUpd(long notifUpd) {
		this.notifUpd = notifUpd;
	}

	public void setReqNotice(long reqNotice) {
		this.reqNotice = reqNotice;
	}

	public void setReqSvcStatus(long reqSvcStatus) {
		this.reqSvcStatus = reqSvcStatus;
	}

	public void setSvcAssign(long svcAssign) {
		this.svcAssign = svcAssign;
	}

	public void setSvcMatchRs(long svcMatchRs) {
		this.svcMatchRs = svcMatchRs;
	}

	public void setSvcReqStatus(long svcReqStatus) {
		this.svcReqStatus = svcReqStatus;
	}

	public void setSysMsg(String sysMsg) {
		this.sysMsg = sysMsg;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public void setVerifStatus(long verifStatus) {
		this.verifStatus = verifStatus;
	}
}
