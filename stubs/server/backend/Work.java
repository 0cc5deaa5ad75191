// Stand-in for the backend's work-group and colleague calls (constant/Interfaces.java: getColleagueList, groupList,
// createDoctorGroup, addDoctorGroupMember, kickDoctorGroup, setDoctorGroup, quitDoctorGroup, deleteDoctorGroup,
// getDoctorGroupMemberList); chat files go through the consult's receivePictureOrVoice.
package backend;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Groups are records of "groups" {group_id, group_jid, group_name, group_type, group_admin_id}, their members links of
 * "group_members" {group_id, doc_id}; a doctor's colleagues are links of "colleagues" {doc_id, colleague_id}. Only
 * the admin renames, kicks and dissolves ("-10003" otherwise); only a member sees or changes a group ("-10001").
 */
class Work {
	static final String[] COLLEAGUE = { "doctor_id", "doctor_name", "head_portrait_thumb", "account", "region_name",
			"head_portrait" };

	static void register(Map<String, Backend.Action> a) {
		a.put("getColleagueList", Backend.signedIn(Work::colleagues));
		a.put("groupList", Backend.signedIn(Work::groupList));
		a.put("createDoctorGroup", Backend.signedIn(Work::create));
		a.put("getDoctorGroupMemberList", Backend.signedIn(r -> members(r, "group_id", "group_member_list")));
		a.put("setDoctorGroup", Backend.signedIn(Work::setGroup));
		a.put("addDoctorGroupMember", Backend.signedIn(r -> change(r, true)));
		a.put("kickDoctorGroup", Backend.signedIn(r -> change(r, false)));
		a.put("quitDoctorGroup", Backend.signedIn(Work::quit));
		a.put("deleteDoctorGroup", Backend.signedIn(Work::dissolve));
	}

	static String id(Map<String, Object> rec, String key) {
		return String.valueOf(rec.get(key));
	}

