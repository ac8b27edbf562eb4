/*
 * Adds to InstMsg a location string, int svcSex and svcAge codes, two category ints, an allResp
 * string and an int status. It overrides nothing, so comparison, equality and hashing still use
 * only the inherited instMsgId.
 */
package com.valdetec.lib.model;

public class InstMsgReqVw extends InstMsg 
{
	private String svcLoc;
	private int svcSex;
	private int svcAge; 
	private int cat1;
	private int cat2;
	private String allResp;
	/**
	 * This status is the subclass's own field; InstMsg declares none, so it is reachable only
	 * through this type.
	 */
	private int status;
	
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
	
	public int getStatus() 
	{
		return status;
	}
	
	public int getSvcAge() 
	{
		return svcAge;
	}
	
	public String getSvcLoc() 
	{
		return svcLoc;
	}
	
	public int getSvcSex() 
	{
		return svcSex;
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
	
	public void setStatus(int status) 
	{
		this.status = status;
	}
	
	public void setSvcAge(int svcAge) 
	{
		this.svcAge = svcAge;
	}
	
	public void setSvcLoc(String svcLoc) 
	{
		this.svcLoc = svcLoc;
	}
	
	public void setSvcSex(int svcSex) 
	{
		this.svcSex = svcSex;
	}
}
