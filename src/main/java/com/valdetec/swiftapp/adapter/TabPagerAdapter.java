package com.valdetec.swiftapp.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager adapter for the welcome pages. Titles follow the page order SaWelcomeAct builds: welcome,
 * get started, quick guide.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {
	private static final String[] titles = {"Welcome", "Get Started", "Quick Guide"};

	private List<Fragment> fragments;


	public TabPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}


	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}


	@Override
	public int getCount() {
		return fragments.size();
	}


	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}
}
