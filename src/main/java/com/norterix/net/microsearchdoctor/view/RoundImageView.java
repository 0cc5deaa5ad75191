/*
 * A CircleImageView under another name with the same three constructors; it adds nothing of its
 * own.
 */
package com.norterix.net.microsearchdoctor.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 圆形头像：图片画在视图居中的最大圆内
 */
public class RoundImageView extends CircleImageView {

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
