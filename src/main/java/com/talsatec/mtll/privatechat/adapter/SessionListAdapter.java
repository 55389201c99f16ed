/*
 * Binds recent-session records (NearMessagesVo) to rows with a name, last message, time label,
 * unread badge and avatar. Each field has its own fallback: an empty or null nickname gives way to
 * the name, a time of 0 or less leaves the label blank, and a count of 0 hides the badge. getList
 * exposes the live list, so callers can find the record behind a row.
 */
package com.talsatec.mtll.privatechat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.main.manager.ChatTimeUtil;
import com.talsatec.mtll.nativecode.NearMessagesVo;

import java.util.ArrayList;
import java.util.List;

/** Session rows (NearMessagesVo): name, last message, its time and the unread count. */
public class SessionListAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private List list;

	public SessionListAdapter(Context context, List list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list != null ? list : new ArrayList();
	}

	public void setList(List list) {
		this.list = list != null ? list : new ArrayList();
		notifyDataSetChanged();
	}

	public List getList() {
		return list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : inflater.inflate(R.layout.chat_item_session, parent, false);
		NearMessagesVo vo = (NearMessagesVo) list.get(position);
		((TextView) view.findViewById(R.id.chat_session_name)).setText(
				vo.getNickName() != null && vo.getNickName().length() > 0 ? vo.getNickName() : vo.getName());
		((TextView) view.findViewById(R.id.chat_session_content)).setText(vo.getMsgContent());
		((TextView) view.findViewById(R.id.chat_session_time)).setText(
				vo.getCreatTime() > 0 ? ChatTimeUtil.getTimeLabel(vo.getCreatTime(), vo.getCreatTime()) : "");
		// The count text is set even when the badge is hidden, so a recycled row never shows
		// another session's number.
		TextView unread = (TextView) view.findViewById(R.id.chat_session_unread);
		unread.setText(String.valueOf(vo.getCount()));
		// Example: a count of 3 shows "3", while a count of 0 or below hides the badge.
		unread.setVisibility(vo.getCount() > 0 ? View.VISIBLE : View.GONE);
		// Loads the avatar by picture path rather than by UserInfo.
		AvatarLoader.show((ImageView) view.findViewById(R.id.chat_session_avatar), vo.getPicPath());
		return view;
	}
}
