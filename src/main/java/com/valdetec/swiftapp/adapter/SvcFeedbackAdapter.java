/*
 * Feeds service feedback to a list. The signed-in user's id is passed to each row's
 * FeedbackRowBinder along with the feedback item and its 1-based number.
 */
package com.valdetec.swiftapp.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.valdetec.lib.model.SvcFeedback;
import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.listitem.FeedbackRowBinder;
import com.valdetec.swiftapp.service.UserService;

import java.util.List;

/**
 * List adapter for service feedback. Each row is bound by FeedbackRowBinder with the id of the
 * signed-in user.
 */
public class SvcFeedbackAdapter extends ArrayAdapter {
	private Activity activity;
	private List<SvcFeedback> feedback;
	/**
	 * Holds the user id as an int, read only once.
	 */
	private int sessionUserId;


	public SvcFeedbackAdapter(Activity activity, List<SvcFeedback> feedback) {
		super(activity, R.layout.svc_feedback_dlg_lv, feedback);
		this.activity = activity;
		this.feedback = feedback;
		// The id is read once, when the adapter is built. If a different user signs in afterwards,
		// the rows still get the old id until a new adapter is made.
		this.sessionUserId = (int) UserService.getInstance().getUserId();
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row view is inflated only when there is none to recycle.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.svc_feedback_dlg_lv, parent, false);
		}

		// The binder gets the feedback at this position, its number (position 0 gets 1) and the
		// session user's id.
		FeedbackRowBinder binder = new FeedbackRowBinder(convertView,
				feedback.get(position),
				position + 1,
				sessionUserId);

		return convertView;
	}
}
