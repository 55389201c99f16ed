/*
 * Pull modes of the refresh list; BOTH answers true to both checks, DISABLED to neither.
 */
package com.talsatec.mtll.main.pulltorefresh.library;

/** Which ends of a PullToRefreshListView can be pulled. */
public enum j {
	DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

	boolean allowsStart() {
		return this == PULL_FROM_START || this == BOTH;
	}

	boolean allowsEnd() {
		return this == PULL_FROM_END || this == BOTH;
	}
}
