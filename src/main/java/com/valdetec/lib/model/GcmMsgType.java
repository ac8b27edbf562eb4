/*
 * Carries one message record. It holds an int kind code named what, two single reference ids plus
 * a list of them, ids for a notification update, a message and a message state, an int code, a
 * creation date, a description and a token string. MsgCntReq holds the same message fields plus a
 * user id, phone number and access code. The two types are unrelated, so values must be copied
 * field by field between them.
 */
package com.valdetec.lib.model;

import java.util.Date;
import java.util.List;

public class GcmMsgType 
{
	private int what; 
	private long ref1Id; 
	private long ref2Id; 
	private long notifUpdId;
	private int code;
	private long msgId;
	private long msgStateId;
	private Date crtDt;
	private String desc;
	private String token;
	/**
	 * Stored and returned by reference with no copy, so callers share the list; it is null until
	 * setRefIds is called.
	 */
	private List<Long> refIds;	
	
	public int getCode() 
	{
		return code;
	}
	
	public Date getCrtDt() 
	{
		return crtDt;
	}
	
	public String getDesc() 
	{
		return desc;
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
	
	public int getWhat() 
	{
		return what;
	}
	
	public void setCode(int code) 
	{
		this.code = code;
	}
	
	public void setCrtDt(Date crtDt) 
	{
		this.crtDt = crtDt;
	}
	
	public void setDesc(String desc) 
	{
		this.desc = desc;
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
	
	public void setWhat(int what) 
	{
		this.what = what;
	}
}
