/*
 * Draws the letters in equal cells down its height and maps each touch's y to one cell. chosen
 * holds the highlighted index, or -1 when nothing is touched. Touches update it, tell the listener
 * and the overlay, and redraw.
 */
package com.talsatec.mtll.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * The A-Z strip beside a contact list. The letters share the height equally; touching or sliding
 * over one tells the listener that letter (once per change) and shows it large in the overlay
 * TextView until the finger lifts.
 */
public class SideBar extends View {
	public static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
			"O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String letter);
	}

	private OnTouchingLetterChangedListener listener;
	private TextView overlay;
	private int chosen = -1;
	private final Paint paint = new Paint();

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTextView(TextView overlay) {
		this.overlay = overlay;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		int width = getWidth();
		// For example, in a 540 px bar each cell is 20 px, the text size is 14 px unless the width
		// is smaller, and letter i's baseline sits at 20*i + 16.
		float cell = (float) height / LETTERS.length;
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == chosen ? Color.rgb(0x3F, 0x8F, 0xD2) : Color.rgb(0x66, 0x66, 0x66));
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setAntiAlias(true);
			paint.setTextSize(Math.min(cell * 0.7F, width * 0.8F));
			float x = width / 2F - paint.measureText(LETTERS[i]) / 2F;
			float y = cell * i + cell * 0.8F;
			canvas.drawText(LETTERS[i], x, y, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Handling touches in dispatchTouchEvent and always returning true keeps the whole gesture
		// here. For example, y 100 in a 540 px bar gives 100/540*27 = 5, which is F.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Lifting or cancelling clears the tint, the highlight and the overlay.
			setBackgroundColor(Color.TRANSPARENT);
			chosen = -1;
			invalidate();
			if (overlay != null) {
				overlay.setVisibility(View.GONE);
			}
			break;
		default:
			// Any down or move darkens the bar, but the listener and overlay hear of it only when
			// the cell changes and lies within the bar.
			setBackgroundColor(0x22000000);
			if (index != chosen && index >= 0 && index < LETTERS.length) {
				if (listener != null) {
					listener.onTouchingLetterChanged(LETTERS[index]);
				}
				if (overlay != null) {
					overlay.setText(LETTERS[index]);
					overlay.setVisibility(View.VISIBLE);
				}
				chosen = index;
				invalidate();
			}
			break;
		}
		return true;
	}
}
