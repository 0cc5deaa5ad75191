/*
 * Shows the doctor-circle contact list. It fetches the friend list from the server, flattens the
 * server's letter groups into rows for a ContactAdapter, and filters those rows as the user types
 * in a search box. Every server reply arrives on handlerList, which rebuilds the shared list field
 * that the adapter was built on in onCreateView. onResume registers a broadcast receiver and
 * onStop unregisters it; the receiver refreshes the new-friend badge and reloads the list after a
 * deletion broadcast. Tapping a row opens WorkChatActivity, and a long press offers deletion
 * through a server call.
 */
package com.norterix.net.microsearchdoctor.doctorcircle;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.kwapp.net.fastdevelop.utils.FDOtherUtil;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.base.BaseFragment;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.db.CircleBDUtil;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.questions.ContactAdapter;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.util.Sidebar;
import com.norterix.net.microsearchdoctor.util.StringUtil;
import com.norterix.net.microsearchdoctor.work.WorkChatActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class CircleAddressBookListFragment extends BaseFragment implements View.OnClickListener, TextWatcher{

	public static final String TAG="ContactlistFragment";
	Handler handler=new Handler();
	private NewChatReceiver receiver;
	private ListView listView;
	/**
	 * aList holds every last-message row that setData reads from CircleBDUtil; xList keeps only
	 * the rows whose delmsg is "0".
	 */
	ArrayList<HashMap<String, Object>> aList;
    ArrayList<HashMap<String, Object>> xList=new  ArrayList<HashMap<String, Object>>();
	CircleBDUtil circleBDUtil;
	String doc_id;
	public ContactAdapter adapter;
	private EditText et_message;
	String msg;
	private ImageView iv_search;
	private RelativeLayout rl_new_friend;
	private ImageView iv_new_friend;
	String to_doc_id;
	private  HashMap<String, Object> hashMap;
	private  ArrayList<HashMap<String, Object>> contactList;
	/**
	 * The adapter is given this same list object in onCreateView, so the reply handler clears and
	 * refills it in place rather than assigning a new list.
	 */
	ArrayList<HashMap<String, Object>> list=new  ArrayList<HashMap<String, Object>>();
	private View view; 
	DoctorCircleMainActivity wActivity;
	private Sidebar sidebar;
	/**
	 * Mirrors the latest onHiddenChanged value so that onResume only reloads while the fragment is
	 * visible.
	 */
	private boolean hidden;
	private NetManagement mNetManagement;
	/**
	 * Handles replies to the friend-list requests, which arrive with what 2002 and a map carrying
	 * "state". "10001" rebuilds the rows, "-10001" is ignored, "-10002" shows a toast and opens
	 * LoginActivity, and "-10003" empties the list. Any other state leaves the rows as they were.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("HandlerLeak")
	private final Handler handlerList = new Handler(){

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {

			HashMap<String, Object> res=(HashMap<String, Object>) msg.obj;
			switch (msg.what) {
			case 2002:
				// Prefixing "" turns an absent state into the text "null", so this first
				// comparison simply fails instead of throwing.
				if ("10001".equals(StringUtil.getValues("" + res.get("state")))) {
					try {
						contactList = (ArrayList<HashMap<String, Object>>) res.get("list");
						// Rows are collected here first and added in one step, so the list is
						// never shown half-built. Every contact must carry all five fields read
						// below; a missing one throws on toString, the catch swallows it, and the
						// list keeps its previous rows.
						ArrayList<HashMap<String, Object>> newList = new ArrayList<HashMap<String,Object>>();
						// A null or empty list from the server clears the rows, so stale contacts
						// are not left on screen.
						if (contactList == null || contactList.size() == 0) {
							list.clear();
							adapter.notifyDataSetChanged();

						} else {
							// flatten the letter groups into one list of contacts
							for (int j = 0; j < contactList.size(); j++) {
								hashMap = new HashMap<String, Object>();
								ArrayList<HashMap<String, Object>> xx = (ArrayList<HashMap<String, Object>>) contactList
										.get(j).get("list");

								for (int i = 0; i < xx.size(); i++) {
									hashMap = new HashMap<String, Object>();
									// Server keys are renamed to the keys that ContactAdapter and
									// the click handler read, for example doctor_id becomes
									// user_id and account becomes phone.
									hashMap.put("user_head_image", xx.get(i).get("head_portrait_thumb").toString());
									hashMap.put("user_address",xx.get(i).get("region_name").toString());
									hashMap.put("user_id", xx.get(i).get("doctor_id").toString());
									hashMap.put("phone", xx.get(i).get("account").toString());
									hashMap.put("user_name", xx.get(i).get("doctor_name").toString());
									// Every doctor takes its group's letter. For example, a group
									// {letter:"B", list:[d1,d2]} yields two rows, each with letter
									// "B".
									hashMap.put("letter",contactList.get(j).get("letter").toString());
									newList.add(hashMap);

								}

							}

							list.clear();
							list.addAll(newList);

							adapter.notifyDataSetChanged();
						}
					} catch (Exception e) {

						e.printStackTrace();
					}

				} else if (!"-10001".equals(StringUtil.getValues(res.get("state").toString()))) {

					if ("-10002".equals(StringUtil.getValues(res.get("state").toString()))) {
						FDToastUtil.show(getActivity(), R.string.relogin);
						startActivity(new Intent(getActivity(), LoginActivity.class));
					} else if ("-10003".equals(StringUtil.getValues(res.get("state").toString()))) {

						list.clear();
						adapter.notifyDataSetChanged();
						

					} 
				}


				break;

			default:
				break;
			}

		}
		
	};

	/**
	 * Reloads xList from the local database for the doctor id stored under "msd" in shared
	 * preferences, then notifies the adapter whether or not any rows were found.
	 */
	private void setData() {
		xList.clear();
		doc_id = FDSharedPreferencesUtil.get(getActivity(),"msd", "doc_id");
		aList=circleBDUtil.getLastMessList(doc_id);
		if (aList !=null && aList.size() !=0){
			for(int j=0;j<aList.size();j++){
				
				if (DataUtils.getString(aList.get(j),"delmsg").equals("0")) {			
					HashMap<String,Object> xp=new HashMap<String, Object>();
					xp=aList.get(j);
					xList.add(xp);
				}
			}
			adapter.notifyDataSetChanged();
		}else {
			adapter.notifyDataSetChanged();
		}

	}
	
	 /**
	  * Stays set until onDestroy runs on this same instance.
	  */
	 private static CircleAddressBookListFragment addressBookListFragment=null;
	 
	  /**
	   * The first call creates the fragment and every later call returns that same static
	   * instance until it is destroyed.
	   */
	  public static CircleAddressBookListFragment getInstance(){
		  if(addressBookListFragment==null){
			  addressBookListFragment=new CircleAddressBookListFragment();
			  return addressBookListFragment;
		  }else{
			  return  addressBookListFragment;
		  }
	  }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			view = inflater.inflate(R.layout.fragment_circle_contact_list, container, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		System.out.println(adapter+"wwwww"+R.layout.fragment_circle_contact_list+list.toString());
		
		// The adapter must exist before the first reply reaches handlerList. That holds because
		// getContactList first runs in onActivityCreated, after this method.
		adapter = new ContactAdapter(getActivity(), R.layout.row_contact,list);
		listView = (ListView) view.findViewById(R.id.list);
		listView.setAdapter(adapter);
		// Set here so that setData, called from onResume, already has a database helper.
		circleBDUtil=CircleBDUtil.getInstance(getActivity());
		// The host activity must be a DoctorCircleMainActivity, or this cast throws. Its setData
		// is called after a deletion and when new-friend requests are opened.
		wActivity=(DoctorCircleMainActivity) getActivity();		
		rl_new_friend=(RelativeLayout) view.findViewById(R.id.rl_new_friend);
		et_message=(EditText) view.findViewById(R.id.et_message);
		iv_search=(ImageView) view.findViewById(R.id.iv_search);
		iv_search.setOnClickListener(this);
		et_message.addTextChangedListener(this);
		rl_new_friend.setOnClickListener(this);
		iv_new_friend=(ImageView) view.findViewById(R.id.iv_new_friend);
		mNetManagement = NetManagement.getNetManagement();
	
		// Needs iv_new_friend, which is looked up just above.
		setRed();

		return view;
	}



	/**
	 * A stored count_verify of "1" shows the red new-friend icon. Any other value, including none,
	 * shows the plain icon.
	 */
	private void setRed() {
		String add_friend_verify = FDSharedPreferencesUtil.get(getActivity(),"msd", "count_verify");
		if("1".equals(add_friend_verify)){
			iv_new_friend.setImageResource(R.drawable.vsun_new_friend_red);
		}else{
			iv_new_friend.setImageResource(R.drawable.vsun_new_friend);
		}
	}

	
	



	@Override
	public void onStop() {
		super.onStop();
		// Pairs with the registration in onResume. Setting the field to null keeps onResume from
		// unregistering the same receiver a second time.
		getActivity().unregisterReceiver(receiver);
		receiver = null;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the static reference only if it still points to this instance, so a newer
		// instance stays reachable.
		if (addressBookListFragment == this) {
			addressBookListFragment = null;
		}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When the saved state marks a conflict, all setup is skipped, so no fetch runs and no
		// list listeners are set.
		if (savedInstanceState != null && savedInstanceState.getBoolean("isConflict", false))
			return;
		
		sidebar = (Sidebar) getView().findViewById(R.id.sidebar);
		contactList = new ArrayList<HashMap<String, Object>>();
		getContactList();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
			
			
					 // The row's own map is extended in place with the keys the chat screen reads,
					 // for example user_id is copied to to_id and user_name to doc_name. The map
					 // is then passed as the "data" extra.
					 HashMap<String,Object> hashMap=list.get(position);
					
						hashMap.put("group_id", "0");
				    	hashMap.put("chat_type", "1");
				    	hashMap.put("head_portrait_thumb", DataUtils.getString(list.get(position), "user_head_image"));
				    	hashMap.put("region_name", DataUtils.getString(list.get(position), "user_address"));
				    	hashMap.put("head_portrait", DataUtils.getString(list.get(position), "user_head_image"));
				    	hashMap.put("to_id", DataUtils.getString(list.get(position), "user_id"));
				    	hashMap.put("doc_name", DataUtils.getString(list.get(position), "user_name"));
				    	hashMap.put("letter", DataUtils.getString(list.get(position), "letter"));
				    	hashMap.put("account", DataUtils.getString(list.get(position), "phone"));
				    	hashMap.put("doc_pic", DataUtils.getString(list.get(position), "user_head_image"));
				    	Intent mIntent=new Intent();

				    	mIntent.putExtra("data", hashMap);
				    	mIntent.setClass(getActivity(), WorkChatActivity.class);
				    	startActivity(mIntent);
				    	
				    	
				    
			}

		});

		// Returning false leaves the touch unconsumed, so the list still scrolls and handles
		// clicks.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int inputType = getActivity().getWindow().getAttributes().softInputMode;
				return false;
			}
		});

		
		// Enables the long-press menu built in onCreateContextMenu.
		registerForContextMenu(listView);

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Keeps the pressed row's trimmed user_id in to_doc_id for onContextItemSelected. It is
		// read through the adapter, so it matches the row that was shown.
		to_doc_id=((HashMap<String,Object>)adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position)).get("user_id").toString().trim();
		getActivity().getMenuInflater().inflate(R.menu.delete_contact, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.delete_contact) {
			try {
				String[] keys = new String[] { "client_key", "device_id", "token", "doc_id","to_doc_id" };
				String[] values = new String[] { "ji9o3d6q", FDOtherUtil.getUUID(getActivity()), FDSharedPreferencesUtil.get(getActivity(),"msd", "token"), MyApplication.DOC_ID,to_doc_id };
				NetManagement.getNetManagement(getActivity()).getJson(getActivity(), new Handler(){
					@Override
					public void handleMessage(Message msg) {
						@SuppressWarnings("unchecked")
						HashMap<String, Object>res=(HashMap<String, Object>) msg.obj;
						switch (msg.what) {
						case 2002:
							if ("10001".equals(StringUtil.getValues(""+ res.get("state")))) {
								
								try {
									// On success, marks this contact's local chat records with
									// "1", reloads the friend list and lets the activity refresh
									// its own data.
									circleBDUtil.updateDelFriendChatRecord("1",to_doc_id,MyApplication.DOC_ID);
									getContactList();
									wActivity.setData();
								} catch (Exception e) {
									e.printStackTrace();
								}
								
							} else if (!"-10001".equals(StringUtil.getValues(res.get("state").toString()))) {

								if ("-10002".equals(StringUtil.getValues(res.get("state").toString()))) {
									FDToastUtil.show(getActivity(), R.string.relogin);
									startActivity(new Intent(getActivity(), LoginActivity.class));
								} 
							}

							break;

						default:
							break;
						}
					}
					
				}, keys, values, Interfaces.deleteFriend,null); 

				// Runs as soon as the request is sent, without waiting for the reply. A successful
				// reply then triggers one more reload.
				refresh();

				
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returning true marks the menu item as handled.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		this.hidden = hidden;
		if (!hidden) {
			refresh();
		}
	}



	@Override
	public void onResume() {
		super.onResume();
		// Drops any receiver still registered before a new one is made, so only one receiver
		// listens at a time.
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
		}
		receiver=new NewChatReceiver();
		IntentFilter filter=new IntentFilter();
		// All four actions refresh the badge in onReceive, but only the deletion action reloads
		// the list.
		filter.addAction("com.norterix.net.microsearchdoctor.action.col_circle_chat");
		filter.addAction("com.norterix.net.microsearchdoctor.action.col_circle_group");
		filter.addAction("com.norterix.net.microsearchdoctor.action.new_friend_verify");
		filter.addAction("com.norterix.net.microsearchdoctor.action.col_circle_deleted");
		getActivity().registerReceiver(receiver, filter);
		setRed();
		setData();
		if (!hidden) {
			refresh();
		}
	}
	/**
	 * Any exception thrown while starting the request is printed and not passed on.
	 */
	public void refresh() {
		
		try {
			getContactList();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Keys and values are paired by index. The reply is delivered to handlerList.
	 */
	private void getContactList() {
		String[] keys = new String[] { "client_key", "device_id", "token", "doc_id" };
		String[] values = new String[] { "ji9o3d6q", MyApplication.DEVICE_ID, MyApplication.TOKEN,
				MyApplication.DOC_ID };

		mNetManagement.getJson(getActivity(), handlerList, keys, values, Interfaces.friendList,null);

	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
	}
	/**
	 * Sends msg as a search term to a different endpoint, but its reply also goes to handlerList
	 * and is processed in the same way.
	 */
	public void loadData(String url,String msg) {
		String[] keys = new String[] { "client_key", "device_id", "token", "user_id","msg" };
		String[] values = new String[] { "ji9o3d6q", MyApplication.DEVICE_ID,
				MyApplication.TOKEN, MyApplication.DOC_ID,msg };
		try{
		mNetManagement.getJson(getActivity(), handlerList, keys,values, Interfaces.GETPATIENT_CONTACTSLISTA,null);

		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			case R.id.iv_search:
				// Clearing the text fires afterTextChanged with empty text, which resets the
				// adapter filter.
				et_message.setText("");
				msg="";
				break;
			case R.id.rl_new_friend:
				// Resets the stored count to "0" before the request screen opens, so setRed shows
				// the plain icon afterwards.
				FDSharedPreferencesUtil.save(getActivity(), "msd", "count_verify", "0");
				wActivity.setData();
				Intent intent=new Intent();
				intent.setClass(getActivity(), RequestMsgActivity.class);
				startActivity(intent);
				break;
			default:
				break;
		}
		
	}

	/**
	 * Holds the trimmed length of the search text as it was just before each edit.
	 */
	int msgLength=0;
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		msg=et_message.getText().toString().trim();
		
		msgLength=msg.length();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		msg=et_message.getText().toString().trim();
		// The search icon is shown only while the trimmed text is non-empty. For example, "  "
		// hides it.
		if(!"".equals(s.toString().trim())){

			iv_search.setVisibility(View.VISIBLE);
		}else {

			iv_search.setVisibility(View.GONE);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Filters on every edit using the untrimmed text.
		adapter.getFilter().filter(s);
		
	}

	//接收消息的广播
	private class NewChatReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// The badge is refreshed for every action this receiver is registered for.
			setRed();
			if(intent.getAction().equals("com.norterix.net.microsearchdoctor.action.col_circle_deleted")){
				getContactList();
			}
		}

	}
}
