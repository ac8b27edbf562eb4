/*
 * Plain record of one request. It holds the ids svcReqId, reqUserId and pSvcReqId, along with
 * refId, rptType and rptDow, and an address with city, state, zip and locId. It also holds cat1
 * and cat2, int fields such as cert, edLvl, kidsOk and petsOk, minAge and maxAge, dur with
 * durType, status and two dates. Only the default constructor exists, so callers build it through
 * setters. Unset numbers read as zero, and unset strings and dates read as null.
 */
package com.valdetec.lib.model;

import java.util.Date;

public class SvcReq {
	private long svcReqId;
	private String refId; 
	private int rsrcType ; 
	private String rptDow  ;
	private int rptType ;
	/**
	 * pSvcReqId is a plain long rather than a reference to another object, so an unset value reads
	 * as zero.
	 */
	private long pSvcReqId ;
	private Date reqDt ;
	private long reqUserId  ;
	private long locId  ;
	private int sex ;
	private String addr1 ;
	private String addr2 ;
	private String city  ;
	private String state ;
	private String zip ;
	private int cat1  ;
	private int cat2 ;
	private String desc  ;
	private int cert  ;
	private int edLvl  ;
	/**
	 * dur is a double and durType a separate int; the class neither combines nor converts them.
	 */
	private double dur  ;
	private int durType  ;
	private int kidsOk  ;
	private int petsOk  ;
	/**
	 * minAge and maxAge are set independently. Nothing here requires minAge not to exceed maxAge,
	 * so a caller can store 40 and 18 and both values are kept.
	 */
	private int minAge  ;
	private int maxAge  ;
	private Date crtDt  ;
	private int status ;

	public int getCat1() {
		return cat1;
	}
	public int getCat2() {
		return cat2;
	}
	public int getCert() {
		return cert;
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
	public Date getCrtDt() {
		return crtDt;
	}
	public String getDesc() {
		return desc;
	}
	public int getKidsOk() {
		return kidsOk;
	}
	public int getMaxAge() {
		return maxAge;
	}
	public int getMinAge() {
		return minAge;
	}
	public int getPetsOk() {
		return petsOk;
	}
	public String getRefId() {
		return refId;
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
	public int getSex() {
		return sex;
	}
	public int getStatus() {
		return status;
	}
	public long getSvcReqId() {
		return svcReqId;
	}
	public String getState() {
		return state;
	}
	public String getZip() {
		return zip;
	}
	public long getLocId() {
		return locId;
	}
	public String getRptDow() {
		return rptDow;
	}
	public int getRptType() {
		return rptType;
	}
	/**
	 * Under JavaBeans introspection this getter yields the property name PSvcReqId, because a name
	 * whose first two letters are upper case is left unchanged. SvcReqVw's getpSvcReqId yields
	 * pSvcReqId instead, so code that maps properties by name sees these as different properties.
	 */
	public long getPSvcReqId() {
		return pSvcReqId;
	}
	public int getEdLvl() {
		return edLvl;
	}
	public double getDur() {
		return dur;
	}
	public int getDurType() {
		return durType;
	}
	
	public void setCat1(int cat1) {
		this.cat1 = cat1;
	}

	public void setCat2(int cat2) {
		this.cat2 = cat2;
	}

	public void setCert(int cert) {
		this.cert = cert;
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

	public void setCrtDt(Date crtDt) {
		this.crtDt = crtDt;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setKidsOk(int kidsOk) {
		this.kidsOk = kidsOk;
	}

	public void setMaxAge(int maxAge) {
		this.maxAge = maxAge;
	}

	public void setMinAge(int minAge) {
		this.minAge = minAge;
	}

	public void setPetsOk(int petsOk) {
		this.petsOk = petsOk;
	}

	public void setRefId(String refId) {
		this.refId = refId;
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

	public void setSex(int sex) {
		this.sex = sex;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setSvcReqId(long svcReqId) {
		this.svcReqId = svcReqId;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public void setLocId(long locId) {
		this.locId = locId;
	}

	public void setRptDow(String rptDow) {
		this.rptDow = rptDow;
	}

	public void setRptType(int rptType) {
		this.rptType = rptType;
	}

	public void setPSvcReqId(long pSvcReqId) {
		this.pSvcReqId = pSvcReqId;
	}

	public void setEdLvl(int edLvl) {
		this.edLvl = edLvl;
	}
	public void setDur(double dur) {
		this.dur = dur;
	}
	public void setDurType(int durType) {
		this.durType = durType;
	}

}
