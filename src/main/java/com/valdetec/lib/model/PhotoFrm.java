/*
 * Mutable holder that pairs a full photo with its thumbnail as byte arrays, each with its own int
 * size, plus a String frms. The setters store the given values exactly as passed.
 */
package com.valdetec.lib.model;

public class PhotoFrm {
    private byte [] photo;
    private byte [] thumbPhoto;
    /**
     * photoSize and thumbSize are set on their own, and nothing here ties them to photo.length or
     * thumbPhoto.length, so the caller keeps them in step.
     */
    private int photoSize;
    private int thumbSize;
    private String frms;

    public String getFrms() {
        return frms;
    }

    public byte [] getPhoto() {
        return photo;
    }

    public int getPhotoSize() {
        return photoSize;
    }

    public byte [] getThumbPhoto() {
        return thumbPhoto;
    }

    public int getThumbSize() {
        return thumbSize;
    }

    public void setFrms(String frms) {
        this.frms = frms;
    }

    /**
     * Keeps the caller's array reference, so later writes into that array show through getPhoto.
     */
    public void setPhoto(byte [] photo) {
        this.photo = photo;
    }

    public void setPhotoSize(int photoSize) {
        this.photoSize = photoSize;
    }

    public void setThumbPhoto(byte [] thumbPhoto) {
        this.thumbPhoto = thumbPhoto;
    }

    public void setThumbSize(int thumbSize) {
        this.thumbSize = thumbSize;
    }
}
