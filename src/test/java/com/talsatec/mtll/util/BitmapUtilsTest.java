/*
 * Exercises BitmapUtils's static image list, its type detection from a file's leading bytes and
 * its bounded scaling, under Robolectric so Bitmap works on the JVM. The list is static state
 * shared across tests, so the first test sets its own paths and ends by clearing them.
 */
package com.talsatec.mtll.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {

    @Test
    public void imageListStepsWithinItsBoundsAndAddsAtTheEnd() {
        BitmapUtils.setPaths(Arrays.asList("/a.jpg", "/b.jpg"));
        assertEquals(2, BitmapUtils.getCount());
        assertEquals("/a.jpg", BitmapUtils.getCurrentItem());
        // previous at the first item stays there and returns 1, so the returned position counts
        // from one; next at the last item likewise stays at 2.
        assertEquals(1, BitmapUtils.previous());
        assertEquals(2, BitmapUtils.next());
        assertEquals(2, BitmapUtils.next());
        assertEquals("/b.jpg", BitmapUtils.getCurrentItem());

        BitmapUtils.previous();
        // The current item is the first one again, yet adding still appends at the end, moves the
        // current item there and returns the new count 3.
        assertEquals(3, BitmapUtils.addImage("/c.jpg", null));
        assertEquals("/c.jpg", BitmapUtils.getCurrentItem());

        BitmapUtils.clear();
        assertEquals(0, BitmapUtils.getCount());
        assertNull(BitmapUtils.getCurrentItem());
    }

    @Test
    public void imageTypeComesFromTheFileHeader() {
        String dir = PathUtils.ROOT + "types/";
        FileUtils.writeBytes("GIF89a..".getBytes(), dir + "a");
        FileUtils.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', 0 }, dir + "b");
        FileUtils.writeBytes(new byte[] { (byte) 0xff, (byte) 0xd8, 0, 0 }, dir + "c");
        assertEquals(BitmapUtils.TYPE_GIF, BitmapUtils.getImageType(dir + "a"));
        assertEquals(BitmapUtils.TYPE_PNG, BitmapUtils.getImageType(dir + "b"));
        assertEquals(BitmapUtils.TYPE_JPG, BitmapUtils.getImageType(dir + "c"));
        // A path that cannot be read falls back to TYPE_JPG instead of failing.
        assertEquals(BitmapUtils.TYPE_JPG, BitmapUtils.getImageType(dir + "missing"));
    }

    @Test
    public void scaleFitsTheBoxKeepingTheRatioAndLeavesSmallBitmaps() {
        Bitmap big = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888);
        // A 1000x500 bitmap in an 800x800 box is limited by its width, factor 0.8, giving 800x400;
        // a bitmap already inside the box comes back unscaled.
        Bitmap scaled = BitmapUtils.scale(big, 800f, 800f);
        assertEquals(800, scaled.getWidth());
        assertEquals(400, scaled.getHeight());

        Bitmap small = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        assertEquals(small, BitmapUtils.scale(small, 800f, 800f));
    }
}
