/*
 * Starts an AnimationDrawable picture when the view becomes visible on screen. It stops the
 * animation when the view or one of its ancestors is hidden, and when the view leaves the window.
 */
package com.talsatec.mtll.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView for frame animations (the voice recording / playing waves of the chat screens): an
 * AnimationDrawable given as its picture runs while the view is shown and stops when it is hidden
 * or detached.
 */
public class AnimationImageView extends ImageView {

	public AnimationImageView(Context context) {
		super(context);
	}

	public AnimationImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimationImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onVisibilityChanged(android.view.View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		Drawable d = getDrawable();
		if (d instanceof AnimationDrawable) {
			// isShown checks the view and all its ancestors, while the visibility argument belongs
			// only to changedView, which may be a parent.
			if (isShown()) {
				((AnimationDrawable) d).start();
			} else {
				((AnimationDrawable) d).stop();
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stopping here ends the frame callbacks once the view has left the window.
		Drawable d = getDrawable();
		if (d instanceof AnimationDrawable) {
			((AnimationDrawable) d).stop();
		}
		super.onDetachedFromWindow();
	}
}
