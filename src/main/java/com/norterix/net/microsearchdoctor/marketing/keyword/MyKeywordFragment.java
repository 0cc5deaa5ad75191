/*
 * Lists the keywords the user has added, with review status and prices, and lets the user add a
 * new one. initView wires the list and the add dialog, then sends the first paged request.
 * myKeywordHandler appends each returned page to the data list that the SimpleAdapter reads, and
 * addKeywordHandler calls onRefresh after a successful add. The page field is shared by
 * onLoadMore, onRefresh and the list handler: it is advanced before a request and stepped back
 * when the reply is not a success. Approved rows show a button that opens AddPriceActivity, and a
 * result code of 1 coming back reloads the list from page 0.
 */
package com.norterix.net.microsearchdoctor.marketing.keyword;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
* @ClassName: MyKeywordFragment
* @Description:我添加的关键词（加价）
*/
public class MyKeywordFragment extends Fragment implements XListView.IXListViewListener {
	View contentView;
	Context context;
	FDImageLoader imageLoader;
	NetManagement netManagement;
	XListView xlv_my_keyword;
	/**新增提示用户的Layout**/
    RelativeLayout nodata;
    RelativeLayout add_keyword_ll;
    
    Dialog  dialogno;
    Button  yes_btn, btn_add_keyword;
    
    /**
     * The same list object the adapter was built with, so it is cleared and appended in place,
     * never replaced.
     */
    ArrayList<HashMap<String, Object>> data;
	SimpleAdapter adapter;
	
	String client_key, device_id, token, doc_id, subject_id,province_id;
	/**
	 * Zero-based page index sent with each list request, paired with count_per_page rows per page.
	 */
	int page = 0;
	int count_per_page = 10;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fragment_my_keyword, null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		contentView.setLayoutParams(params);

