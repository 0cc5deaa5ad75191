/*
 * Shows the current doctor's chat conversations, read from the local chat database, in a
 * pull-to-refresh list. The list is rebuilt on every resume and refresh: each database row is
 * copied into a display map with the friend's head URL, taken from the "friends" preferences, and
 * a formatted time. onResume also toggles an unread badge in the host activity. Tapping a row
 * opens the chat screen for that friend.
 */
package com.norterix.net.microsearchdoctor.doctorcircle;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.WhoFindMeAdapter;
import com.norterix.net.microsearchdoctor.chat.ChatingWithDoctorActivity;
import com.norterix.net.microsearchdoctor.db.ChatDBUtil;
import com.norterix.net.microsearchdoctor.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class WhoFindMeFragment extends Fragment implements  AdapterView.OnItemClickListener,XListView.IXListViewListener{

	private XListView msg_lv;
	private ArrayList<HashMap<String, Object>> data;
	private WhoFindMeAdapter adapter;
	private FDImageLoader mFdImageLoader;
	private ChatDBUtil chatDBUtil;
	String doc_id;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    View v = inflater.inflate(
	            R.layout.who_find_me, container, false);
	    initView(v);
	    return v;
	}

	@SuppressLint("SimpleDateFormat")
	public void initView(View view) {
		mFdImageLoader = FDImageLoader.getInstance(getActivity());
		mFdImageLoader.setBitmapShow(true);
		mFdImageLoader.setImageSubDirInSDCard("msd");
		chatDBUtil=ChatDBUtil.getInstance(getActivity());
		data = new ArrayList<HashMap<String, Object>>();
		msg_lv = (XListView) view.findViewById(R.id.msg_lv);
		msg_lv.setOnItemClickListener(this); 
		msg_lv.setPullLoadEnable(false);// 设置加载更多，false是禁用加载更多/true是可以
		msg_lv.setPullRefreshEnable(true);// 设置下拉刷新，false是禁用刷新；true是可以
		msg_lv.setXListViewListener(this);
		msg_lv.setOnItemClickListener(this);
		// Cached once for the unread count in onResume; getMessage reads the preference again each
		// time.
		doc_id = FDSharedPreferencesUtil.get(getActivity(), "msd", "doc_id");
	}
	@SuppressLint("SimpleDateFormat")
	public void getMessage(){
		// Ends any running refresh or load animation before the list is rebuilt.
		msg_lv.stopLoadMore();
		msg_lv.stopRefresh();
		// Rows belonging to the doc_id stored in the "msd" preferences.
		ArrayList<HashMap<String, Object>> datass = chatDBUtil.getMessageList(FDSharedPreferencesUtil.get(getActivity(), "msd", "doc_id"));
		System.out.println(datass);
		data.clear();
		for (int i = 0; i < datass.size(); i++) {
			HashMap<String, Object> temp=new HashMap<String, Object>();
			temp.put("content",  DataUtils.getString(datass.get(i), "message"));
			if ("friend_head".equals("")&&"friend_head"==null) {
				temp.put("friend_head", ""); 
			} else {
				// The head URL is whatever the "friends" preference file stores under the friend's
				// id.
				temp.put("friend_head",  getHeadURL(DataUtils.getString(datass.get(i), "friend_id")));
			}
			temp.put("name",  DataUtils.getString(datass.get(i), "friend_name"));
			SimpleDateFormat fm = new SimpleDateFormat("MM-dd HH:mm:ss");
			// date_time is read as epoch milliseconds and shown without a year. A non-numeric or
			// empty value makes Long.parseLong throw.
			String update = fm.format(new Date(Long.parseLong(DataUtils.getString(datass.get(i), "date_time"))));
			temp.put("publish_date", update);
			temp.put("friend_id", DataUtils.getString(datass.get(i), "friend_id"));
			temp.put("msg_type", DataUtils.getString(datass.get(i), "msg_type"));
			temp.put("msg_id", DataUtils.getString(datass.get(i), "msg_id"));
			data.add(temp);
		}
		// A new adapter is created on each rebuild rather than reusing the old one.
		adapter = new WhoFindMeAdapter(getActivity(), data);
		msg_lv.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	public String getHeadURL(String id){
		return FDSharedPreferencesUtil.get(getActivity(),"friends" , id);
	}
	@Override
	public void onResume() {
		super.onResume();
		// The badge view belongs to the host activity's layout and is shown only when the unread
		// count for doc_id is above zero.
		TextView tv_red2 =(TextView) getActivity().findViewById(R.id.tv_red2);
		int count=ChatDBUtil.getInstance(getActivity()).getMessageUnreadCountfriend(doc_id);
		if (count>0) {
			tv_red2.setVisibility(View.VISIBLE);
		} else {
			tv_red2.setVisibility(View.GONE);
		}
		getMessage();
	}
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		Intent intent=new Intent();
		intent.setClass(getActivity(), ChatingWithDoctorActivity.class);
		// Positions are offset by one, so list position 1 reads data index 0.
		intent.putExtra("friend_id", DataUtils.getString(data.get(arg2-1), "friend_id"));
		intent.putExtra("friend_name", DataUtils.getString(data.get(arg2-1), "name"));
		// The chat screen receives the message id under the "account" key.
		intent.putExtra("account", DataUtils.getString(data.get(arg2-1), "msg_id"));
		 startActivity(intent);
	}
	@Override
	public void onRefresh() {
		getMessage();	
	}
	@Override
	public void onLoadMore() {
	}
}
