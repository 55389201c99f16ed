// Stand-in for an image-loader library under short names (display options builder), written for this project; hands on to Universal Image Loader.
package com.e.a.b;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class e_2 {
    private final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

    /** Image shown while loading. */
    public e_2 a(int resId) {
        builder.showImageOnLoading(resId);
        return this;
    }

    /** Image shown when the URI is empty. */
    public e_2 b(int resId) {
        builder.showImageForEmptyUri(resId);
        return this;
    }

    /** Image shown when loading fails. */
    public e_2 c(int resId) {
        builder.showImageOnFail(resId);
        return this;
    }

    /** Keeps loaded images in the memory cache. */
    public e_2 a() {
        builder.cacheInMemory(true);
        return this;
    }

    /** Keeps loaded images in the disk cache. */
    public e_2 b() {
        builder.cacheOnDisk(true);
        return this;
    }

    public d_2 c() {
        return new d_2(builder.build());
    }
}
