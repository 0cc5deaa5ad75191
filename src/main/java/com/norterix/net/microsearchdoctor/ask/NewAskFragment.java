package com.norterix.net.microsearchdoctor.ask;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.imagecache.FDImageLoader;
import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.base.BaseFragment;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.login.LoginActivity;
import com.norterix.net.microsearchdoctor.marketing.keyword.KeywordActivity;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class NewAskFragment extends BaseFragment implements XListView.IXListViewListener {
	private Context context;
	private ViewGroup mainView;
	private final ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private NewAskAdapter adapter;
	private int page = 0;
	private XListView remind_lv;

	private NewAskReceiver receiver;

	private String client_key;
	private String device_id;
	private String token;
	private String doc_id;
	private String count_per_page;
	NetManagement mNetManagement;
	FDImageLoader mFdImageLoader;
	private int limit_begin;
	private int total_page = 1;

	private LinearLayout rl_no_data;
	private Button btn_answer;
	private TextView tv_hint2;
	Dialog dialogno;
	Button yes_btn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mainView == null) {
			mainView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(
					R.layout.ask_new_fragment, null);
		}
		context = getActivity();
		mNetManagement = NetManagement.getNetManagement();

		mFdImageLoader = FDImageLoader.getInstance(context);
		mFdImageLoader.setBitmapShow(true);
		mFdImageLoader.setImageUpperLimitPix(1000);
		mFdImageLoader.setImageSubDirInSDCard("msd");
        tv_hint2 = (TextView) getActivity().findViewById(R.id.tv_hint2);

		rl_no_data = (LinearLayout) mainView.findViewById(R.id.rl_no_data);
		btn_answer = (Button) mainView.findViewById(R.id.btn_answer);
		btn_answer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (FDSharedPreferencesUtil.get(getActivity(), "msd", "is_authen").equals("1")) {
					Intent intent = new Intent(getActivity(), KeywordActivity.class);
					getActivity().startActivity(intent);
				} else {
					renZhengDialog();
				}
			}

		});

		adapter = new NewAskAdapter(getActivity(), list);
		remind_lv = (XListView) mainView.findViewById(R.id.myOder_lv);
		remind_lv.setPullLoadEnable(false);
		remind_lv.setPullRefreshEnable(true);
		remind_lv.setXListViewListener(this);
		remind_lv.setAdapter(adapter);
		remind_lv.setVerticalScrollBarEnabled(false);
		remind_lv.setCacheColorHint(0);
		remind_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			    try{
			        // the list view's header takes the first position
			        position = position -1;
                    TextView  new_order_tv1 = (TextView) view.findViewById(R.id.new_order_tv1);
                    if(new_order_tv1 != null&&new_order_tv1.isShown()){
                    	new_order_tv1.setVisibility(View.GONE);
                    	String phone = FDSharedPreferencesUtil.get(context, "login", "phone");
                    	SharedPreferences.Editor editor = FDSharedPreferencesUtil.getEditor(context,phone+"_unread_question");
                    	editor.remove(list.get(position).get("question_id").toString().trim());
                    	editor.commit();
                    	String unread_count = 	FDSharedPreferencesUtil.get(context,phone+"_unread_question","unread_count");
                    	int count = Integer.parseInt(unread_count);
                    	count--;
						if(count!=0) {
                            FDSharedPreferencesUtil.save(context,phone + "_unread_question", "unread_count", count + "");
                        }else{
                            tv_hint2.setVisibility(View.GONE);
                            FDSharedPreferencesUtil.save(context,phone + "_unread_question", "unread_count", "0");
                        }
                    }
                    Intent intent = new Intent(getActivity(), AskReferingActivity1.class);
                    intent.putExtra("question_content", list.get(position).get("question_content").toString().trim());
                    intent.putExtra("question_time", list.get(position).get("question_time").toString().trim());
                    intent.putExtra("nickname", list.get(position).get("nickname").toString().trim());
                    intent.putExtra("question_id", list.get(position).get("question_id").toString().trim());
                    intent.putExtra("head_thumb", list.get(position).get("head_thumb").toString().trim());
                    intent.putExtra("last_region_name", DataUtils.getString(list.get(position), "last_region_name").toString().trim());
					Map<String, Object> map = list.get(position);
					for (String key:map.keySet()){
						if(map.get(key) == null) {
							map.put(key,"");
						}
					}
                    intent.putExtra("map", (HashMap<String, Object>)map);
                    startActivity(intent);
                }catch(Exception  e){
			        e.printStackTrace();
                }


			}
		});
	}

	public void renZhengDialog() {
		 try {
		 View v=LayoutInflater.from(getActivity()).inflate(R.layout.renzhengdoc_dialog, null);
		 yes_btn=(Button) v.findViewById(R.id.yes_btn);
		 dialogno=new AlertDialog.Builder(getActivity()).create();
		 dialogno.getWindow().setGravity(Gravity.CENTER);//浮在中央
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



	@Override
	public void onResume() {
		super.onResume();
		receiver = new NewAskReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.norterix.net.microsearchdoctor.action.new_question");
		context.registerReceiver(receiver, filter);
		page = 0;
		tag = "0";
		loadData(null);
	}

	public void loadData(String extra) {
		context = getActivity();
		System.out.println("context-->.>>>>" + context);
		String keys[] = new String[] { "client_key", "device_id", "token",
				"doc_id", "page", "count_per_page", "limit_begin" };

		getData();

		String values[] = new String[] { client_key, device_id, token, doc_id,
				page + "", count_per_page, limit_begin + "" };
		mNetManagement.getJson(context, dataHandler, keys, values,
				Interfaces.doc_question_list, extra);
	}

	private void getData() {
		System.out.println("context----------->" + context);

		client_key = "YOUR_CLIENT_KEY";
		device_id = FDSharedPreferencesUtil.get(context,
				"msd", "device_id");
		token = FDSharedPreferencesUtil.get(context,
				"msd", "token");
		doc_id = FDSharedPreferencesUtil.get(context,
				"msd", "doc_id");
		
		count_per_page = "6";
		limit_begin = page * Integer.parseInt(count_per_page);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (mainView == null) {
			mainView = (ViewGroup) inflater.inflate(R.layout.ask_new_fragment,
					null);
		}
		return mainView;
	}

	@Override
	public void onPause() {
		super.onPause();
		context.unregisterReceiver(receiver);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ViewGroup mViewGroup = ((ViewGroup) mainView.getParent());
		if (mViewGroup != null) {
			mViewGroup.removeView(mainView);
		}
	}

	private final Handler dataHandler = new Handler() {

		@SuppressWarnings({ "unchecked" })
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2003:
				remind_lv.stopLoadMore();
				remind_lv.stopRefresh();
				if (tag.equals("1")) {
					page--;
				}
				Log.w("doc_question_list", "加载数据失败！");
				FDToastUtil.show(context, "加载数据失败！");
				break;
			case 2002:
				remind_lv.stopLoadMore();
				remind_lv.stopRefresh();
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				String state = result.get("state").toString().trim();
				if (state != null && !state.equals("")) {
					if (state.contains("10001")
							&& !state.contains("-10001")) {
						total_page = Integer.parseInt(result.get("total_page")
								.toString().trim());
						if (total_page == 0) {
							rl_no_data.setVisibility(View.VISIBLE);
						} else {
							rl_no_data.setVisibility(View.GONE);
						}

						if (total_page - 1 > page) {
							remind_lv.setPullLoadEnable(true);
						} else {
							remind_lv.setPullLoadEnable(false);
						}
						
						ArrayList<HashMap<String, Object>> data_list = (ArrayList<HashMap<String, Object>>) result
								.get("question");

						if (tag.equals("0")) {
							list.clear();
						}

						list.addAll(data_list);
						System.out.println(list);

						Date date = new Date();

						SimpleDateFormat fm = new SimpleDateFormat(
								"MM-dd HH:mm:ss");
						String update = fm.format(date);

						FDSharedPreferencesUtil.save(context,
								"msd", "remind_update",
								update);
						adapter.notifyDataSetChanged();
					} else {
						if (state.contains("-10002")) {
							Log.d("ww", "参数不完整");
						} else {
							if (state.contains("-10002")) {
								FDToastUtil.show(
										NewAskFragment.this.getActivity(),
										"你的账号已过期或在其他地方登录，请重新登录");
								Intent intent = new Intent();
								intent.setClass(
										NewAskFragment.this.getActivity(),
										LoginActivity.class);
								NewAskFragment.this.startActivity(intent);
								NewAskFragment.this.getActivity().finish();
								System.out.println("安全验证失败");
								Log.d("ww", "安全验证失败");
							} else {
								if (state.contains("-10003")) {
									Log.d("ww", "系统错误，请稍后重试！");
								}
							}
						}
					}
				}
				break;
			}
		}
	};
	String tag = "0";

	@Override
	public void onRefresh() {
		String client_update = FDSharedPreferencesUtil.get(context,
				"msd", "remind_update");

		remind_lv
				.setRefreshTime(client_update);

		page = 0;
		tag = "0";
		loadData(null);
	}

	@Override
	public void onLoadMore() {
		page++;
		tag = "1";
		loadData(null);
	}

	private class NewAskReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
				String keys[] = new String[]{"client_key", "device_id", "token",
                        "doc_id", "page", "count_per_page", "limit_begin"};
				String values[] = new String[]{client_key, device_id, token, doc_id,
                        page + "", count_per_page, limit_begin + ""};
				mNetManagement.getJson(context, dataHandler, keys, values,
                        Interfaces.doc_question_list, null);
				adapter.notifyDataSetChanged();
				//更新数据
				String phone = FDSharedPreferencesUtil.get(context, "login", "phone");
				FDSharedPreferencesUtil.get(context,phone+"_unread_question","unread_count");
                tv_hint2.setVisibility(View.VISIBLE);
		}

	}
}
