/*
 * Lists patients' questions page by page and opens QuestionReplyActivity for the row tapped.
 * loadData sends the current page number, and the handler either replaces the list (page 1) or
 * appends to it. Any failure rolls page back, so the next load-more asks for the same page again.
 * Every onResume refreshes from page 1.
 */
package com.norterix.net.microsearchdoctor.questions;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.MessageListAdapter;
import com.norterix.net.microsearchdoctor.ask.QuestionReplyActivity;
import com.norterix.net.microsearchdoctor.base.BaseFragment;
import com.norterix.net.microsearchdoctor.constant.Constant;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 患者提问列表：getUserQuestionList 分页加载（下拉刷新第 1 页，上拉加载下一页），点击一条打开
 * QuestionReplyActivity 回复（extra "data" 为该行）。
 */
public class MessageListFragment extends BaseFragment implements XListView.IXListViewListener {
	private XListView lv;
	private final ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private MessageListAdapter adapter;
	private int page = 1;
	/**
	 * The page size is kept as a String because it is sent as a request value.
	 */
	private static final String COUNT_PER_PAGE = "10";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ask_new_fragment, container, false);
		view.findViewById(R.id.rl_no_data).setVisibility(View.GONE);
		adapter = new MessageListAdapter(getActivity(), list);
		lv = (XListView) view.findViewById(R.id.myOder_lv);
		// Load-more stays off until a reply shows that more pages exist.
		lv.setPullLoadEnable(false);
		lv.setPullRefreshEnable(true);
		lv.setXListViewListener(this);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 列表头占第 0 行
				Intent intent = new Intent(getActivity(), QuestionReplyActivity.class);
				intent.putExtra("data", list.get(position - 1));
				startActivity(intent);
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		onRefresh();
	}

	private void loadData() {
		String[] keys = { "client_key", "device_id", "token", "doc_id", "page", "count_per_page" };
		String[] values = { Constant.CLIENT_KEY, FDSharedPreferencesUtil.get(getActivity(), "msd", "device_id"),
				FDSharedPreferencesUtil.get(getActivity(), "msd", "token"),
				FDSharedPreferencesUtil.get(getActivity(), "msd", "doc_id"), page + "", COUNT_PER_PAGE };
		NetManagement.getNetManagement().getJson(getActivity(), handler, keys, values, Interfaces.getUserQuestionList, null);
	}

	private final Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Both indicators stop on every reply, so neither spinner is left running after a
			// failure.
			lv.stopRefresh();
			lv.stopLoadMore();
			if (msg.what != 2002) {
				// For example, if loading page 3 fails with 2003, page goes back to 2. Other
				// non-2002 codes keep the raised page.
				if (msg.what == 2003 && page > 1) {
					page--;
				}
				FDToastUtil.show(getActivity(), "加载数据失败！");
				return;
			}
			HashMap<String, Object> res = (HashMap<String, Object>) msg.obj;
			String state = String.valueOf(res.get("state"));
			if (!"10001".equals(state) && page > 1) {
				page--;
			}
			if ("10001".equals(state)) {
				// Page 1 replaces the rows, so a pull-to-refresh never duplicates them; later
				// pages are appended.
				if (page == 1) {
					list.clear();
				}
				list.addAll((ArrayList<HashMap<String, Object>>) res.get("list"));
				// Load-more stays enabled while pages remain; for example, page 2 of total_page 3
				// keeps it on, and page 3 turns it off.
				lv.setPullLoadEnable(page < Integer.parseInt(String.valueOf(res.get("total_page"))));
				adapter.notifyDataSetChanged();
			} else if ("-10002".equals(state) && isAdded()) {
				FDToastUtil.show(getActivity(), R.string.relogin);
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
		}
	};

	@Override
	public void onRefresh() {
		page = 1;
		loadData();
	}

	@Override
	public void onLoadMore() {
		// page is raised before the request; the handler lowers it again if the request fails.
		page++;
		loadData();
	}
}
