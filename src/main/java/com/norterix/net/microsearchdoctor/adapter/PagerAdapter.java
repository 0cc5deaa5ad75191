/*
 * Serves a caller-built list of fragments to a ViewPager. Each page position maps straight to a
 * list index, and the fragment manager attaches and keeps the pages.
 */
package com.norterix.net.microsearchdoctor.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * ViewPager 的页面适配器，页面为给定的 Fragment 列表
 */
public class PagerAdapter extends FragmentPagerAdapter {
	private List<Fragment> fragments;

	public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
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
}
