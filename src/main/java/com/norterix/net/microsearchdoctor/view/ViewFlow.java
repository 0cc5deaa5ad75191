/*
 * Shows one adapter item at a time in a horizontal strip that holds only the current item and its
 * neighbours, and moves between them by drag, fling or a repeating timer. Touch release and the
 * timer both end in snapToPosition, which starts a Scroller; mScrollStep drives it on the Handler
 * frame by frame. When the scroller finishes, mScrollStep calls setCurrent to rebuild the window
 * around the new position and tells the indicator. mNextPosition marks a snap in progress and is
 * shared by the timer, layout and touch code, which hold off or cancel while it is set.
 */
package com.norterix.net.microsearchdoctor.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 横向翻页的视图流（首页广告栏）：一次显示适配器的一项，手指左右滑动或定时自动翻到相邻的一项，翻页后通知指示器。
 * 适配器可以无限循环（getCount 为 Integer.MAX_VALUE），这时用 setSideBuffer 给出一轮的项数，指示器按它画圆点。
 */
public class ViewFlow extends AdapterView<Adapter> {

	/** 翻到新的一项时回调 */
	public interface ViewSwitchListener {
		/**
		 * Called with the new current view and its adapter position after a snap animation
		 * finishes.
		 */
		void onSwitched(View view, int position);
	}

	/**
	 * Release speed in pixels per second beyond which the flow moves one item in the fling's
	 * direction, whatever the drag distance.
	 */
	private static final int SNAP_VELOCITY = 600;
	/**
	 * Delay between animation steps, about one frame at 60 Hz.
	 */
	private static final int FRAME = 16;
	/** 自动翻页的间隔（毫秒） */
	private static final long TIME_SPAN = 3000;

	private Adapter mAdapter;
	/** 当前显示的位置，以及 0 号子视图对应的位置（只保留当前项和左右各一项） */
	private int mCurrentPosition;
	private int mFirstBuffered;
	/**
	 * -1 when no snap is running; otherwise the position that setCurrent adopts when the scroller
	 * finishes.
	 */
	private int mNextPosition = -1;
	/**
	 * Length of one cycle of a looping adapter; kept at least 1 because onScrollChanged takes a
	 * modulo by it.
	 */
	private int mSideBuffer = 1;
	private final Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop;
	private float mLastMotionX;
	private boolean mDragging;
	private ViewFlowIndicator mIndicator;
	private final Handler mHandler = new Handler();

