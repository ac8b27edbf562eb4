/*
 * Flat record for one assignment. Its identifier fields tie it to a match result, a request, and
 * the requesting and serving user ids, next to an int status and a modification date. A second
 * group of fields holds descriptive values for the serving side (location and name text, age, sex
 * code, rate, rating, distance and description) in the same object as the ids. Every getter and
 * setter reads or writes one field, with no range checks and no link between fields.
 */
package com.valdetec.lib.model;

import java.util.Date;

public class SvcAssign
{
    /**
     * The ids are primitive longs that default to 0, so this class alone cannot tell an unset id
     * from a real id of 0.
     */
    private long                    svcAssignId;
    private long                    svcMatchRsId;
    private long                    svcReqId;
    private long                    reqUserId;
    private long                    svcUserId;
    private int                     status;
    /**
     * modDt is a shared Date reference, so changing the Date that getModDt returns alters this
     * object's value too.
     */
    private Date                    modDt;
    
    /**
     * The descriptive strings default to null and the numeric fields to 0 until they are set.
     */
    private String                  svcLoc;
    private String                  svcName;
    private int                     svcAge;
    /**
     * svcSex is an int code; this class attaches no meaning to its values and accepts any int.
     */
    private int                     svcSex;
    /**
     * rate, rating and distance are doubles with no rounding or bounds applied here, so
     * setRate(12.5) followed by getRate() returns exactly 12.5, and negative values are stored
     * just as readily.
     */
    private double                  rate;
    private double                  rating;
    private double                  distance;
    private String                  svcDesc;
    
    public double                   getDistance()
    {
        return distance;
    }
    
    public Date                     getModDt()
    {
        return modDt;
    }
    
    public double                   getRate()
    {
        return rate;
    }
    
    public double                   getRating()
    {
        return rating;
    }
    
    public long                     getReqUserId()
    {
        return reqUserId;
    }
    
    public int                      getStatus()
    {
        return status;
    }
    
    public int                      getSvcAge()
    {
        return svcAge;
    }
    
    public long                     getSvcAssignId()
    {
        return svcAssignId;
    }
    
    public String                   getSvcDesc()
    {
        return svcDesc;
    }
    
    public String                   getSvcLoc()
    {
        return svcLoc;
    }
    
    public long                     getSvcMatchRsId()
    {
        return svcMatchRsId;
    }
    
    public String                   getSvcName()
    {
        return svcName;
    }
    
    public long                     getSvcReqId()
    {
        return svcReqId;
    }
    
    public int                      getSvcSex()
    {
        return svcSex;
    }
    
    public long                     getSvcUserId()
    {
        return svcUserId;
    }
    
    public void                     setDistance(double d)
    {
        distance = d;
    }
    
    public void                     setModDt(Date dt)
    {
        modDt = dt;
    }
    
    public void                     setRate(double r)
    {
        rate = r;
    }
    
    public void                     setRating(double r)
    {
        rating = r;
    }
    
    public void                     setReqUserId(long id)
    {
        reqUserId = id;
    }
    
    public void                     setStatus(int st)
    {
        status = st;
    }
    
    public void                     setSvcAge(int age)
    {
        svcAge = age;
    }
    
    public void                     setSvcAssignId(long id)
    {
        svcAssignId = id;
    }
    
    public void                     setSvcDesc(String desc)
    {
        svcDesc = desc;
    }
    
    public void                     setSvcLoc(String loc)
    {
        svcLoc = loc;
    }
    
    public void                     setSvcMatchRsId(long id)
    {
        svcMatchRsId = id;
    }
    
    public void                     setSvcName(String name)
    {
        svcName = name;
    }
    
    public void                     setSvcReqId(long id)
    {
        svcReqId = id;
    }
    
    public void                     setSvcSex(int sex)
    {
        svcSex = sex;
    }
    
    public void                     setSvcUserId(long id)
    {
        svcUserId = id;
    }
}
