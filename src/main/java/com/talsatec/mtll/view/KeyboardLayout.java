/*
 * Compares each new height with the previous one and keeps keyboardShown, so each show and each
 * hide is reported once.
 */
package com.talsatec.mtll.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root of the chat screens' input area. The window resizes when the soft keyboard opens
 * (adjustResize), so a height that shrinks by more than a quarter means the keyboard came up and
 * a height that grows back means it went away; the listener is told either way.
 */
public class KeyboardLayout extends RelativeLayout {
	public static final int KEYBOARD_STATE_SHOW = -3;
	public static final int KEYBOARD_STATE_HIDE = -2;

	public interface OnKeyboardStateListener {
		void onKeyboardStateChanged(int state);
	}

	private OnKeyboardStateListener listener;
	private boolean keyboardShown;

	public KeyboardLayout(Context context) {
		super(context);
	}

	public KeyboardLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KeyboardLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnKeyboardStateListener(OnKeyboardStateListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Skips the first sizing (old height 0) and any width change, such as a rotation, where a
		// height change says nothing about the keyboard.
		if (oldh == 0 || w != oldw) {
			return;
		}
		// For example, going from 1800 to 1000 px is an 800 px drop, which exceeds 450 px, so it
		// counts as the keyboard showing.
		if (!keyboardShown && oldh - h > oldh / 4) {
			keyboardShown = true;
			if (listener != null) {
				listener.onKeyboardStateChanged(KEYBOARD_STATE_SHOW);
			}
		} else if (keyboardShown && h > oldh) {
			keyboardShown = false;
			if (listener != null) {
				listener.onKeyboardStateChanged(KEYBOARD_STATE_HIDE);
			}
		}
	}
}
