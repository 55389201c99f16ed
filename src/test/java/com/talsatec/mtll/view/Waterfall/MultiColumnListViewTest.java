/*
 * Lays a MultiColumnListView out in a 400 px wide box over a fixed adapter of five item heights
 * and checks column placement, which children stay attached while scrolling, when load-more fires,
 * and view reuse across a data refresh. Each view is tagged with its position so item can find it
 * among the children.
 */
package com.talsatec.mtll.view.Waterfall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talsatec.mtll.view.Waterfall.internal.PLA_AbsListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MultiColumnListViewTest {
	/**
	 * The 300 px second item makes the columns uneven, pushing the later items into the left
	 * column.
	 */
	private final int[] itemHeights = { 100, 300, 100, 100, 50 };
	private final List<View> made = new ArrayList<View>();

	/**
	 * Measures exactly 400 by height, then lays out at the same size, so children exist right
	 * after this returns.
	 */
	private MultiColumnListView list(int height) {
		MultiColumnListView list = new MultiColumnListView(RuntimeEnvironment.getApplication());
		list.setAdapter(new BaseAdapter() {
			public int getCount() { return itemHeights.length; }
			public Object getItem(int p) { return p; }
			public long getItemId(int p) { return p; }
			public View getView(int p, View convert, ViewGroup parent) {
				// Reusing convert is what lets the refresh test get the same view objects back.
				View v = convert != null ? convert : new View(parent.getContext());
				v.setLayoutParams(new PLA_AbsListView.LayoutParams(-1, itemHeights[p]));
				v.setTag(p);
				return v;
			}
		});
		list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 400, height);
		return list;
	}

	/**
	 * Searches only attached children, so a position scrolled out gives null.
	 */
	private View item(MultiColumnListView list, int position) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).getTag().equals(position)) return list.getChildAt(i);
		}
		return null;
	}

	@Test
	public void eachItemGoesUnderTheShortestColumn() {
		MultiColumnListView list = list(1000);
		assertEquals(5, list.getChildCount());
		// Two 200 px columns: 0 goes left at 0 and 1 right at 0; the left column then ends at 100
		// against 300, so 2, 3 and 4 stack left at 100, 200 and 300.
		int[][] expected = { { 0, 0 }, { 200, 0 }, { 0, 100 }, { 0, 200 }, { 0, 300 } };
		for (int p = 0; p < 5; p++) {
			assertEquals("left of " + p, expected[p][0], item(list, p).getLeft());
			assertEquals("top of " + p, expected[p][1], item(list, p).getTop());
			assertEquals(200, item(list, p).getWidth());
		}
	}

	@Test
	public void onlyVisibleItemsAreAttachedAndLoadMoreFiresOnceAtTheEnd() {
		final int[] loads = { 0 };
		MultiColumnListView list = list(150);
		list.setOnLoadMoreListener(new MultiColumnListView.OnLoadMoreListener() {
			public void onLoadMore() { loads[0]++; }
		});
		assertEquals(3, list.getChildCount()); // items 0, 1 and 2 reach into the first 150 px
		assertEquals(0, list.getFirstVisiblePosition());
		// A second layout without scrolling must not fire load more.
		list.layout(0, 0, 400, 150);
		assertEquals(0, loads[0]);
		// scroll to the bottom: content is 350 tall (column 0), so the offset stops at 200
		for (int i = 0; i < 5; i++) list.onTouchEvent(move(i == 0 ? 0 : 2, 140 - i * 100));
		// DOWN at 140, then moves 100 px up each, ask for more than the 200 px limit; item 4 spans
		// 300 to 350, so at offset 200 its bottom sits at 150, the list's bottom edge.
		assertEquals(4, list.getLastVisiblePosition());
		assertEquals(150, item(list, 4).getBottom());
		// Reaching the end fires the listener once.
		assertEquals(1, loads[0]);
		// A new layout while still at the end does not fire it again.
		list.requestLayout();
		list.layout(0, 0, 400, 150);
		assertEquals(1, loads[0]);
	}

	@Test
	public void aRefreshLeavesEachItemInTheViewThatShowedIt() {
		MultiColumnListView list = list(1000);
		View first = item(list, 0), last = item(list, 4);
		((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		// After notifyDataSetChanged a new measure and layout rebuild the children, and the same
		// view objects come back for positions 0 and 4.
		list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 400, 1000);
		assertSame(first, item(list, 0));
		assertSame(last, item(list, 4));
	}

	private static android.view.MotionEvent move(int action, float y) {
		return android.view.MotionEvent.obtain(0, 0, action, 100, y, 0);
	}
}
