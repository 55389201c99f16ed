// Stand-in for an image-loader library under short names (configuration builder), written for this project; hands on to Universal Image Loader.
package com.e.a.b;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.BaseDiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.IOException;

/** Builds a g (a real ImageLoaderConfiguration); i() builds it. The disk cache is made at i() from the parts given. */
public class h {
    private final ImageLoaderConfiguration.Builder builder;
    private Bitmap.CompressFormat diskFormat;
    private FileNameGenerator fileNames;
    private File diskDir;
    private long diskMaxSize;
    private int diskMaxCount;

    public h(Context context) {
        builder = new ImageLoaderConfiguration.Builder(context);
    }

    /** Images decoded for the memory cache are at most 480x800. */
    public h a() {
        builder.memoryCacheExtraOptions(480, 800);
        return this;
    }

    /** Format of the images the disk cache stores. */
    public h a(Bitmap.CompressFormat format) {
        diskFormat = format;
        return this;
    }

    /** Three loading threads. */
    public h b() {
        builder.threadPoolSize(3);
        return this;
    }

    /** Loading threads run below normal priority. */
    public h c() {
        builder.threadPriority(Thread.NORM_PRIORITY - 2);
        return this;
    }

    /** One size of each image in memory. */
    public h d() {
        builder.denyCacheImageMultipleSizesInMemory();
        return this;
    }

    public h a(com.e.a.a.b.a.d memoryCache) {
        builder.memoryCache(memoryCache);
        return this;
    }

    /** Disk cache limited to 50 MB. */
    public h e() {
        diskMaxSize = 50L * 1024 * 1024;
        return this;
    }

    /** Disk cache limited to 100 files. */
    public h f() {
        diskMaxCount = 100;
        return this;
    }

    public h a(com.e.a.a.a.b.c_2 fileNameGenerator) {
        fileNames = fileNameGenerator;
        return this;
    }

    public h a(com.e.a.b.a.j order) {
        builder.tasksProcessingOrder(order.type);
        return this;
    }

    /** Images saved to the disk cache are at most 480x800. */
    public h g() {
        builder.diskCacheExtraOptions(480, 800, null);
        return this;
    }

    public h a(com.e.a.a.a.a.c_2 diskCache) {
        diskDir = diskCache.dir;
        return this;
    }

    /** Display options used when a call gives none. */
    public h a(d_2 options) {
        builder.defaultDisplayImageOptions(options.options);
        return this;
    }

    public h a(com.e.a.b.d.a_2 downloader) {
        builder.imageDownloader(downloader);
        return this;
    }

    /** Logs each load. */
    public h h() {
        builder.writeDebugLogs();
        return this;
    }

    public g i() {
        if (diskDir != null) {
            FileNameGenerator names = fileNames != null ? fileNames : new HashCodeFileNameGenerator();
            DiskCache cache = null;
            if (diskMaxSize > 0 || diskMaxCount > 0) {
                try {
                    LruDiskCache lru = new LruDiskCache(diskDir, null, names, diskMaxSize, diskMaxCount);
                    if (diskFormat != null)
                        lru.setCompressFormat(diskFormat);
                    cache = lru;
                } catch (IOException e) {
                    // falls back to the unlimited cache in the same folder
                }
            }
            if (cache == null) {
                BaseDiskCache plain = new UnlimitedDiskCache(diskDir, null, names);
                if (diskFormat != null)
                    plain.setCompressFormat(diskFormat);
                cache = plain;
            }
            builder.diskCache(cache);
        }
        return new g(builder.build());
    }
}
