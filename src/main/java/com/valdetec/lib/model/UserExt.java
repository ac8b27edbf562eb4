/*
 * Bundles a User with its list of UserSetting entries and a separate status. The list is stored
 * and returned by reference, so any caller that changes it changes it for all holders.
 */
package com.valdetec.lib.model;

import java.util.List;

public class UserExt {
	private User user;
	private List<UserSetting> userSettings;
	private int status;
	
	public int getStatus() {
		return status;
	}

	public User getUser() {
		return user;
	}
	
	public List<UserSetting> getUserSettings() {
		return userSettings;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public void setUser(User user) {
		this.user = user;
	}
	
	public void setUserSettings(List<UserSetting> userSettings) {
		this.userSettings = userSettings;
	}
}
