package com.valdetec.lib.mapper;

import android.database.Cursor;

/*
 * The single cnt column of a countProjection query
 */
public class CountMapper {

	public int readCount(Cursor cursor) {
		int cnt = 0;
		if(cursor.moveToNext()) {
			cnt = cursor.getInt(0);
		}
		return cnt;
	}
}
