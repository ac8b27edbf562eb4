/*
 * Callback carrying a notification sync operation with contact id, message, request status and
 * description.
 */
package com.valdetec.swiftapp.handlers;

import com.valdetec.lib.util.Codes.RequestStatus;
import com.valdetec.lib.util.Codes.SyncOperation;

public interface NotifListener {

	public void onNotifUpdate(SyncOperation syncOperation, String contactId, String message, RequestStatus status,
			String desc);
}
