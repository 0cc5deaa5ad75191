package com.norterix.net.microsearchdoctor.work;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts three fragment pages in a ViewPager under a row of tabs. Tapping a tab moves the pager,
 * and swiping the pager moves the tab highlight.
 */
public class WorkControlActivity extends FragmentActivity implements View.OnClickListener,
		ViewPager.OnPageChangeListener {

	private TabHost mTabHost;
	private TextView title_tv;
	private List<Fragment> fragmentList;
	private PagerAdapter mAdapter;
	ViewPager work_managerment_vp;
	HospitalMateActivity hospitalMateActivity;
	WorkGroupActivity workGroupActivity;
	ChatRecordActivity chatRecordActivity;
	private RelativeLayout rl_hospital_mate, rl_group, rl_chat_record;
	private TextView tv_hospital_mate, tv_group, tv_chat_record;
	Button yes_btn;
	Dialog dialogno;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_control);

		// The order of this list fixes the page indices 0, 1 and 2 that both switch statements
		// below rely on. Reordering it means updating both.
		fragmentList = new ArrayList<Fragment>();
		hospitalMateActivity = new HospitalMateActivity();
		workGroupActivity = new WorkGroupActivity();
		chatRecordActivity = new ChatRecordActivity();
		fragmentList.add(hospitalMateActivity);
		fragmentList.add(workGroupActivity);
		fragmentList.add(chatRecordActivity);
		work_managerment_vp = (ViewPager) findViewById(R.id.work_managerment_vp);
		mAdapter = new PagerAdapter(getSupportFragmentManager(), fragmentList);
		work_managerment_vp.setAdapter(mAdapter);
		work_managerment_vp.setOnPageChangeListener(this);
		work_managerment_vp.setCurrentItem(0);
		rl_hospital_mate = (RelativeLayout) findViewById(R.id.rl_hospital_mate);
		rl_group = (RelativeLayout) findViewById(R.id.rl_group);
		rl_chat_record = (RelativeLayout) findViewById(R.id.rl_chat_record);
		tv_hospital_mate = (TextView) findViewById(R.id.tv_hospital_mate);
		tv_group = (TextView) findViewById(R.id.tv_group);
		tv_chat_record = (TextView) findViewById(R.id.tv_chat_record);
		title_tv = (TextView) findViewById(R.id.tittle_tv);
		tv_hospital_mate.setOnClickListener(this);
		tv_group.setOnClickListener(this);
		tv_chat_record.setOnClickListener(this);
		// Page 0 is shown first, so its tab is highlighted by hand to match.
		rl_hospital_mate.setSelected(true);
		title_tv.setText("工作管理");

	}

	@Override
	public void onClick(View v) {
		// Only the TextViews get the click listener, but the highlight is kept on the enclosing
		// RelativeLayouts. Each case leaves exactly one of them selected.
		switch (v.getId()) {
		case R.id.tv_hospital_mate:
			work_managerment_vp.setCurrentItem(0);
			rl_hospital_mate.setSelected(true);
			rl_group.setSelected(false);
			rl_chat_record.setSelected(false);
			break;
		case R.id.tv_group:
			work_managerment_vp.setCurrentItem(1);
			rl_hospital_mate.setSelected(false);
			rl_group.setSelected(true);
			rl_chat_record.setSelected(false);
			break;
		case R.id.tv_chat_record:
			work_managerment_vp.setCurrentItem(2);
			rl_hospital_mate.setSelected(false);
			rl_group.setSelected(false);
			rl_chat_record.setSelected(true);
			break;
		case R.id.yes_btn:
			dialogno.dismiss();
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int pagerNumber) {
		switch (pagerNumber) {
		case 0:
			tv_hospital_mate.setSelected(true);
			rl_hospital_mate.setSelected(true);
			rl_group.setSelected(false);
			rl_chat_record.setSelected(false);
			break;
		case 1:
			tv_group.setSelected(true);
			work_managerment_vp.setCurrentItem(1);
			rl_hospital_mate.setSelected(false);
			rl_group.setSelected(true);
			rl_chat_record.setSelected(false);
			break;
		case 2:
			tv_chat_record.setSelected(true);
			work_managerment_vp.setCurrentItem(2);
			rl_hospital_mate.setSelected(false);
			rl_group.setSelected(false);
			rl_chat_record.setSelected(true);
			break;

		}

	}
}
