/*
 * Lets the user pick mates to invite into an existing group. onCreate reads the group and its
 * current members from the intent extras, builds a checkbox list over data, and requests the mate
 * list; mateHandler drops anyone already in the group and appends the rest unchecked. Each row's
 * checkbox keeps that row's is_checked flag and invite_doc_ids in step. The add button sends that
 * string with the group's id and name through inviteMate, and inviteHandler then either finishes
 * with RESULT_OK or disables the button.
 */
package com.norterix.net.microsearchdoctor.work;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class AddMemberActivity extends Activity implements View.OnClickListener,
		XListView.IXListViewListener {
	private XListView xlv_my_mates;
	private Button btn_add_member;
	private ImageView iv_back;
	private TextView tv_title;
	private NetManagement netManagement;
	private String client_key;
	private String device_id;
	private String token;
	private String doc_id;
	private String doc_name;
	/**
	 * Members already in the group, from the "groupMember" extra; their doctor_id values are
	 * filtered out of every fetched mate list.
	 */
	private ArrayList<HashMap<String, Object>> groupMember;
	private HashMap<String, Object> group;
	/**
	 * Rows backing the adapter; each row carries an is_checked flag that the checkbox listener
	 * writes and getView reads back.
	 */
	private ArrayList<HashMap<String, Object>> data;
	private SimpleAdapter adapter;
	private FDImageLoader imageLoader;
	/**
	 * Empty means nothing is selected: onClick then shows a toast instead of sending, and
	 * onRefresh resets it to empty.
	 */
	private String invite_doc_ids = "";

	/**
	 * Receives the reply to getMates; only code 2002 is acted on and every other code is ignored.
	 */
	private final Handler mateHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 2002:
				HashMap<String, Object> obj = (HashMap<String, Object>) msg.obj;
				ArrayList<HashMap<String, Object>> newdata = (ArrayList<HashMap<String, Object>>) obj
						.get("mate_list");
				// Ids are compared as strings via toString, so a doctor_id held as a number in one
				// map and as text in the other still matches.
				ArrayList<String> IDs = new ArrayList<String>();
				for (HashMap<String, Object> mate : groupMember) {
					String id = mate.get("doctor_id").toString();
					IDs.add(id);
				}
				// leave out mates who are already in the group
				Iterator<HashMap<String, Object>> iterator = newdata.iterator();
				// Removing through the iterator lets newdata be filtered while it is walked
				// without a ConcurrentModificationException.
				while (iterator.hasNext()) {
					HashMap<String, Object> mate = iterator.next();
					String id = mate.get("doctor_id").toString();
					if (IDs.contains(id)) {
						iterator.remove();
					} else {
						mate.put("is_checked", false);
					}
				}
				// Appends rather than replaces, so onRefresh has to clear data before fetching
				// again or rows would repeat.
				data.addAll(newdata);
				// The load time saved under historytrade_update is what onRefresh later shows as
				// the last refresh time.
				SimpleDateFormat formatter = new SimpleDateFormat(
						"MM-dd HH:mm:ss");
				Date curDate = new Date();
				String str = formatter.format(curDate);
				FDSharedPreferencesUtil.save(AddMemberActivity.this, "msd",
						"historytrade_update", str);
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Receives the reply to inviteMate: code 2002 reports RESULT_OK to the caller and closes the
	 * screen, code 2001 disables the add button.
	 */
	private final Handler inviteHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 2002:
				HashMap<String, Object> obj = (HashMap<String, Object>) msg.obj;
				AddMemberActivity.this.setResult(Activity.RESULT_OK, null);
				AddMemberActivity.this.finish();
				break;
			case 2001:
				btn_add_member.setEnabled(false);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_member);
		xlv_my_mates = (XListView) findViewById(R.id.xlv_my_mates);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		btn_add_member = (Button) findViewById(R.id.btn_add_member);
		btn_add_member.setOnClickListener(this);

		netManagement = NetManagement.getNetManagement();

		imageLoader = FDImageLoader.getInstance(this);
		imageLoader.setBitmapShow(true);
		imageLoader.setImageSubDirInSDCard("msd");

		Bundle bundle = getIntent().getExtras();
		group = (HashMap<String, Object>) bundle.get("group");
		groupMember = (ArrayList<HashMap<String, Object>>) bundle
				.get("groupMember");

		data = new ArrayList<HashMap<String, Object>>();
		// The two arrays pair up by index, so each row map's five keys fill the id, avatar, name,
		// sex and title views in that order.
		adapter = new SimpleAdapter(this, data, R.layout.item_add_member,
				new String[] { "doctor_id", "doc_head_thumbnail", "doc_name",
						"sex", "professional_title" }, new int[] {
						R.id.tv_mate_id, R.id.iv_head_img, R.id.tv_mate_name,
						R.id.tv_mate_sex, R.id.tv_mate_position }) {
			@Override
			public View getView(final int position, View convertView,
					final ViewGroup parent) {
				if (convertView == null) {
					convertView = super.getView(position, convertView, parent);
					// Even positions such as 0 and 2 get #f4f4f4, odd ones white; a recycled row
					// is repainted the same way because it may come from the other parity.
					if (position % 2 == 0) {
						convertView.setBackgroundColor(Color
								.parseColor("#f4f4f4"));
					} else {
						convertView.setBackgroundColor(AddMemberActivity.this
								.getResources().getColor(R.color.white));
					}
				} else {
					if (position % 2 == 0) {
						convertView.setBackgroundColor(Color
								.parseColor("#f4f4f4"));
					} else {
						convertView.setBackgroundColor(AddMemberActivity.this
								.getResources().getColor(R.color.white));
					}
				}

				final CheckBox cb_is_checked = (CheckBox) convertView
						.findViewById(R.id.cb_is_checked);
				// The listener is attached before setChecked below, so restoring a row's state
				// also fires it.
				cb_is_checked
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(
									final CompoundButton buttonView,
									final boolean isChecked) {
								// A call that matches the stored flag, as when setChecked restores
								// the saved state, returns early so an id is never appended twice.
								if (isChecked == "true".equals(data.get(position)
										.get("is_checked").toString())) {
									return;
								}
								// invite_doc_ids holds the checked ids as "id1,id2,"
								if (!isChecked) {
									String doctor_id = data.get(position)
											.get("doctor_id").toString();
									data.get(position).put("is_checked", false);
									// Wrapping in commas lets one replace match the id anywhere:
									// removing 7 from "3,7," gives ",3,7,", then ",3,", then "3,".
									invite_doc_ids = ("," + invite_doc_ids).replace(
											"," + doctor_id + ",", ",").substring(1);
								} else {
									String doctor_id = data.get(position)
											.get("doctor_id").toString();
									data.get(position).put("is_checked", true);
									cb_is_checked.setTag(doctor_id);
									// The trailing comma is kept, e.g. "3," plus 7 becomes "3,7,".
									invite_doc_ids += doctor_id + ",";
								}
							}
						});
				// Restores the box from the row's flag, since a recycled view may still show
				// another row's state.
				if ("true".equals(data.get(position).get("is_checked")
						.toString())) {
					cb_is_checked.setChecked(true);
				} else {
					cb_is_checked.setChecked(false);
				}
				return super.getView(position, convertView, parent);
			}

		};
		// ImageView targets treat the value as an image URL and an empty value shows
		// center_top_pic; any other view returns false so SimpleAdapter binds it itself. Here data
		// is the row's value, not the list field.
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(final View view, final Object data,
					final String textRepresentation) {
				if ((view instanceof ImageView)) {
					ImageView iv = (ImageView) view;
					if (!"".equals(data.toString())) {
						String url = data.toString();
						imageLoader.displayImage(url, iv);
					} else {
						iv.setImageResource(R.drawable.center_top_pic);
					}
					return true;
				} else {
					return false;
				}
			}
		});
		xlv_my_mates.setAdapter(adapter);
		xlv_my_mates.setVerticalScrollBarEnabled(false);
		xlv_my_mates.setCacheColorHint(0);
		xlv_my_mates.setPullLoadEnable(false);
		xlv_my_mates.setXListViewListener(AddMemberActivity.this);
		// Tapping anywhere on a row flips its checkbox, which runs that row's change listener and
		// updates the selection.
		xlv_my_mates.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view,
					final int position, final long id) {
				CheckBox cb_is_checked = (CheckBox) view
						.findViewById(R.id.cb_is_checked);
				if (cb_is_checked.isChecked()) {
					cb_is_checked.setChecked(false);
				} else {
					cb_is_checked.setChecked(true);
				}
			}
		});

		getMates("");
	}

	/**
	 * Re-reads the stored values from the "msd" preferences on each request, so every call sends
	 * the current ones.
	 */
	private void getData() {
		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(this, "msd", "device_id");
		token = FDSharedPreferencesUtil.get(this, "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(this, "msd", "doc_id");
		doc_name = FDSharedPreferencesUtil.get(this, "msd", "doc_name");
	}

	/**
	 * getData must run before values is built, or the first request would send null fields.
	 */
	private void getMates(final String text) {
		String[] keys = { "client_key", "device_id", "token", "doc_id" };
		getData();
		String[] values = new String[] { client_key, device_id, token, doc_id };
		netManagement.getJson(this, mateHandler, keys, values,
				Interfaces.MATE_LIST, text);
	}

	/**
	 * The eight values follow the key order; invite_doc_ids goes out as built, trailing comma
	 * included.
	 */
	private void inviteMate(final String text, final String group_id,
			final String group_name, final String invite_doc_ids) {
		String[] keys = { "client_key", "device_id", "token", "doc_id",
				"doc_name", "group_id", "group_name", "invite_doc_ids" };
		getData();
		String[] values = new String[] { client_key, device_id, token, doc_id,
				doc_name, group_id, group_name, invite_doc_ids };
		netManagement.getJson(this, inviteHandler, keys, values,
				Interfaces.INVITE_MATE, text);
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			this.finish();
			break;
		case R.id.btn_add_member:
			String group_id = group.get("group_id").toString();
			String group_name = group.get("group_name").toString();
			if (!"".equals(invite_doc_ids)) {
				inviteMate("", group_id, group_name, invite_doc_ids);
			} else {
				FDToastUtil.show(this, "至少添加一个同事");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Clears both rows and selection so checks from the old list are not sent with the reloaded
	 * one.
	 */
	@Override
	public void onRefresh() {
		String client_update = FDSharedPreferencesUtil.get(
				getApplicationContext(), "msd", "historytrade_update");
		xlv_my_mates.setRefreshTime(client_update);
		data.clear();
		invite_doc_ids = "";
		getMates("");
		xlv_my_mates.stopRefresh();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoadMore() {

	}
}
