/*
 * A report category holding an id and a name, read through two getters.
 */
package com.norterix.net.microsearchdoctor.report;

/**
 * 报告单(病历)类别实体类
 * */
public class ReportType {
	private String m_id;
	private String name;

	public String getM_id() {
		return m_id;
	}

	public String getName() {
		return name;
	}
}
