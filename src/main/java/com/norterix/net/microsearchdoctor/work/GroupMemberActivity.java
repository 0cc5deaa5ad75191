/*
 * Shows the members of one group and lets the group's admin add members, hand over the admin role
 * or remove a member. The group map and an optional member list arrive as intent extras. Each
 * server call goes through NetManagement with parallel key and value arrays, and the reply comes
 * back to one of three Handlers. Those Handlers refill the shared groupMember list in place, which
 * backs the adapter. On leaving, the list and a result code go back to the calling activity.
 */
package com.norterix.net.microsearchdoctor.work;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/*
 * 群成员
 */
public class GroupMemberActivity extends Activity implements View.OnClickListener, XListView.IXListViewListener{
	/**
	 * Credentials sent with every request; getData fills them before any other code reads them.
	 */
	private String client_key;
	private String device_id;
	private String token;
	private ImageView back_nohome_iv;
	private TextView title_nohome_tv;
	private NetManagement mNetManagement;
	private FDImageLoader imageLoader;
	private XListView xlv_group_member;
	private LinearLayout ll_add_member;
	private SimpleAdapter adapter;
	/**
	 * The adapter holds this exact list, so it is only cleared and refilled in place, never
	 * reassigned after the adapter is built.
	 */
	private ArrayList<HashMap<String, Object>> groupMember;
	private HashMap<String, Object> group;
	private String doc_id;
	/**
	 * Result code handed back on exit: 0 unless a transfer of the admin role succeeded, which sets
	 * it to 1.
	 */
	private int result = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_member);
		// Must run before the doc_id comparison below, which would otherwise throw on a null
		// doc_id.
		getData();
		xlv_group_member = (XListView) findViewById(R.id.xlv_group_member);
		back_nohome_iv = (ImageView) findViewById(R.id.back_nohome_iv);
		back_nohome_iv.setOnClickListener(this);
		ll_add_member = (LinearLayout) findViewById(R.id.ll_add_member);
		ll_add_member.setOnClickListener(this);
		title_nohome_tv = (TextView) findViewById(R.id.title_nohome_tv);
		mNetManagement = NetManagement.getNetManagement();
		imageLoader = FDImageLoader.getInstance(this);
		imageLoader.setBitmapShow(true);
		imageLoader.setImageSubDirInSDCard("msd");
		Bundle bundle = getIntent().getExtras();
		groupMember = (ArrayList<HashMap<String, Object>>) bundle.get("member");
		group = (HashMap<String, Object>) bundle.get("group");
		// With no member list from the caller, the screen starts empty and is filled once
		// memberHandler receives the server's list.
		if(groupMember==null){
			groupMember = new ArrayList<HashMap<String, Object>>();
			flushGroupMember(group.get("group_id").toString());
		}
		title_nohome_tv.setText(group.get("group_name").toString());
		// Only the group's admin, matched by the logged-in doctor's id, sees the entry for adding
		// members.
		if(doc_id.equals(group.get("group_admin_id"))){
			ll_add_member.setVisibility(View.VISIBLE);
		}
		// Each map key is bound to the view id at the same index in the second array.
		adapter = new SimpleAdapter(this, groupMember, R.layout.item_mate_list, new String[]{"doctor_id","doc_head_thumbnail","doc_name","sex","professional_title"}, 
				new int[]{R.id.tv_mate_id,R.id.iv_head_img,R.id.tv_mate_name,R.id.tv_mate_sex,R.id.tv_mate_position}){
			@SuppressWarnings("deprecation")
			@Override
			public View getView(int position, View convertView,ViewGroup parent) {
				if (convertView == null) {
					//填充自定义布局：
					convertView = super.getView(position, convertView, parent);
					// Rows alternate colours, light for even positions and white for odd. Recycled
					// rows are recoloured too, since they keep the previous row's colour.
					if (position % 2 == 0) {
						  convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
					} else {
						  convertView.setBackgroundColor(getResources().getColor(R.color.white));
					}
					
				} else {
					if (position % 2 == 0) {
						  convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
					} else {
						  convertView.setBackgroundColor(getResources().getColor(R.color.white));
					}
				}
				// Only an is_admin value of "1" shows the admin badge. Any other value hides it
				// explicitly, so a reused row never keeps a stale badge.
				String is_admin = groupMember.get(position).get("is_admin").toString();
				TextView tv_group_admin = (TextView) convertView.findViewById(R.id.tv_group_admin);
				if("1".equals(is_admin)) {
					tv_group_admin.setVisibility(View.VISIBLE);
				}else{
					tv_group_admin.setVisibility(View.GONE);
				}
				return super.getView(position, convertView, parent);
			}
		};
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
					@Override
					public boolean setViewValue(View view, Object data,
							String textRepresentation) {
						// Only the head image is handled here. An empty string falls back to the
						// default picture, and returning false lets SimpleAdapter bind the text
						// fields itself.
						if (view instanceof ImageView) {
							ImageView iv = (ImageView) view;
							if(!"".equals(data.toString())){
								String url = data.toString();
								imageLoader.displayImage(url, iv);
								}else{
								iv.setImageResource(R.drawable.center_top_pic);
								}
							return true;
						} else
							return false;
					}
				});
				xlv_group_member.setAdapter(adapter);
				xlv_group_member.setVerticalScrollBarEnabled(false);
				xlv_group_member.setCacheColorHint(0);
				// Only pull-to-refresh is used, so onLoadMore does nothing.
				xlv_group_member.setPullLoadEnable(false);
				xlv_group_member.setXListViewListener(this);
				xlv_group_member.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,View view, int position, long id) {
						// The position is reduced by one before indexing groupMember. The menu
						// opens only for the admin long-pressing someone other than themselves.
						String item_id = groupMember.get(position-1).get("doctor_id").toString();
						if(doc_id.equals(group.get("group_admin_id")) && !doc_id.equals(item_id))
						 createDialog(group.get("group_id").toString(),item_id);
						return false;
					}
				});
	}

	private void getData() {
		client_key  = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(this, "msd", "device_id");
		token = FDSharedPreferencesUtil.get(this, "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(this, "msd", "doc_id");
	}
	
	/**
	 * This doc_id parameter shadows the field and holds the selected member's id. Item 0 transfers
	 * the admin role and item 1 removes the member.
	 */
	private void createDialog(final String group_id,final String doc_id){
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setItems(new String[] { "转让管理员", "踢出该群" },
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogaInterface, int i) {
								switch (i) {
								case 0:
									transferAdmin(group_id,doc_id);
									break;
								case 1:
									deleteMember(group_id,doc_id);
									break;
								}
							}

						});
			builder.create().show();
		}
	private void transferAdmin(String group_id,String to_doc_id) {
		String[] keys = {"client_key","device_id","token","doctor_id","group_id","transfer_doc_id"};
		// The logged-in doctor goes as doctor_id and the chosen member as transfer_doc_id.
		String[] values = {client_key,device_id,token,doc_id,group_id,to_doc_id};
		mNetManagement.getJson(this, transferHandler, keys, values, Interfaces.TRANSFER_ADMIN, null);
	}

	private void deleteMember(String group_id,String k_doc_id) {
		String[] keys = {"client_key","device_id","token","doc_id","k_doc_id","group_id"};
		// Here the logged-in doctor is sent as doc_id and the member being removed as k_doc_id.
		String[] values = {client_key,device_id,token,doc_id,k_doc_id,group_id};
		mNetManagement.getJson(this, deleteHandler, keys, values, Interfaces.DELETE_ONE, null);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_nohome_iv:
			// The toolbar back reuses the launching intent, while the hardware back builds a new
			// one. Both return the current list and result code.
			Intent resultIntent = getIntent();
			resultIntent.putExtra("groupMember", groupMember);
			setResult(result, resultIntent);
			finish();
			break;
		case R.id.ll_add_member:
			Intent intent = new Intent();
			intent.putExtra("group", group);
			intent.putExtra("groupMember", groupMember);
			intent.setClass(this, AddMemberActivity.class);
			// Request code 1 is the one onActivityResult checks before reloading.
			startActivityForResult(intent, 1);
			break;
		}
	}
	
	private final Handler transferHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) { 
			// Only what 2002 is acted on. After a transfer the list is reloaded and the add entry
			// hidden, since the user is no longer admin, and result becomes 1.
			case 2002:
				String group_id = group.get("group_id").toString();
				flushGroupMember(group_id);
				ll_add_member.setVisibility(View.INVISIBLE);
				result = 1;
				break;
			default:
				break;
			}
		}

	};
	
	private final Handler deleteHandler = new Handler() {
		@SuppressWarnings("unused")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// After a removal the list is fetched again rather than edited locally.
			case 2002:
				String group_id = group.get("group_id").toString();
				flushGroupMember(group_id);
				break;
			default: 
				break;
			}
		}
	};
	
	@SuppressWarnings("unchecked")
	private void flushGroupMember(String group_id){
		String[] keys = {"client_key","device_id","token","doc_id","group_id"};
		String[] values = {client_key,device_id,token,doc_id,group_id};
		mNetManagement.getJson(this, memberHandler, keys, values, Interfaces.GROUP_MEMBER_LIST, "");
	}

	private final Handler memberHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2002:
				// The reply map is expected to hold the member list under "group_member_list"; its
				// rows replace the current contents.
				HashMap<String, Object> getdata = (HashMap<String, Object>) msg.obj;
				ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) getdata.get("group_member_list");
				groupMember.clear();
				groupMember.addAll(list);
				// The load time, as month-day and hours:minutes:seconds, is stored under the key
				// onRefresh reads for the refresh header.
				Date data = new Date();
				SimpleDateFormat fm = new SimpleDateFormat("MM-dd HH:mm:ss");
				String update = fm.format(data);
				FDSharedPreferencesUtil.save(GroupMemberActivity.this, "msd", "historytrade_update", update);
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}

	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads only when AddMemberActivity finished with RESULT_OK for request code 1.
		if(resultCode==RESULT_OK){
			if(requestCode==1){
				flushGroupMember(group.get("group_id").toString());
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Mirrors the toolbar back button so both exits return the same data.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent resultIntent = new Intent();
			resultIntent.putExtra("groupMember", groupMember);
			setResult(result, resultIntent);
			finish();
		}
		return false;
	}

	@Override
	public void onRefresh() {
		// The header shows the time of the previous successful load. stopRefresh runs at once, and
		// memberHandler refills the list when the reply arrives.
		String client_update = FDSharedPreferencesUtil.get(getApplicationContext(), "msd", "historytrade_update");
		xlv_group_member.setRefreshTime(client_update);
		groupMember.clear();
		flushGroupMember(group.get("group_id").toString());
		xlv_group_member.stopRefresh();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoadMore() {
	}
}
