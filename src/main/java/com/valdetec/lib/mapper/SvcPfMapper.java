/*
 * Builds a SvcPf for each service-profile row by reading 19 columns, 0 to 18, by position. Only
 * column 18, the modification time, is parsed as a date-time.
 */
package com.valdetec.lib.mapper;

import android.database.Cursor;

import com.valdetec.lib.model.SvcPf;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.SaUtil;

import java.util.ArrayList;
import java.util.List;

/*
 * Rows of SvcPf2.projection
 */
public class SvcPfMapper {

	public List<SvcPf> readSvcPfList(Cursor cursor) {
		List<SvcPf> inst = new ArrayList<SvcPf>();
		while(cursor.moveToNext()) {
			SvcPf t = new SvcPf();
			t.setPfId(cursor.getLong(0));
			t.setRsrcType(cursor.getInt(1));
			t.setCat1(cursor.getInt(2));
			t.setCat2(cursor.getInt(3));
			t.setDow(cursor.getString(4));
			// The time-from and time-to values at columns 5 and 6 stay text, unlike modDt, and are
			// not parsed here.
			t.setTmFrm(cursor.getString(5));
			t.setTmTo(cursor.getString(6));
			t.setRate(cursor.getDouble(7));
			t.setRateType(cursor.getInt(8));
			t.setDur(cursor.getDouble(9));
			t.setDurType(cursor.getInt(10));
			t.setRngFrm(cursor.getInt(11));
			t.setLocId(cursor.getLong(12));
			// kidsOk, petsOk and cert, at columns 13 to 15, are stored as ints as read, not
			// converted to booleans.
			t.setKidsOk(cursor.getInt(13));
			t.setPetsOk(cursor.getInt(14));
			t.setCert(cursor.getInt(15));
			t.setDesc(cursor.getString(16));
			t.setStatus(cursor.getInt(17));
			t.setModDt(SaUtil.parseDateTime(cursor.getString(18), Codes.DateFormatPattern.DT_TM_FMT));
			inst.add(t);
		}
		return inst;
	}
}
