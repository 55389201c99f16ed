/*
 * The owning view passes its canvas to draw and its touch events to handleTouch. setBitmap and
 * setWords must come first, because nothing is drawn without a bitmap or without text. Position is
 * a fraction of the picture and text size a twelfth of its width, so the words keep place and
 * proportion on screen and, through compose, on the full-size picture.
 */
package com.talsatec.mtll.activity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

/**
 * Draws the words bubble of DealWordsImageView: the picture fitted into the view, and over it the
 * text (colour, typeface, alignment) on its bubble, which a finger drags about. compose writes the
 * words onto a picture at the picture's own scale.
 */
public class WordsRenderer {
	final View view;
	Bitmap bitmap;
	String text;
	Drawable bubble;
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** The words' centre, as a fraction of the picture's width and height. */
	float centerX = 0.5f, centerY = 0.5f;
	float lastX, lastY;

	public WordsRenderer(View view) {
		this.view = view;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** Bundle: text, color, bubble_id (a drawable, 0 none), align_type (1 left, 2 centre, 3 right), typeface_path. */
	public void setWords(Context context, Bundle words) {
		text = words.getString("text");
		// A missing color defaults to opaque black. A missing align_type means centre, as does any
		// value other than 1 or 3.
		paint.setColor(words.getInt("color", 0xFF000000));
		int align = words.getInt("align_type", 2);
		paint.setTextAlign(align == 1 ? Paint.Align.LEFT : align == 3 ? Paint.Align.RIGHT : Paint.Align.CENTER);
		String typeface = words.getString("typeface_path");
		// A missing path, or one that is not a file, falls back to the default bold face.
		paint.setTypeface(typeface != null && new File(typeface).isFile() ? Typeface.createFromFile(typeface)
				: Typeface.DEFAULT_BOLD);
		int bubbleId = words.getInt("bubble_id", 0);
		bubble = bubbleId != 0 ? context.getResources().getDrawable(bubbleId) : null;
	}

	/** Where the picture lies in the view (fitted, centred). */
	RectF frame() {
		// Example: a 1080x1920 view and a 540x540 picture give scale min(2, 3.56) = 2, so the
		// picture area runs from (0, 420) to (1080, 1500).
		float scale = Math.min((float) view.getWidth() / bitmap.getWidth(), (float) view.getHeight() / bitmap.getHeight());
		float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
		return new RectF((view.getWidth() - w) / 2, (view.getHeight() - h) / 2, (view.getWidth() + w) / 2,
				(view.getHeight() + h) / 2);
	}

	public void draw(Canvas canvas, boolean withPicture) {
		// Also skips a view not yet laid out, which would give a zero-size frame.
		if (bitmap == null || view.getWidth() == 0)
			return;
		RectF frame = frame();
		if (withPicture)
			canvas.drawBitmap(bitmap, null, frame, null);
		drawWords(canvas, frame);
	}

	void drawWords(Canvas canvas, RectF frame) {
		if (text == null || text.length() == 0)
			return;
		paint.setTextSize(frame.width() / 12);
		float x = frame.left + centerX * frame.width(), y = frame.top + centerY * frame.height();
		float w = paint.measureText(text), h = paint.getTextSize();
		// Same anchoring as drawText: left edge at x for left, x minus the width for right, x
		// minus half the width for centre.
		float left = paint.getTextAlign() == Paint.Align.LEFT ? x : paint.getTextAlign() == Paint.Align.RIGHT ? x - w : x - w / 2;
		if (bubble != null) {
			// Pads by half the text size on each side and spans from 1.5 text sizes above the
			// baseline to half of one below. At size 90 that is 45 px on either side, 135 above
			// and 45 below.
			bubble.setBounds((int) (left - h / 2), (int) (y - h * 1.5f), (int) (left + w + h / 2), (int) (y + h / 2));
			bubble.draw(canvas);
		}
		canvas.drawText(text, x, y, paint);
	}

	/** The picture with the words drawn on it, at the picture's size. */
	public Bitmap compose(Bitmap source) {
		Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
		// The whole picture is the frame, so a 540-wide picture gets text size 45, the same share
		// of its width as on screen.
		drawWords(new Canvas(result), new RectF(0, 0, result.getWidth(), result.getHeight()));
		return result;
	}

	/** A drag moves the words, kept inside the picture. */
	public void handleTouch(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE && bitmap != null) {
			RectF frame = frame();
			// The finger's move becomes a fraction of the shown picture: 108 px in a 1080-wide
			// frame adds 0.1. The clamp keeps the centre between 0 and 1.
			centerX = Math.max(0, Math.min(1, centerX + (event.getX() - lastX) / frame.width()));
			centerY = Math.max(0, Math.min(1, centerY + (event.getY() - lastY) / frame.height()));
			view.invalidate();
		}
		// Updated on every event, including the down, so the first move is measured from where the
		// finger touched.
		lastX = event.getX();
		lastY = event.getY();
	}
}
