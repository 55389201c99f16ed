// Stand-in for an image-loader library under a second set of short names (the loader), written for this project; hands on to Universal Image Loader
// (the same loader instance that com.e.a.b.f configures).
package com.d.a.b;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class f {
    private static final f INSTANCE = new f();

    public static f a() {
        return INSTANCE;
    }

    /** Loads the image at uri into the view. */
    public void a(String uri, ImageView view, d_2 options) {
        // Universal Image Loader itself throws IllegalStateException on display before init; this
        // stub initialises it instead.
        ImageLoader loader = ImageLoader.getInstance();
        // A process that never ran the app's set-up (MtllApp) gets the default configuration on first use.
        if (!loader.isInited())
            loader.init(ImageLoaderConfiguration.createDefault(view.getContext().getApplicationContext()));
        loader.displayImage(uri, view, options.options);
    }
}
