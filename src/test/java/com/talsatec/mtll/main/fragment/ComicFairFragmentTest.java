/*
 * Adds ComicFairFragment to a bare activity and follows a first load, a load-more and a refresh
 * against the local server. It reads the fragment's listAdapter and pageNumber directly. waitFor
 * polls a condition while idling the main looper, because the fragment's results arrive through
 * it.
 */
package com.talsatec.mtll.main.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import com.talsatec.mtll.nativecode.ComicArticleVo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Set;

/** The board lists the posts the server holds (local server: stubs/server/run start), a page at a time. */
@RunWith(RobolectricTestRunner.class)
public class ComicFairFragmentTest {

	static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// Up to 400 rounds of 10 ms. The final check fails the test with "timed out" if the
		// condition never held.
		for (int i = 0; i < 400 && !condition.call(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue("timed out", condition.call());
	}

	@Test
	public void theBoardShowsTheServersPostsAndPullUpAddsTheNextPage() throws Exception {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		final ComicFairFragment fragment = new ComicFairFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		waitFor(() -> fragment.listAdapter.getCount() == 10);
		assertEquals(1, fragment.pageNumber);

		// The listener is built with the fragment and called directly instead of through a pull
		// gesture. It is expected to fetch page 2 and append it.
		new ComicFairFragment.LoadMoreListener(fragment).onLoad();
		waitFor(() -> fragment.pageNumber == 2);
		Set<String> ids = new HashSet<String>();
		// An article id repeated across the two pages makes ids.add return false and fails the
		// test.
		for (Object article : fragment.listAdapter.getList())
			assertTrue(ids.add(((ComicArticleVo) article).getArticle_id()));
		assertTrue(fragment.listAdapter.getCount() > 10);

		new ComicFairFragment.RefreshListener(fragment).onRefresh();
		// A refresh goes back to page 1 and leaves exactly its ten posts, replacing the list
		// rather than adding to it.
		waitFor(() -> fragment.pageNumber == 1 && fragment.listAdapter.getCount() == 10);
	}
}
