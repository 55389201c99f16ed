/*
 * Extends the grid adapter with edits to its list and a check against a copy of the list taken at
 * construction.
 */
package com.talsatec.mtll.view.ClassesGrid;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The chosen channels. Besides the cells it knows whether the choice differs from the one it was
 * given (an entry added, inserted, removed or moved), which decides whether the screen saves.
 */
public class SelectedClassAdapter extends UnselectedClassAdapter {
	private final List initial;

	public SelectedClassAdapter(Context context, List items) {
		super(context, items);
		// This is a copy, so later edits of items, including edits by a caller who shares that
		// list, make the two differ. equals also compares order, so moving an entry counts as a
		// change.
		initial = new ArrayList(items);
	}

	public boolean isChanged() {
		return !initial.equals(items);
	}

	public int getLastIndex() {
		return items.size() - 1;
	}

	public void insertItem(int position, Object item) {
		// Unlike addItem this does not notify, so the caller must refresh the grid.
		items.add(position, item);
	}

	public void addItem(Object item) {
		items.add(item);
		notifyDataSetChanged();
	}
}
