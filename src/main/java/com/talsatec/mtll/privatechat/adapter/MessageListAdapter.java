/*
 * Binds friend-request records (ChatSessionItem) to rows. CardMessageUtil parses each record's
 * content as a card to get the asker's nickname, falling back to the sender. The row text is a
 * fixed string, and the time is formatted from seconds. Item ids are the records' own ids rather
 * than positions.
 */
package com.talsatec.mtll.privatechat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.main.manager.message.CardMessageUtil;
import com.talsatec.mtll.main.model.CardInfo;
import com.talsatec.mtll.main.model.ChatSessionItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Friend requests (cards of type "30" kept in the local database, time in seconds): who asked, and when. */
public class MessageListAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private List messages;
	/**
	 * One formatter per adapter, used only from getView, giving month-day hour:minute in the
	 * device's default time zone.
	 */
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm");

	public MessageListAdapter(Context context, List messages) {
		this.inflater = LayoutInflater.from(context);
		this.messages = messages != null ? messages : new ArrayList();
	}

	public void setMessages(List messages) {
		this.messages = messages != null ? messages : new ArrayList();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Gives the record's database id, so the id a list click reports identifies the record
		// itself rather than its row.
		return ((ChatSessionItem) messages.get(position)).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : inflater.inflate(R.layout.chat_item_friend_request, parent, false);
		ChatSessionItem item = (ChatSessionItem) messages.get(position);
		CardInfo card = CardMessageUtil.parse(item.getContent());
		// A card without a nickname falls back to item.getFromUser(). The time set below is
		// multiplied by 1000L because the record keeps seconds, for example 90 becomes 90000 ms,
		// and the long literal makes the product a long.
		String name = card.getNickname() != null ? card.getNickname() : item.getFromUser();
		((TextView) view.findViewById(R.id.chat_request_name)).setText(name);
		((TextView) view.findViewById(R.id.chat_request_content)).setText(R.string.chat_friend_request);
		((TextView) view.findViewById(R.id.chat_request_time)).setText(timeFormat.format(new Date(item.getTime() * 1000L)));
		return view;
	}
}
