/*
 * Shows the doctor's consultation conversations as a list with one row per consulting user, built
 * from the local ConsultHistoryEntity table. setData queries rows grouped by consult_id, newest
 * first, and maps each one to a HashMap in the shared data list that backs WhoConsultAdapter.
 * takeOutTopCollection and ListSort then lift out pinned rows (a non-empty title holding a pin
 * time in milliseconds) and put them back at the top. Any row with state "3" makes
 * friendMessageListRed turn the message tab icon red. A receiver registered from onStart to onStop
 * reruns setData on new consults, and long-press dialogs save read, pin or delete changes through
 * MyApplication and then rebuild the list.
 */
package com.norterix.net.microsearchdoctor.consult;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.Debug;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;
import com.calreto.tools.DataUtils;
import com.calreto.tools.DateUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.WhoConsultAdapter;
import com.norterix.net.microsearchdoctor.chat.ChatingWithUserActivity;
import com.norterix.net.microsearchdoctor.db.AnswerDBUtil;
import com.norterix.net.microsearchdoctor.db.ConsultHistoryEntity;
import com.norterix.net.microsearchdoctor.db.XutilsDB;
import com.norterix.net.microsearchdoctor.home.HomeActivity;
import com.norterix.net.microsearchdoctor.marketing.MarketingMainActivity;
import com.norterix.net.microsearchdoctor.person.PersonActivity;
import com.norterix.net.microsearchdoctor.util.MyApplication;
import com.norterix.net.microsearchdoctor.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Consultation list screen. The static instance, the data list and the counters used by
 * takeOutTopCollection are shared across calls, so setData must reset them before each rebuild.
 */
public class ConsultListFragment extends Fragment implements View.OnClickListener,AdapterView.OnItemClickListener {

	XListView mLvRefer;
	private MessageReceiver messageReceiver;
	ImageView head_iv1;
	private RelativeLayout rl_no_data;
	Button show_btn;
	SimpleAdapter simpleAdapter;
	private FDImageLoader mFdImageLoader;
	private AnswerDBUtil answerDBUtil;
	private WhoConsultAdapter adapter;
	private String doc_id;
	String doc_type;
	private DbUtils db;
	private DbModel dbModel;
	/**
	 * Scratch list for shaiXuanShuJu; it collects matches before they replace data.
	 */
	private List<HashMap<String, Object>> mFilteredArrayList;
	/**
	 * Backing list for the adapter; the adapter holds this same instance, so it is cleared and
	 * refilled in place rather than reassigned.
	 */
	ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
	/**
	 * Pinned rows taken out of data on each rebuild, sorted, then reinserted at the head of data.
	 */
	ArrayList<HashMap<String, Object>> topTeam = new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String, Object>> nonTopTeam = new ArrayList<HashMap<String, Object>>();
	/**
	 * Raw query result from the most recent setData; it is kept between calls so the next rebuild
	 * can clear it first.
	 */
	List<DbModel> list = null;
	/**
	 * Single shared instance handed out by getInstance.
	 */
	private static ConsultListFragment consultListFragment;
	/**
	 * Columns selected from ConsultHistoryEntity; setData renames several of them when it copies a
	 * row into a HashMap (for example consult_id becomes friend_id and account becomes phone).
	 */
	String[] columnExpressions = new String[] { "consult_id", "msg_type",
			"add_time", "message", "state", "title", "pic", "voice", "account", 
			"consult_head", "consult_name", "message_table"};
	 /**
	  * Cleared once a state-"3" row is seen during setData, so later rows cannot overwrite
	  * tatolState back to "1"; reset to true after each rebuild.
	  */
	 boolean MsgState=true;
	/**
	 * Summary of the list's states: "3" if any row has state "3", "1" if rows exist but none do,
	 * and "" when the list is empty.
	 */
	static String tatolState ="";
	/**
	 * Lets initDataSize capture data.size() only once per setData, before takeOutTopCollection
	 * starts removing rows.
	 */
	boolean dataSingle = true;
	/**
	 * Number of iterations takeOutTopCollection runs, which is the row count before any pinned
	 * rows were removed.
	 */
	int dataSize = 0;
	TextView tv_hint1,message_count_tv;
	
