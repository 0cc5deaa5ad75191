/*
 * Fetches one case history from the server and hosts a CaseDownFragment that displays it. initView
 * reads the member data passed in the intent into map and public fields, then loadData builds the
 * request from the intent and the "msd" shared preferences. caseHandler receives the parsed
 * response, keeps it in casemap and asks the fragment to show it. Expired login sends the user to
 * LoginActivity. The fragment is added in onCreate only when the container holds no fragment yet.
 */
package com.norterix.net.microsearchdoctor.client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.NetManagement;

import java.util.HashMap;

public class CaseDetailActivity extends FragmentActivity implements
        OnClickListener {
    private Context context;
    NetManagement mNetManagement;
    CaseDownFragment caseDownFragment;
    public String member_head_thumbnail, name, sex, birthday;
    /**
     * Only casemap starts as an empty map. map stays null until initView reads it from the intent
     * extra.
     */
    public HashMap<String, Object> map, casemap = new HashMap<String, Object>();
    public ImageView iv1, iv2, iv3, seek_iv;
    LinearLayout layoutTitle;
    public String device_id, client_key, token, doc_id, case_history_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_case_detail);
        context = this;
        mNetManagement = NetManagement.getNetManagement();
        initView();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Looks for a fragment already in the container, so a new one is not stacked on top when
        // the activity is recreated.
        caseDownFragment = (CaseDownFragment) fragmentManager.findFragmentById(R.id.layout_casedetail);
        if (caseDownFragment == null) {
            caseDownFragment = new CaseDownFragment();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.layout_casedetail, caseDownFragment);
            ft.show(caseDownFragment);
            ft.commit();
        }
    }

    private void initView() {
        map = (HashMap<String, Object>) getIntent().getSerializableExtra("map");
        name = getIntent().getStringExtra("name");
        birthday = getIntent().getStringExtra("birthday");
        sex = getIntent().getStringExtra("sex");
        member_head_thumbnail = getIntent().getStringExtra(
                "member_head_thumbnail");
        iv1 = (ImageView) findViewById(R.id.iv1);
        iv2 = (ImageView) findViewById(R.id.iv2);
        iv3 = (ImageView) findViewById(R.id.iv3);
        seek_iv = (ImageView) findViewById(R.id.back_iv);
        seek_iv.setOnClickListener(this);
        // The request is sent from initView, so it goes out during onCreate before the fragment
        // transaction is built.
        loadData();
    }

    private void loadData() {
        String[] keys = { "client_key", "device_id", "token",
                "case_history_id", "doc_id" };
        // getPostData must run before values is built, because the array takes the fields' current
        // values; the order of values matches keys position by position.
        getPostData();
        String[] values = { client_key, device_id, token, case_history_id,
                doc_id };
        mNetManagement.getJson(this, caseHandler, keys, values,
                Interfaces.GET_CASE_HISTORY, "请稍后。。");
    }

    void getPostData() {
        client_key = "YOUR_CLIENT_KEY";
        device_id = FDSharedPreferencesUtil.get(this, "msd", "device_id");
        token = FDSharedPreferencesUtil.get(context, "msd", "token");
        // The request's case_history_id comes from the intent extra "medical_record_id".
        case_history_id = getIntent().getStringExtra("medical_record_id");
        doc_id = FDSharedPreferencesUtil.get(context, "msd", "doc_id");
    }

    private Handler caseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Only a message with what equal to 2002 is acted on.
            switch (msg.what) {
            case 2002:
                HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                if (result.get("state") != null) {
                    String res = result.get("state").toString().trim();
                    // "10001" marks success, but "-10001" also contains "10001", so that case is
                    // excluded here. "-10002" and "-10003" never contain "10001".
                    if (res.contains("10001") && !res.contains("-10001")) {
                        // The whole response becomes casemap before showData runs, because the
                        // fragment reads casemap when showData is called.
                        casemap = result;
                        caseDownFragment.showData();
                    } else if (res.contains("-10001")) {
                        Log.d("ww", "参数不完整");
                    } else if (res.contains("-10002")) {
                        // The user is told the session expired and LoginActivity is started; this
                        // activity stays open underneath.
                        FDToastUtil.show(CaseDetailActivity.this, "你的账号已过期或在其他地方登录，请重新登录");
                        Intent intent = new Intent();
                        intent.setClass(CaseDetailActivity.this, LoginActivity.class);
                        startActivity(intent);
                        Log.d("ww", "安全验证失败");

                    } else if (res.contains("-10003")) {
                        Log.d("ww", "系统错误，请稍后重试！");
                    }
                }
			default:
                break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // The back icon is the only view handled here, and it closes the activity.
        case R.id.back_iv:
            finish();
            break;
        default:
            break;
        }

    }

}
