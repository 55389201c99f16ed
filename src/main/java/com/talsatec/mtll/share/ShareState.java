/*
 * Everything is static, so the state lasts for the process and every screen sees the same values.
 * A from... or handle... call records the source and its tag. The handle calls also keep the
 * requesting Activity and switch ActivityStack to pick mode. answer consumes that Activity once,
 * and clear returns everything, the stack mode included, to the launcher state. notifyShared
 * likewise consumes the callback, so each registered callback runs at most once.
 */
package com.talsatec.mtll.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.talsatec.mtll.app.ActivityStack;
import com.talsatec.mtll.util.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Where the current run of the app was started from (a floating window over QQ, QZone or WeChat,
 * a partner app, an app asking for content), and the share in progress: the flag set when a
 * screen hands its image back, and the callback the tab screens run once that share is done.
 */
public class ShareState {

    /**
     * Source codes held in source; the code only tests them for equality, so the values just need
     * to differ.
     */
    public static final int SOURCE_NONE = 0;
    public static final int SOURCE_WEIXIN_APP = 1;
    public static final int SOURCE_WEIXIN_PLUGIN = 2;
    public static final int SOURCE_THIRD_APP = 3;
    public static final int SOURCE_THIRD_PLUGIN = 4;
    public static final int SOURCE_QQ = 5;
    public static final int SOURCE_BAIHE = 6;
    public static final int SOURCE_SOGOU = 7;
    public static final int SOURCE_QZONE = 8;
    public static final int SOURCE_EMOJI = 9;

    /** Run by the tab screens when a share started from a detail screen has finished. */
    public interface ShareCallback {
        void onShareFinish();
    }

    /**
     * SOURCE_NONE means a start from the launcher; this field changes only through setSource.
     */
    private static int source = SOURCE_NONE;

    /** The source's name, appended to share records after "##". */
    public static String tag = "";

    /** Set when a screen has handed its image back and closed. */
    public static boolean isSharing;

    public static ShareCallback shareCallback;

    /** The entry another app waits on for its picture (get-content, pick or image capture). */
    private static Activity requester;

    /**
     * Writes source and tag together so that the tag matches the new source.
     */
    private static void setSource(int newSource, String newTag) {
        source = newSource;
        tag = newTag;
    }

    public static void fromBaihe(Context context) {
        setSource(SOURCE_BAIHE, "baihe");
    }

    public static void fromEmoji(Context context) {
        setSource(SOURCE_EMOJI, "emoji");
    }

    public static void fromFloatQQ(Context context) {
        setSource(SOURCE_QQ, "qq");
    }

    public static void fromFloatQZone(Context context) {
        setSource(SOURCE_QZONE, "qzone");
    }

    public static void fromFloatWX(Context context) {
        setSource(SOURCE_WEIXIN_PLUGIN, "wx");
    }

    /** Started by the Sogou beautify SDK with an image. */
    public static void fromSdkBeautify(Context context) {
        setSource(SOURCE_SOGOU, "sogou");
    }

    /** Another app asked for an image (GET_CONTENT / PICK); callerPackage is "package/class". */
    public static void handleGetContent(Activity activity, String callerPackage) {
        // The whole "package/class" string becomes the tag; FileSaver uses its package part as the
        // send target.
        setSource(SOURCE_THIRD_APP, callerPackage);
        requester = activity;
        ActivityStack.setMode(ActivityStack.MODE_PICK);
    }

    /** Another app asked for a photo (IMAGE_CAPTURE). */
    public static void handleImageCapture(Activity activity, String callerPackage) {
        setSource(SOURCE_THIRD_PLUGIN, callerPackage);
        requester = activity;
        ActivityStack.setMode(ActivityStack.MODE_PICK);
    }

    /** Whether this run was started from somewhere other than the launcher. */
    public static boolean isActive() {
        return source != SOURCE_NONE;
    }

    public static boolean isWeixinApp() {
        return source == SOURCE_WEIXIN_APP;
    }

    public static boolean isWeixinPlugin() {
        return source == SOURCE_WEIXIN_PLUGIN;
    }

    public static boolean isThirdApp() {
        return source == SOURCE_THIRD_APP;
    }

    public static boolean isThirdPlugin() {
        return source == SOURCE_THIRD_PLUGIN;
    }

    public static boolean isQq() {
        return source == SOURCE_QQ;
    }

    public static boolean isBaihe() {
        return source == SOURCE_BAIHE;
    }

    public static boolean isSogou() {
        return source == SOURCE_SOGOU;
    }

    public static boolean isQzone() {
        return source == SOURCE_QZONE;
    }

    /**
     * Hands the picture at path to the app waiting on the entry: RESULT_OK with the picture's Uri, the
     * picture also written to the caller's EXTRA_OUTPUT (a file) when it gave one; the entry then
     * closes. False when no app waits.
     */
    public static boolean answer(String path) {
        Activity activity = requester;
        // Cleared before use, so a second answer, or a later clear, no longer touches the finished
        // entry.
        requester = null;
        if (activity == null)
            return false;
        Uri output = activity.getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The copy to EXTRA_OUTPUT is skipped when that path resolves into this app's data
        // directory; the result is sent either way.
        if (output != null && !isInDataDir(activity, output.getPath()))
            FileUtils.copyFile(path, output.getPath());
        // setResult has to come before finish for the caller to receive RESULT_OK and the file
        // Uri.
        activity.setResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
        activity.finish();
        return true;
    }

    /** Whether path lies inside this app's own data directory. */
    private static boolean isInDataDir(Context context, String path) {
        if (path == null)
            return false;
        try {
            String data = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Canonical paths resolve ".." and links before the comparison. The separator check
            // keeps a sibling such as "/data/app2" from matching the data dir "/data/app". For
            // example, with data "/data/data/x", the target "/data/data/x/files/a.png" gives true.
            return target.equals(data) || target.startsWith(data + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as inside, so answer copies nothing to it.
            return true;
        }
    }

    /** Runs and drops the registered callback, if any. */
    public static void notifyShared() {
        ShareCallback callback = shareCallback;
        // Cleared before the call, so a callback that registers a new callback keeps the new one.
        shareCallback = null;
        if (callback != null)
            callback.onShareFinish();
    }

    /** Back to a plain start from the launcher; an app still waiting on the entry gets RESULT_CANCELED. */
    public static void clear() {
        if (requester != null)
            requester.finish();
        requester = null;
        setSource(SOURCE_NONE, "");
        // Resets the share flag and the callback as well, so nothing from the previous run carries
        // into the next.
        isSharing = false;
        shareCallback = null;
        ActivityStack.setMode(ActivityStack.MODE_NORMAL);
    }
}
