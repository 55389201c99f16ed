/*
 * Builds the absolute paths of the app's files under one folder on external storage, and the
 * server addresses of template pictures. Every path getter goes through inDir, which creates the
 * target directory before handing the path out, so callers can write to the result at once.
 * Template pictures are cached under CACHE_DIR with names built from the template id and extra
 * numbers. Their URLs are built from TEMPLATE_URL plus a folder for each kind, and the rendered
 * variants add the text as a query parameter.
 */
package com.talsatec.mtll.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Where the app keeps its files on external storage, and how template images are named.
 * Directory constants end with a separator; the getters create the directory they point into.
 */
public class PathUtils {

    /**
     * Computed once when the class is loaded, from the external storage directory at that moment.
     */
    public static final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "mtll" + File.separator;
    /** Downloaded files (templates, ad images, fonts, apks' thumbs), named after their URL. */
    public static final String CACHE_DIR = ROOT + "cache" + File.separator;
    /** Images the user saved as favourites. */
    public static final String FAVORITE_DIR = ROOT + "favorite" + File.separator;
    /** Recently shared images, with their index file. */
    public static final String SHARE_DIR = ROOT + "lately" + File.separator;
    /** Photos taken, edited and received (camera, crops, chat images). */
    public static final String IMAGE_DIR = ROOT + "image" + File.separator;
    /** Downloaded apks. */
    public static final String APK_DIR = ROOT + "apk" + File.separator;
    /** Face (sticker) images of the words editor. */
    public static final String FACE_DIR = ROOT + "face" + File.separator;
    /** Downloaded typefaces. */
    public static final String FONT_DIR = ROOT + "font" + File.separator;
    /** Settings files of the stress (password) screens and the head images. */
    public static final String DATA_DIR = ROOT + "data" + File.separator;
    /** Card and QR code images. */
    public static final String CARD_DIR = ROOT + "card" + File.separator;

    private static final String TEMPLATE_URL = "http://f.picchat.example/tem/";

    private static String inDir(String dir, String name) {
        // The result of mkdirs is not checked; it is false both when the folder already exists and
        // when making it fails, so a failure shows only when the file is written.
        new File(dir).mkdirs();
        return dir + name;
    }

    public static String getCachePath() {
        // An empty name yields CACHE_DIR itself, ending with a separator, after the folder has
        // been made.
        return inDir(CACHE_DIR, "");
    }

    /** The cache file for a URL or name. */
    public static String getCachePath(String urlOrName) {
        return inDir(CACHE_DIR, FileUtils.getFileName(urlOrName));
    }

    public static String getFavoritePath(String name) {
        return inDir(FAVORITE_DIR, name);
    }

    /** The file an image is written to before it is handed to another app. */
    public static String getSharePath() {
        // Uses a folder "share" beside the others, not SHARE_DIR ("lately"). The fixed file name
        // means each shared image replaces the previous one.
        return inDir(ROOT + "share" + File.separator, "share_image");
    }

    /** The index file of the images kept in dir. */
    public static String getIndexPath(String dir) {
        return inDir(dir, "index.txt");
    }

    /** A new image file; name null gives a fresh time-stamped name. */
    public static String createImagePath(String name) {
        if (name == null)
            name = System.currentTimeMillis() + ".jpg";
        return inDir(IMAGE_DIR, name);
    }

    /** The apk of an app version, or of a download URL. */
    public static String getApkPath(String versionOrUrl) {
        String name = FileUtils.getFileName(versionOrUrl);
        // Adds the extension only when the name lacks it, so a name already ending in .apk does
        // not get a second one.
        if (!name.endsWith(".apk"))
            name = name + ".apk";
        return inDir(APK_DIR, name);
    }

    public static String getTypefacePath(String url) {
        return inDir(FONT_DIR, FileUtils.getFileName(url));
    }

    /** The search words entered in the comic search, one file. */
    public static String getSearchHistoryPath() {
        return inDir(DATA_DIR, "comic_search_history");
    }

    public static String getDealPath() {
        return inDir(IMAGE_DIR, "deal_image");
    }

    public static String getPasswordPath() {
        return inDir(DATA_DIR, "password");
    }

    public static String getMyHeadPath() {
        return inDir(DATA_DIR, "head_my");
    }

