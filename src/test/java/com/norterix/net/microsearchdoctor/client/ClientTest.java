/*
 * Drives the client tab, ClientManageActivity, whose ViewPager holds the orders, follow-up and
 * notice pages, together with the screens those pages open, using the Backend store as the server.
 * signIn gives doctor 1 the token "client-test" in the store and in the msd prefs. Several tests
 * change the stored token so the server refuses requests, and restore it in finally. List helpers
 * wait on adapter counts that include the pull header and footer. The @After method resets the
 * three seed appointments to unprocessed and RSV1003's time, so each test sees the same three open
 * orders. Other test classes reuse signIn, rows and text.
 */
package com.norterix.net.microsearchdoctor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.norterix.net.microsearchdoctor.AppTest;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Constant;
import com.norterix.net.microsearchdoctor.db.MSGDBUtil;
import com.norterix.net.microsearchdoctor.home.HomeActivity;
import com.norterix.net.microsearchdoctor.home.MainActivity;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.order.ClientDetailsActivity;
import com.norterix.net.microsearchdoctor.order.CreateNewInformActivity;
import com.norterix.net.microsearchdoctor.order.FindClientActivity;
import com.norterix.net.microsearchdoctor.util.NetManagement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import backend.Backend;

/** The client tab (tile 客户管理): appointments, follow-ups, case search and the mass notice. */
@RunWith(RobolectricTestRunner.class)
public class ClientTest extends AppTest {

	/** Doctor 1 as a login leaves him: a token the stand-in knows and the prefs the screens read. */
	public static void signIn() {
		// The service is provided first, then the token is written both into doctor 1's store row
		// and into the prefs, so the requests the screens send carry a token the server accepts.
		provideXXService();
		Map<String, Object> doc = Backend.store().find("doctors", "doc_id", "1");
		doc.put("token", "client-test");
		save("msd", "doc_id", "1");
		save("msd", "token", "client-test");
		save("msd", "subject_id", "3");
		save("login", "phone", PHONE);
		// Constant.account is a static value, so it is set here alongside the login prefs.
		Constant.account = PHONE;
	}

	/** Tile 客户管理 on the home screen, then the client host the tab shows. */
	public static ClientManageActivity openClientTab() throws Exception {
		signIn();
		// Tile ll_02 starts the home screen, and awaitStarted returns that intent so it can be
		// launched.
		launch(intent(MainActivity.class)).findViewById(R.id.ll_02).performClick();
		launch(awaitStarted());
		// Tag "1" is the client tab; the assertion guards that the tile selected it.
		assertEquals("1", HomeActivity.mTabHost.getCurrentTabTag());
		// the tab's page as the TabHost starts it (Robolectric's TabHost keeps the spec and starts nothing)
		return launch(shadowOf(shadowOf(HomeActivity.mTabHost).getSpecByTag("1")).getContentAsIntent());
	}

	static View page(ClientManageActivity host, int i) {
		// The pager is moved to page i before that page's fragment is read. f.getView() is
		// non-null only once the pager has created the fragment's view.
		ViewPager vp = (ViewPager) host.findViewById(R.id.client_manager_vp);
		vp.setCurrentItem(i);
		Fragment f = ((FragmentPagerAdapter) vp.getAdapter()).getItem(i);
		return f.getView();
	}

