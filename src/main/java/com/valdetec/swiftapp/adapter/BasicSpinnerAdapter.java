/*
 * Shows a list of code/label pairs in a spinner using the spinner_item layout for both the closed
 * view and the dropdown rows.
 */
package com.valdetec.swiftapp.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valdetec.lib.model.BasicPairLongStr;
import com.valdetec.swiftapp.R;

import java.util.List;

/**
 * Spinner adapter over code/label pairs. Each item shows the label, and its item id is the code,
 * which callers read back through getSelectedItemId.
 */
public class BasicSpinnerAdapter extends ArrayAdapter {
	private Activity activity;
	private List<BasicPairLongStr> pairs;


	public BasicSpinnerAdapter(Activity activity, List<BasicPairLongStr> pairs) {
		super(activity, R.layout.spinner_item, pairs);
		this.activity = activity;
		this.pairs = pairs;
	}


	@Override
	public long getItemId(int position) {
		// The id is the pair's code, not its position. A pair with code 3 at position 0 gives item
		// id 3.
		return pairs.get(position).getValue();
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates only when there is no recycled view. Either way the view is then cast to
		// TextView to set the label, so spinner_item's root must be a TextView.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.spinner_item, parent, false);
		}

		((TextView) convertView).setText(pairs.get(position).getName());

		return convertView;
	}


	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Dropdown rows go through getView too, so the open list and the closed spinner look the
		// same.
		return getView(position, convertView, parent);
	}
}
