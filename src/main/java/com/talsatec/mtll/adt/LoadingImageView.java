/*
 * Plays the view's frame-by-frame background only while the view is attached and visible.
 * Attaching or becoming visible starts an AnimationDrawable background that is not already
 * running. Detaching, becoming hidden or replacing the background goes through stopAnimations,
 * which stops that drawable and clears any view animation. A visibility change also starts or
 * cancels a view animation set with setAnimation.
 */
package com.talsatec.mtll.adt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class LoadingImageView extends ImageView {

	public LoadingImageView(Context context) {
		super(context);
	}

	public LoadingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoadingImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Stops the background only if it is an AnimationDrawable that is running; any other
	 * background is left alone, while the view animation is cleared in every case.
	 */
	private void stopAnimations() {
		if (getBackground() instanceof AnimationDrawable) {
			AnimationDrawable frameAnimation = (AnimationDrawable) getBackground();
			if (frameAnimation.isRunning()) {
				frameAnimation.stop();
			}
		}

		clearAnimation();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (getBackground() instanceof AnimationDrawable) {
			AnimationDrawable frameAnimation = (AnimationDrawable) getBackground();
			if (!frameAnimation.isRunning()) {
				frameAnimation.start();
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		stopAnimations();
		super.onDetachedFromWindow();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (getAnimation() != null) {
			if(visibility == View.VISIBLE){
				getAnimation().start();
			}else{
				getAnimation().cancel();
			}
		}
		if (visibility != View.VISIBLE) {
			stopAnimations();
		} else {
			if (getBackground() instanceof AnimationDrawable) {
				AnimationDrawable frameAnimation = (AnimationDrawable) getBackground();
				if (!frameAnimation.isRunning()) {
					frameAnimation.start();
				}
			}
		}
	}

	@Override
	public void setBackgroundDrawable(Drawable background) {
		// Stops the current background first, so the drawable being swapped out is no longer
		// running once it is replaced.
		stopAnimations();
		super.setBackgroundDrawable(background);
	}

}
