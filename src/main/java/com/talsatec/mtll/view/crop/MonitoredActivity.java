/*
 * Keeps a list of LifecycleListener objects, each added at most once, and calls each one's
 * matching method after the superclass has handled onStart, onStop and onDestroy.
 */
package com.talsatec.mtll.view.crop;

import android.os.Bundle;

import com.talsatec.mtll.activity.parent.SuperActivity;

import java.util.ArrayList;

public class MonitoredActivity extends SuperActivity {

	/**
	 * A raw list, where contains uses equals, so an equal listener is not added twice.
	 */
	private final ArrayList listeners = new ArrayList();

	public final void addLifecycleListener(LifecycleListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public final void removeLifecycleListener(LifecycleListener listener) {
		listeners.remove(listener);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		for (Object obj : listeners) {
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// Listeners are told in the order they were added, and one removing itself during this
		// loop makes the ArrayList iterator throw ConcurrentModificationException.
		for (LifecycleListener listener : (ArrayList<LifecycleListener>) listeners) {
			listener.onActivityDestroyed();
		}
	}

	public void onStart() {
		super.onStart();
		for (LifecycleListener listener : (ArrayList<LifecycleListener>) listeners) {
			listener.onActivityStarted();
		}
	}

	public void onStop() {
		super.onStop();
		for (LifecycleListener listener : (ArrayList<LifecycleListener>) listeners) {
			listener.onActivityStopped();
		}
	}

	/** Told of the screen's start, stop and end. */
	public interface LifecycleListener {
		void onActivityDestroyed();

		void onActivityStarted();

		void onActivityStopped();
	}
}
