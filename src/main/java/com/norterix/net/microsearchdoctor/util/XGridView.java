/*
 * A plain GridView subclass with the two standard constructors; it adds no behaviour, so its
 * height comes only from the layout.
 */
package com.norterix.net.microsearchdoctor.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 图片网格：高度由调用方按行数设置（布局里给定固定高度）
 */
public class XGridView extends GridView {
	public XGridView(Context context) {
		super(context);
	}

	public XGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
