/*
 * Each test writes placeholder files into the app's folders, or relies on the classes the app
 * loads, then builds the screen and waits for its grid's adapter. It finally checks what the
 * screen lists, deletes or returns as its result.
 */
package com.talsatec.mtll.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.view.LocalImageItem;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.share.FileSaver;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Lately shared and favourites read the app's folders; the classify grid reads the local server's classes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MTApplication.class)
public class LocalListsTest {

	static void waitFor(GridView grid) throws InterruptedException {
		// Up to 100 tries at 50 ms of real time (about 5 s). A timeout returns quietly, leaving
		// the assertions to fail.
		for (int i = 0; i < 100 && grid.getAdapter() == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	static String picture(String path) {
		// Three placeholder bytes; the tests check only which files the screens list or remove.
		FileUtils.writeBytes(new byte[] { 1, 2, 3 }, path);
		return path;
	}

	@Test
	public void latelySharedListsWhatWasShared() throws Exception {
		// Stores the shared file under the name chat_101_0_jpg in the share folder, the path the
		// lately screen must list.
		FileSaver.setImage(picture(PathUtils.getSharePath()), "chat_101_0_jpg");
		LatelyShareActivity lately = Robolectric.buildActivity(LatelyShareActivity.class).setup().get();
		waitFor((GridView) lately.findViewById(R.id.grid));
		assertEquals(1, lately.items.size());
		assertEquals(PathUtils.SHARE_DIR + "chat_101_0_jpg", ((LocalImageItem) lately.items.get(0)).path);
	}

	@Test
	public void favouritesListSavedTemplatesAndDropStrayFiles() throws Exception {
		picture(PathUtils.getFavoritePath("gif_121_0_gif"));
		// A file not named like a template; the favourites screen deletes it while loading.
		String stray = picture(PathUtils.getFavoritePath("stray.txt"));
		FavoritesActivity favourites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
		waitFor((GridView) favourites.findViewById(R.id.grid));
		assertEquals(1, favourites.items.size());
		assertFalse(new File(stray).exists());
	}

	@Test
	public void checkingAClassIsReportedAsAdded() throws Exception {
		MoreClassifyListActivity classes = Robolectric
				.buildActivity(MoreClassifyListActivity.class, new Intent().putExtra("index", 0)).setup().get();
		GridView grid = (GridView) classes.findViewById(R.id.id_category_grid);
		waitFor(grid);
		assertEquals(3, grid.getAdapter().getCount());
		// A cell is made from the adapter, since the grid may not have laid out children yet, and
		// passed to the click listener as a tap would be.
		android.view.View cell = grid.getAdapter().getView(0, null, grid);
		grid.getOnItemClickListener().onItemClick(grid, cell, 0, 0);
		classes.findViewById(R.id.id_ok_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(classes).getResultCode());
		// Checking one class and pressing OK gives RESULT_OK with add=true.
		assertTrue(shadowOf(classes).getResultIntent().getBooleanExtra("add", false));
	}
}
