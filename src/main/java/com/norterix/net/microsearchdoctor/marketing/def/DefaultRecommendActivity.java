/*
 * Hosts three fragment pages in a swipeable ViewPager under a row of three tab headers. The order
 * of the fragment list fixes the page indexes 0, 1 and 2 that both onClick and onPageSelected use.
 * Tapping a tab moves the pager and swaps the selected state of the header backgrounds. Swiping
 * reports through onPageSelected, which applies the same selection, so one header stays marked
 * either way.
 */
package com.norterix.net.microsearchdoctor.marketing.def;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 营销之—默认推荐
 */
public class DefaultRecommendActivity extends FragmentActivity implements OnClickListener, OnPageChangeListener {
	TextView title_nohome_tv, tv_default_my_price, tv_default_doctor, tv_user_see;
	RelativeLayout rl_default_doctor, rl_default_my_price, rl_user_see;
	ImageView back_nohome_iv;
	Context context;
	private List<Fragment> fragmentList;
	RankingFragment rankingFragment;
	MyPriceFragment myPriceFragment;
	UserSeeFragment userSeeFragment;
	private PagerAdapter mAdapter;
	ViewPager recommend_vp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.norterix.net.microsearchdoctor.R.layout.activity_recommend);
		initView();
	}

	private void initView() {
		// Order here must match the tab indexes: ranking at 0, my price at 1, user see at 2.
		// Reordering without updating both switch statements puts the tabs and pages out of step.
		fragmentList = new ArrayList<Fragment>();
		rankingFragment = new RankingFragment();
		myPriceFragment = new MyPriceFragment();
		userSeeFragment = new UserSeeFragment();
		fragmentList.add(rankingFragment);
		fragmentList.add(myPriceFragment);
		fragmentList.add(userSeeFragment);
		recommend_vp = (ViewPager) this.findViewById(R.id.recommend_vp);
		// Uses the support fragment manager, so the fragments' lifecycle follows this activity.
		mAdapter = new PagerAdapter(getSupportFragmentManager(), fragmentList);
		recommend_vp.setAdapter(mAdapter);
		recommend_vp.setOnPageChangeListener(this);

		title_nohome_tv = (TextView) this.findViewById(R.id.title_nohome_tv);
		title_nohome_tv.setText("默认推荐");
		back_nohome_iv = (ImageView) this.findViewById(R.id.back_nohome_iv);
		back_nohome_iv.setOnClickListener(this);
		tv_default_doctor = (TextView) this.findViewById(R.id.tv_default_doctor);
		tv_default_doctor.setOnClickListener(this);
		tv_default_my_price = (TextView) this.findViewById(R.id.tv_default_my_price);
		tv_default_my_price.setOnClickListener(this);
		tv_user_see = (TextView) this.findViewById(R.id.tv_user_see);
		tv_user_see.setOnClickListener(this);
		rl_default_doctor = (RelativeLayout) this.findViewById(R.id.rl_default_doctor);
		rl_default_my_price = (RelativeLayout) this.findViewById(R.id.rl_default_my_price);
		rl_user_see = (RelativeLayout) this.findViewById(R.id.rl_user_see);
		// The first header is marked by hand, since the pager shows page 0 without calling
		// onPageSelected for it.
		rl_default_doctor.setSelected(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_default_doctor:
			// setCurrentItem also triggers onPageSelected when the page changes, so the selection
			// is set on both paths. Setting it here still covers tapping the tab that is already
			// shown.
			recommend_vp.setCurrentItem(0);
			rl_default_doctor.setSelected(true);
			rl_default_my_price.setSelected(false);
			rl_user_see.setSelected(false);
			break;
		case R.id.tv_default_my_price:
			recommend_vp.setCurrentItem(1);
			rl_default_doctor.setSelected(false);
			rl_default_my_price.setSelected(true);
			rl_user_see.setSelected(false);
			break;
		case R.id.tv_user_see:
			recommend_vp.setCurrentItem(2);
			rl_default_doctor.setSelected(false);
			rl_default_my_price.setSelected(false);
			rl_user_see.setSelected(true);
			break;
		case R.id.back_nohome_iv:
			finish();
			break;
		default:
			break;

		}

	}

	/**
	 * Scroll progress is not used; only the final page selection updates the headers.
	 */
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int pagerNumber) {
		// pagerNumber is the page index taken from the list order in initView; any other value
		// changes nothing.
		switch (pagerNumber) {
		case 0:
			tv_default_doctor.setSelected(true);
			rl_default_doctor.setSelected(true);
			rl_default_my_price.setSelected(false);
			rl_user_see.setSelected(false);
			break;
		case 1:
			tv_default_my_price.setSelected(true);
			rl_default_doctor.setSelected(false);
			rl_default_my_price.setSelected(true);
			rl_user_see.setSelected(false);
			break;
		case 2:
			tv_user_see.setSelected(true);
			rl_default_doctor.setSelected(false);
			rl_default_my_price.setSelected(false);
			rl_user_see.setSelected(true);
			break;
		default:
			break;
		}
	}
}
