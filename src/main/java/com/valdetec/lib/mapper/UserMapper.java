/*
 * Reads a user query result into User objects, one per row, using twelve positional columns that
 * run from the user id through identity, name and phone fields to status. Columns 10 and 11 hold
 * creation and modification times as text, parsed with DT_TM_FMT.
 */
package com.valdetec.lib.mapper;

import android.database.Cursor;

import com.valdetec.lib.model.User;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.SaUtil;

import java.util.ArrayList;
import java.util.List;

public class UserMapper {

	public List<User> readUserList(Cursor cursor) {
		List<User> inst = new ArrayList<User>();
		while(cursor.moveToNext()) {
			User t = new User();
			t.setUserId(cursor.getLong(0));
			t.setSubId(cursor.getString(1));
			t.setUsername(cursor.getString(2));
			t.setAccCode(cursor.getString(3));
			t.setDispName(cursor.getString(4));
			t.setFname(cursor.getString(5));
			t.setMname(cursor.getString(6));
			t.setLname(cursor.getString(7));
			t.setPhoneNbr(cursor.getString(8));
			t.setStatus(cursor.getInt(9));
			t.setCrtDt(SaUtil.parseDateTime(cursor.getString(10), Codes.DateFormatPattern.DT_TM_FMT));
			t.setModDt(SaUtil.parseDateTime(cursor.getString(11), Codes.DateFormatPattern.DT_TM_FMT));
			inst.add(t);
		}
		return inst;
	}
}
