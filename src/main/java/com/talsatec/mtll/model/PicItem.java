/*
 * A mutable record; id and type start at 0, so an item whose type is never set counts as a chat
 * picture, and localPath stays null until set.
 */
package com.talsatec.mtll.model;

/** A picture of a hot-word page: type 0 chat picture, 1 effects picture; id and name of its template. */
public class PicItem {

	private int id;
	private String name;
	private int type;
	private String localPath;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}
}
