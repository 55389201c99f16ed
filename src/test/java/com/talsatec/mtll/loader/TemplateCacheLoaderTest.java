/*
 * Covers TemplateCacheLoader's cache lookup. A file already at the chat cache path is returned as
 * is. An effects template that is neither cached nor fetchable yields null.
 */
package com.talsatec.mtll.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TemplateCacheLoaderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aRenderedTemplateInTheCacheIsUsedAsItIs() {
        // The name is built from 12, 4 and the hash of "hi", the same values loadChatImage gets in
        // its own order. A one-byte file at that path is enough to be found.
        String cached = PathUtils.getCachePath(PathUtils.getChatFileName(12, 4, "hi".hashCode()));
        FileUtils.writeBytes(new byte[] { 1 }, cached);
        assertEquals(cached, TemplateCacheLoader.loadChatImage(context, 12, "hi", 4, null));
    }

    @Test
    public void aTemplateThatCannotBeFetchedGivesNull() {
        // This text was never written to the cache, so the null shows that a failed fetch is
        // reported as null rather than thrown.
        assertNull(TemplateCacheLoader.loadEffectsImage(context, 13, "never cached", 1, null, "3"));
    }
}
