/*
 * Checks paging on the likers screen of a post found by search. The test first sends twelve likes
 * under fresh user ids, so the post has more than one page of likers. It then checks the first
 * page, a load-more, a load-more past the end and a refresh. The waitFor helper here is shared
 * with the screens tests.
 */
package com.talsatec.mtll.comicfair.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.main.data.DataLoader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The likers of a post, paged (local server: stubs/server/run start): page 1 fills the list, a pull up appends
 * the next page, and a pull up past the end keeps the list and the page.
 */
@RunWith(RobolectricTestRunner.class)
public class ComicZanActivityTest {

	/**
	 * Checks up to 400 times, 10 ms apart (about 4 seconds), idling the main looper each time so
	 * posted callbacks run. The last call decides the assertion, so a condition that turns true on
	 * the final poll still passes.
	 */
	static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400 && !condition.call(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue("timed out", condition.call());
	}

	@Test
	public void likersArePagedAndAPageAfterTheLastChangesNothing() throws Exception {
		// One-element arrays let the anonymous callbacks store results that the test thread then
		// polls.
		final String[] articleId = new String[1];
		final int[] answers = new int[1];
		DataLoader.searchArticles(null, null, "加班条漫", -1, 1, new DataLoader.Callback() {
			public void onSuccess(String json) {
				try {
					// The first article in listData for this keyword is the one liked below.
					articleId[0] = new JSONObject(json).getJSONArray("listData").getJSONObject(0).getString("article_id");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}

			public void onFailure(String message) {
			}
		});
		waitFor(() -> articleId[0] != null);
		// Each run uses a new prefix, so the twelve user ids have not liked before and each like
		// counts.
		String run = "z" + System.nanoTime() + "_";
		for (int i = 0; i < 12; i++) {
			DataLoader.sendArticleAction(run + i, articleId[0], 2, new DataLoader.Callback() {
				public void onSuccess(String json) {
					answers[0]++;
				}

				public void onFailure(String message) {
				}
			});
		}
		// Waits for all 12 answers before opening the screen, so the liker count is settled.
		waitFor(() -> answers[0] == 12);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComicZanActivity.class);
		intent.putExtra("article_id", articleId[0]);
		final ComicZanActivity activity = Robolectric.buildActivity(ComicZanActivity.class, intent).setup().get();
		assertEquals("喜欢过的用户", ((android.widget.TextView) activity.findViewById(R.id.title_text)).getText().toString());
		// A page holds 10 likers. With at least 12 likers, page 1 shows 10 and page 2 brings the
		// total to at least 12.
		waitFor(() -> activity.adapter.getCount() == 10);
		assertEquals(activity.adapter, ((ListView) activity.findViewById(R.id.main_lsitview)).getAdapter());

		new ComicZanActivity.ZanLoadMoreListener(activity).onLoad();
		waitFor(() -> activity.page == 2);
		assertTrue(activity.adapter.getCount() >= 12);
		final int all = activity.adapter.getCount();

		// A load-more past the last page: after 300 ms, the page must still be 2 and the count
		// unchanged.
		new ComicZanActivity.ZanLoadMoreListener(activity).onLoad();
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertEquals(2, activity.page);
		assertEquals(all, activity.adapter.getCount());

		// A refresh must return to page 1 with 10 items.
		new ComicZanActivity.ZanRefreshListener(activity).onRefresh();
		waitFor(() -> activity.page == 1 && activity.adapter.getCount() == 10);
	}
}
