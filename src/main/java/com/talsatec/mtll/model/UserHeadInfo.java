/*
 * A mutable record whose type starts at 0, so a head whose type is never set counts as a cropped
 * picture; resourceId matters only when type is 1.
 */
package com.talsatec.mtll.model;

/**
 * A chat head of the stress (confide) screen: type 1 is a built-in head (resourceId names the
 * drawable), any other type a picture the user cropped. Stored as JSON in the preferences.
 */
public class UserHeadInfo {

	private int type;
	private int resourceId;
	private String name;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getResourceId() {
		return resourceId;
	}

	public void setResourceId(int resourceId) {
		this.resourceId = resourceId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
