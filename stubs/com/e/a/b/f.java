// Stand-in for an image-loader library under short names (the loader), written for this project; hands on to Universal Image Loader.
package com.e.a.b;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * The image loader: a() is the single instance, a(g) installs the configuration, a(uri, view, ...) loads
 * the image at uri into the view. Listeners are UIL's own ImageLoadingListener (or SimpleImageLoadingListener).
 */
public class f {
    private static final f INSTANCE = new f();

    public static f a() {
        return INSTANCE;
    }

    public void a(g config) {
        ImageLoader.getInstance().init(config.configuration);
    }

    public void a(String uri, ImageView view) {
        loader(view).displayImage(uri, view);
    }

    public void a(String uri, ImageView view, d_2 options) {
        loader(view).displayImage(uri, view, options.options);
    }

    public void a(String uri, ImageView view, d_2 options, ImageLoadingListener listener) {
        loader(view).displayImage(uri, view, options.options, listener);
    }

    // A process that never ran the app's set-up (MtllApp) gets the default configuration on first use.
    private static ImageLoader loader(ImageView view) {
        ImageLoader loader = ImageLoader.getInstance();
        // Universal Image Loader's displayImage throws IllegalStateException when init never ran;
        // this stub initialises the loader instead.
        if (!loader.isInited())
            loader.init(ImageLoaderConfiguration.createDefault(view.getContext().getApplicationContext()));
        return loader;
    }
}
