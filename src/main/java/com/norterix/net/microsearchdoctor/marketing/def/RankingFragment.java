/*
 * Shows the highest and lowest default bids in the user's department, plus the user's own bid and
 * rank, and lets the user change that bid. On every resume it reads the stored credentials,
 * requests the default doctor list through NetManagement, and defaultHandler fills the views and
 * caches the reply in data. The adjust button seeds a date-time and price dialog from that cached
 * reply and sends a change request. adjustHandler turns the reply into a toast, a login screen or
 * a reload. Because onClick only reads data, the dialog reflects whatever the last successful load
 * stored.
 */
package com.norterix.net.microsearchdoctor.marketing.def;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.base.BaseFragment;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.DateTimePickerDialogUtil;
import com.norterix.net.microsearchdoctor.util.NetManagement;

import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * The fragment is its own click listener, so onClick tells views apart by id.
 */
public class RankingFragment extends BaseFragment implements View.OnClickListener {

    TextView tv_highest_doctor;// 医生
    TextView tv_highest_price;// 出价
    TextView tv_highest_hospital;// 医院
    TextView tv_highest_time;// 时间
    TextView tv_highest_pay_click_num;// 点击次数
    TextView tv_highest_total_click_num;// 总点击数

    /**
     * These are the lowest-bid counterparts of the highest fields, filled from the lowest_* keys
     * of the same reply.
     */
    TextView tv_lowest_doctor;
    TextView tv_lowest_price;
    TextView tv_lowest_hospital;
    TextView tv_lowest_time;
    TextView tv_lowest_pay_click_num;
    TextView tv_lowest_total_click_num;

    TextView tv_system_price;// 系统价格
    TextView tv_my_ranking;// 我的排名
    TextView tv;// 尚无医生抢占排位提示
    /**
     * Shown in place of tv_my_ranking when the reply's myprice is "--".
     */
    TextView tv1;
    Button btn_adjust_price;// 调价

    Context context;// 上下文

    View contentView;// 当前视图

    /**
     * These are request parameters that getData refreshes before every request; client_key is a
     * fixed value and the rest come from shared preferences.
     */
    String client_key;
    String device_id;
    String token;
    String doc_id;
    String subject_id;// 科室id

