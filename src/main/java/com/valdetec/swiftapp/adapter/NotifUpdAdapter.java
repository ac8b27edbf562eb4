/*
 * Feeds notification updates to a list, recycling row views and handing each update to a new
 * NotifUpdRow on every getView call.
 */
package com.valdetec.swiftapp.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.valdetec.lib.model.NotifUpd;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.listitem.NotifUpdRow;

import java.util.List;

/**
 * List adapter for notification updates. Each row is bound by NotifUpdRow.
 */
public class NotifUpdAdapter extends ArrayAdapter {
	private Activity activity;
	private List<NotifUpd> notifUpds;


	public NotifUpdAdapter(Activity activity, List<NotifUpd> notifUpds) {
		super(activity, R.layout.notif_upd_lv, notifUpds);
		this.activity = activity;
		this.notifUpds = notifUpds;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflation happens only for a missing view. Recycled rows are bound again with new data.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.notif_upd_lv, parent, false);
		}

		// The row number passed is position plus one, so the first update gets 1.
		NotifUpdRow row = new NotifUpdRow(activity,
				convertView,
				notifUpds.get(position),
				position + 1);

		return convertView;
	}
}
