/*
 * Callbacks for UI events: a notification bundle, navigation to a ScreenId with a bundle, and an
 * alert bundle.
 */
package com.valdetec.swiftapp.handlers;

import android.os.Bundle;

import com.valdetec.lib.util.Codes.ScreenId;

public interface UiCallback {

	public void onNotify(Bundle bundle);

	public void onNavigate(ScreenId screenId, Bundle bundle);

	public void onAlert(Bundle bundle);
}
