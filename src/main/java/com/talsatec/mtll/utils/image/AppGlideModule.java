/*
 * Glide configuration module, extending OkHttpGlideModule, that sets up caching. It puts the disk
 * cache in the app's external cache storage and makes the memory cache and bitmap pool 1.4 times
 * the sizes Glide's calculator suggests for this device.
 */
package com.talsatec.mtll.utils.image;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.integration.okhttp3.OkHttpGlideModule;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.ExternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;

public class AppGlideModule extends OkHttpGlideModule {
	@Override
	public void applyOptions(Context context, GlideBuilder builder) {
		// 调整缓存
		builder.setDiskCache(getDiskFactory(context));

        // 扩大缓存容量
        MemorySizeCalculator memorySizeCalculator = new MemorySizeCalculator(context);
        // The product is truncated to int, so a computed 10,000,000 bytes becomes 14,000,000.
        int customMemorySize  =  (int) (memorySizeCalculator.getMemoryCacheSize()  * 1.4);
        int customBitmaPoolSize = (int) (memorySizeCalculator.getBitmapPoolSize() * 1.4);

        builder.setMemoryCache(new LruResourceCache(customMemorySize));
        builder.setBitmapPool(new LruBitmapPool(customBitmaPoolSize));
	}

	/**
	 * Overridden with an empty body, so this class registers no components.
	 */
	@Override
	public void registerComponents(Context context, Glide glide) {

	}

	public static DiskCache.Factory getDiskFactory(Context context) {
		// 500 × 1024 × 1024 = 524,288,000 bytes, which fits in an int. Files go in an "imageCache"
		// folder under the external cache directory.
		int maxSize = 500 * 1024 * 1024;
		return new ExternalCacheDiskCacheFactory(context, "imageCache",
				maxSize);
	}
}
