// Stand-in for an image-loader library under a second set of short names (display options), written for this project; hands on to Universal Image Loader.
package com.d.a.b;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/** How one image is shown: placeholders and caching. Made by e_2.c(). */
public class d_2 {
    final DisplayImageOptions options;

    d_2(DisplayImageOptions options) {
        this.options = options;
    }
}
