package com.norterix.net.microsearchdoctor.work;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.base.BaseFragment;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.db.WorkDBUtil;
import com.norterix.net.microsearchdoctor.home.HomeActivity;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Fragment listing the doctor's work groups. It refreshes on a new-work-chat broadcast, lets the
 * user dissolve or leave a group with a long press, and creates groups from a dialog.
 */
public class WorkGroupActivity extends BaseFragment implements XListView.IXListViewListener, View.OnClickListener {
	private String client_key, device_id, token, doc_id;
	private NetManagement netManagement;
	private Button btn_create_group;
	private ArrayList<HashMap<String, Object>> data; // 工作群数据集
	private BaseAdapter adapter; // 适配器
	private XListView xlv_group_list; // 工作群列表
	private FDImageLoader imageLoader;
	private View mainView;
	private TextView tv_group_count; // 工作群总个数
	private String tag = "0";
	private MessageReceiver messageReceiver; // 消息广播接收者

	/**
	 * Set in init() to the most recently created view's fragment, so other classes can reach the
	 * live instance.
	 */
	public static WorkGroupActivity workGroupActivity;
	WorkDBUtil workDBUtil;
	String isRed;

	TextView red_num_top;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.activity_work_group, container, false);
		init();
		return mainView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must be created here, before onResume reads unread counts from it.
		workDBUtil = WorkDBUtil.getInstance(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only once per instance, so repeated resumes don't add duplicate receivers. It
		// is unregistered in onDestroy.
		if (this.messageReceiver == null) {
			this.messageReceiver = new MessageReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.norterix.net.microsearchdoctor.action.new_work_chat");
			getActivity().registerReceiver(messageReceiver, filter);
		}
		int sum_count = workDBUtil.getMessageUnreadCountALL(doc_id);// 获取所有 未读取的作为总数
		int chat_count = workDBUtil.getMessageUnreadCount(doc_id); // 获取所有未读的
		// The badge counts unread items that are not chat. For example, 5 unread in total with 3
		// chat gives 2, and the badge is shown. At zero or below it is hidden.
		int cardioagram_count = sum_count - chat_count;
		if (cardioagram_count > 0) {
			red_num_top.setVisibility(View.VISIBLE);
		} else {
			red_num_top.setVisibility(View.GONE);
		}

	}

	private class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast must carry a HashMap extra named "work". Items whose group_id is "0"
			// do not trigger a refresh.
			HashMap<String, Object> temp = (HashMap<String, Object>) intent.getExtras().get("work");
			if (!"0".equals(DataUtils.getString(temp, "group_id"))) {
				onRefresh();
				setMessageCount();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Any failure while unregistering is only printed, so teardown still completes.
		try {
			if (messageReceiver != null) {
				getActivity().unregisterReceiver(messageReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setMessageCount() {
		int chat_count = workDBUtil.getMessageUnreadCount(doc_id);
		int sum_count = workDBUtil.getMessageUnreadCountALL(doc_id);
		int cardioagram_count = sum_count - chat_count;
		// The home screen badge gets the full unread total, chat included.
		HomeActivity.homeActivity.setMessageCountWork(sum_count);

		if (cardioagram_count > 0) {
			red_num_top.setVisibility(View.VISIBLE);
		} else {
			red_num_top.setVisibility(View.GONE);
		}

	}

	public void init() {
		workGroupActivity = this;
		netManagement = NetManagement.getNetManagement();
		imageLoader = FDImageLoader.getInstance(getActivity());
		imageLoader.setBitmapShow(true);
		imageLoader.setImageSubDirInSDCard("msd");
		// This must run before getGroups below, which sends client_key, device_id, token and
		// doc_id.
		getData();
		// Looked up in the host activity's layout, not in this fragment's view.
		red_num_top = (TextView) getActivity().findViewById(R.id.tv_red_group);
		tv_group_count = (TextView) mainView.findViewById(R.id.tv_group_count);
		btn_create_group = (Button) mainView.findViewById(R.id.btn_create_group);
		btn_create_group.setOnClickListener(this);
		// This must exist before the adapter is set and before getGroups, whose handler adds to
		// it.
		data = new ArrayList<HashMap<String, Object>>();
		adapter = new BaseAdapter() {
			class HoldView {
				TextView tv_group_name, tv_red_num_group;
			}

			@Override
			public int getCount() {
				return data.size();
			}

			@Override
			public HashMap<String, Object> getItem(int position) {
				return data.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				HoldView holdView;
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_group_list, parent, false);
					holdView = new HoldView();
					holdView.tv_group_name = (TextView) convertView.findViewById(R.id.tv_group_name);
					holdView.tv_red_num_group = (TextView) convertView.findViewById(R.id.tv_red_num_group);
					convertView.setTag(holdView);

					// Recycled rows are recoloured too, because a reused view may land at a
					// position with the other parity.
					if (position % 2 == 0) {
						convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
					} else {
						convertView.setBackgroundColor(getResources().getColor(R.color.white));
					}
				} else {
					holdView = (HoldView) convertView.getTag();

					if (position % 2 == 0) {
						convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
					} else {
						convertView.setBackgroundColor(getResources().getColor(R.color.white));
					}
				}

				holdView.tv_group_name.setText(DataUtils.getString(data.get(position), "group_name").toString().trim());
				// The per-group red-dot flag is stored in preferences under the group_id. "1"
				// shows the dot. Opening the group writes "0".
				isRed = FDSharedPreferencesUtil.get(getActivity(), "msd",
						DataUtils.getString((data.get(position)), "group_id").toString().trim());
				if ("1".equals(isRed)) {
					holdView.tv_red_num_group.setVisibility(View.VISIBLE);
				} else {
					holdView.tv_red_num_group.setVisibility(View.GONE);
				}
				return convertView;
			}
		};

		xlv_group_list = (XListView) mainView.findViewById(R.id.xlv_group_list);
		xlv_group_list.setAdapter(adapter);
		// 屏幕竖向滚动条
		xlv_group_list.setVerticalScrollBarEnabled(false);
		// 设置listview拖动时候背景色为空
		xlv_group_list.setCacheColorHint(0);
		xlv_group_list.setPullLoadEnable(false); // 设置可否上拉加载
		xlv_group_list.setXListViewListener(this);
		getGroups(null);
		xlv_group_list.setAdapter(adapter);
		// 解散或退出群
		xlv_group_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				view.clearFocus();
				// The XListView header takes position 0, so list row N maps to data index N-1. The
				// same offset applies in the item click below.
				final int index = position - 1;
				if (data.get(index).get("group_admin_id").equals(doc_id)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage("您确定要解散该群？");
					builder.setTitle("提示");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteGroup(null, data.get(index).get("group_id").toString());
						}
					});

					builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.create().show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage("您确定要退出该群？");
					builder.setTitle("提示");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							quitGroup(null, data.get(index).get("group_id").toString());
						}
					});

					builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.create().show();
				}

				return true;
			}
		});

		xlv_group_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, Object> hashMap = data.get(position - 1);
				Intent intent = new Intent();
				intent.putExtra("data", hashMap);
				intent.setClass(getActivity(), WorkChatActivity.class);
				startActivityForResult(intent, 1);
				TextView tv_red_num_group = (TextView) view.findViewById(R.id.tv_red_num_group);
				tv_red_num_group.setVisibility(View.GONE);
				// Clears the group's unread flag so the dot stays hidden after the list rebinds.
				FDSharedPreferencesUtil.save(getActivity(), "msd",
						DataUtils.getString(hashMap, "group_id").toString().trim(), "0");
			}
		});
	}

	private void getData() {
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(getActivity(), "msd", "device_id");
		token = FDSharedPreferencesUtil.get(getActivity(), "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(getActivity(), "msd", "doc_id");
	}

	/**
	 * 获取我的工作群列表
	 */
	@SuppressWarnings("unchecked")
	public void getGroups(String text) {
		String[] keys = { "client_key", "device_id", "token", "doc_id" };
		String[] values = { client_key, device_id, token, doc_id };
		netManagement.getJson(getActivity(), groupHandler, keys, values, Interfaces.GROUP_LIST, text);
	}

	public Handler groupHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 2002 is the only code handled as a response. Any other code just stops the refresh
			// and load indicators.
			case 2002:
				xlv_group_list.stopRefresh(); // 停止刷新数据
				xlv_group_list.stopLoadMore();
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				// count arrives as a String and is parsed with Integer.parseInt. When it is 0 on a
				// refresh, the rows already shown are cleared.
				String count = (String) result.get("count");
				tv_group_count.setText("我的工作群(" + count + ")"); // 我的工作群的总个数
				if (Integer.parseInt(count) > 0) {
					// With tag "0" the list is replaced; any other value appends.
					if (tag.equals("0")) { // 下拉刷新
						data.clear();
					}
					@SuppressWarnings("unchecked")
					ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) result
							.get("group_list");
					data.addAll(list);
					/* 记录后台 当前下拉刷新 更新的时间 */
					Date date = new Date();
					// Stored as, for example, "03-14 09:05:07". onRefresh shows it as the last
					// refresh time.
					SimpleDateFormat fm = new SimpleDateFormat("MM-dd HH:mm:ss");
					String update = fm.format(date);
					FDSharedPreferencesUtil.save(getActivity(), "msd", "historytrade_update", update);
					adapter.notifyDataSetChanged();
				} else if (tag.equals("0")) {
					data.clear();
					adapter.notifyDataSetChanged();
				}
				break;
			default:
				xlv_group_list.stopLoadMore();
				xlv_group_list.stopRefresh();
				break;
			}
		}
	};

	/**
	 * 退出群
	 */
	@SuppressWarnings("unchecked")
	private void quitGroup(String text, final String group_id) {
		String[] keys = { "client_key", "device_id", "token", "doc_id", "group_id" };
		String[] values = { client_key, device_id, token, doc_id, group_id };
		Handler quitGroupHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 2002:
					String state = ((HashMap<String, Object>) msg.obj).get("state").toString();
					// "-10001" contains "10001" as a substring, so the negative code has to be
					// excluded explicitly for this to count as success.
					if (state.contains("10001") && !state.contains("-10001")) {
						// Removes the entry whose group_id matches. A single match per group_id is
						// expected.
						for (int i = 0; i < data.size(); i++) {
							HashMap<String, Object> temp = data.get(i);
							if (group_id.equals(temp.get("group_id"))) {
								data.remove(i);
							}
						}
						adapter.notifyDataSetChanged();
					}
					break;
				default:
					break;
				}
			}
		};
		netManagement.getJson(getActivity(), quitGroupHandler, keys, values, Interfaces.QUIT_GROUP, text);
	}

	/**
	 * 删除群
	 */
	@SuppressWarnings("unchecked")
	private void deleteGroup(String text, final String group_id) {
		String[] keys = { "client_key", "device_id", "token", "doc_id", "group_id" };
		String[] values = { client_key, device_id, token, doc_id, group_id };
		Handler deleteGroupHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 2002:
					String state = ((HashMap<String, Object>) msg.obj).get("state").toString();
					if (state.contains("10001") && !state.contains("-10001")) {
						for (int i = 0; i < data.size(); i++) {
							HashMap<String, Object> temp = data.get(i);
							if (group_id.equals(temp.get("group_id"))) {
								data.remove(i);
							}
						}
						adapter.notifyDataSetChanged();
					}
					break;
				default:
					break;
				}
			}
		};
		netManagement.getJson(getActivity(), deleteGroupHandler, keys, values, Interfaces.DELETE_GROUP, text);
	}

	/**
	 * 创建群
	 */
	@SuppressWarnings("unchecked")
	private void createGroup(String text, String group_name) {
		// This request sends the doctor under "doctor_id", while the other requests use "doc_id".
		String[] keys = { "client_key", "device_id", "token", "doctor_id", "group_name" };
		String[] values = { client_key, device_id, token, doc_id, group_name };
		netManagement.getJson(getActivity(), createGroupHandler, keys, values, Interfaces.CREATE_GROUP, text);
	}

	private final Handler createGroupHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2002:
				String state = ((HashMap<String, Object>) msg.obj).get("state").toString();
				if (state.contains("10001") && !state.contains("-10001")) {
					// The list is reloaded from the server rather than adding the new group
					// locally.
					data.clear();
					adapter.notifyDataSetChanged();
					getGroups(null);
					FDToastUtil.show(getActivity(), "恭喜您创建成功");
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onRefresh() {
		// 读出上次刷新的时间
		String client_update = FDSharedPreferencesUtil.get(getActivity(), "msd", "historytrade_update");
		xlv_group_list.setRefreshTime(client_update);
		// Makes the group-list handler replace the rows instead of appending.
		tag = "0";
		getGroups(null); // 获取我的工作群列表
	}

	@Override
	public void onLoadMore() {
	}

	@Override
	public void onClick(View v) {
		final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_add_group, null);
		final Dialog dialog = new Dialog(getActivity(), R.style.dialog);
		final EditText et_content = (EditText) view.findViewById(R.id.et_content);

		Button btn_confirm = (Button) view.findViewById(R.id.btn_confirm);
		btn_confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String group_name = et_content.getText().toString();
				// Only an exactly empty name is rejected. Whitespace-only names are sent as they
				// are.
				if ("".equals(group_name)) {
					FDToastUtil.show(getActivity(), "群的名字不能为空！");
				} else {
					createGroup(null, group_name);
					dialog.dismiss();
				}

			}
		});
		Button btn_canel = (Button) view.findViewById(R.id.btn_cancel);
		btn_canel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.show();
		dialog.setContentView(view);
	}

}
