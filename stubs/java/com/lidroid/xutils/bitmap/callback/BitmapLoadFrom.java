// Stands in for xUtils 2 (com.lidroid.xutils) BitmapLoadFrom: own code, written from the callers.
package com.lidroid.xutils.bitmap.callback;

public enum BitmapLoadFrom {
	MEMORY_CACHE, DISK_CACHE, URI
}
