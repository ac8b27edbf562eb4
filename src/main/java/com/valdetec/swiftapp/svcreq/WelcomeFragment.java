/*
 * Shows a fixed welcome layout with no action bar and no menu items. onAttach keeps the host
 * activity's action bar, and onCreateOptionsMenu empties the menu and hides that bar.
 */
package com.valdetec.swiftapp.svcreq;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdetec.swiftapp.R;

public class WelcomeFragment extends Fragment {
	
	private ActionBar actionBar;


	public static WelcomeFragment newInstance() {
		return new WelcomeFragment();
	}

	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			actionBar = context.getActionBar();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.sa_welcome_frag, container, false);
		// Needed so onCreateOptionsMenu runs; otherwise the action bar would not be hidden.
		setHasOptionsMenu(true);
		return rootView;
	}

	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		actionBar.hide();
	}
}
