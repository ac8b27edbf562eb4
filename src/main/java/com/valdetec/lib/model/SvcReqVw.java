/*
 * Flat record that puts a request's own fields beside other groups of fields. These include
 * svc-prefixed fields, match data such as svcMatchRsId, rating, rate and distance, thumbPhoto with
 * thumbSize, and pmt-prefixed fields, so one object carries all of them together. It has only the
 * default constructor and no logic, and every field has its own getter and setter. Unset numbers
 * read as zero and unset references as null. Nothing here derives one field from another or checks
 * that they agree.
 */
package com.valdetec.lib.model;

import java.util.Date;

public class SvcReqVw {
	private long svcReqId;
	private String refId; 
	private int rsrcType ;
	private int status;
	private int cat1  ;
	private int cat2 ;
	private String desc  ;
	private int cert  ;
	/**
	 * dur, svcDur and cfmDur are three independent doubles. None is computed from another, so a
	 * caller that needs them to match must set each one.
	 */
	private double dur  ;
	private int durType  ;
	private int kidsOk  ;
	private int petsOk  ;
	private int minAge  ;
	private int maxAge  ;
	/**
	 * crtDt, modDt and reqDt each keep the caller's Date reference, so changing that Date object
	 * afterwards changes what the matching getter returns.
	 */
	private Date crtDt  ;
	private Date modDt;
	/**
	 * cancelable is an int, not a boolean, and has no range check here.
	 */
	private int cancelable; 
	private long svcUserId; 
	private Date        reqDt;  
	private String       addr1; 
	/**
	 * This field's name begins with a capital A, unlike the other fields. getAddr2 and setAddr2
	 * are its accessors, so code that reaches fields directly by name must use Addr2.
	 */
	private String       Addr2; 
	private int          sex;
	private String       city; 
	private String       state; 
	private String       zip;
	private long         locId; 
	/**
	 * Its getter is getpSvcReqId, which JavaBeans introspection names pSvcReqId. SvcReq's
	 * getPSvcReqId is named PSvcReqId instead.
	 */
	private long         pSvcReqId; 
	private int          edLvl; 
	private String       rptDow; 
	private int          rptType; 
	private long         svcMatchRsId; 
	/**
	 * Declares six doubles on one line: rating, rate, distance, svcLatitude, pmtAmount and
	 * svcLongitude. Each keeps the default 0.0 until its setter runs, so an unset value and a real
	 * 0.0 read the same.
	 */
	private double       rating,rate,distance,svcLatitude,pmtAmount,svcLongitude; 
	private int          svcSex; 
	private int          svcAge; 
	private String       svcName; 
	private int          svcCnt; 
	/**
	 * thumbSize is kept apart from the array, and nothing sets it from thumbPhoto.length. After
	 * setThumbPhoto is given a 2048-byte array, thumbSize still reads whatever was last set, or
	 * zero if it was never set.
	 */
	private byte[]       thumbPhoto;
	private int    thumbSize ;
	private String   svcDesc;
	private double svcDur;  
	private String svcLoc; 
	private double cfmDur;
	private String pmtRef;
	private int    pmtStatus;

	public int getCancelable() {
		return cancelable;
	}

	public Date getCrtDt() {
		return crtDt;
	}

	public String getDesc() {
		return desc;
	}

	public Date getModDt() {
		return modDt;
	}

	public String getRefId() {
		return refId;
	}

	public int getRsrcType() {
		return rsrcType;
	}

	public int getStatus() {
		return status;
	}

	public long getSvcReqId() {
		return svcReqId;
	}

	public void setCancelable(int cancelable) {
		this.cancelable = cancelable;
	}

