// Stands in for xUtils 2 (com.lidroid.xutils) DefaultBitmapLoadCallBack: own code, written from the callers.
package com.lidroid.xutils.bitmap.callback;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;

/** BitmapUtils calls these on the main looper. */
public class DefaultBitmapLoadCallBack<T extends View> {

	/** Download progress; called only when the total size is known (total > 0). */
	public void onLoading(T container, String uri, BitmapDisplayConfig config, long total, long current) {
	}

	/** Shows the bitmap: the image of an ImageView, the background of other views. */
	@SuppressWarnings("deprecation")
	public void onLoadCompleted(T container, String uri, Bitmap bitmap, BitmapDisplayConfig config,
			BitmapLoadFrom from) {
		if (container instanceof ImageView) {
			((ImageView) container).setImageBitmap(bitmap);
		} else {
			container.setBackgroundDrawable(new BitmapDrawable(container.getResources(), bitmap));
		}
	}
}
