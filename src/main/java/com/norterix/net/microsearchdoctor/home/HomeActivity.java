/*
 * A TabActivity with seven tabs whose tags are their indexes. A click on a tab view maps to that
 * index, and selectTab switches the content and marks only that view as selected. Each page
 * activity receives the extras of the launching intent. onCreate also starts DoctorService and
 * picks the first tab. Static fields let other classes reach the activity, the tab host and the
 * appointment dot; homeActivity is cleared in onDestroy.
 */
package com.norterix.net.microsearchdoctor.home;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.client.ClientManageActivity;
import com.norterix.net.microsearchdoctor.consult.UserConsultMainActivity;
import com.norterix.net.microsearchdoctor.doctorcircle.DoctorCircleMainActivity;
import com.norterix.net.microsearchdoctor.emr.EMRMainActivity;
import com.norterix.net.microsearchdoctor.marketing.MarketingMainActivity;
import com.norterix.net.microsearchdoctor.person.MyInformationActivity;
import com.norterix.net.microsearchdoctor.push.service.DoctorService;
import com.norterix.net.microsearchdoctor.workmanage.WorkManagementActivity;

/**
 * 底部七个标签的主框架，标签 tag 为 "0".."6"
 */
@SuppressWarnings("deprecation")
public class HomeActivity extends TabActivity implements View.OnClickListener {
	public static HomeActivity homeActivity;
	public static TabHost mTabHost;
	public static Intent doctor_push_service_Intent;
	/**
	 * Static so that hideNewOrderTv works without an instance. It holds the view from the latest
	 * onCreate.
	 */
	private static View unread_appointment;

	public View tab1, tab2, tab3, tab4, tab5, tab6, tab7;
	private View[] tabs;
	private View unread_doctor_friend_red, unread_work_red;

	/** 各标签的页面，按 tab1..tab7 的顺序 */
	private static final Class<?>[] PAGES = {
			UserConsultMainActivity.class, // "0" 咨询
			ClientManageActivity.class, // "1" 客户
			MarketingMainActivity.class, // "2" 营销
			EMRMainActivity.class, // "3" 病历
			DoctorCircleMainActivity.class, // "4" 医生圈
			WorkManagementActivity.class, // "5" 工作
			MyInformationActivity.class }; // "6" 我的

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_home);
		homeActivity = this;
		mTabHost = getTabHost();
		tab1 = findViewById(R.id.tab1);
		tab2 = findViewById(R.id.tab2);
		tab3 = findViewById(R.id.tab3);
		tab4 = findViewById(R.id.tab4);
		tab5 = findViewById(R.id.tab5);
		tab6 = findViewById(R.id.tab6);
		tab7 = findViewById(R.id.tab7);
		tabs = new View[] { tab1, tab2, tab3, tab4, tab5, tab6, tab7 };
		unread_appointment = findViewById(R.id.unread_appointment);
		unread_doctor_friend_red = findViewById(R.id.unread_doctor_friend_red);
		unread_work_red = findViewById(R.id.unread_work_red);
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setOnClickListener(this);
			// A slot with a null page would keep its tab view but get no tab. For every slot
			// filled, the tag equals the index i.
			if (PAGES[i] != null) {
				Intent page = new Intent(this, PAGES[i]);
				// Passes on the launching intent's extras, such as openType and tab, to every page
				// activity.
				page.putExtras(getIntent());
				mTabHost.addTab(mTabHost.newTabSpec(String.valueOf(i)).setIndicator(String.valueOf(i))
						.setContent(page));
			}
		}
		doctor_push_service_Intent = new Intent(this, DoctorService.class);
		startService(doctor_push_service_Intent);
		// 通知打开：1 新提问进咨询，5 新预约进客户；首页入口带 tab 打开对应标签
		int openType = getIntent().getIntExtra("openType", 0);
		// Example: openType 5 opens index 1 whatever tab says. Any other openType uses the tab
		// extra, or 0 when it is absent.
		int index = openType == 5 ? 1 : getIntent().getIntExtra("tab", 0);
		selectTab(String.valueOf(index), index);
		// A stored newType of "2" shows the appointment dot. hideNewOrderTv hides it again.
		if ("2".equals(FDSharedPreferencesUtil.get(this, "msd", "newType"))) {
			unread_appointment.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// The index of the clicked view serves as both the tag and the selection index.
		for (int i = 0; i < tabs.length; i++) {
			if (tabs[i] == v) {
				selectTab(String.valueOf(i), i);
			}
		}
	}

	/**
	 * tag picks the content and idx picks the highlighted view. Every caller here passes the same
	 * number for both.
	 */
	public void selectTab(String tag, int idx) {
		mTabHost.setCurrentTabByTag(tag);
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setSelected(i == idx);
		}
	}

	public void setMessageCountFriend(int count) {
		// Only visibility depends on count: any count above zero shows the dot, and zero or less
		// hides it.
		unread_doctor_friend_red.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	public void setMessageCountWork(int count) {
		unread_work_red.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	public static void hideNewOrderTv() {
		if (unread_appointment != null) {
			unread_appointment.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared so that static callers do not reach a destroyed activity.
		homeActivity = null;
	}
}
