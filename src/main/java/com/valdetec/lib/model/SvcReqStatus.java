/*
 * Status snapshot of one request. It holds svcReqId and reqUserId, status and pmtStatus codes, a
 * cancelable int, svcDur, svcLat and svcLong, a pmtRef string, reqDt and modDt. Only the default
 * constructor exists, so the doubles read as 0.0 and the string and dates as null until set.
 */
package com.valdetec.lib.model;

import java.util.Date;

public class SvcReqStatus {
private long svcReqId; 
private long   reqUserId;
private int    cancelable;
private int    status;
private int     pmtStatus;
private int     rsrcType;
private double svcDur; 
/**
 * svcLat and svcLong are plain doubles with no range check, so a stored 0.0 cannot be told apart
 * from a value never set.
 */
private double svcLat; 
private double svcLong; 
private String  pmtRef; 
private Date reqDt; 
private Date modDt; 

public int getCancelable() {
	return cancelable;
}
public Date getModDt() {
	return modDt;
}
public String getPmtRef() {
	return pmtRef;
}
public int getPmtStatus() {
	return pmtStatus;
}
public Date getReqDt() {
	return reqDt;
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
public double getSvcDur() {
	return svcDur;
}

public double getSvcLat() {
	return svcLat;
}
public double getSvcLong() {
	return svcLong;
}
public long getSvcReqId() {
	return svcReqId;
}
public void setCancelable(int cancelable) {
	this.cancelable = cancelable;
}

public void setModDt(Date modDt) {
	this.modDt = modDt;
}
public void setPmtRef(String pmtRef) {
	this.pmtRef = pmtRef;
}
public void setPmtStatus(int pmtStatus) {
	this.pmtStatus = pmtStatus;
}
public void setReqDt(Date reqDt) {
	this.reqDt = reqDt;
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
public void setSvcDur(double svcDur) {
	this.svcDur = svcDur;
}

public void setSvcLat(double svcLat) {
	this.svcLat = svcLat;
}
public void setSvcLong(double svcLong) {
	this.svcLong = svcLong;
}

public void setSvcReqId(long svcReqId) {
	this.svcReqId = svcReqId;
}



}
