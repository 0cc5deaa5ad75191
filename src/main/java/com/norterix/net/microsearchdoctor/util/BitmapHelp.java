/*
 * Lazily creates a single shared xUtils BitmapUtils that caches in memory and on disk under msd on
 * external storage. Later calls return that instance and ignore the context they pass.
 */
package com.norterix.net.microsearchdoctor.util;

import android.content.Context;
import android.os.Environment;

import com.lidroid.xutils.BitmapUtils;

public class BitmapHelp {
	private static BitmapUtils bitmapUtils;
 
	private BitmapHelp() {
	}
 
	/**   
	 * 获取xUtils 
	 *    
	 * @param appContext 上下文
	 * @return BitmapUtils 实例
	 */
	public static BitmapUtils getBitmapUtils(Context appContext) {
		if (bitmapUtils == null) {
			bitmapUtils = new BitmapUtils(appContext,Environment.getExternalStorageDirectory().getPath()+"/msd",100);
			bitmapUtils.configMemoryCacheEnabled(true);
			bitmapUtils.configDiskCacheEnabled(true);
		}
		return bitmapUtils;
	}
}
