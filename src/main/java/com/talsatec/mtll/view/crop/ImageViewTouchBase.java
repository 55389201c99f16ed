/*
 * Shows a bitmap in an ImageView through two matrices. baseMatrix fits the rotated bitmap into the
 * view, and suppMatrix holds zoom and pan, and getDisplayMatrix multiplies them for drawing.
 * setBitmapHolder installs a bitmap, but while the view has no width it stores itself as a
 * DoneTask that onLayout replays. Subclasses hook onTranslate and onScale, which panBy, center,
 * the back key and zoomAnimated (stepping on the view's handler over 300 ms) all route through.
 * getScale reads zoom from suppMatrix alone, so 1 means unzoomed.
 */
package com.talsatec.mtll.view.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ImageView;

public abstract class ImageViewTouchBase extends ImageView {

	protected Matrix baseMatrix = new Matrix();

	protected Matrix suppMatrix = new Matrix();

	private final Matrix displayMatrix = new Matrix();

	/**
	 * A scratch buffer that getScale fills on each call.
	 */
	private final float[] matrixValues = new float[9];

	protected final BitmapHolder bitmapHolder = new BitmapHolder(null);

	/**
	 * The size from the last onLayout, or -1 before it, which maxScale uses.
	 */
	int viewWidth = -1;
	int viewHeight = -1;

	protected Handler handler = new Handler();

	private RecycleListener listener;

	protected void onTranslate(float deltaX, float deltaY) {
		suppMatrix.postTranslate(deltaX, deltaY);
	}

	protected void onScale(float scale, float centerX, float centerY) {
		// The target is capped at maxScale and turned into a factor relative to the current zoom.
		// For example, current 2 and target 3 post a 1.5 scale about the given point, after which
		// the image is redrawn and recentred.
		float targetScale = scale;
		if (scale > maxScale) {
			targetScale = maxScale;
		}
		scale = targetScale / getScale();
		suppMatrix.postScale(scale, scale, centerX, centerY);
		setImageMatrix(getDisplayMatrix());
		center();
	}

	public final void setBitmapResetBase(Bitmap bitmap) {
		setBitmapHolder(new BitmapHolder(bitmap), true);
	}

	float maxScale;

	public final void setBitmapHolder(BitmapHolder holder,
			final boolean resetSupp) {
		// The base matrix needs the view's size, so the call is kept for onLayout, and a later
		// call before layout replaces the pending one.
		if (getWidth() <= 0) {
			pendingRunnable = new DoneTask(this, holder, resetSupp);
		} else {
			if (holder.getBitmap() != null) {
				getProperBaseMatrix(holder, baseMatrix);
				setBitmap(holder.getBitmap(), holder.getRotation());
			} else {
				baseMatrix.reset();
				setImageBitmap(null);
			}
			if (resetSupp) {
				suppMatrix.reset();
			}
			setImageMatrix(getDisplayMatrix());

			// The limit is four times the larger ratio of shown bitmap size to view size, read
			// after setBitmap stored the new bitmap. For example, 2000x1000 in a 500x500 view
			// gives max(4, 2)*4 = 16.
			maxScale = bitmapHolder.getBitmap() == null ? 1
					: Math.max(
							((float) bitmapHolder.getWidth()) / ((float) viewWidth),
							((float) bitmapHolder.getHeight()) / ((float) viewHeight)) * 4;
		}
	}

	public final float getScale() {
		// Index 0 is the x scale, and zoom is treated as uniform.
		suppMatrix.getValues(matrixValues);
		return matrixValues[0];
	}

	protected final void panBy(float dx, float dy) {
		onTranslate(dx, dy);
		setImageMatrix(getDisplayMatrix());
	}

	protected final void zoomAnimated(float targetZoom, float centerX,
			float centerY) {
		// delta is the zoom change per millisecond over a 300 ms run. For example, going from 1 to
		// 1.6 gives 0.002 per ms.
		float delta = (targetZoom - getScale()) / 300;

		float startZoom = getScale();

		final long startTime = System.currentTimeMillis();

		handler.post(new ZoomAnimation(this, startTime, startZoom, delta,
				centerX, centerY));
	}

