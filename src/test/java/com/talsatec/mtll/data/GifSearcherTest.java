/*
 * Checks that GifSearcher.loadList turns a LocalHttp reply holding a JSON array into a SparseArray
 * keyed by each element's place in the array, not by its id. A request to another path gives an
 * empty array instead of an exception.
 */
package com.talsatec.mtll.data;

import static org.junit.Assert.assertEquals;

import android.util.SparseArray;

import com.talsatec.mtll.data.model.TemplateItem;
import com.talsatec.mtll.util.LocalHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GifSearcherTest {

    @Test
    public void aListIsHandedOutByPlace() throws Exception {
        LocalHttp http = new LocalHttp("[{\"id\":5,\"format\":2},{\"id\":9,\"format\":0,\"version\":3}]".getBytes());
        try {
            SparseArray<TemplateItem> items = GifSearcher.loadList(http.url("/ok/list"));
            assertEquals(2, items.size());
            assertEquals(9, items.get(1).getId());
            assertEquals(3, items.get(1).getVersion());
            // The second element has id 9 but sits under key 1, so getPosition matches its index
            // in the array.
            assertEquals(1, items.get(1).getPosition());

            assertEquals(0, GifSearcher.loadList(http.url("/missing")).size());
        } finally {
            // Stops the local server even when an assertion fails, so the next test does not meet
            // a server that is still running.
            http.stop();
        }
    }
}
