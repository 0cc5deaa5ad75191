/*
 * Searches member case records by a typed keyword and shows the results as a paged list of 20 rows
 * per page. A fresh search, a pull-to-refresh or a load-more each reads the credentials and
 * keyword through getData, then findCase sends them with NetManagement.getJson and passes
 * dataHandler, which handles messages 2002 and 2003. The request methods and the handler share
 * page, total_page and tag. With tag "0" a reply replaces the rows, and with tag "1" it appends
 * them. A failed load-more steps page back. Tapping a row opens CaseDetailActivity with fields
 * from that row.
 */
package com.norterix.net.microsearchdoctor.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.calreto.tools.DisplayMetricsUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.SeaarchInterviewAdapter;
import com.norterix.net.microsearchdoctor.constant.Constant;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.util.PublicUtils;
import com.norterix.net.microsearchdoctor.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 搜索会员病例
 */
public class SerchCaseActivity extends Activity implements XListView.IXListViewListener, View.OnClickListener {
    private Context context;
    private MyApplication application;
    private String search;
    private NetManagement mNetManagement;
    private EditText et_findcase;
    private TextView mTvResult;
    private ImageView bac_iv;
    private XListView mLvCase;
    private SeaarchInterviewAdapter adapter;
    /**
     * Backs the adapter for the activity's whole life, so each clear or addAll is followed by
     * notifyDataSetChanged.
     */
    private final ArrayList<HashMap<String, Object>> list = new ArrayList<>();
    private String client_key, device_id, token, doc_id, count_per_page;
    /**
     * Zero-based index of the page sent with each request; total_page is the page count from the
     * last successful reply and starts at 1.
     */
    private int page = 0;
    private int total_page = 1;

    /**
     * Built without an explicit Looper, so it runs on the thread that creates the activity and can
     * update views directly.
     */
    private final Handler dataHandler = new Handler() {
        @SuppressWarnings({"unchecked", "deprecation"})
        @Override
        public void handleMessage(Message msg) {
            // A reply (2002) or a failed request (2003) ends a load-more; any other message is
            // dropped.
            switch (msg.what) {
                case 2003:
                    mLvCase.stopLoadMore();
                    // Only a load-more rolls the page back, so the next pull asks for the same
                    // page again.
                    if (tag.equals("1")) {
                        page--;
                    }
                    break;
                case 2002:
                    mLvCase.stopLoadMore();
                    // A fresh search or refresh drops the old rows before the new ones are added;
                    // a load-more keeps them.
                    if (tag.equals("0")) {
                        list.clear();
                        adapter.notifyDataSetChanged();
                    }

                    HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                    // 返回结果集
                    String state = result.get("state").toString().trim();
                    state = PublicUtils.getValues(state);
                    // A load-more page that did not come is asked for again by the next tap.
                    if (tag.equals("1") && !(state.contains(Constant.STATE_SUCCESS) && !state.contains(Constant.STATE_PARAMS_ERROR))) {
                        page--;
                    }
                    if (state == null || "".equals(state)) {
                        break;
                    } else if (state.contains(Constant.STATE_SUCCESS) && !state.contains(Constant.STATE_PARAMS_ERROR)) {
                        int total_item = Integer.valueOf(result.get("total_item").toString().trim());
                        mTvResult.setVisibility(View.VISIBLE);
                        if (total_item <= 0) {
                            mLvCase.setPullLoadEnable(false);
                            mTvResult.setText("对不起，没有找到含有“" + search + "”字样的会员病例，请检查是否输入有误。");
                        } else {
                            total_page = Integer.parseInt(result.get("total_page").toString().trim());
                            ArrayList<HashMap<String, Object>> data_list = (ArrayList<HashMap<String, Object>>) result.get("list");
                            list.addAll(data_list);
                            adapter.notifyDataSetChanged();

                            // Pages count from zero, so more remain while page is below total_page
                            // - 1. For total_page 3, page 0 or 1 shows the footer and page 2 hides
                            // it.
                            if (total_page - 1 > page) {
                                mLvCase.setPullLoadEnable(true);
                            } else {
                                mLvCase.setPullLoadEnable(false);
                            }
                            mTvResult.setText("搜索“" + search + "”" + ",共找到" + total_item + "个结果");
                        }

                        // The time of each successful reply is saved under findcase_update, and
                        // onRefresh shows it as the last refresh time.
                        Date date = new Date();
                        SimpleDateFormat fm = new SimpleDateFormat("MM-dd HH:mm:ss");
                        String update = fm.format(date);  // 时间

                        FDSharedPreferencesUtil.save(context, Constant.SP_NAME, "findcase_update", update);
                    } else if (state.contains(Constant.STATE_PARAMS_ERROR)) {
                        Log.d("ww", "参数不完整");
                    } else if (state.contains(Constant.STATE_RELOGIN)) {
                        FDToastUtil.show(SerchCaseActivity.this, "你的账号已过期或在其他地方登录，请重新登录");
                        // Opens LoginActivity without finishing this screen.
                        Intent intent = new Intent();
                        intent.setClass(SerchCaseActivity.this, LoginActivity.class);
                        startActivity(intent);
                        Log.d("ww", "安全验证失败");
                    } else if (state.contains(Constant.STATE_THREE)) {
                        Log.d("ww", "没有数据！");
                        mTvResult.setVisibility(View.VISIBLE);
                        mTvResult.setText("对不起，没有找到含有“" + search + "”字样的会员病例，请检查是否输入有误。");
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_findcase);

        context = this;
        mNetManagement = NetManagement.getNetManagement();

        init();
    }

    /**
     * Rereads the device id, token and doctor id from the msd preferences on every request, so a
     * new login takes effect. The keyword is trimmed, so a keyword of only spaces counts as empty.
     */
    private void getData() {
        client_key = Constant.CLIENT_KEY;
        device_id = FDSharedPreferencesUtil.get(context, Constant.SP_NAME, Constant.DEVICE_ID);
        token = FDSharedPreferencesUtil.get(context, Constant.SP_NAME, Constant.TOKEN);
        doc_id = FDSharedPreferencesUtil.get(context, Constant.SP_NAME, Constant.DOC_ID);
        search = et_findcase.getText().toString().trim();
        count_per_page = "20";
    }

    private void init() {
        et_findcase = (EditText) findViewById(R.id.et_findcase);
        mTvResult = (TextView) findViewById(R.id.tv_findcase_count);
        bac_iv = (ImageView) findViewById(R.id.back_iv);
        bac_iv.setOnClickListener(this);

        adapter = new SeaarchInterviewAdapter(this, list);
        mLvCase = (XListView) findViewById(R.id.lv_findcase);
        // Load-more stays off until a reply shows that more pages exist.
        mLvCase.setPullLoadEnable(false);
        mLvCase.setPullRefreshEnable(true);
        mLvCase.setXListViewListener(this);
        mLvCase.setAdapter(adapter);
        mLvCase.setVerticalScrollBarEnabled(false);
        mLvCase.setCacheColorHint(0); // 防止拖动ListView时颜色变成黑色
        mLvCase.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position1,
                                    long id) {
                // The position passed in is one more than the index into list: position 1 maps to
                // list entry 0.
                int position = position1 - 1;
                Intent intent = new Intent(SerchCaseActivity.this, CaseDetailActivity.class);
                intent.putExtra("medical_record_id", list.get(position).get("case_history_id")
                        .toString().trim());
                intent.putExtra("member_head_thumbnail", list.get(position)
                        .get("member_head_thumbnail").toString().trim());
                intent.putExtra("name", list.get(position).get("member_name").toString().trim());
                intent.putExtra("sex", list.get(position).get("sex").toString().trim());
                startActivity(intent);
            }

        });

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only a finger-down is checked. When the helper says the touch should hide the focused
        // input and the hide succeeds, the event is consumed.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (DisplayMetricsUtil.isShouldHideInput(v, ev)) {
                if (DisplayMetricsUtil.hideInputMethod(this, v)) {
                    return true; // 隐藏键盘时，其他控件不响应点击事件
                }
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * "0" marks a fresh search or refresh and "1" a load-more. It is set before each findCase call
     * and read again when the reply arrives.
     */
    String tag = "0";

