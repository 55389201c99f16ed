/*
 * Edit mode is only what setEditMode last stored; the grid never changes it itself. On each
 * ACTION_UP in edit mode, a lift point over no item calls onBlankClick before GridView handles the
 * event normally.
 */
package com.talsatec.mtll.activity.view.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * The category grid of the classify screens. In edit mode (the items show their add / remove
 * marks) a tap on the grid's empty space, away from every item, tells the grid listener, which
 * leaves edit mode.
 */
public class ClassifyGridView extends GridView {

	public interface GridListener {
		void onBlankClick();
	}

	private boolean editMode;
	private GridListener gridListener;

	public ClassifyGridView(Context context) {
		super(context);
	}

	public ClassifyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClassifyGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	public void setGridListener(GridListener listener) {
		gridListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Only the lift is checked, so a drag that ends in empty space also counts.
		if (editMode && gridListener != null && ev.getAction() == MotionEvent.ACTION_UP
				&& pointToPosition((int) ev.getX(), (int) ev.getY()) == INVALID_POSITION) {
			gridListener.onBlankClick();
		}
		// GridView still handles every event, so item taps work as usual.
		return super.onTouchEvent(ev);
	}
}
