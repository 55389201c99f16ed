/*
 * Checks the favourites picker behind the chat's gallery button, and which toolbar controls the
 * preview and the live favourites screen carry. Two small PNGs are written to the favourites
 * folder before the picker opens, because it reads its pictures on a worker thread after setup.
 */
package com.talsatec.mtll.privatechat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.GridView;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.kklive.KKLiveFavoritesActivity;
import com.talsatec.mtll.model.ImageItem;
import com.talsatec.mtll.util.PathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatPageSelectImgActivityTest {

	@Test
	public void picksFavouritesAndSendsThePickedOnes() throws Exception {
		for (String name : new String[] { "a.png", "b.png" }) {
			FileOutputStream out = new FileOutputStream(PathUtils.getFavoritePath(name));
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		ChatPageSelectImgActivity picker = Robolectric.buildActivity(ChatPageSelectImgActivity.class).setup().get();
		GridView grid = (GridView) picker.findViewById(R.id.selectableGridView);
		// At most 100 rounds of 20 ms, about two seconds, stopping as soon as the adapter is set.
		for (int i = 0; i < 100 && grid.getAdapter() == null; i++) { // the pictures are read on a worker thread
			Thread.sleep(20);
			ChatTestSupport.idle();
		}
		// Exactly the two files written above, so the folder must hold nothing else at this point.
		assertEquals(2, grid.getAdapter().getCount());

		// Sending with nothing picked does not finish the screen.
		picker.findViewById(R.id.toolbar_send_button).performClick(); // nothing picked yet
		assertTrue(!picker.isFinishing());
		// onImageClick takes a grid position; here it is the second image.
		picker.onImageClick(1);
		assertEquals("发送(1)", ((TextView) picker.findViewById(R.id.toolbar_send_button)).getText().toString());
		picker.findViewById(R.id.toolbar_send_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The result holds only the checked items, one here, under the same Gallery key the chat
		// screen reads.
		List picked = (List) shadowOf(picker).getResultIntent().getSerializableExtra("Gallery");
		assertEquals(1, picked.size());
		assertTrue(((ImageItem) picked.get(0)).checked);
	}

	@Test
	public void thePreviewAndTheLiveFavouritesEachShowOnlyTheirOwnControls() {
		ArrayList<ImageItem> images = new ArrayList<ImageItem>();
		images.add(new ImageItem());
		// Type 0 opens the preview with a send button and no favourites tab.
		ChatPageSelectImgLookActivity preview = Robolectric.buildActivity(ChatPageSelectImgLookActivity.class,
				new Intent().putExtra("Gallery", images).putExtra("type", 0)).setup().get();
		assertNotNull(preview.findViewById(R.id.toolbar_send_button));
		assertNull(preview.findViewById(R.id.mtll_tab_favorites));

		KKLiveFavoritesActivity favourites = Robolectric.buildActivity(KKLiveFavoritesActivity.class).setup().get();
		assertNotNull(favourites.findViewById(R.id.mtll_tab_favorites));
		assertNull(favourites.findViewById(R.id.toolbar_send_button));
	}
}
