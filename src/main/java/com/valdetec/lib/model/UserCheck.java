/*
 * Holds sign-in details filled through setters. Only the username and the ID token can be read
 * back from this class.
 */
package com.valdetec.lib.model;

/**
 * The Google identity of the signing-in user with its ID token, sent to the server's user check.
 */
public class UserCheck {
	private String subId;
	private String username;
	private String displayName;
	private String firstName;
	private String middleName;
	private String lastName;
	/**
	 * Gender is kept as an integer code, not text.
	 */
	private int gender;
	private String phoneNbr;
	private String gIdToken;

	/**
	 * Apart from gIdToken, username is the only field with a getter. subId, the names, gender and
	 * phone number have none.
	 */
	public String getUsername() {
		return username;
	}

	public String getgIdToken() {
		return gIdToken;
	}

	public void setSubId(String subId) {
		this.subId = subId;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public void setPhoneNbr(String phoneNbr) {
		this.phoneNbr = phoneNbr;
	}

	public void setgIdToken(String gIdToken) {
		this.gIdToken = gIdToken;
	}
}
