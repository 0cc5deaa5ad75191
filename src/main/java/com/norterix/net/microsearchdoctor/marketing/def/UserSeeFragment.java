/*
 * Shows a paged list of user view records for the stored doctor account, filling a pull-to-refresh
 * XListView from server requests. onRefresh clears the rows and asks for page 0, and onLoadMore
 * asks for the next page. Both go through getUserSee, which reads credentials from the "msd"
 * preferences and hands userSeeHandler to NetManagement. The handler appends returned rows to the
 * shared data list, decides whether loading more stays enabled, and swaps the no-data layout for
 * the list once rows arrive. The page field is the paging state shared between the listeners and
 * the handler.
 */
package com.norterix.net.microsearchdoctor.marketing.def;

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

public class UserSeeFragment  extends BaseFragment implements XListView.IXListViewListener {

    View contentView;
    Context context;
    NetManagement netManagement;
    XListView xlv_user_see;
    ArrayList<HashMap<String, Object>> data;
    SimpleAdapter adapter;
    FDImageLoader imageLoader;

    /**
     * Zero-based index of the page last requested; onLoadMore raises it before a request, and
     * userSeeHandler lowers it again when a response is not accepted.
     */
    int page = 0;
    int count_per_page = 10;
    String client_key,device_id,token,doc_id;
    RelativeLayout nodataLayout;
    Dialog dialogno;
    Button yes_btn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_user_see, null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        contentView.setLayoutParams(params);

