/*
 * Holds a parsed health check report reply, with its state, message and list of MedicalsList
 * entries. ParserUtils.parserMedical fills it with Gson, which matches JSON keys to these field
 * names, so renaming a field stops it from being filled.
 */
package com.norterix.net.microsearchdoctor.report;

import java.util.List;

/**
 * 获取体检报告实体类
 * 
 * */
public class Medicals {

	private String state;

	private String message;

	private List<MedicalsList> list;

	public Medicals() {
		super();
	}

	public Medicals(String state, String message, List<MedicalsList> list) {
		super();
		this.state = state;
		this.message = message;
		this.list = list;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<MedicalsList> getList() {
		return list;
	}

	public void setList(List<MedicalsList> list) {
		this.list = list;
	}

	@Override
	public String toString() {
		return "Medicals [state=" + state + ", message=" + message + ", list="
				+ list + "]";
	}

}
