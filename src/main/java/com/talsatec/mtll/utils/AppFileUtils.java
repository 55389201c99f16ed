/*
 * Returns a folder under the same "mtll" directory on external storage as PathUtils.ROOT, creating
 * the folder when missing. "temp/" yields ".../mtll/temp/", since File drops the trailing
 * separator and one is added back.
 */
package com.talsatec.mtll.utils;

import android.os.Environment;

import java.io.File;

public class AppFileUtils {
    /** The app's own folder on external storage; cache folders are made under it. */
    private static final String APP_DIR = "mtll";

    /**
     * The absolute path of the cache folder dir (e.g. "temp/") under the app's folder, made if missing; it ends
     * with a separator.
     */
    public static String getMyDefaultCacheAbsolute_dir(String dir) {
        File folder = new File(Environment.getExternalStorageDirectory(), APP_DIR + File.separator + dir);
        if (!folder.exists())
            folder.mkdirs();
        return folder.getAbsolutePath() + File.separator;
    }
}
