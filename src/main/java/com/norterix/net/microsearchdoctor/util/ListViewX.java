/*
 * A ListView that measures itself tall enough for all of its rows.
 */
package com.norterix.net.microsearchdoctor.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 嵌在可滚动布局里的 ListView：高度展开到全部行，自身不滚动
 */
public class ListViewX extends ListView {
	public ListViewX(Context context) {
		super(context);
	}

	public ListViewX(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An AT_MOST spec with a huge height lets every row be measured. The shift keeps the size
		// within the bits a measure spec allows.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
