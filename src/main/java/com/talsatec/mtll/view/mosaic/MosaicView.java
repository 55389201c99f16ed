/*
 * Lets a user brush a mosaic onto a picture. The background shows the mosaic or a tiled pattern,
 * and mosaicBitmap, drawn on top, starts as the original picture. Strokes are drawn into that top
 * layer with an alpha-0 DST_IN paint, which clears it along the stroke so the background shows
 * through. setBitmaps must run before any draw or touch, since it creates the paint, the layer and
 * its canvas. save flattens background and layer into one bitmap, which commit, setShowMosaic and
 * setTiledBackground draw back onto the layer before changing the background.
 */
package com.talsatec.mtll.view.mosaic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MosaicView extends View {

	private Path path = new Path();
	private Paint paint;
	private Canvas drawCanvas;
	/**
	 * The last resource passed to setTiledBackground, used to rebuild the pattern when the mosaic
	 * is shown again.
	 */
	private int backgroundRes;

	private float lastX, lastY;

	private int brushSize = 50;
	private boolean showMosaic = true;
	/**
	 * This is true while the background is the pixelated picture and false after a tiled pattern
	 * is chosen.
	 */
	private boolean mosaicApplied = true;

	private Bitmap mosaicBitmap;

	private int viewWidth, viewHeight;

	private BitmapDrawable originalDrawable;
	private BitmapDrawable mosaicDrawable;

	public MosaicView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MosaicView(Context context) {
		super(context);

		setFocusable(true);
	}

	/**
	 * Splits the picture into 20-pixel blocks, each filled with the colour of its centre pixel,
	 * and returns null for a null bitmap or one under 10 pixels on a side. For example, width 45
	 * gives 3 columns, and the last block at x 40 samples x 50, which is clamped to 44.
	 */
	public static Bitmap pixelate(Bitmap bitmap) {
		Bitmap mosaic = null;
		if (bitmap != null) {
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			if (w >= 10 && h >= 10) {
				mosaic = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				int unit = 20;
				int wCnt = w / unit + (w % unit == 0 ? 0 : 1);
				int hCnt = h / unit + (h % unit == 0 ? 0 : 1);

				for (int i = 0; i < wCnt; i++) {
					for (int j = 0; j < hCnt; j++) {
						int startx = i * unit;
						int starty = j * unit;
						int sampleX = i * unit + unit / 2;
						int sampleY = j * unit + unit / 2;
						if (sampleX >= w) {
							sampleX = w - 1;
						}
						if (sampleY >= h) {
							sampleY = h - 1;
						}
						int pixel = bitmap.getPixel(sampleX, sampleY);
						// The loop bounds cut edge blocks at the bitmap's border.
						for (int px = startx; px < startx + unit && px < w; px++) {
							for (int py = starty; py < starty + unit && py < h; py++) {
								try {
									mosaic.setPixel(px, py, pixel);
								} catch (Exception e) {
								}
							}
						}
					}
				}
			}
		}
		return mosaic;

	}

	public final void commit() {
		mosaicApplied = true;
		// Flattening into the layer makes every erased area permanent, because the layer turns
		// opaque where the background showed. The mosaic is then put back, so later strokes reveal
		// it again.
		Bitmap b = save();
		drawCanvas.drawBitmap(b, 0, 0, null);
		b.recycle();
		setBackgroundDrawable(mosaicDrawable);
	}

	public final void setBrushSize(int size) {
		brushSize = size;
		paint.setStrokeWidth(brushSize);
	}

	public final void setBitmaps(Bitmap bitmap, Bitmap mosaic) {
		originalDrawable = new BitmapDrawable(this.getResources(), bitmap);
		// The layout params must hold positive pixel sizes, since they size the layer bitmaps.
		viewWidth = this.getLayoutParams().width;
		viewHeight = this.getLayoutParams().height;

		if (mosaic == null) {
			mosaicDrawable = new BitmapDrawable(getResources(),
					pixelate(originalDrawable.getBitmap()));
		} else {
			mosaicDrawable = new BitmapDrawable(getResources(), mosaic);
		}
		setBackgroundDrawable(mosaicDrawable);

		paint = new Paint();
		paint.setAlpha(0);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(brushSize);

		mosaicBitmap = Bitmap.createBitmap(viewWidth, viewHeight,
				Bitmap.Config.ARGB_8888);
		drawCanvas = new Canvas(mosaicBitmap);

		// The original is drawn at 0,0 unscaled as the layer to erase.
		drawCanvas.drawBitmap(bitmap, 0, 0, null);
	}

	public final void setShowMosaic(boolean show) {
		if (showMosaic != show) {
			showMosaic = show;
			// The current look is baked into the layer first, so the new background only shows
			// through strokes made later.
			Bitmap b = save();
			drawCanvas.drawBitmap(b, 0, 0, null);
			if (show) {
				if (mosaicApplied) {
					setBackgroundDrawable(mosaicDrawable);
				} else {
					// Once a pattern was chosen, showing it again rebuilds it from backgroundRes.
					setTiledBackground(backgroundRes);
				}
			} else {
				setBackgroundDrawable(originalDrawable);
			}
		}
	}

	public final void setTiledBackground(int resId) {
		try {
			Bitmap b = save();
			drawCanvas.drawBitmap(b, 0, 0, null);
			b.recycle();

			backgroundRes = resId;
			mosaicApplied = false;
			showMosaic = true;

			Bitmap tile = BitmapFactory.decodeResource(getResources(), resId);
			Bitmap tiledBitmap = Bitmap.createBitmap(viewWidth, viewHeight,
					Bitmap.Config.ARGB_8888);
			Canvas tiledCanvas = new Canvas(tiledBitmap);
			// Tiles are laid from the top-left corner, and the last row and column are cut by the
			// bitmap's edge.
			for (float x = 0; x < viewWidth; x += tile.getWidth()) {
				for (float y = 0; y < viewHeight; y += tile.getHeight()) {
					tiledCanvas.drawBitmap(tile, x, y, null);
				}
			}
			tile.recycle();

			setBackgroundDrawable(new BitmapDrawable(getResources(),
					tiledBitmap));
		} catch (Exception e) {
		}

	}

	protected void onDraw(Canvas canvas) {
		if (mosaicBitmap != null && drawCanvas != null) {
			canvas.drawBitmap(mosaicBitmap, 0, 0, null);
			// The in-progress path is painted into the layer after the layer is shown, so a stroke
			// appears on the next draw. Repeating it changes nothing, because it only clears.
			drawCanvas.drawPath(path, paint);
		}

		super.onDraw(canvas);
	}

	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			path.reset();
			path.moveTo(event.getX(), event.getY());
			lastX = event.getX();
			lastY = event.getY();
			invalidate();
			break;

		case MotionEvent.ACTION_MOVE:
			float x = event.getX();
			float y = event.getY();

			float dx = Math.abs(x - lastX);
			float dy = Math.abs(y - lastY);
			// Points closer than 4 px on both axes are skipped. Each curve uses the last point as
			// its control and ends at the midpoint, so last (10,10) and new (20,10) curve to
			// (15,10).
			if (dx >= 4 || dy >= 4) {
				path.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
				lastX = x;
				lastY = y;
			}
			invalidate();

			break;

		case MotionEvent.ACTION_UP:

			try {
				// The stroke is closed at the last kept point and painted into the layer, and the
				// path is then reset so onDraw stops repainting it.
				path.lineTo(lastX, lastY);
				drawCanvas.drawPath(path, paint);
				path.reset();
			} catch (Exception e) {
			}
			invalidate();

			break;
		}
		return true;
	}

	public Bitmap save() {
		Bitmap b = Bitmap.createBitmap(mosaicBitmap.getWidth(),
				mosaicBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		// The cast holds because every background this class sets is a BitmapDrawable, and it is
		// drawn at its own size at 0,0 without scaling.
		BitmapDrawable drawable = (BitmapDrawable) getBackground();
		c.drawBitmap(drawable.getBitmap(), 0, 0, null);
		c.drawBitmap(mosaicBitmap, 0, 0, null);
		c.save();
		c.restore();
		return b;
	}
}
