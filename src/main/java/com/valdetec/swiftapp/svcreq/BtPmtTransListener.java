/*
 * Callback contract through which a selected BtPmtTrans is handed to its listener.
 */
package com.valdetec.swiftapp.svcreq;

import com.valdetec.lib.model.BtPmtTrans;

public interface BtPmtTransListener {
    void onBtPmtTransSelected(BtPmtTrans btPmtTrans);
}
