package com.valdetec.lib.mapper;

import android.database.Cursor;

import com.valdetec.lib.model.DashboardCntVw;

import java.util.ArrayList;
import java.util.List;

/*
 * Rows of DashBoardCountView, queried with no projection: the view's columns in order,
 * Credential, Location, ActiveReq, CompReq, ReqNotice, ActiveSvc, CompSvc, SvcFeedback
 */
public class DashboardCntMapper {

	public List<DashboardCntVw> readDashboardCntList(Cursor cursor) {
		List<DashboardCntVw> inst = new ArrayList<DashboardCntVw>();
		while(cursor.moveToNext()) {
			inst.add(new DashboardCntVw(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2),
					cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getInt(6),
					cursor.getInt(7)));
		}
		return inst;
	}
}
