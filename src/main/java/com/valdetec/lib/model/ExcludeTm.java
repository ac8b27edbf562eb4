/*
 * Describes one excluded time span: a begin and end Date, an int status, a reason text, an int
 * zone id and a modification date. It can be built empty or with all seven values at once, and
 * every field stays writable through setters.
 */
package com.valdetec.lib.model;

import java.util.Date;

public class ExcludeTm 
{
	/**
	 * excludeTmId and zoneId are ints, not longs like the ids in the other model types.
	 */
	private int excludeTmId;
	/**
	 * Nothing ties begTm to endTm, so a span whose end is before its begin is stored as given.
	 */
	private Date begTm; 
	private Date endTm;
	private int status; 
	private String reason;
	private int zoneId;
	private Date modDt;
	
	/**
	 * Leaves both ids and status at 0 and every Date and the reason null until set.
	 */
	public ExcludeTm() { }
	
	public ExcludeTm(int excludeTmId, Date begTm, Date endTm, int status,
			String reason, int zoneId, Date modDt) 
	{
		this.excludeTmId = excludeTmId;
		this.begTm = begTm;
		this.endTm = endTm;
		this.status = status;
		this.reason = reason;
		this.zoneId = zoneId;
		this.modDt = modDt;
	}
	
	public Date getBegTm() 
	{
		return begTm;
	}
	
	public Date getEndTm() 
	{
		return endTm;
	}
	
	public int getExcludeTmId() 
	{
		return excludeTmId;
	}
	
	public Date getModDt() 
	{
		return modDt;
	}
	
	public String getReason() 
	{
		return reason;
	}
	
	public int getStatus() 
	{
		return status;
	}
	
	public int getZoneId() 
	{
		return zoneId;
	}
	
	public void setBegTm(Date begTm) 
	{
		this.begTm = begTm;
	}
	
	public void setEndTm(Date endTm) 
	{
		this.endTm = endTm;
	}
	
	public void setExcludeTmId(int excludeTmId) 
	{
		this.excludeTmId = excludeTmId;
	}
	
	public void setModDt(Date modDt) 
	{
		this.modDt = modDt;
	}
	
	public void setReason(String reason) 
	{
		this.reason = reason;
	}
	
	public void setStatus(int status) 
	{
		this.status = status;
	}
	
	public void setZoneId(int zoneId) 
	{
		this.zoneId = zoneId;
	}
}
