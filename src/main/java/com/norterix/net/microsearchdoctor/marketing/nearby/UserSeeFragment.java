/*
 * Shows a pull-to-refresh list of records with account, IP, viewing time and charge fields,
 * fetched page by page from a server endpoint. onResume and pull-down both go through onRefresh,
 * which empties the list and requests page 0; pull-up goes through onLoadMore, which requests the
 * next page. Each request reads its credentials from the "msd" preferences in getData and hands
 * userSeeHandler to NetManagement, whose message appends rows, sets whether more pages can be
 * loaded and swaps the empty-state layout for the list. The page counter is shared between these
 * paths and is moved back when a request does not succeed.
 */
package com.norterix.net.microsearchdoctor.marketing.nearby;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.base.BaseFragment;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 *  客户看过的
 *
 */
public class UserSeeFragment extends BaseFragment implements XListView.IXListViewListener{
	Context context;
	
	XListView xlv_user_see;
	/**
	 * Backs the adapter directly, so rows are added or cleared here and then announced with
	 * notifyDataSetChanged.
	 */
	ArrayList<HashMap<String, Object>> data;
	SimpleAdapter adapter;
	
	/**
	 * Request credentials, read again from preferences by getData before every request.
	 */
	String client_key;
	String device_id;
	String token;
	String doc_id;
	
	//请求参数
	int page=0;
	/**
	 * Sent as the page size; page above is zero-based, raised by onLoadMore, reset by onRefresh
	 * and lowered again by the handler when a request fails.
	 */
	int count_per_page=10;
	
	NetManagement netManagement;
	View contentView;

	FDImageLoader imageLoader;
	//没有数据时显示的布局
		RelativeLayout nodataLayout;
	
