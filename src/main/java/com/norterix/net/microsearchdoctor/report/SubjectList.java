/*
 * One department, an id and a name read through getters; it holds a single entry.
 */
package com.norterix.net.microsearchdoctor.report;

/**
 * 科室实体类
 * */
public class SubjectList {
	private String subject_id;
	private String subject_name;

	public String getSubject_id() {
		return subject_id;
	}

	public String getSubject_name() {
		return subject_name;
	}
}
