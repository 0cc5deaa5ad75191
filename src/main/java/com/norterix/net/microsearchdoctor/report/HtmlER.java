/*
 * Holds a state and an HTML path, readable only through getters; nothing in the class sets them.
 */
package com.norterix.net.microsearchdoctor.report;

/**
 * 报告单html路径实体类
 * */
public class HtmlER {
	private String state;
	private String html_path;

	public String getState() {
		return state;
	}

	public String getHtml_path() {
		return html_path;
	}
}
