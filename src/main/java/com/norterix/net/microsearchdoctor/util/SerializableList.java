/*
 * A Serializable holder that lets a list of maps travel in a Bundle or Intent as one extra and be
 * read back with getList.
 */
package com.norterix.net.microsearchdoctor.util;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 用 Bundle 传递 List<Map> 的包装类
 */
public class SerializableList implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Serialising works only when the list and every map value are themselves serializable.
	 */
	private List<Map<String, Object>> list;

	public List<Map<String, Object>> getList() {
		return list;
	}

	public void setList(List<Map<String, Object>> list) {
		this.list = list;
	}
}
