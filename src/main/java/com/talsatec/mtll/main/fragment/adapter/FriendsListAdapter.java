/*
 * Shows a mixed list in which each UserInfo is either a letter header or a friend, told apart by a
 * null user id. Head photos load through the shared ImageLoader, which is set up with defaults
 * here if nothing set it up before. updateFriends replaces the whole list and redraws.
 */
package com.talsatec.mtll.main.fragment.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talsatec.mtll.R;
import com.talsatec.mtll.main.fragment.PrivateChatFriendsFragment;
import com.talsatec.mtll.main.model.UserInfo;
import com.talsatec.mtll.privatechat.adapter.FriendListAdapter;

import java.util.List;

/**
 * Rows of the friends page: letter headers (entries without a user id, the letter as nickname) and
 * friends, shown by remark or else nickname, with their head photo.
 */
public class FriendsListAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	/**
	 * A raw list of UserInfo; getView casts every element, so any other type throws
	 * ClassCastException.
	 */
	private List friends;

	public FriendsListAdapter(PrivateChatFriendsFragment fragment, List friends) {
		this.inflater = LayoutInflater.from(fragment.getActivity());
		this.friends = friends;
		// Initialising only when this has not been done yet leaves any earlier app-wide
		// configuration in place.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(fragment.getActivity().getApplicationContext()));
		}
	}

	public void updateFriends(List friends) {
		this.friends = friends;
		notifyDataSetChanged();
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
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.friends_list_item, parent, false);
		}
		UserInfo user = (UserInfo) friends.get(position);
		TextView header = (TextView) convertView.findViewById(R.id.friends_item_header);
		View row = convertView.findViewById(R.id.friends_item_row);
		// The header and the row both get their visibility set on every call, because a recycled
		// view may last have shown the other kind of entry.
		if (user.getUserId() == null) {
			header.setVisibility(View.VISIBLE);
			header.setText(user.getNickname());
			row.setVisibility(View.GONE);
		} else {
			header.setVisibility(View.GONE);
			row.setVisibility(View.VISIBLE);
			((TextView) convertView.findViewById(R.id.friends_item_name)).setText(FriendListAdapter.displayName(user));
			ImageView avatar = (ImageView) convertView.findViewById(R.id.friends_item_avatar);
			// The default photo goes in first, so a recycled row never shows the previous friend's
			// photo while the new one loads. It also stays when the URL is null or empty.
			avatar.setImageResource(R.drawable.social_default_avatar);
			if (user.getAvatarUrl() != null && user.getAvatarUrl().length() > 0) {
				ImageLoader.getInstance().displayImage(user.getAvatarUrl(), avatar);
			}
		}
		return convertView;
	}
}
