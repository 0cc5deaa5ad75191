/*
 * Lets PullToRefreshLayout start a pull only at the list's ends; an empty list allows both
 * directions.
 */
package com.norterix.net.microsearchdoctor.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** PullToRefreshLayout 的内容列表：首项在顶时可下拉，末项在底时可上拉 */
public class PullableListView extends ListView implements Pullable {

	public PullableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean canPullDown() {
		// Position 0 must be on screen with its top not scrolled above the list's edge.
		return getCount() == 0 || getFirstVisiblePosition() == 0 && getChildAt(0) != null && getChildAt(0).getTop() >= 0;
	}

	@Override
	public boolean canPullUp() {
		if (getCount() == 0) {
			return true;
		}
		int last = getLastVisiblePosition();
		// getChildAt takes an on-screen index, hence the shift by the first visible position.
		return last == getCount() - 1 && getChildAt(last - getFirstVisiblePosition()) != null
				&& getChildAt(last - getFirstVisiblePosition()).getBottom() <= getMeasuredHeight();
	}
}
