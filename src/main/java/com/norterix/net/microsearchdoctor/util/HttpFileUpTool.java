package com.norterix.net.microsearchdoctor.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Blocking multipart POSTs (form fields plus image files). Call off the main thread. The reply
 * body comes back as text; any failure (no connection, HTTP status other than 200) gives "".
 */
public class HttpFileUpTool {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final ContentType TEXT = ContentType.create("text/plain", UTF8);

	/**
	 * Sends params as text parts and every file of files as a part named fileField (e.g. "pic[]"),
	 * in the map's order. files maps a name to its file; the part carries the file's own name.
	 * A non-empty loadingText is shown in a progress dialog while the upload runs.
	 */
	public String postMulti(Context context, String url, Map<String, String> params, Map<String, File> files,
			String fileField, String loadingText) {
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, UTF8);
		addFields(entity, params);
		if (files != null) {
			for (File file : files.values()) {
				entity.addPart(fileField, new FileBody(file));
			}
		}
		return post(context, url, entity, loadingText);
	}

	/**
	 * Like postMulti with several file groups: fileMaps maps a group (e.g. "pic_phy") to its files,
	 * and each file goes out as a part named group + "[]".
	 */
	public String postMultiImgArray(Context context, String url, Map<String, String> params,
			Map<String, Map<String, File>> fileMaps, String loadingText) {
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, UTF8);
		addFields(entity, params);
		if (fileMaps != null) {
			for (Map.Entry<String, Map<String, File>> group : fileMaps.entrySet()) {
				String field = group.getKey().endsWith("[]") ? group.getKey() : group.getKey() + "[]";
				if (group.getValue() == null) {
					continue;
				}
				for (File file : group.getValue().values()) {
					entity.addPart(field, new FileBody(file));
				}
			}
		}
		return post(context, url, entity, loadingText);
	}

	/** A null value is sent as "". */
	private void addFields(MultipartEntity entity, Map<String, String> params) {
		if (params == null) {
			return;
		}
		for (Map.Entry<String, String> param : params.entrySet()) {
			String value = param.getValue() == null ? "" : param.getValue();
			entity.addPart(param.getKey(), new StringBody(value, TEXT));
		}
	}

	private String post(Context context, String url, MultipartEntity entity, String loadingText) {
		ProgressDialog[] dialog = showLoading(context, loadingText);
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(entity);
			HttpResponse response = client.execute(httpPost);
			if (response.getStatusLine().getStatusCode() != 200) {
				return "";
			}
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			client.getConnectionManager().shutdown();
			hideLoading(context, dialog);
		}
	}

	/** Shows the dialog on the activity's UI thread; the array receives it once it is shown. */
	private ProgressDialog[] showLoading(Context context, final String loadingText) {
		final ProgressDialog[] holder = new ProgressDialog[1];
		if (!(context instanceof Activity) || loadingText == null || loadingText.length() == 0) {
			return holder;
		}
		final Activity activity = (Activity) context;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!activity.isFinishing()) {
					holder[0] = ProgressDialog.show(activity, null, loadingText, true, false);
				}
			}
		});
		return holder;
	}

	private void hideLoading(Context context, final ProgressDialog[] holder) {
		if (!(context instanceof Activity)) {
			return;
		}
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (holder[0] != null && holder[0].isShowing()) {
					holder[0].dismiss();
				}
			}
		});
	}
}
