/*
 * Shows six consult pages in one ViewPager and keeps them in step with a radio group of five
 * buttons. The search box feeds its text to the first two pages. A checked button moves the pager
 * to that button's index, and a selected page checks the matching button, so each listener ends up
 * triggering the other. onCheckedChanged stops this loop by not moving the pager when it is
 * already on the target page. onCreate sets the static rb_message so that other classes can reach
 * the button.
 */
package com.norterix.net.microsearchdoctor.consult;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.PagerAdapter;
import com.norterix.net.microsearchdoctor.ask.NewAskFragment;
import com.norterix.net.microsearchdoctor.ask.OldAskFragment;
import com.norterix.net.microsearchdoctor.questions.MessageListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 咨询标签页：咨询消息、患者通讯录、新提问、已回答、患者提问，上方按钮与 ViewPager 页面一一对应；
 * 最后一页（患者提问的联系人，questions.AddressBookListFragment）在患者提问之后滑动可达。
 * 搜索框在咨询消息页按姓名或手机号筛选，在患者页按关键字重新查询。
 */
public class UserConsultMainActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener,
		ViewPager.OnPageChangeListener, TextWatcher {
	/** 咨询消息按钮，有未读时 ConsultListFragment 把图标换成红色 */
	public static RadioButton rb_message;

	/**
	 * Index i is the pager position of the page for that button. There are five buttons for six
	 * pages, so the last page has no button.
	 */
	private static final int[] BUTTONS = { R.id.rb_message, R.id.rb_address_book, R.id.newquestion,
			R.id.historyquestion, R.id.searchrecord };

	private ViewPager vp;
	private RadioGroup rg;
	/**
	 * Held as fields because afterTextChanged calls them directly. They are the same instances
	 * added at positions 0 and 1.
	 */
	private final ConsultListFragment consultList = new ConsultListFragment();
	private final AddressBookListFragment addressBook = new AddressBookListFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_questions_mian);
		rb_message = (RadioButton) findViewById(R.id.rb_message);
		rg = (RadioGroup) findViewById(R.id.rg);
		vp = (ViewPager) findViewById(R.id.refer_manager_vp);
		List<Fragment> pages = new ArrayList<Fragment>();
		pages.add(consultList);
		pages.add(addressBook);
		pages.add(new NewAskFragment());
		pages.add(new OldAskFragment());
		pages.add(new MessageListFragment());
		pages.add(new com.norterix.net.microsearchdoctor.questions.AddressBookListFragment());
		vp.setAdapter(new PagerAdapter(getSupportFragmentManager(), pages));
		// A limit equal to the page count (6) keeps every other page within reach, so no page is
		// torn down when the user swipes away.
		vp.setOffscreenPageLimit(pages.size());
		vp.setOnPageChangeListener(this);
		rg.setOnCheckedChangeListener(this);
		((EditText) findViewById(R.id.et_message)).addTextChangedListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Example: checking R.id.historyquestion matches i = 3 and shows OldAskFragment. When the
		// check came from onPageSelected, the pager is already at i, so setCurrentItem is skipped.
		for (int i = 0; i < BUTTONS.length; i++) {
			if (BUTTONS[i] == checkedId && vp.getCurrentItem() != i) {
				vp.setCurrentItem(i);
			}
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Position 5 has no button, so the last checked button stays checked.
		if (position < BUTTONS.length) {
			rg.check(BUTTONS[position]);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Only pages 0 and 1 react. Text typed while on another page is not applied when the user
		// swipes back.
		if (vp.getCurrentItem() == 0) {
			consultList.setData();
			consultList.shaiXuanShuJu(s.toString().trim());
		} else if (vp.getCurrentItem() == 1) {
			// Every keystroke reloads page 1 with the trimmed text. A box that holds only spaces
			// sends "".
			addressBook.loadData("", s.toString().trim());
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
