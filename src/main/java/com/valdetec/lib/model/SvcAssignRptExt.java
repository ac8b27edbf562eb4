/*
 * Pairs a single request status with a list of request-plus-assignment bundles. The list is stored
 * by reference, so later changes by whoever supplied it show through getSvcAssignExts. The no-arg
 * constructor leaves both fields null.
 */
package com.valdetec.lib.model;

import java.util.List;

public class SvcAssignRptExt
{
    private SvcReqStatus            svcReqStatus;
    private List<SvcAssignExt>      svcAssignExts;
    
    public SvcAssignRptExt()
    {
    }
    
    public SvcAssignRptExt(SvcReqStatus st, List<SvcAssignExt> exts)
    {
        svcReqStatus = st;
        svcAssignExts = exts;
    }
    
    public List<SvcAssignExt>   getSvcAssignExts()
    {
        return svcAssignExts;
    }
    
    public SvcReqStatus         getSvcReqStatus()
    {
        return svcReqStatus;
    }
    
    public void                 setSvcAssignExts(List<SvcAssignExt> list)
    {
        svcAssignExts = list;
    }
    
    public void                 setSvcReqStatus(SvcReqStatus st)
    {
        svcReqStatus = st;
    }
}
