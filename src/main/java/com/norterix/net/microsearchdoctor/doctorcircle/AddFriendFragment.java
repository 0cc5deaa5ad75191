/*
 * Shows a paged list of people who can be added as friends, fetched from the SEEKFRIEND endpoint
 * either by the user's region or by a typed account or nickname. Every request goes through
 * getAddFriendsData. It rebuilds its parameters from the message, region_id, sex and page fields
 * plus credentials read from the "msd" preferences. The reply arrives in addFriendsHandler, which
 * fills the shared lists that back the adapter. The tag field tells the handler whether a reply
 * replaces the list ("0", set by refresh and search) or is appended to it ("1", set by load-more).
 * Tapping a row opens that person's info screen, and the area row opens
 * AddFriendsConditionActivity, whose saved city and sex are shown here on resume.
 */
package com.norterix.net.microsearchdoctor.doctorcircle;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.calreto.tools.DataUtils;
import com.calreto.tools.DateUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.AddFriendsAdapter;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.db.CityDBManager;
import com.norterix.net.microsearchdoctor.friends.Add_Friend_Info_Activity;
import com.norterix.net.microsearchdoctor.util.KeyBoardUtils;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;

public class AddFriendFragment extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener,View.OnTouchListener,TextWatcher,XListView.IXListViewListener{
	String client_key;
	String device_id;
	private AddFriendsAdapter adapter;
	String doc_id;
	private EditText et_message;
	private TextView tv_sex, tv_address, tv_sub;
	Intent intent;
	InputMethodManager manager;
	String lngCityName,lngCitySex,lngCitySubName;
	private View view;
	private RelativeLayout rl_add_friends_from_area,rl_add_friends_from_sex;
	private XListView xlv;
	/**
	 * Backing data for the adapter; it is final and only changed in place (clear, addAll), so the
	 * adapter built in initView keeps seeing the same list object.
	 */
	private final ArrayList<HashMap<String, Object>> lists = new ArrayList<HashMap<String, Object>>();
	private CityDBManager dbManager = null;
	String tag="0";
	int total_page;
	/**
	 * Zero-based page index sent with each request; refresh, search and cancel reset it to 0, and
	 * each load-more raises it by one.
	 */
	int page=0;
	int count_per_page=10;
	String message="";
	private Button btn_cancel;
	private Button btn_search;
	/**
	 * region_id is the region actually sent; region_id1 keeps the id looked up from the located
	 * city in initView so cancel can restore it after a keyword search has cleared region_id.
	 */
	String region_id="";
	String sex="";
	String region_id1="";
	private RelativeLayout rl;
	String token;
	/**
	 * Receives the reply map posted by NetManagement.getJson; only message what 2002 is handled,
	 * and both the refresh and load-more spinners are stopped before the state is checked.
	 */
	Handler addFriendsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 2002:
				xlv.stopLoadMore();
				xlv.stopRefresh();
				HashMap<String, Object> map_add_friends = (HashMap<String, Object>) msg.obj;
				String state_add_friends = DataUtils.getString(map_add_friends, "state");
			
