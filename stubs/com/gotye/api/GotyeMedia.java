// Stand-in for the Gotye IM SDK (com.gotye.api), written for this project: an in-process replacement
// of the instant-messaging cloud. Not the vendor's code.
package com.gotye.api;

import java.io.Serializable;

/**
 * A file attached to a message or a group icon. Everything is local here, so path (the thumbnail
 * in the vendor's SDK) and pathEx (the full file) name the same file.
 */
public class GotyeMedia implements Serializable {
	private static final long serialVersionUID = 1L;

	String path = "";
	String pathEx = "";
	int duration;

	GotyeMedia() {
	}

	GotyeMedia(String path) {
		this.path = path == null ? "" : path;
		this.pathEx = this.path;
	}

	public String getPath() {
		return path;
	}

	/** The full-size file; set once the message's media is "downloaded". */
	public String getPathEx() {
		return pathEx;
	}

	/** Length of a voice message, in milliseconds. */
	public int getDuration() {
		return duration;
	}
}
