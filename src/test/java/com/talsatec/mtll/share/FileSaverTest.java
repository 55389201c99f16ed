/*
 * Tests FileSaver. The first test saves a shared picture into the share folder under a given name
 * and records that name in the folder's index. The second test checks that FileSaver decides from
 * ShareState whether the share dialog is needed.
 */
package com.talsatec.mtll.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileSaverTest {

    @Test
    public void aSharedPictureHeadsTheHistoryOnce() {
        // Deletes the index first so that the history starts empty.
        new File(PathUtils.getIndexPath(PathUtils.SHARE_DIR)).delete();
        String picture = PathUtils.getSharePath();
        FileUtils.writeBytes(new byte[] { 1, 2 }, picture);
        FileSaver.setImage(picture, "chat_1_0_5_jpg");
        FileSaver.setImage(picture, "local_a.jpg");
        // Saving chat_1_0_5_jpg a second time moves it to the front instead of adding a duplicate,
        // so the index lists the newest first, separated by #.
        FileSaver.setImage(picture, "chat_1_0_5_jpg");
        // local_a.jpg is copied into SHARE_DIR under exactly that name.
        assertTrue(new File(PathUtils.SHARE_DIR + "local_a.jpg").exists());
        assertEquals("chat_1_0_5_jpg#local_a.jpg", FileUtils.readString(PathUtils.getIndexPath(PathUtils.SHARE_DIR)));
    }

    @Test
    public void onlyARunFromTheLauncherAsksThroughTheDialog() {
        ShareState.clear();
        // With ShareState cleared, a launcher run needs the dialog; after fromFloatWX it no longer
        // does.
        assertTrue(FileSaver.needsShareDialog(RuntimeEnvironment.getApplication()));
        ShareState.fromFloatWX(RuntimeEnvironment.getApplication());
        assertFalse(FileSaver.needsShareDialog(RuntimeEnvironment.getApplication()));
        // Cleared again so that the static state does not leak into other tests.
        ShareState.clear();
    }
}