				// Any other state leaves the list and the load-more setting unchanged.
				if (state_add_friends.equals("10001")) {
					total_page = Integer.parseInt(DataUtils.getString(map_add_friends, "total_page"));
					// Pull-up loading stays on only while pages remain after the current one: with
					// total_page 3, pages 0 and 1 enable it and page 2 disables it.
					if(total_page-1>page){
						xlv.setPullLoadEnable(true);
					}else{
						xlv.setPullLoadEnable(false);
					}
			
					try {
						ArrayList<HashMap<String, Object>> lists2 = (ArrayList<HashMap<String, Object>>) map_add_friends.get("friend_list");
					
						// A fresh query (tag "0") empties the list before the new page is added;
						// load-more (tag "1") keeps the earlier rows.
						if(tag.equals("0")){
							lists.clear();
							adapter.notifyDataSetChanged();
						}
					
						// The toast appears for any empty page, including an empty load-more page.
						if(lists2.size()==0){
							FDToastUtil.show(getActivity(), "暂无数据");
						}
				
						lists.addAll(lists2);
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
		
				}
				break;
			}
		}
	};
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.add_friend, container, false);
		initView();
		return view;
	}





	/**
	 * Re-reads the filter labels saved by AddFriendsConditionActivity each time the fragment comes
	 * back to the foreground; empty or missing values keep whatever the labels already show.
	 */
	public void onResume() {
		super.onResume();
		lngCityName = FDSharedPreferencesUtil.get(getActivity(), "msd", "lngCityName");
		lngCitySex = FDSharedPreferencesUtil.get(getActivity(), "msd", "lngCitySex");
		lngCitySubName = FDSharedPreferencesUtil.get(getActivity(), "msd", "lngCitySubName");
		tv_address = (TextView)view.findViewById(R.id.tv_address);
		
		tv_sub = (TextView)view.findViewById(R.id.tv_sub);
		tv_sex = (TextView)view.findViewById(R.id.tv_sex);
		
		if(lngCityName != null && !"".equals(lngCityName)){
			tv_address.setText(lngCityName);
		}
		
		if(lngCitySex != null && !"".equals(lngCitySex)){
			tv_sex.setText(lngCitySex);
		}
	}

	/**
	 * Wires the views, resolves the default region from the located city name, and then sends the
	 * first request with page 0 and tag "0".
	 */
	private void initView(){
		
		btn_cancel = (Button)view.findViewById(R.id.btn_cancel);
		btn_search = (Button)view.findViewById(R.id.btn_search);
		et_message = (EditText)view.findViewById(R.id.et_message);
		rl = (RelativeLayout)view.findViewById(R.id.rl);
		btn_cancel.setOnClickListener(this);
		btn_search.setOnClickListener(this);
		et_message.addTextChangedListener(this);
		
		dbManager = new CityDBManager(getActivity());
		String namestr=FDSharedPreferencesUtil.get(getActivity(), "msd", "loc_cityName");
		String name=namestr;
		// strip the "市" (city) suffix before looking up the city id
		if(namestr.contains("市")){
			// split keeps only the text before the first 市, so a name with 市 in its middle is also
			// cut there.
			String[] La_LongArry = namestr.split("市");
			name=La_LongArry[0];
		}
		region_id1=dbManager.getCityId(name);
		region_id=region_id1;
		

		rl_add_friends_from_area = (RelativeLayout) view.findViewById(R.id.rl_add_friends_from_area);

		rl_add_friends_from_sex  = (RelativeLayout) view.findViewById(R.id.rl_add_friends_from_sex);
		
	
		rl_add_friends_from_area.setOnClickListener(this);
		rl_add_friends_from_sex.setOnClickListener(this);

		xlv = (XListView) view.findViewById(R.id.xlv);
		xlv.setPullLoadEnable(true);
		xlv.setPullRefreshEnable(true);
		xlv.setXListViewListener(this);
		adapter = new AddFriendsAdapter(getActivity(), lists);
		xlv.setAdapter(adapter);
		xlv.setOnItemClickListener(this);
		
		getAddFriendsData();
	}
	
	/**
	 * Credentials are re-read from preferences on every call; keys and values are matched by
	 * position, so both arrays must keep the same order and length.
	 */
	private void getAddFriendsData(){
		String keys[] = { "client_key","device_id", "token", "user_id", "message", "region_id", "sex","page","count_per_page" };
		getData();
		// page and count_per_page are sent as decimal strings; for example, page 2 becomes "2".
		String netcall_addFriends[] = { client_key, device_id,token,doc_id,message,region_id,sex,page+"",count_per_page+""};
		NetManagement.getNetManagement().getJson(getActivity(),addFriendsHandler,keys,netcall_addFriends,Interfaces.SEEKFRIEND,null);
	}

	public void getData() {
		client_key="YOUR_CLIENT_KEY";
		device_id=FDSharedPreferencesUtil.get(getActivity(), "msd", "device_id");
		token=FDSharedPreferencesUtil.get(getActivity(), "msd", "token");	
		doc_id=FDSharedPreferencesUtil.get(getActivity(), "msd", "doc_id");
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Cancel returns to the region-based list: it clears the keyword and sex filters, restores
		// region_id1 and reloads through onRefresh, which also resets tag to "0".
		case R.id.btn_cancel:
			page=0;
			lists.clear();
			adapter.notifyDataSetChanged();
			region_id=region_id1;
			btn_cancel.setVisibility(View.GONE);
			KeyBoardUtils.closeKeybord(et_message, getActivity());
			et_message.setText("");
			message="";
			sex="";
			onRefresh();
			break;
		// Keyword search drops the region filter by setting region_id to "" and starts again from
		// page 0; an empty keyword only shows a prompt and sends nothing.
		case R.id.btn_search:
			region_id="";
			message=et_message.getText().toString().trim();
			
			if("".equals(message)){
				FDToastUtil.show(getActivity(), "请输入账号或昵称");
			}else{
				sex="";
				// The list is made visible again because onTextChanged hid it while text was
				// present.
				xlv.setVisibility(View.VISIBLE);
				tag="0";
				page=0;
				getAddFriendsData();
			}
			KeyBoardUtils.closeKeybord(et_message, getActivity());
			break;
		case R.id.rl_add_friends_from_area:
			Intent intentToCity = new Intent(getActivity(), AddFriendsConditionActivity.class);
			startActivity(intentToCity);
			break;
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// the list has a header row, so shift the position
		position = position-1;
		Intent tocityIntent;
		// Any failed lookup, including the header row mapping to -1, is caught, so the tap then
		// does nothing.
		try {
			tocityIntent = new Intent(getActivity(), Add_Friend_Info_Activity.class);
			tocityIntent.putExtra("has_add", DataUtils.getString(lists.get(position), "is_friend"));
			tocityIntent.putExtra("friend_id", DataUtils.getString(lists.get(position), "user_id"));
			startActivity(tocityIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Branches on the result code; for 99 it only echoes the returned city in a toast.
		switch (resultCode) {
		case 99:
			try {
				String city = data.getStringExtra("lngCityName");
				System.out.println(city);
				if(city.contains("市")){
					
				}else{
					// For example, a returned name without 市 gets 市 appended before it is shown.
					city =city + "市";
				}
				Toast.makeText(getActivity(), "您选择了" + city, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The input manager is cached for onTouch, which uses it to hide the soft keyboard.
		manager = (InputMethodManager) getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
	
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// On a press, the keyboard is hidden only if some view holds focus and has an attached
		// window; the event is then passed on to the activity's own onTouchEvent.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null) {
				manager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		
		return super.getActivity().onTouchEvent(event);
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh and cancel both end up here: page 0 and tag "0" make the handler replace
		// the list.
		xlv.setRefreshTime(DateUtil.getRefreshTime());
		page =0;
		tag="0";
		getAddFriendsData();
	}


	@Override
	public void onLoadMore() {
		// The next page index is sent, and tag "1" makes the handler append the rows.
		page += 1;
		tag="1";
		getAddFriendsData();
	}



	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
		
	}



	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Any non-blank text switches to search mode: cancel shows, and the region header and list
		// hide until a search runs. Clearing the text restores them and forgets the keyword, while
		// region_id keeps its last value.
		if(!"".equals(s.toString().trim())){
			btn_cancel.setVisibility(View.VISIBLE);
			rl.setVisibility(View.GONE);
			xlv.setVisibility(View.GONE);
		
		}else{
			btn_cancel.setVisibility(View.GONE);
			rl.setVisibility(View.VISIBLE);
			xlv.setVisibility(View.VISIBLE);
			message="";
			
		}
		
	}



	@Override
	public void afterTextChanged(Editable s) {
		
	}
}
