/*
 * Checks two stores of classify data. ElementStore finds an item by title and type together, so
 * two items with the same title and different types stay apart. update writes both total and
 * checked, while updateSelected writes only checked. SceneStore returns scenes ordered by
 * position, reflects a changed position and drops a deleted scene.
 */
package com.talsatec.mtll.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talsatec.mtll.data.model.ClassifyCategory;
import com.talsatec.mtll.data.model.ClassifyItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ElementStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static ClassifyItem item(String title, String type, int total) {
        ClassifyItem item = new ClassifyItem();
        item.title = title;
        item.type = type;
        item.total = total;
        return item;
    }

    @Test
    public void elementsAreFoundByTitleAndTypeAndKeepTheirSelection() {
        ElementStore store = new ElementStore(context);
        store.insert(item("cat", "0", 12));
        store.insert(item("cat", "1", 3));

        assertEquals(12, store.find("cat", "0").total);
        // An unknown title gives null.
        assertNull(store.find("dog", "0"));

        ClassifyItem changed = item("cat", "0", 20);
        changed.checked = true;
        // update changes only the row with the same title and type; the type 1 row keeps checked
        // false.
        store.update(changed);
        ClassifyItem saved = store.find("cat", "0");
        assertEquals(20, saved.total);
        assertTrue(saved.checked);
        assertFalse(store.find("cat", "1").checked);

        saved.checked = false;
        saved.total = 99;
        // updateSelected stores only the checked flag. The total of 99 on the object is not
        // written, so 20 remains.
        store.updateSelected(saved);
        assertFalse(store.find("cat", "0").checked);
        assertEquals(20, store.find("cat", "0").total);
        assertEquals(2, store.queryAll().size());
    }

    @Test
    public void scenesComeBackByPositionAndCanBeDeleted() {
        SceneStore store = new SceneStore(context);
        ClassifyCategory first = new ClassifyCategory();
        first.title = "love";
        first.origin = "0";
        first.position = 1;
        ClassifyCategory second = new ClassifyCategory();
        second.title = "work";
        second.origin = "0";
        second.position = 0;
        store.insert(first);
        store.insert(second);

        List<ClassifyCategory> scenes = store.queryAll();
        // Position 0 sorts ahead of position 1, so work comes first even though it was inserted
        // second.
        assertEquals("work", scenes.get(0).title);

        first.position = -1;
        // Moving love to -1 puts it ahead of work at 0.
        store.updatePosition(first);
        assertEquals("love", store.queryAll().get(0).title);

        // Deleting by the object removes only that scene, leaving one.
        store.delete(second);
        assertEquals(1, store.queryAll().size());
    }
}
