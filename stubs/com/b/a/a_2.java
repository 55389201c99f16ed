// Stand-in for a small image-loader library under short names, written for this project; hands on to Universal Image Loader.
package com.b.a;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/** Loads an image from a URL into a view and reports to a UIL ImageLoadingListener (e.g. a SimpleImageLoadingListener). */
public class a_2 {
    private final ImageLoader loader = ImageLoader.getInstance();

    public a_2(Context context) {
        // Uses the app's loader set-up when it ran, else the default configuration.
        if (!loader.isInited())
            loader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
    }

    public void a(ImageView view, String url, ImageLoadingListener listener) {
        loader.displayImage(url, view, listener);
    }
}
