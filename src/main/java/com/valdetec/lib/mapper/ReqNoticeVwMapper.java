/*
 * Converts each request-notice row into a ReqNoticeVw by reading 27 columns, 0 to 26, by position.
 * The projection's column order must match these indexes exactly: inserting or moving a column
 * shifts every later index and silently puts values in the wrong fields.
 */
package com.valdetec.lib.mapper;

import android.database.Cursor;

import com.valdetec.lib.model.ReqNoticeVw;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.SaUtil;

import java.util.ArrayList;
import java.util.List;

/*
 * Rows of ReqNoticeView.projection
 */
public class ReqNoticeVwMapper {

	public List<ReqNoticeVw> toList(Cursor cursor) {
		List<ReqNoticeVw> inst = new ArrayList<ReqNoticeVw>();
		while(cursor.moveToNext()) {
			ReqNoticeVw t = new ReqNoticeVw();
			t.setReqNoticeId(cursor.getLong(0));
			t.setSvcReqId(cursor.getLong(1));
			t.setReqUserId(cursor.getLong(2));
			t.setSvcAssignId(cursor.getLong(3));
			t.setRsrcType(cursor.getInt(4));
			t.setCat1(cursor.getInt(5));
			t.setCat2(cursor.getInt(6));
			t.setReqName(cursor.getString(7));
			t.setRefId(cursor.getString(8));
			t.setLocId(cursor.getLong(9));
			t.setLocP1(cursor.getString(10));
			t.setLocP2(cursor.getString(11));
			// Of all the columns, only this request date and the expiry at column 18 are parsed as
			// date-time text with the shared pattern. The rest are copied as read.
			t.setReqDt(SaUtil.parseDateTime(cursor.getString(12), Codes.DateFormatPattern.DT_TM_FMT));
			t.setRate(cursor.getDouble(13));
			t.setRateType(cursor.getInt(14));
			t.setDur(cursor.getDouble(15));
			t.setDurType(cursor.getInt(16));
			t.setDesc(cursor.getString(17));
			t.setExpDt(SaUtil.parseDateTime(cursor.getString(18), Codes.DateFormatPattern.DT_TM_FMT));
			t.setStatus(cursor.getInt(19));
			t.setReqPhotoId(cursor.getLong(20));
			t.setRptType(cursor.getInt(21));
			t.setRptDow(cursor.getString(22));
			t.setDistance(cursor.getDouble(23));
			t.setThumbId(cursor.getLong(24));
			// The thumbnail comes in as raw bytes from column 25. Its size is a separate integer
			// from column 26, not taken from the array's length.
			t.setReqThumbPhoto(cursor.getBlob(25));
			t.setThumbSize(cursor.getInt(26));
			inst.add(t);
		}
		return inst;
	}
}
