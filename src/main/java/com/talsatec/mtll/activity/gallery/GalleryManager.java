/*
 * create ignores its context and returns an instance holding no state; release clears the helper
 * shared through MTApplication, so every screen using that helper loses its contents.
 */
package com.talsatec.mtll.activity.gallery;

import android.content.Context;

import com.talsatec.mtll.app.MTApplication;

/**
 * The gallery screens' share of the app: they fill the shared thumbnail cache while open
 * (MTApplication.getHelper().init()) and release() gives that memory back when they close.
 */
public class GalleryManager {

	public static GalleryManager create(Context context) {
		return new GalleryManager();
	}

	public void release() {
		MTApplication.getHelper().clear();
	}
}
