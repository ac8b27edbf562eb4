/*
 * Turns each row of an instant-message query on the servicer side into an InstMsgSvcVw, reading
 * columns 0 to 19 by fixed position. Columns 8 and 11 are date-time text parsed with DT_TM_FMT.
 */
package com.valdetec.lib.db;

import android.database.Cursor;

import com.valdetec.lib.model.InstMsgSvcVw;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.SaUtil;

import java.util.ArrayList;
import java.util.List;

/*
 * Rows of InstMsgSvcView.projection
 */
public class InstMsgSvcDBHelper {

	public List<InstMsgSvcVw> fromCursor(Cursor cursor) {
		List<InstMsgSvcVw> inst = new ArrayList<InstMsgSvcVw>();
		// Reads from the cursor's current position to its end and leaves the cursor open. No rows
		// gives an empty list.
		while(cursor.moveToNext()) {
			InstMsgSvcVw t = new InstMsgSvcVw();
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
			// Columns 0 to 12 match the request-side helper in order and meaning. From 13 on, the
			// layout differs: two location parts, two categories, a duration with its type, then
			// status. The two projections therefore can't be swapped.
			t.setLocP1(cursor.getString(13));
			t.setLocP2(cursor.getString(14));
			t.setCat1(cursor.getInt(15));
			t.setCat2(cursor.getInt(16));
			t.setDur(cursor.getDouble(17));
			t.setDurType(cursor.getInt(18));
			t.setStatus(cursor.getInt(19));
			inst.add(t);
		}
		return inst;
	}
}
