/*
 * Launches WelcomeActivity, and in one case Welcome, under Robolectric with different saved
 * preferences, then checks which screen is started next and the resulting login state. Preferences
 * are written with save before launch and read back with pref. The backend store is shared, so the
 * test that changes a doctor record puts it back in finally.
 */
package com.norterix.net.microsearchdoctor.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.norterix.net.microsearchdoctor.AppTest;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.guide.GuideActivity;
import com.norterix.net.microsearchdoctor.util.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Map;

import backend.Backend;

/** J1: the launcher's first run, a silent login, and a saved login the backend refuses. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

	@Test
	public void firstRunShowsGuideWhoseLastPageOpensHome() throws Exception {
		launch(intent(WelcomeActivity.class));
		Intent guide = awaitStarted();
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
		GuideActivity guideActivity = launch(guide);
		ViewPager pager = (ViewPager) guideActivity.findViewById(R.id.viewpager);
		// Jumps to index 3 without animation and idles the looper so the page holding the iv image
		// is built before it is looked up and clicked.
		pager.setCurrentItem(3, false);
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		ImageView last = (ImageView) guideActivity.findViewById(R.id.iv);
		last.performClick();
		assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());
		// Finishing the guide must leave p set to "1" in msd, the same flag the later tests save
		// to skip the guide.
		assertEquals("1", pref("msd", "p"));
	}

	@Test
	public void savedLoginLogsInSilently() throws Exception {
		// With p at "1" the guide is skipped, and the saved phone and password are what the
		// launcher logs in with.
		save("msd", "p", "1");
		save("login", "phone", PHONE);
		save("login", "pwd", PWD);
		launch(intent(WelcomeActivity.class));
		assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());
		assertTrue(MyApplication.LOGIN_IN);
		assertEquals("1", pref("msd", "doc_id"));
		// The token must be both kept in MyApplication and saved in msd, and must not be empty.
		assertEquals(MyApplication.TOKEN, pref("msd", "token"));
		assertFalse(MyApplication.TOKEN.isEmpty());
		assertEquals(PHONE + "@vsun", MyApplication.currentUser.getUser());
	}

	@Test
	public void refusedSavedLoginOpensHomeLoggedOut() throws Exception {
		save("msd", "p", "1");
		save("login", "phone", PHONE);
		// Only the password differs from the silent-login case, so the backend refuses the saved
		// login.
		save("login", "pwd", "wrong-password");
		launch(intent(WelcomeActivity.class));
		assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());
		assertFalse(MyApplication.LOGIN_IN);
		// A refused login still opens MainActivity, and leaves isLogin saved as "no".
		assertEquals("no", pref("login", "isLogin"));
	}

	@Test
	public void autoLoginOfAnAccountInState1OpensHome() throws Exception {
		Map<String, Object> doctor = Backend.store().find("doctors", "phone", PHONE);
		// Changes the shared doctor record in place, and the finally block below sets
		// account_state back to "0" for later tests.
		doctor.put("account_state", "1");
		try {
			save("login", "isLogin", "yes");
			save("login", "phone", PHONE);
			save("login", "pwd", PWD);
			Welcome welcome = launch(intent(Welcome.class));
			// Calls the animation callback directly rather than waiting for the splash animation;
			// the test expects this call to start HomeActivity and finish Welcome.
			welcome.onAnimationEnd(null);
			assertEquals(HomeActivity.class.getName(), awaitStarted().getComponent().getClassName());
			assertTrue(welcome.isFinishing());
		} finally {
			doctor.put("account_state", "0");
		}
	}
}
