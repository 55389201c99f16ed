/*
 * Checks DataCache, the store of favourite pictures keyed by path. Items added through one
 * instance are read back through another, newest first, with their template id, words and a
 * positive id. Removing both paths leaves the store empty. Adding the same path twice keeps one
 * row, holding the later template id.
 */
package com.talsatec.mtll.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talsatec.mtll.model.ImageItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataCacheTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private static ImageItem item(String path, int templateId) {
		ImageItem item = new ImageItem();
		item.setPath(path);
		item.setTemplateId(templateId);
		item.setWords("hi");
		return item;
	}

	@Test
	public void favouritesAreStoredListedNewestFirstAndRemoved() {
		DataCache cache = new DataCache(context);
		cache.add(item("/f/a.jpg", 7));
		cache.add(item("/f/b.jpg", 8));

		// A second instance reads what the first stored, so the rows outlive the object that added
		// them.
		List<ImageItem> images = new DataCache(context).getImages();
		assertEquals(2, images.size());
		assertEquals("/f/b.jpg", images.get(0).getPath());
		assertEquals(7, images.get(1).getTemplateId());
		assertEquals("hi", images.get(1).getWords());
		assertTrue(images.get(1).getId() > 0);

		cache.remove("/f/b.jpg");
		cache.remove("/f/a.jpg");
		assertFalse(cache.contains("/f/a.jpg"));
		assertTrue(cache.getImages().isEmpty());
	}

	@Test
	public void addingAPathTwiceKeepsOneRow() {
		DataCache cache = new DataCache(context);
		cache.add(item("/f/a.jpg", 1));
		// The second add for the same path replaces the row instead of adding one, so the template
		// id becomes 2.
		cache.add(item("/f/a.jpg", 2));
		assertEquals(1, cache.getImages().size());
		assertEquals(2, cache.getImages().get(0).getTemplateId());
		assertTrue(cache.contains("/f/a.jpg"));
	}
}
