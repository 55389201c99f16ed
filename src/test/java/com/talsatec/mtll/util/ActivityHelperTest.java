/*
 * Tests thumbnail loading through ActivityHelper. An ImageRequest holds the url, file path, size
 * and callback, and load fetches the image in the background, saves it to filePath and hands the
 * bitmap to the callback through the main looper, which the test idles. A LocalHttp server serves
 * a PNG made from a 20 by 10 bitmap.
 */
package com.talsatec.mtll.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityHelperTest {

    @Test
    public void aThumbnailIsDownloadedIntoItsFileAndHandedToTheCallback() throws Exception {
        Bitmap source = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        String src = PathUtils.ROOT + "thumbs/src.png";
        BitmapUtils.saveBitmap(source, src);
        // Serves the saved PNG's bytes; the server is stopped in finally, so it stops even when an
        // assertion fails.
        LocalHttp http = new LocalHttp(java.nio.file.Files.readAllBytes(new java.io.File(src).toPath()));
        try {
            ActivityHelper loader = new ActivityHelper(RuntimeEnvironment.getApplication());
            final ImageRequest request = new ImageRequest(loader);
            request.url = http.url("/ok/t.png");
            request.filePath = PathUtils.ROOT + "thumbs/t.png";
            request.width = 10;
            request.height = 10;
            // Holds the request and the bitmap the callback receives; an array lets the anonymous
            // class write them.
            final Object[] result = { null, null };
            request.callback = new ImageRequest.Callback() {
                public void onImageLoaded(ImageRequest loaded, Bitmap bitmap) {
                    result[0] = loaded;
                    result[1] = bitmap;
                }
            };
            loader.load(request, 6);
            // Polls up to 200 times at 20 ms each, idling the main looper every time so that a
            // result posted there reaches the callback.
            for (int i = 0; i < 200 && result[0] == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertSame(request, result[0]);
            assertNotNull(result[1]);
            // The file written to filePath must decode as an image, not only the bitmap that was
            // handed back.
            assertNotNull(BitmapUtils.decodeFile(request.filePath));
        } finally {
            http.stop();
        }
    }

    @Test
    public void nothingToLoadFromGivesNoBitmap() {
        // The request has no url and no loader, and no file exists at the path, so fetch returns
        // null.
        ImageRequest request = new ImageRequest(null);
        request.filePath = PathUtils.ROOT + "thumbs/none.png";
        assertNull(ActivityHelper.fetch(request));
    }
}
