/*
 * Holds eight int counts for a dashboard view. The only constructor takes all eight at once, and
 * there is no no-argument constructor, so every instance starts from explicit values. Setters can
 * still change any count afterwards, and nothing checks that a count is non-negative.
 */
package com.valdetec.lib.model;

public class DashboardCntVw 
{
	private int credential;
	private int location;
	private int activeReq;
	private int compReq; 
	private int svcNotice;
	private int activeSvc;
	private int compSvc;
	private int svcFeedback;
	
	/**
	 * Argument order must match the parameter list exactly. All eight are ints, so passing them in
	 * the wrong order compiles without error and stores the wrong count. For example, swapping
	 * activeReq and compReq, as (c, l, 2, 7, ...) instead of (c, l, 7, 2, ...), swaps the two
	 * counts.
	 */
	public DashboardCntVw(int credential, int location, int activeReq,
			int compReq, int svcNotice, int activeSvc, int compSvc,
			int svcFeedback) 
	{
		this.credential = credential;
		this.location = location;
		this.activeReq = activeReq;
		this.compReq = compReq;
		this.svcNotice = svcNotice;
		this.activeSvc = activeSvc;
		this.compSvc = compSvc;
		this.svcFeedback = svcFeedback;
	}
	
	public int getActiveReq() 
	{
		return activeReq;
	}
	
	public int getActiveSvc() 
	{
		return activeSvc;
	}
	
	public int getCompReq() 
	{
		return compReq;
	}
	
	public int getCompSvc() 
	{
		return compSvc;
	}
	
	public int getCredential() 
	{
		return credential;
	}
	
	public int getLocation() 
	{
		return location;
	}
	
	public int getSvcFeedback() 
	{
		return svcFeedback;
	}
	
	public int getSvcNotice() 
	{
		return svcNotice;
	}
	
	public void setActiveReq(int activeReq) 
	{
		this.activeReq = activeReq;
	}
	
	public void setActiveSvc(int activeSvc) 
	{
		this.activeSvc = activeSvc;
	}
	
	public void setCompReq(int compReq) 
	{
		this.compReq = compReq;
	}
	
	public void setCompSvc(int compSvc) 
	{
		this.compSvc = compSvc;
	}
	
	public void setCredential(int credential) 
	{
		this.credential = credential;
	}
	
	public void setLocation(int location) 
	{
		this.location = location;
	}
	
	public void setSvcFeedback(int svcFeedback) 
	{
		this.svcFeedback = svcFeedback;
	}
	
	public void setSvcNotice(int svcNotice) 
	{
		this.svcNotice = svcNotice;
	}
}
