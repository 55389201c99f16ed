/*
 * Binds group members (GotyeUser) to grid cells and looks each one up in UserManager for its
 * nickname and avatar, falling back to the member's login name. Whether the viewer is the owner,
 * and the owner's name, are fixed at construction. canKick combines the two, and getView uses it
 * to choose each cell's badge. canKick is public, so a tap handler can ask it about the same
 * position the badge was drawn for.
 */
package com.talsatec.mtll.privatechat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gotye.api.GotyeUser;
import com.talsatec.mtll.R;
import com.talsatec.mtll.main.model.UserInfo;
import com.talsatec.mtll.main.user.UserManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The member grid of the group settings: one cell per GotyeUser, the owner marked "群主". Seen by the
 * owner, every other member carries a delete mark (a tap on it kicks the member out).
 */
public class GroupMemberAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private List members;
	private final boolean isOwner;
	/**
	 * Compared with equals against each member's getName, so it must hold the owner's name in the
	 * same form the IM user objects carry.
	 */
	private final String owner;

	public GroupMemberAdapter(Context context, List members, boolean isOwner, String owner) {
		this.inflater = LayoutInflater.from(context);
		this.members = members != null ? members : new ArrayList();
		this.isOwner = isOwner;
		this.owner = owner;
	}

	public List getMembers() {
		return members;
	}

	public void setMembers(List members) {
		this.members = members != null ? members : new ArrayList();
		notifyDataSetChanged();
	}

	/** The owner can kick every member but himself. */
	public boolean canKick(int position) {
		// Example: with owner "u1" and the viewer as owner, member "u2" gives true and member "u1"
		// gives false; when the viewer is not the owner, every position gives false.
		return isOwner && !((GotyeUser) members.get(position)).getName().equals(owner);
	}

	@Override
	public int getCount() {
		return members.size();
	}

	@Override
	public Object getItem(int position) {
		return members.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : inflater.inflate(R.layout.chat_item_group_member, parent, false);
		GotyeUser member = (GotyeUser) members.get(position);
		UserInfo info = UserManager.getUserInfo(member.getName());
		String name = info != null && info.getNickname() != null ? info.getNickname() : member.getName();
		((TextView) view.findViewById(R.id.chat_member_name)).setText(name);
		AvatarLoader.show((ImageView) view.findViewById(R.id.chat_member_avatar), info);
		TextView badge = (TextView) view.findViewById(R.id.chat_member_badge);
		// The owner check comes first, so the owner's own cell shows the owner badge and never the
		// delete mark.
		if (member.getName().equals(owner)) {
			badge.setText(R.string.chat_group_owner);
			badge.setVisibility(View.VISIBLE);
		} else if (canKick(position)) {
			badge.setText(R.string.chat_group_kick);
			badge.setVisibility(View.VISIBLE);
		} else {
			// Hidden explicitly because a recycled cell may still show the badge of another
			// member.
			badge.setVisibility(View.GONE);
		}
		return view;
	}
}