    /**
     * Restarts at page 0 and passes a waiting text to getJson, whereas onRefresh and onLoadMore
     * pass null.
     */
    public void findcase(View v) {
        page = 0;
        tag = "0";
        findCase("请稍后");
    }

    private void findCase(String str) {
        getData();
        if (search != null && !"".equals(search)) {
            // keys and values are parallel arrays: each value goes out under the key at the same
            // index, so the order of the two arrays must match.
            String[] keys = new String[]{"client_key", Constant.DEVICE_ID, Constant.TOKEN,
                    Constant.DOC_ID, "search", "page", "count_per_page"};
            String[] values = new String[]{client_key, device_id, token, doc_id, search,
                    page + "", count_per_page};
            mNetManagement.getJson(this, dataHandler, keys, values, Interfaces.GET_CASE_HISTORY_LIST, str);
        } else {
            FDToastUtil.show(context, "请输入匹配关键字");
            // The refresh header and the load-more footer are closed even though no request was
            // sent.
            mLvCase.stopRefresh();
            mLvCase.stopLoadMore();
            if (tag.equals("1")) {
                page--;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches the application and the NetManagement instance again each time the screen
        // returns to the foreground.
        application = (MyApplication) getApplication();
        mNetManagement = NetManagement.getNetManagement();
    }

    @Override
    public void onRefresh() {
        // Shows the time of the last successful reply in the refresh header, then restarts from
        // page 0.
        String client_update = FDSharedPreferencesUtil.get(context, Constant.SP_NAME,
                "findcase_update");
        mLvCase.setRefreshTime(client_update);
        page = 0;
        tag = "0";
        findCase(null);
        // The header is closed as soon as the request is sent, not when the reply arrives.
        mLvCase.stopRefresh();
    }

    @Override
    public void onLoadMore() {
        // page is raised before the request is sent; the failure paths in findCase and dataHandler
        // lower it again.
        this.page++;
        tag = "1";
        findCase(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;
        }

    }

}
