/*
 * Represents one message, with the user and service request ids, text, read flag, names and dates.
 * Its identity rests on instMsgId alone. compareTo, equals and hashCode all read only that id, so
 * two messages with the same instMsgId but different text count as equal and sort together. The
 * three view subclasses inherit this, so their extra fields never affect equality or order.
 */
package com.valdetec.lib.model;

import java.util.Date;

public class InstMsg implements Comparable<InstMsg>
{
	private long instMsgId;
	private long reqUserId; 
	private long svcReqId; 
	private long svcUserId; 
	private int rsrcType; 
	private String refId;
	private int msgType; 
	private String msg;
	private String reqName;
	private int hasRead;
	private String svcName;
	private Date reqDt;  
	private Date crtDt;
		
	/**
	 * Orders by instMsgId ascending, and a null argument returns 1 instead of throwing. For
	 * example, ids 5 against 9 give -1, 9 against 5 give 1, and equal ids give 0, which matches
	 * equals.
	 */
	@Override
	public int compareTo(InstMsg another) 
	{
		int cmp=0;
		if(this==another)
		{
			cmp = 0;
		}
		else if(another==null)
		{
			cmp = 1;
		}
		else if(this.instMsgId < another.getInstMsgId())
		{
			cmp = -1;
		}
		else if(this.instMsgId > another.getInstMsgId())
		{
			cmp = 1;
		}			
		return cmp;
	}

	/**
	 * eq starts as true, and only the mismatch branches set it to false. Any subclass instance
	 * passes the instanceof test, so an InstMsgVw and an InstMsgSvcVw with the same id are equal.
	 */
	@Override
	public boolean equals(Object o) 
	{
		boolean eq=true;
		if(this==o)
		{
			eq = true;
		}
		else if(o==null)
		{
			eq = false;
		}
		else if(o instanceof InstMsg)
		{
			InstMsg another = (InstMsg) o;
			if(this.instMsgId!=another.getInstMsgId())
			{
				eq = false;
			}		
		}
		else
		{
			eq = false;
		}
		return eq;
	}

	/**
	 * Folds the 64-bit id into an int by XOR of its high and low 32-bit halves. For example, id 1
	 * gives 1. It depends only on instMsgId, so equal objects always get equal hashes.
	 */
	@Override
	public int hashCode() 
	{
		return (int) (instMsgId ^ (instMsgId >>> 32));
	}
	
	public Date getCrtDt() 
	{
		return crtDt;
	}
	
	public int getHasRead() 
	{
		return hasRead;
	}
	
	public long getInstMsgId() 
	{
		return instMsgId;
	}
	
	public String getMsg() 
	{
		return msg;
	}
	
	public int getMsgType() 
	{
		return msgType;
	}
	
	public String getRefId() 
	{
		return refId;
	}
	
	public Date getReqDt() 
	{
		return reqDt;
	}
	
	public String getReqName() 
	{
		return reqName;
	}
	
	public long getReqUserId() 
	{
		return reqUserId;
	}
	
	public int getRsrcType() 
	{
		return rsrcType;
	}
	
	public String getSvcName() 
	{
		return svcName;
	}
	
	public long getSvcReqId() 
	{
		return svcReqId;
	}
	
	public long getSvcUserId() 
	{
		return svcUserId;
	}
	
	public void setCrtDt(Date crtDt) 
	{
		this.crtDt = crtDt;
	}
	
	public void setHasRead(int hasRead) 
	{
		this.hasRead = hasRead;
	}
	
	/**
	 * Changing the id changes equality, ordering and hash, so it must not change while the object
	 * sits in a hash-based collection or a sorted one.
	 */
	public void setInstMsgId(long instMsgId) 
	{
		this.instMsgId = instMsgId;
	}
	
	public void setMsg(String msg) 
	{
		this.msg = msg;
	}
	
	public void setMsgType(int msgType) 
	{
		this.msgType = msgType;
	}
	
	public void setRefId(String refId) 
	{
		this.refId = refId;
	}
	
	public void setReqDt(Date reqDt) 
	{
		this.reqDt = reqDt;
	}
	
	public void setReqName(String reqName) 
	{
		this.reqName = reqName;
	}
	
	public void setReqUserId(long reqUserId) 
	{
		this.reqUserId = reqUserId;
	}
	
	public void setRsrcType(int rsrcType) 
	{
		this.rsrcType = rsrcType;
	}
	
	public void setSvcName(String svcName) 
	{
		this.svcName = svcName;
	}
	
	public void setSvcReqId(long svcReqId) 
	{
		this.svcReqId = svcReqId;
	}
	
	public void setSvcUserId(long svcUserId) 
	{
		this.svcUserId = svcUserId;
	}
}
