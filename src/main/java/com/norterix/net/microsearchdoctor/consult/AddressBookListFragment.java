/*
 * Shows the doctor's consulting users as a scrollable list with an index sidebar, and opens a chat
 * with whichever user is tapped. getContactList sends the device id, token and doctor id through
 * NetManagement and names handlerList as the receiver of the reply. handlerList then rebuilds the
 * shared list that both the ContactAdapter and the item-click listener read. The list is requested
 * when the activity is created, and again on each resume or unhide while the fragment is visible.
 * onCreateView must run first, since it builds the adapter and network helper that the later steps
 * use.
 */
package com.norterix.net.microsearchdoctor.consult;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.chat.ChatingWithUserActivity;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.questions.ContactAdapter;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.util.Sidebar;
import com.norterix.net.microsearchdoctor.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class AddressBookListFragment extends Fragment implements View.OnClickListener {
	public static final String TAG = "ContactlistFragment";
	Handler handler = new Handler();
	/**
	 * Rows backing the adapter and read by position in the click listener; handlerList clears and
	 * refills it on each successful reply, so positions match what the list view shows.
	 */
	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private ListView listView;
	/**
	 * Raw rows from the latest reply, replaced on each reply; only the fields copied into list are
	 * shown.
	 */
	private ArrayList<HashMap<String, Object>> contactList;
	private HashMap<String, Object> hashMap;

	ContactAdapter adapter;
	Sidebar sidebar;
	
	private NetManagement mNetManagement;

	private View view;
	private String toBeProcessUserId;
	private ImageView iv_new_friend;
	/**
	 * Holds the last onHiddenChanged value; it starts false, so onResume refreshes until the
	 * fragment is hidden.
	 */
	private boolean hidden;
	
	// 单例
		private static AddressBookListFragment addressBookListFragment = null;
		
		/**
		 * Creates one shared instance on the first call and returns it afterwards, so every caller
		 * gets the same fragment and its list.
		 */
		public static AddressBookListFragment getInstance() {
			if (addressBookListFragment == null) {
				addressBookListFragment = new AddressBookListFragment();
				return addressBookListFragment;
			} else {
				return addressBookListFragment;
			}
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// 初始化布局
			try {
				// A failed inflation is only logged, so view keeps its old value (null on first
				// creation) and that is what gets returned.
				view = inflater.inflate(R.layout.fragment_consult_contact_list, container, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The adapter wraps list itself, so later edits to list appear after
			// notifyDataSetChanged.
			adapter = new ContactAdapter(getActivity(), R.layout.row_contact, list);
			// 初始化网络
			mNetManagement = NetManagement.getNetManagement();
			return view;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
		    super.onActivityCreated(savedInstanceState);
			// When restored with isConflict set, setup stops here: no views are bound, no request
			// is sent and no listeners are attached.
			if (savedInstanceState != null
                    && savedInstanceState.getBoolean("isConflict", false))
				return;
			listView = (ListView) getView().findViewById(R.id.list);
			sidebar = (Sidebar) getView().findViewById(R.id.sidebar);
			sidebar.setListView(listView);
			contactList = new ArrayList<HashMap<String, Object>>();

			getContactList();

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id){

				    // position indexes list; for example, tapping the third row reads list.get(2)
				    // and passes its user id, name, phone and head image to the chat screen as
				    // member_id, member_name, account and user_head.
				    HashMap<String, Object> hasmap = list.get(position);
					//获取用户名字
					String consult_name = hasmap.get("user_name").toString();
					//获取用户id
					String consult_id = hasmap.get("user_id").toString();
					//获取用户手机号作为账号
					String consult_account = hasmap.get("phone").toString();
					//获取用户头像
					String consult_head = hasmap.get("user_head_image").toString();
					Intent intent = new Intent();
			        intent.setClass(getActivity(), ChatingWithUserActivity.class);
			        intent.putExtra("member_id", consult_id);
			        intent.putExtra("member_name", consult_name);
			        intent.putExtra("account", consult_account);
			        intent.putExtra("user_head", consult_head);
					startActivity(intent);
				}

			});
			
			listView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					int showkey = getActivity().getWindow().getAttributes().softInputMode;
					// Returning false leaves the touch to the list view, so scrolling and item
					// clicks keep working.
					return false;
				}
			});
			// 注册上下文菜单
			registerForContextMenu(listView);
		}

		@Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) {
			super.onCreateContextMenu(menu, v, menuInfo);
		}
		
		@Override
        public boolean onContextItemSelected(MenuItem item) {
			return super.onContextItemSelected(item);
		}

		@Override
		public void onHiddenChanged(boolean hidden) {
			super.onHiddenChanged(hidden);
			this.hidden = hidden;
			// Only becoming visible triggers a request; hiding just records the flag.
			if (!hidden) {
				refresh();
			}
		}

		@Override
        public void onResume() {
		    super.onResume();
			if (!hidden) {
				refresh();
			}
		}
		
		// 重新加载联系人列表
		public void refresh() {
			// Any exception while sending the request is only logged, and the rows already shown
			// stay.
			try {
				getContactList();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void getContactList() {
			
			String key[] = {"client_key", "device_id","token","doc_id"};
			// Keys and values pair by index, so both arrays must keep the same order and length.
			String value[] = {"CLIENT_KEY_PLACEHOLDER", MyApplication.DEVICE_ID, MyApplication.TOKEN, MyApplication.DOC_ID};
			// The reply is not returned here; it arrives later in handlerList.
			mNetManagement.getJson(getActivity(), handlerList, key, value,Interfaces.CONSULT_USER_LIST, null);
		}

		@Override
        public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
		}

		// ==========================接口回调===========================
		@Override
		public void onClick(View v) {

		}
		
		@SuppressLint("HandlerLeak")
		private final Handler handlerList = new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				HashMap<String, Object> res = null;

				res = (HashMap<String, Object>) msg.obj;
				switch (msg.what) {
				case 2002:
					String resulte = StringUtil.getValues(res.get("state") + "");
					if ("10001".equals(resulte)) {
						try {
							// list is cleared before the reply's rows are checked, so an empty or
							// missing list in the reply leaves the view empty after the finally
							// notify.
							list.clear();
							contactList = (ArrayList<HashMap<String, Object>>) res
									.get("list");
							// 刷新数据
							if (contactList != null
									&& contactList.size() != 0) {
								for(int i=0;i<contactList.size();i++){
									hashMap = new HashMap<String, Object>();
									// Each field is read with toString, so a row missing any of
									// these six keys throws and ends the loop; rows added before
									// it stay, and the finally block still redraws.
									hashMap.put("user_head_image", contactList.get(i).get("user_head_image").toString());
									hashMap.put("user_address", contactList.get(i).get("user_address").toString());
									hashMap.put("user_id", contactList.get(i).get("user_id").toString());
									hashMap.put("phone", contactList.get(i).get("phone").toString());
									hashMap.put("letter", contactList.get(i).get("letter").toString());
									hashMap.put("user_name", contactList.get(i).get("user_name").toString());
									list.add(hashMap);
								}
							
								// The adapter is attached only here, so the list view has none
								// until the first non-empty reply.
								listView.setAdapter(adapter);
								adapter.notifyDataSetChanged();
							}

						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// Runs after success, an exception or an empty reply alike, so the
							// view matches list once any 10001 reply is handled.
							adapter.notifyDataSetChanged();
						}

					} else if ("-10001".equals(StringUtil.getValues(res.get("state").toString()))) {
						// 没有获取到数据

					} else if ("-10002".equals(StringUtil.getValues(res.get("state").toString())) && isAdded()) {
						// State -10002 shows the relogin message and opens the login screen, unless
						// the page was closed before the reply came.
						FDToastUtil.show(getActivity(), R.string.relogin);
						startActivity(new Intent(getActivity(),LoginActivity.class));
					}

					break;
				}
			}
		};

		public void loadData(String state, String message) {
			// Sends message under msg to the same address with the same handler, so its reply
			// rebuilds the list as a refresh does; the doctor id goes under user_id here, and
			// state is not sent.
			String[] key = {"client_key","device_id","token","user_id","msg"};
			String[] value = {"CLIENT_KEY_PLACEHOLDER",MyApplication.DEVICE_ID,MyApplication.TOKEN,MyApplication.DOC_ID,message};
			try {

			    mNetManagement.getJson(getActivity(), handlerList, key, value,Interfaces.CONSULT_USER_LIST, null);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
}
