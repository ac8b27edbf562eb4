/*
 * Holds one feedback entry: requester and server ids with their names, the request id, int codes
 * for feedback type and resource type, free text, an int rating and a creation date. It can be
 * built empty and filled through the setters, or filled in one step through the eleven-argument
 * constructor.
 */
package com.valdetec.lib.model;

import java.util.Date;

public class SvcFeedback 
{
	private long	svcFeedbackId;
	private long	reqUserId;
	private String	reqName;
	private long	svcUserId;
	private String	svcName;
	private long	svcReqId;
	private int		feedbackType;
	private int		rsrcType;
	private String	feedback;
	/**
	 * rating is an int here, unlike the double rating on the match and assignment records, so a
	 * fractional value cannot be stored.
	 */
	private int		rating;
	private Date	crtDt;
	
	/**
	 * Leaves every field at its default: ids, codes and rating are 0, and strings and date are
	 * null.
	 */
	public SvcFeedback()
	{
		
	}
	
	/**
	 * Parameters follow field declaration order. Several neighbours share a type (the long ids,
	 * and the int codes and rating), so swapped arguments still compile without error. Each
	 * argument is copied into its field without checks.
	 */
	public SvcFeedback(	long svcFeedbackId,
						long reqUserId,
						String reqName,
						long svcUserId,
						String svcName,
						long svcReqId,
						int feedbackType,
						int rsrcType,
						String feedback,
						int rating, 
						Date crtDt)
	{
		this.svcFeedbackId	= svcFeedbackId;
		this.reqUserId		= reqUserId;
		this.reqName		= reqName;
		this.svcUserId		= svcUserId;
		this.svcName		= svcName;
		this.svcReqId		= svcReqId;
		this.feedbackType	= feedbackType;
		this.rsrcType		= rsrcType;
		this.feedback		= feedback;
		this.rating			= rating;
		this.crtDt			= crtDt;
	}
	
	public Date	getCrtDt()
	{
		return crtDt;
	}
	
	public String	getFeedback()
	{
		return feedback;
	}
	
	public int		getFeedbackType()
	{
		return feedbackType;
	}
	
	public int		getRating()
	{
		return rating;
	}
	
	public String	getReqName()
	{
		return reqName;
	}
	
	public long		getReqUserId()
	{
		return reqUserId;
	}
	
	public int		getRsrcType()
	{
		return rsrcType;
	}
	
	public long		getSvcFeedbackId()
	{
		return svcFeedbackId;
	}
	
	public String	getSvcName()
	{
		return svcName;
	}
	
	public long		getSvcReqId()
	{
		return svcReqId;
	}
	
	public long		getSvcUserId()
	{
		return svcUserId;
	}
	
	public void		setCrtDt(Date dt)
	{
		crtDt = dt;
	}
	
	public void		setFeedback(String fb)
	{
		feedback = fb;
	}
	
	public void		setFeedbackType(int ft)
	{
		feedbackType = ft;
	}
	
	public void		setRating(int r)
	{
		rating = r;
	}
	
	public void		setReqName(String name)
	{
		reqName = name;
	}
	
	public void		setReqUserId(long id)
	{
		reqUserId = id;
	}
	
	public void		setRsrcType(int type)
	{
		rsrcType = type;
	}
	
	public void		setSvcFeedbackId(long id)
	{
		svcFeedbackId = id;
	}
	
	public void		setSvcName(String name)
	{
		svcName = name;
	}
	
	public void		setSvcReqId(long id)
	{
		svcReqId = id;
	}
	
	public void		setSvcUserId(long id)
	{
		svcUserId = id;
	}
}
