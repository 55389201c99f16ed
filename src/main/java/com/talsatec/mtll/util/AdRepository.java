/*
 * loadAdList fetches and parses on the calling thread. getSplashAds never waits for the network:
 * it starts refreshSplash when splash.json is missing or stale and parses whatever the file holds
 * at that moment. New ads therefore appear only on a call after the refresh has written the file.
 * refreshing is guarded by the class lock and keeps to one refresh thread at a time.
 */
package com.talsatec.mtll.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.talsatec.mtll.model.SplashAd;
import com.talsatec.mtll.nativecode.ADLiaoLiaoInfo;
import com.talsatec.mtll.nativecode.ADLiaoLiaoList;
import com.talsatec.mtll.nativecode.ComicsVo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The ads of the ad server: the banner lists of the screens, and the start-up (splash) images.
 * Splash ads are kept in a file with their images in the cache, refreshed in the background when
 * the file is missing or older than REFRESH_MS.
 */
public class AdRepository {

    static final String AD_URL = "http://api.example:9080/mtllad";
    static final String SPLASH_URL = "http://api.example:9080/mtllsplash";
    /**
     * One hour: 60 * 60 * 1000 = 3,600,000 ms.
     */
    static final long REFRESH_MS = 60 * 60 * 1000L;

    private static final Gson gson = new Gson();
    private static boolean refreshing;

    /**
     * The banner lists (main, around, chat, temlist), each a list of ADLiaoLiaoInfo, and the comic board's
     * banner (comics, a list of ComicsVo); null when the
     * server cannot be reached. Blocks: run it off the UI thread.
     */
    public static ADLiaoLiaoList loadAdList(Context context) {
        String json = HttpHelper.request(AD_URL, "GET", null);
        if (json == null)
            return null;
        ADLiaoLiaoList list = new ADLiaoLiaoList();
        try {
            // Any parse error, whether the root is not an object or an element does not fit its
            // class, gives null for the whole list rather than a partial one.
            JsonObject root = new JsonParser().parse(json).getAsJsonObject();
            list.setMain(infos(root, "main"));
            list.setAround(infos(root, "around"));
            list.setChat(infos(root, "chat"));
            list.setTemlist(infos(root, "temlist"));
            list.setComics(infos(root, "comics", ComicsVo.class));
        } catch (RuntimeException e) {
            return null;
        }
        return list;
    }

    private static List infos(JsonObject root, String name) {
        return infos(root, name, ADLiaoLiaoInfo.class);
    }

    private static List infos(JsonObject root, String name, Class type) {
        List items = new ArrayList();
        JsonElement array = root.get(name);
        // A key that is missing or not an array gives an empty list, not null.
        if (array != null && array.isJsonArray()) {
            for (JsonElement element : (JsonArray) array)
                items.add(gson.fromJson(element, type));
        }
        return items;
    }

    static String splashFile() {
        return PathUtils.DATA_DIR + "splash.json";
    }

    /** The stored splash ads (their images, once fetched, are at PathUtils.getCachePath(imageUrl)). */
    public static List<SplashAd> getSplashAds() {
        File stored = new File(splashFile());
        // Age counts from the file's last write, so a failed refresh, which never rewrites the
        // file, is tried again on the next call.
        if (!stored.exists() || System.currentTimeMillis() - stored.lastModified() > REFRESH_MS)
            refreshSplash();
        return parseSplash(FileUtils.readString(splashFile()));
    }

    /**
     * Static synchronized, so the check-and-set of refreshing holds the same lock as the reset in
     * the thread's finally block.
     */
    private static synchronized void refreshSplash() {
        if (refreshing)
            return;
        refreshing = true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    String json = HttpHelper.request(SPLASH_URL, "GET", null);
                    if (json == null)
                        return;
                    for (SplashAd ad : parseSplash(json)) {
                        String path = PathUtils.getCachePath(ad.getImageUrl());
                        // Images already in the cache are kept; a failed download is not retried
                        // until the next refresh and does not stop the file from being written.
                        if (!new File(path).exists())
                            FileUtils.download(ad.getImageUrl(), path, null);
                    }
                    // Written after the images, so ads read back from the file usually find their
                    // images already cached.
                    FileUtils.writeBytes(json.getBytes(), splashFile());
                } finally {
                    synchronized (AdRepository.class) {
                        refreshing = false;
                    }
                }
            }
        }, "AdRepository").start();
    }

    static List<SplashAd> parseSplash(String json) {
        try {
            List<SplashAd> ads = gson.fromJson(json, new TypeToken<List<SplashAd>>() {
            }.getType());
            return ads == null ? new ArrayList<SplashAd>() : ads;
        } catch (RuntimeException e) {
            return new ArrayList<SplashAd>();
        }
    }
}
