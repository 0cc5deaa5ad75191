package com.norterix.net.microsearchdoctor.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.norterix.net.microsearchdoctor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the screens that send pictures: a camera / gallery chooser (layout activity_dialog) and
 * the system crop. Every target file is /sdcard/MSD/<millis>.jpg, named by getUri(), which also
 * points imagePath at it. Request codes: 1 gallery, 2 camera (the chat screens then crop it with
 * startPhotoZoom), 3 crop, 0 camera or gallery of createUploadDialog0. A picked gallery image is
 * copied into imagePath here, before the subclass reads it.
 */
public class BActivity extends Activity {
	/** The file the last started camera, gallery or crop request writes to. */
	protected String imagePath;

	/**
	 * Creates MSD on external storage if needed and returns a new file named after the current
	 * millis; imagePath is set to it.
	 */
	public Uri getUri() {
		File dir = new File(Environment.getExternalStorageDirectory(), "MSD");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, System.currentTimeMillis() + ".jpg");
		imagePath = file.getAbsolutePath();
		return Uri.fromFile(file);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("imagePath", imagePath);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		imagePath = savedInstanceState.getString("imagePath");
	}

	/**
	 * 裁剪: a 1:1 crop of 500x500 written to a new getUri() file, returned under request code 3.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 500);
		intent.putExtra("outputY", 500);
		intent.putExtra("return-data", false);
		startActivityForResult(intent, 3);
	}

	/**
	 * 拍照/相册: camera under request code 2, gallery (not cropped) under 1.
	 */
	public void createUploadDialogNotCrop() {
		showUploadDialog(2, 1);
	}

	/**
	 * 拍照/相册 with no crop at all, both under request code 0. May be called off the UI thread
	 * (EMRTemplateActivity calls it from JavaScript).
	 */
	public void createUploadDialog0() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showUploadDialog(0, 0);
			}
		});
	}

	private void showUploadDialog(final int cameraCode, final int galleryCode) {
		View view = LayoutInflater.from(this).inflate(R.layout.activity_dialog, null);
		final AlertDialog myDialog = new AlertDialog.Builder(this).create();
		myDialog.getWindow().setGravity(Gravity.BOTTOM);
		// The view is set after show(): AlertDialog installs its own layout when first shown.
		myDialog.show();
		myDialog.setContentView(view);
		Button camera = (Button) view.findViewById(R.id.camera);
		camera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
				startActivityForResult(intent, cameraCode);
				myDialog.dismiss();
			}
		});
		Button photo = (Button) view.findViewById(R.id.photo);
		photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri());
				startActivityForResult(intent, galleryCode);
				myDialog.dismiss();
			}
		});
		Button cancel = (Button) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				myDialog.dismiss();
			}
		});
	}

	/**
	 * For a gallery result (request 0 or 1) that names an image, copies it into imagePath unless
	 * the picker already wrote that file.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || (requestCode != 0 && requestCode != 1) || data == null || data.getData() == null) {
			return;
		}
		if (imagePath == null) {
			getUri();
		}
		File target = new File(imagePath);
		if (target.length() > 0) {
			return;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = getContentResolver().openInputStream(data.getData());
			out = new FileOutputStream(target);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
