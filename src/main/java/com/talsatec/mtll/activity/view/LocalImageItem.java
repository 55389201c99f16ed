/*
 * The constructor ignores its context and sets nothing; the item's state is whatever GalleryItem
 * holds.
 */
package com.talsatec.mtll.activity.view;

import android.content.Context;

/** A local picture of the gallery screens (favourites, lately shared): its path and whether it is selected. */
public class LocalImageItem extends LocalGalleryActivity.GalleryItem {

	public LocalImageItem(Context context) {
	}
}
