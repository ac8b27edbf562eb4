/*
 * Builds a SvcPhotoVw for each photo row by reading eight columns by position. Column 4, the
 * request date, is parsed with DT_TM_FMT.
 */
package com.valdetec.lib.mapper;

import android.database.Cursor;

import com.valdetec.lib.model.SvcPhotoVw;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.SaUtil;

import java.util.ArrayList;
import java.util.List;

/*
 * Rows of SvcPhotoView.projection
 */
public class SvcPhotoVwMapper {

	public List<SvcPhotoVw> fromCursor(Cursor cursor) {
		List<SvcPhotoVw> inst = new ArrayList<SvcPhotoVw>();
		while(cursor.moveToNext()) {
			SvcPhotoVw t = new SvcPhotoVw();
			t.setSvcReqId(cursor.getLong(0));
			t.setReqName(cursor.getString(1));
			t.setRsrcType(cursor.getInt(2));
			t.setRefId(cursor.getString(3));
			t.setReqDt(SaUtil.parseDateTime(cursor.getString(4), Codes.DateFormatPattern.DT_TM_FMT));
			t.setSvcPhotoId(cursor.getLong(5));
			// Both the thumbnail and the full photo blob are read into each object, so the whole
			// list holds every full-size image in memory at once.
			t.setThumbPhoto(cursor.getBlob(6));
			t.setPhoto(cursor.getBlob(7));
			inst.add(t);
		}
		return inst;
	}
}
