/*
 * Robolectric tests for the GIF screens: the home tabs and the first category page, search hits
 * and the empty state, paging to the last page, and the detail screen with its favourite toggle.
 * search() launches SearchListActivity with the text and inputType extras. It then waits until
 * either items arrive or the empty view shows, so one helper serves both hits and misses. The
 * counts asserted follow from the server data described below.
 */
package com.talsatec.mtll.activity.gif;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.model.ImageItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Reaches the local server (stubs/server): 6 GIF categories ("热门" lists all 30 GIFs, "搞笑" 12), pages of 10.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MTApplication.class)
public class GifScreensTest {

	/** Glide reads this module from the manifest; named here so the single-test compile builds it too. */
	static final Class<?> GLIDE_MODULE = com.talsatec.mtll.utils.image.AppGlideModule.class;

	/**
	 * Sleeps before each idle, up to 100 rounds of 100 ms, about 10 s for the server. It gives up
	 * silently on timeout.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100 && !done.call(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
	}

	static SearchListActivity search(String text) throws Exception {
		Intent intent = new Intent().putExtra("text", text).putExtra("inputType", "0");
		final SearchListActivity list = Robolectric.buildActivity(SearchListActivity.class, intent).setup().get();
		waitFor(() -> list.items.size() > 0 || list.emptyView.getVisibility() == View.VISIBLE);
		return list;
	}

	@Test
	public void homeListsTheCategoriesAndTheFirstPageOfGifs() throws Exception {
		final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> home.tabContainer.getChildCount() > 0);
		assertEquals(6, home.tabContainer.getChildCount());
		assertEquals(6, home.viewPager.getAdapter().getCount());
		// The first fragment is the page of the first tab, and its items load on their own after
		// the tabs appear.
		final FragmentPullRefreshView page = (FragmentPullRefreshView) home.getSupportFragmentManager().getFragments().get(0);
		waitFor(() -> page.items.size() > 0);
		assertEquals("热门", page.categoryText);
		assertEquals(10, page.items.size());
	}

	@Test
	public void searchListsTheMatches() throws Exception {
		SearchListActivity list = search("猫");
		assertEquals(3, list.items.size());
		assertEquals(View.GONE, list.emptyView.getVisibility());
	}

	@Test
	public void aWordWithNoMatchShowsTheEmptyState() throws Exception {
		SearchListActivity list = search("没有这个词");
		assertEquals(0, list.items.size());
		assertEquals(View.VISIBLE, list.emptyView.getVisibility());
	}

	@Test
	public void searchPagingStopsAtTheLastPage() throws Exception {
		// 搞笑 has 12 GIFs in pages of 10. The first load brings 10 with hasMore set. The next
		// onLoad adds the last 2, leaves page at 1 and clears hasMore. A further onLoad only shows
		// the toast and changes nothing.
		final SearchListActivity list = search("搞笑");
		assertEquals(10, list.items.size());
		assertTrue(list.hasMore);
		// Calling onLoad on an InstallApkReceiver built around the list requests the next page.
		new SearchListActivity.InstallApkReceiver(list).onLoad();
		waitFor(() -> list.items.size() > 10);
		assertEquals(12, list.items.size());
		assertEquals(1, list.page);
		assertFalse(list.hasMore);
		new SearchListActivity.InstallApkReceiver(list).onLoad();
		ShadowLooper.idleMainLooper();
		assertEquals("没有更多了", ShadowToast.getTextOfLatestToast());
		assertEquals(12, list.items.size());
		assertEquals(1, list.page);
	}

	@Test
	public void openingAGifShowsItsDetail() throws Exception {
		final SearchListActivity list = search("猫");
		ImageItem second = (ImageItem) list.items.get(1);
		// Position 1 opens the second match. Its started intent is then used to build
		// InfoActivity, whose wordsText must equal that item's words.
		new SearchListActivity.WaterfallItemClickListener(list).onItemClick(null, null, 1, 1);
		Intent started = org.robolectric.Shadows.shadowOf(list).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), started.getComponent().getClassName());
		final InfoActivity info = Robolectric.buildActivity(InfoActivity.class, started).setup().get();
		// imagePath is set once the GIF has been fetched into a file, which must exist.
		waitFor(() -> info.imagePath != null);
		assertNotNull(info.imagePath);
		assertTrue(new File(info.imagePath).exists());
		assertEquals(second.getWords(), info.wordsText);
		// The pager's layout at index 1 holds the webview, which must be visible.
		WebView webView = (WebView) info.pagerAdapter.getLayout(1).findViewById(com.talsatec.mtll.R.id.webview);
		assertEquals(View.VISIBLE, webView.getVisibility());

		// favouriting shows the saved icon, unfavouriting the grey one
		View favourite = info.findViewById(com.talsatec.mtll.R.id.favorite);
		info.favorite(favourite);
		assertEquals(com.talsatec.mtll.R.drawable.info_favorite_saved,
				org.robolectric.Shadows.shadowOf(favourite.getBackground()).getCreatedFromResId());
		info.favorite(favourite);
		assertEquals(com.talsatec.mtll.R.drawable.info_favorite_unsaved,
				org.robolectric.Shadows.shadowOf(favourite.getBackground()).getCreatedFromResId());
	}
}
