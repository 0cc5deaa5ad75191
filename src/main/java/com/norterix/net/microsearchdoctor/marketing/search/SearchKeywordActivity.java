/*
 * Hosts two keyword fragments in a swipeable pager, with a two-tab header and a back icon.
 * initView builds the fragment list, attaches it to the pager through PagerAdapter, and routes
 * every click and page-change callback to this activity. Tapping a tab moves the pager, and
 * swiping fires onPageSelected. Both paths set the selected state of the two tab containers, so
 * the highlighted tab follows the visible page.
 */
package com.norterix.net.microsearchdoctor.marketing.search;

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

public class SearchKeywordActivity extends FragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * Tab containers whose selected state marks the current page; each tab tap or page change sets
     * one of them selected and clears the other.
     */
    private RelativeLayout rl_system_keyword;
    private RelativeLayout rl_my_price;
    private TextView tv_system_keyword;
    private TextView tv_my_price;
    private ViewPager search_keyword_vp;
    private ImageView back_nohome_iv;
    private PagerAdapter mAdapter;
    private List<Fragment> fragmentList;
    private TextView title_nohome_tv;
    Context context;
    SystemKeywordPriceFragment systemKeywordFragment;
    MyPriceKeywordFragment myKeywordFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_keyword);
        initView();
    }

    private void initView() {
        // List order fixes the page indices: index 0 is the system keyword fragment and index 1
        // the my-price fragment, which onClick and onPageSelected rely on.
        fragmentList= new ArrayList<Fragment>();
        systemKeywordFragment = new SystemKeywordPriceFragment();
        myKeywordFragment = new MyPriceKeywordFragment();
        fragmentList.add(systemKeywordFragment);
        fragmentList.add(myKeywordFragment);
        search_keyword_vp = (ViewPager) findViewById(R.id.search_keyword_vp);
        mAdapter = new PagerAdapter(getSupportFragmentManager(), fragmentList);
        search_keyword_vp.setAdapter(mAdapter);
        search_keyword_vp.setOnPageChangeListener(SearchKeywordActivity.this);
        context=SearchKeywordActivity.this;
        title_nohome_tv = (TextView) findViewById(R.id.title_nohome_tv);
        title_nohome_tv.setText("搜索关键词");
        tv_system_keyword = (TextView) findViewById(R.id.tv_system_keyword);
        tv_system_keyword.setOnClickListener(SearchKeywordActivity.this);
        tv_my_price = (TextView) findViewById(R.id.tv_my_keyword);
        tv_my_price.setOnClickListener(SearchKeywordActivity.this);
        back_nohome_iv = (ImageView) findViewById(R.id.back_nohome_iv);
        back_nohome_iv.setOnClickListener(SearchKeywordActivity.this);
        rl_system_keyword = (RelativeLayout) findViewById(R.id.rl_system_keyword);
        rl_my_price = (RelativeLayout) findViewById(R.id.rl_my_keyword);
        // Marks the first tab as selected to match page 0, which the pager shows before any page
        // change fires.
        rl_system_keyword.setSelected(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_system_keyword:
            // Moving the pager to a different page also triggers onPageSelected, which sets the
            // same container states again.
            search_keyword_vp.setCurrentItem(0);
            rl_system_keyword.setSelected(true);
            rl_my_price.setSelected(false);
            break;
        case R.id.tv_my_keyword:
            search_keyword_vp.setCurrentItem(1);
            rl_system_keyword.setSelected(false);
            rl_my_price.setSelected(true);
            break;
        case R.id.back_nohome_iv:
            finish();
            break;
        default:
            break;
        }
    }

    /**
     * Required by the page change interface; scrolling needs no handling here.
     */
    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int pagerNumber) {
        // Mirrors onClick for swipes; the case values match the list indices set in initView.
        switch (pagerNumber) {
        case 0:
            tv_system_keyword.setSelected(true);
            rl_system_keyword.setSelected(true);
            rl_my_price.setSelected(false);
            break;
        case 1:
            tv_my_price.setSelected(true);
            rl_system_keyword.setSelected(false);
            rl_my_price.setSelected(true);
            break;
        default:
            break;
        }

    }
}
