/*
 * Feeds instant-message requests to a list. Each visible row's view is inflated once and then
 * recycled, and its data is handed to a fresh InstMsgReqViewHolder on every getView call.
 */
package com.valdetec.swiftapp.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.valdetec.lib.model.InstMsgReqVw;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.listitem.InstMsgReqViewHolder;

import java.util.List;

/**
 * List adapter for instant-message requests. Each row is bound by InstMsgReqViewHolder.
 */
public class InstMsgReqAdapter extends ArrayAdapter {
	private Activity activity;
	private List<InstMsgReqVw> instMsgReqs;


	public InstMsgReqAdapter(Activity activity, List<InstMsgReqVw> instMsgReqs) {
		super(activity, R.layout.inst_msg_req_lv, instMsgReqs);
		this.activity = activity;
		this.instMsgReqs = instMsgReqs;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated only when the list has none to recycle.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.inst_msg_req_lv, parent, false);
		}

		// The holder gets the row's 1-based number: position 0 gets 1.
		InstMsgReqViewHolder holder = new InstMsgReqViewHolder(activity,
				convertView,
				instMsgReqs.get(position),
				position + 1);

		return convertView;
	}
}
