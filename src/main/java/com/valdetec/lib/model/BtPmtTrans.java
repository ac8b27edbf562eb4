/*
 * Bundles one payment transaction's data into a mutable bean. It holds ids tying it to a BtToken
 * record, a service request and two users, plus the client token and nonce strings, the amount,
 * status codes, dates, a rating, service details and receipt and feedback text. Every field is
 * read and written only through plain accessors, with no validation and no derived values. Any
 * agreement between fields, such as btTokenId naming the BtToken whose clientToken matches
 * btClientToken, is left to the callers. Unset numeric fields hold 0 and unset object fields hold
 * null.
 */
package com.valdetec.lib.model;

import java.util.Date;
import java.util.List;

public class BtPmtTrans 
{
	private long btPmtTransId;
	/**
	 * Numeric id of a BtToken record; this class never fills it, so it reads 0 until a caller sets
	 * it.
	 */
	private long btTokenId;
	private long svcReqId;
	private long userId;
	private long svcUserId;
	private String btClientToken;
	private String nonce;
	private double amount;
	/**
	 * Kept as a String, unlike the long reference ids in the other model types, while refIds below
	 * holds numeric ids; no conversion between the two exists here.
	 */
	private String refId;
	/**
	 * rsrcType, escrowStatus and pmtStatus are bare int codes with no constants or range checks in
	 * this class, so any int is stored as given.
	 */
	private int rsrcType;
	private int escrowStatus;
	private int pmtStatus; 
	/**
	 * Both dates are held by reference, so a caller that later mutates the Date it passed in also
	 * changes what the getter returns.
	 */
	private Date reqDt; 
	private Date crtDt;
	private int rating;
	/**
	 * setRefIds stores the given list itself and getRefIds returns that same list, so this bean
	 * and its callers share one mutable list; it stays null until set.
	 */
	private List<Long> refIds; 
	private String svcName;
	private double svcRate;	
	private double svcDur;
	/**
	 * svcRate, svcDur and dur are stored side by side; nothing here computes amount from them, so
	 * keeping them consistent is up to the caller.
	 */
	private double dur;
	private String pmtDesc;
	private String pmtLbl;
	private String feedback;
	private String receipt;
	
	public double getAmount()
	{
		return amount;
	}
	public String getBtClientToken()
	{
		return btClientToken;
	}
	public long getBtPmtTransId()
	{
		return btPmtTransId;
	}
	public long getBtTokenId() 
	{
		return btTokenId;
	}
	
	public Date getCrtDt() 
	{
		return crtDt;
	}
	
	public double getDur() 
	{
		return dur;
	}
	
	public int getEscrowStatus() 
	{
		return escrowStatus;
	}
	
	public String getFeedback() 
	{
		return feedback;
	}
	
	public String getNonce() 
	{
		return nonce;
	}
	
	public String getPmtDesc() 
	{
		return pmtDesc;
	}
	
	public String getPmtLbl() 
	{
		return pmtLbl;
	}
	
	public int getPmtStatus() 
	{
		return pmtStatus;
	}
	
	public int getRating() 
	{
		return rating;
	}
	
	public String getReceipt() 
	{
		return receipt;
	}
	
	public String getRefId() 
	{
		return refId;
	}
	
	public List<Long> getRefIds() 
	{
		return refIds;
	}
	
	public Date getReqDt() 
	{
		return reqDt;
	}
	
	public int getRsrcType() 
	{
		return rsrcType;
	}
	
	public double getSvcDur() 
	{
		return svcDur;
	}
	
	public String getSvcName() 
	{
		return svcName;
	}
	
	public double getSvcRate() 
	{
		return svcRate;
	}
	
	public long getSvcReqId() 
	{
		return svcReqId;
	}
	
	public long getSvcUserId() 
	{
		return svcUserId;
	}
	
	public long getUserId() 
	{
		return userId;
	}
	
	public void setAmount(double amount)
	{
		this.amount = amount;
	}
	
	public void setBtClientToken(String btClientToken)
	{
		this.btClientToken = btClientToken;
	}
	
	public void setBtPmtTransId(long btPmtTransId)
	{
		this.btPmtTransId = btPmtTransId;
	}
	
	public void setBtTokenId(long btTokenId) 
	{
		this.btTokenId = btTokenId;
	}
	
	public void setCrtDt(Date crtDt) 
	{
		this.crtDt = crtDt;
	}
	
	public void setDur(double dur) 
	{
		this.dur = dur;
	}
	
	public void setEscrowStatus(int escrowStatus) 
	{
		this.escrowStatus = escrowStatus;
	}
	
	public void setFeedback(String feedback) 
	{
		this.feedback = feedback;
	}
	
	public void setNonce(String nonce) 
	{
		this.nonce = nonce;
	}
	
	public void setPmtDesc(String pmtDesc) 
	{
		this.pmtDesc = pmtDesc;
	}
	
	public void setPmtLbl(String pmtLbl) 
	{
		this.pmtLbl = pmtLbl;
	}
	
	public void setPmtStatus(int pmtStatus) 
	{
		this.pmtStatus = pmtStatus;
	}
	
	public void setRating(int rating) 
	{
		this.rating = rating;
	}
	
	public void setReceipt(String receipt) 
	{
		this.receipt = receipt;
	}
	
	public void setRefId(String refId) 
	{
		this.refId = refId;
	}
	
	public void setRefIds(List<Long> refIds) 
	{
		this.refIds = refIds;
	}
	
	public void setReqDt(Date reqDt) 
	{
		this.reqDt = reqDt;
	}
	
	public void setRsrcType(int rsrcType) 
	{
		this.rsrcType = rsrcType;
	}
	
	public void setSvcDur(double svcDur) 
	{
		this.svcDur = svcDur;
	}
	
	public void setSvcName(String svcName) 
	{
		this.svcName = svcName;
	}
	
	public void setSvcRate(double svcRate) 
	{
		this.svcRate = svcRate;
	}
	
	public void setSvcReqId(long svcReqId) 
	{
		this.svcReqId = svcReqId;
	}
	
	public void setSvcUserId(long svcUserId) 
	{
		this.svcUserId = svcUserId;
	}
	
	public void setUserId(long userId) 
	{
		this.userId = userId;
	}
}
