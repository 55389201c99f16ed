/*
 * Registers for CONNECTIVITY_ACTION and, on each broadcast, asks ConnectivityManager afresh
 * instead of reading the intent, then passes the resulting boolean to the callback. isConnected is
 * static, so code can check the state without a receiver.
 */
package com.talsatec.mtll.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells a screen when the device goes on or off line. Register it while the screen lives; the
 * callback hears every change of the connectivity state.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

	public interface Callback {
		void onConnectivityChanged(boolean connected);
	}

	/**
	 * Protected so that a subclass can register from its own constructor, as NetworkStateReceiver
	 * does.
	 */
	protected final Context context;
	private Callback callback;
	/**
	 * Makes register and unregister idempotent, because a second unregisterReceiver would throw.
	 */
	private boolean registered;

	public ConnectivityReceiver(Context context) {
		this.context = context;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public void register() {
		if (!registered) {
			context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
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
		if (callback != null) {
			callback.onConnectivityChanged(isConnected(ctx));
		}
	}

	public static boolean isConnected(Context ctx) {
		ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives null, and so false.
		return info != null && info.isConnected();
	}
}