		Dialog dialogno;
		Button yes_btn;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		contentView   = inflater.inflate(R.layout.fragment_user_see, null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		contentView.setLayoutParams(params);
		
		initView();
		
		return contentView;
	}
	private void initView() {
		context=getActivity();
		nodataLayout=(RelativeLayout) contentView.findViewById(R.id.nodata);
		// The empty-state layout starts visible and the list hidden; the handler swaps them only
		// once a page with at least one row arrives.
		nodataLayout.setVisibility(View.VISIBLE);
		xlv_user_see=(XListView) contentView.findViewById(R.id.xlv_user_see);
		xlv_user_see.setVisibility(View.GONE);
		netManagement=NetManagement.getNetManagement();
		imageLoader=FDImageLoader.getInstance(context);
		imageLoader.setBitmapShow(true);
		imageLoader.setImageSubDirInSDCard("msd");
		data=new ArrayList<HashMap<String,Object>>();
		// Each of the four map keys fills the TextView at the same index of the id array, so a key
		// added to one array needs its view id at the same position in the other.
		adapter=new SimpleAdapter(context, data, R.layout.item_user_see, new String[]{"account","user_ip","see_time","charging"}, new int[]{R.id.tv_account,R.id.tv_user_ip,R.id.tv_see_time,R.id.tv_charging}){

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows alternate background by position parity whether the view is new or
				// recycled: positions 0, 2 and 4 get #f4f4f4 and 1, 3 and 5 get white, so a reused
				// row is recolored for its new position.
				if (convertView == null) {
					convertView = super.getView(position, convertView, parent);
					if (position % 2 == 0) {
						convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
					}else {
						convertView.setBackgroundColor(Color.WHITE);
					}
				}else if (position % 2 == 0) {
					convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
				}else {
					convertView.setBackgroundColor(Color.WHITE);
				}
				return super.getView(position, convertView, parent);
			}

		};
		xlv_user_see.setAdapter(adapter);
		// Pull-up loading stays off until a successful response shows that more pages exist.
		xlv_user_see.setPullLoadEnable(false);
		xlv_user_see.setPullRefreshEnable(true);
		xlv_user_see.setVerticalScrollBarEnabled(false);
		xlv_user_see.setCacheColorHint(0);
		// Routes pull-down to onRefresh and pull-up to onLoadMore.
		xlv_user_see.setXListViewListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads from page 0 every time the fragment comes back to the foreground, discarding
		// rows loaded before.
		onRefresh();
	}
	//没有数据时弹出对话框
		public void martNoDataDialog() {

			try {
				View v = LayoutInflater.from(
						getActivity()).inflate(
						R.layout.market_dialog, null);
				yes_btn = (Button) v.findViewById(R.id.yes_btn);
				dialogno = new AlertDialog.Builder(getActivity())
						.create();
				dialogno.getWindow().setGravity(Gravity.CENTER);
				dialogno.show();// must here
				dialogno.setContentView(v);
			} catch (Exception e) {
				e.printStackTrace();
			}
			yes_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialogno.dismiss();
				}
			});
			dialogno.show();

		}
	private void getData() {
		client_key="CLIENT_KEY_PLACEHOLDER";
		device_id=FDSharedPreferencesUtil.get(context, "msd", "device_id");
		token=FDSharedPreferencesUtil.get(context, "msd", "token");
		doc_id=FDSharedPreferencesUtil.get(context, "msd", "doc_id");
	}
	private void getUserSee(String text) {
		String[] keys={"client_key","device_id","token","doc_id","page","count_per_page"};
		getData();
		String[] values={client_key,device_id,token,doc_id,page+"",count_per_page+""};
		netManagement.getJson(context, userSeeHandler, keys, values, Interfaces.REGION_USER_SEE_DETAILS, text);
	}
	@SuppressWarnings("unchecked")
	private final Handler userSeeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Only message 2002 is handled; any other what value is ignored.
			case 2002:
				xlv_user_see.stopLoadMore();
				HashMap<String, Object> result=(HashMap<String, Object>) msg.obj;
				String state=result.get("state").toString();
				// Success is a state containing "10001" but not "-10001", since the negative code
				// also contains the digits "10001".
				if (state.contains("10001")&&!state.contains("-10001")) {
					int total_page=Integer.parseInt(result.get("total_page").toString());
					// Pages are zero-based, so with total_page 3, page 0 or 1 enables pull-up and
					// page 2 disables it.
					if ((total_page-1)>page) {
						xlv_user_see.setPullLoadEnable(true);
					} else {
						xlv_user_see.setPullLoadEnable(false);
					}
					
					try {
						
						ArrayList<HashMap<String, Object>> user_see_details=(ArrayList<HashMap<String, Object>>) result.get("user_see_details");
						// Rows are always appended here; onRefresh clears data before page 0 is
						// requested, so a refresh does not duplicate rows.
						data.addAll(user_see_details);
						if(user_see_details.size()>0){
							xlv_user_see.setVisibility(View.VISIBLE);
							nodataLayout.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					/* 保存刷新时间 */
				    Date date = new Date();
					// The success time is saved under historytrade_update in the "msd" preferences
					// and shown as the refresh time by onRefresh; QuestionAnswerActivity writes
					// the same key.
					SimpleDateFormat fm = new SimpleDateFormat("MM-dd HH:mm:ss");
					String update = fm.format(date);
					FDSharedPreferencesUtil.save(context, "msd", "historytrade_update", update);
					adapter.notifyDataSetChanged();
				}else if (state.contains("-10001")) {
					Log.d("ww", "参数不完整");
				}else if (state.contains("-10002")) {
					// A state with -10002 shows a toast and opens LoginActivity; -10001 and -10003
					// are only logged.
					FDToastUtil.show(getActivity(), "你的账号已过期或在其他地方登录，请重新登录");
					Intent intent = new Intent();
					intent.setClass(getActivity(), LoginActivity.class);  
					startActivity(intent);
					System.out.println("安全验证失败");
					Log.d("ww", "安全验证失败");
				}else if (state.contains("-10003")) {
					Log.d("ww", "系统错误，请稍后重试！");
				}
				// Any non-success response undoes the increment from onLoadMore, e.g. a failed
				// request for page 2 leaves page at 1 so the next pull-up asks for page 2 again;
				// page 0 is never lowered.
				if (!(state.contains("10001")&&!state.contains("-10001")) && page > 0) {
					page--;
				}
				break;
			default:
				break;
			}
		}
	};
	@Override
	public void onRefresh() {
		/* 取出刷新时间 */
		String client_update = FDSharedPreferencesUtil.get(context,"msd", "historytrade_update");
		xlv_user_see.setRefreshTime(client_update);
		// The list and empty-state layout are reset before the request, so the screen shows the
		// empty state until the handler receives rows.
		data.clear();
		nodataLayout.setVisibility(View.VISIBLE);
		xlv_user_see.setVisibility(View.GONE);
		page=0;
		getUserSee(null);
		// The refresh indicator is stopped right after the request is issued, not in the handler.
		xlv_user_see.stopRefresh();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoadMore() {
		// Advances before requesting; the handler rolls this back if the response is not a
		// success.
		page++;
		getUserSee(null);
	}

}
