/*
 * Plain holder with public fields; ElementStore keeps title, type, checked, iconUrl, downloadUrl,
 * total and limit, but not imageUrl, sourceUrl, linkUrl, content or newCount.
 */
package com.talsatec.mtll.data.model;

/**
 * One entry of a classification (a scene element, a custom word): title and type ("0".."4"; "2"
 * and "4" are the user's own), with the download data of scene elements and the pickers' state.
 */
public class ClassifyItem {

	public String title;
	public String type;
	public boolean checked;
	public String iconUrl;
	public String imageUrl;
	public String sourceUrl;
	public String linkUrl;
	public String downloadUrl;
	public String content;
	public int total;
	public int limit;
	public int newCount;
}
