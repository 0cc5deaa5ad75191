/*
 * Robolectric tests that launch ShareVsunActivity, click its friend button, and read back the
 * request that WXAPIFactory keeps in static fields. One test checks the session scene, title,
 * empty description, page URL and thumbnail. The other checks that without WeChat a toast appears
 * and no request is kept. The after-method clears those static fields, which outlive each test.
 */
package com.norterix.net.microsearchdoctor.wxshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norterix.net.microsearchdoctor.AppTest;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** J15: sharing the app to a WeChat chat, through the WeChat SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareVsunTest extends AppTest {

	@After
	public void noWeChat() {
		WXAPIFactory.wxAppInstalled = false;
		WXAPIFactory.lastRequest = null;
	}

	@Test
	public void sharesTheAppToAWeChatChat() throws Exception {
		ShareVsunActivity share = launch(intent(ShareVsunActivity.class));
		// The installed flag is set only after the launch, before the click.
		WXAPIFactory.wxAppInstalled = true;
		share.findViewById(R.id.btn_friend).performClick();
		SendMessageToWX.Req req = WXAPIFactory.lastRequest;
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertEquals("用微寻，更多患者找到您、更多患者黏着您，我是医生，我用微寻", req.message.title);
		assertEquals("", req.message.description);
		assertEquals(Interfaces.SHARE_VSUN, req.message.mediaObject.webpageUrl);
		// Decodes the thumbnail bytes back to a bitmap so that sameAs can compare its pixels with
		// the share_iv drawable.
		Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
		assertTrue(thumb.sameAs(BitmapFactory.decodeResource(share.getResources(), R.drawable.share_iv)));
	}

	@Test
	public void withoutWeChatNoRequestIsMade() throws Exception {
		// WeChat is not marked installed here, so the click should end at the toast.
		launch(intent(ShareVsunActivity.class)).findViewById(R.id.btn_friend).performClick();
		assertEquals("您还没有安装微信客户端", ShadowToast.getTextOfLatestToast());
		assertNull(WXAPIFactory.lastRequest);
	}
}
