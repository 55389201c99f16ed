/*
 * Robolectric tests for TemplateInfoActivity and its edit history. open() writes a 120x80 picture,
 * makes it the only item in the application's InfoManager and opens the activity at position 0, so
 * the history starts with one step. edit() runs a toolbar action and waits for the progress dialog
 * to close, and by then the new step is in the history. The tests cover walking steps with
 * previous and next, the back-key prompt for unsaved edits, favourites, and setting the wallpaper
 * from WallpaperActivity's crop.
 */
package com.talsatec.mtll.activity.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.KeyEvent;

import com.talsatec.mtll.R;
import com.talsatec.mtll.ShadowWallpaperManager;
import com.talsatec.mtll.activity.deal.WallpaperActivity;
import com.talsatec.mtll.activity.gallery.FavoritesActivity;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.model.ImageItem;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(application = MTApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplateInfoActivityTest {

	/**
	 * Up to 300 idles of the main looper, 10 ms apart, like MosaicActivityTest.waitFor. It gives
	 * up silently on timeout.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 300 && !done.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	static TemplateInfoActivity open() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Bitmap source = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
		source.eraseColor(Color.rgb(200, 60, 30));
		String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "info_source.png").getPath();
		BitmapUtils.saveBitmap(source, path);
		ImageItem item = new ImageItem();
		item.setPath(path);
		item.setType(3);
		List<ImageItem> items = new ArrayList<ImageItem>();
		items.add(item);
		// The activity reads its pictures from the shared InfoManager, so the list must be set
		// before it is built. Type 3 makes the item count as from the gallery, as InfoManagerTest
		// shows.
		MTApplication.getInfoManager().setImageList(items);
		final TemplateInfoActivity activity = Robolectric.buildActivity(TemplateInfoActivity.class,
				new Intent().putExtra("position", 0)).setup().get();
		waitFor(() -> activity.currentBitmap != null);
		return activity;
	}

	static void edit(final TemplateInfoActivity activity, Runnable start) throws Exception {
		start.run(); // shows the progress dialog until the edit is in the history
		waitFor(() -> !activity.progressDialog.isShowing());
	}

	@Test
	public void editsStackUpAndPreviousNextWalkThemInOrder() throws Exception {
		final TemplateInfoActivity activity = open();
		InfoManager.EditHistory history = MTApplication.getInfoManager().getHistory();
		assertEquals(1, history.size());

		edit(activity, () -> activity.toolbarSecondShapeRotate(null));
		assertEquals(2, history.size());
		assertEquals(1, activity.currentIndex);
		// A quarter turn swaps the sides, so the 120x80 picture becomes 80 wide.
		assertEquals(80, activity.currentBitmap.getWidth()); // turned a quarter
		final String rotated = history.getImagePath(1);
		assertTrue(rotated.startsWith(PathUtils.IMAGE_DIR));
		// The file is polled separately, since it may still be written after the dialog has
		// closed.
		waitFor(() -> FileUtils.exists(rotated));
		assertTrue(FileUtils.exists(rotated));

		activity.previous(null);
		assertEquals(0, activity.currentIndex);
		assertEquals(120, activity.currentBitmap.getWidth());
		activity.next(null);
		assertEquals(1, activity.currentIndex);
		assertEquals(80, activity.currentBitmap.getWidth());

		// an edit after going back replaces the undone one
		activity.previous(null);
		// This edit is added at step 1, so the rotated step is replaced and the history stays at
		// 2. The picture keeps its sides, 120 wide.
		edit(activity, () -> activity.toolbarSecondShapeReversal(null));
		assertEquals(2, history.size());
		assertEquals(120, activity.currentBitmap.getWidth());
		assertTrue(!rotated.equals(history.getImagePath(1)));
	}

	@Test
	public void theBackKeyAsksBeforeUnsavedEditsAreLeft() throws Exception {
		final TemplateInfoActivity activity = open();
		edit(activity, () -> activity.toolbarSecondShapeRotate(null));
		// A full back press takes both the down and the up event. After it, the activity must stay
		// open behind a dialog.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
		assertTrue(!activity.isFinishing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aFavouriteIsKeptInTheFavouriteFolderAndListed() throws Exception {
		final TemplateInfoActivity activity = open();
		edit(activity, () -> activity.toolbarSecondEffectsReminiscence(null));
		final String edited = MTApplication.getInfoManager().getHistory().getImagePath(1);
		// The favourite is named after the edited file, so the test waits until that file exists
		// and is not empty. Its path under the favourite folder must then be on disk and in the
		// data cache.
		waitFor(() -> FileUtils.exists(edited) && new File(edited).length() > 0);

		activity.favorite(null);
		String favourite = PathUtils.getFavoritePath(FileUtils.getFileName(edited));
		assertTrue(FileUtils.exists(favourite));
		assertTrue(MTApplication.getDataCache().contains(favourite));
		android.view.View button = activity.findViewById(2131231865);
		assertEquals(R.drawable.info_favorite_saved, shadowOf(button.getBackground()).getCreatedFromResId());

		// FavoritesActivity, opened afterwards, must list exactly that one favourite path.
		final FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
		waitFor(() -> favorites.adapter != null);
		assertEquals(1, favorites.items.size());
		assertEquals(favourite, ((ImageItem) favorites.items.get(0)).getPath());

		activity.favorite(null); // again: removed
		assertTrue(!MTApplication.getDataCache().contains(favourite));
		assertEquals(R.drawable.info_favorite_unsaved, shadowOf(button.getBackground()).getCreatedFromResId());
	}

	@Test
	public void theWallpaperEditorsCropBecomesTheWallpaper() throws Exception {
		TemplateInfoActivity activity = open();
		activity.wallpaper(null);
		// wallpaper() starts WallpaperActivity for a result. The test builds that activity from
		// the intent and later hands its result code and intent back by hand.
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		final WallpaperActivity crop = Robolectric.buildActivity(WallpaperActivity.class, started).setup().get();
		// performClick sits inside the condition, so OK is clicked on every poll until the crop
		// activity is finishing. This covers the time its picture takes to load.
		waitFor(() -> crop.findViewById(R.id.okBtn).performClick() && crop.isFinishing());
		shadowOf(activity).receiveResult(started, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		ShadowWallpaperManager wallpaper = Shadow.extract(WallpaperManager.getInstance(activity));
		// The shorter side of 120x80 is 80, and 4/5 of 80 is 64.
		assertEquals(64, wallpaper.getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth()); // the centred 4/5 square
		assertEquals("壁纸设置成功.", ShadowToast.getTextOfLatestToast());
	}
}