    /**
     * Holds a copy of the last successful default-list reply; defaultHandler writes it and onClick
     * reads myprice and my_lasttime from it.
     */
    HashMap<String, Object> data;
    NetManagement netManagement;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root drops the layout's own root params, which is why match-parent
        // params are set explicitly just after.
        contentView = inflater.inflate(R.layout.fragment_ranking, null);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        contentView.setLayoutParams(layoutParams);
        // initView looks every widget up in contentView, so contentView must be assigned first.
        initView();
        return contentView;
    }

    /**
     * 初始化视图
     */
    private void initView() {
        // Keeps the host activity as the context used by getData and by both network calls.
        context = getActivity();
        tv_highest_doctor = (TextView) contentView.findViewById(R.id.tv_highest_doctor);
        tv_highest_price = (TextView) contentView.findViewById(R.id.tv_highest_price);
        tv_highest_hospital = (TextView) contentView.findViewById(R.id.tv_highest_hospital);
        tv_highest_time = (TextView) contentView.findViewById(R.id.tv_highest_time);
        tv_highest_pay_click_num = (TextView) contentView.findViewById(R.id.tv_highest_pay_click_num);
        tv_highest_total_click_num = (TextView) contentView.findViewById(R.id.tv_highest_total_click_num);
        tv_lowest_doctor = (TextView) contentView.findViewById(R.id.tv_lowest_doctor);
        tv_lowest_price = (TextView) contentView.findViewById(R.id.tv_lowest_price);
        tv_lowest_hospital = (TextView) contentView.findViewById(R.id.tv_lowest_hospital);
        tv_lowest_time = (TextView) contentView.findViewById(R.id.tv_lowest_time);
        tv_lowest_pay_click_num = (TextView) contentView.findViewById(R.id.tv_lowest_pay_click_num);
        tv_lowest_total_click_num = (TextView) contentView.findViewById(R.id.tv_lowest_total_click_num);
        tv_system_price = (TextView) contentView.findViewById(R.id.tv_system_price);
        tv_my_ranking = (TextView) contentView.findViewById(R.id.tv_my_ranking);
        btn_adjust_price = (Button) contentView.findViewById(R.id.btn_adjust_price);
        btn_adjust_price.setOnClickListener(this);
        tv = (TextView) contentView.findViewById(R.id.tv);
        tv1 = (TextView) contentView.findViewById(R.id.tv1);

        // Created once here; defaultHandler only clears and refills it, so it stays the same map
        // instance.
        data = new HashMap<String, Object>();
        netManagement = NetManagement.getNetManagement();

    }

    /**
     * 获取默认出价医生列表
     */
    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so the list is fetched again after returning from LoginActivity
        // or from another screen.
        getDefault("");
    }

    /**
     * 从SharedPreferences获取数据
     */
    private void getData() {
        // Called at the start of each request, so a token stored by a fresh login is picked up on
        // the next call.
        client_key = "YOUR_CLIENT_KEY";
        device_id = FDSharedPreferencesUtil.get(context, "msd", "device_id");
        token = FDSharedPreferencesUtil.get(context, "msd", "token");
        doc_id = FDSharedPreferencesUtil.get(context, "msd", "doc_id");
        subject_id = FDSharedPreferencesUtil.get(context, "msd", "subject_id");

    }

    /**
     * 接收默认出价医生列表数据
     */
    private final Handler defaultHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2002:// 数据返回成功
                    HashMap<String, Object> data1 = (HashMap<String, Object>) msg.obj;
                    // The map is cleared before copying so that keys missing from the new reply do
                    // not linger from an older one.
                    data.clear();
                    data.putAll(data1);
                    String exist_highest=DataUtils.getString(data1, "exist_highest").toString().trim();
                    // A myprice of "--" means the user has no bid, so the hint tv1 replaces the
                    // ranking text.
                    if (DataUtils.getString(data1,"myprice").toString().trim().equals("--")){
                        tv1.setVisibility(View.VISIBLE);
                        tv_my_ranking.setVisibility(View.GONE);
                    }else{
                        tv1.setVisibility(View.GONE);
                        tv_my_ranking.setVisibility(View.VISIBLE);
                    }

                    // Any exist_highest value containing the character 0 shows the
                    // empty-department hint, built from the subject_name stored in preferences.
                    if (exist_highest.contains("0")){
                        String nname=  FDSharedPreferencesUtil.get(getActivity(), "msd", "subject_name");
                        tv.setText("当前"+nname+"尚无医生抢占排位，快去抢占吧！");
                        tv.setVisibility(View.VISIBLE);
                    }else{
                        tv.setVisibility(View.GONE);
                    }
                    // Each field goes blank when DataUtils yields the text "null"; otherwise the
                    // raw map value's toString is shown.
                    tv_highest_doctor.setText(DataUtils.getString(data1, "highest_doctor_name").equals("null")?"":data1.get("highest_doctor_name").toString());
                    tv_highest_hospital.setText(DataUtils.getString(data1, "highest_hospital_name").equals("null")?"":data1.get("highest_hospital_name").toString());
                    tv_highest_price.setText(DataUtils.getString(data1, "highest_price").equals("null")?"":data1.get("highest_price").toString());
                    tv_highest_time.setText(DataUtils.getString(data1, "highest_edit_time").equals("null")?"":data1.get("highest_edit_time").toString());
                    tv_highest_pay_click_num.setText(DataUtils.getString(data1, "highest_pay_click_num").equals("null")?"":data1.get("highest_pay_click_num").toString());
                    tv_highest_total_click_num.setText(DataUtils.getString(data1, "highest_total_click_num").equals("null")?"":data1.get("highest_total_click_num").toString());
                    tv_lowest_doctor.setText(DataUtils.getString(data1, "lowest_doctor_name").equals("null")?"":data1.get("lowest_doctor_name").toString());
                    tv_lowest_hospital.setText(DataUtils.getString(data1, "lowest_hospital_name").equals("null")?"":data1.get("lowest_hospital_name").toString());
                    tv_lowest_price.setText(DataUtils.getString(data1, "lowest_price").equals("null")?"":data1.get("lowest_price").toString());
                    tv_lowest_time.setText(DataUtils.getString(data1, "lowest_edit_time").equals("null")?"":data1.get("lowest_edit_time").toString());
                    tv_lowest_pay_click_num.setText(DataUtils.getString(data1, "lowest_pay_click_num").equals("null")?"":data1.get("lowest_pay_click_num").toString());
                    tv_lowest_total_click_num.setText(DataUtils.getString(data1, "lowest_total_click_num").equals("null")?"":data1.get("lowest_total_click_num").toString());

                    String system_price = DataUtils.getString(data1, "system_price");
                    // The system price is embedded in the hint text as the minimum allowed bid.
                    tv_system_price.setText("提示：出价不能低于系统默认价格"+system_price+"元，如果取消竞价，请调整价格，将持续事件改为当天时间！！");

                    String my_price = DataUtils.getString(data1, "myprice");
                    String my_num = DataUtils.getString(data1, "my_num");
                    // "--" becomes "0" for formatting only. For example, myprice "--" with my_num
                    // "--" yields price 0 and rank 0, but tv_my_ranking is already hidden in that
                    // case.
                    if(my_price.equals("--")){
                        my_price = "0";
                    }
                    if(my_num.equals("--")){
                        my_num = "0";
                    }


                    // The font tags colour price, rank and end time red once rendered by
                    // Html.fromHtml; my_lasttime is read straight from the map rather than through
                    // DataUtils.
                    String str = "您现在的出价：<font color='red'>"+my_price+"</font>元，在所有出价的医生中排在第<font color='red'>"+my_num+"</font>位。该价格持续时间到<font color='red'>"+data1.get("my_lasttime").toString()+"</font>，在这段时间内您可以选择等待前面的医生退出竞争来提高排名或者通过提高价格来提高位置。";
                    tv_my_ranking.setText(Html.fromHtml(str));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 获取数据
     * 
     * @param flag
     */
    private void getDefault(String flag) {
        // keyValue and valueValue are parallel arrays, so the names and values must stay in the
        // same order.
        String[] keyValue = new String[] { "client_key", "device_id", "token", "doc_id", "subject_id" };
        getData();
        String[] valueValue = new String[] { client_key, device_id, token, doc_id, subject_id };
        netManagement.getJson(context, defaultHandler, keyValue, valueValue, Interfaces.DEFAULT_DOCTOR_LIST, flag);
    }

    /**
     * Extends the default-list parameters with price and last_time; a last_time of "0" is what the
     * long-term button sends.
     */
    private void adjustPrice(String flag, String last_time, String en_price) {
        String[] keyValue = new String[] { "client_key", "device_id", "token", "doc_id", "subject_id",
                "price", "last_time" };
        getData();
        String[] valueValue = new String[] { client_key, device_id, token, doc_id, subject_id,
                en_price, last_time };

        // Uses getString rather than getJson because the reply is handled as raw text and matched
        // against status codes.
        netManagement.getString(context, adjustHandler, keyValue, valueValue, Interfaces.CHANGE_DEFAULT_PRICE,
                flag);
    }

    /**
     * 接收调价后的返回数据
     */
    private final Handler adjustHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2002:// 数据返回成功
                    String info = (String) msg.obj;
                    // Codes are matched by substring, and "-10001" itself contains "10001".
                    // Success therefore also requires the negative form to be absent. For example,
                    // a reply containing "-10001" skips this branch and reaches the next one, so
                    // the order of the checks matters.
                    if (info.contains("10001")&&!info.contains("-10001")) {
                        Toast.makeText(getActivity(), "调整成功", Toast.LENGTH_SHORT).show();
                        // A successful adjustment reloads the default list so the new price and
                        // rank are shown.
                        getDefault(null);
                    } else if (info.contains("-10001")) {
                        // Incomplete parameters are only logged, with no message to the user;
                        // codes not listed here also fall through silently.
                        Log.d("ww", "参数不完整");
                    } else if (info.contains("-10002")) {
                        // -10002 opens LoginActivity on top of this screen; after login, onResume
                        // reloads the list.
                        FDToastUtil.show(getActivity(), "你的账号已过期或在其他地方登录，请重新登录");
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), LoginActivity.class);
                        startActivity(intent);
                        System.out.println("安全验证失败");
                        Log.d("ww", "安全验证失败");
                    } else if (info.contains("-10003")) {
                        // -10003 is only logged; -10004, -10005, -10007 and -10008 also show the
                        // user a specific toast.
                        Log.d("ww", "系统错误，请稍后重试！");
                    } else if (info.contains("-10004")) {
                        Log.d("ww", "系统错误，请稍后重试！");
                        FDToastUtil.show(getActivity(), "您的账号余额不足");
                    } else if (info.contains("-10005")) {
                        Log.d("ww", "系统错误，请稍后重试！");
                        FDToastUtil.show(getActivity(), "价格不能低于系统价格");
                    }  else if (info.contains("-10007")) {
                        Log.d("ww", "系统错误，请稍后重试！");
                        FDToastUtil.show(getActivity(), "您选择的持续时间不能低于当前时间");
                    } else if (info.contains("-10008")){
                        Log.d("ww", "系统错误，请稍后重试！");
                        FDToastUtil.show(getActivity(), "加价的幅度必须为整数");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    // 调价 时间格式设置
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_adjust_price:
                // Reads the cached reply; "--" (no bid) is turned into "0" so the dialog starts
                // from zero.
                String myprice = DataUtils.getString(data, "myprice");
                if(myprice.equals("--")){
                    myprice = "0";
                }
                String last_time = DataUtils.getString(data, "my_lasttime");


                String initEndDateTime = last_time;
                // 持续时间为长期时，以当前时间作为初始时间
                if("长期".equals(initEndDateTime)){
                    initEndDateTime = sdf.format(System.currentTimeMillis());
                }
                // 弹出调价对话框
                AlertDialog.Builder builder = DateTimePickerDialogUtil.createDialog(getActivity(), initEndDateTime, myprice);
                builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Sends the picked end time together with the entered price.
                        adjustPrice(null, DateTimePickerDialogUtil.getDateTime(), DateTimePickerDialogUtil.getPrice());// 获取到调价  时间与价格
                    }
                }).setNegativeButton("长期", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The negative button, labelled long-term, sends "0" as last_time together
                        // with the entered price.
                        adjustPrice(null, "0", DateTimePickerDialogUtil.getPrice());// 长期：时间传0，获取调价价格

                    }
                });
                // The dialog is created from the builder only after both buttons are set.
                builder.create().show();
                break;
            default:
                break;
        }
    }
}
