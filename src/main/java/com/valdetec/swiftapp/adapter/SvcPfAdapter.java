/*
 * Supplies one list row per service profile: getView reuses or inflates the svc_pf_lv layout, then
 * hands it to SvcPfRow with the profile at that position, its row number, and the callback and
 * location list that every row shares.
 */
package com.valdetec.swiftapp.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.valdetec.lib.model.SvcPf;
import com.valdetec.lib.model.UserLoc;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.handlers.UiCallback;
import com.valdetec.swiftapp.listitem.SvcPfRow;

import java.util.List;

/**
 * List adapter for service profiles. Every row gets the same location list to look up its
 * profile's location.
 */
public class SvcPfAdapter extends ArrayAdapter {
	private Activity activity;
	private UiCallback callback;
	private List<SvcPf> profiles;
	private List<UserLoc> locs;


	public SvcPfAdapter(Activity activity, UiCallback callback, List<SvcPf> profiles, List<UserLoc> locs) {
		super(activity, R.layout.svc_pf_lv, profiles);
		this.activity = activity;
		this.callback = callback;
		this.profiles = profiles;
		this.locs = locs;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The list passes back a recycled view when it has one, so the layout is inflated only
		// when none is given.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.svc_pf_lv, parent, false);
		}

		// Row numbers are 1-based: position 0 becomes row 1 and position 4 becomes row 5.
		SvcPfRow row = new SvcPfRow(activity,
				convertView,
				callback,
				profiles.get(position),
				position + 1,
				locs);

		return convertView;
	}
}
