/*
 * Shows a list of ChannelInfo entries as grid cells with their names, and can hide the last cell.
 */
package com.talsatec.mtll.view.ClassesGrid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.model.ChannelInfo;

import java.util.List;

/**
 * Channel names in a grid, one cell each (text view ItemText). While an item flies into this
 * grid its last cell, the one just added, is kept hidden: setLastVisible(false).
 */
public class UnselectedClassAdapter extends BaseAdapter {
	protected final Context context;
	/**
	 * Public and shared with the caller: the adapter sees changes made to it, but the grid redraws
	 * only after notifyDataSetChanged.
	 */
	public List items;
	private boolean lastVisible = true;

	public UnselectedClassAdapter(Context context, List items) {
		this.context = context;
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public ChannelInfo getClassItem(int position) {
		// Every item must be a ChannelInfo, or getView throws ClassCastException.
		return (ChannelInfo) items.get(position);
	}

	public void setLastVisible(boolean visible) {
		lastVisible = visible;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.widgets_classes_item, parent, false);
		((TextView) cell.findViewById(R.id.ItemText)).setText(getClassItem(position).getName());
		// Visibility is set on every call because a recycled convertView may still be hidden from
		// an earlier position.
		cell.setVisibility(!lastVisible && position == items.size() - 1 ? View.INVISIBLE : View.VISIBLE);
		return cell;
	}
}
