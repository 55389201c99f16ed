// Stand-in for the Gotye IM SDK (com.gotye.api), written for this project: an in-process replacement
// of the instant-messaging cloud. Not the vendor's code.
package com.gotye.api;

/** What a message carries: text, an image file, a voice recording or application data. */
public enum GotyeMessageType {
	GotyeMessageTypeText,
	GotyeMessageTypeImage,
	GotyeMessageTypeAudio,
	GotyeMessageTypeUserData
}
