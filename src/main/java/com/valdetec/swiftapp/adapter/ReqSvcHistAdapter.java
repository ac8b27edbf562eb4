/*
 * Feeds a servicer's past services to a list. The one UiCallback given at construction is passed
 * to the ReqSvcHistRow built for each row, so every row reports back to the same handler.
 */
package com.valdetec.swiftapp.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.valdetec.lib.model.ReqSvcVw;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.handlers.UiCallback;
import com.valdetec.swiftapp.listitem.ReqSvcHistRow;

import java.util.List;

/**
 * List adapter for a servicer's service history. Each row is bound by ReqSvcHistRow.
 */
public class ReqSvcHistAdapter extends ArrayAdapter {
	private Activity activity;
	private UiCallback callback;
	private List<ReqSvcVw> reqSvcs;


	public ReqSvcHistAdapter(Activity activity, UiCallback callback, List<ReqSvcVw> reqSvcs) {
		super(activity, R.layout.req_svc_hist_lv, reqSvcs);
		this.activity = activity;
		this.callback = callback;
		this.reqSvcs = reqSvcs;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row view is inflated only when none is available for reuse.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.req_svc_hist_lv, parent, false);
		}

		// The callback comes before the data and the 1-based number: the item at position 2 gets
		// number 3.
		ReqSvcHistRow row = new ReqSvcHistRow(activity,
				convertView,
				callback,
				reqSvcs.get(position),
				position + 1);

		return convertView;
	}
}
