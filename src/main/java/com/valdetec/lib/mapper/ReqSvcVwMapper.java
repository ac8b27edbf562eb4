/*
 * Builds a ReqSvcVw for each row of the request/service view by reading 35 columns, 0 to 34, by
 * position. Three columns are date-time text parsed with DT_TM_FMT: the request date at 12 and the
 * creation and modification times at 26 and 27. Column 28 is the thumbnail blob. Adding a column
 * anywhere but the end shifts every index after it.
 */
package com.valdetec.lib.mapper;

import android.database.Cursor;

import com.valdetec.lib.model.ReqSvcVw;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.SaUtil;

import java.util.ArrayList;
import java.util.List;

/*
 * Rows of ReqSvcView.projection
 */
public class ReqSvcVwMapper {

	public List<ReqSvcVw> map(Cursor cursor) {
		List<ReqSvcVw> inst = new ArrayList<ReqSvcVw>();
		// Reads every remaining row from the cursor's current position and leaves the cursor open.
		// No rows gives an empty list.
		while(cursor.moveToNext()) {
			ReqSvcVw t = new ReqSvcVw();
			// The first three columns are the acceptance, the notice and the request ids, followed
			// by the requesting user's id and name.
			t.setSvcAcceptId(cursor.getLong(0));
			t.setSvcReqNoticeId(cursor.getLong(1));
			t.setSvcReqId(cursor.getLong(2));
			t.setReqUserId(cursor.getLong(3));
			t.setReqUser(cursor.getString(4));
			t.setRefId(cursor.getString(5));
			t.setRsrcType(cursor.getInt(6));
			t.setCat1(cursor.getInt(7));
			t.setCat2(cursor.getInt(8));
			t.setLocId(cursor.getLong(9));
			t.setLocP1(cursor.getString(10));
			t.setLocP2(cursor.getString(11));
			t.setReqDt(SaUtil.parseDateTime(cursor.getString(12), Codes.DateFormatPattern.DT_TM_FMT));
			t.setRate(cursor.getDouble(13));
			t.setRateType(cursor.getInt(14));
			t.setDur(cursor.getDouble(15));
			t.setDurType(cursor.getInt(16));
			t.setDesc(cursor.getString(17));
			t.setRptType(cursor.getInt(18));
			t.setRptDow(cursor.getString(19));
			t.setDistance(cursor.getDouble(20));
			t.setStatus(cursor.getInt(21));
			t.setHasFeedback(cursor.getInt(22));
			t.setPmtStatus(cursor.getInt(23));
			t.setPmtEst(cursor.getDouble(24));
			t.setPmtRef(cursor.getString(25));
			t.setCrtDt(SaUtil.parseDateTime(cursor.getString(26), Codes.DateFormatPattern.DT_TM_FMT));
			t.setModDt(SaUtil.parseDateTime(cursor.getString(27), Codes.DateFormatPattern.DT_TM_FMT));
			// Every row's thumbnail bytes stay in memory with the list, alongside a separate size
			// column at 29.
			t.setThumbPhoto(cursor.getBlob(28));
			t.setThumbSize(cursor.getInt(29));
			t.setSvcPhotoCnt(cursor.getInt(30));
			t.setRating(cursor.getInt(31));
			t.setFeedback(cursor.getString(32));
			t.setSvcDur(cursor.getDouble(33));
			// Column 34 is the last one read. A projection with fewer columns fails here or
			// earlier.
			t.setRenderable(cursor.getInt(34));
			inst.add(t);
		}
		return inst;
	}
}
