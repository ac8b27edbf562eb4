package com.valdetec.swiftapp.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.valdetec.lib.model.BasicPairIntInt;
import com.valdetec.lib.model.SvcMatchRsExtVw;
import com.valdetec.lib.model.SvcReq;
import com.valdetec.lib.util.Codes;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.listitem.SvcMatchRsRow;

import java.util.List;

/**
 * List adapter for the servicers matched to a request. Each row is paired with the entry of states
 * at the same index.
 */
public class SvcMatchRsAdapter extends ArrayAdapter {
	private Activity activity;
	private String reqDate;
	private List<SvcMatchRsExtVw> matches;
	private String zipPath;
	private SvcReq svcReq;
	private Codes.ActionType actionType;
	private List<BasicPairIntInt> states;
	private int selectedIndex;


	/**
	 * selectedIndex is compared with the 1-based row number, so it names the row the same way.
	 */
	public SvcMatchRsAdapter(Activity activity, String reqDate, List<SvcMatchRsExtVw> matches, String zipPath, SvcReq svcReq,
			Codes.ActionType actionType, List<BasicPairIntInt> states, int selectedIndex) {
		super(activity, R.layout.svc_match_rs_lv, matches);
		this.activity = activity;
		this.reqDate = reqDate;
		this.matches = matches;
		this.zipPath = zipPath;
		this.svcReq = svcReq;
		this.actionType = actionType;
		this.states = states;
		this.selectedIndex = selectedIndex;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.svc_match_rs_lv, parent, false);
		}

		SvcMatchRsRow row = new SvcMatchRsRow(activity,
				convertView,
				reqDate,
				matches.get(position),
				position + 1,
				zipPath,
				svcReq,
				actionType,
				states.get(position),
				selectedIndex);

		return convertView;
	}
}
