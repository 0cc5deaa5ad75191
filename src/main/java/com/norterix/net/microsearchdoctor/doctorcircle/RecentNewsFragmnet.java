/*
 * A fragment that shows a paged list of posts from the server, with pull-to-refresh and load-more.
 * getPublishListByDoctor sends the session values and paging values to Interfaces.dynamicList
 * through NetManagement, and a Handler receives the reply: message 2002 goes to
 * processPublishContentList, which sets totalPage, turns load-more on or off and passes the list
 * to loadPublishList. The pageIndex and totalPage fields and the adapter stored as the ListView
 * tag are shared across these calls. onRefresh and a successful publish result reset pageIndex to
 * 0, onLoadMore increments it, and a failed load-more rolls it back. addNewPublish fetches only
 * the newest post and puts it at the top of the list.
 */
package com.norterix.net.microsearchdoctor.doctorcircle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.utils.FDOtherUtil;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.RecentNewsAdapter;
import com.norterix.net.microsearchdoctor.base.BaseFragment;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.util.PixelUtil;
import com.norterix.net.microsearchdoctor.view.pulltorefresh.PullToRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecentNewsFragmnet extends BaseFragment implements View.OnClickListener,PullToRefreshLayout.OnRefreshListener{

	final String TAG = getClass().getCanonicalName();

	private TextView tv_message;
	private PullToRefreshLayout refresh_view;
	private ListView publishListView;
	/**
	 * Set to this instance in initView.
	 */
	public	static RecentNewsFragmnet recentNewsFragmnet;
	private Intent intent;
	private int SCREEN_WIDTH;
    private int SCREEN_HIGHT;
    private Button btn_publish;
    RecentNewsAdapter adapter;
    /**
     * Zero-based page number sent as "page"; it only matches the list on screen if each load-more
     * success appends exactly one page.
     */
    int pageIndex = 0;//当前页
    private final  int count_per_page = 10; //每页大小
	/**
	 * Comes from the reply's "total_page"; keeps its earlier value when a reply has none.
	 */
	private int totalPage = 0;
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.recent_news, container,false);
		initView(v);
		return v;
	}

	public static RecentNewsFragmnet getInstance(){
		RecentNewsFragmnet fragment = new RecentNewsFragmnet();
		return fragment;
	}
	
	private void initView(View v){
		tv_message = (TextView) v.findViewById(R.id.et_message);
		tv_message.setOnClickListener(this);
		
		refresh_view = (PullToRefreshLayout) v.findViewById(R.id.refresh_view);
		refresh_view.setOnRefreshListener(this);
		SCREEN_WIDTH = PixelUtil.screen_width_px(getActivity());
        SCREEN_HIGHT = PixelUtil.screen_high_px(getActivity());
        publishListView = (ListView) v.findViewById(R.id.content_view);
        publishListView.setVerticalScrollBarEnabled(false);
        publishListView.setCacheColorHint(0);
        recentNewsFragmnet = this;
        // The empty adapter set below has no tag, so the first loadPublishList call sees a null
        // tag and replaces it with a tagged adapter built from the fetched list.
        getPublishListByDoctor(false);
        btn_publish = (Button) v.findViewById(R.id.btn_publish);
        btn_publish.setOnClickListener(this);
        
        
        adapter = new RecentNewsAdapter(getActivity(), new ArrayList<HashMap<String, Object>>(), SCREEN_WIDTH, SCREEN_HIGHT);
        publishListView.setAdapter(adapter);
	}
	
	/**
	 * The ListView tag holds the adapter in use. Load-more with a tag appends rows. A null tag
	 * builds and tags a new adapter, even on load-more. Otherwise the rows are replaced and the
	 * list scrolls to the top. The update time is then saved as month-day hour:minute:second, with
	 * no year, under "Maifriends_update".
	 */
	public void loadPublishList(final List<HashMap<String, Object>> hashMaps,boolean isLoadMore) {
        // This local shadows the adapter field, so the field is not changed here.
        RecentNewsAdapter adapter = null;
        if(isLoadMore && publishListView.getTag()!=null){
            adapter=(RecentNewsAdapter)publishListView.getTag();
            adapter.hashMaps.addAll(hashMaps);
            adapter.notifyDataSetChanged();
        }else if(publishListView.getTag()==null){
        	adapter = new RecentNewsAdapter(getActivity(),hashMaps , SCREEN_WIDTH, SCREEN_HIGHT);
            publishListView.setAdapter(adapter);
            publishListView.setTag(adapter);
            adapter.notifyDataSetChanged();
        }else{
        	adapter=(RecentNewsAdapter)publishListView.getTag();
            adapter.hashMaps.clear();
            adapter.hashMaps.addAll(hashMaps);
            // The scroll to the first row runs 200 ms later, after notifyDataSetChanged below has
            // run.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    publishListView.setSelection(0);
                }
            }, 200);
            adapter.notifyDataSetChanged();
        }
        SimpleDateFormat fm = new SimpleDateFormat("MM-dd HH:mm:ss");
        String update=fm.format(System.currentTimeMillis());
        FDSharedPreferencesUtil.save(getActivity(), "msd", "Maifriends_update", update);
    }

	/**
	 * Replaces the field and the ListView adapter but does not set the tag, so later tag-based
	 * calls still use the previously tagged adapter.
	 */
	public void loadPublishList(final List<HashMap<String, Object>> hashMaps)
	{
		adapter = new RecentNewsAdapter(getActivity(),hashMaps , SCREEN_WIDTH, SCREEN_HIGHT);
        publishListView.setAdapter(adapter);
	}
	
	/**
	 * A null or non-Map reply returns quietly and leaves the list and the load-more state
	 * unchanged.
	 */
	public  void processPublishContentList(Object data,boolean isLoadMore) {
		 String contentList = "list";//返回列表
		 String content_total_page = "total_page";//返回总页数
		 
		 
		 Map<String, Object> dataMap;
		try {
			dataMap = (Map<String, Object>) data;
			if (dataMap==null||dataMap==null) {
				return;
			}
		} catch (Exception e) {
			return;
		}

		
		try {
			
			Object totalPageObject = dataMap.get(content_total_page);
			if (totalPageObject != null) {
			    totalPage = Integer.parseInt(totalPageObject.toString());
			}
			
			// Pages are zero-based. With total_page 3, load-more stays on at pageIndex 1 (2 > 1)
			// and turns off at pageIndex 2 (2 > 2 is false).
			if(totalPage-1 > pageIndex){
				refresh_view.setPullLoadEnable(true);
			}else{
				refresh_view.setPullLoadEnable(false);
			}
			
			
			Object object = dataMap.get(contentList);
			// Only an ArrayList value is shown. Any other list type, or a missing "list", skips
			// the update.
			if (object instanceof ArrayList<?>) {
				List<HashMap<String, Object>> maps = (ArrayList<HashMap<String, Object>>) dataMap.get(contentList);
				try {
					loadPublishList(maps,isLoadMore);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}
		
		   }
		} catch (Exception e) {
			e.printStackTrace();
		}
		
     }
  
	/**
	 * Keys and values are paired by position. getUserInfo supplies the first four values, and page
	 * and count_per_page are appended in that same order.
	 */
	public  void getPublishListByDoctor(final boolean isLoadMore) {
        try {
        	String[] keys = new String[] { 
            		"client_key", 
            		"device_id", 
            		"token", 
            		"doc_id"
            		,"page"
					,"count_per_page"};
			List<String> userInfoList = getUserInfo();
			userInfoList.add(String.valueOf(pageIndex));
			userInfoList.add(String.valueOf(count_per_page));
			String[] values = userInfoList.toArray(new String[0]);
			String dialogText=null;
        	String url=Interfaces.dynamicList;
        	Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    switch (msg.what) {
                        case 2001:
                            Log.d(TAG, "friends list load start.");
                            break;
                        case 2002:
                            Log.d(TAG, "friends list load success.");
                            processPublishContentList(msg.obj,isLoadMore);
                            break;
                        case 2003:
                            Log.d(TAG, "friends list load failure.");
                            if (isLoadMore) {
                                // Undoes the increment made in onLoadMore, so the next load-more
                                // asks for the same page again.
                                pageIndex--;
                            }
                            break;
                    }
                    return false;
                }
			});
			NetManagement.getNetManagement(getActivity()).getJson(getActivity(), handler, keys, values, url,dialogText);
		  } catch (Exception e)
		 {
         e.printStackTrace();
         }
	}

	/**
	 * The order client_key, device_id, token, doc_id must match the key arrays. The list is a new
	 * ArrayList, so callers may append the paging values to it.
	 */
	public List<String> getUserInfo(){

		Context mContext = getActivity();
		String client_key = "YOUR_CLIENT_KEY";
		// Colons are stripped from the device UUID before it is sent.
		String device_id = FDOtherUtil.getUUID(mContext).replace(":", "");
		String token = FDSharedPreferencesUtil.get(mContext, "msd", "token");
		String member_id = FDSharedPreferencesUtil.get(mContext, "msd", "doc_id");

		List<String> list = new ArrayList<String>();
		list.add(client_key);
		list.add(device_id);
		list.add(token);
		list.add(member_id);
		return list;
	}

	@Override
	@SuppressLint("InflateParams")
	public void onClick(View v) {
		// Both views open SendPublishActivity with request code 0, which onActivityResult checks.
		switch(v.getId()){
		case  R.id.et_message:
			intent = new Intent();
			intent.setClass(getActivity(), SendPublishActivity.class);
			startActivityForResult(intent, 0);
			break;
			case R.id.btn_publish:
			intent = new Intent();
			intent.setClass(getActivity(), SendPublishActivity.class);
			startActivityForResult(intent, 0);

			break;
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1 for request 0 reloads. The reload uses the non-load-more path, so the
		// tagged adapter's rows are replaced with page 0.
		if(requestCode == 0 && resultCode == 1){
			pageIndex = 0;
			getPublishListByDoctor(false);
		}
	}
	
	   /**
	    * Asks for page 0 with count_per_page 1, then puts the first returned item at index 0 of
	    * the tagged adapter. If no adapter is tagged yet, it creates and tags an empty one first.
	    * The adapter field is also reassigned.
	    */
	   public void addNewPublish(){
	        String[] keys = new String[] { 
	        		"client_key", 
					"device_id", 
					"token", 
					"doc_id"
					,"page"
					,"count_per_page"};
			List<String> userInfoList = getUserInfo();
			userInfoList.add(String.valueOf(0));
			userInfoList.add(String.valueOf(1));
			String[] values = userInfoList.toArray(new String[0]);
			String dialogText=null;
	    	String url=Interfaces.dynamicList;
	    	Handler handler = new Handler(new Handler.Callback() {
				public boolean handleMessage(Message msg){
				      switch (msg.what) {
				      case 2001:
				    	  Log.d(TAG, "friends list load start.");
				        break;
				      case 2002:
				    	  HashMap<String, Object> hashMap=(HashMap<String, Object>) msg.obj;
				    	  ArrayList<HashMap<String, Object>> review=(ArrayList<HashMap<String, Object>>) hashMap.get("list");
				          adapter=(RecentNewsAdapter)publishListView.getTag();
				          if(adapter ==null){
				        	  adapter = new RecentNewsAdapter(getActivity(), new ArrayList<HashMap<String, Object>>(), SCREEN_WIDTH, SCREEN_HIGHT);
				        	  publishListView.setAdapter(adapter);
				        	  publishListView.setTag(adapter);
				          }
				          adapter.hashMaps.add(0, review.get(0));
				          adapter.notifyDataSetChanged();
				          break;
				      case 2003:
				    	  break;
				   }
				      return false;
			 }});
			       NetManagement.getNetManagement(getActivity()).getJson(getActivity(),handler, keys, values, url, dialogText);

		}

	@SuppressLint("HandlerLeak")
	@Override
	public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
		// 下拉刷新操作
		pageIndex = 0;
		getPublishListByDoctor(false);
		// The refresh indicator is closed after a fixed 1 s, whether or not the request has
		// finished.
		new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// 千万别忘了告诉控件刷新完毕了哦！
				pullToRefreshLayout.refreshFinish(0);
			}

        }.sendEmptyMessageDelayed(0, 1000);
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
		// Incremented before the request so getPublishListByDoctor sends the next page; a failure
		// message decrements it again.
		pageIndex++;
		getPublishListByDoctor(true);
		// As with refresh, the load-more indicator closes after a fixed 1 s, whatever the network
		// result.
		new Handler(){
	    	@Override
        	public void handleMessage(Message msg) {
        		// 千万别忘了告诉控件刷新完毕了哦！
        		pullToRefreshLayout.loadmoreFinish(0);
        	}
    		
    	}.sendEmptyMessageDelayed(0, 1000);
	}
}
