/*
 * Shows a group chat's details and the actions on it. onCreate requests the member list for the
 * intent's group_id, and handler uses the reply to fill the member grid, the member count, the
 * group name and the exit-button label, or it shows a refresh panel instead. The GroupAdapter
 * built there clears its is_admin flag while it renders rows, and exitGroup and the rename dialog
 * read that flag to choose which request to send. The reply also supplies group_jid, which back()
 * passes on to WorkChatActivity and which mHandler uses to remove the local record and the chat
 * room after a successful quit. Each reply arrives on a Handler as a HashMap in msg.obj with what
 * 2002.
 */
package com.norterix.net.microsearchdoctor.work.group;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.utils.FDOtherUtil;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.lidroid.xutils.util.LogUtils;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Constant;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.db.CircleBDUtil;
import com.norterix.net.microsearchdoctor.db.WorkDBUtil;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.util.StringUtil;
import com.norterix.net.microsearchdoctor.util.Tools;
import com.norterix.net.microsearchdoctor.work.WorkChatActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * ChatRoomDetailsActivity 聊天室详情界面
 */
public class ChatRoomDetailsActivity extends Activity implements View.OnClickListener {

  private static final String TAG = "ChatRoomDetailsActivity";
  private ExpandGridView userGridview;
  private ImageView backBtn;
  private TextView groupNameView;
  private TextView groupTitleView;
  private TextView MembersNumber;
  private RelativeLayout clearAllHistory;
  /**
   * Null until the first member reply that contains members, but the touch listener, exitGroup and
   * the rename click all call it.
   */
  private GroupAdapter groupAdapter;
  // 群组成员
  private ArrayList<HashMap<String, Object>> user_list;
  // 开群昵称
  private String groupName;
  // 群组ID
  private String groupId;
  private Button exitBtn;
  private RelativeLayout changeGroupNameLayout;
  private ScrollView mScrollView;
  private RelativeLayout mRl_refresh;
  private TextView tv_refresh;
  private WorkDBUtil workDBUtil;
  private CircleBDUtil circleBDUtil;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_group_details);
    // Helpers for the two group kinds; mHandler picks one of them by Constant.group_type.
    workDBUtil = WorkDBUtil.getInstance(this);
    circleBDUtil = CircleBDUtil.getInstance(this);
    {
      userGridview = (ExpandGridView) findViewById(R.id.gridview);
      backBtn = (ImageView) findViewById(R.id.back_nohome_iv);
      changeGroupNameLayout =
          (RelativeLayout) findViewById(R.id.rl_change_group_name);
      groupNameView = (TextView) findViewById(R.id.group_name);
      groupTitleView = (TextView) findViewById(R.id.title_nohome_tv);
      MembersNumber = (TextView) findViewById(R.id.members_number);
      clearAllHistory =
          (RelativeLayout) findViewById(R.id.clear_all_history);
      mScrollView = (ScrollView) findViewById(R.id.srcollview_show);
      mRl_refresh = (RelativeLayout) findViewById(R.id.rl_refresh);
      tv_refresh = (TextView) findViewById(R.id.tv_refresh);
      exitBtn = (Button) findViewById(R.id.btn_exit_grp);
    }

    // groupId keys every request sent from here; groupName only seeds the title until the server's
    // name arrives.
    groupId = getIntent().getStringExtra("group_id");
    groupName = getIntent().getStringExtra("groupName");
    groupTitleView.setText(groupName);
    user_list = new ArrayList<HashMap<String, Object>>();
    // The request runs asynchronously, so the grid stays empty until handler receives the reply.
    getGroupLoadData();

    // Each ACTION_DOWN redraws the grid, so getView runs again and can update is_admin and the
    // remove cell. Returning true for every event consumes it, so the grid's own touch handling
    // does not run.
    userGridview.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            groupAdapter.notifyDataSetChanged();
            break;
          default:
            break;
        }
        return true;
      }
    });

    tv_refresh.setOnClickListener(this);
    backBtn.setOnClickListener(this);
    exitBtn.setOnClickListener(this);
    clearAllHistory.setOnClickListener(this);
    changeGroupNameLayout.setOnClickListener(this);
  }

  /**
   * Posts the stored device id, token and doctor id, plus groupId as vsun_group_id, to
   * Interfaces.setDoctorGroup with a waiting message, and the reply goes to handler. The refresh
   * text calls this again.
   */
  private void getGroupLoadData() {
    String[] keys =
        {"client_key", "device_id", "token", "doc_id", "vsun_group_id"};
    String[] values = {
        "YOUR_CLIENT_KEY",
        FDSharedPreferencesUtil.get(ChatRoomDetailsActivity.this,
            "msd", "device_id"),
        FDSharedPreferencesUtil.get(ChatRoomDetailsActivity.this,
            "msd", "token"),
        FDSharedPreferencesUtil.get(ChatRoomDetailsActivity.this,
            "msd", "doc_id"), groupId};
    NetManagement.getNetManagement(ChatRoomDetailsActivity.this)
        .getJson(ChatRoomDetailsActivity.this, handler, keys, values,
            Interfaces.setDoctorGroup, "正在刷新列表,请等候");
  }

  /** 获取群组成员 */
  @SuppressLint("HandlerLeak")
  private final Handler handler = new Handler() {
    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(Message msg) {
      // state is normalised with StringUtil.getValues before the comparison. "10001" shows the
      // members, "-10002" forces a new login, and every other value shows the refresh panel.
      HashMap<String, Object> res = (HashMap<String, Object>) msg.obj;
      switch (msg.what) {
        case 2002:
          if ("10001".equals(StringUtil.getValues(res.get("state") + ""))) {
            mScrollView.setVisibility(View.VISIBLE);
            try {
              // Replaces the empty list created in onCreate. A failed cast or a missing key is
              // caught below, and the screen stays as it was.
              user_list =
                  (ArrayList<HashMap<String, Object>>) res.get("list");
              LogUtils.d(user_list.toString());
              if (user_list != null && user_list.size() != 0) {
                // Finds the current doctor's row by comparing the trimmed doctor_id with the
                // stored doc_id. is_admin "1" labels the button 解散群, "0" labels it 退出群, and any
                // other value keeps the layout's label. The break stops at the first match, so
                // later duplicate rows are ignored.
                for (int i = 0; i < user_list.size(); i++) {
                  String member =
                      DataUtils.getString(user_list.get(i), "doctor_id")
                          .toString();
                  member = member.trim();
                  if (member.equals(FDSharedPreferencesUtil.get(
                      ChatRoomDetailsActivity.this, "msd",
                      "doc_id"))) {
                    String isAdmin =
                        DataUtils.getString(user_list.get(i),
                            "is_admin").toString();
                    isAdmin = isAdmin.trim();
                    if ("1".equals(isAdmin)) {
                      exitBtn.setText("解散群");
                    } else {
                      if ("0".equals(isAdmin)) {
                        exitBtn.setText("退出群");
                      }
                    }
                    break;
                  }
                }
                // With 4 members the label reads 全部群成员（4）; the adapter adds two more cells to the
                // grid.
                MembersNumber.setText("全部群成员（"
                    + user_list.size() + "）");
                // Kept for back() and the quit flow. While it stays empty, mHandler skips both the
                // local cleanup and the room cleanup.
                group_jid = DataUtils.getString(res, "group_jid");
                groupName = res.get("group_name").toString();
                groupNameView.setText(groupName);
                // A new adapter is built on every reply, so its is_admin flag starts as true again
                // after each refresh.
                groupAdapter =
                    new GroupAdapter(ChatRoomDetailsActivity.this,
                        R.layout.grid, user_list, groupId, groupName);
                userGridview.setAdapter(groupAdapter);
              } else {
                // An empty member list leaves the grid, the count and the name from the previous
                // reply.
                user_list.clear();
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          } else if ("-10001".equals(StringUtil
              .getValues(res.get("state").toString()))) {
            // "-10001" and any unlisted state hide the content and show the refresh row; its
            // tv_refresh click reloads the data.
            mScrollView.setVisibility(View.GONE);
            mRl_refresh.setVisibility(View.VISIBLE);
          } else if ("-10002".equals(StringUtil
              .getValues(res.get("state").toString()))) {
            // For "-10002" a toast is shown, LoginActivity opens and this screen closes.
            FDToastUtil.show(ChatRoomDetailsActivity.this,
                R.string.relogin);
            startActivity(new Intent(ChatRoomDetailsActivity.this,
                LoginActivity.class));
            finish();
          } else {
            mScrollView.setVisibility(View.GONE);
            mRl_refresh.setVisibility(View.VISIBLE);
          }
          break;
      }
    }
  };

  /** 退出群聊 */
  private final String btnExitGrp = "";
  /**
   * Empty until a member reply with members supplies a value.
   */
  private String group_jid = "";

  /**
   * Sends the same credentials as the member request, but with groupId under "group_id". While
   * groupAdapter.is_admin is still true, meaning the doctor's admin row has not been rendered, it
   * calls quitDoctorGroup; once the flag is false it calls deleteDoctorGroup. Both replies go to
   * mHandler.
   */
  public void exitGroup() {
    String[] keys =
        {"client_key", "device_id", "token", "doc_id", "group_id"};
    String[] values = {
        "YOUR_CLIENT_KEY",
        FDSharedPreferencesUtil.get(ChatRoomDetailsActivity.this,
            "msd", "device_id"),
        FDSharedPreferencesUtil.get(ChatRoomDetailsActivity.this,
            "msd", "token"),
        FDSharedPreferencesUtil.get(ChatRoomDetailsActivity.this,
            "msd", "doc_id"), groupId};
    if (groupAdapter.is_admin) {
      NetManagement.getNetManagement(ChatRoomDetailsActivity.this)
          .getJson(ChatRoomDetailsActivity.this, mHandler, keys, values,
              Interfaces.quitDoctorGroup, null);
    } else {
      NetManagement.getNetManagement(ChatRoomDetailsActivity.this)
          .getJson(ChatRoomDetailsActivity.this, mHandler, keys, values,
              Interfaces.deleteDoctorGroup, null);
    }
  }

  private final Handler mHandler = new Handler() {
    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(android.os.Message msg) {
      super.handleMessage(msg);
      HashMap<String, Object> res = (HashMap<String, Object>) msg.obj;
      switch (msg.what) {
        case 2002:
          // Unlike handler, this compares the raw map value, so it matches only when state is the
          // String "10001".
          if ("10001".equals(res.get("state"))) {
            try {
              // Closes the chat screen held in WorkChatActivity.instance and then this screen. If
              // that call throws, the outer catch skips the local and room cleanup below.
              WorkChatActivity.instance.finish();
              finish();
              if (!"".equals(ChatRoomDetailsActivity.this.group_jid)) {
                // 将群从聊天列表删除
                String doc_id = FDSharedPreferencesUtil.get(
                    ChatRoomDetailsActivity.this, "msd", "doc_id");
                try {
                  // group_type "1" deletes from workDBUtil and "2" from circleBDUtil; any other
                  // value deletes nothing. Failures are caught here, so the room step below still
                  // runs.
                  if (Constant.group_type.equals("1")) {// 微诊
                    workDBUtil.deteteGroup(doc_id, groupId);
                  } else if (Constant.group_type.equals("2")) {// 医脉
                    circleBDUtil.deteteGroup(doc_id, groupId);
                  }
                } catch (Exception e) {
                  e.printStackTrace();
                }

                // Follows the same flag as exitGroup: while is_admin is true it leaves the room,
                // and once it is false it deletes the room.
                GroupChatBiz groupChatBiz = new GroupChatBiz();
                if (groupAdapter.is_admin) {
                  groupChatBiz
                      .leaveJoinGroupRoom(ChatRoomDetailsActivity.this.group_jid);
                } else {
                  groupChatBiz
                      .deleteGroupRoom(ChatRoomDetailsActivity.this.group_jid);
                }
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          } else if ("-10001".equals(res.get("state"))) {

          } else if ("-10002".equals(res.get("state"))) {
            // Opens login and closes this screen without the toast that handler shows. The other
            // negative states do nothing.
            startActivity(new Intent(ChatRoomDetailsActivity.this,
                LoginActivity.class));
            finish();
          } else if ("-10003".equals(res.get("state"))) {

          } else if ("-10004".equals(res.get("state"))) {

          } else if ("-10005".equals(res.get("state"))) {
          }
          break;
      }
    }
  };

  public void clearGroupHistory() {

  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.tv_refresh:
        getGroupLoadData();
        break;
      case R.id.rl_change_group_name:
        // The rename dialog opens only when the adapter's is_admin is false, that is after the
        // current doctor's row with is_admin "1" has been rendered.
        if (!groupAdapter.is_admin) {
          final View view =
              LayoutInflater.from(this).inflate(R.layout.dialog, null);
          final EditText edit_name =
              (EditText) view.findViewById(R.id.edit_name);
          edit_name.setText(groupNameView.getText().toString());
          new AlertDialog.Builder(this).setTitle("修改群名称").setView(view)
              .setPositiveButton("确定修改", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface,
                    int i) {
                  // A request is sent only if the edited text differs from the shown name; an
                  // unchanged name sends nothing.
                  if (!groupNameView
                      .getText()
                      .toString()
                      .equals(edit_name.getText().toString())) {
                    String[] keys =
                        {"client_key", "device_id", "token",
                            "doc_id", "vsun_group_id", "group_name"};
                    // device_id here comes from FDOtherUtil.getUUID rather than from stored
                    // preferences. The new name goes to setDoctorGroup under group_name, and the
                    // reply goes to handlerEdit.
                    String[] values =
                        {
                            "YOUR_CLIENT_KEY",
                            FDOtherUtil
                                .getUUID(ChatRoomDetailsActivity.this),
                            FDSharedPreferencesUtil.get(
                                ChatRoomDetailsActivity.this, "msd",
                                "token"),
                            FDSharedPreferencesUtil.get(
                                ChatRoomDetailsActivity.this, "msd",
                                "doc_id"), groupId,
                            edit_name.getText().toString()};
                    NetManagement.getNetManagement(
                        ChatRoomDetailsActivity.this).getJson(
                        ChatRoomDetailsActivity.this, handlerEdit,
                        keys, values, Interfaces.setDoctorGroup, null);
                  }
                }
              }).create().show();

        }
        break;
      case R.id.btn_exit_grp:
        exitGroup();
        break;
      // The back icon and the system back key both lead through back().
      case R.id.back_nohome_iv:
        back();
      default:
        break;
    }

  }

  /**
   * Starts a new WorkChatActivity with a data map holding the shown name, both group ids and
   * chat_type "2", then finishes. group_jid is still empty if no member reply has arrived yet.
   */
  public void back() {
    HashMap<String, Object> data = new HashMap<String, Object>();
    data.put("groupName", groupNameView.getText().toString());
    data.put("group_id", groupId);
    data.put("group_jid", group_jid);
    data.put("chat_type", "2");
    Intent intent = new Intent(ChatRoomDetailsActivity.this,
        WorkChatActivity.class);
    intent.putExtra("data", data);
    startActivity(intent);
    finish();
  }

  @Override
  public void onBackPressed() {
    back();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  /**
   * On "10001" it closes GroupChatActivity.instance and this screen; on "-10002" it shows a toast
   * and sends the user to login.
   */
  @SuppressLint("HandlerLeak")
  private final Handler handlerQuit = new Handler() {
    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(Message msg) {
      HashMap<String, Object> res = (HashMap<String, Object>) msg.obj;
      switch (msg.what) {
        case 2002:
          if ("10001".equals(StringUtil.getValues(res.get("state") + ""))) {
            try {
              GroupChatActivity.instance.finish();
              finish();
            } catch (Exception e) {
              e.printStackTrace();
            }
          } else if ("-10001".equals(StringUtil.getValues(res
              .get("state").toString()))) {
          } else if ("-10002".equals(StringUtil.getValues(res
              .get("state").toString()))) {
            FDToastUtil.show(ChatRoomDetailsActivity.this,
                R.string.relogin);
            startActivity(new Intent(ChatRoomDetailsActivity.this,
                LoginActivity.class));
            finish();
          }
          break;
      }
    }
  };
  /**
   * On "10001" it shows the server's group_name in both views and stores it in groupName. what
   * 2003 shows a failure message and resets the label to the last stored groupName.
   */
  Handler handlerEdit = new Handler() {
    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(Message msg) {
      HashMap<String, Object> res = (HashMap<String, Object>) msg.obj;
      switch (msg.what) {
        case 2002:
          if ("10001". equals(StringUtil
              .getValues(res.get("state") + ""))) {
            groupName = res.get("group_name").toString();
            groupNameView.setText(groupName);
            groupTitleView.setText(groupName);
          }
          break;
        case 2003:
          Tools.showInfo(ChatRoomDetailsActivity.this, "修改该失败");
          groupNameView.setText(groupName);
          break;
      }
    }
  };
}
