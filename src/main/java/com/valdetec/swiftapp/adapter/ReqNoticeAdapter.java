package com.valdetec.swiftapp.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.valdetec.lib.model.BasicPairIntInt;
import com.valdetec.lib.model.ConflictReqNotice;
import com.valdetec.lib.model.ReqNoticeVw;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.listitem.ReqNoticeRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * List adapter for request notices. Each row is paired with the entry of decisions at the same
 * index and gets the conflicts of its service request.
 */
public class ReqNoticeAdapter extends ArrayAdapter {
	private Activity activity;
	private List<ReqNoticeVw> notices;
	private Map<Long, List<ConflictReqNotice>> conflicts;
	private List<BasicPairIntInt> decisions;


	/**
	 * conflicts is keyed by service request id and holds only requests that overlap another.
	 */
	public ReqNoticeAdapter(Activity activity, List<ReqNoticeVw> notices, Map<Long, List<ConflictReqNotice>> conflicts, List<BasicPairIntInt> decisions) {
		super(activity, R.layout.req_notice_lv, notices);
		this.activity = activity;
		this.notices = notices;
		this.conflicts = conflicts;
		this.decisions = decisions;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.req_notice_lv, parent, false);
		}

		ReqNoticeVw notice = notices.get(position);
		// A request with no overlap has no key; its row gets an empty list.
		List<ConflictReqNotice> rowConflicts = conflicts.get(notice.getSvcReqId());
		if (rowConflicts == null) {
			rowConflicts = new ArrayList<ConflictReqNotice>();
		}

		ReqNoticeRow row = new ReqNoticeRow(activity,
				convertView,
				notice,
				position + 1,
				rowConflicts,
				decisions.get(position));

		return convertView;
	}
}
