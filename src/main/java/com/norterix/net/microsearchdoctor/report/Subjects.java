/*
 * Holds a state string together with a list of SubjectList entries. It has an empty constructor
 * and setters, so it can be filled one field at a time, and a toString that prints both fields.
 */
package com.norterix.net.microsearchdoctor.report;

import java.util.List;

public class Subjects {
	private String state;
	private List<SubjectList> list;

	public Subjects() {

	}

	public Subjects(String state, List<SubjectList> list) {
		super();
		this.state = state;
		this.list = list;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public List<SubjectList> getList() {
		return list;
	}

	public void setList(List<SubjectList> list) {
		this.list = list;
	}

	@Override
	public String toString() {
		return "Subjects [state=" + state + ", list=" + list + "]";
	}

}
