/*
 * Checks how AppDatabase keeps the channel strip and the offered channels in its classes table,
 * and how isFavorite matches a name. The first test replaces the table's rows with a chosen list,
 * refreshes, then reopens the database to check that the saved order and both lists hold. The
 * second test checks that a name containing quotes matches only itself.
 */
package com.talsatec.mtll.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talsatec.mtll.model.ChannelInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds a channel of type 2 with source mt|bd, which comes back from the database as its
	 * source type.
	 */
	private static ChannelInfo channel(String name, boolean selected) {
		ChannelInfo c = new ChannelInfo();
		c.setName(name);
		c.setSelected(selected);
		c.setType(2);
		c.setSource("mt|bd");
		return c;
	}

	@Test
	public void savedChannelsAreListedInOrderAndTheOthersStayOffered() {
		AppDatabase db = new AppDatabase(context);
		assertEquals("推荐", db.getChannelList().get(0).getName());
		assertEquals(-1, db.getChannelList().get(1).getType());

		List classes = new ArrayList(db.getSelectedClasses().subList(0, 1)); // the live channel leaves the strip
		classes.add(db.getUnselectedClasses().get(0));
		classes.add(channel("猫", true));
		// The old rows are cleared before the new list is inserted, and refresh reloads the lists
		// from the table. The strip then holds 3 channels in insert order: the first selected one,
		// the first unselected one (早安), then 猫.
		db.clearTable("classes");
		db.insertClasses(classes);
		db.refresh();

		assertEquals(3, db.getChannelList().size());
		assertEquals("早安", db.getChannelList().get(1).getName());
		assertEquals("mt|bd", db.getChannelList().get(2).getSourceType());
		assertTrue(db.getChannelList().get(0).isFixed());
		// The channel that left the strip now heads the offered list.
		assertEquals("直播", db.getUnselectedClasses().get(0).getName());
		db.close();

		// A new instance reads the same table, so favourites and both lists survive close().
		AppDatabase reopened = new AppDatabase(context);
		assertTrue(reopened.isFavorite("猫"));
		assertFalse(reopened.isFavorite("直播"));
		assertEquals(3, reopened.getChannelList().size());
		assertEquals(4, reopened.getUnselectedClasses().size());
	}

	@Test
	public void aNameWithQuotesIsMatchedAsText() {
		AppDatabase db = new AppDatabase(context);
		List classes = new ArrayList();
		classes.add(channel("it's", true));
		db.insertClasses(classes);
		assertTrue(db.isFavorite("it's"));
		// A condition-shaped string must not match; only the exact stored name does.
		assertFalse(db.isFavorite("' or '1'='1"));
	}
}
