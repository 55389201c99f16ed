/*
 * Each public loader builds two things from its arguments: a cache file path from the template id,
 * variant and the text's hash code, and a server URL from the template and the text. It hands both
 * to fetch, which returns the path at once if that file is already there and otherwise downloads
 * it. The same template, variant and text always map to the same file, so a repeat call costs no
 * network. For example, loadGifPath with template 3, variant 0 and a text whose hash code is 42
 * caches to the name gif_3_0_42_gif.
 */
package com.talsatec.mtll.loader;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;

import java.io.File;

/**
 * Templates rendered with the user's text: the template server draws the text into the template
 * image, and the result is kept in the cache under a name made of template, variant and the
 * text's hash code. Each call blocks until the image is there (run it off the UI thread); it
 * returns the local path, or null when the image could not be fetched.
 */
public class TemplateCacheLoader {

    public static String loadChatImage(Context context, int templateId, String text, int variant, Handler handler) {
        // text must not be null, because its hashCode is taken before any request is built.
        String path = PathUtils.getCachePath(PathUtils.getChatFileName(templateId, variant, text.hashCode()));
        return fetch(PathUtils.getChatImageUrl(context, templateId, text), path, handler);
    }

    /** inputType tells the server where the text was typed (sent along with the request). */
    public static String loadChatImage(Context context, int templateId, String text, int variant, Handler handler,
            String inputType) {
        String path = PathUtils.getCachePath(PathUtils.getChatFileName(templateId, variant, text.hashCode()));
        // inputType changes only the URL, not the cache name, so an image that either overload has
        // already cached is returned without asking the server again.
        return fetch(PathUtils.getChatImageUrl(context, templateId, text) + "&type=" + Uri.encode(inputType), path,
                handler);
    }

    public static String loadEffectsImage(Context context, int templateId, String text, int variant, Handler handler) {
        String path = PathUtils.getCachePath(PathUtils.getEffectsFileName(templateId, variant, text.hashCode()));
        return fetch(PathUtils.getEffectsImageUrl(context, templateId, text), path, handler);
    }

    /** inputType tells the server where the text was typed (sent along with the request). */
    public static String loadEffectsImage(Context context, int templateId, String text, int variant, Handler handler,
            String inputType) {
        String path = PathUtils.getCachePath(PathUtils.getEffectsFileName(templateId, variant, text.hashCode()));
        return fetch(PathUtils.getEffectsImageUrl(context, templateId, text) + "&type=" + Uri.encode(inputType), path,
                handler);
    }

    public static String loadGifPath(Context context, int templateId, String text, int variant, Handler handler) {
        // A negative hash code keeps its minus sign in the name, giving for example
        // gif_3_0_-7_gif.
        String path = PathUtils.getCachePath("gif_" + templateId + "_" + variant + "_" + text.hashCode() + "_gif");
        return fetch(PathUtils.getGifUrl(templateId) + "?text=" + Uri.encode(text), path, handler);
    }

    private static String fetch(String url, String path, Handler handler) {
        // An existing file is trusted as it is and is never checked against the server. A path is
        // returned only when the file exists or FileUtils.download reports success.
        if (new File(path).exists() || FileUtils.download(url, path, handler))
            return path;
        return null;
    }
}
