/*
 * Shows an electronic-record template page in a WebView, passes it the doctor id, the template id
 * and the caller's data once it loads, and exposes a Java bridge named "creator" that the page can
 * call. When the page calls save with its content size, the WebView is drawn into a bitmap and
 * written as a PNG under external storage. A dialog then asks for a report name and phone number
 * before the PNG is posted as a multipart upload. getData must run before the page finishes
 * loading, since both the page setup and the upload read the fields it fills. The activity-level
 * dialog field holds the most recently created loading dialog, and both the handler and the
 * network callback dismiss it.
 */
package com.norterix.net.microsearchdoctor.emr;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.utils.FDDialogUtil;
import com.kwapp.net.fastdevelop.utils.FDJsonUtil;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.BActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * 电子病历直接生成的界面
 */
public class EMRTemplateActivity extends BActivity implements View.OnClickListener{

    private String templateUrl = "";
    /**
     * Template id read from the "template" extra and passed as the second argument of the page's
     * setValue call.
     */
    private String m_id = "";
    private FDJsonUtil fdJsonUtil;

    @ViewInject(R.id.wb_template)
    private WebView wb_template;
    @ViewInject(R.id.btn_download_emr)
    private Button btn_download_emr;
    @ViewInject(R.id.btn_save_emr)
    private Button btn_save_emr;
    @ViewInject(R.id.title_nohome_tv)
    private TextView title_nohome_tv;
    @ViewInject(R.id.back_nohome_iv)
    private ImageView back_nohome_iv;//返回按钮

    /**
     * Loading dialog shared by the handler and uploadReport; each new creation replaces the
     * reference, so a dismiss always acts on the latest one.
     */
    private Dialog dialog;
    /**
     * Value of the "from" extra, defaulting to 0; the value 2 hides the phone field in the save
     * dialog and pre-fills it from the "phone" extra.
     */
    private int from;


