/*
 * Builds a Zone for each zone row from four columns by position. The zone id is read as an int,
 * and no date is parsed.
 */
package com.valdetec.lib.mapper;

import android.database.Cursor;

import com.valdetec.lib.model.Zone;

import java.util.ArrayList;
import java.util.List;

/*
 * Rows of Zone2.projection
 */
public class ZoneMapper {

	public List<Zone> readZoneList(Cursor cursor) {
		List<Zone> inst = new ArrayList<Zone>();
		while(cursor.moveToNext()) {
			Zone t = new Zone();
			t.setZoneId(cursor.getInt(0));
			t.setDesc(cursor.getString(1));
			t.setStatus(cursor.getInt(2));
			t.setAvailRsrc(cursor.getString(3));
			inst.add(t);
		}
		return inst;
	}
}