    public static String getOtherHeadPath() {
        return inDir(DATA_DIR, "head_other");
    }

    /** The card image handed to share screens. */
    public static String getCardPath() {
        return inDir(CARD_DIR, "card_share.jpg");
    }

    /** A user's card image, named after the user and the avatar it shows. */
    public static String getCardImagePath(String userId, String avatarUrl) {
        // String.valueOf turns a null avatar URL into "null". hashCode can be negative, so names
        // like "card_7_-1234.jpg" occur, and a different avatar URL gives a different file rather
        // than overwriting the old one.
        return inDir(CARD_DIR, "card_" + userId + "_" + String.valueOf(avatarUrl).hashCode() + ".jpg");
    }

    /** A user's QR code image. */
    public static String getQrCodePath(String userId) {
        return inDir(CARD_DIR, "qr_" + userId + ".png");
    }

    public static String getAtlasImagePath(String name) {
        // Atlas images and their previews live in their own subfolders of the cache, each created
        // on demand.
        return inDir(CACHE_DIR + "atlas" + File.separator, name);
    }

    public static String getAtlasPreviewPath(String name) {
        return inDir(CACHE_DIR + "atlas_preview" + File.separator, name);
    }

    /** The name of a chat template rendered with a text (by its hash code). */
    public static String getChatFileName(int templateId, int variant, int textHash) {
        // Like the other cached template names, these end in "_jpg", not ".jpg"; for example
        // template 12, variant 3 and hash -5 give "chat_12_3_-5_jpg". TemplateUtils passes them
        // through getCachePath to place them in CACHE_DIR.
        return "chat_" + templateId + "_" + variant + "_" + textHash + "_jpg";
    }

    /** The name of an effects template rendered with a text (by its hash code). */
    public static String getEffectsFileName(int templateId, int variant, int textHash) {
        return "effects_" + templateId + "_" + variant + "_" + textHash + "_jpg";
    }

    /** The plain chat template image (no text). */
    public static String getChatImagePath(int templateId, int inputMax) {
        // The plain name has one number fewer than a name from getChatFileName, so "chat_12_4_jpg"
        // (template 12, inputMax 4) is told apart from rendered names such as "chat_12_4_-5_jpg".
        return getCachePath("chat_" + templateId + "_" + inputMax + "_jpg");
    }

    public static String getChatImageUrl(int templateId) {
        return TEMPLATE_URL + "chat/" + templateId + ".jpg";
    }

    /** The chat template rendered with a text. */
    public static String getChatImageUrl(Context context, int templateId, String text) {
        // Uri.encode percent-escapes the text so spaces, ampersands and non-ASCII characters
        // cannot break the query. Because the URL already has a query, callers such as
        // TemplateUtils append further parameters with "&".
        return getChatImageUrl(templateId) + "?text=" + Uri.encode(text);
    }

    /** The plain effects template image (no text). */
    public static String getEffectsImagePath(int templateId, int inputMax) {
        return getCachePath("effects_" + templateId + "_" + inputMax + "_jpg");
    }

    public static String getEffectsImageUrl(int templateId) {
        // Effects pictures sit in the server's "jpg" folder, while chat, gif and mtr pictures each
        // use a folder named after their kind.
        return TEMPLATE_URL + "jpg/" + templateId + ".jpg";
    }

    /** The effects template rendered with a text. */
    public static String getEffectsImageUrl(Context context, int templateId, String text) {
        return getEffectsImageUrl(templateId) + "?text=" + Uri.encode(text);
    }

    public static String getGifPath(int templateId, int inputMax) {
        // GIF names end in "_gif", so they cannot share a cache file with the still picture of the
        // same template and inputMax.
        return getCachePath("gif_" + templateId + "_" + inputMax + "_gif");
    }

    public static String getGifUrl(int templateId) {
        return TEMPLATE_URL + "gif/" + templateId + ".gif";
    }

    public static String getMtrPath(int templateId) {
        // Unlike the other kinds, mtr pictures are cached by template id alone.
        return getCachePath("mtr_" + templateId + "_jpg");
    }

    public static String getMtrUrl(int templateId) {
        return TEMPLATE_URL + "mtr/" + templateId + ".jpg";
    }
}
