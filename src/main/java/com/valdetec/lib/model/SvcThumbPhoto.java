/*
 * Pairs a svcUserId with thumbPhoto bytes and a thumbSize, built either empty or through the
 * three-argument constructor.
 */
package com.valdetec.lib.model;

public class SvcThumbPhoto {
	public SvcThumbPhoto(){}
	/**
	 * thumbSize is taken as given and is not checked against thumbPhoto.length. The array is kept
	 * by reference, not copied.
	 */
	public SvcThumbPhoto(long svcUserId,byte[] thumbPhoto,int thumbSize) {
		this.svcUserId=svcUserId;
		this.thumbPhoto=thumbPhoto;
		this.thumbSize=thumbSize;
	}
	private long     svcUserId;	
	private byte[] thumbPhoto;
	private int thumbSize ; 
	public long getSvcUserId() {
		return svcUserId;
	}
	public byte[] getThumbPhoto() {
		return thumbPhoto;
	}
	public int getThumbSize() {
		return thumbSize;
	}
	public void setSvcUserId(long svcUserId) {
		this.svcUserId = svcUserId;
	}
	public void setThumbPhoto(byte[] thumbPhoto) {
		this.thumbPhoto = thumbPhoto;
	}
	public void setThumbSize(int thumbSize) {
		this.thumbSize = thumbSize;
	}
	
}
