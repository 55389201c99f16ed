/*
 * Walks the comic board's screens as a freshly signed-in user. Each test logs in under a unique
 * uid, so this user's comment, like and follow are the only ones that can match the checks. A
 * search helper types a word, taps search and reads the article list that the search screen passes
 * to its result screen. The other tests build the detail, likers, likes, owner and attention
 * screens with the extras they need. Each screen is polled with waitFor until the answers land in
 * its adapter.
 */
package com.talsatec.mtll.comicfair.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.talsatec.mtll.R;
import com.talsatec.mtll.main.user.UserManager;
import com.talsatec.mtll.main.user.UserManager.Callback;
import com.talsatec.mtll.nativecode.AttentionVo;
import com.talsatec.mtll.nativecode.ComicArticleVo;
import com.talsatec.mtll.nativecode.CommentDetailVo;
import com.talsatec.mtll.nativecode.ComicSearchDataVo;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.nativecode.ZanDetailVo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The board's screens as a new user meets them (local server: stubs/server/run start): searching an author
 * finds their posts; a comment and a like show on the article, among its likers and in my likes; following the
 * author lists them under attention.
 */
@RunWith(RobolectricTestRunner.class)
public class ComicScreensTest {

	/**
	 * Set before each test to QQscreen plus the nano time. It is the login id and is later
	 * expected as the likers' nickname.
	 */
	String uid;

	@Before
	public void signIn() {
		uid = "QQscreen" + System.nanoTime();
		UserManager.init(RuntimeEnvironment.getApplication());
		// Both callbacks ignore the outcome, so nothing here waits for login to finish.
		UserManager.login(uid, "tester", 1, null, new Callback() {
			public void onSuccess(Object user) {
			}

			public void onFailure(String message) {
			}
		});
	}

	/** Searches the author's name and answers the results the search hands on. */
	List<ComicArticleVo> search(String word) throws Exception {
		ComicSearchActicity search = Robolectric.buildActivity(ComicSearchActicity.class).setup().get();
		((EditText) search.findViewById(R.id.search_input)).setText(word);
		// Tapping the title view runs the search. The result screen is started only when the
		// answer arrives, so the started intent is polled for.
		search.findViewById(R.id.tv_search_title).performClick();
		final ComicSearchActicity s = search;
		ComicZanActivityTest.waitFor(() -> shadowOf(s).peekNextStartedActivity() != null);
		Intent next = shadowOf(s).getNextStartedActivity();
		// The result intent carries the word as SearchContent and the found articles as the
		// serializable ComicArticleVo extra, which is cast unchecked to the list.
		assertEquals(ComicSearchResuleActicity.class.getName(), next.getComponent().getClassName());
		assertEquals(word, next.getStringExtra("SearchContent"));
		return (List<ComicArticleVo>) next.getSerializableExtra("ComicArticleVo");
	}

	@Test
	public void searchingAnAuthorFindsTheirPosts() throws Exception {
		// Expects exactly two posts for this word, each with writer_username lanshan.
		List<ComicArticleVo> found = search("蓝山");
		assertEquals(2, found.size());
		for (ComicArticleVo article : found)
			assertEquals("lanshan", article.getWriter_username());
	}

	@Test
	public void theHistoryKeepsEachSearchedWordOnceNewestFirst() throws Exception {
		final ComicSearchActicity search = Robolectric.buildActivity(ComicSearchActicity.class).setup().get();
		// History is cleared first so the counts below start from nothing.
		search.findViewById(R.id.clear_history_view).performClick();
		// Three searches with one word repeated. The repeat moves that word to the front instead
		// of adding a second entry, leaving two entries, newest first.
		for (String word : new String[] {"蓝山", "阿花", "蓝山"}) {
			((EditText) search.findViewById(R.id.search_input)).setText(word);
			search.findViewById(R.id.tv_search_title).performClick();
			ComicZanActivityTest.waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
			shadowOf(search).getNextStartedActivity();
		}
		assertEquals(2, search.historyList.size());
		assertEquals("蓝山", ((ComicSearchDataVo) search.historyList.get(0)).getWriter_nickname());
		assertEquals("阿花", ((ComicSearchDataVo) search.historyList.get(1)).getWriter_nickname());
		// The history is also written to the search history file, and parsing that file back gives
		// the same two entries.
		assertEquals(2, ComicSearchActicity.parseSearchHistory(FileUtils.readString(PathUtils.getSearchHistoryPath())).size());
	}

