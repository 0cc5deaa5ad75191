/*
 * Shows images full screen, one per page, from the image_urls array. Each page is inflated when
 * the pager asks for it, loads its URL through FDImageLoader, and is removed from the container
 * when the pager drops it. The indicator text is set from viewpager_indicator with a 1-based
 * position and the total count.
 */
package com.norterix.net.microsearchdoctor.friends.img;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.norterix.net.microsearchdoctor.R;

/**
 * 全屏查看动态的图片：extra image_urls 为全部图片地址，image_index 为先显示的一张；左右滑动切换，点图关闭。
 */
public class ImagePagerActivity extends FragmentActivity {
	public static final String EXTRA_IMAGE_INDEX = "image_index";
	public static final String EXTRA_IMAGE_URLS = "image_urls";

	private ViewPager mPager;
	private TextView indicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);
		final String[] urls = getIntent().getStringArrayExtra(EXTRA_IMAGE_URLS);
		final FDImageLoader loader = FDImageLoader.getInstance(this);
		mPager = (ViewPager) findViewById(R.id.pager);
		indicator = (TextView) findViewById(R.id.indicator);
		mPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				// With no array in the intent there are zero pages.
				return urls == null ? 0 : urls.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// The page View itself is the key object that instantiateItem returns.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Inflated without attaching, because PagerAdapter requires the adapter to add the
				// page to the container itself, which addView below does.
				View page = LayoutInflater.from(ImagePagerActivity.this).inflate(R.layout.image_detail_fragment, container,
						false);
				ImageView image = (ImageView) page.findViewById(R.id.image);
				loader.displayImage(urls[position], image);
				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Example: the third of five images gives the arguments 3 and 5.
				indicator.setText(getString(R.string.viewpager_indicator, position + 1, urls.length));
			}
		});
		// The indicator is also set directly here, rather than waiting for onPageSelected to set
		// it for the first page shown.
		int index = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
		mPager.setCurrentItem(index);
		indicator.setText(getString(R.string.viewpager_indicator, index + 1, urls.length));
	}
}
