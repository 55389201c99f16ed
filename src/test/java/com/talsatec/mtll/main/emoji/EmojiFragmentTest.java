/*
 * Hosts EmojiFragment with the first page from EmojiPageRegistry and checks its paging and how it
 * inserts emojis. show builds a throwaway activity with a container and hands the page data and
 * target EditText to the fragment before it is added. It commits synchronously, so the view pager
 * exists when the test reads it.
 */
package com.talsatec.mtll.main.emoji;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmojiFragmentTest {

	private EmojiFragment show(EmojiPageData page, EditText input) {
		FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
		LinearLayout root = new LinearLayout(activity);
		// The container needs its own id, one above android.R.id.content, so the fragment
		// transaction has a view to add into.
		root.setId(android.R.id.content + 1);
		activity.setContentView(root);
		EmojiFragment fragment = new EmojiFragment();
		fragment.setPageData(page, input);
		// commitNow adds the fragment right away, and the looper idle then runs anything its views
		// posted.
		activity.getSupportFragmentManager().beginTransaction().add(root.getId(), fragment).commitNow();
		ShadowLooper.idleMainLooper();
		return fragment;
	}

	@Test
	public void tappingAnEmojiPutsItIntoTheMessageAtTheCursor() {
		EmojiPageData faces = (EmojiPageData) EmojiPageRegistry.getPages().get(0);
		EditText input = new EditText(Robolectric.setupActivity(FragmentActivity.class));
		input.setText("hi!");
		// Puts the cursor between "hi" and "!", so the emoji must go in at the cursor, not at the
		// end.
		input.setSelection(2);
		EmojiFragment fragment = show(faces, input);

		ViewPager pager = (ViewPager) fragment.getView().findViewById(com.talsatec.mtll.R.id.emoji_view_pager);
		GridView grid = (GridView) pager.getChildAt(0);
		// Clicking position 1 of the first page's grid inserts the second emoji of the page's
		// list.
		grid.performItemClick(grid, 1, 1);

		assertEquals("hi" + faces.getEmojis().get(1) + "!", input.getText().toString());
	}

	@Test
	public void aPageHoldsTwentyEmojisWithOneIndicatorEach() {
		EmojiPageData faces = (EmojiPageData) EmojiPageRegistry.getPages().get(0);
		List emojis = faces.getEmojis();
		EmojiFragment fragment = show(faces, null);

		// Rounds up. With 45 emojis, (45 + 19) / 20 = 3 pages, the last holding 5, and the
		// indicator layout has one child per page.
		int pages = (emojis.size() + 19) / 20;
		assertEquals(pages, fragment.getPageCount());
		assertEquals(pages, fragment.indicatorLayout.getChildCount());
		ViewPager pager = (ViewPager) fragment.getView().findViewById(com.talsatec.mtll.R.id.emoji_view_pager);
		// The first grid's adapter holds a full 20, which is the page size the rounding above
		// assumes.
		assertEquals(20, ((GridView) pager.getChildAt(0)).getAdapter().getCount());
	}
}
