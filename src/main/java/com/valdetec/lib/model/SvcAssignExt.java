/*
 * Joins a request, its request status and one assignment into a single object. The three-argument
 * constructor fills all of them at once, while the empty one leaves them null to be filled through
 * the setters.
 */
package com.valdetec.lib.model;

public class SvcAssignExt
{
    private SvcReq              svcReq;
    private SvcReqStatus        svcReqStatus;
    private SvcAssign           svcAssign;
    
    public SvcAssignExt()
    {
    }
    
    /**
     * Each argument is kept as given, with no null checks.
     */
    public SvcAssignExt(SvcReq r, SvcReqStatus st, SvcAssign a)
    {
        svcReq = r;
        svcReqStatus = st;
        svcAssign = a;
    }
    
    public SvcAssign    getSvcAssign()
    {
        return svcAssign;
    }
    
    public SvcReq       getSvcReq()
    {
        return svcReq;
    }
    
    public SvcReqStatus getSvcReqStatus()
    {
        return svcReqStatus;
    }
    
    public void         setSvcAssign(SvcAssign a)
    {
        svcAssign = a;
    }
    
    public void         setSvcReq(SvcReq r)
    {
        svcReq = r;
    }
    
    public void         setSvcReqStatus(SvcReqStatus st)
    {
        svcReqStatus = st;
    }
}
