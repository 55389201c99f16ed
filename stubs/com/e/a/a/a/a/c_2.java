// Stand-in for an image-loader library under short names (disk cache), written for this project; hands on to Universal Image Loader.
package com.e.a.a.a.a;

import java.io.File;

/**
 * The disk cache in the given folder. The configuration builder (com.e.a.b.h) turns it into the real
 * cache, with the file names, size limits and image format it was given.
 */
public class c_2 {
    public final File dir;

    public c_2(File dir) {
        this.dir = dir;
    }
}
