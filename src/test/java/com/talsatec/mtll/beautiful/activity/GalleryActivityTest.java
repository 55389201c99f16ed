/*
 * Checks what a tap on a photo in GalleryActivity does, depending on the intent that opened it. A
 * helper adds two fixed paths to the adapter's list, so position 0 is a.jpg and position 1 is
 * b.jpg. With a select_count extra, the tap returns the path as the image_path extra with
 * RESULT_OK and finishes. Without that extra, the tap starts TemplateInfoActivity and records the
 * path in the info manager as coming from the gallery.
 */
package com.talsatec.mtll.beautiful.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.talsatec.mtll.activity.info.TemplateInfoActivity;
import com.talsatec.mtll.app.MTApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MTApplication.class)
public class GalleryActivityTest {

	static GalleryActivity album(Intent intent) {
		GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		activity.photoAdapter.paths.add("/sdcard/DCIM/a.jpg");
		activity.photoAdapter.paths.add("/sdcard/DCIM/b.jpg");
		// Tells the grid its list changed, so item clicks at positions 0 and 1 refer to the added
		// paths.
		activity.photoAdapter.notifyDataSetChanged();
		return activity;
	}

	@Test
	public void aPhotoPickedForAPickerGoesBackAsItsPath() {
		GalleryActivity activity = album(new Intent().putExtra("select_count", 1));
		activity.photoGrid.performItemClick(null, 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("/sdcard/DCIM/b.jpg", shadowOf(activity).getResultIntent().getStringExtra("image_path"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aPhotoPickedOtherwiseOpensInTheEditor() {
		GalleryActivity activity = album(new Intent());
		activity.photoGrid.performItemClick(null, 0, 0);
		Intent editor = shadowOf(activity).getNextStartedActivity();
		assertEquals(TemplateInfoActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals("/sdcard/DCIM/a.jpg", MTApplication.getInfoManager().getPath(0));
		assertTrue(MTApplication.getInfoManager().isFromGallery());
	}
}
