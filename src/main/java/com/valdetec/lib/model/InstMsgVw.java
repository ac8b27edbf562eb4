/*
 * Adds to InstMsg a location string, int svcSex and svcAge codes, two category ints and two
 * location part strings. It has no status or allResp field, unlike the other two views, and
 * overrides nothing, so identity stays the inherited instMsgId.
 */
package com.valdetec.lib.model;

public class InstMsgVw extends InstMsg 
{
	private String svcLoc;
	private int svcSex;
	private int svcAge; 
	private int cat1;
	private int cat2;
	private String locP1;
	private String locP2;
	
	public int getCat1() 
	{
		return cat1;
	}
	
	public int getCat2() 
	{
		return cat2;
	}
	
	public String getLocP1() 
	{
		return locP1;
	}
	
	public String getLocP2() 
	{
		return locP2;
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
	
	public void setCat1(int cat1) 
	{
		this.cat1 = cat1;
	}
	
	public void setCat2(int cat2) 
	{
		this.cat2 = cat2;
	}
	
	public void setLocP1(String locP1) 
	{
		this.locP1 = locP1;
	}
	
	public void setLocP2(String locP2) 
	{
		this.locP2 = locP2;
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
