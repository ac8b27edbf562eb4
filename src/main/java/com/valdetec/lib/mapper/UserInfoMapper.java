/*
 * Builds a UserInfo per cursor row from 22 positional columns covering profile, address, payment
 * and status fields. Birth date and the creation and modification dates arrive as text and are
 * parsed with the shared date-time pattern, so the query must keep this exact column order.
 */
package com.valdetec.lib.mapper;

import android.database.Cursor;

import com.valdetec.lib.model.UserInfo;
import com.valdetec.lib.util.Codes;
import com.valdetec.lib.util.SaUtil;

import java.util.ArrayList;
import java.util.List;

public class UserInfoMapper {

	public List<UserInfo> readUserInfoList(Cursor cursor) {
		List<UserInfo> inst = new ArrayList<UserInfo>();
		while(cursor.moveToNext()) {
			UserInfo t = new UserInfo();
			t.setUserId(cursor.getLong(0));
			// Date of birth is parsed with the same DT_TM_FMT pattern as the timestamps at columns
			// 19 and 20.
			t.setDob(SaUtil.parseDateTime(cursor.getString(1), Codes.DateFormatPattern.DT_TM_FMT));
			t.setSex(cursor.getInt(2));
			t.setAddr1(cursor.getString(3));
			t.setAddr2(cursor.getString(4));
			t.setCity(cursor.getString(5));
			t.setState(cursor.getString(6));
			t.setZip(cursor.getString(7));
			t.setBtNonce(cursor.getString(8));
			t.setCustId(cursor.getString(9));
			t.setPmtLbl(cursor.getString(10));
			t.setPmtDesc(cursor.getString(11));
			t.setPmtStatus(cursor.getInt(12));
			t.setPmtMsg(cursor.getString(13));
			t.setRcvEAddr(cursor.getString(14));
			t.setMerchId(cursor.getString(15));
			t.setAcceptTerms(cursor.getInt(16));
			t.setStatus(cursor.getInt(17));
			t.setStatusMsg(cursor.getString(18));
			t.setCrtDt(SaUtil.parseDateTime(cursor.getString(19), Codes.DateFormatPattern.DT_TM_FMT));
			t.setModDt(SaUtil.parseDateTime(cursor.getString(20), Codes.DateFormatPattern.DT_TM_FMT));
			// The default location id sits last at column 21, so columns added to the query after
			// it leave every earlier index valid.
			t.setDfltLocId(cursor.getLong(21));
			inst.add(t);
		}
		return inst;
	}
}
