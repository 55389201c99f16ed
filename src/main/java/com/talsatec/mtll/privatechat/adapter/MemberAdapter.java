/*
 * Shows the picked contacts as a strip of avatars and keeps one bitmap per item, built by
 * AvatarLoader.bitmap in setItems. getView only draws from that bitmap list, and getAvatars hands
 * the same bitmaps on. The whole bitmap list is rebuilt on every setItems, so its positions always
 * match the items.
 */
package com.talsatec.mtll.privatechat.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.main.model.ContactItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The strip of picked members above the contact list: their avatars, kept as bitmaps too so the
 * group picture can be put together from them (getAvatars, in item order).
 */
public class MemberAdapter extends BaseAdapter {

	private final Context context;
	private final LayoutInflater inflater;
	private List items;
	/**
	 * Final, and only cleared and refilled, so a list got from getAvatars keeps following later
	 * setItems calls.
	 */
	private final List avatars = new ArrayList();

	public MemberAdapter(Context context, List items) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		// Needs context to be assigned first, because setItems builds the bitmaps with it.
		setItems(items);
	}

	public List getItems() {
		return items;
	}

	public void setItems(List items) {
		this.items = items != null ? items : new ArrayList();
		avatars.clear();
		for (Object item : this.items) {
			avatars.add(AvatarLoader.bitmap(context, ((ContactItem) item).getUser()));
		}
		notifyDataSetChanged();
	}

	/** One bitmap per item, in the same order. */
	public List getAvatars() {
		return avatars;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : inflater.inflate(R.layout.chat_item_member_avatar, parent, false);
		((ImageView) view.findViewById(R.id.chat_member_strip_avatar)).setImageBitmap((Bitmap) avatars.get(position));
		return view;
	}
}
