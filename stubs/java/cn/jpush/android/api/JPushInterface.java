// Plain stand-in for the Android JPush SDK's JPushInterface (served by no registry): no push service here.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
	public static void init(Context context) {
		Log.d("JPushInterface", "init (no push service)");
	}
}
