/*
 * Same callback flow as ConnectivityReceiver, but it registers in its constructor; call unregister
 * when done.
 */
package com.talsatec.mtll.receiver;

import android.content.Context;

/** A ConnectivityReceiver that listens from the moment it is made until unregister(). */
public class NetworkStateReceiver extends ConnectivityReceiver {

	public NetworkStateReceiver(Context context) {
		super(context);
		register();
	}
}
