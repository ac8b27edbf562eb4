/*
 * Profile record for a user's service offering, keyed by pfId and userId and linked to a location
 * id. It holds category, certification, status and flag ints, a description, a duration with its
 * type, a time window and day string, and a rate with its type. Each accessor reads or writes one
 * field with no parsing, conversion or cross-field checks.
 */
package com.valdetec.lib.model;

import java.util.Date;

public class SvcPf
{
    /**
     * The ids are primitive longs that default to 0 when unset.
     */
    private long    pfId;
    private int     rsrcType;
    private long    userId;
    private int     cat1;
    private int     cat2;
    private int     cert;
    private Date    modDt;
    private int     status;
    private String  desc;
    private long    locId;
    /**
     * kidsOk and petsOk are ints rather than booleans, and the class places no limit on their
     * values.
     */
    private int     kidsOk;
    private int     petsOk;
    /**
     * dur is a primitive double, so an unset duration reads as 0.0, the same as an explicit zero.
     */
    private double  dur;
    /**
     * tmFrm, tmTo and dow are strings stored unparsed, so this class enforces no time or day
     * format.
     */
    private String  tmFrm;
    private String  tmTo;
    private String  dow;
    /**
     * rate is a boxed Double and can be null, unlike dur. Assigning the result of getRate to a
     * primitive double unboxes it, and that throws NullPointerException when no rate has been set.
     */
    private Double  rate;
    private int     rateType;
    private int     rngFrm;
    private int     durType;
    
    // Getters
    public int      getCat1()
    {
        return cat1;
    }
    
    public int      getCat2()
    {
        return cat2;
    }
    
    public int      getCert()
    {
        return cert;
    }
    
    public String   getDesc()
    {
        return desc;
    }
    
    public String   getDow()
    {
        return dow;
    }
    
    public double   getDur()
    {
        return dur;
    }
    
    public int      getDurType()
    {
        return durType;
    }
    
    public int      getKidsOk()
    {
        return kidsOk;
    }
    
    public long     getLocId()
    {
        return locId;
    }
    
    public Date     getModDt()
    {
        return modDt;
    }
    
    public int      getPetsOk()
    {
        return petsOk;
    }
    
    public long     getPfId()
    {
        return pfId;
    }
    
    /**
     * Returns the Double itself, which may be null.
     */
    public Double   getRate()
    {
        return rate;
    }
    
    public int      getRateType()
    {
        return rateType;
    }
    
    public int      getRngFrm()
    {
        return rngFrm;
    }
    
    public int      getRsrcType()
    {
        return rsrcType;
    }
    
    public int      getStatus()
    {
        return status;
    }
    
    public String   getTmFrm()
    {
        return tmFrm;
    }
    
    public String   getTmTo()
    {
        return tmTo;
    }
    
    public long getUserId()
    {
        return userId;
    }
    
    // Setters
    public void     setCat1(int c)
    {
        cat1 = c;
    }
    
    public void     setCat2(int c)
    {
        cat2 = c;
    }
    
    public void     setCert(int cert)
    {
        this.cert = cert;
    }
    
    public void     setDesc(String desc)
    {
        this.desc = desc;
    }
    
    public void     setDow(String dow)
    {
        this.dow = dow;
    }
    
    public void     setDur(double dur)
    {
        this.dur = dur;
    }
    
    public void     setDurType(int type)
    {
        this.durType = type;
    }
    
    public void     setKidsOk(int kidsOk)
    {
        this.kidsOk = kidsOk;
    }
    
    public void     setLocId(long id)
    {
        this.locId = id;
    }
    
    public void     setModDt(Date dt)
    {
        modDt = dt;
    }
    
    public void     setPetsOk(int petsOk)
    {
        this.petsOk = petsOk;
    }
    
    public void     setPfId(long id)
    {
        pfId = id;
    }
    
    public void     setRate(Double rate)
    {
        this.rate = rate;
    }
    
    public void    setRateType(int type)
    {
        this.rateType = type;
    }
    
    public void    setRngFrm(int frm)
    {
        rngFrm = frm;
    }
    
    public void     setRsrcType(int type)
    {
        rsrcType = type;
    }
    
    public void     setStatus(int st)
    {
        this.status = st;
    }
    
    public void     setTmFrm(String frm)
    {
        tmFrm = frm;
    }
    
    public void     setTmTo(String to)
    {
        tmTo = to;
    }
    
    public void    setUserId(long id)
    {
        userId = id;
    }
}
