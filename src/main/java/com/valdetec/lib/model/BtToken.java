/*
 * Records one client token string with its own record id, the service request and user it belongs
 * to, and its creation date. BtPmtTrans points at such a record through its btTokenId field. Plain
 * accessors only, with no checks.
 */
package com.valdetec.lib.model;

import java.util.Date;

public class BtToken 
{
	private long btTokenId;
	private long svcReqId;
	private long userId;
	private String clientToken;
	private Date crtDt;
	
	public long getBtTokenId() 
	{
		return btTokenId;
	}
	
	public String getClientToken() 
	{
		return clientToken;
	}
	
	public Date getCrtDt() 
	{
		return crtDt;
	}
	
	public long getSvcReqId() 
	{
		return svcReqId;
	}
	
	public long getUserId() 
	{
		return userId;
	}
	
	public void setBtTokenId(long btTokenId) 
	{
		this.btTokenId = btTokenId;
	}
	
	public void setClientToken(String clientToken) 
	{
		this.clientToken = clientToken;
	}
	
	public void setCrtDt(Date crtDt) 
	{
		this.crtDt = crtDt;
	}
	
	public void setSvcReqId(long svcReqId) 
	{
		this.svcReqId = svcReqId;
	}
	
	public void setUserId(long userId) 
	{
		this.userId = userId;
	}
}
