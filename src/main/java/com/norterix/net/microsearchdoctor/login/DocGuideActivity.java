/*
 * Shows a guide screen whose WebView loads a URL when the activity is created, and closes the
 * activity when the back image is tapped, through the shared click handler.
 */
package com.norterix.net.microsearchdoctor.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.norterix.net.microsearchdoctor.R;

/**
 * 医护端指南界面
 * @ClassName: DocGuideActivity
 */
public class DocGuideActivity extends Activity implements View.OnClickListener {
    ImageView  seek_iv;
    WebView zhinan_wv;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_docc);
       //定义WebView组件
        zhinan_wv=(WebView)findViewById(R.id.zhinan_wv);
         //设置要显示的网址
        zhinan_wv.loadUrl("");
        //返回图片
        seek_iv =(ImageView)findViewById(R.id.seek_iv);
        //给图片添加点击事件
        seek_iv.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        // Only the back image is registered with this listener, so any other view id falls through
        // to the no-op default.
        switch(v.getId()){//返回键
            case R.id.seek_iv:
                finish();
                break;
            default:
                break;
        }
    }
}
