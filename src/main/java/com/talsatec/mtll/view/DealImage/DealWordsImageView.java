package com.talsatec.mtll.view.DealImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatec.mtll.R;

import java.io.File;

public class DealWordsImageView extends ImageView {
	private Context context;
	public ImageTouchHelper touchHelper;
	private PullListener listener;

	public DealWordsImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchHelper = new ImageTouchHelper(this);
		this.context = context;
	}

	public final void setBitmap(Bitmap bitmap) {
		touchHelper.setBitmap(bitmap);
		invalidate();
		System.gc();
	}

	public final void setListener(PullListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns false only when a listener is set and the load for layout 2130903122 yields null;
	 * without a listener nothing loads and it still returns true.
	 */
	public final boolean tryShowView(String name, int img, int layout,
			int fontColor, String end) {
		if (2130903122 == layout) {
			if (listener != null) {
				if(LoadListener.load(context, name, img, fontColor, end) == null){
					return false;
				}else{
					listener.onLoaded(LoadListener.load(context, name, img, fontColor, end));
				}
			}
		} else {
			if (listener != null) {
				View view = LoadListener.load(context, name, img, layout,
						fontColor, end);
				listener.onLoaded(view);
			}
			// Only layouts other than 2130903122 clear the helper's bitmap; that layout keeps the
			// current one.
			touchHelper.setBitmap(null);
		}
		invalidate();
		System.gc();
		return true;
	}

	/**
	 * Same steps as tryShowView, without reporting whether the load succeeded.
	 */
	public final void showView(String name, int img, int layout, int fontColor,
			String end) {
		if (2130903122 == layout) {
			if (listener != null) {
				if(LoadListener.load(context, name, img, fontColor, end) == null){
					return ;
				}else{
					listener.onLoaded(LoadListener.load(context, name, img, fontColor, end));
				}
			}
		} else {
			if (listener != null) {
				View view = LoadListener.load(context, name, img, layout,
						fontColor, end);
				listener.onLoaded(view);
			}
			touchHelper.setBitmap(null);
		}
		invalidate();
		System.gc();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (touchHelper != null) {
			touchHelper.draw(canvas, true);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			// The listener hears every touch before the helper, even if the helper then throws.
			if (listener != null) {
				listener.onTouch();
			}
			touchHelper.onTouch(event);
		} catch (Exception e) {
		}
		return true;
	}

	/** Hears the words view built for the popup, and every touch on the picture. */
	public interface PullListener {
		void onLoaded(View view);

		void onTouch();
	}

	/**
	 * Builds the words view: the text in the chosen colour, alignment and typeface (fontPath, a
	 * font file, or null for the default) inside the chosen style layout.
	 */
	public static class LoadListener {
		/** The most characters the special (round) layout holds. */
		static final int SPECIAL_MAX_LENGTH = 16;

		/** The special layout: the text alone in it; null when the text is too long for it. */
		public static View load(Context context, String text, int color, int align, String fontPath) {
			if (text == null || text.length() > SPECIAL_MAX_LENGTH) {
				return null;
			}
			FrameLayout layout = (FrameLayout) LayoutInflater.from(context).inflate(2130903122, null);
			TextView textView = new TextView(context);
			layout.addView(textView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
			style(textView, text, color, align, fontPath);
			return layout;
		}

		public static View load(Context context, String text, int color, int layoutId, int align, String fontPath) {
			View view = LayoutInflater.from(context).inflate(layoutId, null);
			style((TextView) view.findViewById(R.id.words_item_text), text, color, align, fontPath);
			return view;
		}

		static void style(TextView textView, String text, int color, int align, String fontPath) {
			textView.setText(text);
			textView.setTextColor(color);
			textView.setGravity(align);
			if (fontPath != null && new File(fontPath).isFile()) {
				try {
					textView.setTypeface(Typeface.createFromFile(fontPath));
				} catch (RuntimeException e) {
					// an unreadable font file leaves the default typeface
				}
			}
		}
	}

	/**
	 * A picture laid over the view (words or a sticker) that the finger moves, or turns and
	 * scales by the handle icon at its lower right corner. A touch outside it brings it, centred,
	 * to the touched point. matrix maps the picture into view coordinates.
	 */
	public static class ImageTouchHelper {
		private static final int NONE = 0;
		private static final int DRAG = 1;
		private static final int ZOOM = 2;

		private final View view;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		final Matrix matrix = new Matrix();
		private Bitmap bitmap;
		private Bitmap icon;
		private boolean placed;
		private int mode = NONE;
		private float lastX, lastY;
		private float startDistance, startAngle;
		private final Matrix startMatrix = new Matrix();

		public ImageTouchHelper(View view) {
			this.view = view;
			framePaint.setStyle(Paint.Style.STROKE);
			framePaint.setStrokeWidth(2F);
			framePaint.setColor(Color.WHITE);
		}

		/** A new picture starts centred in the view, unscaled; null removes it. */
		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
			placed = false;
			matrix.reset();
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		/** The handle drawn at the lower right corner. */
		public void setIconBitmap(Bitmap icon) {
			this.icon = icon;
		}

		private void place() {
			if (!placed && view.getWidth() > 0) {
				matrix.setTranslate((view.getWidth() - bitmap.getWidth()) / 2F, (view.getHeight() - bitmap.getHeight()) / 2F);
				placed = true;
			}
		}

		/** The picture's centre and lower right corner in view coordinates. */
		private float[] points() {
			float[] pts = { bitmap.getWidth() / 2F, bitmap.getHeight() / 2F, bitmap.getWidth(), bitmap.getHeight() };
			matrix.mapPoints(pts);
			return pts;
		}

		public void draw(Canvas canvas, boolean showFrame) {
			if (bitmap == null || bitmap.isRecycled()) {
				return;
			}
			place();
			canvas.drawBitmap(bitmap, matrix, paint);
			if (showFrame) {
				float[] corners = { 0, 0, bitmap.getWidth(), 0, bitmap.getWidth(), bitmap.getHeight(), 0, bitmap.getHeight() };
				matrix.mapPoints(corners);
				for (int i = 0; i < 8; i += 2) {
					canvas.drawLine(corners[i], corners[i + 1], corners[(i + 2) % 8], corners[(i + 3) % 8], framePaint);
				}
				if (icon != null) {
					canvas.drawBitmap(icon, corners[4] - icon.getWidth() / 2F, corners[5] - icon.getHeight() / 2F, null);
				}
			}
		}

		/** Whether (x, y) is on the handle; without a handle icon there is none. */
		private boolean onIcon(float x, float y) {
			if (icon == null) {
				return false;
			}
			float[] pts = points();
			float radius = Math.max(icon.getWidth(), icon.getHeight()) / 2F + 10;
			return Math.hypot(x - pts[2], y - pts[3]) <= radius;
		}

		private boolean inside(float x, float y) {
			Matrix inverse = new Matrix();
			matrix.invert(inverse);
			float[] pt = { x, y };
			inverse.mapPoints(pt);
			return new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()).contains(pt[0], pt[1]);
		}

		public void onTouch(MotionEvent event) {
			if (bitmap == null) {
				return;
			}
			place();
			float x = event.getX();
			float y = event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (onIcon(x, y)) {
					float[] pts = points();
					mode = ZOOM;
					startDistance = (float) Math.hypot(x - pts[0], y - pts[1]);
					startAngle = (float) Math.toDegrees(Math.atan2(y - pts[1], x - pts[0]));
					startMatrix.set(matrix);
				} else {
					if (!inside(x, y)) {
						float[] pts = points();
						matrix.postTranslate(x - pts[0], y - pts[1]);
					}
					mode = DRAG;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == DRAG) {
					matrix.postTranslate(x - lastX, y - lastY);
				} else if (mode == ZOOM && startDistance > 0) {
					matrix.set(startMatrix);
					float[] pts = points();
					float scale = (float) Math.hypot(x - pts[0], y - pts[1]) / startDistance;
					float angle = (float) Math.toDegrees(Math.atan2(y - pts[1], x - pts[0])) - startAngle;
					matrix.postScale(scale, scale, pts[0], pts[1]);
					matrix.postRotate(angle, pts[0], pts[1]);
				}
				break;
			default:
				mode = NONE;
				break;
			}
			lastX = x;
			lastY = y;
			view.invalidate();
		}

		/**
		 * A copy of base (the picture the view shows through imageMatrix) with this picture drawn
		 * on it where it stands on screen.
		 */
		public Bitmap drawOn(Bitmap base, Matrix imageMatrix) {
			Bitmap result = base.copy(Bitmap.Config.ARGB_8888, true);
			if (bitmap != null && !bitmap.isRecycled()) {
				place();
				Matrix toBase = new Matrix();
				imageMatrix.invert(toBase);
				Matrix m = new Matrix(matrix);
				m.postConcat(toBase);
				new Canvas(result).drawBitmap(bitmap, m, paint);
			}
			return result;
		}
	}
}
