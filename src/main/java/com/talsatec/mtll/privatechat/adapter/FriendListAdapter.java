/*
 * Binds a list of UserInfo friends to rows that show a display name and an avatar. displayName
 * prefers the remark over the nickname and is static, so other code can name a friend the same
 * way. setFriends swaps the whole list and redraws.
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
import com.talsatec.mtll.main.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

/** The signed-in user's friends (UserInfo), shown by remark, else nickname. */
public class FriendListAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	/**
	 * Never null, since a null list becomes an empty ArrayList and getCount then answers 0.
	 */
	private List friends;

	public FriendListAdapter(Context context, List friends) {
		this.inflater = LayoutInflater.from(context);
		this.friends = friends != null ? friends : new ArrayList();
	}

	public void setFriends(List friends) {
		this.friends = friends != null ? friends : new ArrayList();
		notifyDataSetChanged();
	}

	/** The name a friend is shown under: the remark when set, else the nickname. */
	public static String displayName(UserInfo friend) {
		String remark = friend.getRemark();
		// An empty remark counts as unset: a remark of "" with nickname "Ann" shows "Ann", and a
		// remark "Boss" shows "Boss" whatever the nickname.
		return remark != null && remark.length() > 0 ? remark : friend.getNickname();
	}

	@Override
	public int getCount() {
		return friends.size();
	}

	@Override
	public Object getItem(int position) {
		return friends.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row when the list offers one and inflates chat_item_friend only
		// otherwise.
		View view = convertView != null ? convertView : inflater.inflate(R.layout.chat_item_friend, parent, false);
		UserInfo friend = (UserInfo) friends.get(position);
		((TextView) view.findViewById(R.id.chat_friend_name)).setText(displayName(friend));
		AvatarLoader.show((ImageView) view.findViewById(R.id.chat_friend_avatar), friend);
		return view;
	}
}