	public void setCrtDt(Date crtDt) {
		this.crtDt = crtDt;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setModDt(Date modDt) {
		this.modDt = modDt;
	}

	public void setRefId(String refId) {
		this.refId = refId;
	}

	public void setRsrcType(int rsrcType) {
		this.rsrcType = rsrcType;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setSvcReqId(long svcReqId) {
		this.svcReqId = svcReqId;
	}

	public long getSvcUserId() {
		return svcUserId;
	}

	public Date getReqDt() {
		return reqDt;
	}

	public String getAddr1() {
		return addr1;
	}

	public String getAddr2() {
		return Addr2;
	}

	public int getSex() {
		return sex;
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

	public long getLocId() {
		return locId;
	}

	public long getpSvcReqId() {
		return pSvcReqId;
	}

	public int getEdLvl() {
		return edLvl;
	}

	public String getRptDow() {
		return rptDow;
	}

	public int getRptType() {
		return rptType;
	}

	public long getSvcMatchRsId() {
		return svcMatchRsId;
	}

	public double getRating() {
		return rating;
	}

	public double getRate() {
		return rate;
	}

	public double getDistance() {
		return distance;
	}

	public double getSvcLatitude() {
		return svcLatitude;
	}

	public double getSvcLongitude() {
		return svcLongitude;
	}

	public int getSvcSex() {
		return svcSex;
	}

	public int getSvcAge() {
		return svcAge;
	}

	public String getSvcName() {
		return svcName;
	}

	public int getSvcCnt() {
		return svcCnt;
	}

	/**
	 * Returns the stored array itself, not a copy, so a caller that writes into it changes this
	 * object's thumbnail.
	 */
	public byte[] getThumbPhoto() {
		return thumbPhoto;
	}

	public String getSvcDesc() {
		return svcDesc;
	}

	public double getSvcDur() {
		return svcDur;
	}

	public String getSvcLoc() {
		return svcLoc;
	}

	public double getCfmDur() {
		return cfmDur;
	}

	public int getCat1() {
		return cat1;
	}

	public int getCat2() {
		return cat2;
	}

	public int getCert() {
		return cert;
	}

	public double getDur() {
		return dur;
	}

	public int getDurType() {
		return durType;
	}

	public int getKidsOk() {
		return kidsOk;
	}

	public int getPetsOk() {
		return petsOk;
	}

	public int getMinAge() {
		return minAge;
	}

	public int getMaxAge() {
		return maxAge;
	}

	public void setSvcUserId(long svcUserId) {
		this.svcUserId = svcUserId;
	}

	public void setReqDt(Date reqDt) {
		this.reqDt = reqDt;
	}

	public void setAddr1(String addr1) {
		this.addr1 = addr1;
	}

	/**
	 * Writes Addr2 without a this. prefix. This works because the field Addr2 and the parameter
	 * addr2 differ in case.
	 */
	public void setAddr2(String addr2) {
		Addr2 = addr2;
	}

	public void setSex(int sex) {
		this.sex = sex;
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

	public void setLocId(long locId) {
		this.locId = locId;
	}

	public void setpSvcReqId(long pSvcReqId) {
		this.pSvcReqId = pSvcReqId;
	}

	public void setEdLvl(int edLvl) {
		this.edLvl = edLvl;
	}

	public void setRptDow(String rptDow) {
		this.rptDow = rptDow;
	}

	public void setRptType(int rptType) {
		this.rptType = rptType;
	}

	public void setSvcMatchRsId(long svcMatchRsId) {
		this.svcMatchRsId = svcMatchRsId;
	}

	public void setRating(double rating) {
		this.rating = rating;
	}

	public void setRate(double rate) {
		this.rate = rate;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public void setSvcLatitude(double svcLatitude) {
		this.svcLatitude = svcLatitude;
	}

	public void setSvcLongitude(double svcLongitude) {
		this.svcLongitude = svcLongitude;
	}

	public void setSvcSex(int svcSex) {
		this.svcSex = svcSex;
	}

	public void setSvcAge(int svcAge) {
		this.svcAge = svcAge;
	}

	public void setSvcName(String svcName) {
		this.svcName = svcName;
	}

	public void setSvcCnt(int svcCnt) {
		this.svcCnt = svcCnt;
	}

	public void setThumbPhoto(byte[] thumbPhoto) {
		this.thumbPhoto = thumbPhoto;
	}

	public void setSvcDesc(String svcDesc) {
		this.svcDesc = svcDesc;
	}

	public void setSvcDur(double svcDur) {
		this.svcDur = svcDur;
	}

	public void setSvcLoc(String svcLoc) {
		this.svcLoc = svcLoc;
	}

	public void setCfmDur(double cfmDur) {
		this.cfmDur = cfmDur;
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

	public void setDur(double dur) {
		this.dur = dur;
	}

	public void setDurType(int durType) {
		this.durType = durType;
	}

	public void setKidsOk(int kidsOk) {
		this.kidsOk = kidsOk;
	}

	public void setPetsOk(int petsOk) {
		this.petsOk = petsOk;
	}

	public void setMinAge(int minAge) {
		this.minAge = minAge;
	}

	public void setMaxAge(int maxAge) {
		this.maxAge = maxAge;
	}

	public int getThumbSize() {
		return thumbSize;
	}

	public void setThumbSize(int thumbSize) {
		this.thumbSize = thumbSize;
	}

	public String getPmtRef() {
		return pmtRef;
	}

	public int getPmtStatus() {
		return pmtStatus;
	}

	public void setPmtRef(String pmtRef) {
		this.pmtRef = pmtRef;
	}

	public void setPmtStatus(int pmtStatus) {
		this.pmtStatus = pmtStatus;
	}

	public double getPmtAmount() {
		return pmtAmount;
	}

	public void setPmtAmount(double pmtAmount) {
		this.pmtAmount = pmtAmount;
	}



	
}
