/*
 * Receives broadcasts and records the current connection kind in MyApplication.networkType. The
 * value is none when there is no active network. Otherwise it is wifi if wifi is connected, and
 * mobile if not. An active network that is not available leaves the stored value as it was. Any
 * exception while querying is only logged.
 */
package com.norterix.net.microsearchdoctor.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norterix.net.microsearchdoctor.smack.SmackImpl;
import com.norterix.net.microsearchdoctor.util.MyApplication;

import java.util.ArrayList;

/** 接收广播 **/

public class XXBroadcastReceiver extends BroadcastReceiver {

	public static final String BOOT_COMPLETED_ACTION = "com.way.action.BOOT_COMPLETED";
	// 监听网络的接口
	public interface EventHandler
	{
		public void onNetChange();
	}
	public static ArrayList<EventHandler> mListeners = new ArrayList<EventHandler>();
	@Override
	public void onReceive(Context context, Intent intent) {

		// 根据当前网络连接状态记录网络类型
		try {
				ConnectivityManager manager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = manager.getActiveNetworkInfo();
				// With no active network at all, the type becomes none and no other check runs.
				if (info == null)
				{
					
					MyApplication.networkType = MyApplication.NETWORKTYPE_NONE;
					
				}
				else if (info.isAvailable())
				{
					// wifi
					NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					// Both branches set wifi, so after this block the value is wifi whatever the
					// condition gives; the block below sets the value that stays.
					if (wifiInfo != null && wifiInfo.isConnected()&&MyApplication.sendPingServer&&!SmackImpl.mXMPPConnection.isAuthenticated())
					{
					
						MyApplication.networkType = MyApplication.NETWORKTYPE_WIFI;
					}
					else
					{
						
						MyApplication.networkType = MyApplication.NETWORKTYPE_WIFI;
					}
					// 手机网络
					NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					// This assignment runs after the wifi one and sets the final value only when
					// wifi is not connected.
					if (wifiInfo != null && wifiInfo.isConnected())
					{
						MyApplication.networkType = MyApplication.NETWORKTYPE_WIFI;
					}
					else if (mobileInfo != null&&MyApplication.sendPingServer &&!SmackImpl.mXMPPConnection.isAuthenticated())
					{
						
						MyApplication.networkType = MyApplication.NETWORKTYPE_MOBILE;
					}
					else
					{
						MyApplication.networkType = MyApplication.NETWORKTYPE_MOBILE;
					}
				}
			
		} catch (Exception e) {
			// After an exception, networkType keeps whatever value was last assigned before the
			// throw.
			e.printStackTrace();
		}

		
	}

	

}