	/**
	 * Index in data of the next row to inspect during takeOutTopCollection; it advances only past
	 * unpinned rows.
	 */
	int n=0;
	/**
	 * Count of pinned rows removed in the current takeOutTopCollection pass.
	 */
	int m=0;
	/**
	 * Labels for the four long-press dialogs. Each array holds a read/unread toggle, a pin/unpin
	 * toggle and delete, in the order the dialogs' switch cases expect.
	 */
	String items[] = new String[]{ "标记为已读", "消息置顶","删除该聊天" };
	String itemsw[] = new String[]{ "标记为未读", "消息置顶","删除该聊天" };
	String itemsq[] = new String[]{ "标记为未读", "取消置顶","删除该聊天" };
	String itemsyq[] = new String[]{ "标记为已读", "取消置顶","删除该聊天" };


	HomeActivity homeActivity;
	/**
	 * Inflates the list layout and wires it up. Any exception from initView is printed and a
	 * partly set-up view is still returned.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_refer, container, false);
		try {
			this.initView(view);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}
	
	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * call.
	 */
	public static ConsultListFragment getInstance(){	
    	
    	if(consultListFragment == null){
    		consultListFragment = new ConsultListFragment();
    		return consultListFragment;
    	}
    	return consultListFragment;
    	
    }

 	@Override
	public void onPause() {
		super.onPause();
		Debug.Log("unRegist");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doc_type = FDSharedPreferencesUtil
				.get(getActivity(), "msd", "doc_type");
		doc_id = FDSharedPreferencesUtil.get(getActivity(), "msd", "doc_id");
		
		answerDBUtil = AnswerDBUtil.getInstance(getActivity());
	}

