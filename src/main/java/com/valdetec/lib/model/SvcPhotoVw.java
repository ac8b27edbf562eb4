/*
 * Record that carries two byte arrays, photo and thumbPhoto, together with ids, refId, reqDt and
 * reqName. Only the implicit default constructor exists, so every field starts at zero or null
 * until its setter runs.
 */
package com.valdetec.lib.model;

import java.util.Date;

public class SvcPhotoVw {
	private long    svcPhotoId;
	private long     svcUserId;	
	private long    svcReqId; 
	private int     rsrcType;
	/**
	 * Both arrays are held by reference: the setters store the caller's array and the getters
	 * return that same array, so a write on either side changes this object's data.
	 */
	private byte[] photo;
	private byte[] thumbPhoto;
	private String refId;
	private Date    reqDt;
	private String  reqName;
	public byte[] getPhoto() {
		return photo;
	}
	public String getRefId() {
		return refId;
	}
	public Date getReqDt() {
		return reqDt;
	}
	public String getReqName() {
		return reqName;
	}
	public int getRsrcType() {
		return rsrcType;
	}
	public long getSvcPhotoId() {
		return svcPhotoId;
	}
	public long getSvcReqId() {
		return svcReqId;
	}
	public long getSvcUserId() {
		return svcUserId;
	}
	public byte[] getThumbPhoto() {
		return thumbPhoto;
	}
	public void setPhoto(byte[] photo) {
		this.photo = photo;
	}
	public void setRefId(String refId) {
		this.refId = refId;
	}
	public void setReqDt(Date reqDt) {
		this.reqDt = reqDt;
	}
	public void setReqName(String reqName) {
		this.reqName = reqName;
	}
	public void setRsrcType(int rsrcType) {
		this.rsrcType = rsrcType;
	}
	public void setSvcPhotoId(long svcPhotoId) {
		this.svcPhotoId = svcPhotoId;
	}
	public void setSvcReqId(long svcReqId) {
		this.svcReqId = svcReqId;
	}
	public void setSvcUserId(long svcUserId) {
		this.svcUserId = svcUserId;
	}
	public void setThumbPhoto(byte[] thumbPhoto) {
		this.thumbPhoto = thumbPhoto;
	}
	
}
