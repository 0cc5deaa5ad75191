/*
 * Runs a four-page guide. The first three pages are GuidePage instances, each told its layout
 * through its arguments; the fourth is GuidefragmentFour.
 */
package com.norterix.net.microsearchdoctor.guide;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.norterix.net.microsearchdoctor.R;

/**
 * 引导页：前三页为图片，第四页点击进入首页
 */
public class GuideActivity extends FragmentActivity {
	private static final int[] PAGES = { R.layout.guide1, R.layout.guide2, R.layout.guide3 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_guide);
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// position equals PAGES.length (3) only on the last page, so positions 0 to 2 are
				// the only ones that index PAGES.
				if (position == PAGES.length) {
					return new GuidefragmentFour();
				}
				Fragment page = new GuidePage();
				// The layout id travels in the arguments, so a GuidePage rebuilt by the system
				// through its no-argument constructor still knows its layout.
				Bundle args = new Bundle();
				args.putInt("layout", PAGES[position]);
				page.setArguments(args);
				return page;
			}

			@Override
			public int getCount() {
				// One page more than the number of layouts, for the fourth page.
				return PAGES.length + 1;
			}
		});
	}

	public static class GuidePage extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(getArguments().getInt("layout"), container, false);
		}
	}
}
