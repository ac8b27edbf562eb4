/*
 * Reads every remaining row of a service-request cursor into SvcReqVw objects, mapping 49 columns
 * by fixed position (0 to 48), so the query feeding it must select columns in exactly this order.
 * Date columns 6, 29 and 30 are text parsed with SaUtil's date-time pattern. The cursor is read
 * from its current position forward and is not closed here.
 */
package com.valdetec.lib.mapper;

import android.database.Cursor;

import com.valdetec.lib.model.SvcReqVw;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.SaUtil;

import java.util.ArrayList;
import java.util.List;

public class SvcReqVwMapper {

	/**
	 * Because the loop uses moveToNext, rows are read from the first row only if the cursor starts
	 * before it; an empty cursor gives an empty list.
	 */
	public List<SvcReqVw> readSvcReqVwList(Cursor cursor) {
		List<SvcReqVw> inst = new ArrayList<SvcReqVw>();
		while(cursor.moveToNext()) {
			SvcReqVw t = new SvcReqVw();
			t.setSvcReqId(cursor.getLong(0));
			t.setRefId(cursor.getString(1));
			t.setDesc(cursor.getString(2));
			t.setRsrcType(cursor.getInt(3));
			t.setCat1(cursor.getInt(4));
			t.setCat2(cursor.getInt(5));
			// Column 6 is stored as text; parseDateTime converts it with DT_TM_FMT, the same
			// pattern used for the creation and modification dates at columns 29 and 30.
			t.setReqDt(SaUtil.parseDateTime(cursor.getString(6), Codes.DateFormatPattern.DT_TM_FMT));
			t.setDur(cursor.getDouble(7));
			t.setDurType(cursor.getInt(8));
			t.setLocId(cursor.getLong(9));
			t.setAddr1(cursor.getString(10));
			t.setAddr2(cursor.getString(11));
			t.setCity(cursor.getString(12));
			t.setState(cursor.getString(13));
			t.setZip(cursor.getString(14));
			t.setMinAge(cursor.getInt(15));
			t.setMaxAge(cursor.getInt(16));
			t.setSex(cursor.getInt(17));
			t.setEdLvl(cursor.getInt(18));
			t.setCert(cursor.getInt(19));
			t.setKidsOk(cursor.getInt(20));
			t.setPetsOk(cursor.getInt(21));
			t.setRptType(cursor.getInt(22));
			t.setRptDow(cursor.getString(23));
			t.setpSvcReqId(cursor.getLong(24));
			t.setCancelable(cursor.getInt(25));
			t.setStatus(cursor.getInt(26));
			t.setPmtStatus(cursor.getInt(27));
			t.setPmtRef(cursor.getString(28));
			t.setCrtDt(SaUtil.parseDateTime(cursor.getString(29), Codes.DateFormatPattern.DT_TM_FMT));
			t.setModDt(SaUtil.parseDateTime(cursor.getString(30), Codes.DateFormatPattern.DT_TM_FMT));
			t.setSvcMatchRsId(cursor.getLong(31));
			t.setSvcUserId(cursor.getLong(32));
			t.setSvcName(cursor.getString(33));
			t.setRate(cursor.getDouble(34));
			// The size at column 36 is read before the blob at column 35 so that a missing photo
			// becomes a zero-length array instead of calling getBlob, e.g. size 0 gives new
			// byte[0] while size 4096 reads the blob.
			t.setThumbSize(cursor.getInt(36));
			if(t.getThumbSize() > 0) {
				t.setThumbPhoto(cursor.getBlob(35));
			}
			else {
				t.setThumbPhoto(new byte[0]);
			}
			t.setRating(cursor.getDouble(37));
			t.setSvcAge(cursor.getInt(38));
			t.setSvcSex(cursor.getInt(39));
			t.setSvcLoc(cursor.getString(40));
			t.setDistance(cursor.getDouble(41));
			t.setSvcDesc(cursor.getString(42));
			t.setSvcDur(cursor.getDouble(43));
			t.setCfmDur(cursor.getDouble(44));
			t.setPmtAmount(cursor.getDouble(45));
			t.setSvcCnt(cursor.getInt(46));
			t.setSvcLatitude(cursor.getDouble(47));
			t.setSvcLongitude(cursor.getDouble(48));
			inst.add(t);
		}
		return inst;
	}
}
