// Stands in for the kwapp fastdevelop library (com.kwapp.net.fastdevelop) FDJsonUtil: own code, written from the callers.
package com.kwapp.net.fastdevelop.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class FDJsonUtil {

	/**
	 * A JSON object becomes a HashMap<String,Object> and an array an ArrayList, nested alike;
	 * an integer stays an Integer, other numbers, strings and booleans become their text, JSON
	 * null stays null. Text that is not a JSON object or array gives an empty HashMap.
	 */
	public Object parseJson(String text) {
		Object parsed;
		try {
			parsed = text == null ? null : JSON.parse(text);
		} catch (RuntimeException e) {
			parsed = null;
		}
		if (parsed instanceof Map || parsed instanceof List) {
			return convert(parsed);
		}
		return new HashMap<String, Object>();
	}

	private static Object convert(Object value) {
		if (value instanceof Map) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				map.put(String.valueOf(e.getKey()), convert(e.getValue()));
			}
			return map;
		} else if (value instanceof List) {
			ArrayList<Object> list = new ArrayList<Object>();
			for (Object item : (List<?>) value) {
				list.add(convert(item));
			}
			return list;
		}
		return value == null || value instanceof Integer ? value : value.toString();
	}
}
