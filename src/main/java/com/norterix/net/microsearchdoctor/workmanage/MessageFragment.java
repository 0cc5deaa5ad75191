/*
 * Shows the latest chat conversations for the doctor id kept in preferences, loaded through
 * WorkDBUtil and keeping only rows whose delmsg is "0". setData() rebuilds xList, the list the
 * adapter holds, on start, on each of two chat broadcasts and after each user action. A tap marks
 * the conversation read, refreshes this list and the host activity, then opens WorkChatActivity
 * with the row's map; a long press offers read state, pinning and deletion. The receiver lives
 * from onStart to onStop, so broadcasts only refresh the list while the fragment is started.
 */
package com.norterix.net.microsearchdoctor.workmanage;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.calreto.tools.DataUtils;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.adapter.WorkMessageAdapter;
import com.norterix.net.microsearchdoctor.db.WorkDBUtil;
import com.norterix.net.microsearchdoctor.work.WorkChatActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageFragment extends Fragment implements AdapterView.OnItemClickListener{

    /**
     * Host activity; its setData() is called after read-state changes and deletions, but not after
     * pinning.
     */
    WorkManagementActivity wActivity;
    /**
     * The adapter is built on this exact list, so setData() refills it in place rather than
     * replacing it.
     */
    ArrayList<HashMap<String,Object>> xList = new ArrayList<HashMap<String,Object>>();
    
    ArrayList<HashMap<String, Object>> aList;
    WorkMessageAdapter adapter;
    NewChatReceiver receiver;
    WorkDBUtil workDBUtil;
    String doc_id;
    /**
     * Shared between dialogs; entries 0 and 1 are rewritten on every long press.
     */
    String[] items = new String[] { "标记为已读", "消息置顶", "删除该聊天" };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_messsage, container, false);
        ViewUtils.inject(this, view);
        // Throws ClassCastException if the fragment is hosted by any other activity.
        wActivity = (WorkManagementActivity) getActivity();
        init();
        return view;
    }
    
    /**
     * Filled by ViewUtils.inject in onCreateView, so init() must run after that call.
     */
    @ViewInject(R.id.xlv_chat_record) ListView listView;
    
    private void init() {
        workDBUtil = WorkDBUtil.getInstance(getActivity());
        doc_id = FDSharedPreferencesUtil.get(getActivity(), "msd", "doc_id");
        
        
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                showChooseDialog(position);
                // Returning true consumes the long press so onItemClick does not fire as well.
                return true;
            }
        });
        // Starts empty; rows arrive when onStart calls setData().
        adapter = new WorkMessageAdapter(getActivity(), xList);
        listView.setAdapter(adapter);
    }

    private void showChooseDialog(final int position) {
        // position indexes xList, which is the adapter's row order.
        final String _id = DataUtils.getString(xList.get(position), "_id");
        final String istop = DataUtils.getString(xList.get(position), "istop");
        final String to_id = DataUtils.getString(xList.get(position), "to_id");
        final String chat_type = DataUtils.getString(xList.get(position), "chat_type");
        final String group_id = DataUtils.getString(xList.get(position), "group_id");
        final String isread = DataUtils.getString(xList.get(position), "isread");
        LogUtils.d(to_id+":"+position);
        // An istop of "0" gives the pin label; any other value gives the unpin label.
        if(istop.equals("0")){
            items[1] = "消息置顶";
        }else{
            items[1] = "取消置顶";
        }
        if(isread.equals("0")){
            items[0] = "标记已读";
        }else{
            items[0] = "标记未读";
        }
        /** Alert Dialog */  
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.dialog_custom, items), new DialogInterface.OnClickListener() { 

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the index into items.
				switch (which) {
				case 0:
					// An unread row ("0") marks the whole contact or group conversation read; a
					// read row resets only this row with updateNoRead(_id, "0").
					if(isread.equals("0")){
						if(chat_type.equals("1")){
							workDBUtil.updateAllReadByToId(to_id, doc_id);
							setData();
                            wActivity.setData();
						}else{
							workDBUtil.updateAllReadByGroup(group_id, doc_id);
							setData();
                            wActivity.setData();
						}
					}else{
						workDBUtil.updateNoRead(_id, "0");
						setData();
                        wActivity.setData();
					}
					break;
				case 1:
					if(istop.equals("0")){
						// Pinning stores the current time in millis in the row and under "istop"
						// plus the contact or group id in preferences; unpinning writes "0" and an
						// empty string.
						workDBUtil.updateTop(_id,System.currentTimeMillis()+"");
						if(chat_type.equals("1")){
							FDSharedPreferencesUtil.save(getActivity(), "msd", "istop"+to_id, System.currentTimeMillis()+"");
						}else{
							FDSharedPreferencesUtil.save(getActivity(), "msd", "istop"+group_id, System.currentTimeMillis()+"");
						}
						setData();
					}else{
						workDBUtil.updateTop(_id,"0");
						if(chat_type.equals("1")){
							FDSharedPreferencesUtil.save(getActivity(), "msd", "istop"+to_id, "");
						}else{
							FDSharedPreferencesUtil.save(getActivity(), "msd", "istop"+group_id, "");
						}
						setData();
					}
					break;
				case 2:
					// After flagging the row with "1", the conversation's messages are also marked
					// read before both lists reload.
					workDBUtil.updateDel(_id, "1");
					if(chat_type.equals("1")){
						workDBUtil.updateAllReadByToId(to_id, doc_id);
						setData();
                        wActivity.setData();
					}else{
						workDBUtil.updateAllReadByGroup(group_id, doc_id);
						setData();
                        wActivity.setData();
					}
					break;
				default:
					break;
				}   
			}
        });
        builder.create().show();
	}
    
	@Override
	public void onStart() {
		super.onStart();
		// A fresh receiver per start, matched by the unregister in onStop.
		receiver = new NewChatReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.norterix.net.microsearchdoctor.action.col_work_chat");
		filter.addAction("com.norterix.net.microsearchdoctor.action.col_work_group");
		getActivity().registerReceiver(receiver, filter);
		// Reloading on each start shows changes made while another screen, such as the chat, was
		// in front.
		setData();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Must be the same instance registered in onStart.
		getActivity().unregisterReceiver(receiver);
	}
	
    private class NewChatReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Either action triggers a full reload from the database.
            setData();
        }
    }
    
    private void setData(){
        // Cleared in place because the adapter keeps this reference.
        if (xList.size() > 0) {
            xList.clear();
        } 
        // Re-read each time so a changed doc_id is picked up.
        doc_id = FDSharedPreferencesUtil.get(getActivity(), "msd", "doc_id");
        aList = workDBUtil.getLastMessList(doc_id);
        HashMap<String, Object> hashMap;
        if (aList.size() != 0 && aList != null) {
            for (int i = 0; i < aList.size(); i++) {
                // Rows with any delmsg other than "0", such as "1", are skipped.
                if(DataUtils.getString(aList.get(i), "delmsg").equals("0")){
                    hashMap = new HashMap<String, Object>();
                    hashMap = aList.get(i);
                    xList.add(hashMap);
                }
            }
            // Notified in both branches so an empty result also empties the list view.
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        DataUtils.getString(xList.get(position), "_id");
        DataUtils.getString(xList.get(position), "istop");
        final String to_id = DataUtils.getString(xList.get(position), "to_id");
        final String chat_type = DataUtils.getString(xList.get(position), "chat_type");
        final String group_id = DataUtils.getString(xList.get(position), "group_id");
        DataUtils.getString(xList.get(position), "isread");
        Intent intent = new Intent(getActivity(), WorkChatActivity.class);
        // The map is attached before setData() clears xList; clearing removes it from the list but
        // the same map object stays attached.
        intent.putExtra("data", xList.get(position));
        // chat_type "1" marks by to_id; any other value marks by group_id.
        if(chat_type.equals("1")){
			workDBUtil.updateAllReadByToId(to_id, doc_id);
			setData();
            wActivity.setData();
		}else{
			workDBUtil.updateAllReadByGroup(group_id, doc_id);
			setData();
            wActivity.setData();
		}
        startActivity(intent);
    }
}
