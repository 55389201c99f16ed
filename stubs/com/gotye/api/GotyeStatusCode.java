// Stand-in for the Gotye IM SDK (com.gotye.api), written for this project: an in-process replacement
// of the instant-messaging cloud. Not the vendor's code.
package com.gotye.api;

/**
 * Result codes. Requests answered through a GotyeDelegate callback return CodeWaitingCallback (-1)
 * when accepted (the app checks sendMessage(...) == -1 as "sent"); the callback then carries
 * CodeOK (0) or an error. A request refused at once returns the error and calls nothing back.
 */
public final class GotyeStatusCode {
	public static final int CodeWaitingCallback = -1;
	public static final int CodeOK = 0;
	public static final int CodeNotLoginYet = 1;
	public static final int CodeInvalidArgument = 2;
	public static final int CodeForbidden = 3;
	public static final int CodeNotExist = 4;
	public static final int CodeRecordFailed = 5;
	public static final int CodePlayFailed = 6;

	private GotyeStatusCode() {
	}
}
