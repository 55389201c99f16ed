/*
 * Feeds an AdapterView: getCount reports the photos plus an optional add cell, and getView
 * inflates or reuses a cell and fills its image for that position.
 */
package com.talsatec.mtll.personal.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.e.a.b.d_2;
import com.e.a.b.e_2;
import com.talsatec.mtll.R;

import java.util.List;

/**
 * Photo album grid: one square cell per photo URL. Without noAddCell a last cell with a "+" follows
 * the photos (the own profile page adds photos through it).
 */
public class PhotoGridAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	/**
	 * Held by reference, not copied, so changes to the caller's list show once the view is
	 * refreshed.
	 */
	private final List photos;
	private final boolean noAddCell;
	private final d_2 options = new e_2().a(R.drawable.personal_photo_loading).c(R.drawable.personal_photo_loading).a().b().c();

	public PhotoGridAdapter(Activity activity, List photos, boolean noAddCell) {
		this.inflater = LayoutInflater.from(activity);
		this.photos = photos;
		this.noAddCell = noAddCell;
	}

	/** True for the "+" cell after the photos. */
	private boolean isAddCell(int position) {
		// With noAddCell true, getCount equals photos.size(), so no position reaches this case;
		// otherwise only the last position does.
		return position >= photos.size();
	}

	@Override
	public int getCount() {
		// Three photos give 4 cells, or 3 with noAddCell.
		return photos.size() + (noAddCell ? 0 : 1);
	}

	@Override
	public Object getItem(int position) {
		// The add cell has no photo behind it, so it answers null.
		return isAddCell(position) ? null : photos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.personal_item_photo_grid, parent, false);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.personal_photo_grid_image);
		if (isAddCell(position)) {
			image.setImageResource(R.drawable.personal_photo_add);
		} else {
			com.e.a.b.f.a().a((String) photos.get(position), image, options);
		}
		return convertView;
	}
}
