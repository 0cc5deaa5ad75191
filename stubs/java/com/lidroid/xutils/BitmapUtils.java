// Stands in for xUtils 2 (com.lidroid.xutils) BitmapUtils: own code, written from the callers.
package com.lidroid.xutils;

import java.io.File;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.imageaware.ViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

/**
 * Hands loading and caching on to Universal Image Loader's process-wide ImageLoader. The disk
 * cache folder and memory size given here are not used: UIL keeps the configuration it was
 * initialised with (a default one when nobody initialised it).
 */
public class BitmapUtils {
	private boolean memoryCacheEnabled = true;
	private boolean diskCacheEnabled = true;

	public BitmapUtils(Context context, String diskCachePath, int memoryCacheSize) {
		if (!ImageLoader.getInstance().isInited()) {
			Context app = context.getApplicationContext();
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app != null ? app : context));
		}
	}

	public BitmapUtils configMemoryCacheEnabled(boolean enabled) {
		memoryCacheEnabled = enabled;
		return this;
	}

	public BitmapUtils configDiskCacheEnabled(boolean enabled) {
		diskCacheEnabled = enabled;
		return this;
	}

	public <T extends View> void display(T container, String uri) {
		display(container, uri, null, null);
	}

	public <T extends View> void display(T container, String uri, BitmapDisplayConfig displayConfig) {
		display(container, uri, displayConfig, null);
	}

	/**
	 * Loads an http URL or an absolute local path into container (the image of an ImageView, the
	 * background of other views). A null or empty uri only cancels an earlier load for the view.
	 */
	public <T extends View> void display(final T container, final String uri, final BitmapDisplayConfig displayConfig,
			final DefaultBitmapLoadCallBack<T> callBack) {
		ImageAware aware = container instanceof ImageView ? new ImageViewAware((ImageView) container)
				: new BackgroundAware(container);
		if (TextUtils.isEmpty(uri)) {
			ImageLoader.getInstance().cancelDisplayTask(aware);
			return;
		}
		DisplayImageOptions.Builder options = new DisplayImageOptions.Builder()
				.cacheInMemory(memoryCacheEnabled).cacheOnDisk(diskCacheEnabled)
				.handler(new Handler(Looper.getMainLooper()))
				.displayer(new BitmapDisplayer() {
					public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
						if (callBack == null) {
							imageAware.setImageBitmap(bitmap);
						} else {
							BitmapLoadFrom from = loadedFrom == LoadedFrom.MEMORY_CACHE ? BitmapLoadFrom.MEMORY_CACHE
									: loadedFrom == LoadedFrom.DISC_CACHE ? BitmapLoadFrom.DISK_CACHE : BitmapLoadFrom.URI;
							callBack.onLoadCompleted(container, uri, bitmap, displayConfig, from);
						}
					}
				});
		if (displayConfig != null) {
			options.bitmapConfig(displayConfig.getBitmapConfig());
		}
		ImageLoadingProgressListener progress = callBack == null ? null : new ImageLoadingProgressListener() {
			public void onProgressUpdate(String imageUri, View view, int current, int total) {
				if (total > 0) {
					callBack.onLoading(container, uri, displayConfig, total, current);
				}
			}
		};
		ImageLoader.getInstance().displayImage(toUilUri(uri), aware, options.build(), null, progress);
	}

	/** The disk-cache file of a uri that was loaded before, or null. */
	public File getBitmapFileFromDiskCache(String uri) {
		if (TextUtils.isEmpty(uri)) {
			return null;
		}
		File file = DiskCacheUtils.findInCache(toUilUri(uri), ImageLoader.getInstance().getDiskCache());
		return file != null && file.exists() ? file : null;
	}

	/** An absolute local path becomes a file:// uri; URLs stay as they are. */
	private static String toUilUri(String uri) {
		return uri.contains("://") ? uri : "file://" + uri;
	}

	/** Puts the image into the background of a view that is not an ImageView. */
	private static class BackgroundAware extends ViewAware {
		BackgroundAware(View view) {
			super(view);
		}

		@SuppressWarnings("deprecation")
		protected void setImageDrawableInto(Drawable drawable, View view) {
			view.setBackgroundDrawable(drawable);
		}

		@SuppressWarnings("deprecation")
		protected void setImageBitmapInto(Bitmap bitmap, View view) {
			view.setBackgroundDrawable(new BitmapDrawable(view.getResources(), bitmap));
		}
	}
}
