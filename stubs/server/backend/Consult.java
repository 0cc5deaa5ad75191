// Stand-in for the backend's consult and question endpoints (consult/, ask/, questions/ screens), over Backend's store.
package backend;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Patients' questions (collection "questions", open to every doctor), the doctors' replies to them ("replies"), the
 * paid chat with a question's patient ("chat_authorizations"), patients' follow-up questions to one doctor
 * ("user_questions") and the doctor's answers to those ("question_answers"), and chat files sent to patients.
 */
class Consult {
	static final String[] NEW_QUESTION = { "question_id", "question_content", "question_time", "nickname", "head_thumb",
			"last_region_name" };
	static final String[] OLD_QUESTION = { "question_id", "question_content", "question_time", "nickname", "head_thumb",
			"reply_id", "reply_time", "user_id", "is_customer" };
	static final String[] USER_QUESTION = { "reply_question_id", "reply_id", "user_id", "user_name", "user_head_image",
			"user_address", "user_question_content", "user_question_date", "is_reply" };

	static void register(Map<String, Backend.Action> actions) {
		Backend.Action contacts = actions.get("consultUserListA");
		actions.put("consultUserListA", byUserId(r -> {
			Map<String, Object> reply = contacts.run(r);
			return r.get("msg").isEmpty() ? reply : matching(reply, "list", r.get("msg"), "user_name", "phone");
		}));
		actions.put("doc_question_list", Backend.signedIn(r -> pages(r, unanswered(r), NEW_QUESTION)));
		actions.put("doc_reply_list", Backend.signedIn(r -> pages(r, answered(r), OLD_QUESTION)));
		actions.put("doctorAnswerUserQuestion", Backend.signedIn(Consult::answer));
		actions.put("doc_check_one_reply", Backend.signedIn(Consult::checkOneReply));
		actions.put("addDoctorBillsChatIsAuthorized", Backend.signedIn(Consult::payChat));
		actions.put("onlineDoctorServiceAnswer", Backend.signedIn(Consult::chatAnswer));
		actions.put("receivePictureOrVoice", Consult::receiveFile);
		actions.put("getPatientContactsListA", byUserId(Backend.signedIn(r -> patientsWithQuestions(r))));
		actions.put("getPatientQuestionsList", Backend.signedIn(r -> userQuestions(r, r.get("user_id"), 0)));
		actions.put("getUserQuestionList", Backend.signedIn(r -> userQuestions(r, "", 1)));
		actions.put("questionAnswer", Backend.signedIn(Consult::questionAnswer));
	}

