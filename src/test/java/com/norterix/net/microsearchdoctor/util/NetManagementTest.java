/*
 * Calls NetManagement's getJson and getString against the backend and records each Message they
 * post to a main-looper Handler. It then checks the what codes and payloads: a first message with
 * what 2001, then 2002 carrying a parsed HashMap or the raw body. An unknown endpoint or an
 * unreachable server gives 2003 with a null obj.
 */
package com.norterix.net.microsearchdoctor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norterix.net.microsearchdoctor.AppTest;
import com.norterix.net.microsearchdoctor.constant.Interfaces;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/** The request and reply rules every screen rests on: NetManagement's replies. */
@RunWith(RobolectricTestRunner.class)
public class NetManagementTest extends AppTest {
	private final List<Message> replies = new ArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			// A copy is kept because the looper recycles the Message once handleMessage returns.
			replies.add(Message.obtain(msg));
		}
	};

	/**
	 * Waits until at least two replies have arrived and returns the latest; with the start message
	 * and one answer, that is the answer.
	 */
	private Message last() throws Exception {
		return await(new Callable<Message>() {
			public Message call() {
				return replies.size() > 1 ? replies.get(replies.size() - 1) : null;
			}
		});
	}

	@Test
	@SuppressWarnings("unchecked")
	public void getJsonStartsThenRepliesWithTheParsedMap() throws Exception {
		// Names and values pair up by position; the null password tests how an absent value is
		// sent.
		NetManagement.getNetManagement().getJson(app(), handler, new String[] { "phone", "pwd" },
				new String[] { PHONE, null }, Interfaces.DOC_LOGIN, null);
		Message reply = last();
		assertEquals(2001, replies.get(0).what);
		assertEquals(2002, reply.what);
		// a null value is sent as "", which the backend reads as a missing parameter
		assertEquals("-10001", ((HashMap<String, Object>) reply.obj).get("state"));
	}

	@Test
	public void getStringRepliesWithTheRawBody() throws Exception {
		NetManagement.getNetManagement().getString(app(), handler, new String[] { "phone", "pwd" },
				new String[] { "13811112222", "x" }, Interfaces.DOC_LOGIN, null);
		Message reply = last();
		assertEquals(2002, reply.what);
		// The raw body is only searched for the state code, not parsed.
		assertTrue(((String) reply.obj).contains("-10003"));
	}

	@Test
	public void aBodyThatIsNotJsonOrNoServerFails() throws Exception {
		// Replacing docLogin in the path gives an endpoint the backend does not have, called with
		// no parameters.
		NetManagement.getNetManagement().getJson(app(), handler, new String[0], new String[0],
				Interfaces.DOC_LOGIN.replace("docLogin", "noSuchEndpoint"), null);
		assertEquals(2003, last().what);
		assertNull(last().obj);
		// Cleared so that last() waits for two fresh replies from the second call instead of
		// returning the old ones.
		replies.clear();
		NetManagement.getNetManagement().getJson(app(), handler, new String[0], new String[0],
				"http://127.0.0.1:1/weixun/admin.php/interfaceDoctor/docLogin", null);
		assertEquals(2003, last().what);
	}
}
