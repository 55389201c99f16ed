/*
 * Collects static device queries that go straight to a system service, content provider or the
 * package manager on every call and keep no state. Conversions use the display density, and the
 * network checks look only at the active network. The process and task lookups compare against
 * this process's pid and package. The intent-based lookups return package names without
 * duplicates, and the album saves hand the bitmap to the media store.
 */
package com.talsatec.mtll.util;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen density conversions and facts about the device: network, processes, launcher shortcuts,
 * camera and gallery apps, the system album.
 */
public class DensityUtil {

    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_MOBILE = 2;

    public static int dip2px(Context context, float dip) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to nearest: 5 dip at density 2.75 is 13.75 + 0.5 =
        // 14.25, giving 14 px where plain truncation would give 13.
        return (int) (dip * density + 0.5f);
    }

    /** The top and bottom margin of items in a thumbnail strip. */
    public static int getItemMargin(Context context) {
        // Scales with the screen, e.g. 10 px at density 2.0.
        return dip2px(context, 5.0f);
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as unavailable; "connected" means
        // usable, not merely connecting.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** NETWORK_WIFI, NETWORK_MOBILE or NETWORK_NONE. */
    public static int getNetworkType(Context context) {
        if (!isNetworkAvailable(context))
            return NETWORK_NONE;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Anything other than TYPE_WIFI, Ethernet included, is reported as NETWORK_MOBILE.
        return manager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI
                : NETWORK_MOBILE;
    }

    /** The name of the process this code runs in. */
    public static String getProcessName(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null
                : manager.getRunningAppProcesses();
        if (processes != null) {
            // Matches on this process's pid among all the running processes the list returns; null
            // when the list is unavailable or lacks the pid.
            int pid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid)
                    return process.processName;
            }
        }
        return null;
    }

    /** Whether the app already runs a task of its own besides the calling activity's. */
    public static boolean isAppRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks at no more than the 20 tasks the system returns.
        List<ActivityManager.RunningTaskInfo> tasks = manager == null ? null : manager.getRunningTasks(20);
        if (tasks == null)
            return false;
        for (ActivityManager.RunningTaskInfo task : tasks) {
            // A task counts when its base activity is in this package but is a different class
            // from context, so context should be the calling activity; an application context
            // would be compared by its Application class name.
            if (task.baseActivity != null && context.getPackageName().equals(task.baseActivity.getPackageName())
                    && !task.baseActivity.getClassName().equals(context.getClass().getName()))
                return true;
        }
        return false;
    }

    /** The float-window guide is needed while the app may not draw over other apps. */
    public static boolean isMaskDialogNeeded(Context context) {
        // canDrawOverlays reports whether the user has granted drawing over other apps.
        return !Settings.canDrawOverlays(context);
    }

    /** Whether the launcher already has a shortcut with this title. */
    public static boolean hasShortcut(Context context, String title) {
        ContentResolver resolver = context.getContentResolver();
        // Queries the launcher's favorites provider for an exact title match; any failure, such as
        // the provider being absent or access being refused, counts as no shortcut.
        Uri uri = Uri.parse("content://com.android.launcher.settings/favorites?notify=true");
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[] { "title" }, "title=?", new String[] { title }, null);
            return cursor != null && cursor.getCount() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            // The cursor is closed on every path, the early returns included.
            if (cursor != null)
                cursor.close();
        }
    }

    /** Packages of the apps that can take a photo. */
    public static List<String> getCameraPackages(Context context) {
        return packagesFor(context, new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
    }

    /** Packages of the apps that can pick an image. */
    public static List<String> getGalleryPackages(Context context) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        return packagesFor(context, intent);
    }

    /** The packages installed on the device. */
    public static List<PackageInfo> getInstalledPackages(Context context) {
        // Flag 0 asks only for basic package info, without activities, permissions or signatures.
        return context.getPackageManager().getInstalledPackages(0);
    }

    private static List<String> packagesFor(Context context, Intent intent) {
        List<String> packages = new ArrayList<String>();
        // MATCH_DEFAULT_ONLY keeps the activities that accept implicit intents; several activities
        // of one app collapse into one package name, kept in resolution order.
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY)) {
            String name = info.activityInfo.packageName;
            if (!packages.contains(name))
                packages.add(name);
        }
        return packages;
    }

    /** Adds the bitmap to the system album. */
    public static String saveToAlbum(Context context, Bitmap bitmap) {
        // The title is the current time in milliseconds, so each save gets a distinct name; the
        // result is the new image's content URI as a string, or null when the insert fails.
        return MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap,
                String.valueOf(System.currentTimeMillis()), null);
    }

    /** Adds the image file to the system album. */
    public static String saveToAlbum(Context context, String path) {
        // A missing or undecodable file gives a null bitmap, which is passed on as is.
        return saveToAlbum(context, BitmapUtils.decodeFile(path));
    }
}
