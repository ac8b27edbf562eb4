/*
 * Turns a query result of address columns into one billing UserLoc labelled with a fixed name and
 * locId -1.
 */
package com.valdetec.lib.mapper;

import android.database.Cursor;

import com.valdetec.lib.model.UserLoc;
import com.valdetec.lib.util.Codes;

/*
 * For Address entered as part of Payment
 */
public class BillingLocMapper {

	public UserLoc readBillingLoc(Cursor cursor) {
		UserLoc inst = new UserLoc();
		inst.setLocId(-1L);
		inst.setLoc("Billing Addr");
		// Each row overwrites the previous one, so the last row wins; an empty cursor yields a
		// location with only the id and label set, and the default flag and status not set.
		while(cursor.moveToNext()) {
			inst.setAddr1(cursor.getString(0));
			inst.setAddr2(cursor.getString(1));
			inst.setCity(cursor.getString(2));
			inst.setState(cursor.getString(3));
			inst.setZip(cursor.getString(4));
			inst.setIsDflt(Codes.BooleanFlag.FALSE.getCode());
			inst.setStatus(Codes.RequestStatus.ACTIVE.getCode());
		}
		return inst;
	}
}
