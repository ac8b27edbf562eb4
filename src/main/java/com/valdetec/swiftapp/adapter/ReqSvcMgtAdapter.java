/*
 * Feeds managed services to a list. The same photo listener and UiCallback are passed to a new
 * RequestRowBinder for every row, together with that row's service, its 1-based number and its
 * state.
 */
package com.valdetec.swiftapp.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.valdetec.lib.model.BasicPairIntInt;
import com.valdetec.lib.model.ReqSvcVw;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.handlers.UiCallback;
import com.valdetec.swiftapp.listitem.RequestRowBinder;
import com.valdetec.swiftapp.svcreq.SvcPhotoListener;

import java.util.List;

/**
 * List adapter for the services a servicer manages. Each row is paired with the entry of states at
 * the same index.
 */
public class ReqSvcMgtAdapter extends ArrayAdapter {
	private Activity activity;
	private SvcPhotoListener photoListener;
	private UiCallback callback;
	private List<ReqSvcVw> reqSvcs;
	/**
	 * Must hold at least as many entries as reqSvcs. getView reads states at each row position, so
	 * a shorter list throws IndexOutOfBoundsException when that row is shown.
	 */
	private List<BasicPairIntInt> states;


	public ReqSvcMgtAdapter(Activity activity, SvcPhotoListener photoListener, UiCallback callback, List<ReqSvcVw> reqSvcs, List<BasicPairIntInt> states) {
		super(activity, R.layout.req_svc_mgt_lv, reqSvcs);
		this.activity = activity;
		this.photoListener = photoListener;
		this.callback = callback;
		this.reqSvcs = reqSvcs;
		this.states = states;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates req_svc_mgt_lv only when no recycled view is passed in.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.req_svc_mgt_lv, parent, false);
		}

		// The state object for this position goes to the binder as well as being kept in the list
		// here, so both hold a reference to the same entry.
		RequestRowBinder binder = new RequestRowBinder(activity,
				photoListener,
				convertView,
				callback,
				reqSvcs.get(position),
				position + 1,
				states.get(position));

		return convertView;
	}
}
