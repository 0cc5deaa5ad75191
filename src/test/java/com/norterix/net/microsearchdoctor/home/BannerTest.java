/*
 * Drives MainActivity's home banner under Robolectric against the backend's ad records. One test
 * checks the first and second banner pages and that a tap opens the ad's page. The other ends
 * every ad first and checks that the fallback adapter shows a bundled picture, then restores the
 * shared store in finally.
 */
package com.norterix.net.microsearchdoctor.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norterix.net.microsearchdoctor.AppTest;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.ImageBannerAdapter;
import com.norterix.net.microsearchdoctor.adapter.ImageBannerNullAdapter;
import com.norterix.net.microsearchdoctor.view.ViewFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;

import backend.Backend;

/** The home banner: the stand-in's ads show and turn, a tap opens the ad's page; with none, the local pictures show. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest extends AppTest {

	static String systemUrl(String name) {
		return "http://" + System.getProperty("api.host") + "/weixun/data/system/" + name;
	}

	@Test
	public void adsShowTurnAndOpenTheirPage() throws Exception {
		provideXXService();
		final ViewFlow flow = (ViewFlow) launch(intent(MainActivity.class)).findViewById(R.id.viewflow);
		// The adapter is swapped in once the ad list arrives, so the test polls for
		// ImageBannerAdapter before reading the selected view's tag.
		await(() -> flow.getAdapter() instanceof ImageBannerAdapter);
		assertEquals(systemUrl("ad1.png"), flow.getSelectedView().findViewById(R.id.banner_img).getTag());
		// Moving the main looper's clock on four seconds gives the ViewFlow's automatic turn its
		// chance to run, after which the second ad must be selected.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		View second = flow.getSelectedView().findViewById(R.id.banner_img);
		assertEquals(systemUrl("ad2.png"), second.getTag());
		second.performClick();
		BannerWebActivity page = launch(awaitStarted());
		assertEquals("基层医生培训计划", ((TextView) page.findViewById(R.id.title_nohome_tv)).getText().toString());
		assertEquals(systemUrl("ad2.html"), shadowOf((WebView) page.findViewById(R.id.wv_medicaltool)).getLastLoadedUrl());
	}

	@Test
	public void withNoAdsTheLocalPicturesShow() throws Exception {
		// Every ad map in the shared store is edited in place to an end date in the past, so the
		// app should find no current ad.
		for (Map<String, Object> ad : Backend.store().where("ads")) {
			ad.put("end_time", "2000-01-01");
		}
		try {
			provideXXService();
			ViewFlow flow = (ViewFlow) launch(intent(MainActivity.class)).findViewById(R.id.viewflow);
			// With no adapter change to poll for, the test sleeps for the reply and then idles the
			// main looper to run the posted UI work.
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(flow.getAdapter() instanceof ImageBannerNullAdapter);
			ImageView shown = (ImageView) flow.getSelectedView().findViewById(R.id.banner_img);
			assertEquals(R.drawable.ad_01, shadowOf(shown.getDrawable()).getCreatedFromResId());
		} finally {
			// Puts a far-future end date on every ad whether or not the assertions passed, so
			// tests sharing the store see live ads again.
			for (Map<String, Object> ad : Backend.store().where("ads")) {
				ad.put("end_time", "2099-12-31");
			}
		}
	}
}
