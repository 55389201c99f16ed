/*
 * Static helpers a chat adapter calls per row: showsTime decides the time label from a list of
 * labels parallel to the messages, text turns a message into its shown string, and bind fills a
 * reused or new row with the message on the side given by mine.
 */
package com.talsatec.mtll.privatechat.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gotye.api.GotyeAPI;
import com.gotye.api.GotyeMessage;
import com.gotye.api.GotyeMessageType;
import com.talsatec.mtll.R;
import com.talsatec.mtll.main.manager.message.CardMessageUtil;
import com.talsatec.mtll.main.model.CardInfo;
import com.talsatec.mtll.main.model.UserInfo;
import com.talsatec.mtll.util.BitmapUtils;

import java.util.List;

/**
 * One row of a chat (the one-to-one and the group chat share it): the time label when it differs from
 * the row before, then the message on the right when it is mine, on the left (with the sender's
 * name) when not. Text, name cards, pictures and voice messages (a tap plays them).
 */
public final class ChatMessageRows {

	private ChatMessageRows() {
	}

	/** The label is shown on the first row and wherever it changes. */
	public static boolean showsTime(List labels, int position) {
		// Labels "A", "A", "B" show at positions 0 and 2 only; a position past the end of labels
		// never shows one.
		return position < labels.size()
				&& (position == 0 || !labels.get(position).equals(labels.get(position - 1)));
	}

	/** What a message shows as text: its text, "[名片] name" for a name card, "[语音] n″" for voice. */
	public static String text(GotyeMessage message) {
		if (message.getType() == GotyeMessageType.GotyeMessageTypeAudio) {
			// Duration is in ms and whole seconds are kept, at least 1: 400 ms shows 1″, 2500 ms
			// shows 2″.
			return "[语音] " + Math.max(1, message.getMedia().getDuration() / 1000) + "″";
		}
		if (CardMessageUtil.isCardMessage(message)) {
			CardInfo card = CardMessageUtil.parse(message);
			// A card without a nickname falls back to its user id.
			return "[名片] " + (card.getNickname() != null ? card.getNickname() : card.getUserId());
		}
		return message.getText();
	}

	public static TextView textView(View row, boolean mine) {
		return (TextView) row.findViewById(mine ? R.id.chat_msg_right_text : R.id.chat_msg_left_text);
	}

	public static View bind(Context context, View convertView, ViewGroup parent, List labels, int position,
			final GotyeMessage message, boolean mine, String senderName, UserInfo sender) {
		// A recycled row is reused as it is, so every part below is set again.
		View row = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.chat_item_message, parent, false);
		TextView time = (TextView) row.findViewById(R.id.chat_msg_time);
		if (showsTime(labels, position)) {
			time.setText((String) labels.get(position));
			time.setVisibility(View.VISIBLE);
		} else {
			time.setVisibility(View.GONE);
		}
		row.findViewById(R.id.chat_msg_left).setVisibility(mine ? View.GONE : View.VISIBLE);
		row.findViewById(R.id.chat_msg_right).setVisibility(mine ? View.VISIBLE : View.GONE);
		// The name is set only on the left side, the one shown for others' messages.
		if (!mine) {
			((TextView) row.findViewById(R.id.chat_msg_left_name)).setText(senderName);
		}
		AvatarLoader.show((ImageView) row.findViewById(mine ? R.id.chat_msg_right_avatar : R.id.chat_msg_left_avatar),
				sender);
		TextView text = textView(row, mine);
		ImageView image = (ImageView) row.findViewById(mine ? R.id.chat_msg_right_image : R.id.chat_msg_left_image);
		if (message.getType() == GotyeMessageType.GotyeMessageTypeImage) {
			// pathEx is preferred when non-empty; otherwise the message's plain path is decoded.
			String path = message.getMedia().getPathEx().length() > 0 ? message.getMedia().getPathEx()
					: message.getMedia().getPath();
			Bitmap bitmap = BitmapUtils.decodeScaledFile(path, 240, 240);
			image.setImageBitmap(bitmap);
			image.setVisibility(View.VISIBLE);
			text.setVisibility(View.GONE);
			// Cleared because a recycled row may still hold the listener of an earlier voice
			// message, which would play on tap.
			text.setOnClickListener(null);
		} else {
			image.setVisibility(View.GONE);
			text.setVisibility(View.VISIBLE);
			text.setText(text(message));
			if (message.getType() == GotyeMessageType.GotyeMessageTypeAudio) {
				// message is final so the listener plays the message this row was bound to.
				text.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GotyeAPI.getInstance().playMessage(message);
					}
				});
			} else {
				text.setOnClickListener(null);
			}
		}
		return row;
	}
}
