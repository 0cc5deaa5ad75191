// Stand-in for the backend's case records and reports: the doctor's medical records with their pictures and
// treatment steps, the report templates and the doctor's electronic reports, and the hospital's case and report list.
package backend;

import static backend.Backend.fileUrl;
import static backend.Backend.pick;
import static backend.Backend.signedIn;
import static backend.Backend.state;
import static backend.Backend.store;
import static backend.Backend.text;
import static backend.Backend.with;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collections: medical_records (one per case, key case_history_id, owner doc_id), proceedings (its treatment steps),
 * record_pics (its pictures; pic_from "2" physical exam, "1" auxiliary), sub_items (items of a subject), mould_templates,
 * moulds (the doctor's electronic reports, owner doctor_id), report_types (kind "1" case records, "2" reports) and
 * medicals (the hospital's records and reports by type, subject and doctor). Lists page from 0, newest first.
 */
class Emr {
	static final String[] CASE_ROW = { "case_history_id", "member_head_thumbnail", "member_name", "sex", "medical_sn", "phone",
			"address", "process", "project_process", "appointment_item", "treatment_time", "status", "date" };
	static final String[] CASE = { "medical_sn", "therapy_department", "answer_type_name", "answer_type_id", "treatment_time",
			"contact", "address", "complaints", "past_history", "heavy_history", "diagnosis", "treatment_programs",
			"indications_doctor", "archiater", "birthday", "phy_check", "aux_check" };
	/** Form field of entry and edit → record key. */
	static final String[][] FORM = { { "record_num", "medical_sn" }, { "name", "member_name" }, { "sex", "sex" },
			{ "sub_itme_id", "answer_type_id" }, { "birdymd", "birthday" }, { "address", "address" }, { "phone", "contact" },
			{ "department", "therapy_department" }, { "treatment_time", "treatment_time" },
			{ "chief_complaint", "complaints" }, { "past_medical_record", "past_history" },
			{ "current_medical_record", "heavy_history" }, { "diagnosis", "diagnosis" },
			{ "treatment_plan", "treatment_programs" }, { "sign_name", "indications_doctor" }, { "phy_check", "phy_check" },
			{ "aux_check", "aux_check" } };
	static final String[] STEP = { "proceeding_id", "date", "treatment", "treatment_state" };
	static final String[] PIC = { "pic_id", "small_pic", "big_pic", "pic_from" };
	static final String[] MOULD = { "id", "d_path", "name", "phone", "d_time" };
	static final String[] MEDICAL = { "m_id", "type", "user_name", "subject_name", "time", "send_status" };

	static void register(Map<String, Backend.Action> a) {
		a.put("get_case_history_list", signedIn(Emr::caseList));
		a.put("get_case_history", signedIn(r -> {
			Map<String, Object> rec = record(r, r.get("case_history_id"));
			return rec == null ? state("-10003") : caseHistory(rec);
		}));
		a.put("delete_medical_record", signedIn(r -> {
			Map<String, Object> rec = record(r, r.get("medical_record_id"));
			if (rec == null) {
				return state("-10003");
			}
			store().remove("medical_records", rec);
			// its steps and pictures go with it
			for (String coll : new String[] { "proceedings", "record_pics" }) {
				for (Map<String, Object> m : store().where(coll, "case_history_id", r.get("medical_record_id"))) {
					store().remove(coll, m);
				}
			}
			return state("10001");
		}));
		a.put("medical_record_num", signedIn(r -> {
			String day = "BL" + new SimpleDateFormat("yyyyMMdd").format(new Date());
			int n = store().where("medical_records").size() + 1;
			while (store().find("medical_records", "medical_sn", day + String.format("%04d", n)) != null) {
				n++; // a number left free by a deleted record is not given twice
			}
			return with(state("10001"), "record_num", day + String.format("%04d", n));
		}));
		a.put("entry_medical_record", signedIn(r -> saveRecord(r, null)));
		a.put("edit_medical_record", signedIn(r -> {
			Map<String, Object> rec = record(r, r.get("medical_record_id"));
			return rec == null ? state("-10003") : saveRecord(r, rec);
		}));
		a.put("delete_proceeding", signedIn(r -> {
			Map<String, Object> step = step(r);
			if (step == null) {
				return state("-10003");
			}
			store().remove("proceedings", step);
			lastStep(store().find("medical_records", "case_history_id", String.valueOf(step.get("case_history_id"))));
			return state("10001");
		}));
		a.put("edit_proceeding", signedIn(r -> {
			Map<String, Object> step = step(r);
			if (step == null) {
				return state("-10003");
			}
			step.put("date", r.get("treat_time"));
			step.put("treatment", r.get("proceeding"));
			step.put("treatment_state", r.get("state"));
			lastStep(store().find("medical_records", "case_history_id", String.valueOf(step.get("case_history_id"))));
			return state("10001");
		}));
		a.put("doctor_get_mould", signedIn(r -> Backend.page(r, store().where("mould_templates", "subject_id",
				r.get("subject_id")), new String[0], "list", new String[] { "m_id", "m_name" })));
		a.put("doctor_download_mould", r -> text(read(new File("stubs/server/system/emr_template.html"))));
		a.put("doctor_mould_list", signedIn(r -> moulds(r, "")));
		a.put("doctor_user_mould", signedIn(r -> moulds(r, r.get("phone"))));
		a.put("doctor_search_mould", signedIn(r -> moulds(r, r.get("msg"))));
		a.put("doctor_delete_mould", signedIn(r -> {
			Map<String, Object> mould = store().find("moulds", "id", r.get("mould_id"));
			if (mould == null) {
				return state("-10003");
			}
			if (!mine(r, mould)) {
				return state("-10004");
			}
			store().remove("moulds", mould);
			return state("10001");
		}));
		a.put("doctor_upload_mould", signedIn(r -> {
			if (r.get("name").isEmpty() || r.get("phone").isEmpty() || r.get("pic").isEmpty()) {
				return state("-10001");
			}
			Map<String, Object> mould = new LinkedHashMap<String, Object>();
			mould.put("doctor_id", r.doc.get("doc_id"));
			mould.put("name", r.get("name"));
			mould.put("phone", r.get("phone"));
			mould.put("d_path", fileUrl(r.get("pic")));
			mould.put("d_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
			store().add("moulds", "id", mould);
			return state("10001");
		}));
		a.put("doctorSendElectronicMedicalRecordToUser", signedIn(r -> {
			int sent = 0;
			for (String id : r.get("mould_id").split(",")) {
				Map<String, Object> mould = store().find("moulds", "id", id);
				if (mould != null && mine(r, mould)) {
					mould.put("sent", "1");
					sent++;
				}
			}
			return state(sent > 0 ? "10001" : "-10001");
		}));
		a.put("getReportType", r -> {
			List<Object> types = new ArrayList<Object>();
			for (Map<String, Object> t : store().where("report_types", "kind", r.get("type"))) {
				types.add(pick(t, new String[] { "m_id", "name" }));
			}
			return text(JSON.toJSONString(types));
		});
		a.put("getSubjectList", r -> {
			List<Object> subjects = new ArrayList<Object>();
			for (Map<String, Object> s : store().where("subjects")) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("subject_id", s.get("sub_id"));
				m.put("subject_name", s.get("sub_name"));
				subjects.add(m);
			}
			return with(state("10001"), "list", subjects);
		});
		a.put("getMedicalList", r -> r.doctor() == null ? message("-10002", "验证失败,请重新登录") : medicals(r));
		a.put("getHospitalDoctor", signedIn(r -> {
			List<Object> doctors = new ArrayList<Object>();
			for (Map<String, Object> d : store().where("doctors")) {
				if (r.get("subject_id").isEmpty() || r.get("subject_id").equals(d.get("subject_id"))) {
					Map<String, Object> m = new LinkedHashMap<String, Object>();
					m.put("doctor_id", d.get("doc_id"));
					m.put("doctor_name", d.get("doc_name"));
					doctors.add(m);
				}
			}
			return with(state("10001"), "list", doctors);
		}));
		a.put("getHtmlER", r -> store().find("medicals", "m_id", r.get("id"), "type", r.get("type")) == null ? state("-10003")
				: with(state("10001"), "html_path", fileUrl("").replace("/weixun/data/upload/",
						"/weixun/admin.php/interfaceDoctor/reportPage?id=") + r.get("id")));
		a.put("reportPage", Emr::reportPage);
		a.put("sendMedical", signedIn(r -> {
			Map<String, Object> m = store().find("medicals", "m_id", r.get("m_id"), "type", r.get("type"));
			if (m == null) {
				return message("-10003", "报告单不存在");
			}
			if ("1".equals(m.get("send_status"))) {
				return message("-10004", "该报告已经发送过");
			}
			m.put("send_status", "1");
			return message("10001", "发送成功");
		}));
	}

	static Map<String, Object> message(String state, String message) {
		return with(state(state), "message", message);
	}

	/** The signed-in doctor's record of that id, or null. */
	static Map<String, Object> record(Backend.Req r, String id) {
		return store().find("medical_records", "case_history_id", id, "doc_id", String.valueOf(r.doc.get("doc_id")));
	}

	/** A step of one of the signed-in doctor's records, or null. */
	static Map<String, Object> step(Backend.Req r) {
		Map<String, Object> step = store().find("proceedings", "proceeding_id", r.get("proceeding_id"));
		return step == null || record(r, String.valueOf(step.get("case_history_id"))) == null ? null : step;
	}

	static boolean mine(Backend.Req r, Map<String, Object> mould) {
		return String.valueOf(r.doc.get("doc_id")).equals(mould.get("doctor_id"));
	}

	/** Rows from page (from 0) of count_per_page (all when absent), newest (last added) first, with the page count. */
	static Map<String, Object> page0(Backend.Req r, List<Map<String, Object>> rows, String replyKey, String[] keys) {
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>(rows);
		Collections.reverse(all);
		int size = Backend.num(r.get("count_per_page"), all.size());
		int from = Math.min(all.size(), (r.get("page").matches("\\d+") ? Integer.parseInt(r.get("page")) : 0) * size);
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> row : all.subList(from, Math.min(all.size(), from + size))) {
			out.add(pick(row, keys));
		}
		Map<String, Object> reply = state("10001");
		reply.put("total_page", (all.size() + size - 1) / size);
		reply.put("total_item", all.size());
		reply.put(replyKey, out);
		return reply;
	}

	/**
	 * The doctor's records; search matches the patient's name or phone or the record's number. A row carries its phone
	 * and its first step (proceeding, treatment_time), as the client screens' case search reads them.
	 */
	static Map<String, Object> caseList(Backend.Req r) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> rec : store().where("medical_records", "doc_id", String.valueOf(r.doc.get("doc_id")))) {
			if ((rec.get("member_name") + " " + rec.get("contact") + " " + rec.get("medical_sn")).contains(r.get("search"))) {
				Map<String, Object> row = new LinkedHashMap<String, Object>(rec);
				row.put("phone", rec.get("contact"));
				List<Object> first = new ArrayList<Object>();
				for (Map<String, Object> step : store().where("proceedings", "case_history_id", String.valueOf(rec.get("case_history_id")))) {
					Map<String, Object> m = new LinkedHashMap<String, Object>();
					m.put("proceeding", step.get("treatment"));
					m.put("treatment_time", step.get("date"));
					first.add(m);
					break;
				}
				row.put("process", first);
				rows.add(row);
			}
		}
		return rows.isEmpty() ? state("-10003") : page0(r, rows, "list", CASE_ROW);
	}

	/** One record flat, with its steps and pictures. */
	static Map<String, Object> caseHistory(Map<String, Object> rec) {
		Map<String, Object> reply = state("10001");
		reply.putAll(pick(rec, CASE));
		String id = String.valueOf(rec.get("case_history_id"));
		List<Object> steps = new ArrayList<Object>(), pics = new ArrayList<Object>();
		for (Map<String, Object> s : store().where("proceedings", "case_history_id", id)) {
			steps.add(pick(s, STEP));
		}
		for (Map<String, Object> p : store().where("record_pics", "case_history_id", id)) {
			pics.add(pick(p, PIC));
		}
		reply.put("process", steps);
		reply.put("pics", pics);
		return reply;
	}

	/**
	 * Entry (rec null) or edit of a record from the form: its fields, the item (sub_itme on entry, sub_item on edit), the
	 * pictures deleted (pic_phy_id, pic_aux_id) and added (files pic_phy[] and pic_aux[], reports mould_id), and the new
	 * treatment steps (treat_process, a JSON array).
	 */
	@SuppressWarnings("unchecked")
	static Map<String, Object> saveRecord(Backend.Req r, Map<String, Object> rec) {
		if (r.get("name").isEmpty() || r.get("phone").isEmpty()) {
			return state("-10001");
		}
		if (rec == null) {
			rec = new LinkedHashMap<String, Object>();
			rec.put("doc_id", r.doc.get("doc_id"));
			Map<String, Object> patient = store().find("patients", "phone", r.get("phone"));
			rec.put("member_head_thumbnail", patient == null ? "" : patient.get("user_head_image"));
			rec.put("status", "0");
			store().add("medical_records", "case_history_id", rec);
		}
		for (String[] f : FORM) {
			if (r.p.containsKey(f[0])) {
				rec.put(f[1], r.get(f[0]));
			}
		}
		String item = r.p.containsKey("sub_item") ? r.get("sub_item") : r.get("sub_itme");
		rec.put("answer_type_name", item);
		rec.put("appointment_item", item);
		rec.put("date", rec.get("treatment_time"));
		String id = String.valueOf(rec.get("case_history_id"));
		for (String picId : (r.get("pic_phy_id") + "," + r.get("pic_aux_id")).split(",")) {
			store().remove("record_pics", store().find("record_pics", "pic_id", picId, "case_history_id", id));
		}
		// the auxiliary grid sends the ids of the pictures the record holds beside those of the reports chosen
		List<Object> held = new ArrayList<Object>();
		for (Map<String, Object> p : store().where("record_pics", "case_history_id", id)) {
			held.add(p.get("pic_id"));
		}
		for (String[] group : new String[][] { { "pic_phy[]", "2" }, { "pic_aux[]", "1" } }) {
			for (String stored : r.get(group[0]).split(",")) {
				if (!stored.isEmpty()) {
					addPic(id, fileUrl(stored), group[1]);
				}
			}
		}
		for (String mouldId : r.get("mould_id").split(",")) {
			Map<String, Object> mould = store().find("moulds", "id", mouldId);
			if (mould != null && mine(r, mould) && !held.contains(mouldId)
					&& store().find("record_pics", "case_history_id", id, "mould_id", mouldId) == null) {
				addPic(id, reportUrl(mould), "1").put("mould_id", mouldId);
			}
		}
		if (!r.get("treat_process").isEmpty()) {
			for (Object o : JSON.parseArray(r.get("treat_process"))) {
				Map<String, Object> step = (Map<String, Object>) Backend.plain(o);
				step.put("case_history_id", id);
				store().add("proceedings", "proceeding_id", step);
			}
		}
		lastStep(rec);
		return state("10001");
	}

	/** The case list shows a record's last treatment step. */
	static void lastStep(Map<String, Object> rec) {
		List<Map<String, Object>> steps = store().where("proceedings", "case_history_id", String.valueOf(rec.get("case_history_id")));
		rec.put("project_process", steps.isEmpty() ? "" : steps.get(steps.size() - 1).get("treatment"));
	}

	static Map<String, Object> addPic(String caseId, String url, String from) {
		Map<String, Object> pic = new LinkedHashMap<String, Object>();
		pic.put("case_history_id", caseId);
		pic.put("small_pic", url);
		pic.put("big_pic", url);
		pic.put("pic_from", from);
		return store().add("record_pics", "pic_id", pic);
	}

	/** The doctor's electronic reports whose patient's phone or report name holds the filter text. */
	static Map<String, Object> moulds(Backend.Req r, String filter) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : store().where("moulds", "doctor_id", String.valueOf(r.doc.get("doc_id")))) {
			if (String.valueOf(m.get("phone")).contains(filter) || String.valueOf(m.get("name")).contains(filter)) {
				Map<String, Object> row = new LinkedHashMap<String, Object>(m);
				row.put("d_path", reportUrl(m));
				rows.add(row);
			}
		}
		return page0(r, rows, "list", MOULD);
	}

	/** A report's picture URL; seeded pictures lie among the stand-in's own pages. */
	static String reportUrl(Map<String, Object> mould) {
		String path = String.valueOf(mould.get("d_path"));
		return path.startsWith("http") ? path : fileUrl(path).replace("/weixun/data/upload/", "/weixun/data/system/");
	}

	/** The hospital's records or reports of a type, by subject, doctor (to_doc_id) and patient's name (msg). */
	static Map<String, Object> medicals(Backend.Req r) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : store().where("medicals", "type", r.get("type"))) {
			boolean ok = r.get("subject_id").isEmpty() || r.get("subject_id").equals(m.get("subject_id"));
			ok &= r.get("to_doc_id").isEmpty() || r.get("to_doc_id").equals(m.get("to_doc_id"));
			if (ok && String.valueOf(m.get("user_name")).contains(r.get("msg"))) {
				Map<String, Object> subject = store().find("subjects", "sub_id", String.valueOf(m.get("subject_id")));
				Map<String, Object> row = new LinkedHashMap<String, Object>(m);
				row.put("subject_name", subject == null ? "" : subject.get("sub_name"));
				rows.add(row);
			}
		}
		Map<String, Object> reply = page0(r, rows, "list", MEDICAL);
		return ((List<?>) reply.get("list")).isEmpty() ? message("-10003", "暂无更多数据") : with(reply, "message", "");
	}

	/** The HTML page of one record or report (GETHTMLER's html_path). */
	static Map<String, Object> reportPage(Backend.Req r) {
		Map<String, Object> m = store().find("medicals", "m_id", r.get("id"));
		if (m == null) {
			return text("<html><body>报告单不存在</body></html>");
		}
		Map<String, Object> doctor = store().find("doctors", "doc_id", String.valueOf(m.get("to_doc_id")));
		return text("<html><head><meta charset=\"utf-8\"><title>" + m.get("title") + "</title></head><body><h3>"
				+ m.get("title") + "</h3><p>患者:" + m.get("user_name") + "</p><p>医生:"
				+ (doctor == null ? "" : doctor.get("doc_name")) + "</p><p>" + m.get("content") + "</p></body></html>");
	}

	static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}
}
