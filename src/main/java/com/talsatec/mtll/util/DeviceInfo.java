/*
 * Keeps the maker, model and Android id in three lazily filled static strings, normalised so that
 * spaces and underscores become hyphens. All three are read together on the first getter call and
 * reused after that. The bound Weibo user ids are looked up through ShareSDK again on each call.
 */
package com.talsatec.mtll.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

/**
 * Who is asking, as the version and config servers are told: the device (maker, model, Android
 * id) and the Weibo accounts bound in the app ("" when none is bound).
 */
public class DeviceInfo {

    private static String head;
    private static String body;
    private static String tail;

    /** Reads the device's identity once. */
    public static synchronized void init(Context context) {
        // init fills all three fields, so whichever getter runs first loads the others as well;
        // because init and the getters all lock the class, no reader sees a half-filled set.
        head = clean(Build.MANUFACTURER);
        body = clean(Build.MODEL);
        tail = clean(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    private static String clean(String value) {
        // Null becomes "", and " Model X_2 " becomes "Model-X-2"; trimming comes first so that
        // edge spaces vanish rather than turn into hyphens.
        return value == null ? "" : value.trim().replace(' ', '-').replace('_', '-');
    }

    /** The maker. */
    public static synchronized String getDeviceIdHead(Context context) {
        if (head == null)
            init(context);
        return head;
    }

    /** The model. */
    public static synchronized String getDeviceIdBody(Context context) {
        if (body == null)
            init(context);
        return body;
    }

    /** The Android id. */
    public static synchronized String getDeviceIdTail(Context context) {
        if (tail == null)
            init(context);
        return tail;
    }

    public static String getSinaId(Context context) {
        return accountId(context, SinaWeibo.NAME);
    }

    public static String getTencentId(Context context) {
        return accountId(context, TencentWeibo.NAME);
    }

    private static String accountId(Context context, String platformName) {
        Platform platform = ShareSDK.getPlatform(context, platformName);
        // An account that is missing or not authorised gives "", never null, like the device
        // getters.
        if (platform == null || !platform.isValid())
            return "";
        String id = platform.getDb().getUserId();
        return id == null ? "" : id;
    }
}
