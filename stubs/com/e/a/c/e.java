// Stand-in for an image-loader library under short names (storage helper), written for this project; hands on to Universal Image Loader.
package com.e.a.c;

import android.content.Context;

import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public class e {

    /** The app's own cache folder at the given path (on external storage when allowed, else in the app's cache dir). */
    public static File a(Context context, String path) {
        return StorageUtils.getOwnCacheDirectory(context, path);
    }
}
