/*
 * Any broadcast delivered here, whatever its action, makes a fresh GroupChatBiz and calls
 * joinGroup on it; nothing is read from the intent.
 */
package com.norterix.net.microsearchdoctor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norterix.net.microsearchdoctor.work.group.GroupChatBiz;

/**
 * @ClassName:JoinGroupReceiver
 * @Description:加入群组接收器
 */
public class JoinGroupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        GroupChatBiz groupChatBiz = new GroupChatBiz();
        groupChatBiz.joinGroup();

    }
}
