// Stand-in for the Gotye IM SDK (com.gotye.api), written for this project: an in-process replacement
// of the instant-messaging cloud. Not the vendor's code.
package com.gotye.api;

/**
 * One chat message. Made with the create* factories, handed to GotyeAPI.sendMessage; voice
 * messages come from GotyeAPI.stopTalk (through GotyeDelegate.onStopTalk).
 */
public class GotyeMessage {
	private static long lastId;

	final long id;
	GotyeUser sender;
	final GotyeChatTarget receiver;
	final GotyeMessageType type;
	final long date;
	String text = "";
	final GotyeMedia media;
	byte[] extraData;

	GotyeMessage(GotyeUser sender, GotyeChatTarget receiver, GotyeMessageType type, GotyeMedia media) {
		synchronized (GotyeMessage.class) {
			id = ++lastId;
		}
		this.sender = sender;
		this.receiver = receiver;
		this.type = type;
		this.media = media;
		this.date = System.currentTimeMillis() / 1000L;
	}

	public static GotyeMessage createTextMessage(GotyeUser sender, GotyeChatTarget receiver, String text) {
		GotyeMessage message = new GotyeMessage(sender, receiver, GotyeMessageType.GotyeMessageTypeText,
				new GotyeMedia());
		message.text = text == null ? "" : text;
		return message;
	}

	/** The image file at imagePath is the message's media (both getPath and getPathEx). */
	public static GotyeMessage createImageMessage(GotyeUser sender, GotyeChatTarget receiver, String imagePath) {
		return new GotyeMessage(sender, receiver, GotyeMessageType.GotyeMessageTypeImage,
				new GotyeMedia(imagePath));
	}

	static GotyeMessage createAudioMessage(GotyeUser sender, GotyeChatTarget receiver, String path, int duration) {
		GotyeMedia media = new GotyeMedia(path);
		media.duration = duration;
		return new GotyeMessage(sender, receiver, GotyeMessageType.GotyeMessageTypeAudio, media);
	}

	/** Unique in this process, growing with creation order. */
	public long getId() {
		return id;
	}

	public GotyeUser getSender() {
		return sender;
	}

	public GotyeChatTarget getReceiver() {
		return receiver;
	}

	public GotyeMessageType getType() {
		return type;
	}

	/** Creation time in seconds since the epoch (as the vendor's SDK gives it). */
	public long getDate() {
		return date;
	}

	/** The text of a text message; "" for other types. */
	public String getText() {
		return text;
	}

	/** Never null; for a text message its paths are "". */
	public GotyeMedia getMedia() {
		return media;
	}

	/** Extra bytes sent along with the message. */
	public void putExtraData(byte[] data) {
		this.extraData = data;
	}
}