		this.initView();
		return contentView;
	}

	private void initView() {
		context = this.getActivity();
		nodata = (RelativeLayout)contentView.findViewById(R.id.nodata);
		add_keyword_ll = (RelativeLayout)contentView.findViewById(R.id.add_keyword_ll);
		// The empty view starts shown and the list hidden until a reply brings rows.
		nodata.setVisibility(View.VISIBLE);
		xlv_my_keyword = (XListView) contentView.findViewById(R.id.xlv_my_keyword);
		xlv_my_keyword.setVisibility(View.GONE);
		btn_add_keyword = (Button)contentView.findViewById(R.id.btn_add_keyword);
		btn_add_keyword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
                final EditText et = new EditText(context);
                et.setHint("请输入关键词");
                builder.setView(et).setPositiveButton("添加", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String keyname = et.getText().toString().trim();
                        // Input is trimmed first, so a name made only of spaces counts as empty
                        // and triggers a toast instead of a request.
                        if("".equals(keyname)){
                        	FDToastUtil.show(context, "请输入关键词");
                        }else{
                        	addKeyword(null,keyname);
                        }
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.create().show();
			}
		});

		netManagement = NetManagement.getNetManagement();
		imageLoader = FDImageLoader.getInstance(context);
		imageLoader.setBitmapShow(true);
		imageLoader.setImageSubDirInSDCard("msd");
		data = new ArrayList<HashMap<String, Object>>();
		String[] from = { "keyname", "add_time","is_pass", "key_price", "highest_price"};
		int[] to = { R.id.tv_keyword_name, R.id.tv_add_time, R.id.tv_is_pass, R.id.tv_keyword_price, R.id.tv_highest_price };
		adapter = new SimpleAdapter(context, data, R.layout.item_my_keyword, from, to) {
			public View getView(final int position, View convertView, ViewGroup parent) {
				
				// Alternating background: even positions get #f4f4f4 and odd ones white. Both
				// branches set it, because a recycled row otherwise keeps the colour from its
				// previous position.
				if (convertView == null) {
					convertView = super.getView(position, convertView, parent);
					if (position % 2 == 0)
						convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
					else
						convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
				} else {
					if (position % 2 == 0)
						convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
					else
						convertView.setBackgroundColor(context.getResources().getColor(R.color.white));

				}
				Button btn_add_price = (Button) convertView.findViewById(R.id.btn_add_price);
				/**
           	 * 如果是已通过审核才可以加价。0 为待审核，1为通过，2为拒绝审核
           	 * */
				String is_pass = DataUtils.getString(data.get(position), "is_pass").toString().trim();
				if("0".equals(is_pass) || "2".equals(is_pass)){
					btn_add_price.setVisibility(View.GONE);
				}else if("1".equals(is_pass)){
					btn_add_price.setVisibility(View.VISIBLE);
				}
				btn_add_price.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						// Passes the whole row map to AddPriceActivity with request code 1;
						// onActivityResult checks only the result code.
						intent.putExtra("keyword",data.get(position));
						intent.setClass(context, AddPriceActivity.class);
						startActivityForResult(intent,1);
					}
				});
				// super.getView reuses convertView and binds the row's values through the
				// ViewBinder below, so the background and button state set above stay in place.
				return super.getView(position, convertView, parent);
			}

		};
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				boolean bool = false;
				if(view.getId()==R.id.tv_is_pass){
	        		TextView v = (TextView)view;
	        		int is_pass = Integer.parseInt(data.toString());
	        		switch (is_pass) {
					case 0:
						v.setText("待审核");
						break;
					case 1:
						v.setText("通过");
						break;
					case 2:
						v.setText("拒绝");
						break;
					}
	        		bool = true;
	        	}
	            return bool;
			}
		});
		xlv_my_keyword.setAdapter(adapter);
		// Load-more starts off; myKeywordHandler turns it on only when more pages remain.
		xlv_my_keyword.setPullLoadEnable(false);
		// 设置允许刷新
		xlv_my_keyword.setPullRefreshEnable(true);
		xlv_my_keyword.setVerticalScrollBarEnabled(false);
		xlv_my_keyword.setCacheColorHint(0);
		xlv_my_keyword.setXListViewListener(this);
		getMyKeyword(null); //获取我加价后的关键词，包括审核状态
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 弹出提示框
	 */
	public void martNoDataDialog() {
		// Builds a dialog from market_dialog whose yes button dismisses it. show comes before
		// setContentView because the dialog's window must exist before it can take the custom
		// view.
		try {
			View v = LayoutInflater.from(this.getActivity()).inflate(R.layout.market_dialog, null);
			yes_btn = (Button) v.findViewById(R.id.yes_btn);
			dialogno = new AlertDialog.Builder(this.getActivity()).create();
			dialogno.getWindow().setGravity(Gravity.CENTER);

			dialogno.show();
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
		//这里是写给接口的固定值
		client_key = "YOUR_CLIENT_KEY";
		// Credentials and ids are read again from the msd preferences before every request, so a
		// token saved elsewhere in the meantime is picked up.
		device_id = FDSharedPreferencesUtil.get(context,"msd","device_id");
		token = FDSharedPreferencesUtil.get(context, "msd", "token");
		doc_id = FDSharedPreferencesUtil.get(context, "msd", "doc_id");
		subject_id = FDSharedPreferencesUtil.get(context, "msd", "subject_id");
		province_id = FDSharedPreferencesUtil.get(context,"msd", "province_id");
	}

	/**
	 * @Title: getMyKeyword
	 * @Description: 获取我加价后的关键词，包括审核状态
	 * @param: @param requestTag
	 * @return: void
	 */
	private void getMyKeyword(String requestTag) {
		// keys and values are paired by index, so both arrays must keep the same order and length.
		String[] keys = { "client_key", "device_id", "token", "doc_id", "province_id", "page", "count_per_page" };
		getData();
		String[] values = { client_key, device_id, token, doc_id, province_id, String.valueOf(page), String.valueOf(count_per_page)};
		// The reply reaches myKeywordHandler, which reads it as a map, whereas addKeyword's
		// getString reply is read as plain text.
		netManagement.getJson(context, myKeywordHandler, keys, values, Interfaces.ADD_KEYWORD_LIST, requestTag);

	}
	/**
	 * @Title: addKeyword
	 * @Description: 新增关键词加价
	 * @param: @param keyname
	 * @return: void
	 */
	private void addKeyword(String requestTag,String keyname) {
		String[] keys = { "client_key", "device_id", "token", "doc_id", "subject_id","province_id","keyname"};
		getData();
		String[] values = { client_key, device_id, token, doc_id, subject_id,province_id,keyname};
		netManagement.getString(context, addKeywordHandler, keys, values, Interfaces.DOCTOR_ADD_KEYWORD, requestTag);
	}
	/**
	 * 返回结果后获取关键词列表
	 * */
	private final Handler myKeywordHandler = new Handler() {
		public void handleMessage(Message msg) {
			HashMap<String, Object> result = null;
			switch (msg.what) {
			case 2002:
				result = (HashMap<String, Object>) msg.obj;
				String state = result.get("state").toString();
				// Any reply that is not a success steps page back, so a failed load-more can retry
				// the same page. For example, state -10001 contains 10001 but also -10001, so it
				// counts as a failure. The page > 0 test keeps page from going below 0.
				if (!(state.contains("10001")&&!state.contains("-10001")) && page > 0) {
					page--;
				}
				if(state.contains("10001") && !state.contains("-10001")){
					int total_page =Integer.parseInt(result.get("total_page").toString());
					// More pages remain when total_page - 1 > page. With total_page 3, page 1
					// enables load-more and page 2 disables it.
					if (total_page - 1 > page) {
						xlv_my_keyword.setPullLoadEnable(true);
					}else
						xlv_my_keyword.setPullLoadEnable(false);
					try {
						ArrayList<HashMap<String, Object>> add_price_list = (ArrayList<HashMap<String, Object>>) result.get("add_keyword_list");
						// Appends rather than replaces, which is why onRefresh clears data before
						// requesting page 0.
						data.addAll(add_price_list);
						if(data.size()>0){
							nodata.setVisibility(View.GONE);
							xlv_my_keyword.setVisibility(View.VISIBLE);
						}else{
							nodata.setVisibility(View.VISIBLE);
							xlv_my_keyword.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					Date date = new Date();
					SimpleDateFormat fm = new SimpleDateFormat("MM-dd HH:mm:ss");
					String update = fm.format(date);
					// The time of this successful load is saved, and onRefresh shows it as the
					// list's refresh time on the next pull.
					FDSharedPreferencesUtil.save(context, "msd", "historytrade_update", update);
					adapter.notifyDataSetChanged();
				}else if(state.contains("-10001")){
					Log.d("ww", "参数不完整");
					return;
				}else if(state.contains("-10002")){
					// An expired or displaced login opens LoginActivity without finishing the
					// current activity.
					FDToastUtil.show(getActivity(), "你的账号已过期或在其他地方登录，请重新登录");
					Intent intent = new Intent();
					intent.setClass(MyKeywordFragment.this.getActivity(), LoginActivity.class);
					MyKeywordFragment.this.startActivity(intent);
					System.out.println("安全验证失败");
					Log.d("ww", "安全验证失败");
					return;
				}else if(state.contains("-10003")){
					Log.d("ww", "系统错误，请稍后重试！");
				}
				break;
			}
		};
	};
	/**
	 * 返回结果后添加关键词加价
	 * */
	private final Handler addKeywordHandler = new Handler() {
		public void handleMessage(Message msg) {
			String state = null;
			switch (msg.what) {
			case 2002:
				state = msg.obj.toString();
				// Same success rule as the list handler: the state must contain 10001 but not
				// -10001.
				if(state.contains("10001") && !state.contains("-10001")){
					FDToastUtil.show(getActivity(), "关键词添加成功,请耐心等待审核");
					// Reloads from page 0 so the new keyword appears with its pending status.
					onRefresh();
					return;
				}else if(state.contains("-10001")){
					Log.d("ww", "参数不完整");
					return;
				}else if(state.contains("-10002")){
					FDToastUtil.show(getActivity(), "你的账号已过期或在其他地方登录，请重新登录");
					Intent intent = new Intent();
					intent.setClass(MyKeywordFragment.this.getActivity(), LoginActivity.class);
					MyKeywordFragment.this.startActivity(intent);
					System.out.println("安全验证失败");
					Log.d("ww", "安全验证失败");
					return;
				}else if(state.contains("-10003")){
					Log.d("ww", "系统错误，请稍后重试！");
				}else if(state.contains("-10005")){
					FDToastUtil.show(getActivity(), "你所添加的关键词已存在或已有人添加");
				}else if(state.contains("-10004")){
					FDToastUtil.show(getActivity(), "你所添加的关键词已存在或已有人添加");
				}
				break;
			}
		};
	};


	@Override
	public void onRefresh() {
		// Full reload: the saved time labels the pull header, then rows and page are reset before
		// page 0 is requested. The header is closed right after the request is sent.
		String client_update =FDSharedPreferencesUtil.get(context, "msd",
				"historytrade_update");
		xlv_my_keyword.setRefreshTime(client_update);
		data.clear();
		page = 0;
		getMyKeyword(null);
		xlv_my_keyword.stopRefresh();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoadMore() {
		// page advances before the request; myKeywordHandler steps it back if the reply is not a
		// success.
		page++;
		getMyKeyword(null);
	}
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // Reloads when the returning activity sets result code 1. The request code is not
		 // checked, and any other result leaves the list as it is.
		 switch (resultCode) {
			case 1:
				onRefresh();
				break;

			}
	 }
}