	private void setBitmap(Bitmap bitmap, int rotation) {
		super.setImageBitmap(bitmap);

		// 防抖动
		Drawable d = getDrawable();
		// The null check covers the ImageView holding no drawable.
		if (d != null) {
			d.setDither(true);
		}
		// The holder is updated after the ImageView, so bitmapHolder names the bitmap now set.
		Bitmap old = bitmapHolder.getBitmap();
		bitmapHolder.setBitmap(bitmap);
		bitmapHolder.setRotation(rotation);

		if (old != null && old != bitmap && listener != null) {
			RecycleListener recycler = listener;
		}
	}

	private void getProperBaseMatrix(BitmapHolder holder, Matrix matrix) {
		float viewWidth = getWidth();
		float viewHeight = getHeight();

		float w = holder.getWidth();
		float h = holder.getHeight();

		matrix.reset();

		// The shown size is fitted inside the view with its aspect kept and no more than 2x
		// enlargement, then centred. For example, 300x600 in 600x800 gives scales 2 and 1.333, so
		// 1.333 is used: 400 wide with a 100 x offset and 0 y offset.
		float widthScale = Math.min(viewWidth / w, 2.0F);
		float heightScale = Math.min(viewHeight / h, 2.0F);

		float scale = Math.min(widthScale, heightScale);
		// Rotation comes first because its matrix leaves the turned bitmap at the origin with the
		// shown width and height, which the scale and centring expect.
		Matrix m = holder.getRotateMatrix();
		matrix.postConcat(m);
		matrix.postScale(scale, scale);
		matrix.postTranslate((viewWidth - w * scale) / 2F,
				(viewHeight - h * scale) / 2F);
	}

	private Runnable pendingRunnable = null;

	public ImageViewTouchBase(Context context) {
		super(context);
		super.setScaleType(ScaleType.MATRIX);
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setScaleType(ScaleType.MATRIX);
	}
	
