/*
 * Bundles one acceptance record with a list of report entries and a status object so they travel
 * together. It only holds references, so the list and objects passed to the setters are the same
 * ones the getters return later.
 */
package com.valdetec.lib.model;

import java.util.List;

public class SvcAcceptExt
{
    private SvcAccept        svcAccept;
    private List<SvcAcceptRpt> svcAcceptRpts;
    private ReqSvcStatus                reqSvcStatus;
    
    public ReqSvcStatus     getReqSvcStatus()
    {
        return reqSvcStatus;
    }
    
    public SvcAccept        getSvcAccept()
    {
        return svcAccept;
    }
    
    public List<SvcAcceptRpt>  getSvcAcceptRpts()
    {
        return svcAcceptRpts;
    }
    
    public void             setReqSvcStatus(ReqSvcStatus status)
    {
        reqSvcStatus = status;
    }

    public void             setSvcAccept(SvcAccept acc)
    {
        svcAccept = acc;
    }
    
    public void             setSvcAcceptRpts(List<SvcAcceptRpt> accRpts)
    {
        svcAcceptRpts = accRpts;
    }
}
