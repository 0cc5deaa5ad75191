/*
 * Shows the signed-in doctor's friends in a pull-to-refresh list. It supports keyword search,
 * paging, deletion by long press and opening a chat by tap. Requests go out through
 * NetManagement.getJson with credentials read from the "msd" preferences, and one of three
 * Handlers receives the parsed reply and rewrites the shared friends list that the adapter
 * displays. Two string fields steer the flow: pageNum picks list mode ("1") or search mode ("0")
 * for every reload, and tag picks whether a reply replaces ("0") or appends to ("1") the rows. A
 * chat broadcast registered in onResume triggers a reload and an unread-count update on the home
 * screen.
 */
package com.norterix.net.microsearchdoctor.friends;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.MyFriendListAdapter;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.db.ChatDBUtil;
import com.norterix.net.microsearchdoctor.home.HomeActivity;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 我的好友主窗口，显示我的好友信息列表
 */
@SuppressLint({ "NewApi", "HandlerLeak" })
public class MyFriendListActivity extends Activity implements
		XListView.IXListViewListener, AdapterView.OnItemLongClickListener,
		AdapterView.OnItemClickListener, View.OnClickListener {
	private String device_id;
	private String token;
	View view;
	private String doc_id;
	// Sent as page_number, so each request asks for up to ten rows.
	private final String count_per_page = "10";
	// One-based page to request next; refresh, search and delete reset it to 1, and onLoadMore
	// raises it.
	private int page = 1;
	// Page count from the last successful reply; compared with page to decide whether pull-to-load
	// stays enabled.
	private int total_page;
	private Context context;
	private FDImageLoader mFdImageLoader;
	private NetManagement netManagement;
	private String client_key;
	MyFriendListAdapter adapter;
	// Backing list shared with the adapter; each change here is followed by notifyDataSetChanged
	// so the ListView matches it.
	private final ArrayList<HashMap<String, Object>> friends = new ArrayList<HashMap<String, Object>>();
	XListView friendsListView;
	public static MyFriendListActivity myFriendListActivity;
	private ChatDBUtil chatDBUtil;
	MyApplication myApplication;
	private MessageReceiver messageReceiver;
	Button btn_search;
	Button btn_cancel;
	EditText et_search_message;
	private String message;
	String friend_id;
	Dialog dialog;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_friend_list);
		context = this;
		friendsListView = (XListView) findViewById(R.id.friends_lv);
		et_search_message = (EditText) findViewById(R.id.et_search_message);
		btn_search = (Button) findViewById(R.id.btn_search);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		// Shows the cancel button only while the box holds text; clearing the box from the cancel
		// handler hides the button again.
		et_search_message.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!"".equals(s.toString())) {
					btn_cancel.setVisibility(View.VISIBLE);
				} else {
					btn_cancel.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		btn_search.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		chatDBUtil = ChatDBUtil.getInstance(context);

		mFdImageLoader = FDImageLoader.getInstance(context);
		mFdImageLoader.setBitmapShow(true);
		mFdImageLoader.setImageSubDirInSDCard("msd");
		adapter = new MyFriendListAdapter(this, friends);
		friendsListView.setOnItemClickListener(this);
		friendsListView.setOnItemLongClickListener(this);
		friendsListView.setAdapter(adapter);
		// 不显示垂直滚动条
		friendsListView.setVerticalScrollBarEnabled(false);
		friendsListView.setCacheColorHint(0);// 设置不使用缓存颜色作为提示
		// Load-more starts off, and a reply handler switches it on only when more pages remain.
		friendsListView.setPullLoadEnable(false);
		// 设置监听器
		friendsListView.setXListViewListener(this);
		view = LayoutInflater.from(this).inflate(R.layout.popupwindow_friend,
				null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * 跳到添加好友界面
	 * 
	 * @param view
	 */
	public void onClick_Add_Friend(View view) {
		Intent intent = new Intent();
		intent.setClass(this, AddFriendActivity.class);
		startActivity(intent);
	}

	/**
	 * 跳到申请好友列表界面
	 * 
	 * @param view
	 */
	public void onClick_msg_Friend(View view) {
		Intent intent = new Intent();
		intent.setClass(MyFriendListActivity.this, FriendMsgListActivity.class);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items, so the menu shows nothing.
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		myApplication = (MyApplication) getApplication();
		String tittle = "我的好友";
		myApplication.setTitleNohome(this, tittle);
		// Reloads page 1 on every return to the screen, in whichever mode pageNum holds.
		onRefresh();
		// The null check registers the receiver once per instance; onDestroy unregisters it.
		if (messageReceiver == null) {
			messageReceiver = new MessageReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.norterix.net.microsearchdoctor.action.new_chat");
			// only this app's own chat broadcasts reach the screen
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(messageReceiver, filter);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(messageReceiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 1 replaces all rows with the "friends" list from the returned extras;
		// other codes leave the list as it is.
		if (resultCode == 1) {
			Bundle bundle = data.getExtras();
			friends.clear();
			friends.addAll((ArrayList<HashMap<String, Object>>) bundle
					.get("friends"));
			adapter.notifyDataSetChanged();
		}
	}

	// Requests one page of the full friend list and sets list mode, so later refreshes and
	// load-mores repeat this call; the reply goes to friendsHandler and the argument is only
	// forwarded to getJson.
	private void getFriends(String message) {
		netManagement = NetManagement.getNetManagement();
		pageNum = "1";
		String[] keys = { "client_key", "device_id", "token", "doctor_id",
				"current_page", "page_number" };
		getData();
		String[] values = { client_key, device_id, token, doc_id,
				new StringBuilder(String.valueOf(page)).toString(),
				count_per_page };
		netManagement.getJson(this, friendsHandler, keys, values,
				Interfaces.GETDOCTORFRIENDSLIST, message);
	}

	// Re-reads the credentials from the "msd" preferences before each request, which also resets
	// doc_id to the stored value.
	private void getData() {
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(context, "msd", "device_id");
		token = FDSharedPreferencesUtil.get(context, "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(context, "msd", "doc_id");
	}

	// Same request as getFriends plus a keywords value, which comes from the message field set by
	// the search button and not from the parameter. The parameter is only forwarded to getJson.
	// This call sets search mode and routes the reply to searchHandler.
	private void searchFriends(String message) {
		netManagement = NetManagement.getNetManagement();
		pageNum = "0";
		String[] keys = { "client_key", "device_id", "token", "doctor_id",
				"keywords", "current_page", "page_number" };

		getData();
		String[] values = { client_key, device_id, token, doc_id, this.message,
				new StringBuilder(String.valueOf(page)).toString(),
				count_per_page };
		netManagement.getJson(this, searchHandler, keys, values,
				Interfaces.GETDOCTORFRIENDSLIST, message);
	}

	@SuppressLint("HandlerLeak")
	private final Handler friendsHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Only message code 2002 is handled; any other code is ignored.
			switch (msg.what) {
			// 获取成功
			case 2002:
				friendsListView.stopLoadMore();// 关闭加载更多的状态
				friendsListView.stopRefresh(); // 关闭下拉刷新的状态
				// 数据解析
				HashMap<String, Object> data = (HashMap<String, Object>) msg.obj;
				String state = data.get("state").toString().trim();

				if (state != null && !"".equals(state)) {

					// The second test is needed because "-10001" also contains "10001": state
					// "10001" takes this branch, while "-10001" falls through to the next one.
					if (state.contains("10001") && !state.contains("-10001")) {
						total_page = Integer.parseInt(data.get("total_page")
								.toString().trim());
						// 如果返回的数据为0，清空列表，更新列表
						if (total_page == 0) {
							friends.clear();
							adapter.notifyDataSetChanged();
						}
						// Equivalent to total_page > page: with 3 pages, page 2 keeps load-more on
						// and page 3 turns it off.
						if (total_page - 1 >= page) {
							friendsListView.setPullLoadEnable(true);
						} else {
							friendsListView.setPullLoadEnable(false);
						}
						ArrayList<HashMap<String, Object>> friendlist = (ArrayList<HashMap<String, Object>>) data
								.get("friend_list");
						if (friendlist != null) {
							// A refresh (tag "0") replaces the rows; a load-more (tag "1") keeps
							// them and appends.
							if (tag.equals("0")) {
								friends.clear();
								adapter.notifyDataSetChanged();
							}
							// 如果查询的数据为0，提示没有符合条件的好友
							if (friendlist.size() == 0) {
								FDToastUtil.show(context, "沒有符合条件的好友");
								break;
							}
							for (HashMap<String, Object> item : friendlist) {
								HashMap<String, Object> map = new HashMap<String, Object>();
								// The list reply names the friend's id doctor_id; it is stored as
								// friend_id for the click, long-press and delete paths.
								map.put("friend_id",
										DataUtils.getString(item, "doctor_id")
												.toString().trim());
								map.put("head_portrait_thmb",
										DataUtils
												.getString(item,
														"head_portrait_thmb")
												.toString().trim());
								// Caches the thumbnail address in the "friends" preferences under
								// the friend's id, writing it only when no value is stored yet, so
								// a later change in the reply does not overwrite it.
								String friend_photo_addr = (String) FDSharedPreferencesUtil.get(context, "friends", item.get("doctor_id").toString());
								if(friend_photo_addr.equals("")){
									FDSharedPreferencesUtil.save(context, "friends", item.get("doctor_id").toString(), item.get("head_portrait_thmb").toString());
								}
								// The display name carries the phone in parentheses, e.g. name "A"
								// and phone "123" give "A(123)"; doctor_name1 keeps the bare name
								// for the chat title.
								map.put("doctor_name",
										DataUtils
												.getString(item, "doctor_name")
												.toString().trim()
												+ "("
												+ DataUtils
														.getString(item, "phone")
														.toString().trim() + ")");
								map.put("sex", DataUtils
										.getString(item, "sex").toString()
										.trim());
								map.put("hospital_name",
										DataUtils
												.getString(item, "hospital_name")
												.toString().trim());
								map.put("doctor_name1",
										DataUtils
												.getString(item, "doctor_name")
												.toString().trim());
								map.put("newest_message",
										DataUtils
												.getString(item,
														"newest_message")
												.toString().trim());
								map.put("message_type",
										DataUtils
												.getString(item,
														"message_type")
												.toString().trim());
								friends.add(map);
							}
							adapter.notifyDataSetChanged();
						}
					} else if (state.contains("-10001")) {
						Log.d("dataHandler", "参数不完整");
					} else if (state.contains("-10002")) {
						FDToastUtil.show(MyFriendListActivity.this, "你的账号已过期或在其他地方登录，请重新登录");
						Intent i = new Intent();
						i.setClass(MyFriendListActivity.this, LoginActivity.class);
						startActivity(i);
					} else if (state.contains("-10003")) {
						Log.d("dataHandler", "系统错误，请稍后重试！");
					}

				}
				break;
			}
		}
	};
	// Parses search replies like friendsHandler, with these differences: it clears the rows when
	// total_page is 1 and reads friend_id directly. It does not cache thumbnails or read the
	// message fields. On the -10002 state it only prints and logs.
	@SuppressLint("HandlerLeak")
	private final Handler searchHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 获取成功
			case 2002:
				friendsListView.stopLoadMore();// 关闭加载更多的状态
				friendsListView.stopRefresh(); // 关闭下拉刷新的状态
				// 数据解析
				HashMap<String, Object> data = (HashMap<String, Object>) msg.obj;
				String state = data.get("state").toString().trim();

				if (state != null && !"".equals(state)) {
					if (state.contains("10001") && !state.contains("-10001")) {
						total_page = Integer.parseInt(data.get("total_page")
								.toString().trim());
						// 如果总页数为1，清空列表，更新列表
						if (total_page == 1) {

							friends.clear();
							adapter.notifyDataSetChanged();
						}
						// With total_page 2 and page 1, load-more is enabled; once page reaches 2,
						// it is disabled.
						if (total_page > page) {
							friendsListView.setPullLoadEnable(true);
						} else {
							friendsListView.setPullLoadEnable(false);
						}
						ArrayList<HashMap<String, Object>> friendlist = (ArrayList<HashMap<String, Object>>) data
								.get("friend_list");
						if (friendlist != null) {
							if (tag.equals("0")) {
								friends.clear();
								adapter.notifyDataSetChanged();
							}
							// 如果查询的数据为0，提示没有符合条件的好友
							if (friendlist.size() == 0) {
								FDToastUtil.show(context, "沒有符合条件的好友");
								break;
							}
							for (HashMap<String, Object> item : friendlist) {
								HashMap<String, Object> map = new HashMap<String, Object>();
								// Search results carry friend_id directly, and the first three
								// values are stored untrimmed.
								map.put("friend_id",
										DataUtils.getString(item, "friend_id"));
								map.put("head_portrait_thmb", DataUtils
										.getString(item, "head_portrait_thmb"));
								map.put("doctor_name", DataUtils.getString(item, "doctor_name")+ 
										"("+ DataUtils.getString(item, "phone")+ ")");
								map.put("sex", DataUtils
										.getString(item, "sex").toString()
										.trim());
								map.put("hospital_name",
										DataUtils
												.getString(item, "hospital_name")
												.toString().trim());
								map.put("doctor_name1",
										DataUtils
												.getString(item, "doctor_name")
												.toString().trim());
								friends.add(map);
							}
							adapter.notifyDataSetChanged();
						}
					} else if (state.contains("-10001")) {
						Log.d("searchHandler", "参数不完整");
					} else if (state.contains("-10002")) {
						System.out.println("安全验证失败");
						Log.d("searchHandler", "安全验证失败");
					} else if (state.contains("-10003")) {
						Log.d("searchHandler", "系统错误，请稍后重试！");
					}

				}
				break;
			}
		}
	};
	// onRefresh sets this to "0" and onLoadMore to "1"; the reply handlers read it to choose
	// between replacing and appending.
	String tag = "0";

	@Override
	public void onRefresh() {
		// The refresh-time label comes from the "historytrade_update" preference.
		String client_update = (String) FDSharedPreferencesUtil.get(
				getApplicationContext(), "msd", "historytrade_update");
		friendsListView.setRefreshTime(client_update);
		page = 1;
		tag = "0";
		// Rows are cleared before the request, so the list stays empty until the reply arrives.
		friends.clear();
		adapter.notifyDataSetChanged();
		if (pageNum.equals("1")) {
			getFriends(null);
		}
		if (pageNum.equals("0")) {
			searchFriends(null);
		}
		// Stops the refresh indicator right after sending; the reply handler stops it again when
		// data arrive.
		friendsListView.stopRefresh();

	}

	@Override
	public void onLoadMore() {
		// Advances the page before the request so the values array carries the new number.
		page++;
		tag = "1";
		if (pageNum.equals("1")) {
			getFriends(null);
		}
		if (pageNum.equals("0")) {
			searchFriends(null);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, final View view,
			int position, long id) {
		// List position p maps to friends index p - 1; the chosen id is kept in friend_id so the
		// confirm button and deleteHandler use it.
		friend_id = DataUtils.getString(friends.get(position - 1), "friend_id");
		dialog = new AlertDialog.Builder(context)
				.setTitle("确认删除此好友？")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								deleteFriend(null);
								dialog.dismiss();
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).show();
		return true;
	}

	// Sends friend_id as to_doctor_id together with doc_id to the delete endpoint; the reply goes
	// to deleteHandler.
	private void deleteFriend(String url) {
		netManagement = NetManagement.getNetManagement();
		String[] keys = { "client_key", "device_id", "token", "doc_id",
				"to_doctor_id" };
		getData();
		String[] values = { client_key, device_id, token, doc_id, friend_id };
		netManagement.getJson(this, deleteHandler, keys, values,
				Interfaces.DELETE_FRIEND, url);
	}

	@SuppressLint("HandlerLeak")
	private final Handler deleteHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 获取成功
			case 2002:
				// 数据解析
				HashMap<String, Object> data = (HashMap<String, Object>) msg.obj;
				String state = data.get("state").toString().trim();

				if (state != null && !"".equals(state)) {
					// On success, the local chat records for this pair are deleted and the list
					// reloads from page 1 in the current mode.
					if (state.contains("10001") && !state.contains("-10001")) {
						FDToastUtil.show(context, "删除成功");
						chatDBUtil.deleteRecord(doc_id, friend_id);
						page = 1;
						friends.clear();
						if (pageNum.equals("1")) {
							getFriends(null);
						}
						if (pageNum.equals("0")) {
							searchFriends(null);
						}
						friendsListView.stopRefresh();
						adapter.notifyDataSetChanged();
					} else if (state.contains("-10001")) {
						Log.d("searchHandler", "参数不完整");
					} else if (state.contains("-10002")) {
						FDToastUtil.show(MyFriendListActivity.this, "你的账号已过期或在其他地方登录，请重新登录");
						Intent i = new Intent();
						i.setClass(MyFriendListActivity.this, LoginActivity.class);
						startActivity(i);
						System.out.println("安全验证失败");
						Log.d("searchHandler", "安全验证失败");
					} else if (state.contains("-10003")) {
						Log.d("searchHandler", "系统错误，请稍后重试！");
					}

				}
				break;
			}
		}
	};
	// "1" means list mode and "0" means search mode; onRefresh, onLoadMore and deleteHandler
	// branch on it to choose the request.
	String pageNum = "1";

	private class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// 接收到新的聊天消息
			HashMap<String, Object> temp = (HashMap<String, Object>) intent
					.getExtras().get("chat");
				// Takes doc_id from the broadcast's "to_user_id" and then reloads. The reload
				// calls getData, which sets doc_id from preferences again before setMessageCount
				// reads it.
				doc_id = DataUtils.getString(temp, "to_user_id").toString()
						.trim();
				MyFriendListActivity.this.onRefresh();
				setMessageCount();

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		intent.setClass(MyFriendListActivity.this, Chat.class);
		// Opens Chat with the id and the bare name, without the phone suffix.
		intent.putExtra("friend_id", DataUtils
				.getString(friends.get(position - 1), "friend_id"));
		intent.putExtra("friend_name", DataUtils.getString(
				friends.get(position - 1), "doctor_name1"));
		startActivity(intent);
		// Stores "0" under the friend id plus "f" in the "msd" preferences; e.g. id "42" gives key
		// "42f".
		FDSharedPreferencesUtil.save(
				context,
				"msd",
				DataUtils.getString(friends.get(position - 1), "friend_id")
						.toString().trim() + "f", "0");// 点击某个item后，设置标识为0
	}

	// Reads the unread friend-message count for doc_id, passes it to the home screen's static
	// instance, then reloads the list.
	public void setMessageCount() {
		int count = chatDBUtil.getMessageUnreadCountfriend(doc_id);
		HomeActivity.homeActivity.setMessageCountFriend(count);
		onRefresh();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_search:
			// Blank or whitespace-only input shows a toast and sends nothing.
			if ("".equals(et_search_message.getText().toString().trim())) {
				Toast.makeText(MyFriendListActivity.this, "输入的内容部能为空",
						Toast.LENGTH_SHORT).show();
				break;
			} else {
				message = et_search_message.getText().toString().trim();
			}
			page = 1;
			pageNum = "0";
			try {
				friends.clear();
			} catch (Exception e) {
				e.printStackTrace();
			}
			searchFriends(null);
			adapter.notifyDataSetChanged();
			break;
		case R.id.btn_cancel:
			// Returns to list mode and clears the keyword; clearing the box also hides the cancel
			// button through the TextWatcher.
			pageNum = "1";
			message = "";
			et_search_message.setText("");
			onRefresh();
			break;
		}

	}
}
