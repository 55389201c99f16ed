/*
 * A mutable record of one hot word; type is kept as a String, so "1" is matched as text, and index
 * starts at 0 until the row position is set.
 */
package com.talsatec.mtll.model;

/**
 * A hot word of the picture-chat panel: the word, its place in the hot-word row and its type ("1"
 * a configured hot word); the word is also the key its result page is cached under.
 */
public class ShareSource {

	private String name;
	private String type;
	private int index;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
