/*
 * Static file helpers on java.io that report failure by returning false, "" or nothing rather than
 * throwing, and that create missing parent directories before writing. Every stream copy goes
 * through one private routine that closes both streams. Downloads are written to a temporary file
 * that is renamed only once the whole body is in. Deletion and size reporting walk directory trees
 * recursively.
 */
package com.talsatec.mtll.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * File operations: copying, reading and writing, downloading, sizes and names.
 */
public class FileUtils {

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The last part of a path or URL, without a query. */
    public static String getFileName(String path) {
        if (path == null)
            return "";
        // The query is cut off first so that a slash inside it is not taken as a separator:
        // "dir/b.png?v=1/2" gives "b.png"; a path with no slash is returned whole.
        int query = path.indexOf('?');
        if (query >= 0)
            path = path.substring(0, query);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static void makeDirs(String dir) {
        // Creates every missing ancestor; a directory that already exists is left as it is.
        if (dir != null)
            new File(dir).mkdirs();
    }

    /** Copies src to dest (its directory is created); false if src cannot be read. */
    public static boolean copyFile(String src, String dest) {
        // isFile turns away directories and missing files before any stream is opened.
        if (src == null || dest == null || !new File(src).isFile())
            return false;
        try {
            // copy closes the input stream, whether or not the copy succeeds.
            return copy(new FileInputStream(src), dest);
        } catch (IOException e) {
            return false;
        }
    }

    public static void copyAsset(Context context, String assetName, String dest) {
        try {
            // An IOException while opening the asset ends the call without notice, and copy's
            // result is not passed on.
            copy(context.getAssets().open(assetName), dest);
        } catch (IOException e) {
        }
    }

    /** Writes a raw or drawable resource's bytes to path. */
    public static void saveResource(Context context, int resId, String path) {
        // openRawResource also works for drawables and gives the file's encoded bytes, not a
        // decoded bitmap.
        copy(context.getResources().openRawResource(resId), path);
    }

    private static boolean copy(InputStream in, String dest) {
        File target = new File(dest);
        // Parents are created before opening, and opening truncates, so an existing file is
        // replaced.
        makeDirs(target.getParent());
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int n;
            // read reports how many bytes it filled, and only those n are written, so the last
            // partial 8 KB chunk is not padded.
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            // Both streams are closed here whatever happened, so callers never close the input
            // themselves.
            close(in);
            close(out);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    /** Downloads url into path (through a temporary file); true when the file is complete. */
    public static boolean download(String url, String path, Handler handler) {
        if (url == null || path == null)
            return false;
        // Writing to path + ".tmp" keeps a half-finished download from ever appearing at path:
        // a.png is written as a.png.tmp and renamed only after the whole body is copied.
        String tempPath = path + ".tmp";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 s to connect and 30 s per read; a timeout arrives as an IOException and the
            // result is false.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any status other than 200, 206 and 304 included, stops before anything is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return false;
            if (!copy(connection.getInputStream(), tempPath))
                return false;
            return rename(tempPath, path);
        } catch (IOException e) {
            // Clears any temp file when opening or reading the connection throws.
            new File(tempPath).delete();
            return false;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    public static boolean rename(String from, String to) {
        File target = new File(to);
        // The target is deleted first because File.renameTo can fail when the destination exists,
        // depending on the platform.
        target.delete();
        return new File(from).renameTo(target);
    }

    public static String readString(String path) {
        // A missing file and a read error both give "", as an empty file does.
        if (!exists(path))
            return "";
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            // The text is decoded only after every byte is read, so a multi-byte character split
            // across two 4 KB reads stays intact.
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            return "";
        } finally {
            close(in);
        }
    }

    public static boolean writeBytes(byte[] data, String path) {
        File target = new File(path);
        // Parents are created first, and an existing file is replaced.
        makeDirs(target.getParent());
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            close(out);
        }
    }

    /** Deletes a file, or a directory with everything in it. */
    public static void delete(String path) {
        if (path == null)
            return;
        File file = new File(path);
        // listFiles is null for plain files and missing paths, so only directories recurse;
        // children go first because File.delete fails on a directory that is not empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                delete(child.getAbsolutePath());
        }
        file.delete();
    }

    /** The size of a file or directory tree, as "0B", "12.5K" or "3.2M". */
    public static String getSize(String path) {
        long size = sizeOf(new File(path));
        // 12800 bytes gives "12.5K" and 3355443 bytes "3.2M"; below 1024 the raw count is shown
        // without decimals. String.format uses the default locale, so some devices show "12,5K".
        if (size < 1024)
            return size + "B";
        if (size < 1024 * 1024)
            return String.format("%.1fK", size / 1024.0);
        return String.format("%.1fM", size / (1024.0 * 1024.0));
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        // A missing path counts as 0 bytes.
        if (children == null)
            return file.isFile() ? file.length() : 0;
        long size = 0;
        for (File child : children)
            size += sizeOf(child);
        return size;
    }

    /** A big-endian int from the first four bytes. */
    public static int bytesToInt(byte[] bytes) {
        // Each byte is masked to 0..255 before shifting so a negative one does not sign-extend
        // over the higher bytes: {0, 0, 1, 2} gives 258. The array needs at least four bytes.
        return ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
    }


    /** The image's size scaled to the given width: {width, height}; {0, 0} if it cannot be read. */
    public static int[] getScaledSize(String path, float width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return new int[] { 0, 0 };
        // The height keeps the aspect ratio: a 1200x800 image at width 300 gives 300 x (300 * 800
        // / 1200) = 300 x 200, computed in float and then truncated.
        return new int[] { (int) width, (int) (width * options.outHeight / options.outWidth) };
    }

    /** A fresh empty file of that name in the image directory. */
    public static File getEmptyFile(String name) {
        // Deleting first means the returned File names a path that does not exist yet; nothing is
        // created.
        File file = new File(PathUtils.createImagePath(name));
        file.delete();
        return file;
    }

    /** Opens the system installer for the apk at filePath. */
    public static void installApk(Context context, String filePath, String fileName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
        // NEW_TASK is required when context is not an activity, for example an application or a
        // service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
