// Stand-in for the app's backend: the client and order endpoints (appointments, follow-ups, notices, leads and bids).
package backend;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Handlers over the Store; lists page from page 0 by count_per_page as ClientOrderFragment and the others send them. */
class Client {
	static final String[] ORDER = { "rsv_sn", "member_name", "member_head_thumbnail", "sex", "rsv_age", "city",
			"appointment_item", "rsv_time", "is_accept_rsv" };
	static final String[] FOLLOW = { "style", "medical_record_id", "member_head_thumbnail", "name", "sex", "phone", "itmes",
			"address", "medical_sn", "birthday", "proceeding", "treatment_time", "date", "project_process" };
	static final String[] LEAD = { "appointment_id", "member_head_thumbnail", "appointment_number", "appointment_sex", "city",
			"appointment_item", "budget" };
	/** A record's field → its follow-up row's. */
	static final String[][] FOLLOW_FROM = { { "case_history_id", "medical_record_id" }, { "member_name", "name" },
			{ "contact", "phone" }, { "answer_type_name", "itmes" }, { "member_head_thumbnail", "member_head_thumbnail" },
			{ "sex", "sex" }, { "address", "address" }, { "medical_sn", "medical_sn" }, { "treatment_time", "treatment_time" },
			{ "date", "date" }, { "project_process", "project_process" } };
	/** The follow-ups reach from today to this many days ahead (the page names no span: a week). */
	static final int DAYS = 7;
	/** When the stand-in started: leads stay open for their open_hours from then. */
	static final long STARTED = System.currentTimeMillis() / 1000;

	/** The case list and record and sub_items (the order page's state buttons) are in backend.Emr. */
	static void register(Map<String, Backend.Action> a) {
		a.put("doc_rsv_list", Backend.signedIn(r -> page(r, mine("appointments", r, "is_accept_rsv", r.get("state")), ORDER)));
		a.put("confirmOrDeclineUserAppointment", Backend.signedIn(r -> answer(r, "is_accept_rsv", r.get("is_accept_rsv").matches("[12]"))));
		a.put("change_rsv_time", Backend.signedIn(r -> answer(r, "rsv_time", r.get("rsv_time").matches("\\d{4}-\\d\\d-\\d\\d"))));
		a.put("user_follow_up", Backend.signedIn(Client::followUps));
		a.put("follow_up_send", r -> sent(r, "follow_up_messages", "phone", "message"));
		a.put("medical_record_user", Backend.signedIn(r -> members(recordPatients(r))));
		a.put("reservation_user", Backend.signedIn(r -> members(mine("appointments", r))));
		a.put("consult_user", Backend.signedIn(r -> members(mine("contacts", r))));
		a.put("searchUserListByDoctorId", Backend.signedIn(Client::searchUsers));
		a.put("doctorSendMessageToUsers", r -> sent(r, "notices", "user_id", "title", "message"));
		a.put("last_client_list", Backend.signedIn(r -> page(r, leads(r, ""), LEAD)));
		a.put("search_member", Backend.signedIn(r -> page(r, leads(r, r.get("search")), LEAD)));
		a.put("get_my_bid", Backend.signedIn(Client::myBids));
		a.put("last_client_detail", Backend.signedIn(Client::leadDetail));
		a.put("add_bid", Backend.signedIn(Client::addBid));
	}

	static String id(Backend.Req r) {
		return String.valueOf(r.doc.get("doc_id"));
	}

	/** The signed-in doctor's records of a collection, with more key/value pairs to match. */
	static List<Map<String, Object>> mine(String coll, Backend.Req r, String... kv) {
		String[] all = new String[kv.length + 2];
		all[0] = "doc_id";
		all[1] = id(r);
		System.arraycopy(kv, 0, all, 2, kv.length);
		return Backend.store().where(coll, all);
	}

	static Map<String, Object> with10001(Map<String, Object> rec) {
		rec.put("state", "10001");
		return rec;
	}

