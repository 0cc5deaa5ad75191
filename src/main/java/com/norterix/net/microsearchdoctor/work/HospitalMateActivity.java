package com.norterix.net.microsearchdoctor.work;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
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

/*
 * 本院同事
 */
public class HospitalMateActivity extends BaseFragment implements XListView.IXListViewListener {
	private View mainView;
	private String client_key;
	private String device_id;
	private String token;
	private String doc_id;
	private NetManagement netManagement;
	private FDImageLoader imageLoader;
	private XListView xlv_mate_list;
	private BaseAdapter adapter;
	private String tag = "0";
	private ArrayList<HashMap<String, Object>> data;
	private TextView tv_mate_count;
	WorkDBUtil workDBUtil;
	private ArrayList<HashMap<String, Object>> dbList;
	private TextView red_num_top;
	private MessageReceiver messageReceiver;

	String isRed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		workDBUtil = WorkDBUtil.getInstance(getActivity());
		getData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.activity_hospital_mate, container,
				false);
		init();
		return mainView;
	}

	public void onResume() {
		super.onResume();
		messageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// Only new work-chat broadcasts are received; each resume registers a fresh receiver
		// instance.
		filter.addAction("com.norterix.net.microsearchdoctor.action.new_work_chat");
		getActivity().registerReceiver(messageReceiver, filter);
		doc_id = FDSharedPreferencesUtil.get(getActivity(), "msd", "doc_id");
		int count0 = workDBUtil.getMessageUnreadCount(doc_id);
		if (count0 > 0) {
			red_num_top.setVisibility(View.VISIBLE);
		} else {
			red_num_top.setVisibility(View.GONE);
		}
		// Unread counts and the colleague list are reloaded on every resume.
		onRefresh();
	}

	public void onDestroy() {
		super.onDestroy();
		try {
			if (messageReceiver != null) {
				// unregisterReceiver throws if the receiver is not registered, so the call is
				// wrapped and the exception only printed.
				getActivity().unregisterReceiver(messageReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class MessageReceiver extends BroadcastReceiver {

		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				try {
					HashMap<String, Object> temp = (HashMap<String, Object>) bundle
							.get("work");
					doc_id = FDSharedPreferencesUtil.get(getActivity(), "msd",
							"doc_id");
					// Only messages with group_id "0" (one-to-one chats) update this list and the
					// badges; group messages are ignored here.
					if ("0".equals(DataUtils.getString(temp, "group_id")))// 通讯录
					{
						int count0 = workDBUtil.getMessageUnreadCount(doc_id);
						System.out.println(count0);
						onRefresh();
						setMessageCount();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void setMessageCount() {
		int count0 = workDBUtil.getMessageUnreadCount(doc_id);
		int countAll = workDBUtil.getMessageUnreadCountALL(doc_id);
		// The total unread count goes to the home screen's work tab, while the top badge reflects
		// only one-to-one chats.
		HomeActivity.homeActivity.setMessageCountWork(countAll);
		if (count0 > 0) {
			red_num_top.setVisibility(View.VISIBLE);
		} else {
			red_num_top.setVisibility(View.GONE);
		}
	}

	public void init() {
		tv_mate_count = (TextView) mainView.findViewById(R.id.tv_mate_count);
		// tv_red is looked up in the host activity's layout, not in this fragment's view, so the
		// host must contain it.
		red_num_top = (TextView) getActivity().findViewById(R.id.tv_red);
		netManagement = NetManagement.getNetManagement();
		imageLoader = FDImageLoader.getInstance(getActivity());
		imageLoader.setBitmapShow(true);
		imageLoader.setImageSubDirInSDCard("msd");
		data = new ArrayList<HashMap<String, Object>>();
		adapter = new BaseAdapter() {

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

			class HoldView {
				ImageView iv_head_img;
				TextView tv_mate_name;
				TextView newest_message;
				TextView tv_red_b;
				TextView tv_mate_position;

			}

			@SuppressWarnings("deprecation")
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				HoldView holdView = null;

				if (convertView == null) {
					// 填充自定义布局：
					convertView = LayoutInflater.from(getActivity()).inflate(
							R.layout.item_mate_list1, parent, false);
					holdView = new HoldView();
					holdView.iv_head_img = (ImageView) convertView
							.findViewById(R.id.iv_head_img);
					holdView.tv_mate_name = (TextView) convertView
							.findViewById(R.id.tv_mate_name);
					holdView.tv_mate_position = (TextView) convertView
							.findViewById(R.id.tv_mate_position);
					holdView.tv_red_b = (TextView) convertView
							.findViewById(R.id.tv_red);
					holdView.newest_message = (TextView) convertView
							.findViewById(R.id.tv_content);
					convertView.setTag(holdView);
					if (position % 2 == 0) {
						convertView.setBackgroundColor(Color
								.parseColor("#f4f4f4"));
					} else {
						convertView.setBackgroundColor(getResources()
								.getColor(R.color.white));
					}
				} else {
					holdView = (HoldView) convertView.getTag();
					if (position % 2 == 0) {
						convertView.setBackgroundColor(Color
								.parseColor("#f4f4f4"));
					} else {
						convertView.setBackgroundColor(getResources()
								.getColor(R.color.white));
					}
				}
				// message_type is matched by substring and later checks override earlier ones. A
				// value containing both "2" and "3" shows the voice label.
				String message_type = DataUtils.getString(data.get(position),
						"message_type").toString().trim();

				holdView.tv_mate_name.setText(DataUtils.getString(
						data.get(position), "doc_name").toString().trim());
				holdView.newest_message.setText(DataUtils.getString(
						data.get(position), "newest_message").toString().trim());
				if (message_type.contains("1")) {
					holdView.newest_message.setText(DataUtils.getString(
							data.get(position), "newest_message").toString()
							.trim());
				}
				if (message_type.contains("2")) {
					holdView.newest_message.setText("[图片]");
				}
				if (message_type.contains("3")) {
					holdView.newest_message.setText("[语音]");
				}
				holdView.tv_mate_position.setText(DataUtils.getString(
						data.get(position), "professional_title").toString()
						.trim());
				String doc_headString = DataUtils.getString(data.get(position),
						"doc_head_thumbnail").toString().trim();
				if (doc_headString != null && !"".equals(doc_headString)) {
					imageLoader.displayImage(doc_headString,
							holdView.iv_head_img);
				} else {
					holdView.iv_head_img
							.setImageResource(R.drawable.center_top_pic);
				}
				// A per-colleague flag is stored in preferences under that doctor's id; "1" shows
				// the row's red dot. isRed is overwritten for every row.
				isRed = FDSharedPreferencesUtil.get(getActivity(), "msd",
						DataUtils.getString(data.get(position), "doctor_id")
								.toString().trim());
				if ("1".equals(isRed)) {
					holdView.tv_red_b.setVisibility(View.VISIBLE);
				} else {
					holdView.tv_red_b.setVisibility(View.GONE);
				}
				return convertView;
			}
		};
		xlv_mate_list = (XListView) mainView.findViewById(R.id.xlv_mate_list);
		xlv_mate_list.setAdapter(adapter);
		xlv_mate_list.setVerticalScrollBarEnabled(false);
		xlv_mate_list.setPullRefreshEnable(true);
		xlv_mate_list.setXListViewListener(this);
		xlv_mate_list.setCacheColorHint(0);
		xlv_mate_list.setPullLoadEnable(false);
		getMates(null);
		xlv_mate_list.setAdapter(adapter);
		xlv_mate_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the XListView header, so list index = position - 1.
				HashMap<String, Object> hashMap = data.get(position - 1);
				// This writes into the list item itself, marking the chat opened as one-to-one
				// (group "0").
				hashMap.put("group_id", "0");
				Intent intent = new Intent();
				intent.putExtra("data", hashMap);
				intent.setClass(getActivity(), WorkChatActivity.class);
				startActivity(intent);
				TextView tv_red = (TextView) view.findViewById(R.id.tv_red);
				tv_red.setVisibility(View.GONE);
				// Opening the chat clears the colleague's red-dot flag so later redraws keep it
				// hidden.
				FDSharedPreferencesUtil.save(getActivity(), "msd", DataUtils
						.getString(hashMap, "doctor_id").toString().trim(), "0");
			}
		});
	}

	private final Handler mateHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2002:
				// Refresh and load indicators stop on every response, whether it succeeded or not.
				xlv_mate_list.stopLoadMore();
				xlv_mate_list.stopRefresh();
				try {
					HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
					String state = DataUtils.getString(result, "state")
							.toString().trim();
					// The state is matched by substring. "-10001" also contains "10001", so it is
					// excluded explicitly.
					if (state.contains("10001") && !state.contains("-10001")) {
						tv_mate_count.setText("我的同事("
								+ DataUtils.getString(result, "count")
										.toString().trim() + ")");
						ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) result
								.get("mate_list");

						list.size();
						// Each colleague's thumbnail URL is cached in the "mates" preferences
						// keyed by doctor id. Every item must have both keys, or the exception
						// below aborts the whole update.
						for (HashMap<String, Object> hashMap : list) {
							FDSharedPreferencesUtil.save(getActivity(),
									"mates", hashMap.get("doctor_id")
											.toString(),
									hashMap.get("doc_head_thumbnail").toString());
						}
						// Tag "0" replaces the list; any other tag would append. Only "0" is ever
						// set here.
						if (tag.equals("0")) {
							data.clear();
						}
						data.addAll(list);
						Date date = new Date();
						SimpleDateFormat fm = new SimpleDateFormat(
								"MM-dd HH:mm:ss");
						String update = fm.format(date);
						FDSharedPreferencesUtil.save(getActivity(), "msd",
								"historytrade_update", update);
						adapter.notifyDataSetChanged();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			default:
				xlv_mate_list.stopLoadMore();
				xlv_mate_list.stopRefresh();
				break;
			}
		}
	};

	private void getData() {
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(getActivity(), "msd",
				"device_id");
		token = FDSharedPreferencesUtil.get(getActivity(), "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(getActivity(), "msd", "doc_id");
	}

	private void getMates(String text) {
		String[] keys = { "client_key", "device_id", "token", "doctor_id" };
		// Credentials are re-read on each request so the current token and doc_id are sent.
		getData();
		String[] values = { client_key, device_id, token, doc_id };
		netManagement.getJson(getActivity(), mateHandler, keys, values,
				Interfaces.GETDOCTORCOLLEAGUESLIST, text);
	}

	@Override
	public void onRefresh() {
		String client_update = FDSharedPreferencesUtil.get(getActivity(),
				"msd", "historytrade_update");
		xlv_mate_list.setRefreshTime(client_update);
		tag = "0";
		getMates(null);
	}

	@Override
	public void onLoadMore() {

	}

}
