/*
 * Calls DataLoader's asynchronous list and search methods against the local server. Each request
 * goes through a Call subclass whose start fires the request with itself as the callback. run then
 * polls until a callback arrives, idling the Robolectric main looper so callbacks posted there are
 * delivered. rows pulls the listData array out of each reply.
 */
package com.talsatec.mtll.main.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Set;

/**
 * The comic board's list calls against the local server (stubs/server/run start): pages of ten until an empty
 * page, and search over titles and authors' names.
 */
@RunWith(RobolectricTestRunner.class)
public class ComicBoardApiTest {

	/** Runs one call and answers its reply (null on failure). */
	static abstract class Call implements DataLoader.Callback {
		/**
		 * Holds the JSON of a success. It stays null after onFailure, which is how a failed call
		 * reaches the caller of run.
		 */
		String reply;
		/**
		 * Set by either callback; run stops waiting as soon as it is true.
		 */
		boolean done;

		abstract void start();

		public void onSuccess(String json) {
			reply = json;
			done = true;
		}

		public void onFailure(String message) {
			done = true;
		}

		String run() throws Exception {
			start();
			// Waits at most 400 rounds of 10 ms, about four seconds, idling the main looper each
			// round. If no callback ever arrives, the assertion fails the test.
			for (int i = 0; i < 400 && !done; i++) {
				Thread.sleep(10);
				ShadowLooper.idleMainLooper();
			}
			assertTrue("no answer", done);
			return reply;
		}
	}

	static JSONArray rows(String json) throws Exception {
		return new JSONObject(json).getJSONArray("listData");
	}

	static String board(final int page) throws Exception {
		return new Call() {
			void start() {
				DataLoader.loadComicList("reader1", null, null, -1, page, this);
			}
		}.run();
	}

	static String search(final String word, final int page) throws Exception {
		return new Call() {
			void start() {
				DataLoader.searchArticles("reader1", null, word, -1, page, this);
			}
		}.run();
	}

	@Test
	public void theBoardPagesTenPostsAtATimeUntilAnEmptyPage() throws Exception {
		JSONArray first = rows(board(1));
		JSONArray second = rows(board(2));
		assertEquals(10, first.length());
		// The second page may be partial but never empty, so the posts run past ten but stop
		// within twenty.
		assertTrue(second.length() > 0 && second.length() <= 10);
		assertEquals(0, rows(board(3)).length());
		Set<String> ids = new HashSet<String>();
		for (int i = 0; i < first.length(); i++)
			ids.add(first.getJSONObject(i).getString("article_id"));
		// ids.add returns false for an id already seen, so any post repeated from page one fails
		// the assertion.
		for (int i = 0; i < second.length(); i++)
			assertTrue(ids.add(second.getJSONObject(i).getString("article_id")));
		// the first page is kept for the next start
		assertEquals(board(1), DataLoader.readCachedList());
	}

	@Test
	public void searchFindsAnAuthorsPostsByNicknameAndPostsByTitle() throws Exception {
		// An author's nickname finds both of that author's posts, and every row carries the same
		// writer_username.
		JSONArray byAuthor = rows(search("阿花", 1));
		assertEquals(2, byAuthor.length());
		for (int i = 0; i < byAuthor.length(); i++)
			assertEquals("ahua", byAuthor.getJSONObject(i).getString("writer_username"));
		JSONArray byTitle = rows(search("插画", 1));
		assertEquals(2, byTitle.length());
		assertEquals(0, rows(search("没有这个词", 1)).length());
		// A lone space matches nothing, so a blank search word is not treated as match-all.
		assertEquals(0, rows(search(" ", 1)).length());
		// the author with more than a page of posts pages on, then runs out
		assertEquals(10, rows(search("小满", 1)).length());
		assertEquals(0, rows(search("小满", 3)).length());
	}
}
