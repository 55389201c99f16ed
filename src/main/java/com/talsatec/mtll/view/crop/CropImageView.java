/*
 * Lets the user move and resize crop boxes (CropHighlight) drawn over a zoomable image. Each box's
 * matrix is kept in step with the image as it is panned, scaled or laid out, and the boxes are
 * drawn after the image. On touch-down, the first box whose hit test is not 1 becomes active, in
 * move mode for edge 32 and grow mode otherwise. Moves pass the finger's delta to that box and pan
 * to keep it visible, and lift-up zooms toward it and clears its mode. After each lift, and during
 * moves while the scale is 1, the image is recentred.
 */
package com.talsatec.mtll.view.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.talsatec.mtll.view.crop.CropHighlight.BackClickListener;

import java.util.ArrayList;

public class CropImageView extends ImageViewTouchBase {
	/**
	 * This is a raw list, and every cast below assumes it holds only CropHighlight objects.
	 */
	public ArrayList highlights = new ArrayList();
	CropHighlight activeBox = null;
	int motionEdge;
	float lastX;
	float lastY;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Pans the image so that the highlight's rectangle stays inside the view.
	private void ensureVisible(CropHighlight cropHighlight) {
		Rect r = cropHighlight.drawRect;
		// Each value is one side's overflow: X1 is positive when the box's left edge passes the
		// view's left, and X2 is negative when its right edge passes the view's right. The left or
		// top overflow wins when both exist. For example, r.left -30 with getLeft 0 pans 30 to the
		// right.
		int panDeltaX1 = Math.max(0, getLeft() - r.left);
		int panDeltaX2 = Math.min(0, getRight() - r.right);
		int panDeltaY1 = Math.max(0, getTop() - r.top);
		int panDeltaY2 = Math.min(0, getBottom() - r.bottom);
		int panDeltaX = panDeltaX1 != 0 ? panDeltaX1 : panDeltaX2;
		int panDeltaY = panDeltaY1 != 0 ? panDeltaY1 : panDeltaY2;
		if (panDeltaX != 0 || panDeltaY != 0) {
			panBy(panDeltaX, panDeltaY);
		}
	}

	// Zooms towards the highlight's center when its size differs noticeably
	// from the wanted one, then keeps it visible.
	private void centerBasedOn(CropHighlight hl) {
		Rect r = hl.drawRect;
		float width = r.width();
		float height = r.height();

		// The target is the scale at which the box would span 60% of the view along its tighter
		// axis, and it is never below 1. For example, a 600-wide view, a 200-wide box (the tighter
		// axis) and scale 1 give 0.6*3*1 = 1.8.
		float FINAL_MAX_ZOOM = Math
				.max(1,
						Math.min(0.6f * (getWidth() / width), 0.6f
								* (getHeight() / height))
								* getScale());

		// Zooming happens only when the current scale is off by more than 10% of the target. For
		// example, 1.7 against 1.8 gives 0.1/1.8 ≈ 0.056, so there is no zoom.
		if (Math.abs(FINAL_MAX_ZOOM - getScale()) / FINAL_MAX_ZOOM > 0.1) {
			float[] coord = new float[] { hl.cropRect.centerX(),
					hl.cropRect.centerY() };

			// The crop centre is mapped into view coordinates so the zoom pivots on the box's
			// on-screen centre.
			getImageMatrix().mapPoints(coord);
			zoomAnimated(FINAL_MAX_ZOOM, coord[0], coord[1]);
		}

		ensureVisible(hl);
	}

	@Override
	protected final void onTranslate(float deltaX, float deltaY) {
		super.onTranslate(deltaX, deltaY);
		for (int i = 0; i < highlights.size(); i++) {
			CropHighlight hl = (CropHighlight) highlights.get(i);
			// Each box is shifted by the image's own delta so it stays attached to the same
			// pixels.
			hl.matrix.postTranslate(deltaX, deltaY);
			hl.invalidate();
		}
	}

	@Override
	protected final void onScale(float scale, float centerX, float centerY) {
		super.onScale(scale, centerX, centerY);
		for (CropHighlight hl : (ArrayList<CropHighlight>) highlights) {
			// After the base scale and recentring, the image matrix already holds the full result,
			// so it is copied rather than applying the scale again.
			hl.matrix.set(getImageMatrix());
			hl.invalidate();
		}
	}

	public void add(CropHighlight hl) {
		highlights.add(hl);
		invalidate();
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (int i = 0; i < highlights.size(); i++) {
			((CropHighlight) highlights.get(i)).draw(canvas);
		}
	}

	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Boxes are resynced only when a bitmap is loaded, and focused boxes are zoomed toward
		// again for the new size.
		if (bitmapHolder.getBitmap() != null) {
			for (CropHighlight hl : (ArrayList<CropHighlight>) highlights) {
				hl.matrix.set(getImageMatrix());
				hl.invalidate();
				if (hl.focused) {
					centerBasedOn(hl);
				}
			}
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		// The action codes are the MotionEvent values 0 down, 1 up and 2 move.
		case 0:
			for (int i = 0; i < highlights.size(); i++) {
				CropHighlight hl = (CropHighlight) highlights.get(i);
				int edge = hl.getHit(event.getX(), event.getY());
				// The loop stops at the first hit, so earlier boxes in the list win where boxes
				// overlap.
				if (edge != 1) {
					motionEdge = edge;
					activeBox = hl;
					lastX = event.getX();
					lastY = event.getY();
					activeBox.setMode(edge == 32 ? BackClickListener.MOVE
							: BackClickListener.GROW);
					break;
				}
			}
			break;
		case 1:
			if (activeBox != null) {
				centerBasedOn(activeBox);
				activeBox.setMode(BackClickListener.NONE);
			}
			activeBox = null;
			break;
		case 2:
			if (activeBox != null) {
				// The box gets the change since the last event, and the stored position is then
				// updated so the next move is relative to it.
				activeBox.handleMotion(motionEdge, event.getX() - lastX, event.getY() - lastY);
				lastX = event.getX();
				lastY = event.getY();
				ensureVisible(activeBox);
			}
			break;
		}

		// The second switch recentres the image after the box handling, and on moves only at
		// exactly scale 1.
		switch (event.getAction()) {
		case 1:
			center();
			break;
		case 2:
			if (getScale() == 1.0f) {
				center();
			}
			break;
		}
		return true;
	}
}
