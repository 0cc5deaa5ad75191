/*
 * Shows a paged, pull-to-refresh list of case history records fetched from the server, and opens a
 * detail screen for a tapped record. onCreate wires the XListView to the shared list through the
 * adapter and sends the first request. onRefresh and onLoadMore set page and tag, then call
 * loadData, which reads the stored credentials and sends them through NetManagement. The response
 * arrives in dataHandler as message 2002; tag decides whether rows are replaced or appended, and
 * total_page decides whether load-more stays enabled.
 */
package com.norterix.net.microsearchdoctor.emr;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.ImportEMRAdapter;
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
 * Description:导入病历fragment
 */
public class ImportEMRFragment extends BaseFragment implements XListView.IXListViewListener,View.OnClickListener,AdapterView.OnItemClickListener{
    private XListView improtemr_lv;
    private ImportEMRAdapter adapter;
    /**
     * Rows behind the adapter, one map per record keyed by server field names; cleared on refresh
     * and appended to on load-more.
     */
    private ArrayList<HashMap<String, Object>> list = new ArrayList<>();// 定义数据集
    private Context context;							//上下文
    private String client_key;						//客户端key
    private String device_id;						//软件系统码
    private String token;							//用户token
    private String doc_id;							//用户id
    /**
     * Zero-based page index sent to the server; onLoadMore raises it, and a failed load-more
     * lowers it again.
     */
    private int page = 0;							//页数
    private String count_per_page;					//每页条目数
    /**
     * Total page count from the last successful response.
     */
    private int total_page = 1;						//总页数
    NetManagement mNetManagement;					//网络请求
    private ViewGroup mainView;						//view
    
