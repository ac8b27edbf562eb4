/*
 * Mutable bean for one credential row, tied to a user by userId, with a type, description,
 * certificate string, status, level and modification date. It has only the implicit no-arg
 * constructor, so every field stays 0 or null until its setter runs. No equals is defined, so two
 * instances compare by identity.
 */
package com.valdetec.lib.model;

import java.util.Date;

public class UserCred {
	private long credId;
	private long userId;
	private int credType;
	private String desc;
	private String cert;
	private int status;
	private int lvl;
	private Date modDt;
	
	public String getCert() {
		return cert;
	}

	public long getCredId() {
		return credId;
	}

	public int getCredType() {
		return credType;
	}

	public String getDesc() {
		return desc;
	}

	public int getLvl() {
		return lvl;
	}

	public Date getModDt() {
		return modDt;
	}

	public int getStatus() {
		return status;
	}
	
	public long getUserId() {
		return userId;
	}

	public void setCert(String cert) {
		this.cert = cert;
	}

	public void setCredId(long credId) {
		this.credId = credId;
	}

	public void setCredType(int credType) {
		this.credType = credType;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setLvl(int lvl) {
		this.lvl = lvl;
	}

	public void setModDt(Date modDt) {
		this.modDt = modDt;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}
}
