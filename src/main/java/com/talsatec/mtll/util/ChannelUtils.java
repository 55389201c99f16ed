/*
 * Reads the build's channel string from the application's meta-data once, caches it in a static
 * field and falls back to DEFAULT_CHANNEL. Prefix checks on that string decide whether a build is
 * a promotion or a partner build. getVersionName reads the package info again on every call.
 */
package com.talsatec.mtll.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The publishing channel (manifest meta-data UMENG_CHANNEL) and the app's version name.
 */
public class ChannelUtils {

    public static final String DEFAULT_CHANNEL = "default";

    private static String channel;

    /** Reads the channel once, at start-up. */
    public static void init(Context context) {
        // Overwrites any cached value, so calling it again re-reads the meta-data.
        channel = readChannel(context);
    }

    public static String getChannel(Context context) {
        // With a null context and nothing cached, nothing is read and DEFAULT_CHANNEL is returned
        // uncached, so a later call with a context can still load the real value.
        if (channel == null && context != null)
            init(context);
        return channel == null ? DEFAULT_CHANNEL : channel;
    }

    /** Builds published through promotion campaigns: channels named "promo..." */
    public static boolean isPromotionChannel(Context context) {
        // The match is case-sensitive, so "Promo1" does not count, and the default channel matches
        // neither prefix.
        return getChannel(context).startsWith("promo");
    }

    /** Builds published through partner stores: channels named "partner..." */
    public static boolean isPartnerChannel(Context context) {
        return getChannel(context).startsWith("partner");
    }

    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Never returns null, so callers can concatenate the result directly.
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private static String readChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                // get() rather than getString() because a numeric meta-data value is stored as a
                // number; toString then gives its digits.
                Object value = info.metaData.get("UMENG_CHANNEL");
                if (value != null)
                    return value.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return DEFAULT_CHANNEL;
    }
}
