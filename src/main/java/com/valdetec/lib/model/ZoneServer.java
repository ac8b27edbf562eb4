/*
 * Holds a network endpoint for a zone: zone id, server address and port, all as Strings, plus an
 * int status. Zone uses an int id, so linking the two needs a conversion. No equals is defined,
 * and port gets no numeric range check.
 */
package com.valdetec.lib.model;

public class ZoneServer {
	private String zoneId;
	private String server; // Server address
	private String port; // Port
	private int status;
	
	public ZoneServer() {
	}

	public ZoneServer(String zoneId, String server, String port, int status) {
		super();
		this.zoneId = zoneId;
		this.server = server;
		this.port = port;
		this.status = status;
	}
	
	public String getPort() {
		return port;
	}
	
	public String getServer() {
		return server;
	}
	
	public int getStatus() {
		return status;
	}
	
	public String getZoneId() {
		return zoneId;
	}
	
	public void setPort(String port) {
		this.port = port;
	}
	
	public void setServer(String server) {
		this.server = server;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public void setZoneId(String zoneId) {
		this.zoneId = zoneId;
	}
}
