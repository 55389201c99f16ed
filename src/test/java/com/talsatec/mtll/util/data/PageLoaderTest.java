/*
 * Covers PageLoader turning a JSON answer into ImageItems and merging a next page into the shown
 * list, and ItemCache saving a list under a key and loading it back.
 */
package com.talsatec.mtll.util.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talsatec.mtll.model.ImageItem;
import com.talsatec.mtll.model.ItemHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageLoaderTest {

    /**
     * Items here differ only in path, so merge has to match them by content, not identity.
     */
    private static ImageItem item(String path) {
        ImageItem item = new ImageItem();
        item.setPath(path);
        return item;
    }

    @Test
    public void anAnswerBecomesItemsAndNoAnswerNone() {
        List items = PageLoader.parse("[{\"path\":\"http://i/1.jpg\",\"width\":300,\"height\":200}]");
        assertEquals(1, items.size());
        assertEquals(300, ((ImageItem) items.get(0)).getWidth());
        // A null answer and a JSON object instead of an array both give an empty list.
        assertTrue(PageLoader.parse(null).isEmpty());
        assertTrue(PageLoader.parse("{\"error\":1}").isEmpty());
    }

    @Test
    public void theNextPageAddsOnlyPicturesNotShownYet() {
        List first = Arrays.asList(item("a"), item("b"));
        List next = Arrays.asList(item("b"), item("c"));
        // "b" arrives again on the next page and is already shown, so only "c" is appended, giving
        // a, b, c.
        List merged = PageLoader.merge("0", first, next);
        assertEquals(3, merged.size());
        assertEquals("c", ((ImageItem) merged.get(2)).getPath());
    }

    @Test
    public void cachedListsComeBackWithTheirClass() {
        // The list saved under "hot" loads back as ImageItems; an unsaved key gives a holder with
        // an empty list, not null.
        new ItemCache(RuntimeEnvironment.getApplication()).save(Arrays.asList(item("x.jpg")), "hot");
        ItemHolder holder = ItemCache.loadCached(RuntimeEnvironment.getApplication(), "hot", "0");
        assertEquals("x.jpg", ((ImageItem) holder.getItems().get(0)).getPath());
        assertTrue(ItemCache.loadCached(RuntimeEnvironment.getApplication(), "cold", "0").getItems().isEmpty());
    }
}
