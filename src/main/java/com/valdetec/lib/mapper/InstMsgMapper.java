/*
 * Builds an InstMsg for each row of a message query by reading thirteen columns by position. Their
 * order, 0 to 12, is the same as the first thirteen columns read by the two message view helpers,
 * so a change there must be made in all three.
 */
package com.valdetec.lib.mapper;

import android.database.Cursor;

import com.valdetec.lib.model.InstMsg;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.SaUtil;

import java.util.ArrayList;
import java.util.List;

/*
 * Rows of InstMsg2.projection
 */
public class InstMsgMapper {

	public List<InstMsg> fromCursor(Cursor cursor) {
		List<InstMsg> inst = new ArrayList<InstMsg>();
		// Starts from the cursor's current position and leaves the cursor open. An empty cursor
		// gives an empty list rather than null.
		while(cursor.moveToNext()) {
			InstMsg t = new InstMsg();
			t.setInstMsgId(cursor.getLong(0));
			t.setReqUserId(cursor.getLong(1));
			t.setReqName(cursor.getString(2));
			t.setSvcUserId(cursor.getLong(3));
			t.setSvcName(cursor.getString(4));
			t.setSvcReqId(cursor.getLong(5));
			t.setRsrcType(cursor.getInt(6));
			t.setRefId(cursor.getString(7));
			t.setReqDt(SaUtil.parseDateTime(cursor.getString(8), Codes.DateFormatPattern.DT_TM_FMT));
			t.setMsgType(cursor.getInt(9));
			t.setMsg(cursor.getString(10));
			t.setCrtDt(SaUtil.parseDateTime(cursor.getString(11), Codes.DateFormatPattern.DT_TM_FMT));
			t.setHasRead(cursor.getInt(12));
			inst.add(t);
		}
		return inst;
	}
}
