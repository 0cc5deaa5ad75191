/*
 * Hosts three fragments (ranking, my price, who viewed me) in a ViewPager under a header with
 * three tab labels. Tapping a label moves the pager to that page and marks only its container as
 * selected. Swiping calls onPageSelected, which applies the same selection to the containers. The
 * back button finishes the activity.
 */
package com.norterix.net.microsearchdoctor.marketing.nearby;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/***
 * 附近推荐 Activity
 * 
 */
public class NearbyRecommendActivity extends FragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener{
	TextView tv_default_doctor, tv_default_my_price, tv_user_see, title_nohome_tv;
	RelativeLayout rl_default_doctor, rl_default_my_price, rl_user_see;
	// fragments
	RankingFragment rankingFragment;
	MyPriceFragment myPriceFragment;
	UserSeeFragment userSeeFragment;
	ImageView back_nohome_iv;
	private ViewPager recommend_vp;
	/**
	 * The order in which the fragments are added fixes their page indices 0, 1 and 2, which
	 * onClick and onPageSelected rely on.
	 */
	private List<Fragment> fragmentList;
	private PagerAdapter mAdapter;
	Context context;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearbyrecommend);
		initView();
		
	}
	private void initView() {
		fragmentList = new ArrayList<Fragment>();
		rankingFragment = new RankingFragment();
		myPriceFragment = new MyPriceFragment();
		userSeeFragment = new UserSeeFragment();
		fragmentList.add(rankingFragment);
		fragmentList.add(myPriceFragment);
		fragmentList.add(userSeeFragment);
		recommend_vp = (ViewPager) findViewById(R.id.nearbyrecommend_vp);
		mAdapter = new PagerAdapter(getSupportFragmentManager(), fragmentList);
		recommend_vp.setAdapter(mAdapter);
		// Registers this activity so that onPageSelected keeps the tab highlight in step with
		// swipes.
		recommend_vp.setOnPageChangeListener(this);
		title_nohome_tv = (TextView) findViewById(R.id.title_nohome_tv);
		title_nohome_tv.setText("附近推荐");
		back_nohome_iv = (ImageView) findViewById(R.id.back_nohome_iv);
		back_nohome_iv.setOnClickListener(this);
		tv_default_doctor = (TextView) findViewById(R.id.tv_default_doctor);
		tv_default_doctor.setOnClickListener(this);
		tv_default_my_price = (TextView) findViewById(R.id.tv_default_my_price);
		tv_default_my_price.setOnClickListener(this);
		tv_user_see = (TextView) findViewById(R.id.tv_user_see);
		tv_user_see.setOnClickListener(this);
		rl_default_doctor = (RelativeLayout) findViewById(R.id.rl_default_doctor);
		rl_default_my_price = (RelativeLayout) findViewById(R.id.rl_default_my_price);
		rl_user_see = (RelativeLayout) findViewById(R.id.rl_user_see);
		// The first tab starts selected to match page 0, which the pager shows first.
		rl_default_doctor.setSelected(true);
	
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 推荐医生
		case R.id.tv_default_doctor:
			// setCurrentItem also fires onPageSelected when the page actually changes, so both
			// handlers set the same container state.
			recommend_vp.setCurrentItem(0);
			rl_default_doctor.setSelected(true);
			rl_default_my_price.setSelected(false);
			rl_user_see.setSelected(false);
			break;
		// 我的报价
		case R.id.tv_default_my_price:
			recommend_vp.setCurrentItem(1);
			rl_default_doctor.setSelected(false);
			rl_default_my_price.setSelected(true);
			rl_user_see.setSelected(false);
			break;
		// 谁看过我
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
	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {}

	/***
	 * viewpager滑动之后调用事件
	 */
	@Override
	public void onPageSelected(int pagerNumber) {
		// pagerNumber matches the index in fragmentList. The new page's label and container are
		// selected, and the other two containers are cleared.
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
