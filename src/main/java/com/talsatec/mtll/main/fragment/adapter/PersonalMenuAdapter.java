/*
 * Fills one icon-and-title row per map in the given list and reuses recycled rows. The list is
 * kept as passed, so changes to it appear after notifyDataSetChanged.
 */
package com.talsatec.mtll.main.fragment.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatec.mtll.R;

import java.util.ArrayList;
import java.util.HashMap;

/** Rows of the "me" tab's menus: each item a map with "icon" (drawable id) and "title". */
public class PersonalMenuAdapter extends BaseAdapter {

	/**
	 * Each element must be a HashMap holding an Integer under "icon" and a String under "title".
	 * Other types fail the casts in getView, and a missing icon fails when unboxed to int.
	 */
	private final ArrayList items;
	private final LayoutInflater inflater;

	public PersonalMenuAdapter(Context context, ArrayList items) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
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
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.personal_menu_item, parent, false);
		}
		HashMap item = (HashMap) items.get(position);
		((ImageView) convertView.findViewById(R.id.personal_menu_icon)).setImageResource((Integer) item.get("icon"));
		((TextView) convertView.findViewById(R.id.personal_menu_title)).setText((String) item.get("title"));
		return convertView;
	}
}
