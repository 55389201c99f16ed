/*
 * Draws and edits a crop box over an image view. setup must run first, since every later call
 * reads the copied matrix and the stored cropRect. A touch is sorted by getHit into edge bits,
 * MOVE or GROW_NONE. handleMotion then turns the view-pixel drag into bitmap units and calls
 * moveBy or growBy. Those change cropRect in place, keep it inside imageRect, recompute drawRect
 * and invalidate the owning view. draw only reads drawRect, focused and mode, and getCropRect
 * hands the result out as whole pixels.
 */
package com.talsatec.mtll.view.crop;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * The crop box drawn over a CropImageView. cropRect is kept in bitmap coordinates inside
 * imageRect; drawRect is the same box mapped through matrix to view coordinates. Outside the box
 * the picture is dimmed. The box can be moved (hit 32) or grown from an edge (2/4/8/16).
 */
public class CropHighlight {

	/** What a drag on the box does. */
	public enum BackClickListener {
		/**
		 * Only GROW changes what draw paints (the edge handles), and setMode redraws on every
		 * change.
		 */
		NONE, MOVE, GROW
	}

	/**
	 * The hit values are bit flags that getHit ORs together, with GROW_NONE staying set. A touch
	 * near the top-left corner gives 1 | 2 | 8 = 11, which handleMotion treats as a grow because
	 * it is neither 1 nor 32.
	 */
	public static final int GROW_NONE = 1;
	public static final int GROW_LEFT_EDGE = 2;
	public static final int GROW_RIGHT_EDGE = 4;
	public static final int GROW_TOP_EDGE = 8;
	public static final int GROW_BOTTOM_EDGE = 16;
	public static final int MOVE = 32;

	/**
	 * Touch tolerance in view pixels around each edge, used by getHit.
	 */
	private static final float HYSTERESIS = 20F;

	/**
	 * The view that is invalidated after each change and whose drawing rect is dimmed when
	 * focused.
	 */
	View context;
	public boolean focused;
	/**
	 * Rounded view-coordinate copy of the box. It goes stale when matrix changes, until
	 * invalidate() is called.
	 */
	public Rect drawRect;
	/**
	 * setup stores the caller's RectF itself, so moveBy and growBy change the caller's object in
	 * place.
	 */
	public RectF cropRect;
	public Matrix matrix;
	private RectF imageRect;
	private BackClickListener mode = BackClickListener.NONE;
	private boolean maintainAspectRatio;
	private float initialAspectRatio;

	private final Paint focusPaint = new Paint();
	private final Paint noFocusPaint = new Paint();
	private final Paint outlinePaint = new Paint();

	public CropHighlight(View context) {
		this.context = context;
	}

