/*
 * Checks how PathUtils derives file locations: cache paths from URLs, time-stamped or named image
 * paths, template file names and APK paths. Expected paths are built from the class's own
 * directory constants, so the tests hold whatever those roots are.
 */
package com.talsatec.mtll.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PathUtilsTest {

    @Test
    public void cachePathOfAUrlIsItsFileNameInTheCacheDirectory() {
        // The query "?v=2" is dropped and only the last path segment kept; the call also leaves
        // the cache directory in place.
        String path = PathUtils.getCachePath("http://files.server.example/ad/start.jpg?v=2");
        assertEquals(PathUtils.CACHE_DIR + "start.jpg", path);
        assertTrue(new File(PathUtils.CACHE_DIR).isDirectory());
    }

    @Test
    public void newImagePathsAreTimeStampedUnlessNamed() throws Exception {
        String first = PathUtils.createImagePath(null);
        // The pause lets the clock advance so two unnamed paths get different stamps.
        Thread.sleep(2);
        String second = PathUtils.createImagePath(null);
        assertTrue(first.matches(java.util.regex.Pattern.quote(PathUtils.IMAGE_DIR) + "\\d+\\.jpg"));
        assertNotEquals(first, second);
        assertEquals(PathUtils.IMAGE_DIR + "local_1.jpg", PathUtils.createImagePath("local_1.jpg"));
    }

    @Test
    public void templateNamesCarryTemplateVariantAndTextHash() {
        // Prefix, then the three numbers joined by underscores, then "_jpg"; a negative number
        // keeps its minus sign.
        assertEquals("chat_12_4_99_jpg", PathUtils.getChatFileName(12, 4, 99));
        assertEquals("effects_12_4_-5_jpg", PathUtils.getEffectsFileName(12, 4, -5));
    }

    @Test
    public void apkPathsEndInApk() {
        assertEquals(PathUtils.APK_DIR + "2.1.apk", PathUtils.getApkPath("2.1"));
        // A version string gets ".apk" appended, while a URL gives its own file name.
        assertEquals(PathUtils.APK_DIR + "app.apk", PathUtils.getApkPath("http://files.server.example/app.apk"));
    }
}
