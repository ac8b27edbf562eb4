/*
 * Receives web service results: entity kind, HTTP status, URL and JSON body, or raw bytes.
 */
package com.valdetec.swiftapp.handlers;

import com.valdetec.lib.util.Codes.EntityKind;

public interface WsResponseListener {

	public void onServerResponse(EntityKind entityKind, int httpStatus, String wsUrl, String json);

	public void onRawData(byte[] data);
}
