/*
 * Feeds user locations into a list shown inside a dialog. The list is copied into an index-keyed
 * SparseArray for count, item, id and position lookups. Each row is built by UserLocDialogView,
 * which receives the callback, the hosting DialogFragment, the title and the mode given to the
 * constructor, plus the row's one-based number and the total location count.
 */
package com.valdetec.swiftapp.adapter;

import android.app.Activity;
import android.app.DialogFragment;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.valdetec.lib.model.UserLoc;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.handlers.UiCallback;
import com.valdetec.swiftapp.listitem.UserLocDialogView;

import java.util.List;

public class UserLocDlgAdapter extends ArrayAdapter {
	private Activity activity;
	private UiCallback callback;
	private DialogFragment dialog;
	private SparseArray<UserLoc> locs;
	private String title;
	private int mode;


	public UserLocDlgAdapter(Activity activity, UiCallback callback, DialogFragment dialog, List<UserLoc> locs, final String title, final int mode) {
		super(activity, R.layout.user_loc_lv_dlg_mgr, locs);
		this.activity = activity;
		this.callback = callback;
		this.dialog = dialog;
		this.title = title;
		this.mode = mode;
		this.locs = new SparseArray<UserLoc>();
		populate(locs);
	}


	private void populate(List<UserLoc> locs) {
		for (int i = 0; i < locs.size(); i++) {
			this.locs.put(i, locs.get(i));
		}
	}


	/**
	 * Matches on location id and returns the first matching index. An id that is not present gives
	 * 0, the same as the first row.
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


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.user_loc_lv_dlg_mgr, parent, false);
		}

		// Passing locs.size() alongside position + 1 gives each row both its number and the total.
		// For example, position 2 in a five-item list is row 3 of 5.
		UserLocDialogView rowView = new UserLocDialogView(activity,
				convertView,
				callback,
				dialog,
				locs.get(position),
				position + 1,
				locs.size(),
				title,
				mode);

		return convertView;
	}
}
