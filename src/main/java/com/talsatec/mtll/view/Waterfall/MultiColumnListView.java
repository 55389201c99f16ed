/*
 * Layout runs in layoutItems, which the base class calls on each layout pass and scroll step. It
 * re-derives every known item's column and top from the measured heights, in order. It measures
 * further items only while some column ends above the bottom of the visible area, then detaches
 * items outside that range and attaches and positions those inside it. Detached views go into
 * scrap, keyed by the view type recorded in types, and obtainView hands them back to the adapter
 * as convertView, preferring the view a position showed before a refresh. Adapter changes, a new
 * adapter, init and a width change each reset part of this state.
 */
package com.talsatec.mtll.view.Waterfall;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.talsatec.mtll.view.Waterfall.internal.PLA_AbsListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

/**
 * Waterfall list: items of equal width in two columns, each item going under the column that is
 * shortest so far. Only the items crossing the visible area are attached; their views are
 * recycled by view type. Heights are measured as the list is scrolled down, so item i is placed
 * once items 0..i-1 are known.
 */
public class MultiColumnListView extends PLA_AbsListView {

	/** Told once each time the end of the list comes into view. */
	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	private int columnCount = 2;
	private ListAdapter adapter;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};
	private boolean dataChanged;
	private OnLoadMoreListener loadMoreListener;
	/**
	 * The item count at which load-more last fired; -1 lets the first end of list fire.
	 */
	private int loadMoreCount = -1;

	/** Measured heights, one per position known so far. */
	private int[] heights = new int[0];
	/**
	 * Items 0..measuredCount-1 have heights, and tops and columns are filled for those same items
	 * on each layout.
	 */
	private int measuredCount;
	private int[] tops = new int[0];
	private int[] columns = new int[0];
	/**
	 * The bottom of each column in content pixels while items are placed; it is rebuilt on every
	 * layout.
	 */
	private int[] columnBottoms;
	private int lastWidth = -1;

	private final TreeMap<Integer, View> attached = new TreeMap<Integer, View>();
	private final SparseArray<ArrayList<View>> scrap = new SparseArray<ArrayList<View>>();
	/**
	 * Weak keys let views the list no longer holds be collected together with their recorded type.
	 */
	private final WeakHashMap<View, Integer> types = new WeakHashMap<View, Integer>();
	/** The view each position showed before a refresh; the position gets it back, keeping its item. */
	private final SparseArray<View> shown = new SparseArray<View>();

	public MultiColumnListView(Context context) {
		super(context);
	}

	public MultiColumnListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiColumnListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Starts the list over: back to the top, every item measured afresh. */
	public void init() {
		// recycleAll keeps the attached views in shown, so each position can get its own view
		// back.
		scrollOffset = 0;
		measuredCount = 0;
		loadMoreCount = -1;
		recycleAll();
		requestLayout();
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		loadMoreListener = listener;
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter newAdapter) {
		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
		}
		adapter = newAdapter;
		// Scrap views came from the old adapter, so they are dropped rather than offered to the
		// new one.
		scrap.clear();
		removeAllViewsInLayout();
		attached.clear();
		measuredCount = 0;
		scrollOffset = 0;
		loadMoreCount = -1;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		requestLayout();
		invalidate();
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	public int getCount() {
		return adapter == null ? 0 : adapter.getCount();
	}

	@Override
	public int getFirstVisiblePosition() {
		return attached.isEmpty() ? 0 : attached.firstKey();
	}

	@Override
	public int getLastVisiblePosition() {
		return attached.isEmpty() ? -1 : attached.lastKey();
	}

	@Override
	protected int positionOfChild(View child) {
		for (Map.Entry<Integer, View> e : attached.entrySet()) {
			if (e.getValue() == child) {
				return e.getKey();
			}
		}
		return INVALID_POSITION;
	}

	private int columnWidth() {
		// For example, 720 px wide with 20 px padding on each side gives two 340 px columns; any
		// remainder is left at the right.
		return Math.max(0, (getWidth() - getPaddingLeft() - getPaddingRight()) / columnCount);
	}

	private void recycleAll() {
		shown.clear();
		// Each attached view is both remembered for its position and put in scrap, so it can go
		// back to that position or to any item of its type.
		for (Map.Entry<Integer, View> e : attached.entrySet()) {
			shown.put(e.getKey(), e.getValue());
			addScrap(e.getValue());
		}
		attached.clear();
		removeAllViewsInLayout();
	}

	private void addScrap(View v) {
		ArrayList<View> list = scrap.get(viewType(v));
		if (list == null) {
			list = new ArrayList<View>();
			scrap.put(viewType(v), list);
		}
		list.add(v);
	}

	private int viewType(View v) {
		Integer type = types.get(v);
		return type == null ? 0 : type;
	}

	private View obtainView(int position) {
		int type = adapter.getItemViewType(position);
		ArrayList<View> list = scrap.get(type);
		View convert = shown.get(position);
		// The position's earlier view is used only if it is still in the scrap list for this type.
		// Otherwise the most recently scrapped view of the type is used, or null so that the
		// adapter builds a new one.
		shown.remove(position);
		if (list == null || !list.remove(convert))
			convert = list == null || list.isEmpty() ? null : list.remove(list.size() - 1);
		View view = adapter.getView(position, convert, this);
		// Records the type so the view later goes back to the right scrap list.
		types.put(view, type);
		return view;
	}

	private void measureItem(View view) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// Params of another class are converted, since checkLayoutParams accepts only this list's
		// LayoutParams.
		if (lp == null || !checkLayoutParams(lp)) {
			lp = lp == null ? generateDefaultLayoutParams() : generateLayoutParams(lp);
			view.setLayoutParams(lp);
		}
		int widthSpec = MeasureSpec.makeMeasureSpec(columnWidth(), MeasureSpec.EXACTLY);
		// A fixed positive height is imposed; wrap or match parent lets the item choose its own
		// height.
		int heightSpec = lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		view.measure(widthSpec, heightSpec);
	}

	/** Puts item i under the column whose bottom is highest up (the shortest column). */
	private void place(int i) {
		int shortest = 0;
		for (int c = 1; c < columnCount; c++) {
			// Ties go to the lower-numbered column. For example, bottoms [300, 250] put an item of
			// height 120 in column 1 at top 250, making the bottoms [300, 370].
			if (columnBottoms[c] < columnBottoms[shortest]) {
				shortest = c;
			}
		}
		columns[i] = shortest;
		tops[i] = columnBottoms[shortest];
		columnBottoms[shortest] += heights[i];
	}

	private int shortestBottom() {
		int min = Integer.MAX_VALUE;
		for (int b : columnBottoms) {
			min = Math.min(min, b);
		}
		return min;
	}

	private int tallestBottom() {
		int max = 0;
		for (int b : columnBottoms) {
			max = Math.max(max, b);
		}
		return max;
	}

	@Override
	protected void layoutItems() {
		int count = getCount();
		if (count == 0 || getWidth() == 0) {
			recycleAll();
			return;
		}
		if (getWidth() != lastWidth) {
			lastWidth = getWidth();
			// A new width changes every item's height, so all items are measured again.
			measuredCount = 0;
		}
		if (dataChanged) {
			dataChanged = false;
			// After a data change the attached views go back to scrap and are rebound by position.
			recycleAll();
		}
		if (heights.length < count) {
			// copyOf keeps the known heights; tops and columns are recomputed below, so they need
			// no copy.
			heights = Arrays.copyOf(heights, count);
			tops = new int[count];
			columns = new int[count];
		}
		// A shrunken adapter drops the heights beyond its new count.
		measuredCount = Math.min(measuredCount, count);
		// Attached items may have changed size (an image arrived): measure them again.
		for (Map.Entry<Integer, View> e : attached.entrySet()) {
			if (e.getKey() < measuredCount) {
				measureItem(e.getValue());
				heights[e.getKey()] = e.getValue().getMeasuredHeight();
			}
		}
		columnBottoms = new int[columnCount];
		for (int i = 0; i < measuredCount; i++) {
			place(i);
		}
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// Measure further items until every column reaches below the visible area.
		while (measuredCount < count && shortestBottom() < scrollOffset + viewHeight) {
			int i = measuredCount;
			View view = attached.containsKey(i) ? attached.get(i) : obtainView(i);
			measureItem(view);
			heights[i] = view.getMeasuredHeight();
			// A view fetched only for measuring goes back to scrap at once, and the attach loop
			// below can take it out again.
			if (!attached.containsKey(i)) {
				addScrap(view);
			}
			measuredCount++;
			place(i);
		}
		if (measuredCount == count) {
			// The offset is clamped to the content only once every item is measured, because
			// before that the content's end is unknown.
			scrollOffset = Math.min(scrollOffset, Math.max(0, tallestBottom() - viewHeight));
		}
		int bottomEdge = scrollOffset + viewHeight;
		for (Integer pos : new ArrayList<Integer>(attached.keySet())) {
			// Detaches items beyond the measured range or with no part between scrollOffset and
			// bottomEdge.
			if (pos >= measuredCount || tops[pos] + heights[pos] <= scrollOffset || tops[pos] >= bottomEdge) {
				View v = attached.remove(pos);
				removeViewInLayout(v);
				addScrap(v);
			}
		}
		int colWidth = columnWidth();
		for (int i = 0; i < measuredCount; i++) {
			if (tops[i] + heights[i] <= scrollOffset || tops[i] >= bottomEdge) {
				continue;
			}
			View view = attached.get(i);
			if (view == null) {
				view = obtainView(i);
				measureItem(view);
				attached.put(i, view);
				// The insert index is the number of attached positions below i, which keeps the
				// children in position order.
				addViewInLayout(view, attached.headMap(i).size(), view.getLayoutParams(), true);
			}
			int left = getPaddingLeft() + columns[i] * colWidth;
			// Content tops are shifted up by scrollOffset to give on-screen positions.
			int top = getPaddingTop() + tops[i] - scrollOffset;
			view.layout(left, top, left + colWidth, top + view.getMeasuredHeight());
		}
		// Fires once per count; after more items arrive and the new last item shows, it fires
		// again.
		if (loadMoreListener != null && getLastVisiblePosition() == count - 1 && loadMoreCount != count) {
			loadMoreCount = count;
			loadMoreListener.onLoadMore();
		}
	}
}
