/*
 * Mutable bean for a user's supplementary account data, keyed by userId: postal address, payment
 * label, description and message, terms acceptance, customer and merchant ids, default location,
 * sex, birth date and recovery email. It has no explicit constructor and no validation, so any
 * field that is never set reads as 0 or null, and each setter stores exactly what it is given.
 */
package com.valdetec.lib.model;

import java.util.Date;

/**
 * Represents a user account info.
 */
public class UserInfo {
	private long userId;
	private String addr1;
	private String addr2;
	private String city;
	private String state;
	private String zip;
	private String pmtLbl;
	private String pmtDesc;
	private String statusMsg;
	/**
	 * Kept separate from status and statusMsg, each with its own setter; nothing in this class
	 * keeps them in step.
	 */
	private int pmtStatus;
	/**
	 * Held as an int rather than a boolean, and this class enforces no range, so any int value is
	 * stored as given.
	 */
	private int acceptTerms;
	/**
	 * A plain String passed through unchanged by getBtNonce and setBtNonce.
	 */
	private String btNonce;
	private String pmtMsg;
	private String custId;
	private String merchId;
	private int status;
	/**
	 * Reads 0 when unset, which cannot be told apart from an id that was actually set to 0.
	 */
	private long dfltLocId;
	private Date crtDt;
	private Date modDt;
	/**
	 * Stored as an int with no range check.
	 */
	private int sex;
	/**
	 * The Date object is shared with the caller, as with crtDt and modDt.
	 */
	private Date dob;
	private String rcvEAddr; // Recovery email address
	
	public int getAcceptTerms() {
		return acceptTerms;
	}
	
	
	public String getAddr1() {
		return addr1;
	}

	public String getAddr2() {
		return addr2;
	}

	public String getBtNonce() {
		return btNonce;
	}

	public String getCity() {
		return city;
	}

	public Date getCrtDt() {
		return crtDt;
	}
	
	public String getCustId() {
		return custId;
	}
	
	public long getDfltLocId() {
		return dfltLocId;
	}
	
	public Date getDob() {
		return dob;
	}

	public String getMerchId() {
		return merchId;
	}

	public Date getModDt() {
		return modDt;
	}
	
	public String getPmtDesc() {
		return pmtDesc;
	}
	
	public String getPmtLbl() {
		return pmtLbl;
	}
	
	public String getPmtMsg() {
		return pmtMsg;
	}
	
	public int getPmtStatus() {
		return pmtStatus;
	}

	public String getRcvEAddr() {
		return rcvEAddr;
	}
	
	public int getSex() {
		return sex;
	}
	
	public String getState() {
		return state;
	}
	
	public int getStatus() {
		return status;
	}
	
	public String getStatusMsg() {
		return statusMsg;
	}
	
	public long getUserId() {
		return userId;
	}

	public String getZip() {
		return zip;
	}

	public void setAcceptTerms(int acceptTerms) {
		this.acceptTerms = acceptTerms;
	}
	
	public void setAddr1(String addr1) {
		this.addr1 = addr1;
	}

	public void setAddr2(String addr2) {
		this.addr2 = addr2;
	}

	public void setBtNonce(String btNonce) {
		this.btNonce = btNonce;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setCrtDt(Date crtDt) {
		this.crtDt = crtDt;
	}
	
	public void setCustId(String custId) {
		this.custId = custId;
	}

	public void setDfltLocId(long dfltLocId) {
		this.dfltLocId = dfltLocId;
	}

	public void setDob(Date dob) {
		this.dob = dob;
	}

	public void setMerchId(String merchId) {
		this.merchId = merchId;
	}

	public void setModDt(Date modDt) {
		this.modDt = modDt;
	}

	public void setPmtDesc(String pmtDesc) {
		this.pmtDesc = pmtDesc;
	}	

	public void setPmtLbl(String pmtLbl) {
		this.pmtLbl = pmtLbl;
	}

	public void setPmtMsg(String pmtMsg) {
		this.pmtMsg = pmtMsg;
	}

	public void setPmtStatus(int pmtStatus) {
		this.pmtStatus = pmtStatus;
	}
	public void setRcvEAddr(String rcvEAddr) {
		this.rcvEAddr = rcvEAddr;
	}
	
	public void setSex(int sex) {
		this.sex = sex;
	}
	
	public void setState(String state) {
		this.state = state;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public void setStatusMsg(String statusMsg) {
		this.statusMsg = statusMsg;
	}
	
	public void setUserId(long userId) {
		this.userId = userId;
	}
	
	public void setZip(String zip) {
		this.zip = zip;
	}
}
