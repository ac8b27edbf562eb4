/*
 * Lists user locations in a ListView. The constructor copies the list into a SparseArray keyed
 * 0..n-1, which every count, item, id and position lookup reads. getView inflates or reuses a
 * user_loc_lv row and binds it through UserLocRowView with the one-based row number.
 */
package com.valdetec.swiftapp.adapter;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.valdetec.lib.model.UserLoc;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.listitem.UserLocRowView;

import java.util.List;

public class UserLocAdapter extends ArrayAdapter {
	private Activity activity;
	private SparseArray<UserLoc> locs;


	public UserLocAdapter(Activity activity, List<UserLoc> locs) {
		super(activity, R.layout.user_loc_lv, locs);
		this.activity = activity;
		this.locs = new SparseArray<UserLoc>();
		populate(locs);
	}


	private void populate(List<UserLoc> locs) {
		for (int i = 0; i < locs.size(); i++) {
			this.locs.put(i, locs.get(i));
		}
	}


	/**
	 * Matches on location id in index order. An id that is not present returns 0, the same as the
	 * first row.
	 */
	public int positionOf(UserLoc loc) {
		long id = loc.getLocId();
		for (int i = 0; i < locs.size(); i++) {
			if (locs.get(i).getLocId() == id) {
				return i;
			}
		}

		return 0;
	}


	public UserLoc getLocAt(int position) {
		return locs.get(position);
	}


	@Override
	public int getCount() {
		return locs.size();
	}


	@Override
	public Object getItem(int position) {
		return getLocAt(position);
	}


	@Override
	public long getItemId(int position) {
		return locs.get(position).getLocId();
	}


	@Override
	public int getPosition(Object item) {
		return positionOf((UserLoc) item);
	}


	/**
	 * Reuses convertView when the list supplies one, so the same view may be bound to different
	 * locations over time. Only a null convertView causes inflation.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.user_loc_lv, parent, false);
		}

		UserLocRowView rowView = new UserLocRowView(activity,
				convertView,
				locs.get(position),
				position + 1);

		return convertView;
	}
}
