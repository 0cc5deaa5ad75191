/*
 * Shows the doctor-circle conversation list: each row is the last message of a conversation,
 * loaded from CircleBDUtil for the doctor id kept in shared preferences. Rows whose "delmsg" is
 * not "0" are left out. setData rebuilds the shared xList in place and notifies the adapter; it
 * runs on onStart, on any of three circle broadcasts while the fragment is started, and after
 * every user action. A tap marks the conversation read and opens WorkChatActivity, and a long
 * press offers read/unread, pin/unpin and delete.
 */
package com.norterix.net.microsearchdoctor.doctorcircle;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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
import com.norterix.net.microsearchdoctor.base.BaseFragment;
import com.norterix.net.microsearchdoctor.db.CircleBDUtil;
import com.norterix.net.microsearchdoctor.work.WorkChatActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class CircleMessageListFragment extends BaseFragment implements AdapterView.OnItemClickListener
{
    
    @ViewInject(R.id.xlv_chat_record)
    ListView listView;
    
    DoctorCircleMainActivity wActivity;
    
    /**
     * Single instance handed out by getInstance. onDestroy clears it only when it still points at
     * the destroyed fragment, so the next call builds a fresh one.
     */
    static CircleMessageListFragment circlemessageListFragment;
    
    public static CircleMessageListFragment getInstance()
    {
        if (null == circlemessageListFragment)
        {
            circlemessageListFragment = new CircleMessageListFragment();
            
        }
        return circlemessageListFragment;
    }
    
    CircleBDUtil circleBDUtil;
    
    String doc_id;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_messsage, container, false);
        ViewUtils.inject(this, view);
        // The host must be DoctorCircleMainActivity, or this cast throws ClassCastException;
        // several actions later call its setData so it can refresh too.
        wActivity = (DoctorCircleMainActivity)getActivity();
        
        init();
        return view;
    }
    
    WorkMessageAdapter adapter;
    
    /**
     * The adapter is built over this exact list object, so setData clears and refills it rather
     * than replacing it; the adapter sees the new rows after notifyDataSetChanged.
     */
    ArrayList<HashMap<String, Object>> xList = new ArrayList<HashMap<String, Object>>();
    
    private void init()
    {
        circleBDUtil = CircleBDUtil.getInstance(getActivity());
        doc_id = FDSharedPreferencesUtil.get(getActivity(), "msd", "doc_id");
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                showChooseDialog(position);
                // Returning true consumes the long press, so onItemClick does not also fire and
                // open the chat.
                return true;
            }
            
        });
        adapter = new WorkMessageAdapter(getActivity(), xList);
        listView.setAdapter(adapter);
    }
    
    /**
     * Shared menu labels: showChooseDialog rewrites entries 0 and 1 from the pressed row's state
     * before each dialog, and entry 2 (delete) never changes.
     */
    String[] items = {"标记为已读", "消息置顶", "删除该聊天"};
    
    private void showChooseDialog(int position)
    {
        // The click handler uses these captured values, so it acts on the row that was pressed
        // even if xList is rebuilt while the dialog is open.
        final String _id = DataUtils.getString(xList.get(position), "_id");
        final String istop = DataUtils.getString(xList.get(position), "istop");// 0为没有置顶
        final String to_id = DataUtils.getString(xList.get(position), "to_id");
        final String chat_type = DataUtils.getString(xList.get(position), "chat_type");
        final String group_id = DataUtils.getString(xList.get(position), "group_id");
        final String isread = DataUtils.getString(xList.get(position), "isread");
        LogUtils.d(to_id + ":" + position);
        // Any istop other than "0", such as the millisecond time written when pinning, counts as
        // pinned, so the option becomes unpin.
        if (istop.equals("0"))
        {
            items[1] = "消息置顶";
        }
        else
        {
            items[1] = "取消置顶";
        }
        // isread "0" is unread, so the first option offers mark-read; any other value offers
        // mark-unread.
        if (isread.equals("0"))
        {
            items[0] = "标记已读";
        }
        else
        {
            items[0] = "标记未读";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.dialog_custom, items),
            new DialogInterface.OnClickListener()
            {
                
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case 0:// 标记已读/未读
                            // Marking read covers the whole conversation: chat_type "1" is matched
                            // by to_id, and any other chat_type by group_id. Marking unread
                            // changes only this row's _id. Both paths refresh this list and the
                            // host activity.
                            if (isread.equals("0"))
                            {
                                if (chat_type.equals("1"))
                                {
                                    circleBDUtil.updateAllReadByToId(to_id, doc_id);
                                    setData();
                                    wActivity.setData();
                                }
                                else
                                {
                                    circleBDUtil.updateAllReadByGroup(group_id, doc_id);
                                    setData();
                                    wActivity.setData();
                                }
                            }
                            else
                            {
                                circleBDUtil.updateNoRead(_id, "0");
                                setData();
                                wActivity.setData();
                            }
                            break;
                        case 1:// 消息置顶
                            if (istop.equals("0"))
                            {
                                // Pinning stores the current time in milliseconds as istop and
                                // also saves it in preferences under "xxistop" plus to_id or
                                // group_id. Unpinning writes "0" to the row and an empty string to
                                // that key. Only this list is refreshed, not the host.
                                circleBDUtil.updateTop(_id, System.currentTimeMillis() + "");
                                // 判断是单聊还是群聊置顶
                                if (chat_type.equals("1"))
                                {
                                    // 单聊
                                    FDSharedPreferencesUtil.save(getActivity(), "msd", "xxistop" + to_id,
                                        System.currentTimeMillis() + "");
                                }
                                else
                                {
                                    // 群聊
                                    FDSharedPreferencesUtil.save(getActivity(), "msd", "xxistop" + group_id,
                                        System.currentTimeMillis() + "");
                                }
                                setData();
                            }
                            else
                            {
                                // 取消置顶
                                circleBDUtil.updateTop(_id, "0");
                                if (chat_type.equals("1"))
                                {
                                    FDSharedPreferencesUtil.save(getActivity(), "msd", "xxistop" + to_id, "");
                                }
                                else
                                {
                                    FDSharedPreferencesUtil.save(getActivity(), "msd", "xxistop" + group_id, "");
                                }
                                setData();
                            }
                            break;
                        case 2:// 删除该聊天
                            // setData keeps only rows whose delmsg is "0". The conversation is
                            // also marked read, by to_id or group_id like the read action, and
                            // both lists are refreshed.
                            circleBDUtil.updateDel(_id, "1");
                            if (chat_type.equals("1"))
                            {
                                circleBDUtil.updateAllReadByToId(to_id, doc_id);
                                setData();
                                wActivity.setData();
                            }
                            else
                            {
                                circleBDUtil.updateAllReadByGroup(group_id, doc_id);
                                setData();
                                wActivity.setData();
                            }
                            break;
                    }
                }
            });
        builder.create().show();
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        // A new receiver is registered on each start and unregistered in onStop, so broadcasts
        // refresh the list only while the fragment is started.
        receiver = new NewChatReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.norterix.net.microsearchdoctor.action.col_circle_chat");
        filter.addAction("com.norterix.net.microsearchdoctor.action.col_circle_group");
        filter.addAction("com.norterix.net.microsearchdoctor.action.col_circle_deleted");
        
        getActivity().registerReceiver(receiver, filter);
        // Reloading on every start picks up changes made while stopped, for example read states
        // changed inside WorkChatActivity.
        setData();
        
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        getActivity().unregisterReceiver(receiver);
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (circlemessageListFragment == this)
        {
            circlemessageListFragment = null;
        }
    }
    
    NewChatReceiver receiver;
    
    private class NewChatReceiver extends BroadcastReceiver
    {
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            setData();
        }
    }
    
    ArrayList<HashMap<String, Object>> aList;
    
    private void setData()
    {
        // The list is emptied first, so a null or empty query result still reaches the adapter as
        // an empty list through the early notify.
        if (xList.size() > 0)
        {
            xList.clear();
        }
        // doc_id is re-read on each refresh, and onItemClick uses whichever value was read last.
        doc_id = FDSharedPreferencesUtil.get(getActivity(), "msd", "doc_id");
        aList = circleBDUtil.getLastMessList(doc_id);
        if (aList == null || aList.size() == 0)
        {
            adapter.notifyDataSetChanged();
            return;
        }
        // Rows keep the order returned by getLastMessList and are added by reference. For example,
        // three rows with delmsg "0", "1", "0" leave xList holding the first and third.
        for (int i = 0; i < aList.size(); i++)
        {
            if (DataUtils.getString(aList.get(i), "delmsg").equals("0"))
            {
                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                hashMap = aList.get(i);
                xList.add(hashMap);
            }
        }
        adapter.notifyDataSetChanged();
        
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Only to_id, chat_type and group_id are used below; the row's whole map goes to the chat
        // screen.
        String _id = DataUtils.getString(xList.get(position), "_id");
        String istop = DataUtils.getString(xList.get(position), "istop"); // 0为没有置顶
        final String to_id = DataUtils.getString(xList.get(position), "to_id");
        String chat_type = DataUtils.getString(xList.get(position), "chat_type");
        String group_id = DataUtils.getString(xList.get(position), "group_id");
        String isread = DataUtils.getString(xList.get(position), "isread");
        Intent intent = new Intent(getActivity(), WorkChatActivity.class);
        // The map is attached before setData clears xList. Clearing the list leaves the map itself
        // intact, so the extra still carries this row's data.
        intent.putExtra("data", xList.get(position));
        // Opening a conversation marks all of it read, by to_id for chat_type "1" and by group_id
        // otherwise, and refreshes both lists before the chat starts.
        if (chat_type.equals("1"))
        {
            circleBDUtil.updateAllReadByToId(to_id, doc_id);
            setData();
            wActivity.setData();
        }
        else
        {
            circleBDUtil.updateAllReadByGroup(group_id, doc_id);
            setData();
            wActivity.setData();
        }
        startActivity(intent);
        
    }
}
