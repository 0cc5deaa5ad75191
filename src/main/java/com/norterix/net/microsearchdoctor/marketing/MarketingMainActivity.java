/*
 * Shows the marketing menu: six image buttons that each open one marketing screen, with row
 * heights scaled to the screen. onCreate binds the views and sizes the three rows ll11, ll22 and
 * ll33 from the pixel height. onResume then reads the stored is_authen flag and either shows the
 * menu or hides it and opens a notice dialog. onClick sends every button through one pattern: it
 * reuses this activity's incoming Intent and starts the target from the parent activity. onClick
 * also dismisses the dialog through yes_btn.
 */
package com.norterix.net.microsearchdoctor.marketing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.marketing.def.DefaultRecommendActivity;
import com.norterix.net.microsearchdoctor.marketing.keyword.KeywordActivity;
import com.norterix.net.microsearchdoctor.marketing.nearby.NearbyRecommendActivity;
import com.norterix.net.microsearchdoctor.marketing.question.QuestionAnswerActivity;
import com.norterix.net.microsearchdoctor.marketing.search.SearchKeywordActivity;
import com.norterix.net.microsearchdoctor.marketing.star.StarDoctorActivity;

public class MarketingMainActivity extends FragmentActivity implements OnClickListener {

	/**
	 * These are the entry buttons; each registers this activity as its click listener, so onClick
	 * dispatches on the view id.
	 */
	ImageView btn_keyword, btn_default, btn_nearby, btn_search, btn_star_recommend, btn_question_answer;
	TextView title_tv;
	RelativeLayout rel_show;
	/**
	 * Display size in pixels, read once in onCreate; the height picks the row-size bucket below.
	 */
	int SCREEN_WIDTH;
	int SCREEN_HIGHT;

