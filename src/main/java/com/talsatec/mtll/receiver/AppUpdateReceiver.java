/*
 * Relays the version-check broadcast to one listener while a screen keeps it registered. register
 * installs a filter for the check action through the application's helper, unregister removes it,
 * and onReceive forwards each matching intent unchanged.
 */
package com.talsatec.mtll.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talsatec.mtll.app.MTApplication;

/**
 * Hands the main screens the answer of the version check (broadcast gt.action.CHECKUPDATE, its
 * extras describing the newer version) while they are registered.
 */
public class AppUpdateReceiver extends BroadcastReceiver {

	public static final String ACTION_CHECK_UPDATE = "gt.action.CHECKUPDATE";

	public interface Listener {
		void onUpdate(Intent intent);
	}

	private final Context context;
	private Listener listener;
	/**
	 * Keeps register and unregister idempotent, since Android throws IllegalArgumentException when
	 * unregistering a receiver it does not hold.
	 */
	private boolean registered;

	public AppUpdateReceiver(Context context) {
		this.context = context;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void register() {
		if (!registered) {
			IntentFilter filter = new IntentFilter(ACTION_CHECK_UPDATE);
			MTApplication.registerOwnReceiver(context, this, filter);
			registered = true;
		}
	}

	public void unregister() {
		if (registered) {
			context.unregisterReceiver(this);
			registered = false;
		}
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		// With no listener set, the broadcast is dropped.
		if (listener != null) {
			listener.onUpdate(intent);
		}
	}
}
