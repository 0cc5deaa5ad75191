/*
 * Hosts a four-page ViewPager of keyword screens and keeps a row of four tab layouts in step with
 * it. initView builds the fragments in a fixed order, so list positions 0 to 3 are the page
 * numbers that both onClick and onPageSelected use. A tab tap moves the pager and marks its own
 * layout as selected. A swipe reaches onPageSelected, which applies the same marking, so either
 * path leaves one of the four layouts selected. The back image finishes the activity.
 */
package com.norterix.net.microsearchdoctor.marketing.keyword;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class KeywordActivity extends FragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener{
	/**
	 * Pages in display order; the adapter reads them by index, so adding or reordering entries
	 * shifts the indices hard-coded in onClick and onPageSelected.
	 */
	private List<Fragment> fragmentList;
	private PagerAdapter mAdapter;
	ViewPager keyword_vp; // 翻页
	SystemKeywordFragment systemKeywordFragment;
	BiddingKeywordFragment biddingKeywordFragment;
	MyKeywordFragment myKeywordFragment;
	VisitRecordFragment visitRecordFragment;
	
	/**
	 * Support fragment manager stored by initView; the pager adapter gets its own
	 * getSupportFragmentManager call rather than this field.
	 */
	FragmentManager fm;
	ImageView back_nohome_iv;//返回
	TextView title_nohome_tv;//标题
	/**
	 * Tab containers whose selected state marks the current page; each one's index matches the
	 * order its fragment was added to fragmentList.
	 */
	RelativeLayout rl_system_keyword,rl_bidding_keyword,rl_my_keyword,rl_visit_record;
	TextView tv_system_keyword,tv_bidding_keyword,tv_my_keyword,tv_visit_record;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_keyword);
		this.initView();
	}
	
	 /**
	  * Must run after setContentView, because every findViewById here looks up views in
	  * activity_keyword and the setter calls that follow need them to exist.
	  */
	 private void initView() {  
	        fragmentList = new ArrayList<Fragment>();    
	         
	        systemKeywordFragment = new SystemKeywordFragment();
	        biddingKeywordFragment = new BiddingKeywordFragment();
	        myKeywordFragment = new MyKeywordFragment();
	        visitRecordFragment = new VisitRecordFragment();
	        fragmentList.add(systemKeywordFragment);
	        fragmentList.add(biddingKeywordFragment);
	        fragmentList.add(myKeywordFragment);
	        fragmentList.add(visitRecordFragment);
	        keyword_vp = (ViewPager) findViewById(R.id.keyword_vp);
	        mAdapter = new PagerAdapter(getSupportFragmentManager(), fragmentList);  
	        keyword_vp.setAdapter(mAdapter);
	        // Registers this activity as the page listener, so swipes reach onPageSelected and
	        // update the tabs.
	        keyword_vp.setOnPageChangeListener(this); 
	        fm = this.getSupportFragmentManager();
	        back_nohome_iv = (ImageView) findViewById(R.id.back_nohome_iv);
	        back_nohome_iv.setOnClickListener(this);
	        title_nohome_tv = (TextView) findViewById(R.id.title_nohome_tv);
	        title_nohome_tv.setText("抢答关键词");
	        // Title clicks reach onClick but match no case there, so they do nothing.
	        title_nohome_tv.setOnClickListener(this);
	       
	        //四个按钮：系统，竞价关键词，我的关键词，访问记录
	        tv_system_keyword = (TextView) findViewById(R.id.tv_system_keyword);
	        tv_system_keyword.setOnClickListener(this); 
	        tv_bidding_keyword = (TextView) findViewById(R.id.tv_bidding_keyword);
	        tv_bidding_keyword.setOnClickListener(this);
	        tv_my_keyword = (TextView) findViewById(R.id.tv_my_keyword);
	        tv_my_keyword.setOnClickListener(this);
	        tv_visit_record = (TextView) findViewById(R.id.tv_visit_record);
	        tv_visit_record.setOnClickListener(this);
	        
	        rl_system_keyword = (RelativeLayout) findViewById(R.id.rl_system_keyword);
	        rl_bidding_keyword =(RelativeLayout) findViewById(R.id.rl_bidding_keyword);
	        rl_my_keyword = (RelativeLayout) findViewById(R.id.rl_my_keyword);
	        rl_visit_record = (RelativeLayout) findViewById(R.id.rl_visit_record);
	        // Page 0 is shown first, so its tab starts selected and the other three start
	        // unselected.
	        rl_system_keyword.setSelected(true);
	   }

	@Override
	public void onClick(View v) {
		// Each tab case moves the pager and sets all four layouts itself. When the page actually
		// changes, setCurrentItem also triggers onPageSelected, which repeats the same marking.
		switch (v.getId()) {
		case R.id.tv_system_keyword:
			keyword_vp.setCurrentItem(0);
			rl_system_keyword.setSelected(true);
			rl_bidding_keyword.setSelected(false);
			rl_my_keyword.setSelected(false);
			rl_visit_record.setSelected(false);
			break;
		case R.id.tv_bidding_keyword:
			keyword_vp.setCurrentItem(1);
			rl_system_keyword.setSelected(false);
			rl_bidding_keyword.setSelected(true);
			rl_my_keyword.setSelected(false);
			rl_visit_record.setSelected(false);
			break;
		case R.id.tv_my_keyword:
			keyword_vp.setCurrentItem(2);
			rl_system_keyword.setSelected(false);
			rl_bidding_keyword.setSelected(false);
			rl_my_keyword.setSelected(true);
			rl_visit_record.setSelected(false);
			break;
		case R.id.tv_visit_record:
			keyword_vp.setCurrentItem(3);
			rl_system_keyword.setSelected(false);
			rl_bidding_keyword.setSelected(false);
			rl_my_keyword.setSelected(false);
			rl_visit_record.setSelected(true);
			break;
		case R.id.back_nohome_iv://返回
			this.finish();
			break;
		}
	}

	/**
	 * Empty implementations required by OnPageChangeListener; scroll states and offsets are
	 * ignored.
	 */
	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int pagerNumber) {
		// Runs after a swipe or a setCurrentItem call. Positions 0 to 3 match the order in
		// fragmentList; any other value changes nothing. Each case also sets that page's text tab
		// as selected.
		switch (pagerNumber) {
		case 0:
			tv_system_keyword.setSelected(true);
			rl_system_keyword.setSelected(true);
			rl_bidding_keyword.setSelected(false);
			rl_my_keyword.setSelected(false);
			rl_visit_record.setSelected(false);
			break;
		case 1:
			tv_bidding_keyword.setSelected(true);
			rl_system_keyword.setSelected(false);
			rl_bidding_keyword.setSelected(true);
			rl_my_keyword.setSelected(false);
			rl_visit_record.setSelected(false);
			break;
		case 2:
			tv_my_keyword.setSelected(true);
			rl_system_keyword.setSelected(false);
			rl_bidding_keyword.setSelected(false);
			rl_my_keyword.setSelected(true);
			rl_visit_record.setSelected(false);
			break;
		case 3:
			tv_visit_record.setSelected(true);
			rl_system_keyword.setSelected(false);
			rl_bidding_keyword.setSelected(false);
			rl_my_keyword.setSelected(false);
			rl_visit_record.setSelected(true);
			break;
		}
	}

}
