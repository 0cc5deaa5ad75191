package com.norterix.net.microsearchdoctor.util;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/** Shows web pictures through Universal Image Loader (set up by MyApplication), with one default picture per instance. */
public class ImageUtils {

	private final DisplayImageOptions options;

	public ImageUtils(Context context, int defaultRes) {
		// defaultRes is shown while loading, for an empty URL and on failure.
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.showImageOnLoading(defaultRes).showImageForEmptyUri(defaultRes).showImageOnFail(defaultRes)
				.build();
	}

	public void displayImage(String url, ImageView imageView) {
		ImageLoader.getInstance().displayImage(url, imageView, options);
	}
}
