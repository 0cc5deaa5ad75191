// Stand-in for the app's backend, marketing part: keyword bidding and search-keyword prices, department and region
// recommend, star doctor slots and topic Q&A, computed from the Store (Backend's ACTIONS table names the endpoints).
package backend;

import static backend.Backend.money;
import static backend.Backend.pick;
import static backend.Backend.state;
import static backend.Backend.store;
import static backend.Backend.with;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Records: keywords (system ones is_pass "1", a doctor's proposal pending "0" until passed), keyword_bids (answer
 * keywords), keyword_prices (search keywords), rec_prices (kind "default" per department, "region" per province),
 * system_prices (start price of each kind, star per day), star_slots, answers and answer_clicks, views (who saw a
 * doctor's listing, by kind), sub_items, subject_questions. A bid or price needs a balance that covers it; a star slot
 * is paid from the balance. Only a doctor's current record of a kind is in use ("1"); his earlier ones stay as history.
 */
class Marketing {
	static final String LONG_TERM = "长期";

	static void register(Map<String, Backend.Action> a) {
		a.put("keyword_list", keywords("keyword_list"));
		a.put("search_keyword", keywords("search_keyword_list"));
		a.put("doctor_add_keyword", Backend.signedIn(Marketing::addKeyword));
		a.put("add_keyword_list", Backend.signedIn(Marketing::myKeywords));
		a.put("add_price", Backend.signedIn(Marketing::addPrice));
		a.put("add_price_keyword_list", Backend.signedIn(Marketing::myBids));
		a.put("my_answer_details", Backend.signedIn(Marketing::myAnswers));
		a.put("answer_click_user_list", Backend.signedIn(Marketing::answerClicks));
		a.put("keyword_price_list", keywordPrices("keyword_price_list"));
		a.put("search_keyword_doctor", keywordPrices("search_keyword_doctor_list"));
		a.put("keyword_price_details", Backend.signedIn(Marketing::keywordPriceDetails));
		a.put("change_keyword_price", Backend.signedIn(Marketing::changeKeywordPrice));
		a.put("my_price_keyword_list", Backend.signedIn(Marketing::myKeywordPrices));
		a.put("keyword_user_see_details", views("keyword", "keyword_id", "charging", "user_see_details"));
		a.put("default_doctor_list", recommendRanking("default"));
		a.put("change_default_price", changeRecommendPrice("default"));
		a.put("add_default_price_list", recommendPrices("default", "add_default_price_list"));
		a.put("default_user_see_details", views("default", null, "charging", "user_see_details"));
		a.put("region_doctor_list", recommendRanking("region"));
		a.put("change_region_price", changeRecommendPrice("region"));
		a.put("add_region_price_list", recommendPrices("region", "add_region_price_list"));
		a.put("region_user_see_details", views("region", null, "charging", "user_see_details"));
		a.put("star_doctor_list", Backend.signedIn(Marketing::starDoctors));
		a.put("doctor_star_recommend", Backend.signedIn(Marketing::buyStar));
		a.put("sub_items", Backend.signedIn(Marketing::subItems));
		a.put("subjects_question_list", Backend.signedIn(Marketing::questions));
		a.put("subjects_question_answer", Backend.signedIn(Marketing::question));
		a.put("subjects_publish_content", Backend.signedIn(Marketing::publishQuestion));
		a.put("subjects_modify", Backend.signedIn(Marketing::modifyQuestion));
		a.put("subjects_user_see_details", views("subject", "s_id", "money", "subject_user_list"));
	}

	// ---- answer keywords ----

	/** System keywords of the department and province, with their highest bid; keyname narrows them (search). */
	static Backend.Action keywords(String listKey) {
		return Backend.signedIn(r -> {
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> k : store().where("keywords", "subject_id", r.get("subject_id"), "province_id",
					r.get("province_id"), "is_pass", "1")) {
				if (String.valueOf(k.get("keyname")).contains(r.get("keyname"))) {
					Map<String, Object> row = pick(k, new String[] { "key_id", "keyname", "keyname_price" });
					row.put("highest_price", highestBid(k));
					rows.add(row);
				}
			}
			return page(r, rows, listKey);
		});
	}

	/** The highest bid in use on the keyword, or its start price when no one bids. */
	static String highestBid(Map<String, Object> keyword) {
		BigDecimal top = money(keyword.get("keyname_price"));
		for (Map<String, Object> b : store().where("keyword_bids", "key_id", id(keyword, "key_id"))) {
			if (!"0".equals(b.get("is_select")) && !"3".equals(b.get("is_select"))) {
				top = top.max(money(b.get("my_price")));
			}
		}
		return top.toPlainString();
	}

	/** A proposed keyword, pending review; "-10004" when the department and province have it already. */
	static Map<String, Object> addKeyword(Backend.Req r) {
		String name = r.get("keyname").trim();
		if (name.isEmpty()) {
			return Backend.text("-10001");
		}
		if (store().find("keywords", "keyname", name, "subject_id", r.get("subject_id"), "province_id",
				r.get("province_id")) != null) {
			return Backend.text("-10004");
		}
		Map<String, Object> k = new LinkedHashMap<String, Object>();
		k.put("keyname", name);
		k.put("subject_id", r.get("subject_id"));
		k.put("province_id", r.get("province_id"));
		k.put("doc_id", id(r.doc, "doc_id"));
		k.put("is_pass", "0");
		k.put("add_time", now());
		k.put("keyname_price", startPrice("keyword"));
		store().add("keywords", "key_id", k);
		return Backend.text("10001");
	}

	/** The doctor's proposed keywords with their review state. */
	static Map<String, Object> myKeywords(Backend.Req r) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> k : store().where("keywords", "doc_id", id(r.doc, "doc_id"))) {
			Map<String, Object> row = pick(k, new String[] { "key_id", "keyname", "add_time", "is_pass" });
			row.put("key_price", k.get("keyname_price"));
			row.put("highest_price", highestBid(k));
			rows.add(row);
		}
		return page(r, rows, "add_keyword_list");
	}

	/**
	 * A bid on a passed keyword: "-10004" below its start price, "-10008" when the raise is no whole number, "-10005"
	 * when the balance does not cover the price. The doctor's earlier bid on it becomes a past one (is_select "0").
	 */
	static Map<String, Object> addPrice(Backend.Req r) {
		Map<String, Object> k = store().find("keywords", "key_id", r.get("key_id"), "is_pass", "1");
		String code = k == null ? "-10001" : priceCheck(r.get("key_price"), k.get("keyname_price"), r.doc, "-10004", "-10005");
		if (code != null) {
			return Backend.text(code);
		}
		for (Map<String, Object> b : store().where("keyword_bids", "key_id", r.get("key_id"), "doc_id", id(r.doc, "doc_id"))) {
			b.put("is_select", "0");
		}
		Map<String, Object> b = new LinkedHashMap<String, Object>();
		b.put("key_id", r.get("key_id"));
		b.put("doc_id", id(r.doc, "doc_id"));
		b.put("my_price", money(r.get("key_price")).toPlainString());
		b.put("last_time", lastTime(r.get("last_time")));
		b.put("is_select", "1");
		b.put("pay_click_num", "0");
		b.put("total_click_num", "0");
		b.put("pay_money", "0");
		store().add("keyword_bids", "bid_id", b);
		return Backend.text("10001");
	}

	/** The doctor's bids, newest first, with their keyword's start and highest price. */
	static Map<String, Object> myBids(Backend.Req r) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> b : newestFirst(store().where("keyword_bids", "doc_id", id(r.doc, "doc_id")), "bid_id")) {
			Map<String, Object> k = store().find("keywords", "key_id", id(b, "key_id"));
			Map<String, Object> row = pick(b, new String[] { "key_id", "my_price", "is_select", "pay_click_num",
					"total_click_num", "pay_money" });
			row.put("keyname", k.get("keyname"));
			row.put("key_price", k.get("keyname_price"));
			row.put("highest_price", highestBid(k));
			rows.add(row);
		}
		return page(r, rows, "add_price_list");
	}

	/** The doctor's answers with their paid and total clicks. */
	static Map<String, Object> myAnswers(Backend.Req r) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> a : store().where("answers", "doc_id", id(r.doc, "doc_id"))) {
			Map<String, Object> row = pick(a, new String[] { "reply_id", "question_id", "user_account", "question",
					"question_time", "content", "reply_time" });
			List<Map<String, Object>> clicks = store().where("answer_clicks", "reply_id", id(a, "reply_id"));
			row.put("total_num", String.valueOf(clicks.size()));
			row.put("pay_num", String.valueOf(store().where("answer_clicks", "reply_id", id(a, "reply_id"), "paid", "1").size()));
			rows.add(row);
		}
		return page(r, rows, "my_answer_details");
	}

	/** Who clicked one of the doctor's answers. */
	static Map<String, Object> answerClicks(Backend.Req r) {
		if (store().find("answers", "reply_id", r.get("reply_id"), "doc_id", id(r.doc, "doc_id")) == null) {
			return state("-10001");
		}
		return page(r, pickAll(store().where("answer_clicks", "reply_id", r.get("reply_id"), "question_id",
				r.get("question_id")), "ip", "account", "click_time"), "answer_click_user_list");
	}

	// ---- search keywords ----

	/** Search keywords (the system ones) with the highest and lowest price in use and the doctor's own. */
	static Backend.Action keywordPrices(String listKey) {
		return Backend.signedIn(r -> {
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> k : store().where("keywords", "subject_id", r.get("subject_id"), "province_id",
					r.get("province_id"), "is_pass", "1")) {
				if (String.valueOf(k.get("keyname")).contains(r.get("keyname"))) {
					List<Map<String, Object>> prices = byPrice(store().where("keyword_prices", "keyword_id", id(k, "key_id"), "is_use", "1"));
					Map<String, Object> row = pick(k, new String[] { "key_id" });
					row.put("keyword_name", k.get("keyname"));
					row.put("highest_price", prices.isEmpty() ? k.get("keyname_price") : prices.get(0).get("price"));
					row.put("lowest_price", prices.isEmpty() ? k.get("keyname_price") : prices.get(prices.size() - 1).get("price"));
					Map<String, Object> mine = store().find("keyword_prices", "keyword_id", id(k, "key_id"), "doc_id",
							id(r.doc, "doc_id"), "is_use", "1");
					row.put("myprice", mine == null ? "" : mine.get("price"));
					row.put("my_lasttime", mine == null ? "" : mine.get("last_time"));
					rows.add(row);
				}
			}
			return page(r, rows, listKey);
		});
	}

	/**
	 * The highest and lowest bidder on a search keyword. The screen reads state as a JSON number: 1 when no one
	 * bids (then only the start price), 10001 otherwise; so the reply goes out as its own JSON text.
	 */
	static Map<String, Object> keywordPriceDetails(Backend.Req r) {
		Map<String, Object> k = store().find("keywords", "key_id", r.get("keyword_id"));
		if (k == null) {
			return state("-10001");
		}
		Map<String, Object> reply = ranking(store().where("keyword_prices", "keyword_id", r.get("keyword_id"), "is_use", "1"));
		boolean none = "0".equals(reply.get("exist_highest"));
		Map<String, Object> json = new LinkedHashMap<String, Object>((Map<String, Object>) Backend.plain(reply));
		json.put("state", none ? 1 : 10001);
		if (none) {
			json.put("highest_price", k.get("keyname_price"));
			json.put("lowest_price", k.get("keyname_price"));
		}
		return Backend.text(JSON.toJSONString(json));
	}

	/** A new price on a search keyword: "-10005" below the start, "-10008", "-10004" short of money, "-10006" past. */
	static Map<String, Object> changeKeywordPrice(Backend.Req r) {
		Map<String, Object> k = store().find("keywords", "key_id", r.get("keyword_id"), "is_pass", "1");
		String code = k == null ? "-10001" : priceCheck(r.get("price"), k.get("keyname_price"), r.doc, "-10005", "-10004");
		if (code == null && isPast(r.get("last_time"))) {
			code = "-10006";
		}
		if (code != null) {
			return Backend.text(code);
		}
		Map<String, Object> p = newPrice(r, "keyword_prices", "keyword_id", r.get("keyword_id"));
		p.put("keyword_id", r.get("keyword_id"));
		p.put("province_id", r.get("province_id"));
		return Backend.text("10001");
	}

	/** The doctor's search-keyword prices, newest first (myprice and my_lasttime as the re-bid dialog reads them). */
	static Map<String, Object> myKeywordPrices(Backend.Req r) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> p : newestFirst(store().where("keyword_prices", "doc_id", id(r.doc, "doc_id")), "price_id")) {
			Map<String, Object> row = pick(p, new String[] { "keyword_id", "price", "is_use", "last_time", "edit_time",
					"pay_click_num", "total_click_num", "total_pay", "remian_money" });
			row.put("keyword_name", store().find("keywords", "key_id", id(p, "keyword_id")).get("keyname"));
			row.put("myprice", p.get("price"));
			row.put("my_lasttime", p.get("last_time"));
			rows.add(row);
		}
		return page(r, rows, "my_keyword_list");
	}

	/** Who saw the doctor's listing of a kind (on one search keyword since the price's edit time). */
	static Backend.Action views(String kind, String key, String moneyKey, String listKey) {
		return Backend.signedIn(r -> {
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> v : store().where("views", "kind", kind, "doc_id", id(r.doc, "doc_id"))) {
				if ((key == null || r.get(key).equals(v.get(key)))
						&& String.valueOf(v.get("see_time")).compareTo(r.get("edit_time")) >= 0) {
					Map<String, Object> row = pick(v, new String[] { "account", "user_ip", "see_time" });
					row.put(moneyKey, v.get("charging"));
					rows.add(row);
				}
			}
			return page(r, rows, listKey);
		});
	}

	// ---- department (default) and region recommend ----

	/** The kind's ranking in the doctor's department (and province for region), with his own price and place. */
	static Backend.Action recommendRanking(String kind) {
		return Backend.signedIn(r -> {
			List<Map<String, Object>> prices = byPrice(inUse(kind, r));
			Map<String, Object> reply = ranking(prices);
			reply.put("system_price", startPrice(kind));
			reply.put("myprice", "--");
			reply.put("my_num", "--");
			reply.put("my_lasttime", "--");
			for (int i = 0; i < prices.size(); i++) {
				if (id(r.doc, "doc_id").equals(prices.get(i).get("doc_id"))) {
					reply.put("myprice", prices.get(i).get("price"));
					reply.put("my_num", String.valueOf(i + 1));
					reply.put("my_lasttime", prices.get(i).get("last_time"));
				}
			}
			return reply;
		});
	}

	static List<Map<String, Object>> inUse(String kind, Backend.Req r) {
		return "region".equals(kind) ? store().where("rec_prices", "kind", kind, "subject_id", r.get("subject_id"),
				"province_id", r.get("province_id"), "is_use", "1")
				: store().where("rec_prices", "kind", kind, "subject_id", r.get("subject_id"), "is_use", "1");
	}

	/** A new recommend price: "-10005" below the system price, "-10008", "-10004" short of money, "-10007" past. */
	static Backend.Action changeRecommendPrice(String kind) {
		return Backend.signedIn(r -> {
			String code = priceCheck(r.get("price"), startPrice(kind), r.doc, "-10005", "-10004");
			if (code == null && isPast(r.get("last_time"))) {
				code = "-10007";
			}
			if (code != null) {
				return Backend.text(code);
			}
			Map<String, Object> p = newPrice(r, "rec_prices", "kind", kind);
			p.put("kind", kind);
			p.put("subject_id", r.get("subject_id"));
			p.put("province_id", "region".equals(kind) ? r.get("province_id") : "");
			return Backend.text("10001");
		});
	}

	/** The doctor's prices of the kind, newest first. */
	static Backend.Action recommendPrices(String kind, String listKey) {
		return Backend.signedIn(r -> page(r, pickAll(newestFirst(store().where("rec_prices", "kind", kind, "doc_id",
				id(r.doc, "doc_id")), "price_id"), "price", "remian_money", "edit_time", "last_time", "pay_click_num",
				"total_click_num", "total_pay", "is_use"), listKey));
	}

	// ---- star doctor ----

	/** Star slots of the department, by start date, and the price of a day. */
	static Map<String, Object> starDoctors(Backend.Req r) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> slots = store().where("star_slots", "subject_id", r.get("subject_id"));
		slots.sort(Comparator.comparing(s -> String.valueOf(s.get("start_time"))));
		for (Map<String, Object> s : slots) {
			Map<String, Object> doc = store().find("doctors", "doc_id", id(s, "doc_id"));
			Map<String, Object> row = pick(s, new String[] { "start_time", "end_time" });
			row.put("doctor_name", doc.get("doc_name"));
			row.put("head_thumb", doc.get("head_thumbnail"));
			rows.add(row);
		}
		return with(page(r, rows, "doctor_star_list"), "money", startPrice("star"));
	}

	/**
	 * A star slot from start to end (yyyy-MM-dd, both days counted) with its ad text, paid from the balance at the
	 * day's price: "-10003" when the end comes first, "-10004" for more than 3 days, "-10005" when it overlaps a slot
	 * of the department, "-10008" when the balance does not cover it.
	 */
	static Map<String, Object> buyStar(Backend.Req r) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		f.setLenient(false);
		long start, end;
		try {
			start = f.parse(r.get("start_time")).getTime();
			end = f.parse(r.get("end_time")).getTime();
		} catch (ParseException e) {
			return state("-10001");
		}
		if (r.get("adt_msg").isEmpty()) {
			return state("-10001");
		}
		long days = Math.round((end - start) / 86400000.0) + 1;
		if (days < 1) {
			return state("-10003");
		}
		if (days > 3) {
			return state("-10004");
		}
		for (Map<String, Object> s : store().where("star_slots", "subject_id", r.get("subject_id"))) {
			if (r.get("start_time").compareTo(String.valueOf(s.get("end_time"))) <= 0
					&& r.get("end_time").compareTo(String.valueOf(s.get("start_time"))) >= 0) {
				return state("-10005");
			}
		}
		BigDecimal cost = money(startPrice("star")).multiply(BigDecimal.valueOf(days));
		if (money(r.doc.get("money")).compareTo(cost) < 0) {
			return state("-10008");
		}
		r.doc.put("money", money(r.doc.get("money")).subtract(cost).toPlainString());
		Map<String, Object> s = new LinkedHashMap<String, Object>();
		for (String k : new String[] { "subject_id", "adt_msg", "start_time", "end_time" }) {
			s.put(k, r.get(k));
		}
		s.put("doc_id", id(r.doc, "doc_id"));
		store().add("star_slots", "slot_id", s);
		return state("10001");
	}

	// ---- topic Q&A ----

	/** The items (topics) of a department. */
	static Map<String, Object> subItems(Backend.Req r) {
		return with(state("10001"), "list", pickAll(store().where("sub_items", "subject_id", r.get("subject_id")),
				"items_id", "items_name"));
	}

	/** The doctor's topic Q&As of his department ("quesiton" is the key the list reads). */
	static Map<String, Object> questions(Backend.Req r) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> q : newestFirst(store().where("subject_questions", "doctor_id", id(r.doc, "doc_id")), "s_id")) {
			Map<String, Object> row = pick(q, new String[] { "s_id", "item_name", "last_time" });
			row.put("quesiton", q.get("question"));
			rows.add(row);
		}
		return page(r, rows, "question_list");
	}

	static Map<String, Object> question(Backend.Req r) {
		Map<String, Object> q = store().find("subject_questions", "s_id", r.get("s_id"), "doctor_id", id(r.doc, "doc_id"));
		if (q == null) {
			return state("-10001");
		}
		Map<String, Object> reply = with(state("10001"), "question", q.get("question"));
		reply.putAll(pick(q, new String[] { "content", "item_name", "last_time" }));
		List<Object> pics = new ArrayList<Object>();
		for (String p : String.valueOf(q.get("pics")).split(",")) {
			if (!p.isEmpty()) {
				pics.add(with(new LinkedHashMap<String, Object>(), "pic", Backend.fileUrl(p)));
			}
		}
		reply.put("pic", pics);
		return reply;
	}

	/** A new topic Q&A under one of the department's items, with its uploaded pictures (pic[]). */
	static Map<String, Object> publishQuestion(Backend.Req r) {
		Map<String, Object> item = store().find("sub_items", "items_id", r.get("item_id"));
		if (item == null || r.get("question").isEmpty() || r.get("answer").isEmpty() || r.get("pic[]").isEmpty()) {
			return state("-10001");
		}
		Map<String, Object> q = new LinkedHashMap<String, Object>();
		q.put("doctor_id", id(r.doc, "doc_id"));
		q.put("subject_id", item.get("subject_id"));
		q.put("item_id", item.get("items_id"));
		q.put("item_name", item.get("items_name"));
		q.put("question", r.get("question"));
		q.put("content", r.get("answer"));
		q.put("last_time", r.get("last_time"));
		q.put("pics", r.get("pic[]"));
		store().add("subject_questions", "s_id", q);
		return state("10001");
	}

	static Map<String, Object> modifyQuestion(Backend.Req r) {
		Map<String, Object> q = store().find("subject_questions", "s_id", r.get("s_id"), "doctor_id", id(r.doc, "doc_id"));
		if (q == null || r.get("change_time").isEmpty()) {
			return state("-10001");
		}
		q.put("last_time", r.get("change_time"));
		return state("10001");
	}

	// ---- helpers ----

	/** null when the price may stand: else belowCode under the start, "-10008" for a broken step, shortCode when poor. */
	static String priceCheck(String price, Object start, Map<String, Object> doc, String belowCode, String shortCode) {
		BigDecimal p;
		try {
			p = new BigDecimal(price.trim());
		} catch (NumberFormatException e) {
			return "-10001";
		}
		if (p.compareTo(money(start)) < 0) {
			return belowCode;
		}
		if (p.subtract(money(start)).stripTrailingZeros().scale() > 0) {
			return "-10008";
		}
		return money(doc.get("money")).compareTo(p) < 0 ? shortCode : null;
	}

	/** The doctor's new price in use in coll (his earlier ones under key=value go out of use); the caller adds its keys. */
	static Map<String, Object> newPrice(Backend.Req r, String coll, String key, String value) {
		for (Map<String, Object> old : store().where(coll, key, value, "doc_id", id(r.doc, "doc_id"))) {
			old.put("is_use", "0");
		}
		Map<String, Object> p = new LinkedHashMap<String, Object>();
		p.put("doc_id", id(r.doc, "doc_id"));
		p.put("price", money(r.get("price")).toPlainString());
		p.put("last_time", lastTime(r.get("last_time")));
		p.put("edit_time", now());
		p.put("is_use", "1");
		p.put("pay_click_num", "0");
		p.put("total_click_num", "0");
		p.put("total_pay", "0");
		p.put("remian_money", money(r.doc.get("money")).toPlainString());
		return store().add(coll, "price_id", p);
	}

	/** exist_highest and the highest and lowest of the prices (by price, then the earlier edit) with their doctors. */
	static Map<String, Object> ranking(List<Map<String, Object>> prices) {
		prices = byPrice(prices);
		Map<String, Object> reply = state("10001");
		reply.put("exist_highest", prices.isEmpty() ? "0" : "1");
		for (String end : new String[] { "highest", "lowest" }) {
			Map<String, Object> p = prices.isEmpty() ? new LinkedHashMap<String, Object>()
					: prices.get("highest".equals(end) ? 0 : prices.size() - 1);
			Map<String, Object> doc = store().find("doctors", "doc_id", id(p, "doc_id"));
			reply.put(end + "_doctor_name", doc == null ? "" : doc.get("doc_name"));
			reply.put(end + "_hospital_name", doc == null ? "" : doc.get("hospital"));
			for (String k : new String[] { "price", "edit_time", "pay_click_num", "total_click_num" }) {
				reply.put(end + "_" + k, p.get(k) == null ? "" : p.get(k));
			}
		}
		return reply;
	}

	static List<Map<String, Object>> byPrice(List<Map<String, Object>> prices) {
		List<Map<String, Object>> sorted = new ArrayList<Map<String, Object>>(prices);
		sorted.sort(Comparator.comparing((Map<String, Object> p) -> money(p.get("price"))).reversed()
				.thenComparing(p -> String.valueOf(p.get("edit_time"))));
		return sorted;
	}

	static List<Map<String, Object>> newestFirst(List<Map<String, Object>> rows, String idKey) {
		rows.sort(Comparator.comparing((Map<String, Object> m) -> Long.parseLong(id(m, idKey))).reversed());
		return rows;
	}

	static List<Map<String, Object>> pickAll(List<Map<String, Object>> rows, String... keys) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : rows) {
			out.add(pick(row, keys));
		}
		return out;
	}

	/** The start price of a kind (keyword, default, region, star). */
	static String startPrice(String kind) {
		return String.valueOf(store().find("system_prices", "kind", kind).get("price"));
	}

	/** "长期" for "0", "长期" or nothing; a picked time (yyyy-M-d H:m, unpadded) as yyyy-MM-dd HH:mm. */
	static String lastTime(String t) {
		String[] f = t.trim().split("\\D+");
		if (f.length < 5 || f[0].isEmpty()) {
			return LONG_TERM;
		}
		return String.format("%s-%02d-%02d %02d:%02d", f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]),
				Integer.parseInt(f[3]), Integer.parseInt(f[4]));
	}

	static boolean isPast(String t) {
		String last = lastTime(t);
		return !LONG_TERM.equals(last) && last.compareTo(now()) < 0;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	static String id(Map<String, Object> rec, String key) {
		return String.valueOf(rec.get(key));
	}

	/** A page of rows (page from 0; count_per_page 0 or none gives all) with total_page. */
	static Map<String, Object> page(Backend.Req r, List<Map<String, Object>> rows, String listKey) {
		int size = r.get("count_per_page").matches("[1-9]\\d*") ? Integer.parseInt(r.get("count_per_page")) : Math.max(rows.size(), 1);
		int from = Math.min(rows.size(), (r.get("page").matches("\\d+") ? Integer.parseInt(r.get("page")) : 0) * size);
		Map<String, Object> reply = with(state("10001"), listKey, new ArrayList<Object>(rows.subList(from, Math.min(rows.size(), from + size))));
		reply.put("total_page", String.valueOf(Math.max(1, (rows.size() + size - 1) / size)));
		return reply;
	}
}
