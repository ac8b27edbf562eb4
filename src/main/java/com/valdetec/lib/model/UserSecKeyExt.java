/*
 * Carries six key values as BigInteger numbers: a user public pair, a private pair and a server
 * public pair. UserSecKey keeps its public parts as Strings, but these are numeric. Each field has
 * only a getter and setter, and no value is checked against another, so a pair can be left half
 * set.
 */
package com.valdetec.lib.model;

import java.math.BigInteger;

/**
 * Holds the user's public and private key values and the server's public key values.
 */
public class UserSecKeyExt {
	private BigInteger pubMod;
	private BigInteger pubExp;
	private BigInteger privMod;
	private BigInteger privExp;
	private BigInteger svrPubMod;
	private BigInteger svrPubExp;
	
	public BigInteger getPrivExp() {
		return privExp;
	}
	
	public BigInteger getPrivMod() {
		return privMod;
	}

	public BigInteger getPubExp() {
		return pubExp;
	}

	public BigInteger getPubMod() {
		return pubMod;
	}
	
	public BigInteger getSvrPubExp() {
		return svrPubExp;
	}

	public BigInteger getSvrPubMod() {
		return svrPubMod;
	}
	
	public void setPrivExp(BigInteger privExp) {
		this.privExp = privExp;
	}
	
	public void setPrivMod(BigInteger privMod) {
		this.privMod = privMod;
	}

	public void setPubExp(BigInteger pubExp) {
		this.pubExp = pubExp;
	}

	public void setPubMod(BigInteger pubMod) {
		this.pubMod = pubMod;
	}
	
	public void setSvrPubExp(BigInteger svrPubExp) {
		this.svrPubExp = svrPubExp;
	}

	public void setSvrPubMod(BigInteger svrPubMod) {
		this.svrPubMod = svrPubMod;
	}
}
