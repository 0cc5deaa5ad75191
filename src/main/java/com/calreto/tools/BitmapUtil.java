package com.calreto.tools;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class BitmapUtil {

	/**
	 * A click effect for a background: the pressed state shows a darkened copy of the drawable,
	 * every other state the drawable itself. A null drawable gives null.
	 */
	public static Drawable newSelector(Context context, Drawable normal) {
		if (normal == null || normal.getConstantState() == null) {
			return normal;
		}
		Drawable pressed = normal.getConstantState().newDrawable(context.getResources()).mutate();
		pressed.setColorFilter(0xFFAAAAAA, PorterDuff.Mode.MULTIPLY);
		StateListDrawable selector = new StateListDrawable();
		selector.addState(new int[] { android.R.attr.state_pressed }, pressed);
		selector.addState(new int[] {}, normal);
		return selector;
	}
}