	@Test
	public void aCommentAndALikeShowOnTheArticleAndInTheLikes() throws Exception {
		// Takes the first article for this word and keeps its comment count, to check later that
		// it rose by exactly one.
		final ComicArticleVo post = search("雨天插画").get(0);
		final int comments = post.getComment_count();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComicDetailActivity.class);
		intent.putExtra("article_id", post.getArticle_id());
		intent.putExtra("article", post);
		intent.putExtra("position", 0);
		final ComicDetailActivity detail = Robolectric.buildActivity(ComicDetailActivity.class, intent).setup().get();
		ComicZanActivityTest.waitFor(() -> detail.adapter.getArticleDetail() != null && detail.adapter.getWriter() != null);

		// The comment text ends with this run's uid, so the check matches this comment and not an
		// older one with the same words.
		final String words = "画得真好 " + uid;
		detail.commentInput.setText(words);
		detail.findViewById(R.id.send).performClick();
		// The new comment must appear at the head of the comment list.
		ComicZanActivityTest.waitFor(() -> !detail.adapter.getCommentList().isEmpty()
				&& words.equals(((CommentDetailVo) detail.adapter.getCommentList().get(0)).getContent()));
		// Action 2 is the one that must turn is_zaned to 1; the likers test sends the same code to
		// create its likes.
		detail.sendArticleAction(2);
		ComicZanActivityTest.waitFor(() -> detail.adapter.getArticleDetail().getIs_zaned() == 1);
		// A pull-down refresh reloads the detail. Afterwards the count must be exactly one above
		// the value read earlier, and the like must still be set.
		new ComicDetailActivity.DetailHeaderRefreshListener(detail).onRefresh();
		ComicZanActivityTest.waitFor(() -> detail.adapter.getArticleDetail().getComment_count() == comments + 1
				&& detail.adapter.getArticleDetail().getIs_zaned() == 1);

		Intent zans = new Intent(RuntimeEnvironment.getApplication(), ComicZanActivity.class);
		zans.putExtra("article_id", post.getArticle_id());
		final ComicZanActivity likers = Robolectric.buildActivity(ComicZanActivity.class, zans).setup().get();
		// The likers screen must show this user first, by nickname.
		ComicZanActivityTest.waitFor(() -> likers.adapter.getCount() > 0
				&& uid.equals(((ZanDetailVo) likers.adapter.getItem(0)).getNickname()));

		final ComicProductsActivity likes = Robolectric.buildActivity(ComicProductsActivity.class).setup().get();
		// The user is new this run, so the likes screen must hold exactly this one article.
		ComicZanActivityTest.waitFor(() -> likes.adapter.getCount() == 1);
		assertEquals(post.getArticle_id(), ((ComicArticleVo) likes.adapter.getItem(0)).getArticle_id());
	}

	@Test
	public void followingAnAuthorListsThemUnderAttention() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComicOwnerActivity.class);
		intent.putExtra("comic_owner_username", "ahua");
		final ComicOwnerActivity owner = Robolectric.buildActivity(ComicOwnerActivity.class, intent).setup().get();
		// The owner screen for ahua must load the owner and two posts. The follow button must then
		// set is_focused to the string 1.
		ComicZanActivityTest.waitFor(() -> owner.owner != null && owner.adapter.getCount() == 2);
		owner.focusButton.performClick();
		ComicZanActivityTest.waitFor(() -> "1".equals(owner.owner.getIs_focused()));

		final ComicAttentionActivity attention = Robolectric.buildActivity(ComicAttentionActivity.class).setup().get();
		// A new user's attention list must then hold exactly that one author.
		ComicZanActivityTest.waitFor(() -> attention.adapter.getCount() == 1);
		assertEquals("ahua", ((AttentionVo) attention.adapter.getItem(0)).getWriter_username());
	}
}
