/*
 * Records one help request: a customer id with the customer's name and phone number, the issue's
 * type, reference and description as strings, creation and modification dates, and an int status.
 * All fields go through plain accessors with no checks.
 */
package com.valdetec.lib.model;

import java.util.Date;

public class HelpSupport 
{
	private long helpSupportId;
	/**
	 * custId, custName and phoneNbr are stored independently; nothing checks that the name and
	 * number belong to the id.
	 */
	private long custId;
	private String phoneNbr;
	private String custName; 
	/**
	 * issueType and issueRef are free strings, not codes, so any text, including null, is
	 * accepted.
	 */
	private String issueType;
	private String issueRef;
	private String issueDesc;
	/**
	 * Neither date is filled automatically; modDt changes only when a caller sets it.
	 */
	private Date crtDt;
	private Date modDt;
	private int status;
	
	public Date getCrtDt() 
	{
		return crtDt;
	}
	
	public long getCustId() 
	{
		return custId;
	}
	
	public String getCustName() 
	{
		return custName;
	}
	
	public long getHelpSupportId() 
	{
		return helpSupportId;
	}
	
	public String getIssueDesc() 
	{
		return issueDesc;
	}
	
	public String getIssueRef() 
	{
		return issueRef;
	}
	
	public String getIssueType() 
	{
		return issueType;
	}
	
	public Date getModDt() 
	{
		return modDt;
	}
	
	public String getPhoneNbr() 
	{
		return phoneNbr;
	}
	
	public int getStatus() 
	{
		return status;
	}
	
	public void setCrtDt(Date crtDt) 
	{
		this.crtDt = crtDt;
	}
	
	public void setCustId(long custId) 
	{
		this.custId = custId;
	}
	
	public void setCustName(String custName) 
	{
		this.custName = custName;
	}
	
	public void setHelpSupportId(long helpSupportId) 
	{
		this.helpSupportId = helpSupportId;
	}
	
	public void setIssueDesc(String issueDesc) 
	{
		this.issueDesc = issueDesc;
	}
	
	public void setIssueRef(String issueRef) 
	{
		this.issueRef = issueRef;
	}
	
	public void setIssueType(String issueType) 
	{
		this.issueType = issueType;
	}
	
	public void setModDt(Date modDt) 
	{
		this.modDt = modDt;
	}
	
	public void setPhoneNbr(String phoneNbr) 
	{
		this.phoneNbr = phoneNbr;
	}
	
	public void setStatus(int status) 
	{
		this.status = status;
	}
}