	/** imageRect is the bitmap's bounds, cropRect the first box, both in bitmap coordinates. */
	public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean maintainAspectRatio) {
		// A copy, so later changes to the caller's matrix do not move the box until it is set up
		// again.
		this.matrix = new Matrix(m);
		this.cropRect = cropRect;
		this.imageRect = new RectF(imageRect);
		this.maintainAspectRatio = maintainAspectRatio;
		// Width over height of the first box; a 200 x 100 box gives 2.0, which growBy keeps when
		// maintainAspectRatio is set.
		this.initialAspectRatio = cropRect.width() / cropRect.height();
		// Must come after matrix and cropRect are assigned, since computeLayout reads both.
		this.drawRect = computeLayout();
		focusPaint.setARGB(125, 50, 50, 50);
		noFocusPaint.setARGB(125, 50, 50, 50);
		outlinePaint.setStrokeWidth(3F);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setAntiAlias(true);
		// Resets the mode without invalidating; the caller redraws.
		mode = BackClickListener.NONE;
	}

	public void setFocus(boolean f) {
		focused = f;
	}

	public void draw(Canvas canvas) {
		// When focused, the first save holds the clip-out. It is restored before the outline so
		// the stroke is not cut along the box edge, and the second save balances the final
		// restore.
		canvas.save();
		Path path = new Path();
		if (!focused) {
			// Unfocused boxes get only a black outline and no dimming.
			outlinePaint.setColor(0xFF000000);
			canvas.drawRect(drawRect, outlinePaint);
		} else {
			Rect viewRect = new Rect();
			context.getDrawingRect(viewRect);
			path.addRect(new RectF(drawRect), Path.Direction.CW);
			outlinePaint.setColor(0xFFFF8A00);
			// Clipping out the box means the grey fill that follows darkens only the area around
			// it.
			canvas.clipOutPath(path);
			canvas.drawRect(viewRect, focusPaint);
			canvas.restore();
			canvas.save();
			canvas.drawPath(path, outlinePaint);
			if (mode == BackClickListener.GROW) {
				float r = 12F;
				// outlinePaint is shared, so the style is switched to FILL for the four radius-12
				// handles at the edge midpoints and back to STROKE for the next outline.
				outlinePaint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(drawRect.left, drawRect.exactCenterY(), r, outlinePaint);
				canvas.drawCircle(drawRect.right, drawRect.exactCenterY(), r, outlinePaint);
				canvas.drawCircle(drawRect.exactCenterX(), drawRect.top, r, outlinePaint);
				canvas.drawCircle(drawRect.exactCenterX(), drawRect.bottom, r, outlinePaint);
				outlinePaint.setStyle(Paint.Style.STROKE);
			}
		}
		canvas.restore();
	}

	public void setMode(BackClickListener mode) {
		// Redraws only on a real change, so repeated calls with the same mode cost nothing.
		if (mode != this.mode) {
			this.mode = mode;
			context.invalidate();
		}
	}

	/** Which edges (or MOVE, or GROW_NONE) a touch at (x, y) in view coordinates takes. */
	public int getHit(float x, float y) {
		// Uses a fresh layout rather than drawRect, so the current matrix counts.
		Rect r = computeLayout();
		int retval = GROW_NONE;
		// Edge tests only count within the box's span widened by 20 px. For a box with left 100,
		// top 100, right 300 and bottom 200, a touch at (110, 150) gives 1 | 2 = 3, a touch at
		// (200, 150) gives MOVE, and a touch at (500, 150) stays 1.
		boolean verticalCheck = (y >= r.top - HYSTERESIS) && (y < r.bottom + HYSTERESIS);
		boolean horizCheck = (x >= r.left - HYSTERESIS) && (x < r.right + HYSTERESIS);
		if ((Math.abs(r.left - x) < HYSTERESIS) && verticalCheck) {
			retval |= GROW_LEFT_EDGE;
		}
		if ((Math.abs(r.right - x) < HYSTERESIS) && verticalCheck) {
			retval |= GROW_RIGHT_EDGE;
		}
		if ((Math.abs(r.top - y) < HYSTERESIS) && horizCheck) {
			retval |= GROW_TOP_EDGE;
		}
		if ((Math.abs(r.bottom - y) < HYSTERESIS) && horizCheck) {
			retval |= GROW_BOTTOM_EDGE;
		}
		// MOVE only replaces a hit with no edge bits; contains() tests the point truncated to
		// ints.
		if (retval == GROW_NONE && r.contains((int) x, (int) y)) {
			retval = MOVE;
		}
		return retval;
	}

	/** Applies a finger move of (dx, dy) view pixels to the box for the given hit. */
	public void handleMotion(int edge, float dx, float dy) {
		Rect r = computeLayout();
		if (edge == GROW_NONE) {
			return;
		} else if (edge == MOVE) {
			// Each view-to-bitmap factor is cropRect size over mapped size. A 400-pixel-wide crop
			// shown 200 px wide gives a factor of 2, so dx 10 moves the box by 20 bitmap pixels.
			moveBy(dx * (cropRect.width() / r.width()), dy * (cropRect.height() / r.height()));
		} else {
			// Axes whose edges were not hit get no delta, so dragging only the top edge changes
			// only the height (unless growBy derives dx from the aspect ratio).
			if (((GROW_LEFT_EDGE | GROW_RIGHT_EDGE) & edge) == 0) {
				dx = 0;
			}
			if (((GROW_TOP_EDGE | GROW_BOTTOM_EDGE) & edge) == 0) {
				dy = 0;
			}
			float xDelta = dx * (cropRect.width() / r.width());
			float yDelta = dy * (cropRect.height() / r.height());
			// Left and top edges grow when dragged outward, toward negative coordinates, hence the
			// sign flip. growBy widens both sides, so dragging the right edge 10 bitmap pixels
			// adds 20 to the width.
			growBy((((edge & GROW_LEFT_EDGE) != 0) ? -1 : 1) * xDelta,
					(((edge & GROW_TOP_EDGE) != 0) ? -1 : 1) * yDelta);
		}
	}

	void moveBy(float dx, float dy) {
		cropRect.offset(dx, dy);
		// Pushes the box back in from the left or top first, then from the right or bottom. With
		// imageRect 0 to 1000, a box moved to 950–1050 gets offset -50 and ends at 900–1000.
		cropRect.offset(Math.max(0, imageRect.left - cropRect.left), Math.max(0, imageRect.top - cropRect.top));
		cropRect.offset(Math.min(0, imageRect.right - cropRect.right),
				Math.min(0, imageRect.bottom - cropRect.bottom));
		drawRect = computeLayout();
		context.invalidate();
	}

	void growBy(float dx, float dy) {
		if (maintainAspectRatio) {
			// When both deltas are set, dx decides. At ratio 2, dx 10 gives dy 5, and dy 10 alone
			// gives dx 20.
			if (dx != 0) {
				dy = dx / initialAspectRatio;
			} else if (dy != 0) {
				dx = dy * initialAspectRatio;
			}
		}
		RectF r = new RectF(cropRect);
		// Never grows wider or taller than the picture.
		if (dx > 0F && r.width() + 2 * dx > imageRect.width()) {
			float adjustment = (imageRect.width() - r.width()) / 2F;
			dx = adjustment;
			if (maintainAspectRatio) {
				dy = dx / initialAspectRatio;
			}
		}
		if (dy > 0F && r.height() + 2 * dy > imageRect.height()) {
			float adjustment = (imageRect.height() - r.height()) / 2F;
			dy = adjustment;
			if (maintainAspectRatio) {
				dx = dy * initialAspectRatio;
			}
		}
		// A negative inset moves each side outward by dx or dy.
		r.inset(-dx, -dy);
		// Never shrinks below 25 bitmap pixels.
		float widthCap = 25F;
		if (r.width() < widthCap) {
			r.inset(-(widthCap - r.width()) / 2F, 0F);
		}
		// With the aspect ratio kept, the minimum height follows the minimum width; at ratio 2 it
		// is 12.5. Both minimums expand evenly about the centre.
		float heightCap = maintainAspectRatio ? (widthCap / initialAspectRatio) : widthCap;
		if (r.height() < heightCap) {
			r.inset(0F, -(heightCap - r.height()) / 2F);
		}
		// Keeps the box inside the picture.
		if (r.left < imageRect.left) {
			// Size limits may push a side out of the picture; this shifts the box back by the
			// overhang without changing its size.
			r.offset(imageRect.left - r.left, 0F);
		} else if (r.right > imageRect.right) {
			r.offset(-(r.right - imageRect.right), 0);
		}
		if (r.top < imageRect.top) {
			r.offset(0F, imageRect.top - r.top);
		} else if (r.bottom > imageRect.bottom) {
			r.offset(0F, -(r.bottom - imageRect.bottom));
		}
		// set() copies into the existing cropRect object, so holders of that object see the new
		// box.
		cropRect.set(r);
		drawRect = computeLayout();
		context.invalidate();
	}

	/** The chosen box in bitmap pixels. */
	public Rect getCropRect() {
		// Casting truncates, so left 10.7 becomes 10 and right 110.9 becomes 110.
		return new Rect((int) cropRect.left, (int) cropRect.top, (int) cropRect.right, (int) cropRect.bottom);
	}

	private Rect computeLayout() {
		// A copy, because mapRect would otherwise overwrite cropRect with view coordinates.
		RectF r = new RectF(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
		matrix.mapRect(r);
		return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
	}

	/** Recomputes drawRect after the matrix changed. */
	public void invalidate() {
		// Only recomputes drawRect; redrawing is left to the caller.
		drawRect = computeLayout();
	}
}
