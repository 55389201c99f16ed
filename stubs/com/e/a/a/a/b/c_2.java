// Stand-in for an image-loader library under short names (cache file names), written for this project; hands on to Universal Image Loader.
package com.e.a.a.a.b;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

/** Names each cached file after the MD5 of its image URI. */
public class c_2 extends Md5FileNameGenerator {
}
