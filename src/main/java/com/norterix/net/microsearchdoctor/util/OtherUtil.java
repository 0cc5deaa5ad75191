package com.norterix.net.microsearchdoctor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Picture helpers for uploads and shares. */
public class OtherUtil {

	public static int sdkVersion = Build.VERSION.SDK_INT;

	/** Longest side, in pixels, of a picture made for upload. */
	private static final int MAX_SIDE = 1024;

	private static OtherUtil instance;

	public static synchronized OtherUtil getInstance() {
		if (instance == null) {
			instance = new OtherUtil();
		}
		return instance;
	}

	/** A scaled-down JPEG copy of the picture for upload; its path, or "" when it cannot be read. */
	public static String decodeFile(String path) {
		return scaledCopy(path, 80);
	}

	/** A scaled-down copy saved at the given JPEG quality; its path, or "" when it cannot be read. */
	public String compressImage(String path, int quality) {
		return scaledCopy(path, quality);
	}

	/** The bitmap as PNG bytes; recycles it when needRecycle is true. */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle) {
			bmp.recycle();
		}
		return out.toByteArray();
	}

	private static String scaledCopy(String path, int quality) {
		if (path == null || "".equals(path) || !new File(path).isFile()) {
			return "";
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return "";
		}
		File dir = new File(Environment.getExternalStorageDirectory(), "MSD");
		dir.mkdirs();
		File out = new File(dir, "s" + System.currentTimeMillis() + ".jpg");
		FileOutputStream stream = null;
		try {
			stream = new FileOutputStream(out);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
			return out.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			bitmap.recycle();
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
