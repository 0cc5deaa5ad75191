/*
 * Shows the doctor's case-history records as a pull-to-refresh list, fetched page by page from the
 * server and removable by long-press. loadData fills the request fields through getData and posts
 * a request whose reply reaches dataHandler. dataHandler either clears the shared list or extends
 * it, depending on tag, and then refreshes the adapter. onRefresh and onLoadMore set page and tag
 * before each load, and the reply handler reads tag when the answer arrives. Deleting goes through
 * a confirmation dialog whose own handler reloads the list on success, using the static
 * emrMainActivity link that the hosting activity assigns.
 */
package com.norterix.net.microsearchdoctor.emr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.kwapp.net.fastdevelop.utils.FDToastUtil;
import com.calreto.tools.DataUtils;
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

public class CaseHistoryList extends BaseFragment implements XListView.IXListViewListener, View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Request parameters, refilled by getData before every request from a fixed client key, the
     * msd shared preferences and a page size of 20.
     */
    private String client_key;
    private String device_id;
    private String token;
    private String count_per_page;
    private String doc_id;
    private ViewGroup mainView;
    private ImportEMRAdapter adapter;
    /**
     * Backing data for adapter, which is built over this same instance, so each change here is
     * followed by notifyDataSetChanged.
     */
    private final ArrayList<HashMap<String, Object>> list = new ArrayList<>();
    private XListView improtemr_lv;
    /**
     * Page index sent with each list request; it starts at 0, onRefresh resets it to 0 and
     * onLoadMore increments it.
     */
    private int page = 0;
    private int total_page = 1;
    private LinearLayout ll_no_data;
    NetManagement mNetManagement;
    private Context context;
    /**
     * Assigned by EMRMainActivity.onCreate; the delete handler reaches the activity's list
     * fragment through it, so deletion assumes that activity has been created.
     */
    public static EMRMainActivity emrMainActivity;
    Dialog dialogno;
    Button yes_btn;

    /**
     * Shows a centred dialog built from renzhengdoc_dialog, whose yes button only dismisses it.
     * setContentView comes after show() because an AlertDialog builds its own content when first
     * shown, and that would replace a view set earlier.
     */
    public void renZhengDialog() {
        try {

            LayoutInflater factory = LayoutInflater.from(getActivity());
            final View v = factory.inflate(R.layout.renzhengdoc_dialog, null);
            yes_btn = (Button) v.findViewById(R.id.yes_btn);
            dialogno = new android.app.AlertDialog.Builder(getActivity()).create();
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

    /**
     * Receives list replies as what 2002, with a map holding state, total_page and list; other
     * message codes are ignored. The refresh and load-more indicators stop first, so they end
     * whatever the state turns out to be.
     */
    private final Handler dataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2002: {// 获取远程数据
                    improtemr_lv.stopLoadMore();
                    improtemr_lv.stopRefresh();

                    @SuppressWarnings("unchecked")
					HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                    String state = result.get("state").toString().trim();
                    // The state is matched by substring in branch order. The success test also
                    // excludes "-10001" because that text contains "10001". State "10001" takes
                    // the success branch, while "-10001" falls through to the parameter-error
                    // branch.
                    if (state == null || "".equals(state)) {

                    } else if (state.contains("10001") && !(state.contains("-10001"))) {
                        ll_no_data.setVisibility(View.GONE);
                        improtemr_lv.setVisibility(View.VISIBLE);
                        // total_page is parsed from the reply text, so a non-numeric value throws
                        // NumberFormatException here before the list is touched.
                        total_page = Integer.parseInt(result.get("total_page").toString().trim());
                        ArrayList<HashMap<String, Object>> data_list = (ArrayList<HashMap<String, Object>>) result.get("list");
                        // Clearing before addAll means a refresh shows only the returned page,
                        // while an append keeps the rows already loaded.
                        if (tag.equals("0")) {
                            list.removeAll(list);
                            adapter.notifyDataSetChanged();
                        }
                        list.addAll(data_list);
                        adapter.notifyDataSetChanged();
                        // Records the time of this successful load in MM-dd HH:mm:ss form under
                        // remind_update; onRefresh shows it as the last refresh time.
                        Date date = new Date();
                        SimpleDateFormat fm = new SimpleDateFormat("MM-dd HH:mm:ss");
                        String update = fm.format(date);
                        FDSharedPreferencesUtil.save(context, "msd", "remind_update", update);
                    } else if (state.contains("-10001")) {
                        Log.d("ww", "参数不完整");
                    } else if (state.contains("-10002")) {
                        FDToastUtil.show(getActivity(), "你的账号已过期或在其他地方登录，请重新登录");
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), LoginActivity.class);
                        startActivity(intent);
                        System.out.println("安全验证失败");
                        Log.d("ww", "安全验证失败");
                    } else if (state.contains("-10003")) {
                        Log.d("ww", "系统错误，请稍后重试！");
                        // An error state swaps the list for the no-data layout; the success branch
                        // swaps them back.
                        ll_no_data.setVisibility(View.VISIBLE);
                        improtemr_lv.setVisibility(View.GONE);
                    }
                }
                break;
                default:
                    break;
            }
        }
    };
    // "0" replaces the list with the loaded page, "1" appends it
    String tag = "0";

    /**
     * Sends one list request for the current page. getData must run before values is built,
     * because the array takes the field values as they are at that moment.
     */
    public void loadData() {
        String[] keys = {"client_key", "device_id", "token", "doc_id", "search", "page", "count_per_page"};
        getData();
        String[] values = {client_key, device_id, token, doc_id, "", page + "", count_per_page};
        mNetManagement.getJson(context, dataHandler, keys, values, Interfaces.GET_CASE_HISTORY_LIST, null);
    }

    /**
     * Reads device_id, token and doc_id from preferences on every call, so a new login is picked
     * up by the next request.
     */
    private void getData() {
        client_key = "YOUR_CLIENT_KEY";
        device_id = FDSharedPreferencesUtil.get(context, "msd", "device_id");
        token = FDSharedPreferencesUtil.get(context, "msd", "token");
        doc_id = FDSharedPreferencesUtil.get(context, "msd", "doc_id");
        count_per_page = "20";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // init needs mainView, so it runs after inflation and before the view is returned.
        mainView = (ViewGroup) inflater.inflate(R.layout.importemrfragment, null);
        init();
        return mainView;
    }

    public void init() {
        // context comes from getActivity() and is used by later requests, preferences and dialogs,
        // so init must run while the fragment is attached.
        context = getActivity();
        mNetManagement = NetManagement.getNetManagement();
        ll_no_data = (LinearLayout) mainView.findViewById(R.id.ll_no_data);
        adapter = new ImportEMRAdapter(getActivity(), list);
        improtemr_lv = (XListView) mainView.findViewById(R.id.improtemr_lv);
        // Only pull-to-refresh is enabled here; pull-up loading is switched off.
        improtemr_lv.setPullLoadEnable(false);
        improtemr_lv.setPullRefreshEnable(true);
        improtemr_lv.setXListViewListener(this);
        improtemr_lv.setAdapter(adapter);
        improtemr_lv.setVerticalScrollBarEnabled(false);
        improtemr_lv.setCacheColorHint(0);
        improtemr_lv.setOnItemClickListener(this);
        improtemr_lv.setOnItemLongClickListener(this);
        // First load, with the initial page 0 and tag "0".
        loadData();
    }

    @Override
    public void onRefresh() {
        // Shows the time of the last successful load, then reloads page 0 in replace mode.
        String client_update = FDSharedPreferencesUtil.get(context, "msd", "remind_update");
        improtemr_lv.setRefreshTime(client_update);
        page = 0;
        tag = "0";
        loadData();
    }

    @Override
    public void onLoadMore() {
        // Advances to the next page in append mode, so the reply is added after the rows already
        // shown.
        page++;
        tag = "1";
        loadData();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position1, long id) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request/result pair 10001/10002 triggers a reload, which reuses the current
        // page and tag.
        if (requestCode == 10001 && resultCode == 10002) {
            loadData();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // The position is shifted down by one before indexing list, so row position 1 reads list
        // index 0.
        final String case_history_id = DataUtils.getString(list.get(position - 1), "case_history_id");
        deleteCaseHistory(case_history_id);
        return false;
    }

    /**
     * Asks for confirmation, then sends the record id under the key medical_record_id; the reply
     * arrives on the local handler as a plain string.
     */
    public void deleteCaseHistory(final String case_history_id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("是否删除病历?");
        builder.setTitle("提示");
        builder.setCancelable(true);
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 2002: {
                        String result = null;
                        // A payload that is not a String leaves result null, and the reply is
                        // ignored.
                        if (msg.obj != null && msg.obj instanceof String) {
                            result = (String) msg.obj;
                        }
                        if (result == null) {
                            break;
                        }
                        // Same substring order as dataHandler: "10001" without a leading minus
                        // counts as success.
                        if (result.contains("10001") && !(result.contains("-10001"))) {
                            FDToastUtil.show(context, "删除病历成功");
                            // Reloads through the activity's list fragment and then through this
                            // fragment, both with the current page and tag.
                            CaseHistoryList.emrMainActivity.inemr.loadData();
                            loadData();
                        } else if (result.contains("-10001")) {
                            Log.d("ww", "参数不完整");
                        } else if (result.contains("-10002")) {
                            FDToastUtil.show(context, "你的账号已过期或在其他地方登录，请重新登录");
                            Intent intent = new Intent();
                            intent.setClass(context, LoginActivity.class);
                            startActivity(intent);
                            Log.d("ww", "安全验证失败");
                        } else if (result.contains("-10003")) {
                            Log.d("ww", "系统错误，请稍后重试！");
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
        };
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String[] keys = {"client_key", "device_id", "token", "doc_id",
                        "medical_record_id"};
                // Refreshes the parameter fields before values is built, as loadData does.
                getData();
                String[] values = {client_key, device_id, token, doc_id, case_history_id};
                mNetManagement.getString(context, handler, keys, values,
                        Interfaces.DELETE_MEDICAL_RECORD, null);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("否",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

}
