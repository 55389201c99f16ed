/*
 * Creates every folder in DIRS on each start and then stops at once, all on the main thread.
 */
package com.talsatec.mtll.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.talsatec.mtll.util.PathUtils;

import java.io.File;

/**
 * Prepares the app's folders on external storage at start-up (the favourites screen lists its
 * folder and needs it to exist), then stops.
 */
public class CacheService extends Service {

	static final String[] DIRS = { PathUtils.CACHE_DIR, PathUtils.FAVORITE_DIR, PathUtils.SHARE_DIR,
			PathUtils.IMAGE_DIR, PathUtils.APK_DIR, PathUtils.FACE_DIR, PathUtils.FONT_DIR, PathUtils.DATA_DIR,
			PathUtils.CARD_DIR };

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		for (String dir : DIRS) {
			// mkdirs also makes missing parents and leaves an existing folder as it is; its result
			// is not checked.
			new File(dir).mkdirs();
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
