/*
 * clean lists the apk folder once and decides by file name alone.
 */
package com.talsatec.mtll.util;

import android.content.Context;

import java.io.File;

/**
 * Clears out the downloaded packages once one of them is handed to the installer: every other
 * apk in the apk folder is deleted; the one being installed (fileName) and unfinished downloads
 * stay.
 */
public class ApkCleaner {

    public static void clean(Context context, String fileName) {
        File[] files = new File(PathUtils.APK_DIR).listFiles();
        // listFiles gives null when the folder is missing or unreadable; then nothing is deleted.
        if (files == null)
            return;
        for (File file : files) {
            String name = file.getName();
            // fileName may come with or without the extension: for "app2", a file "app2.apk"
            // stays, "old.apk" is deleted, and "app2.tmp" stays.
            if (name.endsWith(".apk") && !name.equals(fileName) && !name.equals(fileName + ".apk"))
                file.delete();
        }
    }
}
