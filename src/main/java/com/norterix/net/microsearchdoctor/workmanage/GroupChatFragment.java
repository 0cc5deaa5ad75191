/*
 * Lists the groups the doctor belongs to, fetched again on every onStart, and opens a group chat
 * when one is tapped. The reply reaches the handler as a map; on success groupList is refilled and
 * the adapter told to redraw, while a state of "-10002" opens the login screen. The new-group row
 * opens GroupPickContactsActivity.
 */
package com.norterix.net.microsearchdoctor.workmanage;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calreto.tools.DataUtils;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.base.BaseFragment;
import com.norterix.net.microsearchdoctor.constant.Constant;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.work.WorkChatActivity;
import com.norterix.net.microsearchdoctor.work.group.GroupChatListAdapter;
import com.norterix.net.microsearchdoctor.work.group.GroupPickContactsActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 群聊：医生所在的群（Constant.group_type "1" 工作群，"2" 医生圈的群），点击进入群聊，"新建群"去选人建群
 */
public class GroupChatFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	private ListView listView;
	/**
	 * Final and only cleared and refilled, never replaced, so the list given to the adapter in
	 * onCreateView is the one each reply updates.
	 */
	private final ArrayList<HashMap<String, Object>> groupList = new ArrayList<HashMap<String, Object>>();
	private GroupChatListAdapter adapter;

	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2002:
				HashMap<String, Object> res = (HashMap<String, Object>) msg.obj;
				String state = DataUtils.getString(res, "state");
				if ("10001".equals(state)) {
					groupList.clear();
					// A missing or non-list group_list leaves the list empty, since it was cleared
					// just above.
					if (res.get("group_list") instanceof ArrayList) {
						groupList.addAll((ArrayList<HashMap<String, Object>>) res.get("group_list"));
					}
					// Runs in both cases so the view shows the cleared or refilled rows.
					adapter.notifyDataSetChanged();
				} else if ("-10002".equals(state)) {
					startActivity(new Intent(getActivity(), LoginActivity.class));
				}
				break;
			case 2003:
				// On a failed request the current list stays as it was.
				FDToastUtil.show(getActivity(), "服务器通信失败,请稍后再试");
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_group_chat, container, false);
		view.findViewById(R.id.rl_new_group).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 不带 groupId 打开即为建群
				startActivity(new Intent(getActivity(), GroupPickContactsActivity.class));
			}
		});
		listView = (ListView) view.findViewById(R.id.listView);
		adapter = new GroupChatListAdapter(getActivity(), groupList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// 每次显示都重新取，建群、退群、解散后回来即是新的列表
		getGroupList();
	}

	private void getGroupList() {
		// Sent key by key in the same order as values; group_type is Constant.group_type, the same
		// value a tap later passes on.
		String[] keys = { "client_key", "device_id", "token", "doc_id", "group_type" };
		String[] values = { Constant.CLIENT_KEY, FDSharedPreferencesUtil.get(getActivity(), "msd", "device_id"),
				FDSharedPreferencesUtil.get(getActivity(), "msd", "token"),
				FDSharedPreferencesUtil.get(getActivity(), "msd", "doc_id"), Constant.group_type };
		NetManagement.getNetManagement(getActivity()).getJson(getActivity(), handler, keys, values, Interfaces.groupList, null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reads groupList directly by position, the row order the adapter was given.
		HashMap<String, Object> group = groupList.get(position);
		HashMap<String, Object> data = new HashMap<String, Object>();
		// "2" marks a group chat, where the colleague screen sends "1"; the chat is addressed by
		// group_id and group_jid instead of a person.
		data.put("chat_type", "2");
		data.put("group_id", DataUtils.getString(group, "group_id"));
		data.put("group_jid", DataUtils.getString(group, "group_jid"));
		data.put("groupName", DataUtils.getString(group, "group_name"));
		data.put("group_type", Constant.group_type);
		Intent intent = new Intent(getActivity(), WorkChatActivity.class);
		intent.putExtra("data", data);
		startActivity(intent);
	}
}
