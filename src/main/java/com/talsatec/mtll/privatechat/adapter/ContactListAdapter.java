/*
 * Feeds a ListView with ContactItem rows: an item whose user has no id is drawn as a letter
 * header, and every other item as a pickable contact with name, avatar and check box. getView
 * binds each contact row's click to toggle. toggle changes the pick inside the shared list and
 * redraws. When the adapter was built with CreateGroupTalkActivity as its context, toggle also
 * asks that screen to refresh its picked members. getItems hands out the live list, so picks made
 * here show up there directly.
 */
package com.talsatec.mtll.privatechat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.main.model.ContactItem;
import com.talsatec.mtll.main.model.UserInfo;
import com.talsatec.mtll.privatechat.activity.CreateGroupTalkActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The A-Z contact list of the group picker. Letter rows (a UserInfo without id named by its letter)
 * are section headers; a tap on a contact row picks or unpicks it and tells the picker screen
 * (CreateGroupTalkActivity.updateSelectedMembers).
 */
public class ContactListAdapter extends BaseAdapter {

	private final Context context;
	private final LayoutInflater inflater;
	/**
	 * Never null, since a null list passed in becomes an empty ArrayList; toggle writes into it
	 * with set, so it must be modifiable.
	 */
	private List items;

	public ContactListAdapter(Context context, List items) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.items = items != null ? items : new ArrayList();
	}

	public List getItems() {
		return items;
	}

	public void setItems(List items) {
		this.items = items != null ? items : new ArrayList();
		notifyDataSetChanged();
	}

	/**
	 * Header rows are told apart only by a null user id, so any item without an id is drawn as a
	 * header and cannot be picked.
	 */
	static boolean isHeader(ContactItem item) {
		return item.getUser().getId() == null;
	}

	/** Picks an unpicked contact; an unpicked copy replaces a picked one. */
	public void toggle(int position) {
		ContactItem item = (ContactItem) items.get(position);
		if (isHeader(item)) {
			return;
		}
		if (item.isSelected()) {
			// Unpicking puts a fresh ContactItem for the same user at that position, so the old
			// object is no longer in the list.
			items.set(position, new ContactItem(item.getUser()));
		} else {
			item.select();
		}
		notifyDataSetChanged();
		if (context instanceof CreateGroupTalkActivity) {
			((CreateGroupTalkActivity) context).updateSelectedMembers();
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : inflater.inflate(R.layout.chat_item_contact, parent, false);
		ContactItem item = (ContactItem) items.get(position);
		UserInfo user = item.getUser();
		TextView header = (TextView) view.findViewById(R.id.chat_contact_header);
		View row = view.findViewById(R.id.chat_contact_row);
		if (isHeader(item)) {
			header.setText(user.getName());
			header.setVisibility(View.VISIBLE);
			row.setVisibility(View.GONE);
			// Cleared because this view may be recycled from a contact row and would otherwise
			// still toggle that row's old position.
			row.setOnClickListener(null);
		} else {
			header.setVisibility(View.GONE);
			row.setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.chat_contact_name)).setText(
					user.getNickname() != null ? user.getNickname() : user.getName());
			AvatarLoader.show((ImageView) view.findViewById(R.id.chat_contact_avatar), user);
			((CheckBox) view.findViewById(R.id.chat_contact_check)).setChecked(item.isSelected());
			// A new listener is set on every bind, so a recycled row always toggles the position
			// it shows now.
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggle(position);
				}
			});
		}
		return view;
	}
}
