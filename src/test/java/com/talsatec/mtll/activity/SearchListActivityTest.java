/*
 * Checks the search result list against the local server. A search for one word fills results with
 * its templates followed by a page of 30 pictures, pulling up appends another page, and a blank
 * keyword leaves the list as it was. search starts the activity with the text, input type and
 * "mt|bd" search type extras. waitForResults polls until results reaches a given size.
 */
package com.talsatec.mtll.activity;

import android.content.Intent;
import android.view.View;

import com.talsatec.mtll.app.MTApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/** Reaches the local server (stubs/server/run start): a word has 6 templates and 75 pictures there. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MTApplication.class)
public class SearchListActivityTest {

	static SearchListActivity search(String text) {
		Intent intent = new Intent().putExtra("text", text).putExtra("inputType", "0").putExtra("searchType", "mt|bd");
		return Robolectric.buildActivity(SearchListActivity.class, intent).setup().get();
	}

	static void waitForResults(SearchListActivity list, int atLeast) throws InterruptedException {
		// Up to 100 rounds of 100 ms, about ten seconds. On timeout it returns without failing, so
		// the assertion that follows reports the shortfall.
		for (int i = 0; i < 100 && list.results.size() < atLeast; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void searchListsTheTemplatesAndTheFirstPageOfPictures() throws Exception {
		SearchListActivity list = search("猫");
		waitForResults(list, 1);
		assertEquals(6 + 30, list.results.size());
		assertEquals(6 + 30, list.resultAdapter.getCount());
		assertEquals(View.GONE, list.emptyText.getVisibility());
	}

	@Test
	public void pullingUpAppendsTheNextPage() throws Exception {
		SearchListActivity list = search("猫");
		waitForResults(list, 1);
		new SearchListActivity.LoadListener(list).onLoad();
		// Waiting for at least 37 means at least one item past the first 36 has arrived, the 6
		// templates plus 30 pictures.
		waitForResults(list, 37);
		assertEquals(6 + 60, list.results.size());
	}

	@Test
	public void blankSearchIsRefused() throws Exception {
		SearchListActivity list = search("猫");
		waitForResults(list, 1);
		list.searchInput.setText("   ");
		// doSearch is called directly with a null view, so the blank check runs without a button
		// click.
		list.doSearch(null);
		assertEquals("您总得输入点什么.", ShadowToast.getTextOfLatestToast());
		assertEquals(6 + 30, list.results.size());
	}
}
