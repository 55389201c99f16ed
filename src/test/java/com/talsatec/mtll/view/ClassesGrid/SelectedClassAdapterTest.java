/*
 * Checks that isChanged compares the adapter's current item order with the order it was built
 * with.
 */
package com.talsatec.mtll.view.ClassesGrid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talsatec.mtll.model.ChannelInfo;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SelectedClassAdapterTest {

	@Test
	public void changedOnlyWhileTheChoiceDiffersFromTheLoadedOne() {
		ChannelInfo a = new ChannelInfo();
		ChannelInfo b = new ChannelInfo();
		List items = new ArrayList();
		items.add(a);
		items.add(b);
		SelectedClassAdapter adapter = new SelectedClassAdapter(null, items);
		assertFalse(adapter.isChanged());
		adapter.items.remove(b);
		assertTrue(adapter.isChanged());
		// Inserting b after the last index restores the original order, so the flag clears.
		adapter.insertItem(adapter.getLastIndex() + 1, b);
		assertFalse(adapter.isChanged());
		adapter.items.remove(a);
		adapter.items.add(a); // moved to the end
		// The same items in another order still count as a change.
		assertTrue(adapter.isChanged());
	}
}