    /**
     * Receives request results from NetManagement; only message 2002, the case history list
     * result, is handled.
     */
    private Handler dataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 病历列表请求结果
                case 2002:
                    // Both indicators are stopped before the state is checked, so they stop
                    // whatever the result.
                    improtemr_lv.stopLoadMore();
                    improtemr_lv.stopRefresh();
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                    String state = result.get("state").toString().trim();
                    if (null != state && !"".equals(state)) {
                        //成功
                        if(state.contains("10001")&&!state.contains("-10001")){
                            total_page = Integer.parseInt(result.get("total_page").toString().trim());
                            result.size();
                            // Load-more stays on only while pages remain; with total_page 3 and
                            // page 1, 2 > 1 enables it, while with page 2, 2 > 2 disables it.
                            if (total_page - 1 > page) {
                            	improtemr_lv.setPullLoadEnable(true);
                            } else {
                            	improtemr_lv.setPullLoadEnable(false);
                            }

                            @SuppressWarnings("unchecked")
                            ArrayList<HashMap<String, Object>> data_list = (ArrayList<HashMap<String, Object>>) result.get("list");
                            //0刷新 1加载更多
                            if(tag.equals("0")){
                                list.removeAll(list);
                                adapter.notifyDataSetChanged();
                            }
                            list.addAll(data_list);
                            adapter.notifyDataSetChanged();
                            // The time of this successful load is stored as remind_update, which
                            // onRefresh later shows as the last refresh time.
                            Date date = new Date();
                            SimpleDateFormat fm = new SimpleDateFormat("MM-dd HH:mm:ss");
                            String update = fm.format(date);
                            FDSharedPreferencesUtil.save(context,"msd","remind_update",update);

                        }//参数不完整
                        else if(state.contains("-10001")){
                            Log.d("ww","参数不完整");
                            // Undoes the increment from onLoadMore so the next load-more asks for
                            // the same page again.
                            if (tag.equals("1") && page > 0) {
                                page--;
                            }
                        }//安全验证失败
                        else if(state.contains("-10002")){
                            // Security check failed, for example an expired token or a login
                            // elsewhere, so the user is sent to the login screen.
                            FDToastUtil.show(getActivity(),"你的账号已过期或在其他地方登录，请重新登录");
                            Intent intent = new Intent();
                            intent.setClass(getActivity(),LoginActivity.class);
                            startActivity(intent);
                            System.out.println("安全验证失败");
                            Log.d("ww","安全验证失败");
                        }//系统错误
                        else if(state.contains("-10003")){
                            Log.d("ww","系统错误，请稍后重试！");
                            if (tag.equals("1") && page > 0) {
                                page--;
                            }
                        }
                    }
                    break;
            }
        }
    };
    /**
     * Mode of the pending request, "0" for refresh and "1" for load more; the handler reads it
     * when the response arrives, so it must be set before loadData is called.
     */
    String tag = "0";

    /**
     * 生命周期 OnCreate
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is inflated here so its list can be set up; onCreateView then returns this same
        // view.
        if (mainView == null) {
            mainView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.importemrfragment, null);
        }
        context = getActivity();
        mNetManagement = NetManagement.getNetManagement();
        adapter = new ImportEMRAdapter(getActivity(),list);
        improtemr_lv = (XListView) mainView.findViewById(R.id.improtemr_lv);
        // Load-more starts off until a response shows that more pages exist.
        improtemr_lv.setPullLoadEnable(false);
        improtemr_lv.setPullRefreshEnable(true);
        improtemr_lv.setXListViewListener(this);
        improtemr_lv.setAdapter(adapter);
        improtemr_lv.setVerticalScrollBarEnabled(false);
        improtemr_lv.setCacheColorHint(0);
        improtemr_lv.setOnItemClickListener(this);
        // First request uses page 0 and the default tag "0", and shows a loading message.
        loadData("请稍后。。");
    }

    @Override
    public void onResume() {
        super.onResume();

        mNetManagement = NetManagement.getNetManagement();

    }

    /**
     * 加载数据
     */
    public void loadData(String loadingMessage){
        // Keys and values are matched by position; search is sent empty.
        String[] keys = {"client_key", "device_id", "token", "doc_id", "search", "page", "count_per_page"};
        // getData must run first, because the values array reads the fields it fills.
        getData();
        String[] values = {client_key, device_id, token, doc_id, "", page + "", count_per_page};
        mNetManagement.getJson(context, dataHandler, keys, values, Interfaces.GET_CASE_HISTORY_LIST, loadingMessage);
    }



    /**
     * 获取数据
     */
    private void getData(){
        client_key = "YOUR_CLIENT_KEY";
        // Device id, token and doc id come from the "msd" preferences.
        device_id = FDSharedPreferencesUtil.get(context, "msd","device_id");
        token = FDSharedPreferencesUtil.get(context, "msd","token");
        doc_id = FDSharedPreferencesUtil.get(context, "msd","doc_id");
        // Page size is sent as a string.
        count_per_page = "20";
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflates only when onCreate has not already created the view.
        if (mainView == null) {
            mainView = (ViewGroup) inflater.inflate(R.layout.activity_emr_manager, null);
        }
        return mainView;
    }

    @Override
    public void onRefresh() {
        // Shows the time of the last successful load while the list reloads.
        String client_update = FDSharedPreferencesUtil.get(context,"msd","remind_update");
        improtemr_lv.setRefreshTime(client_update);
        // A refresh always restarts from the first page; loadData(null) passes no loading message.
        page = 0;
        tag = "0";
        loadData(null);
    }

    @Override
    public void onLoadMore() {
        // The page is raised before the request; the handler lowers it again on a -10001 or -10003
        // response.
        page++;
        tag="1";
        loadData(null);
    }

    @Override
    public void onClick(View view) {

    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position1, long id) {
        // 减去列表头部
        int position = position1 - 1;
        Intent intent = new Intent(getActivity(),EditDetailActivity.class);
        // The record's case_history_id is passed as medical_record_id, together with the member's
        // thumbnail, name and sex.
        intent.putExtra("medical_record_id",list.get(position).get("case_history_id").toString().trim());
        intent.putExtra("member_head_thumbnail",list.get(position).get("member_head_thumbnail").toString().trim());
        intent.putExtra("name",list.get(position).get("member_name").toString().trim());
        intent.putExtra("sex",list.get(position).get("sex").toString().trim());
        getActivity().startActivity(intent);
	}

	
	
}
