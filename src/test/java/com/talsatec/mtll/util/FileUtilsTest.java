package com.talsatec.mtll.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    private final String dir = PathUtils.ROOT + "test" + File.separator;

    @Test
    public void copyFileCopiesSourceToDestinationInANewDirectory() {
        String src = dir + "src.jpg";
        String dest = dir + "sub" + File.separator + "dest.jpg";
        FileUtils.writeBytes(new byte[] { 1, 2, 3, 4 }, src);

        assertTrue(FileUtils.copyFile(src, dest));

        assertEquals("\u0001\u0002\u0003\u0004", FileUtils.readString(dest));
        assertTrue(FileUtils.exists(src));
    }

    @Test
    public void copyFileFromAMissingSourceCreatesNothing() {
        String dest = dir + "none.jpg";
        assertFalse(FileUtils.copyFile(dir + "missing.jpg", dest));
        assertFalse(new File(dest).exists());
    }

    @Test
    public void writtenTextReadsBackAndAMissingFileReadsEmpty() {
        FileUtils.writeBytes("a#b#c".getBytes(), dir + "index.txt");
        assertEquals("a#b#c", FileUtils.readString(dir + "index.txt"));
        assertEquals("", FileUtils.readString(dir + "nothing.txt"));
    }

    @Test
    public void fileNameIsTheLastPartWithoutQuery() {
        assertEquals("b.jpg", FileUtils.getFileName("http://host/a/b.jpg?x=1"));
        assertEquals("local_1.jpg", FileUtils.getFileName("/sdcard/mtll/local_1.jpg"));
        assertEquals("", FileUtils.getFileName(null));
    }

    @Test
    public void sizeCountsTheTreeAndDeleteRemovesIt() {
        String tree = dir + "cache" + File.separator;
        FileUtils.writeBytes(new byte[1024], tree + "a");
        FileUtils.writeBytes(new byte[1024], tree + "deeper" + File.separator + "b");

        assertEquals("2.0K", FileUtils.getSize(tree));
        FileUtils.delete(tree);
        assertFalse(new File(tree).exists());
        assertEquals("0B", FileUtils.getSize(tree));
    }

    @Test
    public void bytesToIntReadsBigEndian() {
        assertEquals(0x01020304, FileUtils.bytesToInt(new byte[] { 1, 2, 3, 4 }));
        assertEquals(255, FileUtils.bytesToInt(new byte[] { 0, 0, 0, (byte) 0xff }));
    }

    @Test
    public void downloadLandsInItsFileAndAFailedOneLeavesNone() throws Exception {
        LocalHttp http = new LocalHttp(new byte[] { 9, 8, 7 });
        try {
            String path = dir + "dl" + File.separator + "x.bin";
            assertTrue(FileUtils.download(http.url("/ok/x.bin"), path, null));
            assertEquals(3, new File(path).length());

            String missing = dir + "dl" + File.separator + "y.bin";
            assertFalse(FileUtils.download(http.url("/gone/y.bin"), missing, null));
            assertFalse(new File(missing).exists());
            assertFalse(new File(missing + ".tmp").exists());
        } finally {
            http.stop();
        }
    }
}
