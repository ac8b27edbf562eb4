/*
 * Lists user credentials in a ListView. The given list is copied into a SparseArray keyed 0..n-1,
 * and all count, item, id and position lookups read that copy. getView inflates or reuses a
 * user_cred_lv row and binds it with UserCredRowBinder and the one-based row number.
 */
package com.valdetec.swiftapp.adapter;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.valdetec.lib.model.UserCred;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.listitem.UserCredRowBinder;

import java.util.List;

public class UserCredAdapter extends ArrayAdapter {
	private Activity activity;
	private SparseArray<UserCred> creds;


	public UserCredAdapter(Activity activity, List<UserCred> creds) {
		super(activity, R.layout.user_cred_lv, creds);
		this.activity = activity;
		this.creds = new SparseArray<UserCred>();
		populate(creds);
	}


	private void populate(List<UserCred> creds) {
		for (int i = 0; i < creds.size(); i++) {
			this.creds.put(i, creds.get(i));
		}
	}


	/**
	 * Compares credential ids and returns the first matching index. An id that is not present
	 * yields 0, which cannot be told apart from the first row.
	 */
	public int positionOf(UserCred cred) {
		long id = cred.getCredId();
		for (int i = 0; i < creds.size(); i++) {
			if (creds.get(i).getCredId() == id) {
				return i;
			}
		}

		return 0;
	}

	public UserCred getCredAt(int position) {
		return creds.get(position);
	}


	@Override
	public int getCount() {
		return creds.size();
	}


	@Override
	public Object getItem(int position) {
		return getCredAt(position);
	}


	/**
	 * Row ids are the credential ids, so they stay tied to a credential rather than to its
	 * position.
	 */
	@Override
	public long getItemId(int position) {
		return creds.get(position).getCredId();
	}


	@Override
	public int getPosition(Object item) {
		return positionOf((UserCred) item);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.user_cred_lv, parent, false);
		}

		UserCredRowBinder binder = new UserCredRowBinder(activity,
				convertView,
				creds.get(position),
				position + 1);

		return convertView;
	}
}
