package com.talsatec.mtll.main.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
 * The comic board's calls against the local server (stubs/server/run start): paging, search over titles and
 * authors, and a user's comment, like and follow showing where the screens read them.
 */
@RunWith(RobolectricTestRunner.class)
public class ComicBoardApiTest {

	/** Runs one call and answers its reply (null on failure). */
	static abstract class Call implements DataLoader.Callback {
		String reply;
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
		assertTrue(second.length() > 0 && second.length() <= 10);
		assertEquals(0, rows(board(3)).length());
		Set<String> ids = new HashSet<String>();
		for (int i = 0; i < first.length(); i++)
			ids.add(first.getJSONObject(i).getString("article_id"));
		for (int i = 0; i < second.length(); i++)
			assertTrue(ids.add(second.getJSONObject(i).getString("article_id")));
		// the first page is kept for the next start
		assertEquals(board(1), DataLoader.readCachedList());
	}

	@Test
	public void searchFindsAnAuthorsPostsByNicknameAndPostsByTitle() throws Exception {
		JSONArray byAuthor = rows(search("阿花", 1));
		assertEquals(2, byAuthor.length());
		for (int i = 0; i < byAuthor.length(); i++)
			assertEquals("ahua", byAuthor.getJSONObject(i).getString("writer_username"));
		JSONArray byTitle = rows(search("插画", 1));
		assertEquals(2, byTitle.length());
		assertEquals(0, rows(search("没有这个词", 1)).length());
		assertEquals(0, rows(search(" ", 1)).length());
		// the author with more than a page of posts pages on, then runs out
		assertEquals(10, rows(search("小满", 1)).length());
		assertEquals(0, rows(search("小满", 3)).length());
	}

	@Test
	public void aCommentALikeAndAFollowShowWhereTheScreensReadThem() throws Exception {
		final String uid = "QQtester" + System.nanoTime();
		final String articleId = rows(search("猫咪四格", 1)).getJSONObject(0).getString("article_id");
		new Call() {
			void start() {
				DataLoader.submitComment(uid, articleId, 0, "真好看", -1, this);
			}
		}.run();
		String liked = new Call() {
			void start() {
				DataLoader.sendArticleAction(uid, articleId, 2, this);
			}
		}.run();
		assertEquals(1, new JSONObject(liked).getJSONObject("data").getInt("is_zaned"));

		JSONObject detail = new JSONObject(new Call() {
			void start() {
				DataLoader.loadArticleDetail(uid, articleId, this);
			}
		}.run()).getJSONObject("data");
		assertEquals(1, detail.getInt("is_zaned"));
		JSONArray comments = rows(new Call() {
			void start() {
				DataLoader.loadComments(uid, articleId, 1, this);
			}
		}.run());
		assertEquals("真好看", comments.getJSONObject(0).getString("content"));
		JSONArray zans = rows(new Call() {
			void start() {
				DataLoader.loadZanList(uid, articleId, 1, this);
			}
		}.run());
		assertEquals(uid, zans.getJSONObject(0).getString("nickname"));
		JSONArray likes = rows(new Call() {
			void start() {
				DataLoader.loadLikes(uid, 1, this);
			}
		}.run());
		assertEquals(articleId, likes.getJSONObject(0).getString("article_id"));

		new Call() {
			void start() {
				DataLoader.toggleFocus(uid, "ahua", "0", this);
			}
		}.run();
		JSONArray followed = rows(new Call() {
			void start() {
				DataLoader.requestAttentionList(uid, 1, this);
			}
		}.run());
		assertEquals(1, followed.length());
		assertEquals("ahua", followed.getJSONObject(0).getString("writer_username"));
		new Call() {
			void start() {
				DataLoader.toggleFocus(uid, "ahua", "1", this);
			}
		}.run();
		assertFalse(new Call() {
			void start() {
				DataLoader.requestAttentionList(uid, 1, this);
			}
		}.run().contains("ahua"));
	}
}
