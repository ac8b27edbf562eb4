/*
 * Describes one candidate match between a request and a serving user. It holds ids for the match,
 * request, requester and server, plus a resource type code, rate, rating with its count, a rank, a
 * status, a distance, a creation date and a description. Both extended match classes inherit from
 * it. Its fields are private, so subclasses read and copy them only through these accessors.
 */
package com.valdetec.lib.model;

import java.util.Date;

public class SvcMatchRs
{
    private long    svcMatchRsId;
    private long    svcReqId;
    private long    reqUserId;  /* Requester user ID */
    private long    svcUserId;
    private int     rsrcType;
    private double  rate;
    private double  rating;
    /**
     * ratingCnt is stored separately from rating, and this class never computes or updates one
     * from the other.
     */
    private int     ratingCnt;
    /**
     * rsRank is whatever int the caller sets; no ordering is derived here.
     */
    private int     rsRank;
    private int     status;
    private double  distance;
    /**
     * The crtDt getter and setter pass the Date object itself, not a copy.
     */
    private Date    crtDt;
    private String  svcDesc;
    
    // Getters
    public Date getCrtDt()
    {
        return crtDt;
    }
    
    public double getDistance()
    {
        return distance;
    }
    
    public double getRate()
    {
        return rate;
    }
    
    public double getRating()
    {
        return rating;
    }
    
    public int getRatingCnt()
    {
        return ratingCnt;
    }
    
    public long getReqUserId()
    {
        return reqUserId;
    }
    
    public int getRsRank()
    {
        return rsRank;
    }
    
    public int getRsrcType()
    {
        return rsrcType;
    }
    
    public int getStatus()
    {
        return status;
    }
    
    public String getSvcDesc()
    {
        return svcDesc;
    }
    
    public long getSvcMatchRsId()
    {
        return svcMatchRsId;
    }
    
    public long getSvcReqId()
    {
        return svcReqId;
    }
    
    public long getSvcUserId()
    {
        return svcUserId;
    }
    
    // Setters
    public void setCrtDt(Date dt)
    {
        crtDt = dt;
    }
    
    public void setDistance(double d)
    {
        distance = d;
    }
    
    public void setRate(double d)
    {
        rate = d;
    }
    
    public void setRating(double d)
    {
        rating = d;
    }
    
    public void setRatingCnt(int cnt)
    {
        ratingCnt = cnt;
    }
    
    public void setReqUserId(long id)
    {
        reqUserId = id;
    }
    
    public void setRsRank(int rank)
    {
        rsRank = rank;
    }
    
    public void setRsrcType(int t)
    {
        rsrcType = t;
    }
    
    public void setStatus(int st)
    {
        status = st;
    }
    
    public void setSvcDesc(String desc)
    {
        svcDesc = desc;
    }
    
    public void setSvcMatchRsId(long id)
    {
        svcMatchRsId = id;
    }
    
    public void setSvcReqId(long id)
    {
        svcReqId = id;
    }
    
    public void setSvcUserId(long id)
    {
        svcUserId = id;
    }
}
