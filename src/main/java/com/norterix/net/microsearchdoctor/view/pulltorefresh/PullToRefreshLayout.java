/*
 * Moves a header, a content child and a footer together by one offset, pullY, to give
 * pull-to-refresh and pull-up-to-load. dispatchTouchEvent turns finger moves into pullY and a
 * state, onLayout places the three children from pullY, and changeState keeps the texts and icons
 * in step. A release past a threshold calls the listener and holds the header or footer open until
 * refreshFinish or loadmoreFinish shows the result; hide then snaps everything back.
 */
package com.norterix.net.microsearchdoctor.view.pulltorefresh;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norterix.net.microsearchdoctor.R;

/**
 * 下拉刷新、上拉加载的布局：子视图依次为头部(allview_refresh_head)、内容(Pullable)、底部(allview_load_more)。
 * 内容到顶时下拉超过头部高度松手即刷新，到底时上拉超过底部高度松手即加载；完成后由调用者 refreshFinish/loadmoreFinish。
 */
public class PullToRefreshLayout extends RelativeLayout {
	/**
	 * Any result other than this shows the failure text and icon.
	 */
	public static final int SUCCEED = 0;

	/**
	 * DONE has no case in changeState, so it changes only the state field.
	 */
	private static final int INIT = 0, RELEASE_TO_REFRESH = 1, REFRESHING = 2, RELEASE_TO_LOAD = 3, LOADING = 4, DONE = 5;

	public interface OnRefreshListener {
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);

