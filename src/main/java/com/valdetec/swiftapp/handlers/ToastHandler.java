/*
 * Shows a long toast whose text is the string under "Desc_Key" in each message's data bundle, the
 * same key that broadcast in ServiceMessageHandler fills.
 */
package com.valdetec.swiftapp.handlers;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class ToastHandler extends Handler { 
	private Context context; 
	
	public ToastHandler(Context context) {
		this.context = context; 
	}

	@Override 
	public void handleMessage(Message msg) {
		Bundle b = msg.getData();
		String msgText = b.getString("Desc_Key");
		Toast.makeText(context, msgText, Toast.LENGTH_LONG).show();
	}
}