	@Override
	public void onStart() {
		super.onStart();
		tatolState = "";
		setData();
		// Each new-consult broadcast rebuilds the list while the fragment is started. The receiver
		// is unregistered in onStop.
		messageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
			filter.addAction("com.norterix.net.microsearchdoctor.action.new_consult");
		getActivity().registerReceiver(messageReceiver, filter);


	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			if (messageReceiver != null) {
				getActivity().unregisterReceiver(messageReceiver);
				messageReceiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			if (messageReceiver != null)
				getActivity().unregisterReceiver(messageReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

     /**
     * 加载数据
     */
    public void loadData() {
        try {
            ArrayList<HashMap<String, Object>> list = answerDBUtil
                    .getMessageList(null, doc_id);
            data.clear();
            data.addAll(list);
            hasLoadMore();
            if (data.size()==0) {
				rl_no_data.setVisibility(View.VISIBLE);
			}
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	
	/**
	 * Configures the image loader, the list, its adapter and the listeners. The adapter is bound
	 * to data here, so later rebuilds only need notifyDataSetChanged.
	 */
	private void initView(View view) {
		mFdImageLoader = FDImageLoader.getInstance(getActivity());
		mFdImageLoader.setBitmapShow(true);
		mFdImageLoader.setImageSubDirInSDCard("msd");
		db = XutilsDB.getInstance(getActivity());	
		mFilteredArrayList = new ArrayList<HashMap<String,Object>>();		
		mLvRefer = (XListView) view.findViewById(R.id.lv_refer);
		mLvRefer.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {			
				
				HashMap<String, Object> markRead = new HashMap<String, Object>();
				// List positions are shifted by one before indexing data, so position 1 reads
				// data.get(0).
				markRead = data.get(position-1);
				String state = markRead.get("state").toString();
				String title = markRead.get("title").toString();
				if("3".equals(state)&&"".equals(title)){
					showChooseDialog(position);
				}else if("3".equals(state)&&!"".equals(title)){
					showChooseDialogyq(position);
				}else if("1".equals(state)&&"".equals(title)){
					showChooseDialogw(position);
				}else if("1".equals(state)&&!"".equals(title)){
					showChooseDialogwq(position);
				}
				return true;   
			}
		});
	
		adapter = new WhoConsultAdapter(getActivity(),data);
		mLvRefer.setAdapter(adapter);		
		head_iv1 = (ImageView) view.findViewById(R.id.head_iv1);		
		rl_no_data = (RelativeLayout) view.findViewById(R.id.rl_no_data);		
		show_btn = (Button) view.findViewById(R.id.show_btn);
		
		show_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), MarketingMainActivity.class);
				HomeActivity.homeActivity.onClick(HomeActivity.homeActivity.tab3);
			}
		});
		
		mLvRefer.setOnItemClickListener(this);
		// Pull-to-refresh is off, so onRefresh is never triggered; paging happens only through
		// onLoadMore.
		mLvRefer.setPullRefreshEnable(false);
		this.hasLoadMore();
		mLvRefer.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
			}

			@Override
			public void onLoadMore() {
				ArrayList<HashMap<String, Object>> more = answerDBUtil
						.getMessageList(DataUtils.getString(data.get(data.size() - 1),
								"_id"), doc_id);
				data.addAll(more);
				adapter.notifyDataSetChanged();
				hasLoadMore();

			}
		});
	}
	
	
	/**
	 * 加载数据
	 */
	void setData() {
		try {
			try {
				dataSingle = true;
				tatolState ="";
				if (list != null && list.size() > 0) {
					list.clear();
				}
				if (list != null && data.size() > 0) {
					data.clear();
				}
				db = XutilsDB.getInstance(getActivity());
				// The second argument of orderBy asks xUtils for descending add_time. groupBy
				// collapses the rows of each consult_id into one list row.
				list = db
						.findDbModelAll(Selector
								.from(ConsultHistoryEntity.class)
								.where("consult_id",
										"!=", null)
								.and(WhereBuilder.b("doc_id","=", MyApplication.DOC_ID))
								.groupBy(
										"consult_id")
								.select(columnExpressions)
								.orderBy("add_time",
										true));
			} catch (DbException e) {
				e.printStackTrace();
			}
			// Example: states 1, 3, 1 give tatolState "1" after the first row and "3" after the
			// second; the third row cannot reset it because MsgState is already false.
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					dbModel = list.get(i);
					HashMap<String, Object> hashMap = new HashMap<String, Object>();
					hashMap.put("friend_id",
							((String) dbModel.getDataMap().get("consult_id"))
									.toString());
					hashMap.put("msg_type",
							((String) dbModel.getDataMap().get("msg_type"))
									.toString());
					hashMap.put("publish_date",
							((String) dbModel.getDataMap().get("add_time"))
									.toString());
					hashMap.put("content",
							((String) dbModel.getDataMap().get("message"))
									.toString());
					hashMap.put("state",
							((String) dbModel.getDataMap().get("state"))
									.toString());
					hashMap.put("title",
							((String) dbModel.getDataMap().get("title"))
									.toString());
					hashMap.put("pic",
							((String) dbModel.getDataMap().get("pic")).toString());
					hashMap.put("voice",
							((String) dbModel.getDataMap().get("voice")).toString());
					hashMap.put("phone",
							((String) dbModel.getDataMap().get("account"))
									.toString());
					hashMap.put("friend_head",
							((String) dbModel.getDataMap().get("consult_head"))
									.toString());
					hashMap.put("name",
							((String) dbModel.getDataMap().get("consult_name"))
									.toString());
					hashMap.put("group_id",
							((String) dbModel.getDataMap().get("message_table"))
									.toString());
					data.add(hashMap);
					
					if("3".equals(((String) dbModel.getDataMap().get("state"))
									.toString())){
						tatolState = "3";
						MsgState = false;
					}else{
						if(MsgState){
							tatolState = "1";
						}
							
					}
							
				}
		//看置顶的
				takeOutTopCollection();
				ArrayList<HashMap<String, Object>> listsortmap = ListSort(topTeam);
				for (int i = 0; i < listsortmap.size();i++) { 
					data.add(0,listsortmap.get(i));
					
				}	
				MsgState = true;
				friendMessageListRed();
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 查看置顶
	 */
	
	private void takeOutTopCollection(){
		if (topTeam != null && topTeam.size() > 0) {
			topTeam.clear();
		}
		initDataSize();
		 n=0;
		 m=0;
		boolean flag = false;	
		for (int i =0; i< dataSize; i++) {			
			HashMap<String, Object> title = new HashMap<String, Object>();
			
			String zhiDing ="";
			if(data.size()>n){
					
				if(i==0){
					title = data.get(i);
					initDataSize();
					zhiDing = title.get("title").toString();
				}else if(n>0&&flag){
					title = data.get(n);
					initDataSize();
					zhiDing = title.get("title").toString();
				}else if(!flag&&n==0){
					title = data.get(0);
					initDataSize();
					zhiDing = title.get("title").toString();					
				}else if(n>0&&!flag){
					title = data.get(n);
					initDataSize();
					zhiDing = title.get("title").toString();
				}				
			}

			if(!"".equals(zhiDing)){				
				// Parsing the title as a long means a non-numeric title throws here and ends the
				// whole setData rebuild.
				long topTimeTop = Long.parseLong(zhiDing);
				topTeam.add(title);
				if(i==0){
					data.remove(i-n);
					flag = false;
					m++;
				}else if(n>0&&flag){
					data.remove(n);
					flag = false;
					m++;
				}else if(!flag&&n==0){
					data.remove(0);
					flag = false;
					m++;
				}else if(n>0&&!flag){
					data.remove(n);
					flag = false;
					m++;
				}
				
				
			}else{		
				flag = true;
				n++;				
			}					
		}	
	}
	
	/**
	 * Records the row count only on the first call after setData sets dataSingle; later calls keep
	 * that value even though rows are being removed.
	 */
	private void initDataSize() {
		if (dataSingle) {
			dataSize = data.size();
		}
		dataSingle = false;
	}	
	/**
	* 按置顶时间升序排序
	*/
	public ArrayList<HashMap<String, Object>> ListSort(ArrayList<HashMap<String, Object>> listmap) {
		for (int i = 0; i < listmap.size(); i++) {

			boolean flag = false;
			for (int j = listmap.size() - 1; j > i; j--) {
				HashMap<String, Object> topi = new HashMap<String, Object>();
				topi = listmap.get(j);
				String zhiDingi = topi.get("title").toString();
				long topTimei = Long.parseLong(zhiDingi);				
				
				HashMap<String, Object> topj = new HashMap<String, Object>();
				topj = listmap.get(j-1);
				String zhiDingj = topj.get("title").toString();
				long topTimej= Long.parseLong(zhiDingj);	
				
				
				if (topTimej > topTimei) {
					
					HashMap<String, Object> tmap = topi;	
					topi = topj;
					listmap.set(j, topi);
					topj = tmap;
					listmap.set(j-1, topj);					
					flag = true;
				}

			}
			if (!flag) {
				return listmap;
			}
		}
		return listmap;
	}
	
	/**
	 * Runs after each load or append so the footer's load-more state follows the current row
	 * count. An empty or null list always disables it.
	 */
	public void hasLoadMore() { 
		if (data != null && data.size() > 0) {
			if (data.size()%20==20) {
				mLvRefer.setPullLoadEnable(true);
			} else {
				mLvRefer.setPullLoadEnable(false);
			}
		} else {
			mLvRefer.setPullLoadEnable(false);
		}
	}
	
	public void doClick(View view) {	
		startActivity(new Intent (getActivity(),PersonActivity.class));
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), ChatingWithUserActivity.class);
		TextView name = (TextView) view.findViewById(R.id.nick_name);		
		HashMap<String, Object> markRead = new HashMap<String, Object>();
		markRead = data.get(position-1);
		String friend_head = markRead.get("friend_head").toString();
		markRead.put("state", "1");
	
		MyApplication.mInstance.saveLastConsultDb(markRead);
		
		String friend_id =DataUtils
				.getString(data.get(position-1), "friend_id").toString().trim();	
		String account =DataUtils
				.getString(data.get(position-1), "phone").toString().trim();	
				// Keeps only the text after the last underscore, so "abc_138" becomes "138"; an
				// account without an underscore is passed through unchanged.
				if(account.contains("_")){	
					account= account.substring(account.lastIndexOf("_")+1);	
				}	
	
		intent.putExtra("member_id",friend_id);		
		intent.putExtra("member_name", name.getText().toString().trim());
		intent.putExtra("user_head", friend_head);
		intent.putExtra("account", account);		
		
		startActivity(intent);
	}
	


	public void onClick(View v) {
		switch (v.getId()) {		
		case R.id.seek_iv:
			Intent intent = new Intent(getActivity(),
					UserConsultMainActivity.class);
			startActivity(intent);
			break;
		}

	}
	
	/**
	 * 判断friendMessage的消息列表是否有未读的状态，有就用红色图标，没有就是白色图标
	 */
	@SuppressLint("NewApi") public void friendMessageListRed(){
		if("3".equals(tatolState)){
			MyApplication.red_Msg_consult_vsun = true;
			UserConsultMainActivity.rb_message.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.vsun_message_red), null, null);
		}else{
			MyApplication.red_Msg_consult_vsun = false;
			UserConsultMainActivity.rb_message.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.vsun_message), null, null);
		}
	}
	


	/**
	 * 消息广播
	 * */
	private class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Debug.Log("has Message");
			setData();
			if (rl_no_data.getVisibility()==View.VISIBLE) {
				rl_no_data.setVisibility(View.GONE);
			}	
		
		}
	}

	/**
	 * BaseAdapter over the same data list. It reads member_id, datetime, member_name and message
	 * from each row and inflates ask_list_item rows.
	 */
	class ReferAdapter extends BaseAdapter { 
		
		@Override
		public int getCount() {			
			return data.size(); 
		}

		@Override
		public HashMap<String, Object> getItem(int position) {
			
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			
			return position;
		}

		/**
		 * Shows the unread count for doc_id with type "2" in the fragment's message_count_tv, or
		 * hides it when the count is zero.
		 */
		public void setMessageCount() {
			int count = answerDBUtil.getMessageUnreadCount(doc_id, "2");
			if (count > 0) {
				message_count_tv.setVisibility(View.VISIBLE);
				message_count_tv.setText(count + "");
				message_count_tv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					
					}
				});
			} else {
				message_count_tv.setVisibility(View.GONE);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HoldView holdView = null;

			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.ask_list_item, null);
				holdView = new HoldView();
				holdView.textView = (TextView) convertView
						.findViewById(R.id.ask_list_tv);
				holdView.timeTextView = (TextView) convertView
						.findViewById(R.id.ask_time);

				holdView.head_iv1 = (ImageView) convertView
						.findViewById(R.id.head_iv1);
				holdView.name_tv = (TextView) convertView
						.findViewById(R.id.name);

				holdView.message_count_tv = (TextView) convertView
						.findViewById(R.id.new_order_tv1);
				convertView.setTag(holdView);

				// The background is set on both new and recycled rows because a recycled view
				// keeps the color of its previous position; even positions are grey and odd
				// positions are white.
				if (position % 2 == 0) {

					convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
				} else {
					convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
				}

			} else {
				holdView = (HoldView) convertView.getTag();
				if (position % 2 == 0) {

					convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
				} else {

					convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
				}
			}

			String msg_type = DataUtils.getString(data.get(position),
					"msg_type");

			// Type "1" shows the message text, and types "2" and "3" show fixed bracketed labels.
			// Any other type leaves whatever text a recycled row already had.
			if ("1".equals(msg_type)) {
				holdView.textView.setText(DataUtils.getString(data.get(position),
						"message"));
			} else if ("2".equals(msg_type)) {
				holdView.textView.setText("[图片]");
			} else if ("3".equals(msg_type)) {
				holdView.textView.setText("[语音]");
			}

			String userID = DataUtils.getString(data.get(position),
					"member_id");
			// The avatar URL is looked up in the "user_head" preferences by member id; an empty
			// result shows the default drawable.
			String head = FDSharedPreferencesUtil.get(getActivity(),
					"user_head", userID);

			if ("".equals(head)) {
				holdView.head_iv1.setImageResource(R.drawable.center_top_pic);
			} else {
				mFdImageLoader.displayImage(head, holdView.head_iv1);
			}

			holdView.timeTextView.setText(DateUtil.getDateByMessageListItem(DataUtils
					.getString(data.get(position), "datetime")));
			holdView.name_tv.setText(DataUtils.getString(data.get(position),
					"member_name"));

			// Only rows in state "2" touch the badge. It is shown without text when the doctor's
			// overall unread count is above zero and hidden otherwise.
			if (DataUtils.getString(data.get(position), "state").equals("2")) {
				int count = answerDBUtil.getMessageUnreadCount(doc_id, doc_type);
				if (count > 0) {
					holdView.message_count_tv.setVisibility(View.VISIBLE);
					holdView.message_count_tv.setText("");
					holdView.message_count_tv
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									
								}
							});
				} else {
					holdView.message_count_tv.setVisibility(View.GONE);
				}

			}
			return convertView;

		}

		class HoldView {
			ImageView head_iv1;
			TextView name_tv;
			TextView textView;
			TextView timeTextView;
			TextView message_count_tv;
		}

	}
	
	/**
	 * Narrows data in place to rows whose name or phone contains the given text and refreshes the
	 * list. Each call filters the already filtered list, and only setData brings back the full
	 * set. A null name or phone throws and is caught, leaving data unchanged.
	 */
	public void shaiXuanShuJu(CharSequence charS){
		try {
			if(mFilteredArrayList.size()>0&&mFilteredArrayList!=null){	
				mFilteredArrayList.clear();	
			}			
			for (int j = 0; j < data.size(); j++) {				
					HashMap<String, Object> map = new HashMap<String, Object>();
					map = data.get(j);
					String name = map.get("name").toString().trim();
					String phone = map.get("phone").toString().trim();	
					
					if (name.contains(charS)|| phone.contains(charS)) {
						mFilteredArrayList.add(map);
					}
				}		
				
				data.clear();
				data.addAll(mFilteredArrayList);
				adapter.notifyDataSetChanged();				
				
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Menu for a row with state "3" and no pin. Choice 0 saves state "1", choice 1 pins the row
	 * with the current time in milliseconds, and choice 2 deletes the conversation by friend_id.
	 * Each choice then calls setData. The row index is resolved when an item is chosen, against
	 * data as it is at that moment.
	 */
	private void showChooseDialog(final int position) { 
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
			builder.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.dialog_custom,
				items), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					
					HashMap<String, Object> markRead = new HashMap<String, Object>();
					markRead = data.get(position-1);
					markRead.put("state", "1");
					MyApplication.mInstance.saveLastFriendDb(markRead);
					setData();
					friendMessageListRed();
					break;
				case 1:
					HashMap<String, Object> top = new HashMap<String, Object>();
					top = data.get(position-1);
					long topTime = System.currentTimeMillis();
					String topTimeTop = String.valueOf(topTime);
					top.put("title", topTimeTop);
					MyApplication.mInstance.saveLastFriendDb(top);
					setData();
					
					break;
					
				case 2:					
					String friend_id = data.get(position-1).get(
							"friend_id").toString().trim();					
						MyApplication.mInstance.deleteOneMsg(friend_id);						
						setData();		
						friendMessageListRed();
						break;
					
				default:
					break;
				}
			}
		});
		
			builder.create().show();
	}
	
