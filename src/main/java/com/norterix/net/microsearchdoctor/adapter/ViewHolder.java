/*
 * Caches a row's child views by id in a SparseArray kept as the row's tag, so each id is searched
 * once per row view.
 */
package com.norterix.net.microsearchdoctor.adapter;

import android.util.SparseArray;
import android.view.View;

/**
 * 列表行的控件缓存：按 id 取一次后存在行的 tag 里
 */
public class ViewHolder {
	@SuppressWarnings("unchecked")
	public static <T extends View> T get(View view, int id) {
		// The row's tag must be empty or already this cache; any other tag object makes this cast
		// fail.
		SparseArray<View> views = (SparseArray<View>) view.getTag();
		if (views == null) {
			views = new SparseArray<View>();
			view.setTag(views);
		}
		View child = views.get(id);
		if (child == null) {
			child = view.findViewById(id);
			views.put(id, child);
		}
		return (T) child;
	}
}
