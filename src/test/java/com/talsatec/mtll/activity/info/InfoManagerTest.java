/*
 * Plain JUnit tests for InfoManager and its EditHistory, with no Robolectric runner. The first
 * checks that adding at an index below the size drops the later steps, and that saved marks belong
 * to single steps. The second checks that a type-3 item makes the list count as from the gallery,
 * and that reset empties the list and history and clears the shared and gallery flags.
 */
package com.talsatec.mtll.activity.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talsatec.mtll.model.ImageItem;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class InfoManagerTest {

	@Test
	public void anEditAfterGoingBackReplacesTheUndoneSteps() {
		InfoManager.EditHistory history = new InfoManager().getHistory();
		// add takes the step index first and the image path third. Step 0 gets 0 as its fifth
		// argument and step 1 gets 3, which is why hasEffect is false for 0 and true for 1 below.
		history.add(0, "", "/a.jpg", "", 0, "", "");
		history.add(1, "", "/b.jpg", "", 3, "", "");
		history.add(2, "", "/c.jpg", "", 4, "", "");
		// back to step 1, then a new effect
		history.add(2, "", "/d.jpg", "", 5, "", "");
		assertEquals(3, history.size());
		assertEquals("/d.jpg", history.getImagePath(2));
		assertTrue(history.hasEffect(1));
		assertFalse(history.hasEffect(0));
		history.markSaved(2);
		assertTrue(history.isSaved(2));
		assertFalse(history.isSaved(1));
	}

	@Test
	public void picturesFromTheGalleryAreToldApartAndResetClearsAll() {
		InfoManager manager = new InfoManager();
		ImageItem item = new ImageItem();
		item.setType(3);
		item.setTemplateId(12);
		List list = new ArrayList();
		list.add(item);
		manager.setImageList(list);
		assertTrue(manager.isFromGallery());
		assertEquals(12, manager.getTemplateId(0));
		manager.getHistory().add(0, "", "/a.jpg", "", 0, "", "");
		manager.setShared(true);

		manager.reset();
		assertEquals(0, manager.getCount());
		assertEquals(0, manager.getHistory().size());
		assertFalse(manager.isShared());
		assertFalse(manager.isFromGallery());
	}
}