    /**
     * Filled by getData from the "msd" preferences and sent with every upload; doc_id is also
     * handed to the page.
     */
    private String client_key, device_id, token, doc_id;
    private HttpUtils httpUtils;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emr_template);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 初始化页面
     */
    private void init() {
        ViewUtils.inject(this);
        // Runs before the page is loaded, so doc_id is already set when onPageFinished builds the
        // setValue call.
        getData();
        httpUtils = new HttpUtils();
        fdJsonUtil = new FDJsonUtil();
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        from = intent.getIntExtra("from", 0);
        String data = intent.getStringExtra("data");
        @SuppressWarnings("unchecked")
        HashMap<String, Object> template = (HashMap<String, Object>) bundle.get("template");
        String templateName = DataUtils.getString(template, "m_name");

        //调用模板成功之后设置标题名称
        title_nohome_tv.setText(templateName);

        //点击按钮
        btn_download_emr.setOnClickListener(this);
        btn_save_emr.setOnClickListener(this);
        back_nohome_iv.setOnClickListener(this);

        m_id = DataUtils.getString(template, "m_id");

        templateUrl = Interfaces.doctor_download_mould;
        wb_template.getSettings().setJavaScriptEnabled(true);
        wb_template.setDrawingCacheEnabled(true);
        wb_template.loadUrl(templateUrl);
        wb_template.addJavascriptInterface(new Creator(), "creator");

        //缩放比例功能
        wb_template.getSettings().setBuiltInZoomControls(true);
        wb_template.getSettings().setSupportZoom(true);

        // Each finished load quotes both ids into setValue, e.g. doc_id 12 and m_id 7 give
        // javascript:setValue("12","7"); while data is inserted unquoted into setData, so it must
        // already be valid script text such as a JSON object.
        wb_template.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                wb_template.loadUrl("javascript:setValue(\"" + doc_id + "\",\"" + m_id + "\");");
                wb_template.loadUrl("javascript:setData(" + data + ");");
            }

        });
    }

    @Override
    public void onClick(View v) {
        // Save runs the page's deleteButton() before save(), and download runs save() alone;
        // neither changes Java state, and any result comes back through the creator bridge.
        switch (v.getId()) {
            case R.id.btn_save_emr:
                wb_template.loadUrl("javascript:deleteButton()");
                wb_template.loadUrl("javascript:save()");
                break;
            case R.id.btn_download_emr:
                wb_template.loadUrl("javascript:save()");
                break;
            case R.id.back_nohome_iv:
                finish();
                break;
            default:
                break;
        }

    }

    @SuppressLint("NewApi")
    class Creator {
        Button yes;
        Dialog dialog;
        Button no;
        EditText name;
        EditText phone;

        @JavascriptInterface
        public void selectFile() {
            createUploadDialog0();
        }

        @JavascriptInterface
        public void save(final String html) {
            // the page calls this on the WebView's own thread; drawing and the dialog need the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    saveOnUiThread(html);
                }
            });
        }

        private void saveOnUiThread(String html) {
            int scale;
            // Uses a scale of 3 on displays at least 1080 px wide and 2 otherwise.
            if (getWindowManager().getDefaultDisplay().getWidth() >= 1080) {
                scale = 3;
            } else {
                scale = 2;
            }
            // The page passes its size as "width,height"; e.g. "360,2000" at scale 3 gives
            // 3*360+10*2=1100 by 3*2000+50*2=6100. A missing or non-numeric part throws here.
            String[] wh = html.split(",");
            int width = scale * Integer.valueOf(wh[0]) + 10 * (scale - 1);
            int height = scale * Integer.valueOf(wh[1]) + 50 * (scale - 1);
            Bitmap mScreenBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);// 重画截屏的所有画图区域
            Canvas ca = new Canvas(mScreenBitmap);
            // Draws the WebView onto the new transparent bitmap; anything beyond the computed
            // width and height is clipped.
            wb_template.draw(ca);
            String path = saveBitmap(mScreenBitmap);
            // saveBitmap returns null when writing fails, so the user sees an error toast and no
            // upload dialog opens.
            if (path == null) {
                FDToastUtil.show(EMRTemplateActivity.this, "保存失败");
                return;
            }
            createDialog(path, from);
        }

        private void createDialog(final String path, final int from) {
            View v = LayoutInflater.from(EMRTemplateActivity.this)
                    .inflate(R.layout.activity_ere_dialog, null);
            name = (EditText) v.findViewById(R.id.name);
            phone = (EditText) v.findViewById(R.id.phone);
            // With from equal to 2, the phone comes from the intent rather than the user, so the
            // empty-phone check passes whenever that extra is non-empty.
            if (from == 2) {
                phone.setVisibility(View.GONE);
                phone.setText(getIntent().getStringExtra("phone"));
            }
            yes = (Button) v.findViewById(R.id.yes);
            dialog = new AlertDialog.Builder(EMRTemplateActivity.this).create();
            dialog = new Dialog(EMRTemplateActivity.this,R.style.Dialog_Fullscreen);
            dialog.show();
            dialog.setContentView(v);
            yes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String name0 = name.getText().toString();
                    String phone0 = phone.getText().toString();
                    // Name is checked before phone, and the text is not trimmed, so a value of
                    // spaces only is accepted; the dialog closes and the upload starts only when
                    // both are non-empty.
                    if ("".equals(name0)) {
                        FDToastUtil.show(EMRTemplateActivity.this, "报告单的名字不能为空");
                    } else if ("".equals(phone0)) {
                        FDToastUtil.show(EMRTemplateActivity.this, "电话号码不能为空");
                    } else {
                        dialog.dismiss();
                        uploadReport(name0, phone0, path);
                    }
                }
            });
            // Cancel only closes the dialog; the PNG already written stays on disk.
            no = (Button) v.findViewById(R.id.no);
            no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returned result carrying data is handled here, whatever the request or result code;
        // inJustDecodeBounds reads only the image size without loading its pixels, and a file that
        // cannot be decoded leaves both sizes at -1.
        if (data != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);
            Log.e("Test", "Bitmap Height == " + options.outHeight);
            Log.e("Test", "Bitmap Width == " + options.outWidth);
            String img = base64Encoding();
            if (img != null) {
                // Sends the data URI and both sizes to the page's addOneImg as quoted strings.
                wb_template.loadUrl("javascript:addOneImg(\"" + img + "\",\"" + options.outWidth + "\",\"" + options.outHeight + "\");");
            }
        }
    }

    /**
     * Reads the whole file into memory in 1 KB chunks and returns it as a base64 data URI with an
     * image/gif prefix, whatever the actual format; any read error returns null. Closing a
     * ByteArrayOutputStream has no effect, so toByteArray still works after the finally block.
     */
    private String base64Encoding() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        FileInputStream fileIn = null;
        try {
            fileIn = new FileInputStream(new File(imagePath));
            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = fileIn.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (fileIn != null) {
                    fileIn.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (baos != null) {
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "data:image/gif;base64," + Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * what 0 creates the loading dialog and what 1 dismisses it. Messages posted from the UI
     * thread are handled only after the current work returns, so both messages from saveBitmap run
     * after the save has finished, in order.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    dialog = FDDialogUtil.create(EMRTemplateActivity.this, "", null, null, R.drawable.loading, 1);
                    break;
                case 1:
                    dialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    };
    private final String emrPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "calreToDoctor" + "/emr/";

    /**
     * Names the file after the current time to the second, so two saves within one second write to
     * the same file; FileOutputStream overwrites it even when createNewFile reports that it
     * already exists.
     */
    public String saveBitmap(Bitmap mBitmap) {
        handler.sendEmptyMessage(0);
        String path = "";
        FileOutputStream out = null;
        try {
            File dir = new File(emrPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
            Date date = new Date(System.currentTimeMillis());
            String strDate = dateFormat.format(date);
            path = emrPath + strDate + ".png";
            File fileName = new File(path);
            fileName.createNewFile();
            out = new FileOutputStream(fileName);
            // PNG is lossless, so the quality value of 100 has no effect.
            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            path = null;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        handler.sendEmptyMessage(1);
        return path;
    }

    private void getData() {
        client_key = "YOUR_CLIENT_KEY";
        device_id = FDSharedPreferencesUtil.get(this, "msd", "device_id");
        token = FDSharedPreferencesUtil.get(this, "msd", "token");
        doc_id = FDSharedPreferencesUtil.get(this, "msd", "doc_id");
    }
    /**
     * Both outcomes first dismiss the loading dialog created by uploadReport.
     */
    private final RequestCallBack<String> callBack = new RequestCallBack<String>() {
        @Override
        public void onFailure(HttpException arg0, String arg1) {
            dialog.dismiss();
            FDToastUtil.show(EMRTemplateActivity.this, "请检查您的网络，或稍后重试");
        }

        @Override
        public void onSuccess(ResponseInfo<String> response) {
            dialog.dismiss();
            String html = response.result;
            System.out.println(html);
            HashMap<String, Object> results = (HashMap<String, Object>) fdJsonUtil.parseJson(html);
            String state = DataUtils.getString(results, "state");
            // A state containing "10001" but not "-10001" counts as success: the screen returns
            // RESULT_OK and closes. An exact "-10001" is only logged, and any other state does
            // nothing.
            if (state.contains("10001") && !state.contains("-10001")) {
                // 服务器返回数据返回状态值
                try {
                    FDToastUtil.show(EMRTemplateActivity.this, "保存成功");
                    setResult(RESULT_OK);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("-10001".equals(state)) {
                LogUtils.d("参数不完整！！");
            } else if (state.contains("-10002")) {
                LogUtils.d("验证医生失败！！");
                FDToastUtil.show(EMRTemplateActivity.this, "你的账号已过期或在其他地方登录，请重新登录");
                Intent in = new Intent();
                in.setClass(EMRTemplateActivity.this, LoginActivity.class);
                startActivity(in);
            }

        }
    };

    /**
     * Posts the credentials, the report name, the phone and the PNG as a multipart "pic" part; the
     * loading dialog shown here stays open until callBack runs.
     */
    private void uploadReport(String report_name, String mobile,
                              String img_path) {
        dialog = FDDialogUtil.create(EMRTemplateActivity.this, "正在保存", null, null, R.drawable.loading, 1);
        RequestParams params = new RequestParams();
        params.addBodyParameter("client_key", client_key);
        params.addBodyParameter("device_id", device_id);
        params.addBodyParameter("token", token);
        params.addBodyParameter("doctor_id", doc_id);
        params.addBodyParameter("name", report_name);
        params.addBodyParameter("phone", mobile);
        File file = new File(img_path);
        params.addBodyParameter("pic", file, "image/png");
        httpUtils.send(HttpRequest.HttpMethod.POST, Interfaces.DOCTOR_UPLOAD_MOULD, params,
                callBack);
    }
}
