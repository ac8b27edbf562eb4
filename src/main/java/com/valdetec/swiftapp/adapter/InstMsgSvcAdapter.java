/*
 * Feeds servicer-side instant messages to a list, recycling row views and handing each row's data
 * to a new InstMsgRow on every getView call.
 */
package com.valdetec.swiftapp.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.valdetec.lib.model.InstMsgSvcVw;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.listitem.InstMsgRow;

import java.util.List;

/**
 * List adapter for instant messages on the servicer side. Each row is bound by InstMsgRow.
 */
public class InstMsgSvcAdapter extends ArrayAdapter {
	private Activity activity;
	private List<InstMsgSvcVw> instMsgs;


	public InstMsgSvcAdapter(Activity activity, List<InstMsgSvcVw> instMsgs) {
		super(activity, R.layout.inst_msg_svc_lv, instMsgs);
		this.activity = activity;
		this.instMsgs = instMsgs;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates inst_msg_svc_lv only when no recycled view is offered.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.inst_msg_svc_lv, parent, false);
		}

		// The row gets the message at this position and its 1-based number, so position 4 is
		// passed as 5.
		InstMsgRow row = new InstMsgRow(activity,
				convertView,
				instMsgs.get(position),
				position + 1);

		return convertView;
	}
}
