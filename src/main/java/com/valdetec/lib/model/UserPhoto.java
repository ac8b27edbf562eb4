/*
 * Mutable bean for one stored photo of a user: its id, owner userId, file name, full image bytes,
 * thumbnail bytes, status and creation date. The byte arrays are stored and returned as the same
 * array objects, so a caller that edits an array after setPhoto or getPhoto also changes this
 * record's image.
 */
package com.valdetec.lib.model;

import java.util.Date;

/**
 * UserPhoto - Represents a user's photo.
 */
public class UserPhoto {
	private long userPhotoId;
	private long userId;
	private String fileName;
	private byte[] photo;
	/**
	 * Set on its own through setThumbPhoto; nothing here derives it from photo.
	 */
	private byte[] thumbPhoto;
	private int status;
	private Date crtDt;
	
	public Date getCrtDt() {
		return crtDt;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public byte[] getPhoto() {
		return photo;
	}
	
	public int getStatus() {
		return status;
	}
	
	public byte[] getThumbPhoto() {
		return thumbPhoto;
	}
	
	public long getUserId() {
		return userId;
	}
	
	public long getUserPhotoId() {
		return userPhotoId;
	}
	
	public void setCrtDt(Date crtDt) {
		this.crtDt = crtDt;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public void setPhoto(byte[] photo) {
		this.photo = photo;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	public void setThumbPhoto(byte[] thumbPhoto) {
		this.thumbPhoto = thumbPhoto;
	}
	
	public void setUserId(long userId) {
		this.userId = userId;
	}
	
	public void setUserPhotoId(long userPhotoId) {
		this.userPhotoId = userPhotoId;
	}
}
