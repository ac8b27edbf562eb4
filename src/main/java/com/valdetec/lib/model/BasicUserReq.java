/*
 * Carries a user id, username, phone number and one long reference id as a mutable bean; each
 * field is only set and read through its plain getter and setter, with no checks, so unset longs
 * stay 0 and strings stay null.
 */
package com.valdetec.lib.model;

public class BasicUserReq 
{
	private long userId;
	private String username;
	private String phoneNbr;
	private long refId;
	
	public String getPhoneNbr() 
	{
		return phoneNbr;
	}
	
	public long getRefId() 
	{
		return refId;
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
	
	public void setUserId(long userId) 
	{
		this.userId = userId;
	}
	
	public void setUsername(String username) 
	{
		this.username = username;
	}
}
