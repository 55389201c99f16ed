/*
 * Robolectric test for GalleryListActivity, opened on a cache folder that holds two PNG pictures
 * and one text file. It checks that only the pictures are listed, then enters edit mode, checks
 * one picture, confirms deletion, and expects only that file gone and edit mode left.
 */
package com.talsatec.mtll.activity.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.util.BitmapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = MTApplication.class)
public class GalleryListActivityTest {

	@Test
	public void theFolderIsListedAndCheckedPicturesAreDeleted() throws Exception {
		File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album");
		folder.mkdirs();
		File a = new File(folder, "a.png");
		File b = new File(folder, "b.png");
		BitmapUtils.saveBitmap(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888), a.getPath());
		BitmapUtils.saveBitmap(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888), b.getPath());
		new File(folder, "notes.txt").createNewFile();

		final GalleryListActivity activity = Robolectric.buildActivity(GalleryListActivity.class,
				new Intent().putExtra("folder_name", folder.getPath())).setup().get();
		// The grid gets its adapter once the folder has been read, so the test polls for it, up to
		// 300 tries of 10 ms.
		for (int i = 0; i < 300 && activity.gridView.getAdapter() == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertEquals(2, activity.adapter.getCount()); // the pictures only

		activity.edit(null);
		// The test does not rely on listing order, so it looks up which index holds a.png before
		// clicking it.
		int index = activity.adapter.getImage(0).getPath().equals(a.getPath()) ? 0 : 1;
		activity.gridView.performItemClick(null, index, index);
		assertTrue(activity.adapter.getImage(index).checked);
		activity.del(null);
		// del opens a confirmation dialog. Clicking its yes label deletes the checked file and
		// turns editMode off.
		ShadowDialog.getLatestDialog().findViewById(R.id.yesLabel).performClick();
		ShadowLooper.idleMainLooper();

		assertFalse(a.exists());
		assertTrue(b.exists());
		assertEquals(1, activity.adapter.getCount());
		assertFalse(activity.editMode);
	}
}