	/** For the contact lists, which send the signed-in doctor as user_id. */
	static Backend.Action byUserId(Backend.Action a) {
		return r -> {
			if (r.get("doc_id").isEmpty()) {
				r.p.put("doc_id", r.get("user_id"));
			}
			return a.run(r);
		};
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	static String docId(Backend.Req r) {
		return String.valueOf(r.doc.get("doc_id"));
	}

	static List<Map<String, Object>> unanswered(Backend.Req r) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> q : Backend.store().where("questions")) {
			if (Backend.store().find("replies", "doc_id", docId(r), "question_id", String.valueOf(q.get("question_id"))) == null) {
				rows.add(q);
			}
		}
		return rows;
	}

	/** The doctor's replies, newest first, each with its question's fields. */
	static List<Map<String, Object>> answered(Backend.Req r) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> reply : Backend.store().where("replies", "doc_id", docId(r))) {
			Map<String, Object> row = new LinkedHashMap<String, Object>(
					Backend.store().find("questions", "question_id", String.valueOf(reply.get("question_id"))));
			row.putAll(reply);
			row.put("is_customer", Backend.store().find("contacts", "doc_id", docId(r), "user_id",
					String.valueOf(row.get("user_id"))) == null ? "0" : "1");
			rows.add(0, row);
		}
		return rows;
	}

	/** Pages from limit_begin by count_per_page, with the number of pages as total_page. */
	static Map<String, Object> pages(Backend.Req r, List<Map<String, Object>> rows, String[] keys) {
		int from = r.get("limit_begin").matches("\\d+") ? Integer.parseInt(r.get("limit_begin")) : 0;
		return slice(rows, from, Backend.num(r.get("count_per_page"), rows.size()), "question", keys);
	}

	/** The rows from one index on, size of them, under replyKey; total_page the number of pages of that size. */
	static Map<String, Object> slice(List<Map<String, Object>> rows, int from, int size, String replyKey, String[] keys) {
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> row : rows.subList(Math.min(from, rows.size()), Math.min(rows.size(), from + size))) {
			out.add(Backend.pick(row, keys));
		}
		Map<String, Object> reply = Backend.with(Backend.state("10001"), replyKey, out);
		reply.put("total_page", String.valueOf((rows.size() + size - 1) / size));
		return reply;
	}

	/** A reply to a new question; an empty one is refused. */
	static Map<String, Object> answer(Backend.Req r) {
		Map<String, Object> q = Backend.store().find("questions", "question_id", r.get("question_id"));
		if (q == null || r.get("message").trim().isEmpty()) {
			return Backend.state("-10001");
		}
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("doc_id", docId(r));
		reply.put("question_id", r.get("question_id"));
		reply.put("reply_content", r.get("message"));
		reply.put("reply_time", now());
		Backend.store().add("replies", "reply_id", reply);
		return Backend.with(Backend.state("10001"), "reply_id", reply.get("reply_id"));
	}

	static boolean authorized(Backend.Req r, String questionId) {
		return Backend.store().find("chat_authorizations", "doc_id", docId(r), "question_id", questionId) != null;
	}

	static String cost(Map<String, Object> question) {
		return Backend.money(question.get("chat_cost")).toPlainString();
	}

	/** The doctor's reply to one question, with the paid chat's state, the balance and the price. */
	static Map<String, Object> checkOneReply(Backend.Req r) {
		Map<String, Object> q = Backend.store().find("questions", "question_id", r.get("question_id"));
		Map<String, Object> reply = Backend.store().find("replies", "doc_id", docId(r), "question_id", r.get("question_id"));
		if (q == null || reply == null) {
			return Backend.state("-10003");
		}
		Map<String, Object> row = Backend.pick(q, new String[] { "question_content", "question_time", "nickname" });
		row.put("reply_time", reply.get("reply_time"));
		row.put("reply_content", reply.get("reply_content"));
		List<Object> one = new ArrayList<Object>();
		one.add(row);
		Map<String, Object> out = Backend.with(Backend.state("10001"), "user_check_reply_one", one);
		out.put("chat_is_authorized", authorized(r, r.get("question_id")) ? "1" : "0");
		out.put("money", Backend.money(r.doc.get("money")).toPlainString());
		out.put("click_cost_money", cost(q));
		out.put("click_show_msg", "与该患者聊天将扣除" + cost(q) + "元，是否继续？");
		return out;
	}

	/** Pays for the chat with a question's patient from the doctor's balance: "-10004" when it is short. */
	static Map<String, Object> payChat(Backend.Req r) {
		Map<String, Object> q = Backend.store().find("questions", "question_id", r.get("question_id"));
		if (q == null || Backend.store().find("replies", "doc_id", docId(r), "question_id", r.get("question_id")) == null) {
			return Backend.with(Backend.state("-10001"), "client_message", "没有这条回复");
		}
		if (authorized(r, r.get("question_id"))) {
			return Backend.state("10001");
		}
		BigDecimal left = Backend.money(r.doc.get("money")).subtract(Backend.money(q.get("chat_cost")));
		if (left.signum() < 0) {
			return Backend.with(Backend.state("-10004"), "client_message", "您的账户余额不足，请充值");
		}
		r.doc.put("money", left.toPlainString());
		Map<String, Object> auth = new LinkedHashMap<String, Object>();
		auth.put("doc_id", docId(r));
		auth.put("question_id", r.get("question_id"));
		auth.put("user_id", q.get("user_id"));
		Backend.store().add("chat_authorizations", null, auth);
		return Backend.state("10001");
	}

	/** A message of the paid chat: kept only when the doctor has paid for a chat with that patient. */
	static Map<String, Object> chatAnswer(Backend.Req r) {
		if (Backend.store().find("chat_authorizations", "doc_id", docId(r), "user_id", r.get("member_id")) == null) {
			return Backend.text("-10008");
		}
		if (r.get("message").isEmpty() && r.get("pic").isEmpty()) {
			return Backend.text("-10001");
		}
		Map<String, Object> msg = new LinkedHashMap<String, Object>();
		msg.put("doc_id", docId(r));
		msg.put("member_id", r.get("member_id"));
		msg.put("message_type", r.get("message_type"));
		msg.put("message", r.get("pic").isEmpty() ? r.get("message") : Backend.fileUrl(r.get("pic")));
		Backend.store().add("chat_messages", "msg_id", msg);
		return Backend.text("{\"state\":\"10001\"}");
	}

	/** A chat picture or voice clip: kept under the name the app gives it, which its URL ends with. */
	static Map<String, Object> receiveFile(Backend.Req r) {
		String name = new File(r.get("file_name")).getName();
		if (r.get("pic_voice").isEmpty() || name.isEmpty()) {
			return Backend.state("-10001");
		}
		new File(Backend.files, r.get("pic_voice")).renameTo(new File(Backend.files, name));
		return Backend.state("10001");
	}

	/** The patients who asked the doctor follow-up questions, once each. */
	static Map<String, Object> patientsWithQuestions(Backend.Req r) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> p : Backend.store().where("patients")) {
			if (Backend.store().find("user_questions", "doc_id", docId(r), "user_id", String.valueOf(p.get("user_id"))) != null) {
				rows.add(p);
			}
		}
		Map<String, Object> reply = Backend.page(r, rows, new String[0], "list", Backend.PATIENT);
		return r.get("msg").isEmpty() ? reply : matching(reply, "list", r.get("msg"), "user_name");
	}

	/** Patients' follow-up questions to the doctor (one patient's when user_id is given), pages from firstPage. */
	static Map<String, Object> userQuestions(Backend.Req r, String userId, int firstPage) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> q : Backend.store().where("user_questions", "doc_id", docId(r))) {
			Map<String, Object> p = Backend.store().find("patients", "user_id", String.valueOf(q.get("user_id")));
			if ((userId.isEmpty() || userId.equals(q.get("user_id"))) && p != null
					&& String.valueOf(q.get("user_question_content")).contains(r.get("msg"))) {
				Map<String, Object> row = new LinkedHashMap<String, Object>(q);
				row.put("user_name", p.get("user_name"));
				row.put("user_head_image", p.get("user_head_image"));
				row.put("user_address", p.get("user_address"));
				rows.add(row);
			}
		}
		int size = Backend.num(r.get("count_per_page"), rows.size());
		int page = (r.get("page").matches("\\d+") ? Integer.parseInt(r.get("page")) : firstPage) - firstPage;
		return slice(rows, Math.max(page, 0) * size, size, "list", USER_QUESTION);
	}

	/** The doctor's answer to a patient's follow-up question, which is then answered. */
	static Map<String, Object> questionAnswer(Backend.Req r) {
		Map<String, Object> q = Backend.store().find("user_questions", "reply_question_id", r.get("question_id"), "doc_id",
				docId(r));
		if (q == null || r.get("message").trim().isEmpty()) {
			return Backend.state("-10001");
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("reply_question_id", r.get("question_id"));
		answer.put("reply_id", r.get("reply_id"));
		answer.put("doc_id", docId(r));
		answer.put("message", r.get("message"));
		Backend.store().add("question_answers", "answer_id", answer);
		q.put("is_reply", "1");
		return Backend.state("10001");
	}

	/** The reply with only the rows of its list whose given fields contain the text. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> matching(Map<String, Object> reply, String key, String text, String... fields) {
		List<Object> hit = new ArrayList<Object>();
		for (Object row : (List<Object>) reply.get(key)) {
			for (String f : fields) {
				if (String.valueOf(((Map<String, Object>) row).get(f)).contains(text)) {
					hit.add(row);
					break;
				}
			}
		}
		reply.put(key, hit);
		reply.put("count", hit.size());
		return reply;
	}
}
