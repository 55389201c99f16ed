/*
 * Every row that the wrapped adapter builds is wrapped in a SwipeMenuItemView. getView is the only
 * place where views are built; all other calls go straight to the wrapped adapter, so counts, ids,
 * view types and observers are the wrapped adapter's own.
 */
package com.talsatec.mtll.main.coustom.SwipeMenu;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * Wraps the screen's adapter: each row view is put in a SwipeMenuItemView whose menu the list's
 * creator fills; a recycled row is closed and its row view handed back to the screen's adapter.
 */
public class SwipeMenuAdapter implements WrapperListAdapter {
	private final SwipeMenuListView listView;
	private final Context context;
	private final ListAdapter adapter;

	public SwipeMenuAdapter(SwipeMenuListView listView, Context context, ListAdapter adapter) {
		this.listView = listView;
		this.context = context;
		this.adapter = adapter;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		SwipeMenuItemView row;
		// A new row asks the wrapped adapter for a fresh view and runs the list's menuCreator
		// once; that menu stays with this row view for every position it is later reused for.
		if (convertView == null) {
			View content = adapter.getView(position, null, parent);
			SwipeMenu menu = new SwipeMenu(context);
			if (listView.menuCreator != null) {
				listView.menuCreator.create(menu);
			}
			row = new SwipeMenuItemView(listView, content, menu);
		} else {
			row = (SwipeMenuItemView) convertView;
			// A reused row is shut at once, so a menu left open at its old position does not show
			// at the new one.
			row.closeMenu();
			// The return value is ignored: the wrapped adapter must fill the given content view in
			// place, or the new position's data never shows.
			adapter.getView(position, row.getContentView(), parent);
		}
		// Updated on both paths, so a button tap reports the position the row shows now.
		row.setPosition(position);
		return row;
	}

	public ListAdapter getWrappedAdapter() {
		return adapter;
	}

	public int getCount() {
		return adapter.getCount();
	}

	public Object getItem(int position) {
		return adapter.getItem(position);
	}

	public long getItemId(int position) {
		return adapter.getItemId(position);
	}

	public boolean areAllItemsEnabled() {
		return adapter.areAllItemsEnabled();
	}

	public boolean isEnabled(int position) {
		return adapter.isEnabled(position);
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		adapter.registerDataSetObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		adapter.unregisterDataSetObserver(observer);
	}

	public boolean hasStableIds() {
		return adapter.hasStableIds();
	}

	public int getItemViewType(int position) {
		return adapter.getItemViewType(position);
	}

	public int getViewTypeCount() {
		return adapter.getViewTypeCount();
	}

	public boolean isEmpty() {
		return adapter.isEmpty();
	}
}
