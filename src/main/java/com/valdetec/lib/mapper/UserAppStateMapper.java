/*
 * Copies each cursor row into a UserAppState, reading columns 0 to 9 as longs and column 10 as the
 * system message text; the query must return them in this order.
 */
package com.valdetec.lib.mapper;

import android.database.Cursor;

import com.valdetec.lib.model.UserAppState;

import java.util.ArrayList;
import java.util.List;

public class UserAppStateMapper {

	public List<UserAppState> readUserAppStateList(Cursor cursor) {
		List<UserAppState> inst = new ArrayList<UserAppState>();
		// An empty cursor gives an empty list, never null.
		while(cursor.moveToNext()) {
			UserAppState t = new UserAppState();
			t.setSvcMatchRs(cursor.getLong(0));
			t.setReqNotice(cursor.getLong(1));
			t.setSvcReqStatus(cursor.getLong(2));
			t.setReqSvcStatus(cursor.getLong(3));
			t.setSvcAssign(cursor.getLong(4));
			t.setNotifUpd(cursor.getLong(5));
			t.setFeedback(cursor.getLong(6));
			t.setInstMsg(cursor.getLong(7));
			t.setVerifStatus(cursor.getLong(8));
			t.setAvailZone(cursor.getLong(9));
			t.setSysMsg(cursor.getString(10));
			inst.add(t);
		}
		return inst;
	}
}
