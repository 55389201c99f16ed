/*
 * Tests ApkCleaner.clean, which removes downloaded APKs except the one being installed and any
 * unfinished .tmp downloads.
 */
package com.talsatec.mtll.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ApkCleanerTest {

    @Test
    public void onlyTheApkBeingInstalledAndUnfinishedDownloadsStay() {
        String installing = PathUtils.getApkPath("mtll_1.1");
        String old = PathUtils.getApkPath("mtll_1.0");
        String partial = old + ".tmp";
        for (String path : new String[] { installing, old, partial })
            FileUtils.writeBytes(new byte[] { 1 }, path);
        // The name passed includes .apk, and the test relies on getApkPath("mtll_1.1") giving that
        // file, so only mtll_1.0 is deleted.
        ApkCleaner.clean(RuntimeEnvironment.getApplication(), "mtll_1.1.apk");
        assertTrue(new File(installing).exists());
        assertTrue(new File(partial).exists());
        assertFalse(new File(old).exists());
    }
}
