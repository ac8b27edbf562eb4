/*
 * Holds one user account's identity, name parts, phone, status and timestamps as a mutable bean
 * that callers read and change through getters and setters. The full constructor fills every field
 * except accCode, which only setAccCode assigns. updUser rewrites the editable profile fields in
 * one call and keeps the identifiers, status and creation date. Date fields are stored and
 * returned as the same objects, so changing a Date outside this class changes the record too.
 */
package com.valdetec.lib.model;

import java.util.Date;

/**
 * User - Represents a user account.
 */
public class User {
	private long userId;
	private String subId;
	private String username;
	private String dispName;
	private String fname;
	private String mname;
	private String lname;
	private String phoneNbr;
	private int status;
	private Date crtDt;
	private Date modDt;
	/**
	 * Left null by both constructors, so it reads null until setAccCode is called.
	 */
	private String accCode;
	
	/**
	 * Constructor
	 */
	public User() {
	}

	/**
	 * Constructor
	 */
	public User(long userId, String subId, String username, String dispName,
			String fname, String mname, String lname, String phoneNbr,
			int status, Date crtDt, Date modDt) {
		super();
		this.userId = userId;
		this.subId = subId;
		this.username = username;
		this.dispName = dispName;
		this.fname = fname;
		this.mname = mname;
		this.lname = lname;
		this.phoneNbr = phoneNbr;
		this.status = status;
		this.crtDt = crtDt;
		this.modDt = modDt;
	}
	
	public String getAccCode() {
		return accCode;
	}

	public Date getCrtDt() {
		return crtDt;
	}

	public String getDispName() {
		return dispName;
	}

	public String getFname() {
		return fname;
	}
	
	public String getLname() {
		return lname;
	}

	public String getMname() {
		return mname;
	}

	public Date getModDt() {
		return modDt;
	}

	public String getPhoneNbr() {
		return phoneNbr;
	}

	public int getStatus() {
		return status;
	}

	public String getSubId() {
		return subId;
	}

	public long getUserId() {
		return userId;
	}

	public String getUsername() {
		return username;
	}

	public void setAccCode(String accCode) {
		this.accCode = accCode;
	}
	
	public void setCrtDt(Date crtDt) {
		this.crtDt = crtDt;
	}

	public void setDispName(String dispName) {
		this.dispName = dispName;
	}
	
	public void setFname(String fname) {
		this.fname = fname;
	}

	public void setLname(String lname) {
		this.lname = lname;
	}

	public void setMname(String mname) {
		this.mname = mname;
	}

	public void setModDt(Date modDt) {
		this.modDt = modDt;
	}
	
	public void setPhoneNbr(String phoneNbr) {
		this.phoneNbr = phoneNbr;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setSubId(String subId) {
		this.subId = subId;
	}
	
	public void setUserId(long userId) {
		this.userId = userId;
	}

	public void setUsername(String username) {
		this.username = username;
	}
	
	/**
	 * Replaces all six profile values at once, including with null if null is passed; it does not
	 * touch userId, subId, username, status, crtDt or accCode.
	 */
	public void updUser(String dispName,
			String fname, String mname, String lname,
			String phoneNbr, Date modDt) {
		this.dispName = dispName;
		this.fname = fname;
		this.mname = mname;
		this.lname = lname;
		this.phoneNbr = phoneNbr;
		// The caller supplies the modification time; nothing here stamps the current date.
		this.modDt = modDt;
	}

}
