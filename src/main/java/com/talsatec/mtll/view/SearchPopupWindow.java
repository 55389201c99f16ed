/*
 * Sets up a focusable PopupWindow around a given panel entirely in its constructor; callers show
 * and position it themselves.
 */
package com.talsatec.mtll.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Pop-up holding a screen's own panel (search box, menu, palette). width is a pixel width or
 * MATCH_PARENT (-1) / WRAP_CONTENT (-2); the height wraps the panel. It takes focus so the search
 * box gets the keyboard, and a touch outside or Back closes it.
 */
public class SearchPopupWindow extends PopupWindow {

	public SearchPopupWindow(Context context, View contentView, int width) {
		super(contentView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A transparent background lets the popup handle outside touches and Back itself.
		setBackgroundDrawable(new ColorDrawable(0));
		setOutsideTouchable(true);
		// The popup resizes to make room for the keyboard instead of being covered by it.
		setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
}
