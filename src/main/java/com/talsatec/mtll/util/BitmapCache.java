/*
 * Wraps an LruCache of bitmaps keyed by string whose capacity is counted in kilobytes, so each
 * entry weighs its byte count over 1024; get can return null after an eviction or a clear.
 */
package com.talsatec.mtll.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The decoded thumbnails the picture lists share, held in memory up to an eighth of the heap.
 * The lists drop them when their content changes (a new channel, search or album).
 */
public class BitmapCache {

	private LruCache<String, Bitmap> cache;

	public BitmapCache(Context context) {
		init();
	}

	/** Makes sure there is a cache to fill. */
	public void init() {
		if (cache == null) {
			// Budget in KB: a 256 MB max heap gives 262144 KB / 8 = 32768 KB, and sizeOf must
			// report in the same unit.
			int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
			cache = new LruCache<String, Bitmap>(maxKb) {
				@Override
				protected int sizeOf(String key, Bitmap value) {
					return value.getByteCount() / 1024;
				}
			};
		}
	}

	public Bitmap get(String key) {
		return cache.get(key);
	}

	public void put(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			cache.put(key, bitmap);
		}
	}

	public void clear() {
		cache.evictAll();
	}
}
