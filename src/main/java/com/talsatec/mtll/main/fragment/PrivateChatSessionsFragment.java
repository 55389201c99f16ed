/*
 * The fragment shares its sessions list with three nested helpers, and each holds a reference back
 * to the fragment. SessionAdapter reads the list on every draw, SessionClickListener maps a tapped
 * position into it, and SessionDelegate calls refresh when the chat service reports a message.
 * refresh swaps in a new copy of the service's list and then notifies the adapter, so the list is
 * only ever replaced, never edited in place. The delegate is registered once the views exist and
 * is removed in onDestroy.
 */
package com.talsatec.mtll.main.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gotye.api.GotyeAPI;
import com.gotye.api.GotyeChatTarget;
import com.gotye.api.GotyeChatTargetType;
import com.gotye.api.GotyeDelegate;
import com.gotye.api.GotyeMessage;
import com.gotye.api.GotyeUser;
import com.talsatec.mtll.R;
import com.talsatec.mtll.app.SuperFragment;
import com.talsatec.mtll.privatechat.activity.ChatPageActivity;
import com.talsatec.mtll.privatechat.activity.GroupChatPageCopyActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * First page of the chat tab: the recent chat sessions (people and groups), each with its last
 * message and unread count, newest at the top as the chat service keeps them. A row opens that chat.
 */
public class PrivateChatSessionsFragment extends SuperFragment {

	ListView sessionList;
	TextView emptyView;
	SessionAdapter adapter;
	List<GotyeChatTarget> sessions = new ArrayList<GotyeChatTarget>();
	/**
	 * One delegate serves the fragment's whole life, so removeListener in onDestroy is given the
	 * same object that addListener got.
	 */
	final GotyeDelegate delegate = new SessionDelegate(this);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_private_chat_sessions, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		sessionList = (ListView) getView().findViewById(R.id.session_list);
		emptyView = (TextView) getView().findViewById(R.id.session_empty);
		adapter = new SessionAdapter(this);
		sessionList.setAdapter(adapter);
		sessionList.setOnItemClickListener(new SessionClickListener(this));
		// This is registered last, after the adapter and views exist, because its callbacks go
		// straight to refresh.
		GotyeAPI.getInstance().addListener(delegate);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads every time the page comes back to the front, not only when a message callback
		// arrives.
		refresh();
	}

	@Override
	public void onDestroy() {
		GotyeAPI.getInstance().removeListener(delegate);
		super.onDestroy();
	}

	/** Reads the sessions again from the chat service. */
	final void refresh() {
		// Skips calls made before onActivityCreated has found the views and built the adapter,
		// since adapter and emptyView are set at the same time as sessionList.
		if (sessionList == null) {
			return;
		}
		// Takes a copy, so the list the adapter reads changes only when this line replaces it.
		sessions = new ArrayList<GotyeChatTarget>(GotyeAPI.getInstance().getSessionList());
		adapter.notifyDataSetChanged();
		emptyView.setVisibility(sessions.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/** A message in or out changes the list. */
	static class SessionDelegate extends GotyeDelegate {
		final PrivateChatSessionsFragment fragment;

		SessionDelegate(PrivateChatSessionsFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onReceiveMessage(GotyeMessage message) {
			fragment.refresh();
		}

		@Override
		public void onSendMessage(int code, GotyeMessage message) {
			fragment.refresh();
		}
	}

	static class SessionAdapter extends BaseAdapter {
		final PrivateChatSessionsFragment fragment;
		/**
		 * Shows the month, day and time of the last message, without the year.
		 */
		final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm");

		SessionAdapter(PrivateChatSessionsFragment fragment) {
			this.fragment = fragment;
		}

		public int getCount() {
			return fragment.sessions.size();
		}

		public Object getItem(int position) {
			return fragment.sessions.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Each row asks the chat service for the last message and the unread count at draw time,
		 * so neither is cached here. A recycled view has every field set again.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_session_item, parent, false);
			}
			GotyeChatTarget target = fragment.sessions.get(position);
			GotyeAPI api = GotyeAPI.getInstance();
			// With no last message, the text and time stay empty. A message without text shows its
			// type in brackets instead.
			GotyeMessage last = api.getLastMessage(target);
			int unread = api.getUnreadMessageCount(target);
			((TextView) convertView.findViewById(R.id.session_name)).setText(target.getName());
			((TextView) convertView.findViewById(R.id.session_last_message)).setText(last == null ? ""
					: last.getText() != null ? last.getText() : "[" + last.getType() + "]");
			((TextView) convertView.findViewById(R.id.session_time)).setText(last == null ? ""
					: timeFormat.format(new Date(last.getDate())));
			TextView unreadView = (TextView) convertView.findViewById(R.id.session_unread);
			unreadView.setText(String.valueOf(unread));
			// The badge hides at zero, so a recycled row never keeps an old count.
			unreadView.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}

	/** Opens the chat of the row: a person or a group. */
	static class SessionClickListener implements AdapterView.OnItemClickListener {
		final PrivateChatSessionsFragment fragment;

		SessionClickListener(PrivateChatSessionsFragment fragment) {
			this.fragment = fragment;
		}

		/**
		 * The position indexes the list the adapter drew, which matches the tapped row unless
		 * refresh has swapped the list since.
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			GotyeChatTarget target = fragment.sessions.get(position);
			Intent intent;
			if (target.getType() == GotyeChatTargetType.GotyeChatTargetTypeGroup) {
				intent = new Intent(fragment.getActivity(), GroupChatPageCopyActivity.class);
				intent.putExtra("group", target);
			} else {
				intent = new Intent(fragment.getActivity(), ChatPageActivity.class);
				// A person session is passed on as a GotyeUser: the target itself when it already
				// is one, otherwise a new one made from its name.
				intent.putExtra("user", target instanceof GotyeUser ? target : new GotyeUser(target.getName()));
				intent.putExtra("from", "sessions");
			}
			fragment.startActivity(intent);
		}
	}
}