/**
 * Menu for a row with state "1" and no pin. Choice 0 saves state "3", choice 1 pins the row with
 * the current time, and choice 2 deletes it; each choice then rebuilds the list.
 */
private void showChooseDialogw(final int position) { 
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
			builder.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.dialog_custom,
				itemsw), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					
					HashMap<String, Object> markRead = new HashMap<String, Object>();
					markRead = data.get(position-1);
					markRead.put("state", "3");
					MyApplication.mInstance.saveLastFriendDb(markRead);
					setData();
					friendMessageListRed();
					break;
				case 1:
					HashMap<String, Object> top = new HashMap<String, Object>();
					top = data.get(position-1);
					long topTime = System.currentTimeMillis();
					String topTimeTop = String.valueOf(topTime);
					top.put("title", topTimeTop);
					MyApplication.mInstance.saveLastFriendDb(top);
					setData();
					
					break;
					
				case 2:					
					String friend_id = data.get(position-1).get(
							"friend_id").toString().trim();					
						MyApplication.mInstance.deleteOneMsg(friend_id);						
						setData();		
						friendMessageListRed();
						break;
					
				default:
					break;
				}
			}
		});
		
			builder.create().show();
	}

/**
 * Menu for a pinned row with state "1". Choice 0 saves state "3", choice 1 unpins by saving an
 * empty title so takeOutTopCollection leaves the row in place, and choice 2 deletes it.
 */
