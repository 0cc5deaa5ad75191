/*
 * A base adapter that turns each row into a ViewHolder and passes it to the subclass's convert().
 * The holder inflates or reuses the row view. setDatas replaces the data list and addDatas appends
 * to it, and both refresh the view.
 */
package com.norterix.net.microsearchdoctor.report;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用适配器:子类只需实现 convert
 * */
public abstract class CommonAdapter<T> extends BaseAdapter {
	protected Context mContext;
	protected List<T> mDatas;
	protected final int mItemLayoutId;

	public CommonAdapter(Context context, List<T> mDatas, int itemLayoutId) {
		this.mContext = context;
		this.mDatas = mDatas;
		this.mItemLayoutId = itemLayoutId;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows; getItem has no such check, so it must only be called
		// with positions below getCount.
		return mDatas == null ? 0 : mDatas.size();
	}

	@Override
	public T getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = ViewHolder.get(mContext, convertView, parent, mItemLayoutId);
		convert(viewHolder, getItem(position));
		return viewHolder.getConvertView();
	}

	public abstract void convert(ViewHolder helper, T item);

	/**
	 * 替换全部数据
	 * */
	public void setDatas(List<T> datas) {
		// The caller's list is held as it is, so later changes the caller makes to it show after
		// the next refresh; null becomes an empty list.
		mDatas = datas == null ? new ArrayList<T>() : datas;
		notifyDataSetChanged();
	}

	/**
	 * 追加数据(加载更多)
	 * */
	public void addDatas(List<T> datas) {
		// addDatas appends into the current list, which may be the one the caller passed in, so
		// that caller sees the new rows too.
		if (mDatas == null) {
			mDatas = new ArrayList<T>();
		}
		if (datas != null) {
			mDatas.addAll(datas);
		}
		notifyDataSetChanged();
	}

	/**
	 * 当前显示的条数,没有数据时为 -1(不需要重新加载)
	 * */
	public int getDatasSize() {
		// An empty list and a null list both give -1, never 0.
		return mDatas == null || mDatas.isEmpty() ? -1 : mDatas.size();
	}
}
