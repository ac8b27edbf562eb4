/*
 * Exposes a primary DefaultKind status and a secondary Scope status.
 */
package com.valdetec.swiftapp.handlers;

import com.valdetec.lib.util.Codes.DefaultKind;
import com.valdetec.lib.util.Codes.Scope;

public interface StatusProvider {

	public DefaultKind getPrimaryStatus();

	public Scope getSecondaryStatus();
}
