// Stand-in for the backend's doctor-circle endpoints (interfaceDoctor/...): friends, friend requests, doctor search, the feed.
package backend;

import com.norterix.net.microsearchdoctor.util.pinyin.ChineseToEnglish;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Records: friends {doc_id, friend_id} (one each way), friend_requests {friend_id, doctor_id (from), to_doc_id, message,
 * is_read, is_friend}, posts {content_id, doctor_id, content, add_time (s), pics (comma list)}, reviews {review_id,
 * content_id, review_user_id, review_content ("approve" is a like), review_time}. Lists page from page 0.
 */
class Circle {
	static final String APPROVE = "approve";

	static void register(Map<String, Backend.Action> a) {
		a.put("friendList", Backend.signedIn(Circle::friendList));
		a.put("deleteFriend", Backend.signedIn(Circle::deleteFriend));
		a.put("addDoctorFriends", Backend.signedIn(Circle::request));
		a.put("addFriendList", Backend.signedIn(Circle::requests));
		a.put("isAddFriend", Backend.signedIn(Circle::answer));
		a.put("searchDoctor", Backend.signedIn(Circle::search));
		a.put("dynamicList", Backend.signedIn(Circle::feed));
		a.put("doctorPublishDynamic", Backend.signedIn(Circle::publish));
		a.put("review", Backend.signedIn(Circle::review));
		a.put("deleteReview", Backend.signedIn(Circle::deleteReview));
		a.put("deleteInformation", Backend.signedIn(Circle::deletePost));
	}

	static Store store() {
		return Backend.store();
	}

	static String id(Backend.Req r) {
		return String.valueOf(r.doc.get("doc_id"));
	}

	static boolean friends(String a, String b) {
		return store().find("friends", "doc_id", a, "friend_id", b) != null;
	}

	static String get(Map<String, Object> rec, String key) {
		return rec == null || rec.get(key) == null ? "" : String.valueOf(rec.get(key));
	}

	/** The doctor's friends, grouped by the first letter of their names' pinyin. */
	static Map<String, Object> friendList(Backend.Req r) {
		TreeMap<String, List<Object>> groups = new TreeMap<String, List<Object>>();
		for (Map<String, Object> f : store().where("friends", "doc_id", id(r))) {
			Map<String, Object> d = store().find("doctors", "doc_id", get(f, "friend_id"));
			if (d == null) {
				continue;
			}
			String py = ChineseToEnglish.getPingYin(get(d, "doc_name"));
			String letter = py.isEmpty() ? "#" : py.substring(0, 1).toUpperCase();
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("head_portrait_thumb", get(d, "head_thumbnail"));
			row.put("region_name", get(d, "region_name"));
			row.put("doctor_id", get(d, "doc_id"));
			row.put("account", get(d, "phone"));
			row.put("doctor_name", get(d, "doc_name"));
			if (!groups.containsKey(letter)) {
				groups.put(letter, new ArrayList<Object>());
			}
			groups.get(letter).add(row);
		}
		if (groups.isEmpty()) {
			return Backend.state("-10003");
		}
		List<Object> list = new ArrayList<Object>();
		for (Map.Entry<String, List<Object>> g : groups.entrySet()) {
			Map<String, Object> group = new LinkedHashMap<String, Object>();
			group.put("letter", g.getKey());
			group.put("list", g.getValue());
			list.add(group);
		}
		return Backend.with(Backend.state("10001"), "list", list);
	}

	/** Ends the friendship both ways. */
	static Map<String, Object> deleteFriend(Backend.Req r) {
		String to = r.get("to_doc_id");
		if (!friends(id(r), to)) {
			return Backend.state("-10001");
		}
		store().remove("friends", "doc_id", id(r), "friend_id", to);
		store().remove("friends", "doc_id", to, "friend_id", id(r));
		return Backend.state("10001");
	}

