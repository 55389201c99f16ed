/*
 * Feeds KeyboardLayout size changes directly and records the states its listener reports, checking
 * that only a large height change counts as the keyboard.
 */
package com.talsatec.mtll.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeyboardLayoutTest {

	@Test
	public void shrinkingByAQuarterIsTheKeyboardAndGrowingBackHidesIt() {
		final List<Integer> states = new ArrayList<Integer>();
		KeyboardLayout layout = new KeyboardLayout(RuntimeEnvironment.getApplication());
		layout.setOnKeyboardStateListener(new KeyboardLayout.OnKeyboardStateListener() {
			public void onKeyboardStateChanged(int state) {
				states.add(state);
			}
		});
		// An old height of 0 is the first layout and reports nothing.
		layout.onSizeChanged(480, 800, 0, 0); // first layout
		// Losing 40 of 800 px is 5%, well under a quarter, so no state.
		layout.onSizeChanged(480, 760, 480, 800); // a bar, not the keyboard
		// 760 to 450 loses 310 px, over a quarter, so SHOW; growing back to 800 gives HIDE.
		layout.onSizeChanged(480, 450, 480, 760);
		layout.onSizeChanged(480, 800, 480, 450);
		assertEquals("[" + KeyboardLayout.KEYBOARD_STATE_SHOW + ", " + KeyboardLayout.KEYBOARD_STATE_HIDE + "]",
				states.toString());
	}
}
