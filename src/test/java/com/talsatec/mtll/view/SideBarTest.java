/*
 * Sends touch events to a SideBar laid out 270 px high and records the letters its listener
 * reports, while checking the overlay TextView shown during the touch.
 */
package com.talsatec.mtll.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SideBarTest {

	@Test
	public void touchedHeightPicksTheLetterOnceAndShowsIt() {
		final List<String> letters = new ArrayList<String>();
		SideBar bar = new SideBar(RuntimeEnvironment.getApplication());
		TextView overlay = new TextView(bar.getContext());
		bar.setTextView(overlay);
		bar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			public void onTouchingLetterChanged(String letter) {
				letters.add(letter);
			}
		});
		bar.layout(0, 0, 30, 270); // 27 letters, 10 px each
		// y 5 falls in the first slot, A; y 8 is still A and adds no report, so the listener fires
		// only on a change; y 25 is the third slot, C.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 8, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 25, 0));
		assertEquals("C", overlay.getText().toString());
		assertEquals(View.VISIBLE, overlay.getVisibility());
		// y 265 is the last slot, "#"; UP hides the overlay without another report.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 265, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 265, 0));
		assertEquals("[A, C, #]", letters.toString());
		assertEquals(View.GONE, overlay.getVisibility());
	}
}
