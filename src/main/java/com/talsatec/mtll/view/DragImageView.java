/*
 * Shows one picture through three matrices. baseMatrix fits the drawable into the view, userMatrix
 * holds the zoom and pan from gestures on top of it, and drawMatrix is their product, handed to
 * setImageMatrix. Touch events go to a ScaleGestureDetector for pinches and to a GestureDetector
 * for taps, double taps and drags. Every change passes through applyMatrix, which recentres the
 * picture or pushes it back to the edges. getScale reads the zoom from userMatrix, so a scale of 1
 * means the fitted size.
 */
package com.talsatec.mtll.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Picture viewer: the picture is fitted and centred; with dragging enabled it can be pinched
 * between 1x and 4x, double-tapped between 1x and 2x, and dragged while larger than the view, never
 * leaving a gap at an edge. A single tap goes to the tap listener (the viewers toggle their bars).
 * While the picture can still move, the parent (a ViewPager) is kept from taking the drag.
 */
public class DragImageView extends ImageView {
	public static final float MAX_SCALE = 4F;

	/** Told of a single tap on the picture. */
	public interface OnSingleTapListener {
		void onSingleTap(DragImageView view);
	}

	private final Matrix baseMatrix = new Matrix();
	private final Matrix userMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	/**
	 * A scratch array for Matrix.getValues, reused so that no array is allocated on every touch
	 * event.
	 */
	private final float[] values = new float[9];
	private Activity activity;
	private OnSingleTapListener tapListener;
	private boolean dragEnabled = true;
	private final GestureDetector gestures;
	private final ScaleGestureDetector scaleGestures;

	public DragImageView(Context context) {
		this(context, null);
	}

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down makes the detector follow the rest of the gesture;
				// without it no scroll or tap would be reported.
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (tapListener != null) {
					tapListener.onSingleTap(DragImageView.this);
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (dragEnabled) {
					// Zooms in to 2x around the tapped point, and from any zoom above 1 back to
					// the fitted size.
					zoomTo(getScale() > 1F ? 1F : 2F, e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (dragEnabled) {
					// The distances are the previous position minus the current one, so they are
					// negated to move the picture with the finger. At scale 1, applyMatrix
					// recentres the picture at once, so it does not move.
					userMatrix.postTranslate(-dx, -dy);
					applyMatrix();
				}
				return true;
			}
		});
		scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				if (dragEnabled) {
					zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				}
				return true;
			}
		});
	}

	/** The screen showing the picture; its window size bounds the fitted picture. */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setOnSingleTapListener(OnSingleTapListener listener) {
		tapListener = listener;
	}

	/** False keeps the picture fitted: taps still arrive, pinch and drag do nothing. */
	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
		if (!enabled) {
			// Dropping the user matrix returns the picture to the fitted state.
			userMatrix.reset();
			applyMatrix();
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// A new picture starts unzoomed; fit then builds the base matrix for its size.
		userMatrix.reset();
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	/** Current zoom relative to the fitted picture. */
	public float getScale() {
		// Only the x scale is read, since both axes are always scaled by the same factor and
		// nothing rotates.
		userMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private void fit() {
		Drawable d = getDrawable();
		int width = getWidth();
		int height = getHeight();
		// Before layout the view is 0 by 0, so the window size is used instead when an activity
		// was given.
		if (activity != null && (width == 0 || height == 0)) {
			width = activity.getWindow().getDecorView().getWidth();
			height = activity.getWindow().getDecorView().getHeight();
		}
		if (d == null || width == 0 || height == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		// The smaller ratio makes both sides fit. A 2000x1000 picture in a 1000x1600 view gets
		// 0.5, is shown at 1000x500, and is moved 550 down to centre it.
		float scale = Math.min((float) width / d.getIntrinsicWidth(), (float) height / d.getIntrinsicHeight());
		baseMatrix.reset();
		baseMatrix.postScale(scale, scale);
		baseMatrix.postTranslate((width - d.getIntrinsicWidth() * scale) / 2F,
				(height - d.getIntrinsicHeight() * scale) / 2F);
		applyMatrix();
	}

	private void zoomTo(float scale, float focusX, float focusY) {
		// The target is clamped to 1..4 first and then turned into a factor on the current zoom.
		// At 1.5, a pinch asking for 6 is held at 4, which is a factor of about 2.67 around the
		// focus point.
		scale = Math.max(1F, Math.min(MAX_SCALE, scale));
		float factor = scale / getScale();
		userMatrix.postScale(factor, factor, focusX, focusY);
		applyMatrix();
	}

	/** The shown picture's bounds in view coordinates. */
	private RectF shownRect(Matrix m) {
		Drawable d = getDrawable();
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		m.mapRect(r);
		return r;
	}

	/** Keeps the picture centred where it is smaller than the view, and edge to edge elsewhere. */
	private void applyMatrix() {
		if (getDrawable() == null) {
			return;
		}
		drawMatrix.set(baseMatrix);
		// postConcat applies the user's zoom and pan after the fit, in view coordinates.
		drawMatrix.postConcat(userMatrix);
		RectF r = shownRect(drawMatrix);
		float dx = 0;
		float dy = 0;
		if (r.width() <= getWidth()) {
			// Example: a 540-wide picture at left 100 in a 1080-wide view moves by 270 - 100 =
			// 170.
			dx = (getWidth() - r.width()) / 2F - r.left;
		} else if (r.left > 0) {
			dx = -r.left;
		} else if (r.right < getWidth()) {
			dx = getWidth() - r.right;
		}
		if (r.height() <= getHeight()) {
			dy = (getHeight() - r.height()) / 2F - r.top;
		} else if (r.top > 0) {
			dy = -r.top;
		} else if (r.bottom < getHeight()) {
			dy = getHeight() - r.bottom;
		}
		// The correction goes into userMatrix too, so the next gesture starts from the corrected
		// position instead of from beyond the edge.
		userMatrix.postTranslate(dx, dy);
		drawMatrix.postTranslate(dx, dy);
		setImageMatrix(drawMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getParent() != null) {
			// While the picture is zoomed in, the parent is asked not to intercept, so a ViewPager
			// does not change pages during a drag; at scale 1 the parent may take the swipe.
			getParent().requestDisallowInterceptTouchEvent(dragEnabled && getScale() > 1F);
		}
		// Both detectors see every event, and returning true keeps the rest of each gesture coming
		// to this view.
		scaleGestures.onTouchEvent(event);
		gestures.onTouchEvent(event);
		return true;
	}
}
