/*
 * Shows a swipeable welcome screen. onCreate inflates the layout, colors the tab strip's
 * indicator, and gives a TabPagerAdapter three freshly built fragments, so the ViewPager pages
 * through them in list order.
 */
package com.valdetec.swiftapp.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;

import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.adapter.TabPagerAdapter;
import com.valdetec.swiftapp.svcreq.GetStartedFragment;
import com.valdetec.swiftapp.svcreq.QuickGuideFragment;
import com.valdetec.swiftapp.svcreq.WelcomeFragment;

import java.util.ArrayList;
import java.util.List;

public class SaWelcomeAct extends FragmentActivity {
	/**
	 * Builds a new list of new fragment instances on each call. The insertion order here is the
	 * order the pager receives them, with the welcome page first and the quick guide last.
	 */
	private List<Fragment> buildFragments() {
		List<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(WelcomeFragment.newInstance());
		fragments.add(GetStartedFragment.newInstance());
		fragments.add(QuickGuideFragment.newInstance());

		return fragments;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sa_welcome_act);

		//Set the indicator color
		final PagerTabStrip pts = (PagerTabStrip) findViewById(R.id.saWelcomeActPts);
		pts.setTabIndicatorColor(0xFF148CE4);

		//Set up the pager
		TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), buildFragments());
		ViewPager vp = (ViewPager) findViewById(R.id.saWelcomeActVp);
		vp.setAdapter(pagerAdapter);
	}


	@Override
	protected void onStart() {
		super.onStart();
	}
}
