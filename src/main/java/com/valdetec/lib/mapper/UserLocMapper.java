/*
 * Maps each cursor row to a saved UserLoc: id, label, five address parts, then status and default
 * flag at columns 7 and 8. This column order differs from BillingLocMapper's, whose query starts
 * with the address lines.
 */
package com.valdetec.lib.mapper;

import android.database.Cursor;

import com.valdetec.lib.model.UserLoc;

import java.util.ArrayList;
import java.util.List;

public class UserLocMapper {

	public List<UserLoc> readUserLocList(Cursor cursor) {
		List<UserLoc> inst = new ArrayList<UserLoc>();
		while(cursor.moveToNext()) {
			UserLoc t = new UserLoc();
			t.setLocId(cursor.getLong(0));
			t.setLoc(cursor.getString(1));
			t.setAddr1(cursor.getString(2));
			t.setAddr2(cursor.getString(3));
			t.setCity(cursor.getString(4));
			t.setState(cursor.getString(5));
			t.setZip(cursor.getString(6));
			t.setStatus(cursor.getInt(7));
			t.setIsDflt(cursor.getInt(8));
			inst.add(t);
		}
		return inst;
	}
}
