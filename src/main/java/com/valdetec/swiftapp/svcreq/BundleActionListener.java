/*
 * Callback contract with a primary and a secondary action, each passing a Bundle of action data to
 * the listener.
 */
package com.valdetec.swiftapp.svcreq;

import android.os.Bundle;

public interface BundleActionListener {
    void onPrimaryAction(Bundle actionData);
    void onSecondaryAction(Bundle actionData);
}
