/*
 * Runs a subclass's load() on an AsyncTask worker thread as soon as the object is constructed, and
 * passes its return value to result() on the UI thread. While isHint is true, a cancellable
 * progress dialog is shown before loading and dismissed afterwards. If the user dismisses that
 * dialog first, result() is not called.
 */
package com.norterix.net.microsearchdoctor.smack;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.norterix.net.microsearchdoctor.R;

public abstract class XmppLoadThread {
	ProgressDialog mdialog;
	boolean isHint = true;
	private Context c;

	protected abstract void result(Object t);

	@SuppressLint("NewApi")
	public XmppLoadThread(Context _mcontext) {
		c = _mcontext;
		// The task starts inside this constructor, so onPreExecute and load() may run before a
		// subclass constructor body has finished setting its own fields.
		new AsyncTask<Void, Integer, Object>() {

			@Override
			protected Object doInBackground(Void... arg0) {
				return load();
			}

			@Override
			protected void onPostExecute(Object result) {
				// Calls result() when no dialog is in use, or when the dialog is still showing; a
				// failed dialog creation leaves mdialog null and skips result().
				if (!isHint
						|| (mdialog != null && mdialog.isShowing())) {
					try {
						result(result);
					} catch (Throwable e) {
						e.printStackTrace();
					} finally {
						if (isHint) {
							try {
								if (mdialog != null && mdialog.isShowing())
									mdialog.dismiss();
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					}
				}
			}

			@Override
			protected void onPreExecute() {
				if (isHint) {
					try {
						mdialog = ProgressDialog.show(c, "提示",
								"数据正在加载中,请稍候...");
						mdialog.setCancelable(true);
						mdialog.setContentView(R.layout.dialog_loadding);
						mdialog.setIndeterminateDrawable(c.getResources()
								.getDrawable(R.drawable.progress_dialog_style));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}.execute();
	}

	protected abstract Object load();
	

}
