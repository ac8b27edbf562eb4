/*
 * Record of a decline that carries the same request, user and notice ids, status and creation date
 * as the acceptance record. Unlike that record it has no id of its own, so only these values tell
 * one decline from another.
 */
package com.valdetec.lib.model;

import java.util.Date;

public class SvcDecline
{
    private long    svcReqId;   
    private long    reqUserId;
    private long    svcUserId;
    private long    reqNoticeId;
    private int     status;
    /**
     * crtDt holds the caller's Date object itself, and getCrtDt hands back that same object.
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
    
    public void     setSvcReqId(long id)
    {
        svcReqId = id;
    }
    
    public void     setSvcUserId(long id)
    {
        svcUserId = id;
    }
}
