/*
 * Replaces WallpaperManager's setBitmap under Robolectric, keeping the bitmaps in memory so a test
 * can read them back with getBitmap.
 */
package com.talsatec.mtll;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The wallpaper under Robolectric: keeps the bitmap it is given. Robolectric 4.18.1's own ShadowWallpaperManager
 * names android.app.wallpaper.WallpaperDescription, which SDK 35 lacks (NoClassDefFoundError on setBitmap).
 */
@Implements(WallpaperManager.class)
public class ShadowWallpaperManager {

	/**
	 * Both are null until setBitmap stores something for that target.
	 */
	private Bitmap home, lock;

	@Implementation
	protected int setBitmap(Bitmap fullImage, Rect visibleCropHint, boolean allowBackup, int which) {
		// which is a bit mask: a call with both flags stores the same bitmap for home and lock.
		if ((which & WallpaperManager.FLAG_SYSTEM) != 0) home = fullImage;
		if ((which & WallpaperManager.FLAG_LOCK) != 0) lock = fullImage;
		// Non-zero, so callers see the call as successful.
		return 1;
	}

	public Bitmap getBitmap(int which) {
		return which == WallpaperManager.FLAG_LOCK ? lock : home;
	}
}
