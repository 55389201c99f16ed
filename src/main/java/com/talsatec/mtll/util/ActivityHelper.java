/*
 * load appends to a shared queue under its lock and starts a worker thread if none is running. The
 * worker takes requests from the front until the queue is empty, then clears worker under the same
 * lock and ends, so a later load starts a new thread. fetch chooses between the file, a download
 * to the file, and an in-memory download. Results go to the callback on the main looper, null
 * results included.
 */
package com.talsatec.mtll.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;

/**
 * A screen's thumbnail loader: requests are worked off one at a time on a background thread, each
 * image read from its file or downloaded, decoded at the requested size and handed to the
 * request's callback on the main thread.
 */
public class ActivityHelper {

    /**
     * Guarded by its own monitor; worker is read and written only inside that lock.
     */
    private final LinkedList<ImageRequest> pending = new LinkedList<ImageRequest>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Thread worker;

    public ActivityHelper(Context context) {
    }

    /**
     * Queues a request. At most maxPending requests wait: when there are more, the oldest are
     * dropped (a scrolled-away thumbnail is no longer needed), and their callbacks never run.
     */
    public void load(ImageRequest request, int maxPending) {
        synchronized (pending) {
            pending.addLast(request);
            // Trims from the front, the oldest end: with maxPending 3 and four waiting, the first
            // one queued is dropped, and a maxPending of 0 or less drops the new request as well.
            while (pending.size() > maxPending)
                pending.removeFirst();
            if (worker == null) {
                worker = new Thread(new Runnable() {
                    public void run() {
                        work();
                    }
                }, "ActivityHelper");
                worker.start();
            }
        }
    }

    private void work() {
        while (true) {
            final ImageRequest request;
            synchronized (pending) {
                if (pending.isEmpty()) {
                    // Cleared in the same locked block that finds the queue empty, so a concurrent
                    // load either queues before this check or finds worker null and starts a new
                    // thread.
                    worker = null;
                    return;
                }
                request = pending.removeFirst();
            }
            // Fetched outside the lock so that load can keep queueing while a slow download runs.
            final Bitmap bitmap = fetch(request);
            if (request.callback != null) {
                mainHandler.post(new Runnable() {
                    public void run() {
                        request.callback.onImageLoaded(request, bitmap);
                    }
                });
            }
        }
    }

    /** The request's bitmap: from its file, else downloaded from its url; null if neither works. */
    static Bitmap fetch(ImageRequest request) {
        // prepare lets subclasses fill in url and filePath before either is checked.
        request.prepare();
        if (request.filePath != null && request.filePath.length() > 0 && new File(request.filePath).isFile())
            return decode(BitmapUtils.getBitmapOptions(request.filePath), request, null);
        if (request.url == null || request.url.length() == 0)
            return null;
        // With cacheToFile the download goes to filePath and is decoded from there, so the next
        // fetch finds the file.
        if (request.cacheToFile && request.filePath != null && request.filePath.length() > 0) {
            if (!FileUtils.download(request.url, request.filePath, null))
                return null;
            return decode(BitmapUtils.getBitmapOptions(request.filePath), request, null);
        }
        byte[] data = read(request.url);
        if (data == null)
            return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the dimensions, which decode needs to choose the sample size.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        return decode(bounds, request, data);
    }

    /** Decodes sub-sampled so the bitmap is no smaller than width x height. */
    private static Bitmap decode(BitmapFactory.Options bounds, ImageRequest request, byte[] data) {
        int sample = 1;
        if (request.width > 0 && request.height > 0) {
            // Doubles while both halved sides still reach the request. An 800x600 image for
            // 100x100 goes 1, 2, 4 and stops because 600/8 = 75 < 100, giving 200x150. Without a
            // positive width and height it decodes at full size.
            while (bounds.outWidth / (sample * 2) >= request.width && bounds.outHeight / (sample * 2) >= request.height)
                sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        try {
            return data == null ? BitmapFactory.decodeFile(request.filePath, options)
                    : BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    private static byte[] read(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 counts as failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
