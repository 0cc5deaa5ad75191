package com.norterix.net.microsearchdoctor.marketing;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norterix.net.microsearchdoctor.AppTest;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.view.XListView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.Callable;

import backend.Backend;

/** Helpers of the marketing tests: the certified seed doctor 1 (department 3, province 1) signed in, money, lists. */
public abstract class MarketingTest extends AppTest {

	/** Doctor 1 signed in as a login leaves him, with the balance given (a test's own call, as a recharge would). */
	protected static Map<String, Object> signIn(String money) {
		provideXXService();
		Map<String, Object> doc = doctor();
		doc.put("token", "marketing-test");
		save("msd", "doc_id", "1");
		save("msd", "token", "marketing-test");
		save("msd", "subject_id", "3");
		save("msd", "subject_name", "心血管内科");
		save("msd", "province_id", "1");
		save("msd", "is_authen", "1");
		doc.put("money", money);
		return doc;
	}

	protected static Map<String, Object> doctor() {
		return Backend.store().find("doctors", "doc_id", "1");
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The adapter position of the first row whose view id shows the text, once there is one. */
	protected static int rowWith(final ListView list, final int id, final String text) throws Exception {
		return await(new Callable<Integer>() {
			public Integer call() {
				for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
					if (text.equals(text(list.getAdapter().getView(i, null, list), id))) {
						return i;
					}
				}
				return null;
			}
		});
	}

	/** The row view at an adapter position. */
	protected static View at(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** Types the query into a SearchViewX and presses its search button. */
	protected static void search(View searchView, String query) {
		((android.widget.EditText) searchView.findViewById(R.id.search_txt_et)).setText(query);
		searchView.findViewById(R.id.search_start_btn).performClick();
	}

	/**
	 * A recommend screen's pages: the ranking's highest bidder, a price change (长期) refused below the system price and
	 * short of money, then after a top-up ranking first; the price among my prices; a viewer.
	 */
	protected static void recommend(android.app.Activity screen, Fragment ranking, Fragment myPrice, Fragment userSee, String highest,
			String viewer) throws Exception {
		final View r = ranking.getView();
		await(() -> highest.equals(text(r, R.id.tv_highest_doctor)));
		assertEquals(View.VISIBLE, r.findViewById(R.id.tv1).getVisibility());
		assertEquals("价格不能低于系统价格", adjust(r, "1"));
		assertEquals("您的账号余额不足", adjust(r, "20"));
		doctor().put("money", "100");
		assertEquals("调整成功", adjust(r, "20"));
		await(() -> "王建国".equals(text(r, R.id.tv_highest_doctor)));
		assertTrue(text(r, R.id.tv_my_ranking).contains("您现在的出价：20元，在所有出价的医生中排在第1位"));

		((XListView.IXListViewListener) myPrice).onRefresh();
		ListView prices = (ListView) myPrice.getView().findViewById(R.id.xlv_my_price);
		assertEquals("使用", text(at(prices, rowWith(prices, R.id.tv_price, "20")), R.id.tv_is_use));
		screen.findViewById(R.id.tv_user_see).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ListView viewers = (ListView) userSee.getView().findViewById(R.id.xlv_user_see);
		rowWith(viewers, R.id.tv_account, viewer);
	}

	/** 调价 with the price and 长期, answered by the toast. */
	protected static String adjust(View page, String price) throws Exception {
		ShadowToast.reset();
		page.findViewById(R.id.btn_adjust_price).performClick();
		AlertDialog dialog = latestDialog();
		((android.widget.EditText) dialog.findViewById(R.id.et_price)).setText(price);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		return awaitToast(null);
	}

	/** Waits for the list's rows (header and footer aside) to be n. */
	protected static void awaitRows(final ListView list, final int n) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == n + 2;
			}
		});
	}

	/** The latest toast, once it is the given text (or any text when null). */
	protected static String awaitToast(final String text) throws Exception {
		return await(new Callable<String>() {
			public String call() {
				String t = ShadowToast.getTextOfLatestToast();
				return t != null && (text == null || text.equals(t)) ? t : null;
			}
		});
	}

	protected static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** The activity started next, built as the system would. */
	protected static <T extends android.app.Activity> T next() throws Exception {
		Intent started = awaitStarted();
		return launch(started);
	}

	/** Hands the activity the result its child gave. */
	protected static void result(android.app.Activity parent, Intent request, int code, Intent data) {
		shadowOf(parent).receiveResult(request, code, data);
	}
}
