/*
 * Displays one image from the "uri" intent extra in a ZoomableImageView through the BitmapUtils
 * returned by BitmapHelp. When the "isDownload" extra is true, it also shows a button that copies
 * that image into the device gallery. The save step reads the file from BitmapUtils's disk cache
 * instead of fetching it again, so it fails whenever the display load has not cached the file.
 * onCreate sets the layout before init, because ViewUtils.inject looks up the annotated views in
 * it.
 */
package com.norterix.net.microsearchdoctor.view;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;

import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.util.BitmapHelp;

import java.io.File;
import java.io.OutputStream;

/**
 * 显示图片
 *
 */
public class DisplayImageActivity extends Activity implements View.OnClickListener {
    @ViewInject(R.id.ziv_img)
    private ZoomableImageView ziv_img;
    /**
     * 加载图片工具类
     */
    private BitmapUtils bitmapUtils;

    /**
     * Source passed to bitmapUtils.display, and later the key into its disk cache when saving; an
     * empty value makes downloadImage fail at once.
     */
    private String uri = "";

    @ViewInject(R.id.btn_image_download)
    private Button btn_image_download;

    /**
     * Read from the "isDownload" extra; false hides the save button with GONE, so it takes no
     * layout space.
     */
    public boolean isDownload = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_image);
        init();
    }

    private void init() {
        // Injection must come first, because every later line of init uses the injected views.
        ViewUtils.inject(this);
        bitmapUtils = BitmapHelp.getBitmapUtils(getApplicationContext());
        uri = getIntent().getStringExtra("uri");
        isDownload = getIntent().getBooleanExtra("isDownload",false);
        bitmapUtils.display(ziv_img, uri);
        btn_image_download.setOnClickListener(this);
        if (isDownload) {
            btn_image_download.setVisibility(View.VISIBLE);
        } else {
            btn_image_download.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_image_download:
                downloadImage();
                break;
        }
    }

    /**
     * Saves only what is already cached: it decodes the file, inserts a new gallery row, writes
     * the bitmap into it as JPEG at quality 100, then broadcasts a media scan; a missing cache
     * file or any exception while writing shows the same failure message.
     */
    private void downloadImage() {
        if ("".equals(uri)) {
            FDToastUtil.show(this, "下载失败");
        } else {
            File file = bitmapUtils.getBitmapFileFromDiskCache(uri);
            if (file == null) {
                FDToastUtil.show(this, "下载失败");
                return;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            ContentValues values = new ContentValues(8);
            String f_name = DateFormat.format("yyyy-MM-dd kk-mm-ss", System.currentTimeMillis()).toString();
            values.put(MediaStore.MediaColumns.TITLE, f_name);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, f_name);
            values.put(MediaStore.Images.ImageColumns.DESCRIPTION, "emr");

            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);

            // This local uri hides the field: from here on it names the new gallery row, which
            // both the output stream and the scan broadcast use.
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            try {
                OutputStream outStream = getContentResolver().openOutputStream(uri);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                } finally {
                    outStream.close();
                }
                // If decodeFile returned null, compress throws inside the try, and the catch
                // reports failure rather than letting the exception escape.
                bitmap.recycle();
            } catch (Exception e) {
                LogUtils.d("保存图片失败");
                FDToastUtil.show(this, "下载失败");
                return;
            }
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

            intent.setData(uri);

            this.sendBroadcast(intent);
            FDToastUtil.show(this, "下载成功,已保存到相册。");
        }
    }
}
