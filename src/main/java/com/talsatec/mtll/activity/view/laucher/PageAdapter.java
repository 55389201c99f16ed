/*
 * The launcher makes one adapter per page, with that page's list and number. getView fills a cell
 * from the ClassifyCategory at each position, and a tap on the cell's delete mark reports the
 * construction-time page number with that position. setItems only swaps the list and does not
 * notify the grid.
 */
package com.talsatec.mtll.activity.view.laucher;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.data.model.ClassifyCategory;

import java.util.List;

/**
 * The categories of one launcher page (up to six, two columns by three rows): title and a
 * delete mark that tells the item listener the position on the page. With the application set,
 * each cell is a third of the pager's height.
 */
public class PageAdapter extends BaseAdapter {

	public interface OnItemListener {
		void onItemDelete(int page, int position);
	}

	private final Context context;
	/**
	 * Raw list; getView casts each element to ClassifyCategory.
	 */
	private List items;
	private final int page;
	private MTApplication app;
	private OnItemListener itemListener;

	public PageAdapter(Context context, List items, int page) {
		this.context = context;
		this.items = items;
		this.page = page;
	}

	public void setApplication(MTApplication app) {
		this.app = app;
	}

	public void setItemListener(OnItemListener listener) {
		itemListener = listener;
	}

	public void setItems(List items) {
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		// Ids are positions, so they change whenever the list does.
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// Reused cells get their title and delete handler set again below, so a recycled cell
		// never keeps an old item's position.
		View cell = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.widgets_page_item, parent, false);
		if (app != null && app.pagerHeight > 0) {
			// Full width; the height is a third of the pager less 10 dp. For example, pagerHeight
			// 900 and density 2 give 300 - 20 = 280 px. Without the application or a measured
			// height, the layout's own size stands.
			cell.setLayoutParams(new AbsListView.LayoutParams(-1, app.pagerHeight / 3 - (int) (10 * app.density)));
		}
		((TextView) cell.findViewById(R.id.widgets_page_item_title)).setText(((ClassifyCategory) items.get(position)).title);
		cell.findViewById(R.id.widgets_page_item_delete).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (itemListener != null) {
					itemListener.onItemDelete(page, position);
				}
			}
		});
		return cell;
	}
}
