/*
 * Extends ReqNotice with a thumbnail, so one object carries every notice field plus a long
 * thumbId, the image bytes and their int size.
 */
package com.valdetec.lib.model;

public class ReqNoticeVw extends ReqNotice {
    private long thumbId;
    private byte[] reqThumbPhoto;
    /**
     * thumbSize is set on its own and is not taken from reqThumbPhoto.length.
     */
    private int thumbSize;

    public byte[] getReqThumbPhoto() {
        return reqThumbPhoto;
    }

    public long getThumbId() {
        return thumbId;
    }

    public int getThumbSize() {
        return thumbSize;
    }

    public void setReqThumbPhoto(byte[] reqThumbPhoto) {
        this.reqThumbPhoto = reqThumbPhoto;
    }

    public void setThumbId(long thumbId) {
        this.thumbId = thumbId;
    }

    public void setThumbSize(int thumbSize) {
        this.thumbSize = thumbSize;
    }
}
