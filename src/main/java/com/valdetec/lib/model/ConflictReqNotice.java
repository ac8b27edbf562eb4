/*
 * Links a notice id to a service request id and a user id, all longs, settable either at
 * construction or afterwards through setters.
 */
package com.valdetec.lib.model;

public class ConflictReqNotice 
{
	private long reqNoticeId; 
	private long svcReqId; 
	private long reqUserId;
		
	/**
	 * Leaves all three ids at 0, so callers using it must fill them through the setters.
	 */
	public ConflictReqNotice(){}	
	
	public ConflictReqNotice(long reqNoticeId, long svcReqId, long reqUserId)
	{
		this.reqNoticeId = reqNoticeId;
		this.svcReqId = svcReqId;
		this.reqUserId = reqUserId;
	}
	
	public long getReqNoticeId() 
	{
		return reqNoticeId;
	}
	
	public long getReqUserId() 
	{
		return reqUserId;
	}
	
	public long getSvcReqId() 
	{
		return svcReqId;
	}
	
	public void setReqNoticeId(long reqNoticeId) 
	{
		this.reqNoticeId = reqNoticeId;
	}
	
	public void setReqUserId(long reqUserId) 
	{
		this.reqUserId = reqUserId;
	}
	
	public void setSvcReqId(long svcReqId) 
	{
		this.svcReqId = svcReqId;
	}
}
