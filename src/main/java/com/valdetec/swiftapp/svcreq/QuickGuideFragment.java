/*
 * Shows the quick guide layout with the action bar and menu hidden. Its one text button shows a
 * pressed drawable while touched, and releasing it finishes the host activity. onAttach must store
 * the activity, its action bar and that drawable before onCreateView and onCreateOptionsMenu use
 * them.
 */
package com.valdetec.swiftapp.svcreq;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.handlers.PressDrawableListener;

public class QuickGuideFragment extends Fragment {
	private ActionBar actionBar;
	private Activity activity;
	private Drawable drawable;


	public static QuickGuideFragment newInstance() {
		return new QuickGuideFragment();
	}

	@Override public void onAttach(Activity context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			activity = context;
			actionBar = activity.getActionBar();
			// Loaded at attach time because onCreateView, which runs later, passes it to the touch
			// listener.
			drawable = activity.getDrawable(R.drawable.sa_border_ll_down_btnblue1);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.sa_quick_guide_frag, container, false);
		setHasOptionsMenu(true);

		// On release this finishes the whole host activity, not just this fragment, so the guide
		// closes together with everything else that activity shows.
		TextView tv = (TextView) rootView.findViewById(R.id.saGetStartedFragLetGoTv);
		tv.setOnTouchListener(new PressDrawableListener(null, drawable,
				new PressDrawableListener.ReleaseAction() {
					@Override
					public void onRelease() {
						activity.finish();
					}
				}));
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		// setHasOptionsMenu in onCreateView is what causes this to run, so the guide shows no
		// action bar.
		actionBar.hide();
	}
}
