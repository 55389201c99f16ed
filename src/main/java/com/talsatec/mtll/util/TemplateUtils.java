/*
 * Wraps PathUtils for the result pages. Cache paths use the chat or effects file names under
 * CACHE_DIR, the URLs add the input type as one more query parameter, and the mark methods update
 * the cached file's modification time.
 */
package com.talsatec.mtll.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * The template pictures of the result pages: where a template rendered with a text (by its hash
 * code) is cached and the server address that renders it (the input type goes along), the file a
 * picture is copied to for sharing, and the mark a shared picture gets: its cache file counts as
 * new again, so the cache cleaning keeps it another week.
 */
public class TemplateUtils {

    public static String getImagePath(int templateId, int styleId, int textHash, String inputType) {
        return PathUtils.getCachePath(PathUtils.getChatFileName(templateId, styleId, textHash));
    }

    public static String getImageUrl(Context context, int templateId, String text, String inputType) {
        // The URL already carries a "?text=" part, which is why the type follows with "&";
        // Uri.encode escapes it the same way as the text.
        return PathUtils.getChatImageUrl(context, templateId, text) + "&type=" + Uri.encode(inputType);
    }

    public static String getEffectImagePath(int templateId, int styleId, int textHash, String inputType) {
        return PathUtils.getCachePath(PathUtils.getEffectsFileName(templateId, styleId, textHash));
    }

    public static String getEffectImageUrl(Context context, int templateId, String text, String inputType) {
        return PathUtils.getEffectsImageUrl(context, templateId, text) + "&type=" + Uri.encode(inputType);
    }

    public static String getShareDir() {
        return PathUtils.getSharePath();
    }

    public static void markImageShared(int templateId, int styleId, int textHash) {
        // setLastModified returns false for a file that does not exist. The result is not checked,
        // so marking a picture that was never cached does nothing.
        new File(getImagePath(templateId, styleId, textHash, null)).setLastModified(System.currentTimeMillis());
    }

    public static void markEffectShared(int templateId, int styleId, int textHash) {
        new File(getEffectImagePath(templateId, styleId, textHash, null)).setLastModified(System.currentTimeMillis());
    }
}