	private final Runnable mScrollStep = new Runnable() {
		@Override
		public void run() {
			// Each run advances the scroller and posts itself again until the animation ends; the
			// run after that commits the new position.
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), 0);
				mHandler.postDelayed(this, FRAME);
			} else if (mNextPosition >= 0) {
				int position = mNextPosition;
				// Cleared before setCurrent so that the layout pass it requests re-aligns the
				// scroll to the rebuilt window.
				mNextPosition = -1;
				setCurrent(position);
				if (mIndicator != null) {
					mIndicator.onSwitched(getSelectedView(), position);
				}
			}
		}
	};

	private final Runnable mAutoFlow = new Runnable() {
		@Override
		public void run() {
			// Skips a tick while the user drags or a snap is still running, but always posts
			// itself again, so the timer runs until stopAutoFlowTimer.
			if (!mDragging && mNextPosition < 0) {
				// At the last item of a finite adapter the target is clamped to the same position,
				// so the flow stays there.
				snapToPosition(mCurrentPosition + 1);
			}
			mHandler.postDelayed(this, TIME_SPAN);
		}
	};

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		removeAllViewsInLayout(); // 另一个适配器的视图不能复用
		// Rebuilds the window at position 0 for the new adapter; a null adapter leaves it empty.
		setCurrent(0);
	}

	@Override
	public View getSelectedView() {
		// Index of the current view among the children: position 0 is child 0, and any later
		// position is child 1, because the window starts one before it.
		int index = mCurrentPosition - mFirstBuffered;
		// null when the window is empty, as with no adapter or an empty one.
		return index < getChildCount() ? getChildAt(index) : null;
	}

	@Override
	public void setSelection(int position) {
		// Cancels any snap in progress so that its completion cannot override this jump.
		mScroller.forceFinished(true);
		mNextPosition = -1;
		setCurrent(position);
	}

	/** 一轮的项数（循环适配器的实际项数），指示器画这么多个圆点 */
	public void setSideBuffer(int count) {
		mSideBuffer = Math.max(count, 1);
	}

	public int getViewsCount() {
		return mSideBuffer;
	}

	public void setFlowIndicator(ViewFlowIndicator indicator) {
		mIndicator = indicator;
		// Hands the flow back to the indicator so it can read the cycle length and the width when
		// drawing.
		indicator.setViewFlow(this);
	}

	public void startAutoFlowTimer() {
		// Removing first keeps repeated starts from running two timers at once.
		mHandler.removeCallbacks(mAutoFlow);
		mHandler.postDelayed(mAutoFlow, TIME_SPAN);
	}

	public void stopAutoFlowTimer() {
		mHandler.removeCallbacks(mAutoFlow);
	}

	/** 以 position 为当前项，重新取它和左右两项的视图（旧视图交给适配器复用） */
	private void setCurrent(int position) {
		// Old children are collected before removal so the adapter can reuse them as convertView,
		// in order.
		List<View> old = new ArrayList<View>();
		for (int i = 0; i < getChildCount(); i++) {
			old.add(getChildAt(i));
		}
		removeAllViewsInLayout();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		// Clamps into range; with count 0 this gives 0 and no views are added.
		mCurrentPosition = Math.max(0, Math.min(position, count - 1));
		// The window is the current position and at most one neighbour on each side: current 5 of
		// 10 buffers 4 to 6, current 0 buffers 0 and 1.
		mFirstBuffered = Math.max(0, mCurrentPosition - 1);
		int last = Math.min(count - 1, mCurrentPosition + 1);
		for (int p = mFirstBuffered; count > 0 && p <= last; p++) {
			View child = mAdapter.getView(p, old.isEmpty() ? null : old.remove(0), this);
			// Children without layout params get MATCH_PARENT; onMeasure sizes them to the flow
			// anyway.
			LayoutParams params = child.getLayoutParams();
			addViewInLayout(child, -1, params != null ? params
					: new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT), true);
		}
		requestLayout();
		invalidate();
		// Scrolls so the current child fills the view; before the first layout getWidth() is 0,
		// and onLayout does the alignment instead.
		scrollTo((mCurrentPosition - mFirstBuffered) * getWidth(), 0);
	}

	private void snapToPosition(int position) {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		position = Math.max(0, Math.min(position, count - 1));
		// Only targets inside the current window have a view to scroll to; other requests, and any
		// request with an empty adapter, are ignored.
		if (count == 0 || position < mFirstBuffered || position >= mFirstBuffered + getChildCount()) {
			return;
		}
		mNextPosition = position;
		// Distance from the current scroll to the target child's left edge: with width 400, target
		// child index 2 and scroll 450, dx is 800 - 450 = 350.
		int dx = (position - mFirstBuffered) * getWidth() - getScrollX();
		mScroller.startScroll(getScrollX(), 0, dx, 0, 400);
		// Removing first keeps a single step loop running even when a new snap starts in the
		// middle of another.
		mHandler.removeCallbacks(mScrollStep);
		mHandler.post(mScrollStep);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every child is measured to exactly the flow's own size, so each item fills one page.
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Children sit side by side, one page wide each, and scrolling moves between them.
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		// During a drag or a snap the scroll is left alone so the finger or the animation is not
		// pulled back.
		if (!mDragging && mNextPosition < 0) {
			scrollTo((mCurrentPosition - mFirstBuffered) * width, 0);
		}
	}

	@Override
	protected void onScrollChanged(int h, int v, int oldh, int oldv) {
		super.onScrollChanged(h, v, oldh, oldv);
		// The window's start within one cycle is added so the indicator sees a position inside a
		// single cycle: with 3 items per cycle and mFirstBuffered 7, the offset is one width.
		if (mIndicator != null) {
			// 指示器看到的是一轮之内的位置
			int offset = (mFirstBuffered % mSideBuffer) * getWidth();
			mIndicator.onScrolled(h + offset, v, oldh + offset, oldv);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Claims the gesture once horizontal movement passes the touch slop, and cancels any
			// snap so the finger takes over.
			if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				mDragging = true;
				mScroller.forceFinished(true);
				mHandler.removeCallbacks(mScrollStep);
				mNextPosition = -1;
			}
			break;
		default:
			break;
		}
		// Returning true takes the rest of the gesture from the children, which then receive a
		// cancel.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// One tracker lives for one gesture; it is recycled on up or cancel.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new touch stops any animation midway, so the strip stays where the finger caught
			// it.
			mScroller.forceFinished(true);
			mHandler.removeCallbacks(mScrollStep);
			mNextPosition = -1;
			mLastMotionX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				mDragging = true;
			}
			if (mDragging) {
				// A finger moving left increases the scroll: moving from x 300 to 280 adds 20.
				int x = getScrollX() + (int) (mLastMotionX - ev.getX());
				mLastMotionX = ev.getX();
				// Clamped to the window's children, so a drag cannot go past the first or last
				// buffered view.
				scrollTo(Math.max(0, Math.min(x, (getChildCount() - 1) * getWidth())), 0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocity = mVelocityTracker.getXVelocity();
			// Without a fling, the child under the view's centre wins: width 400, scroll 250 and
			// mFirstBuffered 4 give 4 + 450 / 400 = 5.
			int nearest = mFirstBuffered + (getScrollX() + getWidth() / 2) / Math.max(getWidth(), 1);
			// A positive velocity means the finger moved right, so the previous item is chosen.
			if (velocity > SNAP_VELOCITY) {
				nearest = mCurrentPosition - 1;
			} else if (velocity < -SNAP_VELOCITY) {
				nearest = mCurrentPosition + 1;
			}
			mDragging = false;
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			// Targets are clamped, so flinging back at position 0 settles on 0.
			snapToPosition(nearest);
			break;
		default:
			break;
		}
		return true;
	}
}