	/** A request to another doctor with a note; "-10004" when they are friends or one is still open. */
	static Map<String, Object> request(Backend.Req r) {
		String to = r.get("to_doc_id");
		if (store().find("doctors", "doc_id", to) == null || to.equals(id(r))) {
			return Backend.state("-10001");
		}
		if (friends(id(r), to) || store().find("friend_requests", "doctor_id", id(r), "to_doc_id", to, "is_read", "0") != null) {
			return Backend.state("-10004");
		}
		Map<String, Object> req = new LinkedHashMap<String, Object>();
		req.put("doctor_id", id(r));
		req.put("to_doc_id", to);
		req.put("message", r.get("message"));
		req.put("is_read", "0");
		req.put("is_friend", "0");
		store().add("friend_requests", "friend_id", req);
		return Backend.state("10001");
	}

	/** Requests to the doctor, newest first, with the requester's name and picture. */
	static Map<String, Object> requests(Backend.Req r) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> q : store().where("friend_requests", "to_doc_id", id(r))) {
			Map<String, Object> d = store().find("doctors", "doc_id", get(q, "doctor_id"));
			Map<String, Object> row = new LinkedHashMap<String, Object>(q);
			row.put("doctor_name", get(d, "doc_name"));
			row.put("head_portrait_thmb", get(d, "head_thumbnail"));
			rows.add(0, row);
		}
		return page(r, rows, "list");
	}

	/** Accepts ("1") or rejects ("0") the open request from from_doc_id; accepting makes both friends. */
	static Map<String, Object> answer(Backend.Req r) {
		String from = r.get("from_doc_id"), yes = r.get("is_friend");
		Map<String, Object> q = store().find("friend_requests", "doctor_id", from, "to_doc_id", id(r), "is_read", "0");
		if (q == null || !yes.matches("[01]")) {
			return Backend.state("-10001");
		}
		q.put("is_read", "1");
		q.put("is_friend", yes);
		if (yes.equals("1") && !friends(id(r), from)) {
			for (String[] pair : new String[][] { { id(r), from }, { from, id(r) } }) {
				Map<String, Object> f = new LinkedHashMap<String, Object>();
				f.put("doc_id", pair[0]);
				f.put("friend_id", pair[1]);
				store().add("friends", null, f);
			}
		}
		return Backend.with(Backend.state("10001"), "is_friend", yes);
	}

	/** Other doctors whose name holds msg or whose account is msg, and who are in the city region_id when given. */
	static Map<String, Object> search(Backend.Req r) {
		String msg = r.get("msg"), region = r.get("region_id");
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> d : store().where("doctors")) {
			if (get(d, "doc_id").equals(id(r)) || !msg.isEmpty() && !get(d, "doc_name").contains(msg) && !get(d, "phone").equals(msg)
					|| !region.isEmpty() && !get(d, "city_id").equals(region)) {
				continue;
			}
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("doctor_id", get(d, "doc_id"));
			row.put("doctor_name", get(d, "doc_name"));
			row.put("is_friend", friends(id(r), get(d, "doc_id")) ? "1" : "0");
			row.put("head_portrait_thmb", get(d, "head_thumbnail"));
			row.put("region_name", get(d, "region_name"));
			row.put("sex", get(d, "sex"));
			rows.add(row);
		}
		return page(r, rows, "friend_list");
	}

	/** The posts of the doctor and his friends, newest first, each with its pictures, likes and comments. */
	static Map<String, Object> feed(Backend.Req r) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> p : store().where("posts")) {
			String author = get(p, "doctor_id");
			if (author.equals(id(r)) || friends(id(r), author)) {
				rows.add(post(p));
			}
		}
		Collections.reverse(rows);
		return page(r, rows, "list");
	}

	static Map<String, Object> post(Map<String, Object> p) {
		Map<String, Object> d = store().find("doctors", "doc_id", get(p, "doctor_id"));
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (String k : new String[] { "content_id", "doctor_id", "content", "add_time" }) {
			row.put(k, get(p, k));
		}
		row.put("doctor_name", get(d, "doc_name"));
		row.put("head_portrait_thmb", get(d, "head_thumbnail"));
		row.put("from", "1");
		List<Object> pics = new ArrayList<Object>();
		for (String pic : get(p, "pics").split(",")) {
			if (!pic.isEmpty()) {
				pics.add(Backend.with(new LinkedHashMap<String, Object>(), "pic", pic.contains("://") ? pic
						: Backend.fileUrl(pic).replace("/upload/", "/system/")));
			}
		}
		row.put("content_pic", pics.isEmpty() ? "" : pics);
		List<Object> praise = new ArrayList<Object>(), comment = new ArrayList<Object>();
		for (Map<String, Object> v : store().where("reviews", "content_id", get(p, "content_id"))) {
			Map<String, Object> m = new LinkedHashMap<String, Object>(v);
			m.put("review_user_name", get(store().find("doctors", "doc_id", get(v, "review_user_id")), "doc_name"));
			(APPROVE.equals(v.get("review_content")) ? praise : comment).add(m);
		}
		Map<String, Object> reviews = new LinkedHashMap<String, Object>();
		reviews.put("praise", praise.isEmpty() ? "" : praise);
		reviews.put("comment", comment.isEmpty() ? "" : comment);
		row.put("reviews", reviews);
		return row;
	}

	/** A new post of the text and the uploaded pictures (pic[]); neither given is "-10001". */
	static Map<String, Object> publish(Backend.Req r) {
		if (r.get("content").trim().isEmpty() && r.get("pic[]").isEmpty()) {
			return Backend.state("-10001");
		}
		List<String> pics = new ArrayList<String>();
		for (String stored : r.get("pic[]").split(",")) {
			if (!stored.isEmpty()) {
				pics.add(Backend.fileUrl(stored));
			}
		}
		Map<String, Object> p = new LinkedHashMap<String, Object>();
		p.put("doctor_id", id(r));
		p.put("content", r.get("content"));
		p.put("add_time", String.valueOf(System.currentTimeMillis() / 1000));
		p.put("pics", String.join(",", pics));
		store().add("posts", "content_id", p);
		return Backend.state("10001");
	}

	/** A like (review_content "approve", once per doctor) or a comment on a post the doctor may see. */
	static Map<String, Object> review(Backend.Req r) {
		Map<String, Object> p = store().find("posts", "content_id", r.get("content_id"));
		String text = r.get("review_content");
		if (p == null || text.isEmpty() || !get(p, "doctor_id").equals(id(r)) && !friends(id(r), get(p, "doctor_id"))) {
			return Backend.state("-10001");
		}
		if (APPROVE.equals(text) && store().find("reviews", "content_id", get(p, "content_id"), "review_user_id", id(r),
				"review_content", APPROVE) != null) {
			return Backend.state("-10004");
		}
		Map<String, Object> v = new LinkedHashMap<String, Object>();
		v.put("content_id", get(p, "content_id"));
		v.put("review_user_id", id(r));
		v.put("review_content", text);
		v.put("review_time", String.valueOf(System.currentTimeMillis() / 1000));
		store().add("reviews", "review_id", v);
		return Backend.with(Backend.with(Backend.with(Backend.state("10001"), "review_id", v.get("review_id")),
				"review_content", text), "review_time", v.get("review_time"));
	}

	/** Removes the doctor's own like or comment. */
	static Map<String, Object> deleteReview(Backend.Req r) {
		return Backend.state(store().remove("reviews", "review_id", r.get("review_id"), "review_user_id", id(r)) ? "10001" : "-10001");
	}

	/** Removes the doctor's own post with its likes and comments. */
	static Map<String, Object> deletePost(Backend.Req r) {
		if (!store().remove("posts", "content_id", r.get("content_id"), "doctor_id", id(r))) {
			return Backend.state("-10001");
		}
		store().remove("reviews", "content_id", r.get("content_id"));
		return Backend.state("10001");
	}

	/** Page `page` (from 0) of count_per_page rows under replyKey, with total_page. */
	static Map<String, Object> page(Backend.Req r, List<Map<String, Object>> rows, String replyKey) {
		int size = Backend.num(r.get("count_per_page"), rows.size());
		int from = Math.min(rows.size(), (r.get("page").matches("\\d+") ? Integer.parseInt(r.get("page")) : 0) * size);
		Map<String, Object> reply = Backend.with(Backend.state("10001"), replyKey,
				new ArrayList<Object>(rows.subList(from, Math.min(rows.size(), from + size))));
		reply.put("total_page", (rows.size() + size - 1) / size);
		return reply;
	}
}