        initView();
        return contentView;
    }
    private void initView() {
        context = getActivity();
        nodataLayout = (RelativeLayout) contentView.findViewById(R.id.nodata);
        // The no-data layout stays visible and the list hidden until a response brings at least
        // one row.
        nodataLayout.setVisibility(View.VISIBLE);
        xlv_user_see = (XListView) contentView.findViewById(R.id.xlv_user_see);
        xlv_user_see.setVisibility(View.GONE);
        netManagement = NetManagement.getNetManagement();
        imageLoader = FDImageLoader.getInstance(context);
        imageLoader.setBitmapShow(true);
        imageLoader.setImageSubDirInSDCard("msd");
        data = new ArrayList<HashMap<String, Object>>();
        // Each map returned by the server is bound by key to the four text views of item_user_see,
        // so rows are displayed from their account, user_ip, see_time and charging entries.
        adapter = new SimpleAdapter(context, data, R.layout.item_user_see,
                new String[] { "account", "user_ip","see_time","charging"},
                new int[] { R.id.tv_account, R.id.tv_user_ip,R.id.tv_see_time,R.id.tv_charging}){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = super.getView(position, convertView, parent);
                    // Rows alternate background by position: row 0 is grey #f4f4f4, row 1 white,
                    // row 2 grey again. The colour is also set on recycled views, since a view
                    // reused at a new position still carries the colour of its old one.
                    if (position % 2 == 0) {
                        convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
                    } else {
                        convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
                    }
                } else {
                    if (position % 2 == 0) {
                        convertView.setBackgroundColor(Color.parseColor("#f4f4f4"));
                    } else {
                        convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
                    }
                }
                return super.getView(position, convertView, parent);
            }
        };
        xlv_user_see.setAdapter(adapter);
        // Loading more starts off; userSeeHandler turns it on only when the server reports pages
        // beyond the current one.
        xlv_user_see.setPullLoadEnable(false);
        xlv_user_see.setPullRefreshEnable(true);
        xlv_user_see.setVerticalScrollBarEnabled(false);
        xlv_user_see.setCacheColorHint(0);
        xlv_user_see.setXListViewListener(this);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads the list from page 0. Rows arrive through userSeeHandler.
        onRefresh();
    }


    public void martNoDataDialog(){

        try {
            // setContentView runs after show because AlertDialog installs its own content when it
            // is first shown, which would replace a layout set earlier.
            View dialogViewno = LayoutInflater.from(getActivity()).inflate(R.layout.market_dialog, null);
            yes_btn = (Button)dialogViewno.findViewById(R.id.yes_btn);
            AlertDialog.Builder builderno = new AlertDialog.Builder(getActivity());
            dialogno = builderno.create();
            dialogno.getWindow().setGravity(Gravity.CENTER);
            dialogno.show();

            dialogno.setContentView(dialogViewno);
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
     * Re-reads device_id, token and doc_id from the "msd" preferences on each request, so a new
     * login is picked up without recreating the fragment.
     */
    private void getData() {
        client_key="YOUR_CLIENT_KEY";
        device_id = (String) FDSharedPreferencesUtil.get(context, "msd",
                "device_id");
        token = (String) FDSharedPreferencesUtil.get(context, "msd", "token");
        doc_id = (String) FDSharedPreferencesUtil.get(context, "msd", "doc_id");
    }


    private void getUserSee(String message) {

        // keys and values are matched by position, so both arrays must keep the same order; page
        // and count_per_page are sent as decimal strings, e.g. page 2 becomes "2".
        String[] keys ={"client_key","device_id","token","doc_id","page","count_per_page"};
        getData();
        String[] values = {client_key,device_id,token,doc_id,page+"",count_per_page+""};
        netManagement.getJson(context, userSeeHandler, keys, values,Interfaces.DEFAULT_USER_SEE_DETAILS,message);
    }

    /**
     * Only messages with what 2002 are handled; msg.obj is then read as the parsed response map
     * carrying a state string.
     */
    private Handler userSeeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2002:// response received
                    HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                    String state = result.get("state").toString();
                    // The second test is needed because "-10001" also contains "10001"; a state of
                    // "-10001" falls through to the next branch instead of being taken as rows.
                    if (state.contains("10001")&&!state.contains("-10001")) {
                        int total_page = Integer.parseInt(result
                                .get("total_page").toString());
                        // Loading more stays enabled while later pages exist: with total_page 3,
                        // pages 0 and 1 enable it (2 > 0, 2 > 1), and page 2 disables it.
                        if ((total_page - 1) > page) {
                            xlv_user_see.setPullLoadEnable(true);
                        } else {
                            xlv_user_see.setPullLoadEnable(false);
                        }
                        try {
                            // If user_see_details is missing or not a list, the exception is
                            // caught and no rows are added, but the timestamp below is still
                            // saved.
                            ArrayList<HashMap<String,Object>> user_see_details = (ArrayList<HashMap<String, Object>>) result.get("user_see_details");
                            data.addAll(user_see_details);
                            if(user_see_details.size()>0){
                                nodataLayout.setVisibility(View.GONE);
                                xlv_user_see.setVisibility(View.VISIBLE);

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The time of this response is saved as month-day hour:minute:second under
                        // historytrade_update, and onRefresh shows it as the list's last refresh
                        // time.
                        Date date = new Date();
                        SimpleDateFormat fm = new SimpleDateFormat("MM-dd HH:mm:ss");
                        String update = fm.format(date);
                        FDSharedPreferencesUtil.save(context, "msd", "historytrade_update", update);
                        adapter.notifyDataSetChanged();
                    }else if(state.contains("-10001")){
                        Log.d("ww","参数不完整");
                    }else if(state.contains("-10002")){
                        // This state shows a toast and opens LoginActivity over the current
                        // screen; the fragment itself is left in place.
                        FDToastUtil.show(getActivity(), "你的账号已过期或在其他地方登录，请重新登录");
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), LoginActivity.class);
                        startActivity(intent);
                        System.out.println("安全验证失败");
                        Log.d("ww","安全验证失败");
                    }else if(state.contains("-10003")){
                        Log.d("ww","系统错误，请稍后重试！");
                    }
                    // Any response not taken by the first branch rolls page back by one, so a
                    // failed load-more asks for the same page again. For example, page 2 fails and
                    // becomes 1, and the next onLoadMore requests 2 again. Page 0 is never
                    // lowered.
                    if (!(state.contains("10001")&&!state.contains("-10001")) && page > 0) {
                        page = page - 1;
                    }

                    break;
                default:
                    break;
            }
        }


    };



    @Override
    public void onRefresh() {
        // Rows are cleared and the no-data layout shown before requesting page 0, so the new
        // results are not appended to the old ones. stopRefresh is called as soon as the request
        // is sent, not when its response arrives.
        String client_update = (String) FDSharedPreferencesUtil.get(context, "msd", "historytrade_update");
        xlv_user_see.setRefreshTime(client_update);
        data.clear();
        nodataLayout.setVisibility(View.VISIBLE);
        xlv_user_see.setVisibility(View.GONE);
        page = 0;
        getUserSee(null);
        xlv_user_see.stopRefresh();
        adapter.notifyDataSetChanged();


    }

    @Override
    public void onLoadMore() {
        // The page is raised before the request so that the handler's rollback can undo it if the
        // response is not accepted.
        page = page + 1;
        getUserSee(null);
    }

}
