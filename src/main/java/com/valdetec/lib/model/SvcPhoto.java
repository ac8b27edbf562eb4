/*
 * Adds full-size and thumbnail image byte arrays to its parent type. Both arrays are stored and
 * returned by reference, not copied.
 */
package com.valdetec.lib.model;

public class SvcPhoto extends SvcPhotoLimited
{
    private byte[]    photo;
    private byte[]    thumbPhoto;

    // Getters
    public byte[] getPhoto()
    {
        return photo;
    }

    public byte[] getThumbPhoto()
    {
        return thumbPhoto;
    }

    // Setters
    public void setPhoto(byte[] photo)
    {
        this.photo = photo;
    }

    public void setThumbPhoto(byte[] thumb)
    {
        thumbPhoto = thumb;
    }
}
