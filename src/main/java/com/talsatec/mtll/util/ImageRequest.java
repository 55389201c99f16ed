/*
 * Carries one image load's parameters between a caller and ActivityHelper: the public fields are
 * set before the request is handed over, and prepare can fill in the rest on the loader's thread.
 * A subclass overrides prepare when url or filePath has to be worked out lazily.
 */
package com.talsatec.mtll.util;

import android.graphics.Bitmap;

/**
 * One thumbnail for ActivityHelper.load: the local file (downloaded from url when missing), the
 * size to decode it at, and the callback that receives the bitmap on the main thread.
 */
public class ImageRequest {

    /** Receives the decoded bitmap, or null when it could not be had. */
    public interface Callback {
        void onImageLoaded(ImageRequest request, Bitmap bitmap);
    }

    public final ActivityHelper loader;
    public int width;
    public int height;
    public String filePath;
    public String url;
    /** Whether a download is kept in filePath (otherwise it is only decoded). */
    public boolean cacheToFile = true;
    public Callback callback;

    public ImageRequest(ActivityHelper loader) {
        this.loader = loader;
    }

    /** Called on the loader's thread before the image is fetched; fills in url and filePath if needed. */
    protected void prepare() {
    }
}
