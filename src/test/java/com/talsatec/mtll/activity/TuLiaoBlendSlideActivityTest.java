package com.talsatec.mtll.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.util.SparseArray;
import android.widget.ImageView;

import com.talsatec.mtll.data.model.TemplateItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TuLiaoBlendSlideActivityTest {

	static TemplateItem template(int id, int format) {
		TemplateItem item = new TemplateItem();
		item.setId(id);
		item.setFormat(format);
		return item;
	}

	@Test
	public void theBlendedPicturesAreShownInOrderAndTheEndsHold() throws Exception {
		final TuLiaoBlendSlideActivity activity = Robolectric.buildActivity(TuLiaoBlendSlideActivity.class,
				new Intent().putExtra("text", "加油")).setup().get();
		DealMainActivityTest.waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return !activity.progressDialog.isShowing();
			}
		});
		// the templates as the search lists them become the pages, in that order
		SparseArray<TemplateItem> found = new SparseArray<TemplateItem>();
		found.put(0, template(112, 1));
		found.put(1, template(101, 0));
		found.put(2, template(102, 0));
		activity.pages.clear();
		new TuLiaoBlendSlideActivity.LoadPagesTask(activity).onPostExecute(found);
		assertEquals(3, activity.adapter.getCount());
		assertEquals(112, activity.adapter.getItem(0).getId());
		assertEquals(101, activity.adapter.getItem(1).getId());
		assertEquals(102, activity.adapter.getItem(2).getId());

		// a page's picture lands in that page
		activity.showImage(1, DealMainActivityTest.picture("blend.png", Color.GREEN));
		assertNotNull(((ImageView) activity.getPageView(1).findViewById(2131165267)).getDrawable());
		assertEquals("加油", activity.getPageData(1).get("key_text"));

		// swiping past the first or the last page keeps it
		TuLiaoBlendSlideActivity.PageSelectListener swipe = new TuLiaoBlendSlideActivity.PageSelectListener(activity);
		assertTrue(swipe.onSwipeRight());
		assertFalse(swipe.onSwipeLeft());
		activity.viewPager.setCurrentItem(2);
		assertEquals(2, activity.currentPosition);
		assertTrue(swipe.onSwipeLeft());
		assertFalse(swipe.onSwipeRight());
	}
}
