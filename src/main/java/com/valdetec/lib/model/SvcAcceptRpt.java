/*
 * Groups a notice, an acceptance and a status object into one report entry, with no logic beyond
 * storing and returning them.
 */
package com.valdetec.lib.model;

public class SvcAcceptRpt
{
    private ReqNotice               reqNotice;
    private SvcAccept               svcAccept;
    private ReqSvcStatus            reqSvcStatus;
    
    /**
     * Leaves all three references null, so fill them through the setters before reading.
     */
    public SvcAcceptRpt()
    {
    }
    
    /**
     * Stores the three arguments directly, in field order, without null checks.
     */
    public SvcAcceptRpt(ReqNotice notice,
                               SvcAccept accept,
                               ReqSvcStatus status)
    {
        reqNotice = notice;
        svcAccept = accept;
        reqSvcStatus = status;
    }
    
    public ReqNotice                getReqNotice()
    {
        return reqNotice;
    }
    
    public ReqSvcStatus             getReqSvcStatus()
    {
        return reqSvcStatus;
    }
    
    public SvcAccept                getSvcAccept()
    {
        return svcAccept;
    }
    
    public void                     setReqNotice(ReqNotice notice)
    {
        reqNotice = notice;
    }
    
    public void                     setReqSvcStatus(ReqSvcStatus status)
    {
        reqSvcStatus = status;
    }
    
    public void                     setSvcAccept(SvcAccept accept)
    {
        svcAccept = accept;
    }
}
