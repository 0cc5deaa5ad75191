/*
 * Lets the user tick doctors from a list to create a group, add members to an existing group, or,
 * when a "delete" extra is present, remove members. onCreate reads the groupId, delete and
 * groupName extras, asks for the current members when a groupId is given, and asks for the contact
 * list unless in delete mode. Each response comes back through a Handler that checks msg.what 2002
 * and a "state" text, then rebuilds PickContactAdapter over the rows. Ticks live in the adapter's
 * isCheckedArray, while number and the static flag drive the save button's label and enabled
 * state. save turns the ticked rows into a comma-joined id string and posts a create, add or kick
 * request, and handleSave registers a newly created group through GroupChatBiz.
 */
package com.norterix.net.microsearchdoctor.work.group;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.lidroid.xutils.util.LogUtils;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.ColleageAdapter;
import com.norterix.net.microsearchdoctor.base.BaseActivity;
import com.norterix.net.microsearchdoctor.constant.Constant;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.smack.XmppConnection;
import com.norterix.net.microsearchdoctor.smack.XmppLoadThread;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.util.StringUtil;
import com.norterix.net.microsearchdoctor.util.Sidebar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Of this activity's views, onCreate registers this listener only on the back image.
 */
public class GroupPickContactsActivity extends BaseActivity implements
		View.OnClickListener {

	/** 是否正在创建新群组 */
	protected boolean isCreatingNewGroup = false;
	private ListView listView;
	private ImageView backBtn;
	private ArrayList<HashMap<String, Object>> alluserList;
	private TextView title;
	private InputMethodManager inputMethodManager;
	private PickContactAdapter adapter;
	private Button butSave;// 保存按钮
	/**
	 * Count of rows ticked and not already members, shown in the save button as 确定(n); the
	 * checkbox listener changes it only while flag is false.
	 */
	public int number = 0;// 人数的总计
	/** 选择单人 */
	private boolean isSignleChecked;
	/**
	 * Trimmed doctor_id values of people already in the group, filled by handlerMembersList
	 * outside delete mode; their rows get a gray checkbox, are forced ticked and are left out of
	 * number and getToBeAddMembers.
	 */
	private List<String> exitingMembers;
	private NetManagement netManagement;

	/**
	 * These four are filled by getData right before getContactList builds its request values.
	 */
	private String client_key;
	private String device_id;
	private String token;
	private String doc_id;

	/**
	 * Flattened contact rows; cleared and refilled on each contact-list response and handed to a
	 * new adapter.
	 */
	private final ArrayList<HashMap<String, Object>> clist = new ArrayList<HashMap<String, Object>>();

	@SuppressLint("HandlerLeak")
	private final Handler handlerList = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> res = (HashMap<String, Object>) msg.obj;
			switch (msg.what) {
			case 2002:
				// Only state 10001 rebuilds the list; -10002 sends the user to the login screen
				// and -10001 does nothing.
				String state = DataUtils.getString(res, "state").toString()
						.trim();
				// 判断解析结果，然后进入不同的版块
				if ((state).equals("10001")) {
					try {
						// 值为list的JSONArray
						ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) res
								.get("list");
						// Cleared before rebuilding so a repeated response does not duplicate
						// rows.
						clist.clear();
						if (list.size() != 0 && list != null) {
							ArrayList<HashMap<String, Object>> xList = new ArrayList<HashMap<String, Object>>();
							for (int i = 0; i < list.size(); i++) {
								// Each outer entry holds a "letter" and a nested "list" of doctors
								// under that letter.
								String index = list.get(i).get("letter")
										.toString();
								ArrayList<HashMap<String, Object>> aList = (ArrayList<HashMap<String, Object>>) list
										.get(i).get("list");
								for (int j = 0; j < aList.size(); j++) {
									HashMap<String, Object> hashMap = new HashMap<String, Object>();
									// Only the first doctor of a letter keeps the letter; for a
									// group "A" with three doctors the rows get "A", "", "".
									if (j == 0) {
										hashMap.put("letter", index);
									} else {
										hashMap.put("letter", "");
									}
									hashMap.put("doctor_id", aList.get(j).get(
											"doctor_id"));
									// The server's doctor_name is stored as doc_name, the same key
									// the member rows use.
									hashMap.put("doc_name", aList.get(j).get(
											"doctor_name"));
									hashMap.put(
											"head_portrait_thumb",
											aList.get(j).get(
													"head_portrait_thumb"));
									hashMap.put("account",
											aList.get(j).get("account"));
									hashMap.put("region_name",
											aList.get(j).get("region_name"));
									hashMap.put("head_portrait",
											aList.get(j).get("head_portrait"));
									xList.add(hashMap);
								}
							}
							clist.addAll(xList);
							// A new adapter means a new isCheckedArray, so ticks made before this
							// response are dropped; type 1 marks the contact view.
							adapter = new PickContactAdapter(
									GroupPickContactsActivity.this,
									R.layout.row_contact_with_checkbox, clist,
									1);
							listView.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						}

					} catch (Exception e) {
						// A failed cast or a missing key lands here; the rows added so far stay in
						// clist without a new adapter.
						e.printStackTrace();
					}
				} else if (("-10001").equals(StringUtil.getValues(res.get(
						"state").toString()))) {
				} else if (("-10002").equals(StringUtil.getValues(res.get(
						"state").toString()))) {
					// Opens the login screen without finishing this activity.
					FDToastUtil.show(GroupPickContactsActivity.this,
							R.string.relogin);
					startActivity(new Intent(GroupPickContactsActivity.this,
							LoginActivity.class));
				}
				break;
			}
		}
	};

	private String groupJID;// 创建的群的jid
	private String groupName;// 创建的群的名字
	/**
	 * Comes from the "groupId" extra; handleSave replaces it with the group_id from a create
	 * response.
	 */
	private String groupId;// 创建群时,建群成功后返回的groupId
	/**
	 * Any non-null "delete" extra switches to removal mode: no contact list is fetched, the button
	 * reads 删除 and save posts kickDoctorGroup.
	 */
	private String delete;// 用于标记删除人员时的处理
	/**
	 * Current member rows shown by the adapter in delete mode.
	 */
	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

	private String group_type;

	@SuppressLint("HandlerLeak")
	private final Handler handlerMembersList = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			@SuppressWarnings("unchecked")
			HashMap<String, Object> res = (HashMap<String, Object>) msg.obj;
			switch (msg.what) {
			case 2002:
				// Concatenating with "" turns a missing state into the text "null" rather than
				// throwing here.
				String state = StringUtil.getValues(res.get("state") + "");
				// 判断解析结果，然后进入不同的版块
				if ((state).equals("10001")) {

					try {
						ArrayList<HashMap<String, Object>> membersList = (ArrayList<HashMap<String, Object>>) res
								.get("group_member_list");
						if (membersList == null || membersList.size() == 0) {
							membersList.clear();
						} else {
							// 建群时没有删除人员,直接获取已在群内的人
							if (delete == null) {
								// Ids are trimmed so they match the trimmed doctor_id compared in
								// getView and getToBeAddMembers.
								for (int j = 0; j < membersList.size(); j++) {
									exitingMembers.add(membersList.get(j)
											.get("doctor_id").toString().trim());

								}
								// 删除人员的情况
							} else {
								// Cleared first so a repeated response replaces the rows instead
								// of adding to them.
								list.clear();
								for (int i = 0; i < membersList.size(); i++) {
									HashMap<String, Object> hashMap = new HashMap<String, Object>();
									hashMap.put(
											"head_portrait_thumb",
											membersList.get(i)
													.get("head_portrait_thumb")
													.toString());
									hashMap.put("region_name", membersList
											.get(i).get("region_name")
											.toString());
									// Here the letter comes per member as sent, unlike the contact
									// list where only the first row of a letter gets it.
									hashMap.put("letter", membersList.get(i)
											.get("letter").toString());
									hashMap.put("doc_name", membersList.get(i)
											.get("doctor_name").toString());
									hashMap.put("doctor_id", membersList.get(i)
											.get("doctor_id").toString());
									list.add(hashMap);
								}
								// In delete mode exitingMembers is never filled, so every ticked
								// member ends up in the doc_ids sent to kickDoctorGroup.
								adapter = new PickContactAdapter(
										GroupPickContactsActivity.this,
										R.layout.row_contact_with_checkbox,
										list, 2);
								listView.setAdapter(adapter);
							}

						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (("-10001").equals(StringUtil.getValues(res.get(
						"state").toString()))) {
				} else if (("-10002").equals(StringUtil.getValues(res.get(
						"state").toString()))) {
					FDToastUtil.show(GroupPickContactsActivity.this,
							R.string.relogin);
					startActivity(new Intent(GroupPickContactsActivity.this,
							LoginActivity.class));
				}
				break;
			}
		}
	};

	/**
	 * Reads the extras, starts the requests that fit the mode, and wires the search box, side
	 * index, keyboard hiding and scroll tracking.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_group_pick_contacts);
		netManagement = NetManagement.getNetManagement();
		groupId = getIntent().getStringExtra("groupId");
		delete = getIntent().getStringExtra("delete");
		groupName = getIntent().getStringExtra("groupName");

		if (groupId == null) {
			isCreatingNewGroup = true;
		} else {
			// The member list is fetched for any existing group, in both add and delete mode.
			getMembersList();
		}
		// Created only if still null, so ids already added to it are kept.
		if (exitingMembers == null) {
			exitingMembers = new ArrayList<String>();
		}
		alluserList = new ArrayList<HashMap<String, Object>>();
		inputMethodManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		listView = (ListView) findViewById(R.id.list);
		butSave = (Button) findViewById(R.id.but_save);
		backBtn = (ImageView) findViewById(R.id.back_nohome_iv);
		title = (TextView) findViewById(R.id.title_nohome_tv);
		title.setText("选择联系人");
		EditText query = (EditText) findViewById(R.id.query);

		query.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				try {
					// adapter is assigned only once a list response arrives; typing before that
					// throws here and the catch just prints it.
					adapter.getFilter().filter(s);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		backBtn.setOnClickListener(this);

		// 建群或添加群成员时,获取全部联系人列表
		if (delete == null) {
			// Contacts are needed when creating a group or adding members; delete mode shows only
			// the members fetched above.
			getContactList();
		} else {
			// 删除群成员,仅显示已有群员
			butSave.setText("删除");
		}

		Sidebar sidebar = (Sidebar) findViewById(R.id.sidebar);
		sidebar.setListView(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
			}
		});
		// Hides the soft keyboard when the list is touched; returning false leaves the touch to
		// the list for scrolling and clicks.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 隐藏键盘
				if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						&& getCurrentFocus() != null)
					inputMethodManager.hideSoftInputFromWindow(
							GroupPickContactsActivity.this.getCurrentFocus()
									.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				return false;
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// flag is true while the list is dragged or flung and false once idle; the
				// checkbox listener reads it to decide whether to change number.
				switch (scrollState) {
				// 空闲状态
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					flag = false;
					break;
				// 滚动状态
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					// 视图在手指滚动外观上滚动过程中的写照
					flag = true;
					break;
				// 触摸后滚动状态
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					// 视图在抽动的过程中的写照，但用户已经抬起他的手指
					flag = true;
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

		});
	}

	// 获取全部联系人
	private void getContactList() {
		// Keys pair with values by position.
		String[] keys = new String[] { "client_key", "device_id", "token",
				"doc_id" };
		// getData must run before values is built, or the array would hold the fields' earlier
		// values.
		getData();
		String[] values = new String[] { client_key, device_id, token, doc_id };
		// group_type "1" asks for colleagues and "2" for friends; any other value sends no
		// request, so the list stays empty.
		if (Constant.group_type.equals("1")) {
			netManagement.getJson(GroupPickContactsActivity.this, handlerList,
					keys, values, Interfaces.GETCOLLEAGUELIST, null);
		} else if (Constant.group_type.equals("2")) {
			netManagement.getJson(GroupPickContactsActivity.this, handlerList,
					keys, values, Interfaces.friendList, null);
		}

	}

	private void getData() {
		// The remaining values are read from the "msd" shared preferences.
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(this, "msd", "device_id");
		token = FDSharedPreferencesUtil.get(this, "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(this, "msd", "doc_id");
	}

	// 获取群成员名单
	private void getMembersList() {
		String[] keys = new String[] { "client_key", "device_id", "token",
				"doc_id", "group_id" };
		// The doc_id field is assigned inside the array as a side effect of building it.
		String[] values = new String[] {
				"YOUR_CLIENT_KEY",
				FDSharedPreferencesUtil.get(this, "msd", "device_id"),
				FDSharedPreferencesUtil.get(this, "msd", "token"),
				doc_id = FDSharedPreferencesUtil.get(this, "msd", "doc_id"),
				groupId };
		NetManagement.getNetManagement(GroupPickContactsActivity.this).getJson(
				this, handlerMembersList, keys, values,
				Interfaces.getDoctorGroupMemberList, null);
	}

	/**
	 * Wraps ColleageAdapter to add a checkbox per row and remember ticks by row across filtering
	 * and view recycling.
	 */
	private class PickContactAdapter extends ColleageAdapter {

		/**
		 * Indexed by row position in allRows, the whole list given at construction (the filter
		 * refills alluserList with the rows shown); its size never changes.
		 */
		private final boolean[] isCheckedArray;
		private final ArrayList<HashMap<String, Object>> alluserList, allRows;

		public PickContactAdapter(Context context, int textViewResourceId,
				ArrayList<HashMap<String, Object>> alluserList, int type) {
			super(context, textViewResourceId, alluserList, type);
			// Sized once at construction, so every slot matches a row of allRows.
			isCheckedArray = new boolean[alluserList.size()];
			this.alluserList = alluserList;
			// A separate copy, so filtering the shown list leaves allRows and the slot indexes
			// unchanged.
			this.allRows = new ArrayList<HashMap<String, Object>>(alluserList);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View view = super.getView(position, convertView, parent);
			final String username = alluserList.get(position).get("doctor_id")
					.toString().trim();
			// Maps a shown position to its allRows slot; after filtering down to only the third
			// contact, position 0 gives index 2. indexOf compares map contents, so two rows with
			// equal contents share the first slot.
			final int index = allRows.indexOf(alluserList.get(position));
			final CheckBox checkBox = (CheckBox) view
					.findViewById(R.id.checkbox);

			// 设置按钮
			if (exitingMembers != null && exitingMembers.contains(username)) {
				// Gray drawable marks people already in the group.
				checkBox.setButtonDrawable(R.drawable.checkbox_bg_gray_selector);

			} else {
				checkBox.setButtonDrawable(R.drawable.checkbox_bg_selector);
			}
			// The signed-in user's own row hides its checkbox so they cannot tick themselves.
			String myId = FDSharedPreferencesUtil.get(
					GroupPickContactsActivity.this.getApplicationContext(),
					"msd", "doc_id");

			if (myId.equals(username)) {
				checkBox.setClickable(false);
				checkBox.setVisibility(View.GONE);

			} else {
				checkBox.setClickable(true);
				checkBox.setVisibility(View.VISIBLE);
			}
			if (checkBox != null) {
				// Rows are recycled, so the listener is replaced on every getView. It is attached
				// after setChecked below, so that call does not run through it.
				checkBox.setOnCheckedChangeListener(null);
				// 设置按钮的选择情况
				if (exitingMembers.contains(username)) {
					// Existing members are shown ticked and their slot set, whatever the slot held
					// before.
					checkBox.setChecked(true);
					isCheckedArray[index] = true;
				} else {
					checkBox.setChecked(isCheckedArray[index]);
				}
				// The listener captures this row's username and index, which is why it is replaced
				// on each bind.
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// 已经在群里面了，不能反选掉
						if (exitingMembers.contains(username)) {
							// Unticking an existing member is reversed; setChecked(true) re-enters
							// this listener with isChecked true.
							isChecked = true;
							checkBox.setChecked(true);
						}
						// 设置数组对应的存储值
						isCheckedArray[index] = isChecked;

						// 如果是单选，选择了一个后，其它的就不能在选择了
						if (isSignleChecked && isChecked) {
							// Single-choice mode clears all other slots and refreshes so their
							// boxes redraw unticked.
							for (int i = 0; i < isCheckedArray.length; i++) {
								if (i != index) {
									isCheckedArray[i] = false;
								}
							}
							adapter.notifyDataSetChanged();
						}
						// 选择@分组情况
						if (isChecked) {
							// Existing members never change number, since they were ticked from
							// the start.
							if (exitingMembers != null
									&& exitingMembers.contains(username)) {
							} else {
								// During a scroll a tick only enables the button and number stays
								// the same. Otherwise, from number 0 a tick gives 1, label 确定(1)
								// and an enabled button, and an untick back to 0 disables it with
								// btn_cancel.
								if (flag) {
									butSave.setEnabled(true);
									butSave.setBackgroundResource(R.drawable.btn_ok);
								} else {
									number++;
									butSave.setText("确定(" + number + ")");
									LogUtils.d(number + "");
									if (number > 0) {
										butSave.setEnabled(true);
										butSave.setBackgroundResource(R.drawable.btn_ok);
									} else {
										butSave.setEnabled(false);
										butSave.setBackgroundResource(R.drawable.btn_cancel);
									}
								}
							}
						} else {
							// During a scroll an untick leaves number and the button unchanged.
							if (flag) {
							} else {
								number--;
								butSave.setText("确定(" + number + ")");
								LogUtils.d(number + "");
								if (number > 0) {
									butSave.setEnabled(true);
									butSave.setBackgroundResource(R.drawable.btn_ok);
								} else {
									butSave.setEnabled(false);
									butSave.setBackgroundResource(R.drawable.btn_cancel);
								}
							}
						}
					}
				});

			}
			// Logs the whole tick array on every row bind.
			LogUtils.d(Arrays.toString(isCheckedArray));
			return view;
		}

	}

	/**
	 * Static, so it is shared by every instance of this activity; only the scroll listener writes
	 * it.
	 */
	public static boolean flag = false;

	/**
	 * Builds the JID, posts the server request and asks XmppConnection for a room with the same
	 * JID, all inside the thread's load.
	 */
	private void create() {

		new XmppLoadThread(GroupPickContactsActivity.this) {

			@Override
			protected void result(Object object) {

			}

			@Override
			protected Object load() {

				// groupJID is the 14-digit timestamp, then the user's doc_id, then a number from 0
				// to 99, since the cast truncates Math.random() * 100.
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss",
						Locale.getDefault());
				String datetime = df.format(new Date());
				String user_id = FDSharedPreferencesUtil.get(
						GroupPickContactsActivity.this, "msd", "doc_id");
				int num = (int) (Math.random() * 100);
				groupJID = datetime + user_id + num;

				String[] keys = new String[] { "client_key", "device_id",
						"token", "doc_id", "group_type", "group_name",
						"doc_ids", "group_jid" };

				String[] values = new String[] {
						"YOUR_CLIENT_KEY",
						FDSharedPreferencesUtil.get(
								GroupPickContactsActivity.this, "msd",
								"device_id"),
						FDSharedPreferencesUtil.get(
								GroupPickContactsActivity.this, "msd",
								"token"),
						FDSharedPreferencesUtil.get(
								GroupPickContactsActivity.this, "msd",
								"doc_id"), Constant.group_type,
						groupName, getToBeAddMembers(),
						groupJID };

				// The reply goes to handleSave; createRoom's return value reaches result, which
				// ignores it.
				NetManagement.getNetManagement(GroupPickContactsActivity.this)
						.getJson(GroupPickContactsActivity.this, handleSave,
								keys, values,
								Interfaces.createDoctorGroup, null);
				LogUtils.d(groupJID);
				return XmppConnection.getInstance().createRoom(groupJID,
						GroupPickContactsActivity.this);

			}

		};
	}

	/**
	 * Sends the ticked ids as create, add or kick, then opens the group details, except when the
	 * name dialog is shown.
	 */
	public void save(View v) {
		// 保存选中的成员
		String[] ss = new String[] { "client_key", "device_id", "token",
				"doc_id", "group_id", "invite_doc_ids" };

		// The add and kick branches pair these values by position with their own keys, so the
		// sixth value goes out as doc_ids.
		String[] values = new String[] {
				"YOUR_CLIENT_KEY",
				FDSharedPreferencesUtil.get(this, "msd", "device_id"),
				FDSharedPreferencesUtil.get(this, "msd", "token"),
				FDSharedPreferencesUtil.get(this, "msd", "doc_id"), groupId,
				getToBeAddMembers() };
		LogUtils.d(getToBeAddMembers());
		// delete null with no groupId creates, delete null with a groupId adds, and any delete
		// value kicks.
		if (delete == null) {
			if (isCreatingNewGroup) {// 创建新群组
				// The group name must not be empty; an empty name shows a toast and nothing is
				// created.
				final View view1 = LayoutInflater.from(
						GroupPickContactsActivity.this).inflate(
						R.layout.dialog, null);
				final EditText edit_name = (EditText) view1
						.findViewById(R.id.edit_name);
				new android.app.AlertDialog.Builder(
						GroupPickContactsActivity.this)
						.setTitle("设置群名称")
						.setView(view1)
						.setPositiveButton("确定创建",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// 完成创建
										if (edit_name.getText().toString()
												.length() > 0) {

											groupName = edit_name.getText()
													.toString();
											create();
										} else {
											Toast.makeText(
													GroupPickContactsActivity.this,
													"群名不能为空", 0).show();

										}
									}

								}).create().show();
								// The dialog stays open while this method returns, so the jump to
								// details and finish below are skipped for a new group; handleSave
								// finishes the activity later.
								return;

			} else {
				String[] keys = new String[] { "client_key", "device_id",
						"token", "doc_id", "group_id", "doc_ids" };
				NetManagement
						.getNetManagement(GroupPickContactsActivity.this)
						.getJson(GroupPickContactsActivity.this, handleSave,
								keys, values,
								Interfaces.addDoctorGroupMember, null);
			}
		} else {
			String[] keysTwo = new String[] { "client_key", "device_id",
					"token", "doc_id", "group_id", "doc_ids" };
			NetManagement
					.getNetManagement(GroupPickContactsActivity.this)
					.getJson(GroupPickContactsActivity.this, handleSave,
							keysTwo, values,
							Interfaces.kickDoctorGroup, null);
		}
		// 跳转到群聊详情
		startActivity(new Intent(GroupPickContactsActivity.this,
				ChatRoomDetailsActivity.class).putExtra("group_id", groupId)
				.putExtra("groupName", groupName));
		// Add and kick requests are only posted before this point; the activity moves on without
		// waiting for their replies.
		finish();

	}

	@SuppressLint("HandlerLeak")
	private final Handler handleSave = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			@SuppressWarnings("unchecked")
			HashMap<String, Object> res = (HashMap<String, Object>) msg.obj;
			switch (msg.what) {
			case 2002:
				String state = StringUtil.getValues(res.get("state") + "");
				// 判断解析结果，然后进入不同的版块
				if ((state).equals("10001")) {

					try {
						// A reply without group_id throws here, and the catch skips the
						// registration and finish below.
						groupId = res.get("group_id").toString();
						// Blank fields and the current time in milliseconds as text make up the
						// group record passed to createSingleJoinGroup.
						HashMap<String, Object> map = new HashMap<String, Object>();

						map.put("group_name", groupName);
						map.put("group_jid", groupJID);
						map.put("group_id", groupId);
						map.put("join_time", System.currentTimeMillis() + "");
						map.put("head_portrait_thumb", "");
						map.put("is_admin", "");
						map.put("user_count", "");
						map.put("user_id", "");
						GroupChatBiz groupChatBiz = new GroupChatBiz();
						groupChatBiz.createSingleJoinGroup(
								GroupPickContactsActivity.this, map, groupId);
						// Finishes this activity once the group has been recorded.
						GroupPickContactsActivity.this.finish();
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else if (("-10001").equals(StringUtil.getValues(res.get(
						"state").toString()))) {
				} else if (("-10002").equals(StringUtil.getValues(res.get(
						"state").toString()))) {
					FDToastUtil.show(GroupPickContactsActivity.this,
							R.string.relogin);
					startActivity(new Intent(GroupPickContactsActivity.this,
							LoginActivity.class));
				} else if (("-10003").equals(StringUtil.getValues(res
						.get("state") + ""))) {

					// State -10003 shows 建群失败; other states not listed are ignored.
					Toast.makeText(GroupPickContactsActivity.this,
							"建群失败", 0).show();
				}
				break;
			}
		}
	};

	/**
	 * Builds the id list from allRows rather than the filtered rows, so ticks on rows hidden by a
	 * search still count.
	 */
	private String getToBeAddMembers() {
		// "#" marks that nothing is chosen yet; it is returned unchanged when no new row is
		// ticked.
		String members = "#";
		// Needs an adapter; before any list response adapter is null.
		int length = adapter.allRows.size();
		for (int i = 0; i < length; i++) {
			String username = ((HashMap<String, Object>) adapter.allRows.get(i))
					.get("doctor_id").toString().trim();
			// 被选中且不在群内的，是新添加的成员
			if (adapter.isCheckedArray[i] && !exitingMembers.contains(username)) {
				if (members.equals("#")) {
					members = username;
				} else {
					members += "," + username;
				}
			}
		}
		return members;
	}

	@Override
	public void onClick(View v) {
		// Only the back image reaches this switch; other ids fall to default.
		switch (v.getId()) {
		// 返回上个页面
		case R.id.back_nohome_iv:
			// The result is set before any branch, so the caller receives RESULT_OK on every back
			// press.
			setResult(RESULT_OK);
			if (delete == null) {
				finish();
			} else {
				// In delete mode with a known group, going back opens the group details instead of
				// only finishing.
				if (groupId == null) {
					finish();
				} else {
					// 跳转到群聊详情
					startActivity(new Intent(GroupPickContactsActivity.this,
							ChatRoomDetailsActivity.class).putExtra("group_id",
							groupId).putExtra("groupName", groupName));
					finish();

				}
			}

			break;

		default:
			break;
		}

	}
}
