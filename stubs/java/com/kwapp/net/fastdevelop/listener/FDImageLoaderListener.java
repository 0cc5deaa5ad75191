// Stands in for the kwapp fastdevelop library (com.kwapp.net.fastdevelop) FDImageLoaderListener: own code, written from the callers.
package com.kwapp.net.fastdevelop.listener;

import android.graphics.Bitmap;
import android.view.View;

/** FDImageLoader calls both on the UI thread once an image has loaded. */
public interface FDImageLoaderListener {

	void bitmap(Bitmap bitmap, String url);

	void bitmap(Bitmap bitmap, View view);
}
