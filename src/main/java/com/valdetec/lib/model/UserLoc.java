/*
 * Holds one stored address of a user. It can be filled field by field after the no-argument
 * constructor or in one go through the full constructor.
 */
package com.valdetec.lib.model;

import java.util.Date;

/**
 * A location the user keeps for requests and service profiles; loc is its key, built from the
 * state, zip and address.
 */
public class UserLoc {
	private long locId;
	/**
	 * userId has a setter but no getter in this class.
	 */
	private long userId;
	private String loc;
	private String addr1;
	private String addr2;
	private String city;
	private String state;
	private String zip;
	private int status;
	/**
	 * isDflt is an integer flag, read through getIsDflt, and is not interpreted here.
	 */
	private int isDflt;
	private Date modDt;

	public UserLoc() {
	}

	/**
	 * Arguments follow the field order: ids, key, address lines, city, state, zip, status, default
	 * flag and modification date.
	 */
	public UserLoc(long locId, long userId, String loc, String addr1, String addr2, String city, String state, String zip, int status, int isDflt, Date modDt) {
		this.locId = locId;
		this.userId = userId;
		this.loc = loc;
		this.addr1 = addr1;
		this.addr2 = addr2;
		this.city = city;
		this.state = state;
		this.zip = zip;
		this.status = status;
		this.isDflt = isDflt;
		this.modDt = modDt;
	}

	public long getLocId() {
		return locId;
	}

	public String getLoc() {
		return loc;
	}

	public String getAddr1() {
		return addr1;
	}

	public String getAddr2() {
		return addr2;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getZip() {
		return zip;
	}

	public int getStatus() {
		return status;
	}

	public int getIsDflt() {
		return isDflt;
	}

	public Date getModDt() {
		return modDt;
	}

	public void setLocId(long locId) {
		this.locId = locId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	/**
	 * loc is stored as given. Setting state, zip or an address line does not rebuild it, so
	 * callers must keep loc in step with those fields.
	 */
	public void setLoc(String loc) {
		this.loc = loc;
	}

	public void setAddr1(String addr1) {
		this.addr1 = addr1;
	}

	public void setAddr2(String addr2) {
		this.addr2 = addr2;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setIsDflt(int isDflt) {
		this.isDflt = isDflt;
	}

	public void setModDt(Date modDt) {
		this.modDt = modDt;
	}
}
