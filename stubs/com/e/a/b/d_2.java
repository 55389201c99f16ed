// Stand-in for an image-loader library under short names (display options), written for this project; hands on to Universal Image Loader.
package com.e.a.b;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/** How one image is shown: placeholders and caching. Made by e_2.c(); u() gives the plain defaults. */
public class d_2 {
    final DisplayImageOptions options;

    d_2(DisplayImageOptions options) {
        this.options = options;
    }

    public static d_2 u() {
        return new d_2(DisplayImageOptions.createSimple());
    }
}