	LinearLayout ll, ll11, ll22, ll33;
	Button yes_btn;
	/**
	 * Built by renZhengDialog and kept so onResume can avoid opening a second one and onClick can
	 * dismiss it.
	 */
	Dialog dialogno;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.norterix.net.microsearchdoctor.R.layout.activity_marketing_main);

		SCREEN_WIDTH = getResources().getDisplayMetrics().widthPixels;
		SCREEN_HIGHT = getResources().getDisplayMetrics().heightPixels;

		// Views are looked up and listeners set only when both dimensions are nonzero; onResume
		// relies on rel_show being bound in this block.
		if (SCREEN_WIDTH != 0 && SCREEN_HIGHT != 0) {

			rel_show = (RelativeLayout) this.findViewById(R.id.rel_show);
			ll = (LinearLayout) this.findViewById(R.id.ll);
			ll11 = (LinearLayout) this.findViewById(R.id.ll11);
			ll22 = (LinearLayout) this.findViewById(R.id.ll22);
			ll33 = (LinearLayout) this.findViewById(R.id.ll33);

			btn_keyword = (ImageView) this.findViewById(com.norterix.net.microsearchdoctor.R.id.btn_keyword);
			btn_keyword.setOnClickListener(this);
			btn_default = (ImageView) this.findViewById(com.norterix.net.microsearchdoctor.R.id.btn_default);
			btn_default.setOnClickListener(this);
			btn_nearby = (ImageView) this.findViewById(com.norterix.net.microsearchdoctor.R.id.btn_nearby);
			btn_nearby.setOnClickListener(this);
			btn_search = (ImageView) this.findViewById(com.norterix.net.microsearchdoctor.R.id.btn_search);
			btn_search.setOnClickListener(this);
			btn_star_recommend = (ImageView) this.findViewById(com.norterix.net.microsearchdoctor.R.id.btn_star_recommend);
			btn_star_recommend.setOnClickListener(this);
			btn_question_answer = (ImageView) this.findViewById(com.norterix.net.microsearchdoctor.R.id.btn_question_answer);
			btn_question_answer.setOnClickListener(this);
			title_tv = (TextView) this.findViewById(R.id.tittle_tv);
			title_tv.setText("营销管理");

			// Up to 480 px, each of the three rows gets a third of the height left after a 190 px
			// reserve; e.g. 480 gives (480 - 190) / 3 = 96 px, and integer division drops the
			// remainder.
			if (SCREEN_HIGHT <= 480) {
				LinearLayout.LayoutParams rl = (LinearLayout.LayoutParams) ll11.getLayoutParams();
				rl.height = (SCREEN_HIGHT - 190) / 3;
				ll11.setLayoutParams(rl);
				LinearLayout.LayoutParams rl2 = (LinearLayout.LayoutParams) ll22.getLayoutParams();
				rl2.height = (SCREEN_HIGHT - 190) / 3;
				ll22.setLayoutParams(rl2);
				LinearLayout.LayoutParams rl3 = (LinearLayout.LayoutParams) ll33.getLayoutParams();
				rl3.height = (SCREEN_HIGHT - 190) / 3;
				ll33.setLayoutParams(rl3);
			}
			// From 481 to 1280 px (this bucket and the next use the same formula), each row gets
			// two ninths of the remaining height; e.g. 800 gives 610 * 2 / 9 = 135 px. Multiplying
			// before dividing keeps integer precision.
			if (SCREEN_HIGHT > 480 && SCREEN_HIGHT <= 800) {
				LinearLayout.LayoutParams rl = (LinearLayout.LayoutParams) ll11.getLayoutParams();
				rl.height = (SCREEN_HIGHT - 190) * 2 / 9;
				ll11.setLayoutParams(rl);
				LinearLayout.LayoutParams rl2 = (LinearLayout.LayoutParams) ll22.getLayoutParams();
				rl2.height = (SCREEN_HIGHT - 190) * 2 / 9;
				ll22.setLayoutParams(rl2);
				LinearLayout.LayoutParams rl3 = (LinearLayout.LayoutParams) ll33.getLayoutParams();
				rl3.height = (SCREEN_HIGHT - 190) * 2 / 9;
				ll33.setLayoutParams(rl3);
			}
			if (SCREEN_HIGHT > 800 && SCREEN_HIGHT <= 1280) {
				LinearLayout.LayoutParams rl = (LinearLayout.LayoutParams) ll11.getLayoutParams();
				rl.height = (SCREEN_HIGHT - 190) * 2 / 9;
				ll11.setLayoutParams(rl);
				LinearLayout.LayoutParams rl2 = (LinearLayout.LayoutParams) ll22.getLayoutParams();
				rl2.height = (SCREEN_HIGHT - 190) * 2 / 9;
				ll22.setLayoutParams(rl2);
				LinearLayout.LayoutParams rl3 = (LinearLayout.LayoutParams) ll33.getLayoutParams();
				rl3.height = (SCREEN_HIGHT - 190) * 2 / 9;
				ll33.setLayoutParams(rl3);
			}
			// From 1281 to 1920 px, each row gets one sixth; e.g. 1920 gives 1730 / 6 = 288 px.
			// Heights above 1920 keep the layout's own row heights.
			if (SCREEN_HIGHT > 1280 && SCREEN_HIGHT <= 1920) {
				LinearLayout.LayoutParams rl = (LinearLayout.LayoutParams) ll11.getLayoutParams();
				rl.height = (SCREEN_HIGHT - 190) / 6;
				ll11.setLayoutParams(rl);
				LinearLayout.LayoutParams rl2 = (LinearLayout.LayoutParams) ll22.getLayoutParams();
				rl2.height = (SCREEN_HIGHT - 190) / 6;
				ll22.setLayoutParams(rl2);
				LinearLayout.LayoutParams rl3 = (LinearLayout.LayoutParams) ll33.getLayoutParams();
				rl3.height = (SCREEN_HIGHT - 190) / 6;
				ll33.setLayoutParams(rl3);
			}

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This is checked on every resume, so a flag saved elsewhere takes effect when the user
		// returns; only the exact string "1" shows the menu.
		if (FDSharedPreferencesUtil.get(this, "msd", "is_authen").equals("1")) {
			rel_show.setVisibility(View.VISIBLE);
		} else {
			rel_show.setVisibility(View.GONE);
			// Without this check, each resume while the flag is not "1" would stack another dialog
			// on top of a visible one.
			if (dialogno == null || !dialogno.isShowing()) {
				renZhengDialog();
			}
		}
	}

	/**
	 * Inflates the notice layout into a plain AlertDialog. The content view is set after show()
	 * because an AlertDialog installs its own layout when first shown, which would replace content
	 * set earlier. Any exception is printed and no dialog appears.
	 */
	public void renZhengDialog() {
		View v;
		try {
			v = LayoutInflater.from(this).inflate(R.layout.renzhengdoc_dialog, null);
			yes_btn = (Button) v.findViewById(R.id.yes_btn);

			dialogno = new AlertDialog.Builder(this).create();
			dialogno.getWindow().setGravity(Gravity.CENTER);
			dialogno.show();
			dialogno.setContentView(v);

			// The dialog's button shares this activity's listener; onClick's yes_btn case
			// dismisses it.
			yes_btn.setOnClickListener(this);

			dialogno.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.btn_search:
			// The activity's own Intent is retargeted with setClass, so its extras travel to the
			// target screen, and every later click reuses the same Intent object. getParent() must
			// be non-null, so this activity has to run embedded in a parent activity.
			intent = getIntent();
			if (intent != null) {
				intent.setClass(this, SearchKeywordActivity.class);
				getParent().startActivity(intent);
			}
			break;
		case R.id.btn_keyword:
			intent = getIntent();
			if (intent != null) {
				intent.setClass(this, KeywordActivity.class);
				getParent().startActivity(intent);
			}

			break;
		case R.id.btn_default:
			intent = getIntent();
			if (intent != null) {
				intent.setClass(this, DefaultRecommendActivity.class);
				getParent().startActivity(intent);
			}

			break;
		case R.id.btn_nearby:
			intent = getIntent();
			if (intent != null) {
				intent.setClass(this, NearbyRecommendActivity.class);
				getParent().startActivity(intent);
			}

			break;
		case R.id.btn_star_recommend:

			intent = getIntent();
			if (intent != null) {
				intent.setClass(this, StarDoctorActivity.class);
				getParent().startActivity(intent);
			}

			break;
		case R.id.btn_question_answer:

			intent = getIntent();
			if (intent != null) {
				intent.setClass(this, QuestionAnswerActivity.class);
				getParent().startActivity(intent);
			}

			break;
		case R.id.yes_btn:
			dialogno.dismiss();
			break;
		default:
			break;

		}
	}
}