	/** A doctor as a row of the colleague and member lists; the letter is the first of his name's pinyin. */
	static Map<String, Object> row(Map<String, Object> doc) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		String name = id(doc, "doc_name");
		m.put("doctor_id", doc.get("doc_id"));
		m.put("doctor_name", name);
		m.put("head_portrait_thumb", doc.get("head_thumbnail"));
		m.put("head_portrait", doc.get("head_thumbnail"));
		m.put("account", doc.get("phone"));
		m.put("region_name", doc.get("hospital"));
		String[] py = name.isEmpty() ? null : PinyinHelper.toHanyuPinyinStringArray(name.charAt(0));
		String letter = py != null && py.length > 0 ? py[0].substring(0, 1) : name.isEmpty() ? "#" : name.substring(0, 1);
		m.put("letter", letter.toUpperCase().matches("[A-Z]") ? letter.toUpperCase() : "#");
		return Backend.pick(m, new String[] { "doctor_id", "doctor_name", "head_portrait_thumb", "account", "region_name",
				"head_portrait", "letter" });
	}

	/** The doctor's colleagues in letter sections, A to Z. */
	static Map<String, Object> colleagues(Backend.Req r) {
		Map<String, List<Object>> sections = new TreeMap<String, List<Object>>();
		for (Map<String, Object> link : Backend.store().where("colleagues", "doc_id", id(r.doc, "doc_id"))) {
			Map<String, Object> doc = Backend.store().find("doctors", "doc_id", id(link, "colleague_id"));
			if (doc != null) {
				Map<String, Object> row = row(doc);
				String letter = (String) row.remove("letter");
				if (!sections.containsKey(letter)) {
					sections.put(letter, new ArrayList<Object>());
				}
				sections.get(letter).add(Backend.pick(row, COLLEAGUE));
			}
		}
		List<Object> list = new ArrayList<Object>();
		for (Map.Entry<String, List<Object>> e : sections.entrySet()) {
			Map<String, Object> section = new LinkedHashMap<String, Object>();
			section.put("letter", e.getKey());
			section.put("list", e.getValue());
			list.add(section);
		}
		return Backend.with(Backend.state("10001"), "list", list);
	}

	/** The doctor's groups of the requested type; type "3" asks for all of them (the rooms joined at login). */
	static Map<String, Object> groupList(Backend.Req r) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> link : Backend.store().where("group_members", "doc_id", id(r.doc, "doc_id"))) {
			Map<String, Object> group = Backend.store().find("groups", "group_id", id(link, "group_id"));
			if (group != null && ("3".equals(r.get("group_type")) || id(group, "group_type").equals(r.get("group_type")))) {
				rows.add(group);
			}
		}
		return Backend.page(r, rows, new String[0], "group_list", Backend.GROUP);
	}

	/** The group the request names under key, if the signed-in doctor is in it; else null. */
	static Map<String, Object> myGroup(Backend.Req r, String key) {
		Map<String, Object> group = Backend.store().find("groups", "group_id", r.get(key));
		return group != null && member(group, id(r.doc, "doc_id")) != null ? group : null;
	}

	static Map<String, Object> member(Map<String, Object> group, String docId) {
		return Backend.store().find("group_members", "group_id", id(group, "group_id"), "doc_id", docId);
	}

	static boolean admin(Map<String, Object> group, Backend.Req r) {
		return id(group, "group_admin_id").equals(id(r.doc, "doc_id"));
	}

	/** Adds the doctors of doc_ids ("id,id"; "#" is none) who exist and are not in the group yet. */
	static void addMembers(Map<String, Object> group, String docIds) {
		for (String d : docIds.split(",")) {
			if (Backend.store().find("doctors", "doc_id", d.trim()) != null && member(group, d.trim()) == null) {
				Map<String, Object> link = new LinkedHashMap<String, Object>();
				link.put("group_id", group.get("group_id"));
				link.put("doc_id", d.trim());
				Backend.store().add("group_members", null, link);
			}
		}
	}

	/** A new group of the doctor (its admin) with the picked doctors, on the room jid the app made. */
	static Map<String, Object> create(Backend.Req r) {
		if (r.get("group_name").isEmpty() || r.get("group_jid").isEmpty()) {
			return Backend.state("-10001");
		}
		Map<String, Object> group = new LinkedHashMap<String, Object>();
		group.put("group_jid", r.get("group_jid"));
		group.put("group_name", r.get("group_name"));
		group.put("group_type", r.get("group_type"));
		group.put("group_admin_id", r.doc.get("doc_id"));
		Backend.store().add("groups", "group_id", group);
		addMembers(group, id(r.doc, "doc_id") + "," + r.get("doc_ids"));
		return Backend.with(Backend.state("10001"), "group_id", group.get("group_id"));
	}

	/** The group's members under replyKey (is_admin "1" for its admin), with its jid and name. */
	static Map<String, Object> members(Backend.Req r, String key, String replyKey) {
		Map<String, Object> group = myGroup(r, key);
		if (group == null) {
			return Backend.state("-10001");
		}
		List<Object> list = new ArrayList<Object>();
		for (Map<String, Object> link : Backend.store().where("group_members", "group_id", id(group, "group_id"))) {
			Map<String, Object> doc = Backend.store().find("doctors", "doc_id", id(link, "doc_id"));
			if (doc != null) {
				Map<String, Object> row = row(doc);
				row.put("is_admin", id(group, "group_admin_id").equals(id(doc, "doc_id")) ? "1" : "0");
				list.add(row);
			}
		}
		Map<String, Object> reply = Backend.with(Backend.state("10001"), replyKey, list);
		reply.put("group_jid", group.get("group_jid"));
		reply.put("group_name", group.get("group_name"));
		return reply;
	}

	/** Loads the group (members as list) or, with a group_name, renames it (the admin only). */
	static Map<String, Object> setGroup(Backend.Req r) {
		if (!r.p.containsKey("group_name")) {
			return members(r, "vsun_group_id", "list");
		}
		Map<String, Object> group = myGroup(r, "vsun_group_id");
		if (group == null || r.get("group_name").trim().isEmpty()) {
			return Backend.state("-10001");
		}
		if (!admin(group, r)) {
			return Backend.state("-10003");
		}
		group.put("group_name", r.get("group_name").trim());
		return Backend.with(Backend.state("10001"), "group_name", group.get("group_name"));
	}

	/** Adds the picked doctors (any member may), or kicks them (the admin only, never himself). */
	static Map<String, Object> change(Backend.Req r, boolean add) {
		Map<String, Object> group = myGroup(r, "group_id");
		if (group == null) {
			return Backend.state("-10001");
		}
		if (add) {
			addMembers(group, r.get("doc_ids"));
			return Backend.state("10001");
		}
		if (!admin(group, r)) {
			return Backend.state("-10003");
		}
		for (String d : r.get("doc_ids").split(",")) {
			Map<String, Object> link = member(group, d.trim());
			if (link != null && !d.trim().equals(id(group, "group_admin_id"))) {
				Backend.store().remove("group_members", link);
			}
		}
		return Backend.state("10001");
	}

	/** A member leaves; the admin may not (he dissolves the group instead). */
	static Map<String, Object> quit(Backend.Req r) {
		Map<String, Object> group = myGroup(r, "group_id");
		if (group == null) {
			return Backend.state("-10001");
		}
		if (admin(group, r)) {
			return Backend.state("-10003");
		}
		Backend.store().remove("group_members", member(group, id(r.doc, "doc_id")));
		return Backend.state("10001");
	}

	/** The admin dissolves the group: it and all its member links are gone. */
	static Map<String, Object> dissolve(Backend.Req r) {
		Map<String, Object> group = myGroup(r, "group_id");
		if (group == null) {
			return Backend.state("-10001");
		}
		if (!admin(group, r)) {
			return Backend.state("-10003");
		}
		for (Map<String, Object> link : Backend.store().where("group_members", "group_id", id(group, "group_id"))) {
			Backend.store().remove("group_members", link);
		}
		Backend.store().remove("groups", group);
		return Backend.state("10001");
	}
}
