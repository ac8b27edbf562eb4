/*
 * Plain record of one status entry: an int id, modDt, statusCode, desc, an int status and
 * statusValue. No constructor is declared, so every field starts at zero or null until set.
 */
package com.valdetec.lib.model;

import java.util.Date;

public class SysStatus {
	private int sysStatusId;
	private Date modDt;
	private String statusCode;
	private String desc ;
	/**
	 * status is an int, while statusCode and statusValue are strings, and the class links none of
	 * them to each other.
	 */
	private int status ;
	private String  statusValue ;
	
	public String getDesc() {
		return desc;
	}
	public Date getModDt() {
		return modDt;
	}
	public int getStatus() {
		return status;
	}
	public String getStatusCode() {
		return statusCode;
	}
	public String getStatusValue() {
		return statusValue;
	}
	public int getSysStatusId() {
		return sysStatusId;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public void setModDt(Date modDt) {
		this.modDt = modDt;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}
	public void setStatusValue(String statusValue) {
		this.statusValue = statusValue;
	}
	public void setSysStatusId(int sysStatusId) {
		this.sysStatusId = sysStatusId;
	}
	
}
