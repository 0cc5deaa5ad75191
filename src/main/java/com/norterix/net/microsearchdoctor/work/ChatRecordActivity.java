/*
 * Shows the doctor's chat records in a pull-to-refresh list and opens a chat screen for the tapped
 * record. onCreateView inflates the layout and init wires the list, reads the stored credentials
 * once and requests the records. chatRecordHandler replaces the whole list with each reply and
 * saves the load time that onRefresh later displays. A tap copies a display name into the row map
 * and hands that map to WorkChatActivity.
 */
package com.norterix.net.microsearchdoctor.work;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.ChatRecordAdapter;
import com.norterix.net.microsearchdoctor.base.BaseFragment;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ChatRecordActivity extends BaseFragment implements
		XListView.IXListViewListener {

	private XListView xlv_chat_record;
	private View mainView;
	private String client_key;
	private String device_id;
	private String token;
	private String doc_id;
	private NetManagement netManagement;
	/**
	 * Final and handed to ChatRecordAdapter, so it is refilled in place instead of being
	 * reassigned.
	 */
	private final ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
	private ChatRecordAdapter adapter;

	@SuppressLint("HandlerLeak")
	private final Handler chatRecordHandler = new Handler() {
		@SuppressLint("SimpleDateFormat")
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 2002:
				// Both spinners stop before parsing, so they end even when the reply cannot be
				// read.
				xlv_chat_record.stopLoadMore();
				xlv_chat_record.stopRefresh();

				// Errors from a bad cast or a missing chat_record are only logged. The adapter is
				// notified either way, since the list may already have been cleared.
				try {
					HashMap<String, Object> obj = (HashMap<String, Object>) msg.obj;
					ArrayList<HashMap<String, Object>> newData = (ArrayList<HashMap<String, Object>>) obj
							.get("chat_record");
					// Replaces rather than appends, so each refresh shows exactly the latest
					// chat_record list.
					data.clear();
					data.addAll(newData);
					SimpleDateFormat formatter = new SimpleDateFormat(
							"MM-dd HH:mm:ss");
					Date curDate = new Date();
					String str = formatter.format(curDate);
					FDSharedPreferencesUtil.save(getActivity(), "msd",
							"record_update", str);
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					adapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.activity_chat_record, container,
				false);
		init();
		return mainView;
	}

	public void init() {
		xlv_chat_record = (XListView) mainView
				.findViewById(R.id.xlv_chat_record);
		getData();
		adapter = new ChatRecordAdapter(getActivity(), data);
		xlv_chat_record.setAdapter(adapter);
		xlv_chat_record.setVerticalScrollBarEnabled(false);
		xlv_chat_record.setCacheColorHint(0);
		xlv_chat_record.setPullLoadEnable(false);
		xlv_chat_record.setXListViewListener(this);
		xlv_chat_record.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view,
					final int position, final long id) {
				// position - 1 skips the list header
				try {
					String group_id = DataUtils
							.getString(data.get(position - 1), "group_id")
							.toString().trim();
					// A group_id other than "0" takes the title from group_name, while "0" takes
					// it from doctor_name; either is stored as doc_name in the row map. A header
					// tap gives index -1 and its exception is caught and logged.
					if (!"0".equals(group_id)) {
						data.get(position - 1).put(
								"doc_name",
								DataUtils.getString(data.get(position - 1),
										"group_name").toString().trim());
					} else {
						data.get(position - 1).put(
								"doc_name",
								DataUtils.getString(data.get(position - 1),
										"doctor_name").toString().trim());
					}
					Intent intent = new Intent();
					// The whole row map, including the doc_name just set, is passed as the "data"
					// extra.
					intent.putExtra("data", data.get(position - 1));
					intent.setClass(getActivity(), WorkChatActivity.class);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		getChatRecord();
	}

	private void getData() {
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(getActivity(), "msd",
				"device_id");
		token = FDSharedPreferencesUtil.get(getActivity(), "msd",
				"token");
		doc_id = FDSharedPreferencesUtil.get(getActivity(), "msd",
				"doc_id");
	}

	/**
	 * Uses the credentials read by getData in init, so a refresh sends the values from when the
	 * view was created.
	 */
	private void getChatRecord() {
		netManagement = NetManagement.getNetManagement();
		String[] keys = { "client_key", "device_id", "token", "doc_id" };
		String[] values = new String[] { client_key, device_id, token, doc_id };
		netManagement.getJson(getActivity(), chatRecordHandler, keys, values,
				Interfaces.CHAT_RECORD, null);
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onRefresh() {
		String client_update = FDSharedPreferencesUtil.get(getActivity(),
				"msd", "record_update");
		xlv_chat_record.setRefreshTime(client_update);
		getChatRecord();
	}

	@Override
	public void onLoadMore() {

	}
}
