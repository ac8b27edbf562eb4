package com.valdetec.lib.model;

/**
 * A user photo in raw format.  This is a lightweight representation of the UserPhoto class.
 */
public class UserPhotoRaw {
	private String fileName;
	private byte[] thumbPhoto;
	private byte[] photo;
	
	public UserPhotoRaw() {
	}
	
	/**
	 * The arrays are kept as passed, not copied. There is no id, userId or status, so an instance
	 * alone cannot tell which record it came from.
	 */
	public UserPhotoRaw(String fileName, byte[] thumbPhoto, byte[] photo) {
		super();
		this.fileName = fileName;
		this.thumbPhoto = thumbPhoto;
		this.photo = photo;
	}

	public String getFileName() {
		return fileName;
	}
	
	public byte[] getPhoto() {
		return photo;
	}

	public byte[] getThumbPhoto() {
		return thumbPhoto;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public void setPhoto(byte[] photo) {
		this.photo = photo;
	}

	public void setThumbPhoto(byte[] thumbPhoto) {
		this.thumbPhoto = thumbPhoto;
	}
}
