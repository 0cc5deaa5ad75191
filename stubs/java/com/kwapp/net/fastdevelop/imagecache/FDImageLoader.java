// Stands in for the kwapp fastdevelop library (com.kwapp.net.fastdevelop) FDImageLoader: own code, written from the callers.
package com.kwapp.net.fastdevelop.imagecache;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.kwapp.net.fastdevelop.listener.FDImageLoaderListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

/**
 * One loader per process that hands on to Universal Image Loader's ImageLoader, so settings made
 * by one screen apply to all. The sub folder setting is only kept: UIL's disk cache folder is fixed
 * when it is initialised.
 */
public class FDImageLoader {
	private static FDImageLoader instance;
	/** The uri each view asked for last, so a late result does not land on a reused view. */
	private final Map<View, String> requested = new WeakHashMap<View, String>();
	private boolean bitmapShow = true;
	private String imageSubDirInSDCard;
	private int imageUpperLimitPix;
	private int defaultImage;
	private FDImageLoaderListener listener;

	private FDImageLoader(Context context) {
		if (!ImageLoader.getInstance().isInited()) {
			Context app = context.getApplicationContext();
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app != null ? app : context));
		}
	}

	public static synchronized FDImageLoader getInstance(Context context) {
		if (instance == null) {
			instance = new FDImageLoader(context);
		}
		return instance;
	}

	public void setBitmapShow(boolean bitmapShow) {
		this.bitmapShow = bitmapShow;
	}

	public void setImageSubDirInSDCard(String imageSubDirInSDCard) {
		this.imageSubDirInSDCard = imageSubDirInSDCard;
	}

	/** Loaded images are scaled down so that neither side exceeds pix (0: no limit). */
	public void setImageUpperLimitPix(int pix) {
		this.imageUpperLimitPix = pix;
	}

	/** Shown for an empty url and when loading fails (0: none). */
	public void setDefaultImage(int resId) {
		this.defaultImage = resId;
	}

	public void setFDImageLoaderListener(FDImageLoaderListener listener) {
		this.listener = listener;
	}

	/**
	 * Loads an http URL or a local file path (a missing leading "/" is added) asynchronously into
	 * view: the image of an ImageView, the background of other views. The listener then gets the
	 * bitmap with the url and with the view, on the UI thread.
	 */
	public void displayImage(final String urlOrPath, final View view) {
		final String uri = toUilUri(urlOrPath);
		synchronized (requested) {
			requested.put(view, uri);
		}
		if (uri == null) {
			runOnMain(new Runnable() {
				public void run() {
					showDefault(view);
				}
			});
			return;
		}
		int limit = imageUpperLimitPix;
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(limit > 0 ? ImageScaleType.EXACTLY : ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.handler(new Handler(Looper.getMainLooper())).build();
		// Its own id, so that loads of one uri for different views do not cancel each other.
		NonViewAware target = new NonViewAware(uri, new ImageSize(limit, limit), ViewScaleType.FIT_INSIDE) {
			public int getId() {
				return System.identityHashCode(this);
			}
		};
		ImageLoader.getInstance().displayImage(uri, target, options, new SimpleImageLoadingListener() {
			public void onLoadingComplete(String imageUri, View unused, final Bitmap bitmap) {
				runOnMain(new Runnable() {
					public void run() {
						FDImageLoaderListener l = listener;
						if (l != null) {
							l.bitmap(bitmap, urlOrPath);
						}
						if (!isCurrent(view, uri)) {
							return;
						}
						if (bitmapShow) {
							setImage(view, bitmap);
						}
						if (l != null) {
							l.bitmap(bitmap, view);
						}
					}
				});
			}

			public void onLoadingFailed(String imageUri, View unused, FailReason failReason) {
				runOnMain(new Runnable() {
					public void run() {
						if (isCurrent(view, uri)) {
							showDefault(view);
						}
					}
				});
			}
		});
	}

	/** The disk-cache file path of a url that was loaded before, or null. */
	public String getPath(String url) {
		String uri = toUilUri(url);
		File file = uri == null ? null : DiskCacheUtils.findInCache(uri, ImageLoader.getInstance().getDiskCache());
		return file != null && file.exists() ? file.getPath() : null;
	}

	private static String toUilUri(String urlOrPath) {
		if (TextUtils.isEmpty(urlOrPath)) {
			return null;
		}
		if (urlOrPath.startsWith("http") || urlOrPath.contains("://")) {
			return urlOrPath;
		}
		return "file://" + (urlOrPath.startsWith("/") ? "" : "/") + urlOrPath;
	}

	private boolean isCurrent(View view, String uri) {
		synchronized (requested) {
			return uri.equals(requested.get(view));
		}
	}

	@SuppressWarnings("deprecation")
	private void setImage(View view, Bitmap bitmap) {
		if (view instanceof ImageView) {
			((ImageView) view).setImageBitmap(bitmap);
		} else {
			view.setBackgroundDrawable(new BitmapDrawable(view.getResources(), bitmap));
		}
	}

	private void showDefault(View view) {
		if (defaultImage == 0 || !bitmapShow) {
			return;
		}
		if (view instanceof ImageView) {
			((ImageView) view).setImageResource(defaultImage);
		} else {
			view.setBackgroundResource(defaultImage);
		}
	}

	private void runOnMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}
}
