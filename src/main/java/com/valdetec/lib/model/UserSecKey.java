/*
 * Holds a user's public key as two Strings, with a creation date and status, keyed by username
 * rather than a numeric id. It neither parses nor checks the key text.
 */
package com.valdetec.lib.model;

import java.util.Date;

/**
 * Represents the user's public key (modulus and exponent).
 */
public class UserSecKey {
	private String username;
	private String pubExp;
	private String pubMod;
	private Date crtDt;
	private int status;
	
	public Date getCrtDt() {
		return crtDt;
	}
	
	public String getPubExp() {
		return pubExp;
	}

	public String getPubMod() {
		return pubMod;
	}

	public int getStatus() {
		return status;
	}

	public String getUsername() {
		return username;
	}
	
	public void setCrtDt(Date crtDt) {
		this.crtDt = crtDt;
	}
	
	public void setPubExp(String pubExp) {
		this.pubExp = pubExp;
	}

	public void setPubMod(String pubMod) {
		this.pubMod = pubMod;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
}
