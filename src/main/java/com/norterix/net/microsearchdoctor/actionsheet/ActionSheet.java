/*
 * Builds a bottom-anchored dialog of buttons only when showMenu is called. Callers first add item
 * titles, a cancel title and a listener. showMenu then lays out one button per item, followed by a
 * cancel button. Each button's tag holds its index, so the one shared click handler always
 * dismisses the dialog and reports only item indexes to the listener.
 */
package com.norterix.net.microsearchdoctor.actionsheet;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部弹出的选项菜单：依次为各选项与取消按钮，点选项回调其序号（从 0 起）后关闭。
 */
public class ActionSheet extends Dialog implements View.OnClickListener {

	public interface MenuItemClickListener {
		void onItemClick(int itemPosition);
	}

	private final Activity activity;
	private String cancelTitle = "";
	private final List<String> items = new ArrayList<String>();
	private MenuItemClickListener listener;

	public ActionSheet(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	public void setCancelButtonTitle(String title) {
		cancelTitle = title;
	}

	public void addItems(String... titles) {
		for (String t : titles) {
			items.add(t);
		}
	}

	public void setItemClickListener(MenuItemClickListener listener) {
		this.listener = listener;
	}

	public void setCancelableOnTouchMenuOutside(boolean cancelable) {
		setCanceledOnTouchOutside(cancelable);
	}

	public void showMenu() {
		LinearLayout panel = new LinearLayout(activity);
		panel.setOrientation(LinearLayout.VERTICAL);
		// The loop runs items.size() + 1 times, and its last pass makes the cancel button. With
		// two items, the tags are 0 and 1 for the items and 2 for cancel.
		for (int i = 0; i <= items.size(); i++) {
			Button button = new Button(activity);
			button.setText(i < items.size() ? items.get(i) : cancelTitle);
			button.setTag(i);
			button.setOnClickListener(this);
			panel.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		setContentView(panel);
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		show();
	}

	@Override
	public void onClick(View v) {
		int position = (Integer) v.getTag();
		dismiss();
		// A tag equal to the item count belongs to the cancel button, so that click only
		// dismisses. Without a listener, an item click also only dismisses.
		if (position < items.size() && listener != null) {
			listener.onItemClick(position);
		}
	}
}
