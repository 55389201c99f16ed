/*
 * A mutable notice record; all fields start null or false, so a notice is not top until
 * setTop(true).
 */
package com.talsatec.mtll.model;

/** A notice of the notice board: title, banner image, the page it opens; top notices come first. */
public class Notice {

	private String title;
	private String imageUrl;
	private String url;
	private boolean top;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * The page the notice opens, distinct from imageUrl, which is only the banner.
	 */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isTop() {
		return top;
	}

	public void setTop(boolean top) {
		this.top = top;
	}
}
