/*
 * Checks the blended slide screen, which shows one page per template found for a text. The first
 * test waits for the initial load's progress dialog to close. It then feeds
 * LoadPagesTask.onPostExecute a fixed set of templates to check the page order, a picture shown on
 * one page, and the swipe answers at both ends. The second test starts the screen from the main
 * screen's send button, waits for the first page's image, checks the share tabs below the pager,
 * and reloads with a new keyword.
 */
package com.talsatec.mtll.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import com.talsatec.mtll.R;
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
		// Clearing the pages before onPostExecute keeps pages from the initial load out of the
		// count.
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
		// On the first page a right swipe answers true and a left swipe false, and on the last
		// page, index 2, the answers are reversed, so both ends hold.
		assertTrue(swipe.onSwipeRight());
		assertFalse(swipe.onSwipeLeft());
		activity.viewPager.setCurrentItem(2);
		// Moving the pager must update currentPosition to the last page.
		assertEquals(2, activity.currentPosition);
		assertTrue(swipe.onSwipeLeft());
		assertFalse(swipe.onSwipeRight());
	}

	@Test
	public void aSentWordShowsItsPictureOverTheShareTabsAndANewKeywordReloads() throws Exception {
		TuLiaoMainActivity main = Robolectric.buildActivity(TuLiaoMainActivity.class).setup().get();
		main.contentInput.setText("晚安");
		main.findViewById(R.id.send).performClick();
		final TuLiaoBlendSlideActivity activity = Robolectric.buildActivity(TuLiaoBlendSlideActivity.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		DealMainActivityTest.waitFor(() -> activity.getPageData(0).containsKey("key_image_path"));
		assertNotNull(((ImageView) activity.getPageView(0).findViewById(2131165267)).getDrawable());
		assertEquals("晚安", activity.getPageData(0).get("key_text"));
		View tabs = activity.findViewById(2131165519);
		assertEquals(6, ((android.view.ViewGroup) tabs).getChildCount());
		// The pager must be taller than the tab bar with its six children, so the picture is not
		// covered by the share tabs.
		assertTrue(activity.viewPager.getHeight() > tabs.getHeight());

		// a new keyword in the search box reloads the pages
		activity.searchInput.setText("加油");
		activity.findViewById(2131165255).performClick();
		DealMainActivityTest.waitFor(() -> activity.getPageData(0).containsKey("key_image_path"));
		assertEquals("加油", activity.getPageData(0).get("key_text"));
		assertTrue(activity.viewPager.getHeight() > 0);
	}
}
