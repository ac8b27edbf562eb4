/*
 * Compact record of a request: svcReqId, refId, rptType, rptDow, another request id pSvcReq,
 * reqStatus, a cancelable int and svcDur. It can be built empty and filled through setters, or
 * built in one call through the eight-argument constructor.
 */
package com.valdetec.lib.model;

public class SvcReqRel {
	private long svcReqId;
	private String refId; 
	private int rptType ;
	private String rptDow;
	private long pSvcReq ;
	private int reqStatus;
	private int cancelable;
	private double svcDur ;
	
	public SvcReqRel() { }
	
	/**
	 * The longs svcReqId and pSvcReq are positional, as are the ints rptType, reqStatus and
	 * cancelable. Passing any of them in the wrong order still compiles and stores them in the
	 * wrong fields.
	 */
	public SvcReqRel(long svcReqId, String refId, int rptType, String rptDow,
			long pSvcReq, int reqStatus, int cancelable,double svcDur) {
		super();
		this.svcReqId = svcReqId;
		this.refId = refId;
		this.rptType = rptType;
		this.rptDow = rptDow;
		this.pSvcReq = pSvcReq;
		this.reqStatus = reqStatus;
		this.cancelable = cancelable;
		this.svcDur = svcDur ;
	}
	public int getCancelable() {
		return cancelable;
	}
	public String getRefId() {
		return refId;
	}
	public int getReqStatus() {
		return reqStatus;
	}
	public String getRptDow() {
		return rptDow;
	}
	public int getRptType() {
		return rptType;
	}
	public double getSvcDur() {
		return svcDur;
	}
	public long getSvcReqId() {
		return svcReqId;
	}
	public long getpSvcReq() {
		return pSvcReq;
	}
	public void setCancelable(int cancelable) {
		this.cancelable = cancelable;
	}
	public void setRefId(String refId) {
		this.refId = refId;
	}
	public void setReqStatus(int reqStatus) {
		this.reqStatus = reqStatus;
	}
	public void setRptDow(String rptDow) {
		this.rptDow = rptDow;
	}
	public void setRptType(int rptType) {
		this.rptType = rptType;
	}
	public void setSvcDur(double svcDur) {
		this.svcDur = svcDur;
	}
	public void setSvcReqId(long svcReqId) {
		this.svcReqId = svcReqId;
	}
	public void setpSvcReq(long pSvcReq) {
		this.pSvcReq = pSvcReq;
	}
	
	
}
