package com.norterix.net.microsearchdoctor.workmanage;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Constant;
import com.norterix.net.microsearchdoctor.db.WorkDBUtil;
import com.norterix.net.microsearchdoctor.smack.SmackImpl;
import com.norterix.net.microsearchdoctor.util.AlertDialog;
import com.norterix.net.microsearchdoctor.util.KeyBoardUtils;
import com.norterix.net.microsearchdoctor.util.MyApplication;

/**
 * Hosts three tabs (message, group chat, colleague) swapped into R.id.frame by the radio group,
 * plus a search box and a warning dialog for a lost XMPP login.
 */
@ContentView(R.layout.activity_work_management)
public class WorkManagementActivity extends FragmentActivity implements TextWatcher, RadioGroup.OnCheckedChangeListener {
    private static String tag = "tag_message";
    @ViewInject(R.id.rb_message)
    RadioButton rb_message;
    WorkDBUtil workDBUtil;
    Fragment mMessageFragment;
    Fragment mGroupChatFragment;
    Fragment mColleagueFragment;
    Fragment tempFragment;
    FragmentManager manager;
    FragmentTransaction transaction;
    @ViewInject(R.id.rg) RadioGroup rg;
    @ViewInject(R.id.et_message) EditText et_message;
    @ViewInject(R.id.btn_cancel)Button btn_cancel;
    private String msg = "";

    int msgLength = 0;

    NewChatReceiver receiver;
    private Dialog dialog;
    private CancelDialogReceiver cancelDialogReceiver;
    private AlertDialog dialog2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        init();
        // The message tab is shown first.
        setChang(0);
    }

    /**
     * Each tab's fragment is created once and reused. replace removes the current fragment, so its
     * onStop runs and its receivers are unregistered.
     */
    private void setChang(int i) {
        manager = getSupportFragmentManager();
        transaction = manager.beginTransaction();
        tag = i == 2 ? "tag_colleague" : "tag_message";
        switch (i) {
            case 0:
                if (mMessageFragment == null) {
                    mMessageFragment = new MessageFragment();
                }
                try {
                    transaction.replace(R.id.frame, mMessageFragment);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                if (mGroupChatFragment == null) {
                    mGroupChatFragment = new GroupChatFragment();
                }
                try {
                    transaction.replace(R.id.frame, mGroupChatFragment);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                if (mColleagueFragment == null) {
                    mColleagueFragment = new ColleagueFragment();
                }
                tempFragment = mColleagueFragment;
                try {
                    transaction.replace(R.id.frame, mColleagueFragment);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        transaction.commit();

    }

    private void init() {
        et_message.setHint(getResources().getString(R.string.search_text_hint));
        et_message.addTextChangedListener(this);
        rg.setOnCheckedChangeListener(this);

        // Lives for the whole activity: registered here from onCreate and unregistered in
        // onDestroy. A "cancelDialogReceiver" broadcast dismisses the warning dialog.
        cancelDialogReceiver = new CancelDialogReceiver();
        IntentFilter cancelfilter = new IntentFilter("cancelDialogReceiver");
        registerReceiver(cancelDialogReceiver, cancelfilter);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rb_message:
                setChang(0);
                break;
            case R.id.rb_group_chat:
                setChang(1);
                break;
            case R.id.rb_colleague:
                setChang(2);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Constant.group_type = "1";
        // setData depends on this instance, so it must not run before the first onResume.
        workDBUtil = WorkDBUtil.getInstance(this);
        receiver = new NewChatReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.norterix.net.microsearchdoctor.action.col_work_chat");
        filter.addAction("com.norterix.net.microsearchdoctor.action.col_work_group");
        // Registered on each resume and unregistered in onStop.
        registerReceiver(receiver, filter);
        setData();
        MyApplication.mInstance.setTitleNo(WorkManagementActivity.this, R.string.work_management);
        judgeXMPPisAuthenticatedOrNo();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(receiver);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	unregisterReceiver(cancelDialogReceiver);
    }
    
    private class NewChatReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            setData();
        }
    }
    
    /**
     * Shows the red message icon when the current doc_id has any unread messages (count > 0), and
     * the plain icon otherwise. doc_id is re-read on each call.
     */
    public void setData(){
        int count = workDBUtil.getNoreadCount(FDSharedPreferencesUtil.get(WorkManagementActivity.this, "msd", "doc_id"));
        if (count > 0) {
        	rb_message.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.work_message_red), null, null);
        } else {
        	rb_message.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.work_message), null, null);
        }
    }
    
	@OnClick({R.id.btn_cancel,R.id.btn_search,R.id.btn_clear})
    public void onclick(View view) {
        switch (view.getId()) {
        case R.id.btn_cancel:
            btn_cancel.setVisibility(View.GONE);
            et_message.setText("");

            KeyBoardUtils.closeKeybord(et_message, WorkManagementActivity.this);
            break;
        case R.id.btn_search:
            KeyBoardUtils.closeKeybord(et_message, WorkManagementActivity.this);
            // Input that is empty or only whitespace shows a hint toast and stops here.
            if ("".equals(msg)) {
                Toast.makeText(WorkManagementActivity.this, getResources().getString(R.string.hint_input_content), Toast.LENGTH_SHORT).show();
                return;
            }
            break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // msgLength keeps the trimmed length from before the edit.
        msg = et_message.getText().toString().trim();
        msgLength = msg.length();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        msg = et_message.getText().toString().trim();
        // The cancel button is visible only while the trimmed text is non-empty.
        if (!"".equals(s.toString().trim())) {
            btn_cancel.setVisibility(View.VISIBLE);
        } else {
            btn_cancel.setVisibility(View.GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Filtering applies only to the colleague tab. The cast requires tempFragment to hold a
        // ColleagueFragment whenever tag is "tag_colleague".
        if (tag.equals("tag_colleague")) {
            ColleagueFragment mColleagueFragment = (ColleagueFragment) tempFragment;
            mColleagueFragment.adapter.getFilter().filter(s);
        }
    }
    
    class CancelDialogReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		if(dialog2!=null){
    			dialog2.dismiss();
    		}
    	}
    }
    
    /**
     * The dialog cannot be dismissed by touching outside it. Its button closes it and checks the
     * connection again, so it comes back while the login is still missing.
     */
    private void showCustomDialog(){
        dialog2 = new AlertDialog(this).builder();
                dialog2.setMsg("您现在没有网络，请检查网络！")
                .setCanceledOnTouchOutside(false)
                .setNegativeButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog2.dismiss();
                        judgeXMPPisAuthenticatedOrNo();
                    }
                }).show();
    }
    
    /**
     * 判断XMPP连接是否已认证；若否，表示与服务器断开连接
     */
    private synchronized void judgeXMPPisAuthenticatedOrNo() {
        // With no connection object, nothing is shown or dismissed.
        if (null != SmackImpl.mXMPPConnection) {
            if (!SmackImpl.mXMPPConnection.isAuthenticated()) {
                // If a dialog exists and networkType is not 0, a new one is shown only when none
                // is showing. If there is no dialog yet, or networkType is 0, a new dialog is
                // always created.
                if (null != dialog2 && 0 != MyApplication.networkType) {
                    if (!dialog2.isShowing() ) {
                        showCustomDialog();
                    }
                } else {
                    showCustomDialog();
                }
            } else if (SmackImpl.mXMPPConnection.isAuthenticated() && 0 != MyApplication.networkType) {
                if (null != dialog2) {
                    dialog2.dismiss();
                }
            }
        }
    }
}
