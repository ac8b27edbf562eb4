/*
 * Match record used for viewing. It carries the same extra fields as the extended match plus a
 * thumbnail byte array and a size. It extends the base match directly rather than the extended
 * one, so its copying constructor has to move every value across by hand.
 */
package com.valdetec.lib.model;

public class SvcMatchRsExtVw extends SvcMatchRs
{
    private String  svcName;
    private int     sex;
    private int     age;
    private String  loc;
    private String  svcCreds; /* Service credentials */
    /**
     * The thumbnail array is stored and returned by reference.
     */
    private byte[]  thumbPhoto;
    /**
     * thumbSize is set on its own; nothing ties it to the length of thumbPhoto.
     */
    private int     thumbSize;

    // Default constructor
    public SvcMatchRsExtVw()
    {
        
    }
    
    /**
     * Copies the five extra fields directly and the thirteen inherited ones through the parent's
     * setters. thumbPhoto and thumbSize are not on the source type, so they stay null and 0. A
     * null ext throws NullPointerException at the first getter call. A field added to either
     * source class is left at its default unless it is also copied here.
     */
    public SvcMatchRsExtVw(SvcMatchRsExt ext)
    {
        // Initialize the extended fields
        svcName = ext.getSvcName();
        sex = ext.getSex();
        age = ext.getAge();
        loc = ext.getLoc();
        svcCreds = ext.getSvcCreds();
        
        // Initialize the SVC Match RS fields
        super.setSvcMatchRsId(ext.getSvcMatchRsId());
        super.setSvcReqId(ext.getSvcReqId());
        super.setReqUserId(ext.getReqUserId());
        super.setSvcUserId(ext.getSvcUserId());
        super.setRsrcType(ext.getRsrcType());
        super.setRate(ext.getRate());
        super.setRating(ext.getRating());
        super.setRatingCnt(ext.getRatingCnt());
        super.setRsRank(ext.getRsRank());
        super.setStatus(ext.getStatus());
        super.setDistance(ext.getDistance());
        super.setCrtDt(ext.getCrtDt());
        super.setSvcDesc(ext.getSvcDesc());
    }

    // Getters
    public int getAge()
    {
        return age;
    }
    
    public String getLoc()
    {
        return loc;
    }
    
    public int getSex()
    {
        return sex;
    }
    
    public String getSvcCreds()
    {
        return svcCreds;
    }
    
    public String getSvcName()
    {
        return svcName;
    }
    
    public byte[] getThumbPhoto()
    {
        return thumbPhoto;
    }
    
    public int getThumbSize()
    {
        return thumbSize;
    }
    
    
    // Setters
    public void setAge(int a)
    {
        age = a;
    }
    
    public void setLoc(String loc)
    {
        this.loc = loc;
    }
    
    public void setSex(int sex)
    {
        this.sex = sex;
    }
    
    public void setSvcCreds(String creds)
    {
        svcCreds = creds;
    }
    
    public void setSvcName(String name)
    {
        svcName = name;
    }
    
    public void setThumbPhoto(byte[] thumb)
    {
        thumbPhoto = thumb;
    }
    
    public void setThumbSize(int size)
    {
        thumbSize = size;
    }
}
