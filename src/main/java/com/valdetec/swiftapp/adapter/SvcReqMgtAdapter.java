/*
 * Adapts service-request views for a management ListView and keeps an index-keyed SparseArray copy
 * for all count, item, id and position lookups. getView binds each row through SvcReqListItem with
 * the request, a one-based row number, the expanded flag and the pair at the same position.
 * isEnabled switches rows off based on the request's status.
 */
package com.valdetec.swiftapp.adapter;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.valdetec.lib.model.BasicPairIntInt;
import com.valdetec.lib.model.SvcReqVw;
import com.valdetec.lib.util.Codes.RequestStatus;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.handlers.UiCallback;
import com.valdetec.swiftapp.listitem.SvcReqListItem;

import java.util.List;

public class SvcReqMgtAdapter extends ArrayAdapter {
	private Activity activity;
	private UiCallback callback;
	private SparseArray<SvcReqVw> svcReqs;
	private boolean expanded;
	/**
	 * getView reads one pair per row by position, so this list needs at least as many entries as
	 * there are requests, in the same order.
	 */
	private List<BasicPairIntInt> pairs;


	public SvcReqMgtAdapter(Activity activity, UiCallback callback, List<SvcReqVw> svcReqs, boolean expanded, List<BasicPairIntInt> pairs) {
		super(activity, R.layout.svc_req_mgt_lv, svcReqs);
		this.activity = activity;
		this.callback = callback;
		this.svcReqs = new SparseArray<SvcReqVw>();
		this.expanded = expanded;
		this.pairs = pairs;
		populate(svcReqs);
	}


	private void populate(List<SvcReqVw> svcReqs) {
		for (int i = 0; i < svcReqs.size(); i++) {
			this.svcReqs.put(i, svcReqs.get(i));
		}
	}


	/**
	 * Compares request ids in index order and returns the first hit. An id that is not present
	 * yields 0, the same as the first row.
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
			convertView = activity.getLayoutInflater().inflate(R.layout.svc_req_mgt_lv, parent, false);
		}

		SvcReqListItem rowBinder = new SvcReqListItem(activity,
				convertView,
				callback,
				svcReqs.get(position),
				position + 1,
				expanded,
				pairs.get(position));

		return convertView;
	}


	@Override
	public boolean isEnabled(int position) {
		// Only the ACCEPT, RENDERED and ASSIGNED statuses disable a row. Any other value that
		// fromCode returns leaves the row enabled.
		RequestStatus status = RequestStatus.fromCode(svcReqs.get(position).getStatus());
		if (status == RequestStatus.ACCEPT || status == RequestStatus.RENDERED || status == RequestStatus.ASSIGNED) {
			return false;
		} else {
			return true;
		}
	}
}
