package com.valdetec.swiftapp.handlers;

import android.os.Handler;

import com.valdetec.lib.util.Codes.RequestStatus;
import com.valdetec.lib.util.Codes.SyncOperation;

/**
 * Callback with the NotifListener arguments plus a Handler passed first.
 */
public interface NotifListenerWithHandler {

	public void onNotifUpdateWithHandler(Handler handler, SyncOperation syncOperation, String contactId,
			String message, RequestStatus status, String desc);
}
