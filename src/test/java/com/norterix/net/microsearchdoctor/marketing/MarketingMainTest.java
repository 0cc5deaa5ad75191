package com.norterix.net.microsearchdoctor.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.home.HomeActivity;
import com.norterix.net.microsearchdoctor.home.MainActivity;
import com.norterix.net.microsearchdoctor.marketing.keyword.KeywordActivity;
import com.norterix.net.microsearchdoctor.marketing.star.StarDoctorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The tile 营销推广 opens HomeActivity's tab 2, the marketing hub, whose buttons open the screens; and its gate. */
@RunWith(RobolectricTestRunner.class)
public class MarketingMainTest extends MarketingTest {

	/**
	 * Tile 03, then HomeActivity on tab 2. Robolectric cannot start an activity inside another (LocalActivityManager), so
	 * the test does the tab host's part: it builds the tab's page with the intent HomeActivity gives it, as its child.
	 */
	private MarketingMainActivity openHub() throws Exception {
		MainActivity main = launch(intent(MainActivity.class));
		main.findViewById(R.id.ll_03).performClick();
		Intent tab = awaitStarted();
		assertEquals(2, tab.getIntExtra("tab", 0));
		HomeActivity home = launch(tab);
		assertEquals("2", HomeActivity.mTabHost.getCurrentTabTag());
		ActivityController<MarketingMainActivity> page = Robolectric.buildActivity(MarketingMainActivity.class,
				new Intent(home, MarketingMainActivity.class).putExtras(tab)).create();
		shadowOf(page.get()).setParent(home);
		return page.start().resume().visible().get();
	}

	@Test
	public void tileOpensTheHubWhoseButtonsOpenTheScreens() throws Exception {
		signIn("0");
		MarketingMainActivity hub = openHub();
		assertEquals(View.VISIBLE, hub.findViewById(R.id.rel_show).getVisibility());
		hub.findViewById(R.id.btn_keyword).performClick();
		assertEquals(KeywordActivity.class.getName(), awaitStarted().getComponent().getClassName());
		hub.findViewById(R.id.btn_star_recommend).performClick();
		assertEquals(StarDoctorActivity.class.getName(), awaitStarted().getComponent().getClassName());
	}

	@Test
	public void anUncertifiedDoctorGetsTheNoticeInstead() throws Exception {
		signIn("0");
		save("msd", "is_authen", "2");
		MarketingMainActivity hub = openHub();
		assertEquals(View.GONE, hub.findViewById(R.id.rel_show).getVisibility());
		AlertDialog notice = latestDialog();
		assertTrue(notice.isShowing());
		notice.findViewById(R.id.yes_btn).performClick();
		assertFalse(notice.isShowing());
	}

	@Test
	public void theNoticeStillOpenOnReturnIsClosedByItsButton() throws Exception {
		signIn("0");
		save("msd", "is_authen", "2");
		MarketingMainActivity hub = openHub();
		AlertDialog notice = latestDialog();
		hub.onResume(); // back to the hub with the notice still open
		latestDialog().findViewById(R.id.yes_btn).performClick();
		assertFalse(notice.isShowing());
	}
}
