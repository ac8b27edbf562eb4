/*
 * Holds the same four values as BasicUserReq plus a second long reference id, refId2, using plain
 * getters and setters with no checks. It does not extend BasicUserReq, so the two types cannot be
 * passed in place of each other and values must be copied field by field.
 */
package com.valdetec.lib.model;

public class BasicUserReqR2 
{
	private long userId;
	private String username;
	private String phoneNbr;
	private long refId;
	private long refId2;
	
	public String getPhoneNbr() 
	{
		return phoneNbr;
	}
	
	public long getRefId() 
	{
		return refId;
	}
	
	public long getRefId2() 
	{
		return refId2;
	}
	
	public long getUserId() 
	{
		return userId;
	}
	
	public String getUsername() 
	{
		return username;
	}
	
	public void setPhoneNbr(String phoneNbr) 
	{
		this.phoneNbr = phoneNbr;
	}
	
	public void setRefId(long refId) 
	{
		this.refId = refId;
	}
	
	public void setRefId2(long refId2) 
	{
		this.refId2 = refId2;
	}
	
	public void setUserId(long userId) 
	{
		this.userId = userId;
	}
	
	public void setUsername(String username) 
	{
		this.username = username;
	}
}
