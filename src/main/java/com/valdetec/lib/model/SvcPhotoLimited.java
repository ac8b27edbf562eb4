/*
 * Photo record holding ids, a file name, two sizes and two int flags, with no image bytes. It is
 * filled all at once through the eleven-argument constructor, or field by field through setters
 * after the empty constructor. Beyond storing and returning values it has no logic, and fields
 * left unset read as zero or null.
 */
package com.valdetec.lib.model;

import java.util.Date;

public class SvcPhotoLimited {
	public SvcPhotoLimited(){}
	/**
	 * The arguments are positional, and several neighbours share a type: four longs first, then
	 * three ints after fileName. Swapping two of them still compiles and silently puts values into
	 * the wrong fields.
	 */
	public SvcPhotoLimited(long svcPhotoId,long svcUserId,long reqUserId,long svcReqId,
			int rsrcType,String fileName,int thumbSize,int photoSize,int isPublic,
			Date crtDt,int isUpload) {
		this.svcPhotoId=svcPhotoId;
		this.svcUserId=svcUserId;	
		this.reqUserId=reqUserId;
		this.svcReqId=svcReqId; 
		this.rsrcType=rsrcType;
		this.fileName=fileName;
		this.thumbSize=thumbSize;
		this.photoSize=photoSize;
		this.isPublic=isPublic; 
		// Keeps the caller's Date reference, not a copy, so later changes to that Date object show
		// through getCrtDt.
		this.crtDt=crtDt; 
		this.isUpload=isUpload;
	}

	private long    svcPhotoId;
	private long     svcUserId;	
	private long    reqUserId;
	private long    svcReqId; 
	private int     rsrcType;
	private String     fileName;
	private int thumbSize;
	private int photoSize;
	/**
	 * isPublic and isUpload are ints, not booleans, and nothing here limits them to any range.
	 */
	private int      isPublic; 
	private Date crtDt; 
	private int isUpload;

	public Date getCrtDt() {
		return crtDt;
	}

	public String getFileName() {
		return fileName;
	}

	public int getIsPublic() {
		return isPublic;
	}

	public int getIsUpload() {
		return isUpload;
	}

	public int getPhotoSize() {
		return photoSize;
	}

	public long getReqUserId() {
		return reqUserId;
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

	public int getThumbSize() {
		return thumbSize;
	}

	public void setCrtDt(Date crtDt) {
		this.crtDt = crtDt;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setIsPublic(int isPublic) {
		this.isPublic = isPublic;
	}

	public void setIsUpload(int isUpload) {
		this.isUpload = isUpload;
	}

	public void setPhotoSize(int photoSize) {
		this.photoSize = photoSize;
	}

	public void setReqUserId(long reqUserId) {
		this.reqUserId = reqUserId;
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

	public void setThumbSize(int thumbSize) {
		this.thumbSize = thumbSize;
	}
}
