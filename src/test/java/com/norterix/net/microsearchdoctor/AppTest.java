package com.norterix.net.microsearchdoctor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.norterix.net.microsearchdoctor.home.MainActivity;
import com.norterix.net.microsearchdoctor.service.XXService;
import com.norterix.net.microsearchdoctor.smack.XmppConnection;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.BindException;
import java.util.concurrent.Callable;

import backend.Backend;

/**
 * Base of the app's tests: the backend stand-in runs in this JVM on api.host (surefire sets it to 127.0.0.1:18080
 * before the Application is made), and the app's own requests run on their threads while the main looper is idled.
 */
public abstract class AppTest {
	protected static final String PHONE = "13800138000";
	protected static final String PWD = "123456";

	@BeforeClass
	public static void startBackend() throws Exception {
		try {
			Backend.start(Integer.parseInt(System.getProperty("api.host").replaceAll(".*:", "")));
		} catch (BindException alreadyRunning) {
			// another sandbox of this JVM runs it
		}
		MyApplication.LOGIN_IN = false;
	}

	/** Each test gets a new XMPP connection, as a new process would (logged out first, so the app does not reconnect). */
	@After
	public void closeXmpp() {
		MyApplication.LOGIN_IN = false;
		MainActivity.mXxService = null;
		if (XmppConnection.connection != null) {
			XmppConnection.connection.disconnect();
			XmppConnection.connection = null;
		}
	}

	/** Replies still on their way arrive while this test's screens live: after it they would reach the next test's start. */
	@After
	public void awaitRepliesOnTheirWay() throws Exception {
		await(() -> {
			for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
				for (StackTraceElement frame : stack) {
					if (frame.getClassName().startsWith(NetManagement.class.getName())) {
						return false;
					}
				}
			}
			return true;
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The system's part of bindService: makes XXService and hands its binder to whoever binds it. */
	protected static XXService provideXXService() {
		XXService service = Robolectric.buildService(XXService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), XXService.class),
				service.onBind(null));
		return service;
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static void save(String file, String key, String value) {
		FDSharedPreferencesUtil.save(app(), file, key, value);
	}

	protected static String pref(String file, String key) {
		return FDSharedPreferencesUtil.get(app(), file, key);
	}

	/** Idles the main looper until the condition holds; the app's requests answer from their own threads. */
	protected static <T> T await(Callable<T> value) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			T v = value.call();
			if (v != null && !Boolean.FALSE.equals(v)) {
				return v;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** The next activity the app started, once it has started one. */
	protected static Intent awaitStarted() throws Exception {
		return await(new Callable<Intent>() {
			public Intent call() {
				return shadowOf(app()).getNextStartedActivity();
			}
		});
	}

	/** Builds the activity the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T launch(Intent intent) throws Exception {
		Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	protected static Intent intent(Class<?> c) {
		return new Intent(app(), c);
	}
}
