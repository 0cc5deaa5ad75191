/*
 * Builds a dialog whose views are made in code. builder must run first, because it creates the
 * Dialog and the two text views that setMsg, setCanceledOnTouchOutside, setNegativeButton, show
 * and dismiss all use. Each setter returns this for chaining.
 */
package com.norterix.net.microsearchdoctor.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/** iOS-style prompt: a white rounded box with a message and one button; its views are built in code. */
public class AlertDialog {

	private final Context context;
	private Dialog dialog;
	private TextView txt_msg;
	private TextView btn_neg;

	public AlertDialog(Context context) {
		this.context = context;
	}

	public AlertDialog builder() {
		// pad is 15dp converted to pixels; the message gets it on both sides and twice that above
		// and below.
		int pad = PixelUtil.dp2px(15, context);
		LinearLayout lLayout_bg = new LinearLayout(context);
		lLayout_bg.setOrientation(LinearLayout.VERTICAL);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.WHITE);
		bg.setCornerRadius(PixelUtil.dp2px(8, context));
		lLayout_bg.setBackgroundDrawable(bg);

		txt_msg = new TextView(context);
		txt_msg.setGravity(Gravity.CENTER);
		txt_msg.setTextColor(Color.BLACK);
		txt_msg.setTextSize(16);
		txt_msg.setPadding(pad, pad * 2, pad, pad * 2);
		lLayout_bg.addView(txt_msg, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		View line = new View(context);
		line.setBackgroundColor(0xFFC9C9C9);
		// Height 1 is one pixel, not 1dp, so the divider stays a hairline at any density.
		lLayout_bg.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

		btn_neg = new TextView(context);
		btn_neg.setGravity(Gravity.CENTER);
		btn_neg.setTextColor(0xFF037BFF);
		btn_neg.setTextSize(16);
		// The button stays hidden until setNegativeButton gives it text and a click handler.
		btn_neg.setVisibility(View.GONE);
		lLayout_bg.addView(btn_neg, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				PixelUtil.dp2px(43, context)));

		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(lLayout_bg, new ViewGroup.LayoutParams(
				(int) (PixelUtil.screen_width_px(context) * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT));
		if (dialog.getWindow() != null) {
			// A transparent window background keeps the default dialog frame from showing behind
			// the rounded white box.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		return this;
	}

	public AlertDialog setMsg(String msg) {
		// A null or empty message shows the placeholder 内容 instead of leaving the box blank.
		txt_msg.setText(msg == null || "".equals(msg) ? "内容" : msg);
		return this;
	}

	public AlertDialog setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	/** The button; it runs the listener and closes the dialog. */
	public AlertDialog setNegativeButton(String text, final View.OnClickListener listener) {
		// Null or empty text falls back to 取消.
		btn_neg.setText(text == null || "".equals(text) ? "取消" : text);
		btn_neg.setVisibility(View.VISIBLE);
		btn_neg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				}
				// The dialog closes after the listener runs, and also when no listener was given.
				dialog.dismiss();
			}
		});
		return this;
	}

	public void show() {
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}

	public boolean isShowing() {
		// Returns false before builder has created the dialog.
		return dialog != null && dialog.isShowing();
	}
}
