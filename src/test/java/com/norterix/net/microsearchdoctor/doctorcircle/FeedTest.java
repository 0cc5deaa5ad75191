/*
 * Exercises the circle's 动态 feed tab on top of CircleTest.circle(): reading posts and pictures,
 * paging by drag, liking, commenting, deleting and publishing. Each test changes the store's posts
 * and reviews tables, so keepFeed() copies both before a test and restoreFeed() empties them and
 * adds the copies back afterwards. feed() opens the tab and waits for the 10-post first page,
 * drag() gives the pull-to-refresh layout a finger-like gesture, popupItem() opens a row's
 * like/comment popup, and confirm() presses OK on the latest alert.
 */
package com.norterix.net.microsearchdoctor.doctorcircle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norterix.net.microsearchdoctor.AppTest;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.friends.img.ImagePagerActivity;
import com.norterix.net.microsearchdoctor.view.pulltorefresh.PullToRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.Backend;

/** Doctor circle: the feed (pages, pictures, likes, comments, deletes) and publishing a post. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest extends AppTest {
	/**
	 * The rows present before each test, also the post count the publish test compares against.
	 */
	private List<Map<String, Object>> posts, reviews;

	@Before
	public void keepFeed() {
		// The ArrayList copies fix which rows existed, whatever the store later does with its own
		// lists.
		posts = new ArrayList<Map<String, Object>>(Backend.store().where("posts"));
		reviews = new ArrayList<Map<String, Object>>(Backend.store().where("reviews"));
	}

	@After
	public void restoreFeed() {
		// Both tables are emptied and refilled from the copies, dropping the likes, comments and
		// post a test made and bringing back any post it deleted.
		Backend.store().remove("posts");
		Backend.store().remove("reviews");
		for (Map<String, Object> p : posts) {
			// No key field is passed, since each saved row already carries the id it had.
			Backend.store().add("posts", null, p);
		}
		for (Map<String, Object> r : reviews) {
			Backend.store().add("reviews", null, r);
		}
	}

	/** The circle's 动态 tab: answers its post list once the first page is in. */
	private static ListView feed(DoctorCircleMainActivity circle) throws Exception {
		circle.findViewById(R.id.rb_new_situation).performClick();
		ListView list = await(() -> (ListView) circle.findViewById(R.id.content_view));
		// The first page holds 10 posts; the paging checks count from this.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
		return list;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Drags on the view from one height to another, as a finger would. */
	private static void drag(View v, float fromY, float toY) {
		// All events share the down time t, with event times one millisecond apart; x stays at 100
		// throughout.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves split the distance evenly: from 400 to 100 the y values run 370, 340 and
			// so on down to 100.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	/** Taps the row's 评论 button and answers the like/comment popup's item. */
	private static View popupItem(View row, int id) {
		row.findViewById(R.id.review_btn).performClick();
		// Reads the app's latest shown PopupWindow, so it has to run right after the click that
		// opens it.
		return shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void feedPagesInAndOpensAPictureFullScreen() throws Exception {
		ListView list = feed(CircleTest.circle());
		View first = CircleTest.row(list, 0);
		// The newest post heads the list: 王建国's case-share post.
		assertEquals("王建国", text(first, R.id.nickname_number_txt));
		assertEquals("病例分享第12期：今日门诊心得", text(first, R.id.content_txt));
		// The post's first review is built through the inner review list's adapter.
		assertEquals("写得很好", text(((ListView) first.findViewById(R.id.review_list_lv)).getAdapter().getView(0, null, list),
				R.id.review_item_content_txt));
		GridView pictures = (GridView) first.findViewById(R.id.content_imgs_gv);
		assertEquals(2, pictures.getAdapter().getCount());
		// Tapping picture 1, the second, starts the full-screen viewer with that index and every
		// picture URL.
		pictures.performItemClick(null, 1, 1);
		Intent viewer = awaitStarted();
		assertEquals(1, viewer.getIntExtra("image_index", 0));
		assertTrue(viewer.getStringArrayExtra("image_urls")[1].endsWith("/weixun/data/system/feed2.png"));
		ImagePagerActivity pager = launch(viewer);
		// The indicator shows index plus one over the count: 2/2.
		assertEquals("2/2", text(pager.getWindow().getDecorView(), R.id.indicator));

		// pulled up at its end, the list pages in the rest
		list.setSelection(9);
		View refresh = list.getRootView().findViewById(R.id.refresh_view);
		// The drag below only loads more when the last post is in view.
		await(() -> list.getLastVisiblePosition() == 9);
		// A pull up from 400 to 100 at the end loads the remaining two posts, 12 in all.
		drag(refresh, 400, 100);
		await(() -> list.getAdapter().getCount() == 12);
		// A second pull at the end finds nothing more; after three seconds of looper time the
		// count is still 12.
		drag(refresh, 400, 100);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		assertEquals(12, list.getAdapter().getCount());
		// pulled down at its top, it starts again from the first page
		list.setSelection(0);
		await(() -> list.getFirstVisiblePosition() == 0);
		drag(refresh, 100, 400);
		// A pull down at the top reloads from the first page, back to 10.
		await(() -> list.getAdapter().getCount() == 10);
	}

	@Test
	public void likeTogglesAndOwnCommentAndPostAreDeleted() throws Exception {
		ListView list = feed(CircleTest.circle());
		View post = CircleTest.row(list, 1);
		assertEquals("李秀英", text(post, R.id.nickname_number_txt));
		// Row 1 is 李秀英's post, not the viewer's, so its delete button is invisible.
		assertEquals(View.INVISIBLE, post.findViewById(R.id.item_delete_publish_btn).getVisibility());
		TextView like = (TextView) popupItem(post, R.id.like);
		// The label 点赞 means the viewer has not liked it yet.
		assertEquals("点赞", like.getText().toString());
		like.performClick();
		await(() -> ShadowToast.showedToast("点赞成功"));
		// A like is stored as a review with review_content "approve" on content_id 11 by user 1.
		assertEquals(1, Backend.store().where("reviews", "content_id", "11", "review_user_id", "1", "review_content", "approve").size());
		await(() -> text(CircleTest.row(list, 1), R.id.tv_approve).contains("王建国"));
		like = (TextView) popupItem(CircleTest.row(list, 1), R.id.like);
		// Once liked, the same item reads 取消.
		assertEquals("取消", like.getText().toString());
		like.performClick();
		await(() -> ShadowToast.showedToast("取消点赞成功"));
		// Unliking removes the approve review altogether.
		assertEquals(0, Backend.store().where("reviews", "content_id", "11", "review_content", "approve").size());

		popupItem(CircleTest.row(list, 1), R.id.comment).performClick();
		View box = shadowOf(app()).getLatestPopupWindow().getContentView();
		box.findViewById(R.id.btn_publish_review).performClick();
		// An empty comment is refused at once, with no request to wait for.
		assertTrue(ShadowToast.showedToast("评论的内容不能为空"));
		((EditText) box.findViewById(R.id.et_review_content)).setText("同意您的看法");
		box.findViewById(R.id.btn_publish_review).performClick();
		await(() -> ShadowToast.showedToast("评论成功"));
		// Kept so the delete can be checked by this comment's review_id.
		Map<String, Object> comment = Backend.store().find("reviews", "content_id", "11", "review_content", "同意您的看法");
		ListView comments = await(() -> {
			ListView l = (ListView) CircleTest.row(list, 1).findViewById(R.id.review_list_lv);
			return l.getAdapter() != null && l.getAdapter().getCount() == 1 ? l : null;
		});
		// Tapping one's own comment asks whether to delete it.
		comments.performItemClick(null, 0, 0);
		confirm();
		await(() -> ShadowToast.showedToast("删除成功"));
		assertNull(Backend.store().find("reviews", "review_id", String.valueOf(comment.get("review_id"))));

		// Row 0 is the viewer's own post, content_id 12, so its delete button works.
		View own = CircleTest.row(list, 0);
		own.findViewById(R.id.item_delete_publish_btn).performClick();
		confirm();
		await(() -> ShadowToast.showedToast("删除信息成功。"));
		assertNull(Backend.store().find("posts", "content_id", "12"));
		// With the viewer's post gone, 李秀英's moves to the top.
		assertEquals("李秀英", text(CircleTest.row(list, 0), R.id.nickname_number_txt));
	}

	@Test
	public void postWithTextAndTwoPhotosHeadsTheFeed() throws Exception {
		DoctorCircleMainActivity circle = CircleTest.circle();
		ListView list = feed(circle);
		circle.findViewById(R.id.btn_publish).performClick();
		// The intent is kept to hand the result back to the circle later.
		Intent open = awaitStarted();
		SendPublishActivity publish = launch(open);
		for (int i = 0; i < 2; i++) {
			// Child i is the add tile each time: every added photo pushes the add tile one place
			// right.
			View add = ((android.view.ViewGroup) publish.findViewById(R.id.publish_images_gv)).getChildAt(i);
			add.performClick();
			// The dialog's photo item starts an activity for result with an EXTRA_OUTPUT file.
			ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.photo).performClick();
			Intent pick = shadowOf(publish).getNextStartedActivityForResult().intent;
			File photo = new File(((android.net.Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
			// Writes bytes into the file the app asked to be filled.
			try (FileOutputStream out = new FileOutputStream(photo)) {
				out.write(("photo " + i).getBytes());
			}
			// RESULT_OK with no data: the app reads the photo from its own output path.
			shadowOf(publish).receiveResult(pick, Activity.RESULT_OK, null);
		}
		// Two photos plus the add tile.
		assertEquals(3, ((android.view.ViewGroup) publish.findViewById(R.id.publish_images_gv)).getChildCount());

		publish.findViewById(R.id.validate_btn).performClick();
		// With no text the post is refused and nothing is stored.
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		assertEquals(posts.size(), Backend.store().where("posts").size());

		Thread.sleep(2100); // the screen takes one tap per two seconds
		((EditText) publish.findViewById(R.id.validate_content_et1)).setText("今天查房遇到一个罕见病例");
		publish.findViewById(R.id.validate_btn).performClick();
		await(() -> ShadowToast.showedToast("发表成功"));
		assertTrue(publish.isFinishing());
		// Result code 1 is what the circle is handed next.
		assertEquals(1, shadowOf(publish).getResultCode());
		// Handing result 1 back to the circle makes it reload the feed with the new post on top.
		shadowOf(circle).receiveResult(open, 1, null);
		await(() -> "今天查房遇到一个罕见病例".equals(text(CircleTest.row(list, 0), R.id.content_txt)));
		assertEquals(2, ((GridView) CircleTest.row(list, 0).findViewById(R.id.content_imgs_gv)).getAdapter().getCount());
	}
}
