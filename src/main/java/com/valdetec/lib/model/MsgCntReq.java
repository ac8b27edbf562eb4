/*
 * Groups a user's id and phone number, an int code, access code and token strings, and the message
 * fields that GcmMsgType also holds: a message id, the what code, two reference ids, a
 * notification update id, a message state id, a reference id list and a creation date. Everything
 * is set and read through plain accessors with no validation. Unset longs and ints read 0 and
 * unset objects read null.
 */
package com.valdetec.lib.model;

import java.util.Date;
import java.util.List;

public class MsgCntReq 
{
	private long userId;
	private String phoneNbr;
	private int code;
	/**
	 * accessCode and token are kept exactly as given; this class neither checks nor changes them.
	 */
	private String accessCode;
	private String token;
	private long msgId;
	private int what;
	private long ref1Id;
	private long ref2Id;
	private long notifUpdId;
	private long msgStateId;
	/**
	 * setRefIds stores the caller's list itself and getRefIds hands back that same list, so
	 * changes made through either side show up in both.
	 */
	private List<Long> refIds;
	/**
	 * Held by reference, so mutating the passed Date later also changes what getCrtDt returns.
	 */
	private Date crtDt;
	
	
	public String getAccessCode() 
	{
		return accessCode;
	}
	
	public int getCode() 
	{
		return code;
	}
	
	public Date getCrtDt() 
	{
		return crtDt;
	}
	
	public long getMsgId() 
	{
		return msgId;
	}
	
	public long getMsgStateId() 
	{
		return msgStateId;
	}
	
	public long getNotifUpdId() 
	{
		return notifUpdId;
	}
	
	public String getPhoneNbr() 
	{
		return phoneNbr;
	}
	
	public long getRef1Id() 
	{
		return ref1Id;
	}
	
	public long getRef2Id() 
	{
		return ref2Id;
	}
	
	public List<Long> getRefIds() 
	{
		return refIds;
	}
	
	public String getToken() 
	{
		return token;
	}
	
	public long getUserId() 
	{
		return userId;
	}
	
	public int getWhat() 
	{
		return what;
	}
	
	public void setAccessCode(String accessCode) 
	{
		this.accessCode = accessCode;
	}
	
	public void setCode(int code) 
	{
		this.code = code;
	}
	
	public void setCrtDt(Date crtDt) 
	{
		this.crtDt = crtDt;
	}
	
	public void setMsgId(long msgId) 
	{
		this.msgId = msgId;
	}
	
	public void setMsgStateId(long msgStateId) 
	{
		this.msgStateId = msgStateId;
	}
	
	public void setNotifUpdId(long notifUpdId) 
	{
		this.notifUpdId = notifUpdId;
	}
	
	public void setPhoneNbr(String phoneNbr) 
	{
		this.phoneNbr = phoneNbr;
	}
	
	public void setRef1Id(long ref1Id) 
	{
		this.ref1Id = ref1Id;
	}
	
	public void setRef2Id(long ref2Id) 
	{
		this.ref2Id = ref2Id;
	}
	
	public void setRefIds(List<Long> refIds) 
	{
		this.refIds = refIds;
	}
	
	public void setToken(String token) 
	{
		this.token = token;
	}
	
	public void setUserId(long userId) 
	{
		this.userId = userId;
	}
	
	public void setWhat(int what) 
	{
		this.what = what;
	}
}