	/** The list once it shows count rows (between its pull header and footer), the first with the given text. */
	public static ListView rows(View page, int listId, int count, int textId, String first) throws Exception {
		ListView list = (ListView) page.findViewById(listId);
		// The count + 2 accounts for the header and the footer, and position 1 is the first data
		// row. With count 3, the adapter must hold 5 entries and position 1 must show the first
		// text.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == count + 2
				&& first.equals(text(list.getAdapter().getView(1, null, list), textId)));
		return list;
	}

	public static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static String state(String sn) {
		// is_accept_rsv reads "0" for unprocessed (what @After resets it to), "1" after acceptance
		// and "2" after refusal in these tests.
		return String.valueOf(Backend.store().find("appointments", "rsv_sn", sn).get("is_accept_rsv"));
	}

	/** Opens the order of row 1 of the list and answers it with the given button. */
	static void answer(ListView list, int button) throws Exception {
		// Position 1 is the first data row, past the header.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		ClientDetailsActivity details = launch(awaitStarted());
		// The button must be visible before the tap, so an order that no longer offers that answer
		// fails here instead of silently doing nothing.
		assertEquals(View.VISIBLE, details.findViewById(button).getVisibility());
		details.findViewById(button).performClick();
		// The details screen finishes only after the answer has succeeded, so waiting for that
		// also waits for the server.
		await(() -> details.isFinishing());
	}

	@Test
	public void appointmentsAcceptedAndRefusedMoveBetweenTheStateListsAndTheUnreadMarkClears() throws Exception {
		save("login", "phone", PHONE);
		// Unread marks are kept in a pref file named after the phone. RSV1001 marked unread, with
		// a count of 1, makes the tab's red dot and the row's dot show.
		save(PHONE + "_unread_appointemt", "RSV1001", "1");
		save(PHONE + "_unread_appointemt", "unread_appointemt_count", "1");
		ClientManageActivity host = openClientTab();
		assertEquals(View.VISIBLE, host.findViewById(R.id.tv_red_new_appointment).getVisibility());
		View orders = page(host, 0);
		ListView list = rows(orders, R.id.myOder_lv, 3, R.id.order_number_tv, "编号：RSV1001");
		View first = list.getAdapter().getView(1, null, list);
		assertEquals(View.VISIBLE, first.findViewById(R.id.tv_unread_red).getVisibility());

		answer(list, R.id.btnbtntbtnjieshou);
		assertEquals("1", state("RSV1001"));
		// Accepting RSV1001 sets the unread count to "0" and empties its own mark.
		assertEquals("0", pref(PHONE + "_unread_appointemt", "unread_appointemt_count"));
		assertEquals("", pref(PHONE + "_unread_appointemt", "RSV1001"));
		// The state filters are found by view ids 0, 1 and 2 within the orders page.
		orders.findViewById(0).performClick(); // 未处理
		// With RSV1001 accepted, the unprocessed list holds two orders led by RSV1002. The same
		// list object is then answered again, this time with refusal.
		rows(orders, R.id.myOder_lv, 2, R.id.order_number_tv, "编号：RSV1002");
		answer(list, R.id.refusebtn);
		assertEquals("2", state("RSV1002"));

		orders.findViewById(1).performClick(); // 已接受
		// The accepted list holds two orders headed by RSV1001, while the refused list holds only
		// RSV1002.
		rows(orders, R.id.myOder_lv, 2, R.id.order_number_tv, "编号：RSV1001");
		orders.findViewById(2).performClick(); // 已拒绝
		rows(orders, R.id.myOder_lv, 1, R.id.order_number_tv, "编号：RSV1002");
		assertTrue(ShadowToast.showedToast("操作成功"));
	}

	@Test
	public void followUpsShowBirthdaysAndTreatmentDaysAndANoticeGoesToThePatient() throws Exception {
		// the seed records' birthday and step in the coming days (cases other tests entered may come after them)
		ListView list = (ListView) page(openClientTab(), 1).findViewById(R.id.myOder_lv);
		// Four entries are a header, a footer, and at least the two seed rows read below.
		await(() -> list.getAdapter().getCount() >= 4);
		View zhang = list.getAdapter().getView(1, null, list);
		assertEquals("生日祝福", text(zhang, R.id.suifangcontent));
		int liu = 2;
		// The scan starts at position 2 and runs until it finds 刘洋's row, because cases added by
		// other tests may come in between. It has no upper bound, so a missing row ends in an
		// exception rather than an assertion.
		while (!"姓名:  刘洋".equals(text(list.getAdapter().getView(liu, null, list), R.id.tv_case_name))) {
			liu++;
		}
		assertEquals("第二次支架复查", text(list.getAdapter().getView(liu, null, list), R.id.suifangcontent));
		zhang.findViewById(R.id.sfang).performClick(); // after 刘洋's row was drawn
		FollowUpActivity followUp = launch(awaitStarted());
		assertEquals("生日祝福", text(followUp.getWindow().getDecorView(), R.id.treadd_tv2));
		String notice = text(followUp.getWindow().getDecorView(), R.id.cotentt);
		String birthday = String.valueOf(Backend.store().find("medical_records", "case_history_id", "1").get("birthday"));
		// substring(5) drops the first five characters of the stored birthday, its year and the
		// separator, and the notice must begin with the greeting built from the rest.
		assertTrue(notice.startsWith("亲爱的张伟," + birthday.substring(5) + "是您的生日"));
		followUp.findViewById(R.id.ok).performClick();
		await(() -> followUp.isFinishing());
		assertTrue(ShadowToast.showedToast("发送成功"));
		// The sent notice is stored under the patient's phone, and its text must equal the text
		// shown before sending.
		assertEquals(notice, Backend.store().find("follow_up_messages", "phone", "13700137001").get("message"));
	}

	@Test
	public void caseSearchByKeywordOpensTheCaseReadOnly() throws Exception {
		page(openClientTab(), 1).findViewById(R.id.btn_search_remind).performClick();
		SerchCaseActivity search = launch(awaitStarted());
		((TextView) search.findViewById(R.id.et_findcase)).setText("刘");
		((ViewGroup) search.findViewById(R.id.bg_findcase_lo)).getChildAt(1).performClick();
		View page = search.getWindow().getDecorView();
		ListView list = rows(page, R.id.lv_findcase, 1, R.id.tv_case_name, "姓名:  刘洋");
		assertEquals("搜索“刘”,共找到1个结果", text(page, R.id.tv_findcase_count));
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		CaseDetailActivity detail = launch(awaitStarted());
		View shown = detail.getWindow().getDecorView();
		// The case detail loads asynchronously, so the test waits for the diagnosis before reading
		// the other fields.
		await(() -> "冠心病".equals(text(shown, R.id.tv_casedown_diagnose)));
		assertEquals("刘洋", text(shown, R.id.nickname_number_txt));
		assertEquals("BL0002", text(shown, R.id.tv_casedown_num_show));
		assertEquals("抗血小板治疗", text(shown, R.id.tv_casedown_scheme));
		ListView steps = (ListView) shown.findViewById(R.id.lv_case_project);
		assertEquals("治疗：第二次支架复查", text(steps.getAdapter().getView(0, null, steps), R.id.tv_item_project_treat));
	}

	/** Records of doctor 1 for patients name1 .. name<count>, the last one first in a search (20 rows a page). */
	static List<Map<String, Object>> cases(String name, int count) {
		// Each record belongs to doctor 1 and gets the number n appended to its name and its
		// medical_sn. The maps returned by add are kept so the caller can remove exactly these
		// records.
		List<Map<String, Object>> added = new ArrayList<Map<String, Object>>();
		for (int i = 1; i <= count; i++) {
			Map<String, Object> rec = new HashMap<String, Object>();
			rec.put("doc_id", "1");
			rec.put("member_name", name + i);
			rec.put("sex", "女");
			rec.put("member_head_thumbnail", "");
			rec.put("medical_sn", "FY" + i);
			rec.put("contact", "");
			added.add(Backend.store().add("medical_records", "case_history_id", rec));
		}
		return added;
	}

	/** The load-more footer's text; a tap on it loads the next page. */
	static TextView more(ListView list) {
		// The last adapter position is the footer. Its first child is a group whose second child
		// is the label, and the label's parent is the view that is tapped.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		return (TextView) ((ViewGroup) ((ViewGroup) footer).getChildAt(0)).getChildAt(1);
	}

	@Test
	public void caseSearchLoadMoreEndedByAnEmptyBoxOrARefusedPageCanBeTappedAgainForThatPage() throws Exception {
		// Twenty-one records fill one page of 20 and leave one for the second page, with the
		// newest, 翻页21, listed first.
		List<Map<String, Object>> added = cases("翻页", 21);
		try {
			signIn();
			SerchCaseActivity search = launch(intent(SerchCaseActivity.class));
			TextView box = (TextView) search.findViewById(R.id.et_findcase);
			box.setText("翻页");
			((ViewGroup) search.findViewById(R.id.bg_findcase_lo)).getChildAt(1).performClick();
			ListView list = rows(search.getWindow().getDecorView(), R.id.lv_findcase, 20, R.id.tv_case_name, "姓名:  翻页21");
			TextView more = more(list);
			assertEquals("查看更多", more.getText().toString());

			// With the box empty, the tap shows a keyword toast and the label keeps its load-more
			// text, meaning no request was started.
			box.setText("");
			((View) more.getParent()).performClick();
			assertTrue(ShadowToast.showedToast("请输入匹配关键字"));
			assertEquals("查看更多", more.getText().toString());

			box.setText("翻页");
			// Changing the stored token makes the server refuse the next page. The label switches
			// to loading, the login screen is started, and the label then returns to its load-more
			// text so the same page can be asked for again.
			Backend.store().find("doctors", "doc_id", "1").put("token", "signed-in-elsewhere");
			((View) more.getParent()).performClick();
			assertEquals("正在加载...", more.getText().toString());
			awaitStarted(); // the login screen
			assertEquals("查看更多", more.getText().toString());

			Backend.store().find("doctors", "doc_id", "1").put("token", "client-test");
			((View) more.getParent()).performClick();
			// After the token is restored, the retry fetches the missing page: 21 rows, with 翻页1
			// last at position 21 because the header sits at 0.
			rows(search.getWindow().getDecorView(), R.id.lv_findcase, 21, R.id.tv_case_name, "姓名:  翻页21");
			assertEquals("姓名:  翻页1", text(list.getAdapter().getView(21, null, list), R.id.tv_case_name));
		} finally {
			// The token and the added records are restored even when an assertion fails, so later
			// searches and lists do not see them.
			Backend.store().find("doctors", "doc_id", "1").put("token", "client-test");
			for (Map<String, Object> rec : added) {
				Backend.store().remove("medical_records", rec);
			}
		}
	}

	/** The notice screen from the tab's 新建通知, once its three lists have loaded. */
	static CreateNewInformActivity openNotice() throws Exception {
		openClientTab().findViewById(R.id.new_inform).performClick();
		CreateNewInformActivity notice = launch(awaitStarted());
		// Each of the three recipient lists must have loaded before rows can be ticked.
		for (int id : new int[] { R.id.lv_member, R.id.lv_appointment, R.id.lv_consult }) {
			ListView list = (ListView) notice.findViewById(id);
			await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		}
		((TextView) notice.findViewById(R.id.et_title)).setText("年末义诊");
		((TextView) notice.findViewById(R.id.et_expand_edit)).setText("12月28日上午门诊免费测血压");
		return notice;
	}

	static CheckBox pick(CreateNewInformActivity notice, int listId, int row) {
		// getView with a null convert view builds a new row, and ticking its check box is enough
		// for the screen to record that recipient.
		ListView list = (ListView) notice.findViewById(listId);
		CheckBox box = (CheckBox) list.getAdapter().getView(row, null, list).findViewById(R.id.check_bg);
		box.setChecked(true);
		return box;
	}

	@Test
	public void massNoticeToPickedPatientsWithAPhotoIsSentAndShowsInTheHistory() throws Exception {
		CreateNewInformActivity notice = openNotice();
		notice.findViewById(R.id.ll_select).performClick();
		pick(notice, R.id.lv_member, 0);
		pick(notice, R.id.lv_appointment, 2);
		pick(notice, R.id.lv_consult, 1);
		pick(notice, R.id.lv_member, 1).setChecked(false); // 刘洋 ticked and unticked among the members
		notice.findViewById(R.id.tv_finish).performClick();
		// Recipient names are shown in pick order: the member row, the appointment row, then the
		// consult row. 刘洋 appears from the consult row even though the member tick was undone.
		assertEquals("张伟,陈静,刘洋", text(notice.getWindow().getDecorView(), R.id.tv_object));

		((ViewGroup) notice.findViewById(R.id.publish_images_gv)).getChildAt(0).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.photo).performClick();
		Intent gallery = shadowOf(notice).getNextStartedActivityForResult().intent;
		File photo = new File(((Uri) gallery.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		shadowOf(notice).receiveResult(gallery, Activity.RESULT_OK, new Intent());
		notice.findViewById(R.id.btn_send_inform).performClick();
		await(() -> notice.isFinishing());
		assertTrue(ShadowToast.showedToast("发送成功"));
		Map<String, Object> sent = Backend.store().find("notices", "title", "年末义诊");
		// The recipients' ids are stored comma-separated in the same order as the names shown.
		assertEquals("1,3,2", sent.get("user_id"));
		assertEquals("12月28日上午门诊免费测血压", sent.get("message"));
		assertTrue(String.valueOf(sent.get("pic")).endsWith(".jpg"));

		// The client tab is reopened, and its notice page must list the new notice in its history.
		ListView history = rows(page(openClientTab(), 2), R.id.expandmsg_lv, 1, R.id.expandmsg_tittle, "年末义诊");
		assertEquals("12月28日上午门诊免费测血压", text(history.getAdapter().getView(1, null, history), R.id.expandmsg_content));
	}

	@Test
	public void aRecycledMemberRowTicksTheMemberItShows() throws Exception {
		CreateNewInformActivity notice = openNotice();
		notice.findViewById(R.id.ll_select).performClick();
		ListView list = (ListView) notice.findViewById(R.id.lv_member);
		// Row 0's view is passed as the convert view for position 1, so the adapter reuses it.
		// Ticking it must select 刘洋, the member at position 1, and not the member the view showed
		// before.
		View row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
		((CheckBox) row.findViewById(R.id.check_bg)).setChecked(true);
		notice.findViewById(R.id.tv_finish).performClick();
		assertEquals("刘洋", text(notice.getWindow().getDecorView(), R.id.tv_object));
	}

	@Test
	public void massNoticeWithoutRecipientsIsRefusedByTheScreen() throws Exception {
		CreateNewInformActivity notice = openNotice();
		notice.findViewById(R.id.btn_send_inform).performClick();
		assertTrue(ShadowToast.showedToast("请选择接收客户"));
		assertFalse(notice.isFinishing());
		// No notice with this title and an empty recipient list may have reached the store.
		assertEquals(null, Backend.store().find("notices", "title", "年末义诊", "user_id", ""));
	}

	/** The notice screen opened on a session that expired meanwhile, once its three lists were refused. */
	static CreateNewInformActivity openNoticeOnAnExpiredSession() throws Exception {
		signIn();
		// The prefs token no longer matches the store, so each of the three list requests is
		// refused and each one starts the login screen once, which the loop checks.
		save("msd", "token", "expired-elsewhere");
		CreateNewInformActivity notice = launch(intent(CreateNewInformActivity.class));
		for (int n = 0; n < 3; n++) {
			assertEquals(LoginActivity.class.getName(), awaitStarted().getComponent().getClassName());
		}
		notice.findViewById(R.id.ll_select).performClick();
		return notice;
	}

	@Test
	public void aGroupBoxTickedWhileTheListsFailedToLoadTicksNoOne() throws Exception {
		CreateNewInformActivity notice = openNoticeOnAnExpiredSession();
		((CheckBox) notice.findViewById(R.id.cb1)).setChecked(true);
		notice.findViewById(R.id.tv_finish).performClick();
		// With no list rows loaded, ticking the group box selects nobody, so the recipient text
		// stays empty.
		assertEquals("", text(notice.getWindow().getDecorView(), R.id.tv_object));
	}

	@Test
	public void closingTheSelectorWhileTheListsFailedToLoadPicksNoOne() throws Exception {
		CreateNewInformActivity notice = openNoticeOnAnExpiredSession();
		notice.findViewById(R.id.tv_finish).performClick();
		// Closing the selector with nothing picked leaves ll_select visible and the recipient text
		// empty.
		assertEquals(View.VISIBLE, notice.findViewById(R.id.ll_select).getVisibility());
		assertEquals("", text(notice.getWindow().getDecorView(), R.id.tv_object));
	}

	@Test
	public void recipientsUntickedAgainAreNoLongerSentTheNotice() throws Exception {
		CreateNewInformActivity notice = openNotice();
		((TextView) notice.findViewById(R.id.et_title)).setText("元旦停诊");
		notice.findViewById(R.id.ll_select).performClick();
		CheckBox box = pick(notice, R.id.lv_member, 0);
		notice.findViewById(R.id.tv_finish).performClick();
		assertEquals("张伟", text(notice.getWindow().getDecorView(), R.id.tv_object));
		notice.findViewById(R.id.ll_select).performClick();
		// Unticking the same row view that pick returned removes 张伟, so the send is refused for
		// lack of recipients.
		box.setChecked(false);
		notice.findViewById(R.id.tv_finish).performClick();
		assertEquals("", text(notice.getWindow().getDecorView(), R.id.tv_object));
		notice.findViewById(R.id.btn_send_inform).performClick();
		assertTrue(ShadowToast.showedToast("请选择接收客户"));
		assertFalse(notice.isFinishing());
	}

	@Test
	public void theClientHallsBackArrowReturnsToTheClientTab() throws Exception {
		openClientTab().findViewById(R.id.seek_iv).performClick();
		FindClientActivity hall = launch(awaitStarted());
		hall.findViewById(R.id.back_iv).performClick();
		assertTrue(hall.isFinishing());
		assertEquals("1", HomeActivity.mTabHost.getCurrentTabTag());
	}

	@Test
	public void selectAllTappedBeforeTheMemberListHasComeIsIgnoredAndAfterwardsTicksEveryone() throws Exception {
		View expand = page(openClientTab(), 2);
		expand.findViewById(R.id.btn_expand_new).performClick();
		expand.findViewById(R.id.select).performClick(); // the list is still on its way
		ListView members = (ListView) expand.findViewById(R.id.lv1);
		await(() -> members.getAdapter() != null && members.getAdapter().getCount() > 0);
		expand.findViewById(R.id.select).performClick();
		// Every member row, built fresh through getView, must show a ticked box after the second
		// select-all.
		for (int i = 0; i < members.getAdapter().getCount(); i++) {
			assertTrue(((CheckBox) members.getAdapter().getView(i, null, members).findViewById(R.id.check_bg)).isChecked());
		}
	}

	@Test
	public void finishTappedBeforeTheMemberListHasComeAsksForRecipients() throws Exception {
		View expand = page(openClientTab(), 2);
		expand.findViewById(R.id.btn_expand_new).performClick();
		expand.findViewById(R.id.finish).performClick(); // the list is still on its way
		assertTrue(ShadowToast.showedToast("请选择发送对象"));
		// The selection layout rl1 stays visible and the send layout stays hidden.
		assertEquals(View.VISIBLE, expand.findViewById(R.id.rl1).getVisibility());
		assertEquals(View.GONE, expand.findViewById(R.id.expandmsg_send_rl).getVisibility());
	}

	/** The notice tab's send, to all record patients, tapped on a client screen that is then closed. */
	static void sendAndLeave(String title, String token) throws Exception {
		signIn();
		// The screen is built directly with a controller, not through the tab, so the test can
		// pause, stop and destroy it.
		ActivityController<ClientManageActivity> screen = Robolectric.buildActivity(ClientManageActivity.class).setup();
		View expand = page(screen.get(), 2);
		expand.findViewById(R.id.btn_expand_new).performClick();
		ListView members = (ListView) expand.findViewById(R.id.lv1);
		await(() -> members.getAdapter() != null && members.getAdapter().getCount() > 0);
		expand.findViewById(R.id.select).performClick();
		for (int i = 0; i < members.getAdapter().getCount(); i++) {
			members.getAdapter().getView(i, null, members);
		}
		expand.findViewById(R.id.finish).performClick();
		((TextView) expand.findViewById(R.id.et_expand_title)).setText(title);
		((TextView) expand.findViewById(R.id.et_expand_edit)).setText("下周一门诊暂停");
		// Whether the server accepts the send depends only on this stored token.
		Backend.store().find("doctors", "doc_id", "1").put("token", token);
		synchronized (Backend.store()) { // the server answers once the screen is closed
			expand.findViewById(R.id.btn_expand_send).performClick();
			// The screen is destroyed inside the synchronized block, after the tap, so the reply
			// reaches a screen that is already gone.
			screen.pause().stop().destroy();
		}
	}

	@Test
	public void aNoticeStillUploadingWhenTheScreenIsClosedIsKeptInTheHistory() throws Exception {
		sendAndLeave("停诊通知", "client-test");
		// Even though its screen is gone, the send completes: the notice reaches the store, and it
		// is also written to the MSGDBUtil message list for doctor "1".
		await(() -> Backend.store().find("notices", "title", "停诊通知") != null);
		await(() -> {
			for (Map<String, Object> m : MSGDBUtil.getInstance(app()).getMessageList(0, "1")) {
				if ("停诊通知".equals(m.get("title"))) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void aNoticeRefusedAfterTheScreenIsClosedStillSaysSoAndStaysOutOfTheHistory() throws Exception {
		try {
			sendAndLeave("停诊通知二", "signed-in-elsewhere");
			// A refused send still shows its failure toast after the screen has closed, and its
			// title never appears in the local history.
			await(() -> ShadowToast.showedToast("发送失败"));
			for (Map<String, Object> m : MSGDBUtil.getInstance(app()).getMessageList(0, "1")) {
				assertFalse("停诊通知二".equals(m.get("title")));
			}
		} finally {
			Backend.store().find("doctors", "doc_id", "1").put("token", "client-test");
		}
	}

	/** Until the requests sent so far are answered: each on its own thread, which posts the reply before it ends. */
	static void answered() throws Exception {
		// Waits until no thread of a class nested in NetManagement (a name starting with
		// NetManagement$) is still running, then idles the main looper so that the replies those
		// threads posted are handled.
		await(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().startsWith(NetManagement.class.getName() + "$")));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aMemberListArrivingAfterTheScreenIsClosedIsLeftAlone() throws Exception {
		signIn();
		ActivityController<ClientManageActivity> screen = Robolectric.buildActivity(ClientManageActivity.class).setup();
		View expand = page(screen.get(), 2);
		answered(); // the other tabs' lists
		synchronized (Backend.store()) { // the server answers once the screen is closed
			expand.findViewById(R.id.btn_expand_new).performClick();
			screen.pause().stop().destroy();
		}
		// The test passes only if handling a member list that arrives for the destroyed screen
		// throws nothing.
		answered();
	}

	@After
	public void ordersUnprocessedAgain() {
		// Resets every seed order to "0" and RSV1003 to its seeded day, undoing the answers and
		// the move made by the tests.
		for (String sn : new String[] { "RSV1001", "RSV1002", "RSV1003" }) {
			Backend.store().find("appointments", "rsv_sn", sn).put("is_accept_rsv", "0");
		}
		Backend.store().find("appointments", "rsv_sn", "RSV1003").put("rsv_time", "2026-12-22");
	}

	@Test
	public void anOrderAnsweredMeanwhileStaysAsItIsAndAnAnsweredOrderOffersNoAnswer() throws Exception {
		View orders = page(openClientTab(), 0);
		ListView list = rows(orders, R.id.myOder_lv, 3, R.id.order_number_tv, "编号：RSV1001");
		// Position 3 is the third data row, order RSV1003.
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
		ClientDetailsActivity details = launch(awaitStarted());
		Backend.store().find("appointments", "rsv_sn", "RSV1003").put("is_accept_rsv", "2"); // refused on another device
		details.findViewById(R.id.btnbtntbtnjieshou).performClick();
		// Accepting an order that another device has already refused fails with a toast, keeps the
		// screen open, and leaves the refused state "2".
		await(() -> ShadowToast.showedToast("操作失败"));
		assertFalse(details.isFinishing());
		assertEquals("2", state("RSV1003"));

		orders.findViewById(1).performClick(); // 已接受
		// Because @After resets the orders, only the seeded accepted order RSV1004 is listed, and
		// its detail hides all three answer buttons.
		list = rows(orders, R.id.myOder_lv, 1, R.id.order_number_tv, "编号：RSV1004");
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		ClientDetailsActivity accepted = launch(awaitStarted());
		assertEquals("预约状态：已接受", text(accepted.getWindow().getDecorView(), R.id.is_accept_reservation));
		for (int id : new int[] { R.id.btnbtntbtnjieshou, R.id.refusebtn, R.id.changeordertimebtn }) {
			assertEquals(View.GONE, accepted.findViewById(id).getVisibility());
		}
	}

	@Test
	public void anUnprocessedOrderMovesToAnotherDay() throws Exception {
		View orders = page(openClientTab(), 0);
		ListView list = rows(orders, R.id.myOder_lv, 3, R.id.order_number_tv, "编号：RSV1001");
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
		ClientDetailsActivity details = launch(awaitStarted());
		assertEquals("2026-12-22", text(details.getWindow().getDecorView(), R.id.appointment_time_tv2));
		details.findViewById(R.id.changeordertimebtn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) shadowOf(dialog).getView()).updateDate(2026, 11, 30);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> details.isFinishing());
		assertEquals("2026-12-30", Backend.store().find("appointments", "rsv_sn", "RSV1003").get("rsv_time"));
		// Moving an order to another day leaves it unprocessed at "0".
		assertEquals("0", state("RSV1003"));
	}
}