	public void clear() {
		setBitmapResetBase(null);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && getScale() > 1.0f) {
			// When zoomed in, back returns to scale 1 about the view's centre and consumes the
			// key.
			onScale(1.0f, getWidth() / 2.0F, getHeight() / 2.0F);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onLayout(boolean changed, int left, int top,
			int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// The size is stored before replaying the pending task, because setBitmapHolder's maxScale
		// reads it.
		viewWidth = right - left;
		viewHeight = bottom - top;

		if (pendingRunnable != null) {
			Runnable r = pendingRunnable;
			// The task is cleared before it runs so it is replayed only once.
			pendingRunnable = null;
			r.run();
		}

		// The fit is recomputed for the new size while suppMatrix is kept, so zoom and pan survive
		// layout.
		if (bitmapHolder.getBitmap() != null) {
			getProperBaseMatrix(bitmapHolder, baseMatrix);
			setImageMatrix(getDisplayMatrix());
		}
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		// Plain setImageBitmap calls keep bitmapHolder in step with rotation 0, but they leave
		// baseMatrix as it was.
		setBitmap(bitmap, 0);
	}

	private Matrix getDisplayMatrix() {
		// The base fit is applied first and the zoom and pan after it, in view coordinates.
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(suppMatrix);
		return displayMatrix;
	}

	/**
	 * On each axis, an image smaller than the view is centred, and otherwise a gap at either edge
	 * is closed. For example, a 600-tall image at top 50 in an 800-tall view moves by 100-50 = 50.
	 */
	public final void center() {
		if (bitmapHolder.getBitmap() == null)
			return;

		Matrix m = getDisplayMatrix();

		RectF rect = new RectF(0, 0, bitmapHolder.getBitmap().getWidth(), bitmapHolder
				.getBitmap().getHeight());

		m.mapRect(rect);

		float height = rect.height();
		float width = rect.width();

		float deltaX = 0;
		float deltaY = 0;

		int viewHeight = getHeight();
		if (height < viewHeight) {
			deltaY = (viewHeight - height) / 2 - rect.top;
		} else if (rect.top > 0) {
			deltaY = -rect.top;
		} else if (rect.bottom < viewHeight) {
			deltaY = getHeight() - rect.bottom;
		}

		int viewWidth = getWidth();
		if (width < viewWidth) {
			deltaX = (viewWidth - width) / 2 - rect.left;
		} else if (rect.left > 0) {
			deltaX = -rect.left;
		} else if (rect.right < viewWidth) {
			deltaX = viewWidth - rect.right;
		}

		onTranslate(deltaX, deltaY);
		setImageMatrix(getDisplayMatrix());
	}

	/** Told when the view lets go of a bitmap it showed. */
	public interface RecycleListener {
	}

	/** A bitmap with the rotation (degrees) it is shown at. */
	public static class BitmapHolder {
		private Bitmap bitmap;
		private int rotation;

		public BitmapHolder(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		public int getRotation() {
			return rotation;
		}

		public void setRotation(int rotation) {
			this.rotation = rotation;
		}

		private boolean isOrientationChanged() {
			// Odd multiples of 90 swap the sides: 90 and 270 give true, and 180 gives false.
			return (rotation / 90) % 2 != 0;
		}

		/** Width as shown, after the rotation. */
		public int getWidth() {
			// Both sizes read the bitmap, so they need one to be set.
			return isOrientationChanged() ? bitmap.getHeight() : bitmap.getWidth();
		}

		public int getHeight() {
			return isOrientationChanged() ? bitmap.getWidth() : bitmap.getHeight();
		}

		/** Turns the bitmap about its centre and moves it back to the origin. */
		public Matrix getRotateMatrix() {
			Matrix matrix = new Matrix();
			if (bitmap != null && rotation != 0) {
				int cx = bitmap.getWidth() / 2;
				int cy = bitmap.getHeight() / 2;
				// The centre is moved to the origin, turned, then placed at the centre of the
				// shown size. For example, 100x50 at 90 degrees ends covering 0..50 by 0..100.
				matrix.preTranslate(-cx, -cy);
				matrix.postRotate(rotation);
				matrix.postTranslate(getWidth() / 2, getHeight() / 2);
			}
			return matrix;
		}
	}

	/** The deferred setBitmapHolder call, run by onLayout once the view has a size. */
	static class DoneTask implements Runnable {
		private final ImageViewTouchBase view;
		private final BitmapHolder holder;
		private final boolean resetSupp;

		DoneTask(ImageViewTouchBase view, BitmapHolder holder, boolean resetSupp) {
			this.view = view;
			this.holder = holder;
			this.resetSupp = resetSupp;
		}

		public void run() {
			view.setBitmapHolder(holder, resetSupp);
		}
	}

	/** One step of zoomAnimated: scales towards the target and posts itself again until 300 ms have passed. */
	static class ZoomAnimation implements Runnable {
		private final ImageViewTouchBase view;
		private final long startTime;
		private final float startZoom;
		private final float delta;
		private final float centerX;
		private final float centerY;

		ZoomAnimation(ImageViewTouchBase view, long startTime, float startZoom, float delta, float centerX,
				float centerY) {
			this.view = view;
			this.startTime = startTime;
			this.startZoom = startZoom;
			this.delta = delta;
			this.centerX = centerX;
			this.centerY = centerY;
		}

		public void run() {
			// For example, startZoom 1 and delta 0.002 at 150 ms ask onScale for 1.3, and the cap
			// makes the last step exactly the target.
			float elapsed = Math.min(300F, System.currentTimeMillis() - startTime);
			view.onScale(startZoom + delta * elapsed, centerX, centerY);
			if (elapsed < 300F) {
				view.handler.post(this);
			}
		}
	}
}
