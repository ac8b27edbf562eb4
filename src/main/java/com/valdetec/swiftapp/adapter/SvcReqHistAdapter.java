/*
 * Adapts a list of service-request views for a ListView. The constructor copies the list into a
 * SparseArray keyed by index, and the count, item, id and position lookups all read that copy.
 * getView inflates or reuses a row and passes it to SvcReqHistRowBinder along with the callback
 * and the expanded flag.
 */
package com.valdetec.swiftapp.adapter;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.valdetec.lib.model.SvcReqVw;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.handlers.UiCallback;
import com.valdetec.swiftapp.listitem.SvcReqHistRowBinder;

import java.util.List;

public class SvcReqHistAdapter extends ArrayAdapter {
	private Activity activity;
	private UiCallback callback;
	private SparseArray<SvcReqVw> svcReqs;
	private boolean expanded;


	public SvcReqHistAdapter(Activity activity, UiCallback callback, List<SvcReqVw> svcReqs, boolean expanded) {
		super(activity, R.layout.svc_req_hist_lv, svcReqs);
		this.activity = activity;
		this.callback = callback;
		this.svcReqs = new SparseArray<SvcReqVw>();
		populate(svcReqs);
		this.expanded = expanded;
	}


	/**
	 * Keys run from 0 to size-1, so a SparseArray key lookup in the other methods also works as an
	 * index lookup.
	 */
	private void populate(List<SvcReqVw> svcReqs) {
		for (int i = 0; i < svcReqs.size(); i++) {
			this.svcReqs.put(i, svcReqs.get(i));
		}
	}


	/**
	 * Matches on request id rather than object identity, scanning in order. With no match it
	 * returns 0, which looks the same as a match on the first row.
	 */
	public int positionOf(SvcReqVw svcReq) {
		long id = svcReq.getSvcReqId();
		for (int i = 0; i < svcReqs.size(); i++) {
			if (svcReqs.get(i).getSvcReqId() == id) {
				return i;
			}
		}

		return 0;
	}


	public SvcReqVw getSvcReq(int position) {
		return svcReqs.get(position);
	}


	@Override
	public int getCount() {
		return svcReqs.size();
	}


	@Override
	public Object getItem(int position) {
		return getSvcReq(position);
	}


	@Override
	public long getItemId(int position) {
		return svcReqs.get(position).getSvcReqId();
	}


	@Override
	public int getPosition(Object svcReqVw) {
		return positionOf((SvcReqVw) svcReqVw);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.svc_req_hist_lv, parent, false);
		}

		// The row number passed is one-based, so position 0 is passed as 1.
		SvcReqHistRowBinder binder = new SvcReqHistRowBinder(activity,
				convertView,
				callback,
				svcReqs.get(position),
				position + 1,
				expanded);

		return convertView;
	}
}
