/*
 * Holds one advertisement entry as three mutable strings (a picture reference, a link and a
 * title), filled either all at once by the three-argument constructor or field by field through
 * setters after the empty constructor.
 */
package com.norterix.net.microsearchdoctor.home;

public class AdList {
	
	private String ad_pic;
	private String index_url;
	private String index_title;
	
	public AdList() {
	}
	
	public AdList(String ad_pic, String index_url, String index_title) {
		super();
		this.ad_pic = ad_pic;
		this.index_url = index_url;
		this.index_title = index_title;
	}

	public String getAd_pic() {
		return ad_pic;
	}

	public void setAd_pic(String ad_pic) {
		this.ad_pic = ad_pic;
	}

	public String getIndex_url() {
		return index_url;
	}

	public void setIndex_url(String index_url) {
		this.index_url = index_url;
	}

	public String getIndex_title() {
		return index_title;
	}

	public void setIndex_title(String index_title) {
		this.index_title = index_title;
	}

	@Override
	public String toString() {
		// Unset fields print as the word null, since string concatenation converts null references
		// that way.
		return "AdList [ad_pic=" + ad_pic + ", index_url=" + index_url
				+ ", index_title=" + index_title + "]";
	}
	
	

}
