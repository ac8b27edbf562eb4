/*
 * Passes the byte array stored under a caller-chosen key in each message's bundle to a
 * WsResponseListener, whatever the message's what code is.
 */
package com.valdetec.swiftapp.handlers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class ByteArrayMessageHandler extends Handler 
{
	private WsResponseListener callback;
	private String dataKey;
	
	public ByteArrayMessageHandler(WsResponseListener _callback, String _dataKey)
	{
		callback = _callback;
		dataKey = _dataKey;
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		Bundle data = msg.getData();
		// If the bundle has no entry for the key, the listener gets null.
		callback.onRawData(data.getByteArray(dataKey));
	}
	
}
