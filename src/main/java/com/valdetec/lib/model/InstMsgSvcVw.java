/*
 * Adds to InstMsg two category ints, two location strings, an int status, a duration value with
 * its int type, and an allResp string. It overrides nothing, so two instances with the same
 * instMsgId are equal however these fields differ.
 */
package com.valdetec.lib.model;

public class InstMsgSvcVw extends InstMsg 
{
	private int cat1;
	private int cat2;
	private String locP1;
	private String locP2;
	private int status;
	/**
	 * durType and dur are stored side by side with no check between them; this class never
	 * interprets either.
	 */
	private int durType; 
	private double dur;
	private String allResp;
	
	public String getAllResp() 
	{
		return allResp;
	}
	
	public int getCat1() 
	{
		return cat1;
	}
	
	public int getCat2() 
	{
		return cat2;
	}
	
	public double getDur() 
	{
		return dur;
	}
	
	public int getDurType() 
	{
		return durType;
	}
	
	public String getLocP1() 
	{
		return locP1;
	}
	
	public String getLocP2() 
	{
		return locP2;
	}
	
	public int getStatus() 
	{
		return status;
	}
	
	public void setAllResp(String allResp) 
	{
		this.allResp = allResp;
	}
	
	public void setCat1(int cat1) 
	{
		this.cat1 = cat1;
	}
	
	public void setCat2(int cat2) 
	{
		this.cat2 = cat2;
	}
	
	public void setDur(double dur) 
	{
		this.dur = dur;
	}
	
	public void setDurType(int durType) 
	{
		this.durType = durType;
	}
	
	public void setLocP1(String locP1) 
	{
		this.locP1 = locP1;
	}
	
	public void setLocP2(String locP2) 
	{
		this.locP2 = locP2;
	}
	
	public void setStatus(int status) 
	{
		this.status = status;
	}
}
