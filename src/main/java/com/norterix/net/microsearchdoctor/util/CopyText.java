/*
 * Shows a focusable popup with a single copy button that puts the given message on the clipboard
 * and closes the popup. The constructor inflates the layout and wires the button, so the caller
 * only needs to show it at a position.
 */
package com.norterix.net.microsearchdoctor.util;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.norterix.net.microsearchdoctor.R;

public class CopyText extends PopupWindow implements View.OnClickListener{

	Context context;
	String message;
	
	public CopyText(Context activity,String _message){
		context = activity;
		message = _message;
		initView(activity);
	}
	
	private void initView(Context context){
		View rootView = LayoutInflater.from(context).inflate(
				R.layout.copytext, null);
		View copy_text = rootView.findViewById(R.id.btn_copy_text);
		copy_text.setOnClickListener(this);
		setContentView(rootView);

		this.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		// A non-null background lets the focusable popup close on an outside touch or the back key
		// on older Android versions.
		this.setBackgroundDrawable(new BitmapDrawable());
		this.setTouchable(true);
	}
	

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_copy_text:
			System.out.println("哈哈");
			// Uses the legacy android.text ClipboardManager, which stores the message as plain
			// text.
			ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setText(message);
			dismiss();
			break;
		}
	}
}
