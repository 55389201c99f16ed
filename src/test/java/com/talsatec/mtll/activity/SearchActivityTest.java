/*
 * Drives the search screen in each of its three modes and checks which list screen it starts and
 * with which extras. It also checks that a blank keyword is refused with a toast and that hot
 * words are shown a page at a time. open builds the activity with a search_mode extra. searched
 * types a keyword, clicks the search button and returns the next intent the activity started, or
 * null if none was started. The hot-word test depends on the static HotWordsTask.nextPage, so it
 * resets that field first.
 */
package com.talsatec.mtll.activity;

import android.content.Intent;

import com.talsatec.mtll.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Hot words come from the local server (stubs/server/run start): 13 words, 6 a page. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	static SearchActivity open(int mode) {
		return Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra("search_mode", mode)).setup().get();
	}

	static Intent searched(int mode, String keyword) {
		SearchActivity search = open(mode);
		search.searchInput.setText(keyword);
		search.findViewById(com.talsatec.mtll.R.id.id_search_btn).performClick();
		return shadowOf(search).getNextStartedActivity();
	}

	@Test
	public void eachModeOpensItsList() {
		// The spaces around the keyword are trimmed before it is passed on, as the "text" extra
		// shows.
		Intent templates = searched(1, " 早安 ");
		assertEquals(SearchListActivity.class.getName(), templates.getComponent().getClassName());
		assertEquals("早安", templates.getStringExtra("text"));
		assertEquals("mt|bd", templates.getStringExtra("searchType"));
		assertEquals(3, templates.getIntExtra("share_path_from", 0));
		assertEquals(SearchMtrListActivity.class.getName(), searched(2, "萌宠").getComponent().getClassName());
		Intent gifs = searched(3, "加油");
		assertEquals(GifListActivity.class.getName(), gifs.getComponent().getClassName());
		assertEquals(4, gifs.getIntExtra("share_path_from", 0));
	}

	@Test
	public void emptyKeywordIsRefused() {
		assertNull(searched(1, "   "));
		assertEquals("您总得输入点什么.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachVisitShowsTheNextPageOfHotWords() throws Exception {
		SearchActivity.HotWordsTask.nextPage = 1;
		SearchActivity search = open(1);
		AppPreferences prefs = new AppPreferences(search);
		// Polls up to 100 times at 50 ms, about five seconds, until the background task moves
		// nextPage off 1, idling the main looper each round so posted work is delivered.
		for (int i = 0; i < 100 && SearchActivity.HotWordsTask.nextPage == 1; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		// One more idle runs anything still queued on the main looper before the preferences and
		// the tag layout are checked.
		ShadowLooper.idleMainLooper();
		assertEquals("你好,鼓励,生气,风景,猫,祝福", prefs.getHotWords());
		assertEquals(6, ((android.view.ViewGroup) search.findViewById(com.talsatec.mtll.R.id.id_tag_layout)).getChildCount());
		assertEquals(2, SearchActivity.HotWordsTask.nextPage);
	}
}
