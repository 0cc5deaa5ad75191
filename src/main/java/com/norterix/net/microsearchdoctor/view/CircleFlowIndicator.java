/*
 * Draws a row of dots, one per item in a cycle, and a filled dot that slides between them as the
 * flow scrolls. ViewFlow supplies the dot count through getViewsCount and the scroll offset
 * through onScrolled; every callback only stores state and redraws.
 */
package com.norterix.net.microsearchdoctor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.norterix.net.microsearchdoctor.R;

/**
 * ViewFlow 的圆点指示器：一轮有几项就画几个圆点，跟着滑动的位置画出当前的那一个。 颜色和半径取自样式 CircleIndicator。
 */
public class CircleFlowIndicator extends View implements ViewFlowIndicator {
	private final Paint mActive = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mInactive = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRadius;
	private ViewFlow mViewFlow;
	private int mScrollX;

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleIndicator);
		mActive.setColor(a.getColor(R.styleable.CircleIndicator_activeColor, 0xffffffff));
		mInactive.setColor(a.getColor(R.styleable.CircleIndicator_inactiveColor, 0x66000000));
		// When the attribute is missing the radius is 4 pixels; getDimension returns pixels.
		mRadius = a.getDimension(R.styleable.CircleIndicator_radius, 4);
		a.recycle();
	}

	@Override
	public void setViewFlow(ViewFlow view) {
		mViewFlow = view;
		invalidate();
	}

	@Override
	public void onScrolled(int h, int v, int oldh, int oldv) {
		mScrollX = h;
		invalidate();
	}

	@Override
	public void onSwitched(View view, int position) {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mViewFlow == null || mViewFlow.getWidth() == 0) {
			return;
		}
		int count = mViewFlow.getViewsCount();
		// Dot centres are four radii apart, which leaves one diameter of gap between neighbours.
		float step = mRadius * 4;
		// Centres the row: in a 100 px view with radius 4 and 3 dots, the step is 16, so the first
		// centre is at (100 - 32) / 2 = 34.
		float left = (getWidth() - step * (count - 1)) / 2;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * step, y, mRadius, mInactive);
		}
		// Scroll measured in page widths and wrapped to one cycle: a scroll of 1.5 widths with 3
		// dots puts the active dot halfway between the second and third.
		float at = (float) mScrollX / mViewFlow.getWidth() % count;
		canvas.drawCircle(left + at * step, y, mRadius, mActive);
	}
}
