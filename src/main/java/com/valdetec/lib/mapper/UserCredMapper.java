/*
 * Maps each cursor row to a UserCred using six positional columns: id, type, level, certificate
 * text, description and status; an empty cursor yields an empty list.
 */
package com.valdetec.lib.mapper;

import android.database.Cursor;

import com.valdetec.lib.model.UserCred;

import java.util.ArrayList;
import java.util.List;

public class UserCredMapper {

	public List<UserCred> readUserCredList(Cursor cursor) {
		List<UserCred> inst = new ArrayList<UserCred>();
		while(cursor.moveToNext()) {
			UserCred t = new UserCred();
			t.setCredId(cursor.getLong(0));
			t.setCredType(cursor.getInt(1));
			t.setLvl(cursor.getInt(2));
			t.setCert(cursor.getString(3));
			t.setDesc(cursor.getString(4));
			t.setStatus(cursor.getInt(5));
			inst.add(t);
		}
		return inst;
	}
}
