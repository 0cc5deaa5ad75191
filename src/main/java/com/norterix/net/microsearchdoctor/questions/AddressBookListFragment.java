/*
 * Contact list page. On creation and each time it becomes visible, it posts the stored credentials
 * through NetManagement. handlerList copies six fields from each returned contact into list, which
 * backs ContactAdapter and the sidebar. Tapping a row opens UserSubmitQuestionActivity with that
 * row's map. A state of -10002 sends the user to login. getInstance shares one instance through a
 * static field.
 */
package com.norterix.net.microsearchdoctor.questions;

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
import android.widget.ListView;

import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.util.Sidebar;
import com.norterix.net.microsearchdoctor.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 联系人列表页
 * 
 */
public class AddressBookListFragment extends Fragment implements android.view.View.OnClickListener {

	public static final String TAG = "ContactlistFragment";

	private static AddressBookListFragment addressBookListFragment = null;
	/**
	 * 取得单例
	 * 
	 * @return
	 */
	public static AddressBookListFragment getInstance() {
		// Created lazily on the first call. Later calls return the same instance.
		if (addressBookListFragment == null) {
			addressBookListFragment = new AddressBookListFragment();
			return addressBookListFragment;
		} else {
			return addressBookListFragment;
		}
	}

	private ListView listView;
	private Sidebar sidebar;

	private String toBeProcessUserId;
	private boolean hidden;
	private ArrayList<HashMap<String, Object>> contactList;


	// 创建视图
	private View view;
	// 网络请求
	private NetManagement mNetManagement;
	Handler handler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			view = inflater.inflate(R.layout.fragment_contact_list, container,
					false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The adapter wraps the list field, and the handler changes it in place.
		adapter = new ContactAdapter(getActivity(),
				R.layout.row_contact, list);
		mNetManagement = NetManagement.getNetManagement();
		return view;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// If the saved state has isConflict set to true, view lookup, the first request and all
		// listeners are skipped.
		if (savedInstanceState != null
				&& savedInstanceState.getBoolean("isConflict", false))
			return;
		listView = (ListView) getView().findViewById(R.id.list);
		sidebar = (Sidebar) getView().findViewById(R.id.sidebar);
		sidebar.setListView(listView);

		contactList = new ArrayList<HashMap<String, Object>>();

		// onResume follows and calls refresh while the page is not hidden, so the first display
		// sends two requests.
		getContactList();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), UserSubmitQuestionActivity.class);
				// position indexes list, and the row's HashMap is passed as a Serializable extra.
				intent.putExtra("userInfo", list.get(position));
				startActivity(intent);
			}

		});
		// 设置OnTouchListener
		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int e = getActivity().getWindow().getAttributes().softInputMode;
				return false;
			}
		});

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
		// The hidden flag is stored so that onResume skips refresh while the fragment is hidden.
		this.hidden = hidden;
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

	// 刷新ui
	public void refresh() {
		try {
			getContactList();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}

	private ContactAdapter adapter;

	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	HashMap<String, Object> hashMap;

	private void getContactList() {
		String[] keys = new String[] { "client_key", "device_id", "token", "user_id" };
		// Parallel to keys by index. DOC_ID is sent under user_id, and the static MyApplication
		// fields are read at call time.
		String[] values = new String[] { "YOUR_CLIENT_KEY", MyApplication.DEVICE_ID, MyApplication.TOKEN, MyApplication.DOC_ID};
		mNetManagement.getJson(getActivity(), handlerList, keys, values, Interfaces.GETPATIENT_CONTACTSLISTA, null);
	}

	@SuppressLint("HandlerLeak")
	private final Handler handlerList = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			HashMap<String, Object> res = (HashMap<String, Object>) msg.obj;
			switch (msg.what) {
			case 2002:
				// Concatenating with "" turns a missing state into "null", so this check does not
				// throw.
				if ("10001".equals(StringUtil.getValues("" + res.get("state")))) {
					try {
						// Clearing first means an empty or null reply leaves no rows, and finally
						// then redraws the emptied list.
						list.clear();
						contactList = (ArrayList<HashMap<String, Object>>) res.get("list");
						if (contactList != null && contactList.size() != 0) {
							for (int i = 0; i < contactList.size(); i++) {

								hashMap = new HashMap<String, Object>();
								// A missing field throws inside the loop. The catch logs it, the
								// rows added so far stay, and finally still notifies the adapter.
								hashMap.put("user_head_image", contactList.get(i).get("user_head_image").toString());
								hashMap.put("user_address", contactList.get(i).get("user_address").toString());
								hashMap.put("user_id", contactList.get(i).get("user_id").toString());
								// Phone is always an empty string, because the reply's value is
								// not used.
								hashMap.put("phone", "");
								hashMap.put("letter", contactList.get(i).get("letter").toString());
								hashMap.put("user_name", contactList.get(i).get("user_name").toString());
								list.add(hashMap);
							}
							// The adapter is set again on each non-empty successful reply.
							listView.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						adapter.notifyDataSetChanged();
					}
				} else if ("-10001".equals(StringUtil.getValues(res.get("state").toString()))) {

				} else if ("-10002".equals(StringUtil.getValues(res.get("state").toString())) && isAdded()) {
					// -10002 shows the re-login message and opens the login screen, unless the page
					// was closed before the reply came.
					FDToastUtil.show(getActivity(), R.string.relogin);
					startActivity(new Intent(getActivity(), LoginActivity.class));

				}
				break;
			}
		}
	};

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Same endpoint and credentials plus msg. The reply goes through handlerList, so it replaces
	 * the shown list too.
	 */
	public void loadData(String info, String msg) {
		String[] keys = new String[] { "client_key", "device_id", "token", "user_id", "msg" };
		String[] values = new String[] { "YOUR_CLIENT_KEY", MyApplication.DEVICE_ID, MyApplication.TOKEN, MyApplication.DOC_ID, msg };
		try {
			mNetManagement.getJson(getActivity(), handlerList, keys, values, Interfaces.GETPATIENT_CONTACTSLISTA, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
