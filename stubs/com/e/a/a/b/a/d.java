// Stand-in for an image-loader library under short names (memory cache), written for this project; hands on to Universal Image Loader.
package com.e.a.a.b.a;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;

/** Bitmap memory cache holding at most an eighth of the heap, dropping the least recently used first. */
public class d extends LruMemoryCache {

    public d() {
        super((int) (Runtime.getRuntime().maxMemory() / 8));
    }
}
