/*
 * Checks two DataLoader helpers that need no network. One is the per-user message cache round
 * trip; the other is how buildUrl joins COMIC_API, a path and the encoded query parameters.
 */
package com.talsatec.mtll.main.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DataLoaderTest {

	@Test
	public void aSavedListIsReadBackAndAMissingOneIsEmpty() {
		// The key contains a slash and is still read back unchanged.
		DataLoader.saveMessageCache("{\"listData\":[]}", "u/1");
		assertEquals("{\"listData\":[]}", DataLoader.getMessageCache("u/1"));
		// A key with nothing saved gives an empty string, not null.
		assertEquals("", DataLoader.getMessageCache("u2"));
	}

	@Test
	public void parametersAreEncodedIntoTheUrl() {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("kw", "猫 & 狗");
		params.put("page", 2);
		// The LinkedHashMap keeps kw before page. UTF-8 form encoding turns the space into + and &
		// into %26, so the value cannot split the query.
		assertEquals(DataLoader.COMIC_API + "article/search?kw=%E7%8C%AB+%26+%E7%8B%97&page=2",
				DataLoader.buildUrl("article/search", params));
	}
}
