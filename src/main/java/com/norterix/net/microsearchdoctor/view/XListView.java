/*
 * Adds a header that grows with the finger and a loading footer to a ListView, and drives both
 * from the list's own touch events. A downward drag at the top enlarges the header content;
 * releasing it taller than mContentHeight sets the refreshing flag and calls onRefresh, and a
 * shorter pull collapses it. An upward drag with the last row visible, or a tap on the footer,
 * starts a load through startLoadMore. The two busy flags block repeated callbacks until
 * stopRefresh or stopLoadMore clears them.
 */
package com.norterix.net.microsearchdoctor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A ListView with a pull-down-to-refresh header and a pull-up (or tap) to-load-more footer, both
 * built in code. The header is always row 0, so the adapter's item N is list position N + 1.
 * The listener is told once per pull; the screen ends it with stopRefresh() / stopLoadMore().
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/** Fraction of the finger's travel that moves the header or footer. */
	private static final float OFFSET_RADIO = 1.8f;

	private IXListViewListener mListener;
	private LinearLayout mHeaderContent;
	private TextView mHeaderHint, mHeaderTime;
	private ProgressBar mHeaderProgress;
	private LinearLayout mFooterContent;
	private TextView mFooterHint;
	private ProgressBar mFooterProgress;
	private LinearLayout mFooter;
	/**
	 * The header height kept while refreshing, and the drag height needed to trigger a refresh; 60
	 * dp in pixels, set in init.
	 */
	private int mContentHeight;
	/**
	 * -1 means no touch position is known; onTouchEvent takes it from the next event.
	 */
	private float mLastY = -1;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;
	/**
	 * Makes setAdapter add the footer only once, however often the adapter changes.
	 */
	private boolean mFooterAdded = false;
	/**
	 * Set when an upward pull at the bottom has armed the footer; the next event that is neither
	 * down nor move then starts a load.
	 */
	private boolean mFooterReady = false;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mContentHeight = (int) (60 * context.getResources().getDisplayMetrics().density);

		LinearLayout header = new LinearLayout(context);
		header.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mHeaderContent = new LinearLayout(context);
		mHeaderContent.setGravity(Gravity.CENTER);
		mHeaderProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mHeaderProgress.setVisibility(GONE);
		mHeaderContent.addView(mHeaderProgress);
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setGravity(Gravity.CENTER);
		mHeaderHint = new TextView(context);
		mHeaderHint.setText("下拉刷新");
		mHeaderTime = new TextView(context);
		mHeaderTime.setTextSize(12);
		mHeaderTime.setVisibility(GONE);
		texts.addView(mHeaderHint);
		texts.addView(mHeaderTime);
		mHeaderContent.addView(texts);
		// The header content starts at height 0 and only its layout height changes while dragging,
		// so the header row exists but takes no space when idle.
		header.addView(mHeaderContent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		// Added as not selectable, so taps on it do not reach item click listeners.
		addHeaderView(header, null, false);

		mFooter = new LinearLayout(context);
		mFooter.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mFooterContent = new LinearLayout(context);
		mFooterContent.setGravity(Gravity.CENTER);
		// The footer is padded by a quarter of 60 dp above and below, which is 15 dp each.
		int padding = mContentHeight / 4;
		mFooterContent.setPadding(0, padding, 0, padding);
		mFooterProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mFooterProgress.setVisibility(GONE);
		mFooterHint = new TextView(context);
		mFooterHint.setText("查看更多");
		mFooterContent.addView(mFooterProgress);
		mFooterContent.addView(mFooterHint);
		// The footer content stays hidden until setPullLoadEnable(true).
		mFooterContent.setVisibility(GONE);
		mFooter.addView(mFooterContent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer goes in once, before the first adapter, so it stays the last row.
		if (!mFooterAdded) {
			mFooterAdded = true;
			addFooterView(mFooter, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// INVISIBLE hides the header's contents but keeps any current height taking space.
		mHeaderContent.setVisibility(enable ? VISIBLE : INVISIBLE);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (!enable) {
			mFooterContent.setVisibility(GONE);
			mFooterContent.setOnClickListener(null);
		} else {
			// Enabling clears a stale loading flag, so a load that was never stopped does not
			// block new ones.
			mPullLoading = false;
			mFooterContent.setVisibility(VISIBLE);
			setFooterState(false, false);
			mFooterContent.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		}
	}

	/** Shows "上次更新时间：" and the given text under the header hint. */
	public void setRefreshTime(String time) {
		mHeaderTime.setText("上次更新时间：" + time);
		mHeaderTime.setVisibility(VISIBLE);
	}

	public void stopRefresh() {
		// Has no effect unless a refresh is running.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderState(false, false);
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			setFooterState(false, false);
		}
	}

	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
		// Negative heights from an upward drag are clamped to 0.
		lp.height = Math.max(height, 0);
		mHeaderContent.setLayoutParams(lp);
	}

	private int getHeaderHeight() {
		// Reads the height last set in the layout params, not the measured one, so it is current
		// before layout runs.
		return mHeaderContent.getLayoutParams().height;
	}

	private void setHeaderState(boolean ready, boolean refreshing) {
		mHeaderProgress.setVisibility(refreshing ? VISIBLE : GONE);
		// Refreshing wins over ready: the loading text shows whenever refreshing is true.
		mHeaderHint.setText(refreshing ? "正在加载..." : ready ? "松开刷新数据" : "下拉刷新");
	}

	private void setFooterState(boolean ready, boolean loading) {
		mFooterReady = ready;
		mFooterProgress.setVisibility(loading ? VISIBLE : GONE);
		mFooterHint.setText(loading ? "正在加载..." : ready ? "松开载入更多" : "查看更多");
	}

	private void startLoadMore() {
		// Ignores taps and pulls while a load is running or loading is disabled, so onLoadMore
		// fires once until stopLoadMore.
		if (mPullLoading || !mEnablePullLoad) {
			return;
		}
		mPullLoading = true;
		setFooterState(false, true);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The first event may not be a down, so the start position is taken here.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Moves the header only at the top of the list and while it is already open or the
			// finger moves down, so normal scrolling is unaffected.
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || deltaY > 0)) {
				// Finger travel is divided by 1.8: a 90 px drag opens the header by 50 px.
				setHeaderHeight(getHeaderHeight() + (int) (deltaY / OFFSET_RADIO));
				// Once the header passes 60 dp the hint switches to release-to-refresh.
				setHeaderState(getHeaderHeight() > mContentHeight, false);
				// Keeps the list pinned to its first row while the header grows, so the rows do
				// not scroll instead.
				setSelection(0);
			} else if (mEnablePullLoad && !mPullLoading && getLastVisiblePosition() == getCount() - 1 && deltaY < 0) {
				setFooterState(true, false);
			}
			break;
		default:
			// Reset so that the next gesture takes a fresh start position.
			mLastY = -1;
			if (getFirstVisiblePosition() == 0 && getHeaderHeight() > 0 && !mPullRefreshing) {
				// Releasing past the threshold starts a refresh and holds the header at exactly 60
				// dp while it runs; a shorter pull shuts it.
				if (mEnablePullRefresh && getHeaderHeight() > mContentHeight) {
					mPullRefreshing = true;
					setHeaderState(false, true);
					setHeaderHeight(mContentHeight);
					if (mListener != null) {
						mListener.onRefresh();
					}
				} else {
					setHeaderState(false, false);
					setHeaderHeight(0);
				}
			}
			// An armed footer loads on release, even if the finger has moved since it was armed.
			if (mEnablePullLoad && !mPullLoading && mFooterReady) {
				startLoadMore();
			}
			break;
		}
		// The event is always passed on, so the list still scrolls and handles clicks itself.
		return super.onTouchEvent(ev);
	}
}
