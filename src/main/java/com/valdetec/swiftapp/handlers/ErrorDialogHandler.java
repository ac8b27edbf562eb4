/*
 * Shows the feedback list dialog for an encrypted server reply. handleMessage reads a SecMsgResp
 * as JSON from the message bundle under DlgData_Key, decrypts it with the user's private key and
 * passes the plain JSON to a new FeedbackListDialog. Runtime failures while parsing, decrypting or
 * showing are logged and dropped.
 */
package com.valdetec.swiftapp.handlers;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.valdetec.lib.model.SecMsgResp;
import com.valdetec.lib.util.CryptoHelper;
import com.valdetec.lib.util.SaUtil;
import com.valdetec.swiftapp.dialog.FeedbackListDialog;
import com.valdetec.swiftapp.service.UserService;

public class ErrorDialogHandler extends Handler {

	/**
	 * Static and shared, so each constructor call overwrites it; it is used only as a log prefix.
	 */
	private static String className;
	private static Gson gson = SaUtil.createGson();
	private static CryptoHelper cipher = CryptoHelper.getInstance();
	private static UserService appState = UserService.getInstance();
	/**
	 * Supplies the FragmentManager and is kept for the handler's whole life.
	 */
	private Activity activity;

	public ErrorDialogHandler(Activity activity) {
		super();
		className = getClass().getSimpleName();
		this.activity = activity;
	}

	public void handleMessage(Message msg) {
		try {
			Bundle bundle = msg.getData();
			SecMsgResp secMsgResp = gson.fromJson(bundle.getString("DlgData_Key"), SecMsgResp.class);
			String json = cipher.decryptResponse(appState.getPrivateKey(), secMsgResp);
			FragmentManager fm = activity.getFragmentManager();
			// The class-name tag lookup stops a second dialog from opening while one is attached;
			// in that case the decrypted JSON is discarded.
			Fragment fragment = fm.findFragmentByTag(FeedbackListDialog.class.getSimpleName());
			if (fragment == null) {
				DialogFragment dialogFragment = FeedbackListDialog.newInstance(json);
				dialogFragment.show(fm, FeedbackListDialog.class.getSimpleName());
			}

		} catch (RuntimeException ex) {
			Log.i("SwiftApp", className + ".procWsRs(String json)--->RNX<" + ex.getMessage() + ">");
		}
	}
}
