/*
 * Lists chat messages for the doctor whose doc_id is in the "msd" preferences. initView copies
 * each row from chatDBUtil.getMessageList into a display map holding name, formatted time, friend
 * id, type, text and a head-image URL from the "friends" preferences. A SimpleAdapter binds these
 * maps, its getView override alternating row backgrounds and replacing the text for image and
 * voice messages, while a ViewBinder loads head images. Tapping a row opens Chat with the friend
 * id and name read back from that row's text views.
 */
package com.norterix.net.microsearchdoctor.friends;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.db.ChatDBUtil;
import com.norterix.net.microsearchdoctor.util.MyApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class FriendMsgListActivity extends Activity implements
		AdapterView.OnItemClickListener {
	SimpleAdapter adapter;
	ArrayList<HashMap<String, Object>> data;
	ListView msg_lv;
	FDImageLoader mFdImageLoader;
	MyApplication myApplication;
	ChatDBUtil chatDBUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_list);
		initView();
	}

	public void initView() {
		mFdImageLoader = FDImageLoader.getInstance(this);
		mFdImageLoader.setBitmapShow(true);
		mFdImageLoader.setImageSubDirInSDCard("msd");
		chatDBUtil = ChatDBUtil.getInstance(FriendMsgListActivity.this);
		data = new ArrayList<HashMap<String, Object>>();
		adapter = new SimpleAdapter(getApplicationContext(), data,
				R.layout.activity_msg_list_item, new String[] { "friend_id",
						"name", "publish_date", "content", "friend_head" },
				new int[] { R.id.id, R.id.nick_name, R.id.time_tv,
						R.id.content, R.id.head_iv }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Both branches apply the same colour rule, even rows #f4f4f4 and odd rows white,
				// set on every call because a recycled view keeps its previous colour.
				View view = super.getView(position, convertView, parent);
				if (view == null) {
					view = super.getView(position, view, parent);
					if (position % 2 == 0) {
						view.setBackgroundColor(Color.parseColor("#f4f4f4"));
					} else {
						view.setBackgroundColor(getResources().getColor(R.color.white));
					}
				} else {
					if (position % 2 == 0) {
						view.setBackgroundColor(Color.parseColor("#f4f4f4"));
					} else {
						view.setBackgroundColor(getResources().getColor(R.color.white));
					}
				}
				TextView tv_msg = (TextView) view.findViewById(R.id.content);
				String msg_type = DataUtils.getString(data.get(position),
						"msg_type");
				// Type 1 shows the message text, types 2 and 3 show fixed labels; any other type
				// keeps the text bound from "content".
				if ("1".equals(msg_type)) {
					tv_msg.setText(DataUtils.getString(data.get(position),
							"message"));
				} else if ("2".equals(msg_type)) {
					tv_msg.setText("[图片]");
				} else if ("3".equals(msg_type)) {
					tv_msg.setText("[语音]");
				}
				return view;
			}
		};
		msg_lv = (ListView) findViewById(R.id.msg_lv);
		msg_lv.setOnItemClickListener(this);
		ArrayList<HashMap<String, Object>> datass = chatDBUtil
				.getMessageList(FDSharedPreferencesUtil.get(this,
						"msd", "doc_id"));
		System.out.println(datass);
		for (int i = 0; i < datass.size(); i++) {
			HashMap<String, Object> temp = new HashMap<String, Object>();
			temp.put("content", DataUtils.getString(datass.get(i), "message"));
			if ("friend_head".equals("") && "friend_head" == null) {
				temp.put("friend_head", "");
			} else {
				temp.put("friend_head",
						getHeadURL(DataUtils.getString(datass.get(i),
								"friend_id")));
			}
			temp.put("name",
					DataUtils.getString(datass.get(i), "friend_name"));
			// date_time must be epoch milliseconds as text; Long.parseLong throws on anything
			// else, and the format omits the year.
			SimpleDateFormat fm = new SimpleDateFormat("MM-dd HH:mm:ss");
			String update = fm.format(new Date(Long.parseLong(DataUtils
					.getString(datass.get(i), "date_time"))));
			temp.put("publish_date", update);
			temp.put("friend_id",
					DataUtils.getString(datass.get(i), "friend_id"));
			temp.put("msg_type",
					DataUtils.getString(datass.get(i), "msg_type"));
			data.add(temp);

		}

		msg_lv.setAdapter(adapter);
		// ImageView targets take the value's string as a URL and load it; returning false leaves
		// other views to the default binding.
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				if (view instanceof ImageView) {
					String url = data.toString();
					mFdImageLoader.displayImage(url, (ImageView) view);
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Head URLs are stored in the "friends" preferences under the friend id.
	 */
	public String getHeadURL(String id) {
		return FDSharedPreferencesUtil.get(FriendMsgListActivity.this,
				"friends", id);
	}

	@Override
	protected void onResume() {
		super.onResume();
		myApplication = (MyApplication) getApplication();
		myApplication.setTitleNohome(this, "好友消息");
	}

	/**
	 * The friend id is read from the R.id.id text view, which the adapter binds to "friend_id".
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		intent.setClass(this, Chat.class);
		TextView id_text = (TextView) view.findViewById(R.id.id);
		TextView name = (TextView) view.findViewById(R.id.nick_name);
		intent.putExtra("friend_id", id_text.getText().toString().trim());
		intent.putExtra("friend_name", name.getText().toString().trim());
		startActivity(intent);
	}

}
