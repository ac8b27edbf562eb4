/*
 * Mutable holder for one thumbnail image tied to a reqUserId. It holds the long thumbId, the image
 * bytes and an int size. It can be built empty and filled through setters, or filled all at once
 * through the four-argument constructor.
 */
package com.valdetec.lib.model;

public class ReqThumbPhoto {
    private long reqUserId;
    private long thumbId;
    private byte [] thumbPhoto;
    private int thumbSize;

    /**
     * Leaves the ids and size at 0 and thumbPhoto at null, for callers that fill the object
     * through its setters.
     */
    public ReqThumbPhoto() {}

    /**
     * Stores each argument as given, including the array reference, and does not check thumbSize
     * against thumbPhoto.length.
     */
    public ReqThumbPhoto(long reqUserId, long thumbId, byte [] thumbPhoto, int thumbSize) {
        this.reqUserId = reqUserId;
        this.thumbId = thumbId;
        this.thumbPhoto = thumbPhoto;
        this.thumbSize = thumbSize;
    }

    public long getReqUserId() {
        return reqUserId;
    }

    public long getThumbId() {
        return thumbId;
    }

    public byte [] getThumbPhoto() {
        return thumbPhoto;
    }

    public int getThumbSize() {
        return thumbSize;
    }

    public void setReqUserId(long reqUserId) {
        this.reqUserId = reqUserId;
    }

    public void setThumbId(long thumbId) {
        this.thumbId = thumbId;
    }

    public void setThumbPhoto(byte [] thumbPhoto) {
        this.thumbPhoto = thumbPhoto;
    }

    public void setThumbSize(int thumbSize) {
        this.thumbSize = thumbSize;
    }
}
