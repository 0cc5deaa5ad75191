package com.calreto.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Null-safe reads from the maps that the JSON replies are parsed into. */
public class DataUtils {

	/** The value under key as text; "" when the map, the key or the value is missing. */
	public static String getString(Map<String, ?> map, String key) {
		if (map == null) {
			return "";
		}
		return getString(map.get(key));
	}

	/** The value as text; "" for null. */
	public static String getString(Object value) {
		return value == null ? "" : value.toString();
	}

	/** The value under key as an int; 0 when it is missing or not a whole number. */
	public static int getInt(Map<String, ?> map, String key) {
		try {
			return Integer.parseInt(getString(map, key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The list under key, or an empty list when the key holds no list. */
	@SuppressWarnings("unchecked")
	public static ArrayList<HashMap<String, Object>> getArrayList(Map<String, ?> map, String key) {
		Object value = map == null ? null : map.get(key);
		if (value instanceof ArrayList) {
			return (ArrayList<HashMap<String, Object>>) value;
		}
		return new ArrayList<HashMap<String, Object>>();
	}
}
