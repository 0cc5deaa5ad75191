// Stand-in for the database behind the app's backend: records kept per collection, first loaded from seed.json.
package backend;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Records are maps of strings; a collection is a list of them. Lookups return the stored (live) records. */
public class Store {
	private final Map<String, List<Map<String, Object>>> data = new HashMap<String, List<Map<String, Object>>>();

	@SuppressWarnings("unchecked")
	Store(File seed) throws IOException {
		Object root = Backend.plain(JSON.parse(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)));
		for (Map.Entry<String, Object> e : ((Map<String, Object>) root).entrySet()) {
			if (e.getValue() instanceof List) {
				data.put(e.getKey(), (List<Map<String, Object>>) e.getValue());
				for (Map<String, Object> rec : data.get(e.getKey())) {
					for (Map.Entry<String, Object> f : rec.entrySet()) {
						f.setValue(dated(f.getValue()));
					}
				}
			}
		}
	}

	static final Pattern DATED = Pattern.compile("\\{([yMd-]+)([+-]\\d+)\\}");

	/** A seed value's {pattern+N} is the day N days from today written in that date pattern, e.g. {yyyy-MM-dd+3}. */
	static Object dated(Object v) {
		Matcher m = DATED.matcher(String.valueOf(v));
		if (!(v instanceof String) || !m.find()) {
			return v;
		}
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(2)));
		return m.replaceFirst(new SimpleDateFormat(m.group(1)).format(day.getTime()));
	}

	private List<Map<String, Object>> coll(String name) {
		List<Map<String, Object>> list = data.get(name);
		if (list == null) {
			data.put(name, list = new ArrayList<Map<String, Object>>());
		}
		return list;
	}

	/** Records of a collection whose values equal the given key/value pairs (all records when none are given). */
	public synchronized List<Map<String, Object>> where(String name, String... kv) {
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> rec : coll(name)) {
			boolean ok = true;
			for (int i = 0; ok && i + 1 < kv.length; i += 2) {
				ok = String.valueOf(kv[i + 1]).equals(String.valueOf(rec.get(kv[i])));
			}
			if (ok) {
				found.add(rec);
			}
		}
		return found;
	}

	/** The first record matching the key/value pairs, or null. */
	public synchronized Map<String, Object> find(String name, String... kv) {
		List<Map<String, Object>> found = where(name, kv);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Adds a record. When idKey is given and the record has no value for it, it gets the next free number. */
	public synchronized Map<String, Object> add(String name, String idKey, Map<String, Object> rec) {
		if (idKey != null && (rec.get(idKey) == null || "".equals(rec.get(idKey)))) {
			long max = 0;
			for (Map<String, Object> r : coll(name)) {
				try {
					max = Math.max(max, Long.parseLong(String.valueOf(r.get(idKey))));
				} catch (NumberFormatException e) {
					// not a number: does not count
				}
			}
			rec.put(idKey, String.valueOf(max + 1));
		}
		coll(name).add(rec);
		return rec;
	}

	/** Removes the records matching the key/value pairs; answers whether there was one. */
	public synchronized boolean remove(String name, String... kv) {
		return coll(name).removeAll(where(name, kv));
	}

	/** Removes the record (the very one a lookup returned). */
	public synchronized void remove(String name, Map<String, Object> rec) {
		coll(name).remove(rec);
	}
}
