// Stand-in for an image-loader library under short names (loader configuration), written for this project; hands on to Universal Image Loader.
package com.e.a.b;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/** A built configuration, made by h.i() and installed with f.a().a(g). */
public class g {
    final ImageLoaderConfiguration configuration;

    g(ImageLoaderConfiguration configuration) {
        this.configuration = configuration;
    }
}
