/*
 * Maps each cursor row to a UserPhoto: id, file name, then the thumbnail and full photo as raw
 * blobs at columns 2 and 3, read without any size check.
 */
package com.valdetec.lib.mapper;

import android.database.Cursor;

import com.valdetec.lib.model.UserPhoto;

import java.util.ArrayList;
import java.util.List;

public class UserPhotoMapper {

	public List<UserPhoto> readUserPhotoList(Cursor cursor) {
		List<UserPhoto> inst = new ArrayList<UserPhoto>();
		while(cursor.moveToNext()) {
			UserPhoto t = new UserPhoto();
			t.setUserPhotoId(cursor.getLong(0));
			t.setFileName(cursor.getString(1));
			t.setThumbPhoto(cursor.getBlob(2));
			t.setPhoto(cursor.getBlob(3));
			inst.add(t);
		}
		return inst;
	}
}
