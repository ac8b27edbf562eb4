/*
 * Turns each row of an instant-message request query into an InstMsgReqVw, reading columns 0 to 18
 * by fixed position. The two date-time text columns, 8 and 11, are parsed with SaUtil and the
 * shared DT_TM_FMT pattern.
 */
package com.valdetec.lib.db;

import android.database.Cursor;

import com.valdetec.lib.model.InstMsgReqVw;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.SaUtil;

import java.util.ArrayList;
import java.util.List;

/*
 * Rows of InstMsgReqView.projection
 */
public class InstMsgReqDBHelper {

	public List<InstMsgReqVw> fromCursor(Cursor cursor) {
		List<InstMsgReqVw> inst = new ArrayList<InstMsgReqVw>();
		// moveToNext moves on from wherever the cursor already is, so a fresh cursor yields every
		// row and an empty one yields an empty list, never null. The cursor is not closed here, so
		// the caller still owns it.
		while(cursor.moveToNext()) {
			InstMsgReqVw t = new InstMsgReqVw();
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
			t.setCat1(cursor.getInt(13));
			t.setCat2(cursor.getInt(14));
			t.setSvcAge(cursor.getInt(15));
			t.setSvcSex(cursor.getInt(16));
			t.setSvcLoc(cursor.getString(17));
			t.setStatus(cursor.getInt(18));
			inst.add(t);
		}
		return inst;
	}
}
