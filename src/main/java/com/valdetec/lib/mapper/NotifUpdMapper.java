/*
 * Maps each notification-update row to a NotifUpd by column position, 0 to 6. Only column 4, the
 * creation time, is parsed, with DT_TM_FMT.
 */
package com.valdetec.lib.mapper;

import android.database.Cursor;

import com.valdetec.lib.model.NotifUpd;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.SaUtil;

import java.util.ArrayList;
import java.util.List;

/*
 * Rows of NotifUpd2.projection
 */
public class NotifUpdMapper {

	public List<NotifUpd> toList(Cursor cursor) {
		List<NotifUpd> inst = new ArrayList<NotifUpd>();
		while(cursor.moveToNext()) {
			NotifUpd t = new NotifUpd();
			t.setNotifUpdId(cursor.getLong(0));
			t.setMsgType(cursor.getInt(1));
			// Here refId is read as a long, while the message mappers read their refId column as a
			// string.
			t.setRefId(cursor.getLong(2));
			t.setMsg(cursor.getString(3));
			t.setCrtDt(SaUtil.parseDateTime(cursor.getString(4), Codes.DateFormatPattern.DT_TM_FMT));
			t.setMsgCode(cursor.getInt(5));
			t.setStatus(cursor.getInt(6));
			inst.add(t);
		}
		return inst;
	}
}
