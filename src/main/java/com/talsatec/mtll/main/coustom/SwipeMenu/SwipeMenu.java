/*
 * A plain list of menu buttons plus the context they are built with; SwipeMenuItemView turns the
 * items into buttons in the order they were added.
 */
package com.talsatec.mtll.main.coustom.SwipeMenu;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The buttons a row shows when swiped open, filled by the list's menu creator. */
public class SwipeMenu {
	private final Context context;
	/**
	 * getMenuItems returns this list itself, so changes to it are seen by anyone holding it.
	 */
	private final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

	public SwipeMenu(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public void addMenuItem(SwipeMenuItem item) {
		items.add(item);
	}

	public List<SwipeMenuItem> getMenuItems() {
		return items;
	}
}
