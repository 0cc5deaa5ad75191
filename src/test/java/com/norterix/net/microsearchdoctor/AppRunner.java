package com.norterix.net.microsearchdoctor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (not a job test): runs the app from its launcher under Robolectric, follows the screens
 * it starts until it settles, then prints the screen reached with its visible texts and saves target/screen.png.
 * -Dstart.phone / -Dstart.pwd save a login first, as a later run would have it. As the host, it does the system's part
 * of binding XXService before it starts the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner extends AppTest {

	@Test
	public void start() throws Exception {
		if (System.getProperty("start.phone") != null) {
			save("msd", "p", "1");
			save("login", "phone", System.getProperty("start.phone"));
			save("login", "pwd", System.getProperty("start.pwd", ""));
		}
		provideXXService(); // the system's part of MainActivity's bindService, as in the tests
		Activity screen = launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
		long quiet = System.currentTimeMillis();
		while (System.currentTimeMillis() - quiet < 3000) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				screen = launch(next);
				quiet = System.currentTimeMillis();
			}
			Thread.sleep(50);
		}
		View root = screen.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		System.out.println("Screen reached: " + screen.getClass().getName());
		System.out.println("Visible texts:" + texts);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture: " + png.getAbsolutePath());
	}

	private static void collect(View v, StringBuilder texts) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			texts.append("\n  ").append(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), texts);
			}
		}
	}
}
