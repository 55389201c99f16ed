/*
 * Holds the data the emoji panel reads and never changes it after construction. type tells whether
 * resId or path describes the tab icon, and the other field goes unused; the registry passes null
 * as path for its resource pages.
 */
package com.talsatec.mtll.main.emoji;

import java.util.List;

/**
 * One page (theme) of the emoji panel: its tab icon, from the resources (type 0, resId) or from a file
 * (type 1, path), and the emojis it offers, each a piece of text put into the message.
 */
public class EmojiPageData {

	public static final int TYPE_RESOURCE = 0;
	public static final int TYPE_FILE = 1;

	private final int type;
	private final int resId;
	private final String path;
	private final List<String> emojis;

	public EmojiPageData(int type, int resId, String path, List<String> emojis) {
		this.type = type;
		this.resId = resId;
		this.path = path;
		this.emojis = emojis;
	}

	public int getType() {
		return type;
	}

	public int getResId() {
		return resId;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Returns the same path field as getPath.
	 */
	public String getIconPath() {
		return path;
	}

	public List<String> getEmojis() {
		return emojis;
	}
}
