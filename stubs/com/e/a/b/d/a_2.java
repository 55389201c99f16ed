// Stand-in for an image-loader library under short names (image downloader), written for this project; hands on to Universal Image Loader.
package com.e.a.b.d;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

/** Fetches images from http(s), files, content, assets and drawables; the byte argument carries no setting. */
public class a_2 extends BaseImageDownloader {

    public a_2(Context context, byte unused) {
        super(context);
    }
}
