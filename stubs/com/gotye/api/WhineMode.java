// Stand-in for the Gotye IM SDK (com.gotye.api), written for this project: an in-process replacement
// of the instant-messaging cloud. Not the vendor's code.
package com.gotye.api;

/** Voice effect applied while recording with GotyeAPI.startTalk; DEFAULT records the voice as it is. */
public enum WhineMode {
	DEFAULT
}