private void showChooseDialogwq(final int position) { 
	
	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	
		builder.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.dialog_custom,
			itemsq), new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				
				HashMap<String, Object> markRead = new HashMap<String, Object>();
				markRead = data.get(position-1);
				markRead.put("state", "3");
				MyApplication.mInstance.saveLastFriendDb(markRead);
				setData();
				friendMessageListRed();
				break;
			case 1:
				HashMap<String, Object> top = new HashMap<String, Object>();
				top = data.get(position-1);
				long topTime = System.currentTimeMillis();
				String topTimeTop = "";
				top.put("title", topTimeTop);
				MyApplication.mInstance.saveLastFriendDb(top);
				setData();
				
				break;
				
			case 2:					
				String friend_id = data.get(position-1).get(
						"friend_id").toString().trim();					
					MyApplication.mInstance.deleteOneMsg(friend_id);						
					setData();	
					friendMessageListRed();
					break;
				
			default:
				break;
			}
		}
	});

		builder.create().show();
}
	
	
/**
 * Menu for a pinned row with state "3". Choice 0 saves state "1", choice 1 clears the pin time,
 * and choice 2 deletes the conversation; each choice then rebuilds the list and icon.
 */
private void showChooseDialogyq(final int position) { 
	
	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	
		builder.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.dialog_custom,
			itemsyq), new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				
				HashMap<String, Object> markRead = new HashMap<String, Object>();
				markRead = data.get(position-1);
				markRead.put("state", "1");
				MyApplication.mInstance.saveLastFriendDb(markRead);
				setData();
				friendMessageListRed();
				break;
			case 1:
				HashMap<String, Object> top = new HashMap<String, Object>();
				top = data.get(position-1);
				long topTime = System.currentTimeMillis();
				String topTimeTop = "";
				top.put("title", topTimeTop);
				MyApplication.mInstance.saveLastFriendDb(top);
				setData();
				
				break;
				
			case 2:					
				String friend_id = data.get(position-1).get(
						"friend_id").toString().trim();					
					MyApplication.mInstance.deleteOneMsg(friend_id);						
					setData();	
					friendMessageListRed();
					break;
				
			default:
				break;
			}
		}
	});
	
		builder.create().show();
}

}