	static List<Object> picked(List<Map<String, Object>> rows, String... keys) {
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> row : rows) {
			out.add(Backend.pick(row, keys));
		}
		return out;
	}

	/** Page `page` (from 0) of the rows, with total_page and total_item; "-10003" when there are none. */
	static Map<String, Object> page(Backend.Req r, List<Map<String, Object>> rows, String[] keys) {
		if (rows.isEmpty()) {
			return Backend.state("-10003");
		}
		int size = Backend.num(r.get("count_per_page"), 20), page = r.get("page").matches("\\d+") ? Integer.parseInt(r.get("page")) : 0;
		int from = Math.min(rows.size(), page * size);
		Map<String, Object> reply = Backend.with(Backend.state("10001"), "list",
				picked(rows.subList(from, Math.min(rows.size(), from + size)), keys));
		reply.put("total_item", rows.size());
		reply.put("total_page", (rows.size() + size - 1) / size);
		return reply;
	}

	/** Sets a field of one of the doctor's unprocessed orders (accept, refuse, new day). */
	static Map<String, Object> answer(Backend.Req r, String key, boolean valid) {
		Map<String, Object> order = Backend.store().find("appointments", "doc_id", id(r), "rsv_sn", r.get("rsv_sn"));
		if (order == null || !valid) {
			return Backend.state("-10001");
		}
		if (!"0".equals(order.get("is_accept_rsv"))) {
			return Backend.state("-10004");
		}
		order.put(key, r.get(key));
		return Backend.state("10001");
	}

	/**
	 * The doctor's follow-ups, worked out from his medical records: a patient's birthday (style 0, "MM-dd") and a step
	 * not done (style 1) from today to DAYS ahead, in the arrays the screen reads (listo, the orders (2), has none).
	 */
	static Map<String, Object> followUps(Backend.Req r) {
		List<String> days = new ArrayList<String>();
		Calendar day = Calendar.getInstance();
		for (int i = 0; i <= DAYS; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
			days.add(new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()));
		}
		List<Map<String, Object>> due = new ArrayList<Map<String, Object>>(), steps = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> rec : mine("medical_records", r)) {
			String birthday = String.valueOf(rec.get("birthday"));
			for (String d : days) {
				if (birthday.matches("\\d{4}-\\d\\d-\\d\\d") && d.endsWith(birthday.substring(4))) {
					due.add(Backend.with(follow(rec, "0"), "birthday", birthday.substring(5)));
				}
			}
			String id = String.valueOf(rec.get("case_history_id"));
			for (Map<String, Object> step : Backend.store().where("proceedings", "case_history_id", id, "treatment_state", "0")) {
				if (days.contains(step.get("date"))) {
					Map<String, Object> p = new LinkedHashMap<String, Object>();
					p.put("proceeding", step.get("treatment"));
					p.put("treatment_time", step.get("date"));
					steps.add(Backend.with(follow(rec, "1"), "proceeding", Collections.singletonList(p)));
				}
			}
		}
		due.addAll(steps);
		Map<String, Object> reply = page(r, due, FOLLOW);
		if (reply.containsKey("list")) {
			String[] arrays = { "birthday", "list", "listo" };
			List<Object> rows = (List<Object>) reply.remove("list");
			for (int style = 0; style < 3; style++) {
				List<Object> some = new ArrayList<Object>();
				for (Object row : rows) {
					if (String.valueOf(style).equals(((Map<?, ?>) row).get("style"))) {
						some.add(row);
					}
				}
				reply.put(arrays[style], some);
			}
		}
		return reply;
	}

	static Map<String, Object> follow(Map<String, Object> rec, String style) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("style", style);
		for (String[] f : FOLLOW_FROM) {
			row.put(f[1], rec.get(f[0]));
		}
		return row;
	}

	/** A message the doctor sends (a follow-up notice or a mass notice): kept when its fields are there; raw text reply. */
	static Map<String, Object> sent(Backend.Req r, String coll, String... fields) {
		if ((r.doc = r.doctor()) == null) {
			return Backend.text("-10002");
		}
		Map<String, Object> rec = new LinkedHashMap<String, Object>();
		rec.put("doc_id", id(r));
		for (String f : fields) {
			if (r.get(f).trim().isEmpty()) {
				return Backend.text("user_id".equals(f) ? "-10003" : "-10001");
			}
			rec.put(f, r.get(f));
		}
		rec.put("pic", r.get("pic[]"));
		Backend.store().add(coll, null, rec);
		return Backend.text("10001");
	}

	/** The patients of the doctor's medical records (backend.Emr's medical_records, by their contact phone). */
	static List<Map<String, Object>> recordPatients(Backend.Req r) {
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> rec : mine("medical_records", r)) {
			Map<String, Object> p = Backend.store().find("patients", "phone", String.valueOf(rec.get("contact")));
			if (p != null) {
				found.add(p);
			}
		}
		return found;
	}

	/** The patients that the links name, once each, as the notice screen lists them (msg). */
	static Map<String, Object> members(List<Map<String, Object>> links) {
		return Backend.with(Backend.state("10001"), "msg", patients(links, ""));
	}

	static List<Object> patients(List<Map<String, Object>> links, String word) {
		List<Object> out = new ArrayList<Object>();
		List<Object> seen = new ArrayList<Object>();
		for (Map<String, Object> l : links) {
			Map<String, Object> p = Backend.store().find("patients", "user_id", String.valueOf(l.get("user_id")));
			if (p != null && !seen.contains(p.get("user_id")) && (p.get("user_name") + " " + p.get("phone")).contains(word)) {
				seen.add(p.get("user_id"));
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("user_id", p.get("user_id"));
				m.put("member_name", p.get("user_name"));
				m.put("sex", p.get("sex") == null ? "" : p.get("sex"));
				m.put("member_portrait", p.get("user_head_image"));
				out.add(m);
			}
		}
		return out;
	}

	static Map<String, Object> searchUsers(Backend.Req r) {
		List<Map<String, Object>> links = recordPatients(r);
		links.addAll(mine("appointments", r));
		links.addAll(mine("contacts", r));
		List<Object> found = patients(links, r.get("keywords"));
		return found.isEmpty() ? Backend.state("-10003") : Backend.with(Backend.state("10001"), "list", found);
	}

	/** Open leads (in the request's city when it names one) whose item or number holds the search word. */
	static List<Map<String, Object>> leads(Backend.Req r, String word) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> l : Backend.store().where("leads")) {
			if ((r.get("city_id").isEmpty() || r.get("city_id").equals(l.get("city_id"))) && left(l) > 0
					&& (l.get("appointment_item") + " " + l.get("appointment_number")).contains(word)) {
				rows.add(l);
			}
		}
		return rows;
	}

	static long end(Map<String, Object> lead) {
		return STARTED + 3600 * Long.parseLong(String.valueOf(lead.get("open_hours")));
	}

	static long left(Map<String, Object> lead) {
		return end(lead) - System.currentTimeMillis() / 1000;
	}

	static BigDecimal myBid(Map<String, Object> lead, String docId) {
		BigDecimal best = null;
		for (Map<String, Object> b : Backend.store().where("bids", "appointment_id", String.valueOf(lead.get("appointment_id")), "doc_id", docId)) {
			best = best == null ? Backend.money(b.get("price")) : best.max(Backend.money(b.get("price")));
		}
		return best;
	}

	static Map<String, Object> myBids(Backend.Req r) {
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> l : Backend.store().where("leads")) {
			BigDecimal mine = myBid(l, id(r));
			if (mine != null) {
				Map<String, Object> row = Backend.pick(l, LEAD);
				row.put("latest_bid", l.get("last_price"));
				row.put("my_bid", mine.toPlainString());
				out.add(row);
			}
		}
		return out.isEmpty() ? Backend.state("-10003") : Backend.with(Backend.state("10001"), "list", out);
	}

	static Map<String, Object> leadDetail(Backend.Req r) {
		Map<String, Object> l = Backend.store().find("leads", "appointment_id", r.get("appointment_id"));
		if (l == null) {
			return Backend.state("-10001");
		}
		Map<String, Object> reply = Backend.pick(l, new String[] { "start_price", "last_price", "add_price" });
		reply.put("end_time", String.valueOf(end(l)));
		reply.put("last_time", String.valueOf(left(l)));
		reply.put("is_start", "1");
		reply.put("bid_time", String.valueOf(STARTED));
		return with10001(reply);
	}

	static String decoded(String v) {
		try {
			return new String(Base64.getDecoder().decode(v), StandardCharsets.UTF_8).trim();
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	/**
	 * A bid: the latest price plus one of the lead's steps, held only while the lead is open and the doctor's balance
	 * covers it ("-10003" when it does not, "-10004" for a step the lead does not offer).
	 */
	static Map<String, Object> addBid(Backend.Req r) {
		Map<String, Object> l = Backend.store().find("leads", "appointment_id", r.get("appointment_id"));
		String step = decoded(r.get("add_price"));
		if (l == null || step.isEmpty()) {
			return Backend.state("-10001");
		}
		if (left(l) <= 0 || !((List<?>) l.get("add_price")).contains(step)) {
			return Backend.state("-10004");
		}
		BigDecimal price = Backend.money(l.get("last_price")).add(Backend.money(step));
		if (Backend.money(r.doc.get("money")).compareTo(price) < 0) {
			return Backend.state("-10003");
		}
		Map<String, Object> bid = new LinkedHashMap<String, Object>();
		bid.put("appointment_id", l.get("appointment_id"));
		bid.put("doc_id", id(r));
		bid.put("price", price.toPlainString());
		Backend.store().add("bids", null, bid);
		l.put("last_price", price.toPlainString());
		Map<String, Object> reply = Backend.state("10001");
		reply.put("end_time", String.valueOf(end(l)));
		reply.put("start_price", l.get("start_price"));
		reply.put("curr_price", price.toPlainString());
		return reply;
	}
}
