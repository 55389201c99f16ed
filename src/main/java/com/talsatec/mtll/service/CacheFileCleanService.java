/*
 * On each start, walks CACHE_DIR on a new thread and deletes the files older than MAX_AGE_MS, then
 * stops itself for that start id. START_NOT_STICKY keeps the system from restarting it after it is
 * killed.
 */
package com.talsatec.mtll.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.talsatec.mtll.util.PathUtils;

import java.io.File;

/**
 * Started (action com.talsatec.mtll.action.CACHEFILE_CLEAN) when the user leaves the app: deletes
 * the downloaded files in the cache folder that were not written for a week, on a worker thread.
 */
public class CacheFileCleanService extends Service {

	/**
	 * One week in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
	 */
	static final long MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		new Thread(new Runnable() {
			public void run() {
				clean(new File(PathUtils.CACHE_DIR), System.currentTimeMillis() - MAX_AGE_MS);
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}

	/** Deletes the files under dir last modified before the given time; answers how many. */
	static int clean(File dir, long olderThan) {
		int deleted = 0;
		// listFiles gives null when dir is missing or is not a folder, which ends that branch with
		// 0.
		File[] files = dir.listFiles();
		if (files == null) {
			return 0;
		}
		for (File file : files) {
			// Recurses into sub-folders; the folders themselves are left in place, even when they
			// end up empty.
			if (file.isDirectory()) {
				deleted += clean(file, olderThan);
			} else if (file.lastModified() < olderThan && file.delete()) {
				deleted++;
			}
		}
		return deleted;
	}
}
