/*
 * Plain record of one acceptance. It links an acceptance id to a request id, the requesting and
 * serving user ids, and a notice id, plus an int status and a creation date. Every field is
 * private and reached only through paired getters and setters that do no validation.
 */
package com.valdetec.lib.model;

import java.util.Date;

public class SvcAccept
{
    private long    svcAcceptId;
    private long    svcReqId;   
    private long    reqUserId;
    private long    svcUserId;
    private long    reqNoticeId;
    private int     status;
    /**
     * The Date reference is stored and returned as is, so changing the object returned by getCrtDt
     * also changes this record's date.
     */
    private Date    crtDt;
    
    public Date     getCrtDt()
    {
        return crtDt;
    }
    
    public long     getReqNoticeId()
    {
        return reqNoticeId;
    }
    
    public long     getReqUserId()
    {
        return reqUserId;
    }
    
    public int      getStatus()
    {
        return status;
    }
    
    public long     getSvcAcceptId()
    {
        return svcAcceptId;
    }
    
    public long     getSvcReqId()
    {
        return svcReqId;
    }
    
    public long     getSvcUserId()
    {
        return svcUserId;
    }
    
    public void     setCrtDt(Date dt)
    {
        crtDt = dt;
    }
    
    public void     setReqNoticeId(long rnId)
    {
        reqNoticeId = rnId;
    }
    
    public void     setReqUserId(long id)
    {
        reqUserId = id;
    }
    
    public void     setStatus(int newStatus)
    {
        status = newStatus;
    }
    
    public void     setSvcAcceptId(long id)
    {
        svcAcceptId = id;
    }
    
    public void     setSvcReqId(long id)
    {
        svcReqId = id;
    }
    
    public void     setSvcUserId(long id)
    {
        svcUserId = id;
    }
}
