/*
 * Fetches the doctor's colleague list once, when the view is made, and shows it one colleague per
 * row. The reply reaches the handler as a map; on success the letter groups are flattened into
 * colleagueList and a new ColleageAdapter is built over it, while a state of "-10002" opens the
 * login screen instead. A tap passes the tapped row's ids, name and picture to WorkChatActivity.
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
import com.norterix.net.microsearchdoctor.adapter.ColleageAdapter;
import com.norterix.net.microsearchdoctor.base.BaseFragment;
import com.norterix.net.microsearchdoctor.constant.Constant;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.work.WorkChatActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 同事：按字母分组的同事列表，工作管理的搜索框过滤它（adapter），点击同事进入单聊
 */
public class ColleagueFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	/**
	 * Public and reassigned on every successful reply, so code reading it should fetch it again
	 * rather than keep an older reference.
	 */
	public ColleageAdapter adapter;
	private ListView listView;
	private final ArrayList<HashMap<String, Object>> colleagueList = new ArrayList<HashMap<String, Object>>();

	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 2002 carries the parsed reply map; 2003 only shows a toast.
			case 2002:
				HashMap<String, Object> res = (HashMap<String, Object>) msg.obj;
				String state = DataUtils.getString(res, "state");
				if ("10001".equals(state)) {
					colleagueList.clear();
					// 按字母分组的 list 展开成一行一个同事，字母只留在每组第一行
					ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) res.get("list");
					for (int i = 0; list != null && i < list.size(); i++) {
						ArrayList<HashMap<String, Object>> aList = (ArrayList<HashMap<String, Object>>) list.get(i).get("list");
						for (int j = 0; j < aList.size(); j++) {
							// Each row is a copy, so the added letter and doc_name keys leave the
							// maps inside the reply unchanged.
							HashMap<String, Object> map = new HashMap<String, Object>(aList.get(j));
							map.put("letter", j == 0 ? DataUtils.getString(list.get(i), "letter") : "");
							// onItemClick reads the name from doc_name, so it is filled from
							// doctor_name here.
							map.put("doc_name", DataUtils.getString(aList.get(j), "doctor_name"));
							colleagueList.add(map);
						}
					}
					// 过滤从建 adapter 时的全部行里筛选，所以每次取到列表都新建
					adapter = new ColleageAdapter(getActivity(), R.layout.activity_colleague_item, colleagueList, 1);
					listView.setAdapter(adapter);
				} else if ("-10002".equals(state)) {
					startActivity(new Intent(getActivity(), LoginActivity.class));
				}
				break;
			case 2003:
				FDToastUtil.show(getActivity(), "服务器通信失败,请稍后再试");
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_colleague, container, false);
		listView = (ListView) view.findViewById(R.id.list);
		// An empty adapter is set first so the list has one before the reply arrives.
		adapter = new ColleageAdapter(getActivity(), R.layout.activity_colleague_item, colleagueList, 1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		getColleagueList();
		return view;
	}

	private void getColleagueList() {
		// keys and values are parallel: each value is sent under the key at the same index.
		String[] keys = { "client_key", "device_id", "token", "doc_id" };
		String[] values = { Constant.CLIENT_KEY, FDSharedPreferencesUtil.get(getActivity(), "msd", "device_id"),
				FDSharedPreferencesUtil.get(getActivity(), "msd", "token"),
				FDSharedPreferencesUtil.get(getActivity(), "msd", "doc_id") };
		NetManagement.getNetManagement(getActivity()).getJson(getActivity(), handler, keys, values,
				Interfaces.GETCOLLEAGUELIST, null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taken from the adapter rather than colleagueList, since position counts the rows the
		// adapter shows.
		HashMap<String, Object> colleague = adapter.getItem(position);
		// 单聊：chat_type "1"，group_id "0"，对方按 account 发送
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("chat_type", "1");
		data.put("group_id", "0");
		data.put("group_type", "1");
		data.put("to_id", DataUtils.getString(colleague, "doctor_id"));
		data.put("account", DataUtils.getString(colleague, "account"));
		data.put("doc_name", DataUtils.getString(colleague, "doc_name"));
		data.put("doc_pic", DataUtils.getString(colleague, "head_portrait_thumb"));
		Intent intent = new Intent(getActivity(), WorkChatActivity.class);
		intent.putExtra("data", data);
		startActivity(intent);
	}
}
