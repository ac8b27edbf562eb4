/*
 * Holds a single user setting as an id, a type code and two text values.
 */
package com.valdetec.lib.model;

/**
 * One user setting: the meaning of value1 and value2 depends on setType.
 */
public class UserSetting {
	/**
	 * The id is set only through the full constructor and has no getter or setter.
	 */
	private long userSettingId;
	private int setType;
	private String value1;
	private String value2;

	/**
	 * After this constructor, setSetType and the value setters fill the fields, and the id stays
	 * 0.
	 */
	public UserSetting() {
	}

	public UserSetting(long userSettingId, int setType, String value1, String value2) {
		this.userSettingId = userSettingId;
		this.setType = setType;
		this.value1 = value1;
		this.value2 = value2;
	}

	public String getValue1() {
		return value1;
	}

	public String getValue2() {
		return value2;
	}

	public void setSetType(int setType) {
		this.setType = setType;
	}

	public void setValue1(String value1) {
		this.value1 = value1;
	}

	public void setValue2(String value2) {
		this.value2 = value2;
	}
}