		void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}

	private int state = INIT;
	private OnRefreshListener mListener;
	/**
	 * When false, an upward drag never brings the footer into view, so loading more cannot start.
	 */
	private boolean canPullUp = true;
	private float lastY;
	/** 下拉（正）或上拉（负）的距离 */
	private float pullY;
	/**
	 * Filled by onFinishInflate from children 0, 1 and 2, so the layout needs at least three
	 * children in that order, and the middle one must implement Pullable.
	 */
	private View refreshView, pullableView, loadmoreView;
	private ImageView pullIcon, refreshStateIcon, pullupIcon, loadStateIcon;
	private TextView refreshStateText, loadStateText;
	private final Handler handler = new Handler();

	public PullToRefreshLayout(Context context) {
		super(context);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public void setPullLoadEnable(boolean enable) {
		canPullUp = enable;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		refreshView = getChildAt(0);
		pullableView = getChildAt(1);
		loadmoreView = getChildAt(2);
		pullIcon = (ImageView) refreshView.findViewById(R.id.pull_icon);
		refreshStateText = (TextView) refreshView.findViewById(R.id.state_tv);
		refreshStateIcon = (ImageView) refreshView.findViewById(R.id.state_iv);
		pullupIcon = (ImageView) loadmoreView.findViewById(R.id.pullup_icon);
		loadStateText = (TextView) loadmoreView.findViewById(R.id.loadstate_tv);
		loadStateIcon = (ImageView) loadmoreView.findViewById(R.id.loadstate_iv);
	}

	/**
	 * Only the texts the new state owns change; INIT also resets both icons, undoing what
	 * refreshFinish or loadmoreFinish showed.
	 */
	private void changeState(int to) {
		state = to;
		switch (state) {
		case INIT:
			refreshStateText.setText(R.string.pull_to_refresh);
			loadStateText.setText(R.string.pullup_to_load);
			refreshStateIcon.setVisibility(View.GONE);
			loadStateIcon.setVisibility(View.GONE);
			pullIcon.setVisibility(View.VISIBLE);
			pullupIcon.setVisibility(View.VISIBLE);
			break;
		case RELEASE_TO_REFRESH:
			refreshStateText.setText(R.string.release_to_refresh);
			break;
		case REFRESHING:
			refreshStateText.setText(R.string.refreshing);
			break;
		case RELEASE_TO_LOAD:
			loadStateText.setText(R.string.release_to_load);
			break;
		case LOADING:
			loadStateText.setText(R.string.loading);
			break;
		}
	}

	public void refreshFinish(int refreshResult) {
		refreshStateIcon.setVisibility(View.VISIBLE);
		pullIcon.setVisibility(View.GONE);
		refreshStateText.setText(refreshResult == SUCCEED ? R.string.refresh_succeed : R.string.refresh_fail);
		refreshStateIcon.setImageResource(refreshResult == SUCCEED ? R.drawable.allview_refresh_succeed
				: R.drawable.allview_refresh_failed);
		hide();
	}

	public void loadmoreFinish(int refreshResult) {
		loadStateIcon.setVisibility(View.VISIBLE);
		pullupIcon.setVisibility(View.GONE);
		loadStateText.setText(refreshResult == SUCCEED ? R.string.load_succeed : R.string.load_fail);
		loadStateIcon.setImageResource(refreshResult == SUCCEED ? R.drawable.allview_load_succeed
				: R.drawable.allview_load_failed);
		hide();
	}

	/** 结果显示一秒后收起 */
	private void hide() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				changeState(DONE);
				// The offset goes to zero and the layout is redone before the texts return to
				// their pull prompts.
				pullY = 0;
				requestLayout();
				changeState(INIT);
			}
		}, 1000);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// While a refresh or load runs, moves pass to the children and pullY keeps its held
			// value.
			if (state == REFRESHING || state == LOADING) {
				break;
			}
			// Halving adds drag resistance: with a 120 px header the finger must travel 240 px
			// down to reach RELEASE_TO_REFRESH.
			float dy = (ev.getY() - lastY) / 2;
			lastY = ev.getY();
			// Once a pull has begun it continues whatever the content's scroll position, and
			// moving back clamps at zero: a pull of 20 with dy -50 ends at 0 and does not become a
			// pull-up in the same move.
			if (pullY > 0 || pullY == 0 && dy > 0 && ((Pullable) pullableView).canPullDown()) {
				pullY = Math.max(0, pullY + dy);
				changeState(pullY >= refreshView.getMeasuredHeight() ? RELEASE_TO_REFRESH : INIT);
			} else if (canPullUp && (pullY < 0 || dy < 0 && ((Pullable) pullableView).canPullUp())) {
				pullY = Math.min(0, pullY + dy);
				changeState(-pullY >= loadmoreView.getMeasuredHeight() ? RELEASE_TO_LOAD : INIT);
			} else {
				break;
			}
			requestLayout();
			// Consuming the move keeps the content from scrolling while it is being pulled.
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (state == RELEASE_TO_REFRESH) {
				changeState(REFRESHING);
				// Holding pullY at the header's height keeps the header fully shown while the
				// refresh runs.
				pullY = refreshView.getMeasuredHeight();
				if (mListener != null) {
					mListener.onRefresh(this);
				}
			} else if (state == RELEASE_TO_LOAD) {
				changeState(LOADING);
				pullY = -loadmoreView.getMeasuredHeight();
				if (mListener != null) {
					mListener.onLoadMore(this);
				}
			} else if (state != REFRESHING && state != LOADING) {
				// A release short of the threshold snaps back; a refresh or load in progress keeps
				// its held offset.
				pullY = 0;
			}
			requestLayout();
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The header sits just above the content and the footer just below it, so at offset 0 both
		// lie outside the layout's edges.
		int offset = (int) pullY;
		refreshView.layout(0, offset - refreshView.getMeasuredHeight(), refreshView.getMeasuredWidth(), offset);
		pullableView.layout(0, offset, pullableView.getMeasuredWidth(), offset + pullableView.getMeasuredHeight());
		loadmoreView.layout(0, offset + pullableView.getMeasuredHeight(), loadmoreView.getMeasuredWidth(),
				offset + pullableView.getMeasuredHeight() + loadmoreView.getMeasuredHeight());
	}
}
