package com.valdetec.lib.model;

/**
 * The message-count service's reply: data is the JSON of the payload that the push message names,
 * msg the JSON of a NotifUpd, or null.
 */
public class WbsMsg {
	private String data;
	private String msg;

	public String getData() {
		return data;
	}

	public String getMsg() {
		return msg;
	}
}
