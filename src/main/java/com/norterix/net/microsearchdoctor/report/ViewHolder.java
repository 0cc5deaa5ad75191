/*
 * Caches the child views of one list row so repeated lookups skip findViewById. get inflates a new
 * row with its holder when the adapter has no recycled row; otherwise it returns the holder stored
 * on that row. getView then fills the per-row cache lazily.
 */
package com.norterix.net.microsearchdoctor.report;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 通用的 ViewHolder:一行的控件按 id 缓存
 * */
public class ViewHolder {
	private final SparseArray<View> mViews = new SparseArray<View>();
	private final View mConvertView;

	private ViewHolder(Context context, ViewGroup parent, int layoutId) {
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		// The tag links the row back to this holder, and get reads it when the row is recycled.
		mConvertView.setTag(this);
	}

	/**
	 * 取得一行的 ViewHolder,没有可复用的行时新建
	 * */
	public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
		if (convertView == null) {
			return new ViewHolder(context, parent, layoutId);
		}
		// The cast assumes convertView was inflated by this class.
		return (ViewHolder) convertView.getTag();
	}

	public View getConvertView() {
		return mConvertView;
	}

	/**
	 * 按 id 取控件
	 * */
	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int viewId) {
		View view = mViews.get(viewId);
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			mViews.put(viewId, view);
		}
		return (T) view;
	}
}
