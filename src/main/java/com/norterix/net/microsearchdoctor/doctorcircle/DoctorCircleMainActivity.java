package com.norterix.net.microsearchdoctor.doctorcircle;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.base.BaseFragmentActivity;
import com.norterix.net.microsearchdoctor.constant.Constant;
import com.norterix.net.microsearchdoctor.db.CircleBDUtil;
import com.norterix.net.microsearchdoctor.questions.MessageListFragment;
import com.norterix.net.microsearchdoctor.smack.SmackImpl;
import com.norterix.net.microsearchdoctor.util.AlertDialog;
import com.norterix.net.microsearchdoctor.util.KeyBoardUtils;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.view.XListView;
import com.norterix.net.microsearchdoctor.workmanage.GroupChatFragment;

public class DoctorCircleMainActivity extends BaseFragmentActivity implements RadioGroup.OnCheckedChangeListener, TextWatcher,
        View.OnClickListener {
    /** tab按钮 */
    public static RadioButton rb_message, rb_address_book, rb_new_situation;

    private static String tag = "rb_message";

    private String add_friend_verify;

    @ViewInject(R.id.et_message)
    EditText et_message;

    int msgLength = 0;

    @ViewInject(R.id.btn_search)
    Button btn_search;

    @ViewInject(R.id.iv_add)
    ImageView iv_add;

    @ViewInject(R.id.btn_cancel)
    Button btn_cancel;

    @ViewInject(R.id.rg)
    RadioGroup rg;

    @ViewInject(R.id.xlv)
    XListView xlv;

    MessageListFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_circle_main);
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        receiver = new NewChatReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.norterix.net.microsearchdoctor.action.col_circle_chat");
        filter.addAction("com.norterix.net.microsearchdoctor.action.col_circle_group");
        filter.addAction("com.norterix.net.microsearchdoctor.action.new_friend_verify");
        filter.setPriority(3);//设置这个receiver的优先级
        registerReceiver(receiver, filter);
    }

    private void initView() {
        ViewUtils.inject(this);
        rb_message = (RadioButton) findViewById(R.id.rb_message);
        rb_address_book = (RadioButton) findViewById(R.id.rb_address_book);
        rb_new_situation = (RadioButton) findViewById(R.id.rb_new_situation);
        et_message.setHint(getResources().getString(R.string.hint_search_vsun_circle));
        rg.setOnCheckedChangeListener(this);
        et_message.addTextChangedListener(this);
        btn_cancel.setOnClickListener(this);
        btn_search.setOnClickListener(this);
        iv_add.setOnClickListener(this);
        // 设置初始状态
        replaceFragment("rb_message", CircleMessageListFragment.getInstance(), false);

        tag = "rb_message";
        iv_add.setVisibility(View.GONE);

        tempFragment = getSupportFragmentManager().findFragmentByTag(
                tag);
        if (tempFragment == null) {
            tempFragment = new CircleMessageListFragment();
        }
        replaceFragment(tag, tempFragment, false);


        // 初始化广播接收者
        cancelDialogReceiver = new CancelDialogReceiver();
        //注册广播
        IntentFilter cancelfilter = new IntentFilter("cancelDialogReceiver");
        registerReceiver(cancelDialogReceiver,cancelfilter);
    }

    private NewChatReceiver receiver;

    @Override
    protected void onResume() {
        super.onResume();
        setTitleFromId(this, R.string.doctor_circle);
        Constant.group_type = "2";
        circleBDUtil = CircleBDUtil.getInstance(this);
        receiver = new NewChatReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.norterix.net.microsearchdoctor.action.col_circle_chat");
        filter.addAction("com.norterix.net.microsearchdoctor.action.col_circle_group");
        registerReceiver(receiver, filter);
        setData();
        judgeXMPPisAuthenticatedOrNo();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(receiver);
    }

    CircleBDUtil circleBDUtil;


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(cancelDialogReceiver);
    }

    /** 切换tab按钮fragment */
    private Fragment tempFragment;

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        boolean isAdd = true;
        switch (checkedId) {
            case R.id.rb_message:
                tag = "rb_message";
                iv_add.setVisibility(View.GONE);//最近对话不需要添加按钮
                tempFragment = getSupportFragmentManager().findFragmentByTag(
                        tag);
                if (tempFragment == null) {
                    tempFragment = CircleMessageListFragment.getInstance();
                    isAdd = false;
                }
                replaceFragment(tag, tempFragment, isAdd);
                break;
            case R.id.rb_address_book:
                tag = "rb_address_book";
                iv_add.setVisibility(View.VISIBLE);//好友列表需要添加按钮
                tempFragment = getSupportFragmentManager().findFragmentByTag(
                        tag);
                if (tempFragment == null) {
                    tempFragment = CircleAddressBookListFragment.getInstance();
                    isAdd = false;
                }
                replaceFragment(tag, tempFragment, isAdd);
                break;
            case R.id.rb_new_situation:
                iv_add.setVisibility(View.GONE);
                tag = "rb_new_situation";
                tempFragment = getSupportFragmentManager().findFragmentByTag(
                        tag);
                if (tempFragment == null) {
                    tempFragment = RecentNewsFragmnet.getInstance();
                    isAdd = false;
                }
                replaceFragment(tag, tempFragment, isAdd);
                break;
            case R.id.rb_group_chat:// 群聊
                tag = "rb_group_chat";
                iv_add.setVisibility(View.GONE);
                tempFragment = getSupportFragmentManager().findFragmentByTag(
                        tag);
                Constant.group_type = "2";// 群聊type
                if (tempFragment == null) {
                    tempFragment = new GroupChatFragment();
                    isAdd = false;
                }
                replaceFragment(tag, tempFragment, isAdd);
                break;
        }
    }



    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        msg = et_message.getText().toString().trim();
        msgLength = msg.length();

    }

    private String msg = "";

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        msg = et_message.getText().toString().trim();
        /** 切换显示按钮 */
        if (!"".equals(s.toString().trim())) {
            btn_cancel.setVisibility(View.VISIBLE);
        } else {
            btn_cancel.setVisibility(View.GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (tag.equals("rb_address_book")) {
            CircleAddressBookListFragment add = (CircleAddressBookListFragment) tempFragment;
            add.adapter.getFilter().filter(s);
        }


    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_cancel:
                btn_cancel.setVisibility(View.GONE);
                et_message.setText("");
                KeyBoardUtils.closeKeybord(et_message, this);
                break;
            case R.id.iv_add:
                if ("rb_address_book".equals(tag)) {
                    startActivity(new Intent(
                            DoctorCircleMainActivity.this,
                            CircleAddFriendActivity.class));
                } else if ("rb_group_chat".equals(tag)) {
                    // 群聊不做处理
                } else {
                    startActivity(new Intent(
                            DoctorCircleMainActivity.this,
                            CircleAddFriendActivity.class));
                }


                break;

        }

    }

    /**
     * @Description:更换fragment
     * @param tag
     * @param tempFragment
     */
    public void replaceFragment(String tag, Fragment tempFragment, boolean isAdd) {
        FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
        tran.replace(R.id.content_fragment, tempFragment, tag);
        tran.commitAllowingStateLoss();
    }

    public void setData() {
        int count_circle = 0;
        int count_verify = 0;

        count_circle = circleBDUtil.getNoreadCount(FDSharedPreferencesUtil.get(this,
                "msd", "doc_id"));
        String countVerify = FDSharedPreferencesUtil.get(this, "msd", "count_verify");
        if (countVerify.equals("1")) {
            count_verify = 1;
        }
        if (count_verify > 0) {
            rb_address_book.setCompoundDrawablesWithIntrinsicBounds(null,
                    getResources().getDrawable(R.drawable.icon_circle_address_red), null,
                    null);
        } else {
            rb_address_book.setCompoundDrawablesWithIntrinsicBounds(null,
                    getResources().getDrawable(R.drawable.icon_circle_address), null,
                    null);
        }
        if (count_circle > 0) {
            rb_message.setCompoundDrawablesWithIntrinsicBounds(null,
                    getResources().getDrawable(R.drawable.icon_circle_message_red), null,
                    null);
        } else {
            rb_message.setCompoundDrawablesWithIntrinsicBounds(null,
                    getResources().getDrawable(R.drawable.icon_circle_message), null,
                    null);
        }

    }

    private Dialog dialog;

    private class NewChatReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            setData();
        }
    }

    private AlertDialog dialog2;

    private void showCustomDialog() {
        try {
            dialog2 = new AlertDialog(DoctorCircleMainActivity.this).builder();
            dialog2.setMsg("您现在没有网络，请检查网络！").setCanceledOnTouchOutside(false)

                    .setNegativeButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog2.dismiss();
                            judgeXMPPisAuthenticatedOrNo();
                        }
                    }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

   private  synchronized void judgeXMPPisAuthenticatedOrNo() {
       try
       {
           if (SmackImpl.mXMPPConnection != null) {
               if (!SmackImpl.mXMPPConnection.isAuthenticated()) {
                   if (dialog2 != null && MyApplication.networkType != 0) {
                       if (!dialog2.isShowing()) {
                           showCustomDialog();
                       }
                   } else {
                       showCustomDialog();
                   }
               } else if (SmackImpl.mXMPPConnection.isAuthenticated() && MyApplication.networkType != 0) {
                   if (dialog2 != null) {
                       dialog2.dismiss();
                   }

               } else if (MyApplication.networkType == 0) {
                   showCustomDialog();
               }
           }
       }catch (Exception e)
       {
           e.printStackTrace();
       }

    }


    //初始化广播接收者
    private CancelDialogReceiver cancelDialogReceiver;



    //该广播的作用是:将网络断开时弹出的弹框取消掉
    class CancelDialogReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (dialog2 != null)
            {
                dialog2.dismiss();
            }
        }
    }

}
