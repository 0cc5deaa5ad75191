/*
 * Hosts three client-management pages in a ViewPager and keeps three tab views in step with it.
 * Tapping a tab moves the pager to that index, and each page change marks exactly the matching tab
 * as selected. Two more buttons open the new-notice screen and the client-search screen. On every
 * resume, it rereads the unread-appointment count from preferences keyed by the logged-in phone
 * and shows the red badge only for a positive count.
 */
package com.norterix.net.microsearchdoctor.client;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.PagerAdapter;
import com.norterix.net.microsearchdoctor.order.ClientOrderFragment;
import com.norterix.net.microsearchdoctor.order.CreateNewInformActivity;
import com.norterix.net.microsearchdoctor.order.FindClientActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 客户管理：预约订单、随访提醒、群发通知三页；新建通知与客户大厅搜索
 */
public class ClientManageActivity extends FragmentActivity implements ViewPager.OnPageChangeListener,
		View.OnClickListener {
	private ViewPager client_manager_vp;
	private View[] tabs;
	private View tv_red_new_appointment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_client_manage);
		List<Fragment> fragmentList = new ArrayList<Fragment>();
		fragmentList.add(new ClientOrderFragment());
		fragmentList.add(new ClientInterviewFragment());
		fragmentList.add(new ExpandFragment());
		client_manager_vp = (ViewPager) findViewById(R.id.client_manager_vp);
		client_manager_vp.setAdapter(new PagerAdapter(getSupportFragmentManager(), fragmentList));
		client_manager_vp.setOnPageChangeListener(this);
		// The tab order must match the fragment order above, because a tab's array index is the
		// page index it selects.
		tabs = new View[] { findViewById(R.id.client_order_ll), findViewById(R.id.clientinterview_ll),
				findViewById(R.id.expand_ll) };
		for (View tab : tabs) {
			tab.setOnClickListener(this);
		}
		tv_red_new_appointment = findViewById(R.id.tv_red_new_appointment);
		findViewById(R.id.new_inform).setOnClickListener(this);
		findViewById(R.id.seek_iv).setOnClickListener(this);
		// Marks the first tab as selected at start, because no page change has happened yet to do
		// it.
		onPageSelected(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 未读预约数：ClientOrderFragment 点开一条预约时递减
		String phone = FDSharedPreferencesUtil.get(this, "login", "phone");
		String count = FDSharedPreferencesUtil.get(this, phone + "_unread_appointemt", "unread_appointemt_count");
		// The pattern accepts only whole numbers from 1 up, with no sign and no leading zero. For
		// example, "3" shows the badge, while "0", "" or "-1" hide it.
		tv_red_new_appointment.setVisibility(count.matches("[1-9]\\d*") ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.new_inform:
			startActivity(new Intent(this, CreateNewInformActivity.class));
			break;
		case R.id.seek_iv:
			startActivity(new Intent(this, FindClientActivity.class));
			break;
		default:
			// Any other clicked view is matched by identity against the tabs. Moving to a
			// different page then fires onPageSelected, which updates the tab highlight.
			for (int i = 0; i < tabs.length; i++) {
				if (tabs[i] == v) {
					client_manager_vp.setCurrentItem(i);
				}
			}
		}
	}

	@Override
	public void onPageSelected(int position) {
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setSelected(i == position);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
