package com.talsatec.mtll.activity.gallery;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the gallery screens' background work (reading the albums, decoding thumbnails) on one
 * worker thread; release() drops what is still queued when a gallery screen closes.
 */
public class GalleryManager {

	private final Context context;
	private ExecutorService worker;

	private GalleryManager(Context context) {
		this.context = context;
	}

	public static GalleryManager create(Context context) {
		return new GalleryManager(context.getApplicationContext());
	}

	public synchronized void execute(Runnable task) {
		if (worker == null) {
			worker = Executors.newSingleThreadExecutor();
		}
		worker.execute(task);
	}

	public synchronized void release() {
		if (worker != null) {
			worker.shutdownNow();
			worker = null;
		}
	}
}
