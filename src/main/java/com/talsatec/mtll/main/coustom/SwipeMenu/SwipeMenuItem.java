/*
 * Holds the settings for one button; SwipeMenuItemView reads them once, when it builds the row.
 */
package com.talsatec.mtll.main.coustom.SwipeMenu;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** One button of a row's swipe menu: background, width in pixels, title and its colour. */
public class SwipeMenuItem {
	private final Context context;
	private Drawable background;
	/**
	 * Used directly as the button's layout width, so 0, the default, gives a button that takes no
	 * space; -1 and -2 would mean MATCH_PARENT and WRAP_CONTENT.
	 */
	private int width;
	private String title;
	/**
	 * Defaults to 0, which is a fully transparent colour, so a title shows only after this is set.
	 */
	private int titleColor;

	public SwipeMenuItem(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	public Drawable getBackground() {
		return background;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getWidth() {
		return width;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}

	public int getTitleColor() {
		return titleColor;
	}
}
