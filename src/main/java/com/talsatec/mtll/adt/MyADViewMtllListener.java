/*
 * The callback takes no arguments, so the listener learns only that a tap happened.
 */
package com.talsatec.mtll.adt;

/** Told when the ad banner (MyADViewMtll) is tapped. */
public interface MyADViewMtllListener {
	void onClick();
}
