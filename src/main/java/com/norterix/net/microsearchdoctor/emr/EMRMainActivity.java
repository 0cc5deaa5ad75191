/*
 * Hosts the electronic medical record screens as three pager pages: the case-history list (0), the
 * add/edit form (1) and the electronic report (2). Tab taps, pager swipes and the public show
 * methods all switch the page, set the title and move the highlight among iv0, iv1 and iv2. Page 0
 * highlights iv1, page 1 highlights iv0 and page 2 highlights iv2. The form fragment is shared
 * state: its isAddCaseHistory flag and caseHistoryInfoMap select add or edit mode, and
 * clearEmptyInput runs when page 0 or 1 is selected. onCreate also hands this activity to
 * CaseHistoryList through its static field.
 */
package com.norterix.net.microsearchdoctor.emr;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.PagerAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 功能描述: 电子病历主页
 */
public class EMRMainActivity extends FragmentActivity implements
		Serializable, ViewPager.OnPageChangeListener, View.OnClickListener {

	public static EMRMainActivity emrMainActivity;
	public ViewPager emr_vp;
	Fragment fragment;
	private List<Fragment> fragmentList;
	private PagerAdapter mAdapter;

	private LinearLayout mainemrLayout;
	/**
	 * Created in onCreate and placed in fragmentList; their place in that list fixes their pager
	 * indices.
	 */
	public CaseHistoryList inemr;
	public AddCaseHistoryFragment mreFragment;
	private ImageView seek_iv;
	public TextView tittle_tv;
	public ElectronicReportFragment electronicReportFragment;

	private ImageView iv0, iv1, iv2;

	private LinearLayout ll_look_enter, ll_eletronic_report;
	private ImageView back_case_list_lv;
	public TextView onLookCaseHistory, onAddCaseHistory, onElectronicReport;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_emr_manager);
		// The add order below defines the pager indices that every setCurrentItem call in this
		// class relies on.
		fragmentList = new ArrayList<Fragment>();
		mreFragment = new AddCaseHistoryFragment();
		mreFragment.isAddCaseHistory = true;
		electronicReportFragment = new ElectronicReportFragment();
		inemr = new CaseHistoryList();
		fragmentList.add(inemr);
		fragmentList.add(mreFragment);
		fragmentList.add(electronicReportFragment);
		emr_vp = (ViewPager) findViewById(R.id.emr_vp);
		mAdapter = new PagerAdapter(getSupportFragmentManager(), fragmentList);
		emr_vp.setAdapter(mAdapter);
		emr_vp.setOnPageChangeListener(this);
		emr_vp.setCurrentItem(0);

		iv0 = (ImageView) findViewById(R.id.iv0);
		iv1 = (ImageView) findViewById(R.id.iv1);
		iv2 = (ImageView) findViewById(R.id.iv2);

		ll_look_enter = (LinearLayout) findViewById(R.id.ll_look_enter);
		ll_eletronic_report = (LinearLayout) findViewById(R.id.ll_electronic_report);
		back_case_list_lv = (ImageView) findViewById(R.id.back_case_list_lv);

		onLookCaseHistory = (TextView) findViewById(R.id.onLookCaseHistory);
		onAddCaseHistory = (TextView) findViewById(R.id.onAddCaseHistory);
		onElectronicReport = (TextView) findViewById(R.id.onElectronicReport);
		onLookCaseHistory.setOnClickListener(this);
		onAddCaseHistory.setOnClickListener(this);
		onElectronicReport.setOnClickListener(this);
		back_case_list_lv.setOnClickListener(this);
		initViews();
		// Assigned last, once every view and fragment exists, so a list fragment that deletes a
		// record can reach inemr through this activity.
		CaseHistoryList.emrMainActivity = this;
	}

	/**
	 * Switches to page 1 and puts the form in edit mode with the given record. The page switch
	 * comes first because a page change runs clearEmptyInput through onPageSelected, and
	 * initUpdateCaseHistory then fills the form after that clearing. The tab row stays hidden and
	 * the back arrow stays shown until back_case_list_lv is tapped.
	 */
	public void showEditCaseHistory(Map<String, Object> caseHistoryInfo) {
		emr_vp.setCurrentItem(1);
		tittle_tv.setText("修改电子病历");
		iv0.setBackgroundResource(R.drawable.item_refer_selected);
		iv2.setBackgroundResource(R.drawable.item_refer_selected1);
		iv1.setBackgroundResource(R.drawable.item_refer_selected1);
		mreFragment.isAddCaseHistory = false;
		mreFragment.caseHistoryInfoMap = caseHistoryInfo;
		mreFragment.initUpdateCaseHistory();
		ll_look_enter.setVisibility(View.GONE);
		back_case_list_lv.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns to page 0 and clears the form, and also restores the tab row and hides the back
	 * arrow.
	 */
	public void show() {
		emr_vp.setCurrentItem(0);
		tittle_tv.setText("病历别表");
		iv1.setBackgroundResource(R.drawable.item_refer_selected);
		iv2.setBackgroundResource(R.drawable.item_refer_selected1);
		iv0.setBackgroundResource(R.drawable.item_refer_selected1);
		mreFragment.clearEmptyInput();
		back_case_list_lv.setVisibility(View.GONE);
		ll_look_enter.setVisibility(View.VISIBLE);
	}

	/**
	 * Switches to page 1 through the pager. The fragment is reset to
	 * add mode with no record.
	 */
	public void showAddCaseHistory(Map<String, Object> caseHistoryInfo) {
		// Makes all three fragments visible before moving to page 1.
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.show(mreFragment);
		ft.show(inemr);
		ft.show(electronicReportFragment);
		ft.commit();
		emr_vp.setCurrentItem(1);
		tittle_tv.setText("病历录入");
		mreFragment.isAddCaseHistory = true;
		mreFragment.caseHistoryInfoMap = null;
		mreFragment.clearEmptyInput();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	private void initViews() {
		tittle_tv = (TextView) findViewById(R.id.tittle_tv);
		tittle_tv.setText("电子病历");
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int pagerNumber) {
		// Runs for swipes and for setCurrentItem changes, keeping tab selection, title and
		// highlight in step with the page.
		switch (pagerNumber) {
		case 0:
			onLookCaseHistory.setSelected(true);
			onAddCaseHistory.setSelected(false);
			onElectronicReport.setSelected(false);
			tittle_tv.setText("病历别表");
			iv1.setBackgroundResource(R.drawable.item_refer_selected);
			iv2.setBackgroundResource(R.drawable.item_refer_selected1);
			iv0.setBackgroundResource(R.drawable.item_refer_selected1);
			// Selecting the list or the form clears the form through clearEmptyInput; selecting
			// page 2 leaves it as it is.
			mreFragment.clearEmptyInput();
			break;
		case 1:
			onAddCaseHistory.setSelected(true);
			onLookCaseHistory.setSelected(false);
			onElectronicReport.setSelected(false);
			tittle_tv.setText("病历录入");
			iv0.setBackgroundResource(R.drawable.item_refer_selected);
			iv1.setBackgroundResource(R.drawable.item_refer_selected1);
			iv2.setBackgroundResource(R.drawable.item_refer_selected1);
			mreFragment.clearEmptyInput();
			break;
		case 2:
			onElectronicReport.setSelected(true);
			onLookCaseHistory.setSelected(false);
			onAddCaseHistory.setSelected(false);
			tittle_tv.setText("电子报告单");
			iv2.setBackgroundResource(R.drawable.item_refer_selected);
			iv1.setBackgroundResource(R.drawable.item_refer_selected1);
			iv0.setBackgroundResource(R.drawable.item_refer_selected1);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Back arrow from edit mode: restores the tab row and add mode with no record, calls
		// numberData, then returns to page 0.
		case R.id.back_case_list_lv:
			try {
				back_case_list_lv.setVisibility(View.GONE);
				ll_look_enter.setVisibility(View.VISIBLE);
				mreFragment.isAddCaseHistory = true;
				mreFragment.caseHistoryInfoMap = null;
				mreFragment.numberData();
				showCaseList();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.onLookCaseHistory:
			showCaseList();
			break;
		case R.id.onAddCaseHistory:
			try {
				emr_vp.setCurrentItem(1);
				tittle_tv.setText("病历录入");
				iv0.setBackgroundResource(R.drawable.item_refer_selected);
				iv1.setBackgroundResource(R.drawable.item_refer_selected1);
				iv2.setBackgroundResource(R.drawable.item_refer_selected1);
				mreFragment.clearEmptyInput();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.onElectronicReport:
			try {
				emr_vp.setCurrentItem(2);
				tittle_tv.setText("电子报告单");
				iv2.setBackgroundResource(R.drawable.item_refer_selected);
				iv1.setBackgroundResource(R.drawable.item_refer_selected1);
				iv0.setBackgroundResource(R.drawable.item_refer_selected1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	/**
	 * Moves to page 0 and clears the form. clearEmptyInput is guarded, so a failure there is
	 * logged after the page switch has already happened.
	 */
	public void showCaseList() {
		emr_vp.setCurrentItem(0);
		tittle_tv.setText("病历列表");
		iv1.setBackgroundResource(R.drawable.item_refer_selected);
		iv2.setBackgroundResource(R.drawable.item_refer_selected1);
		iv0.setBackgroundResource(R.drawable.item_refer_selected1);
		try {
			mreFragment.clearEmptyInput();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
