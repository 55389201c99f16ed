// Stand-in for Baidu's location client under its short name com.baidu.location.ac, written for this project: b(listener) registers the listener and hands it the location from system properties baidu.location.latitude/longitude (else 0,0).
package com.baidu.location;

import android.content.Context;
import android.util.Log;

public class ac {
    public ac(Context context) {
    }

    /** Registers the listener; it gets the configured location at once, on the caller's thread. */
    public void b(BDLocationListener listener) {
        BDLocation location = new BDLocation(coordinate("baidu.location.latitude"),
                coordinate("baidu.location.longitude"));
        Log.i("BDLocation", "location " + location.getLatitude() + "," + location.getLongitude());
        listener.onReceiveLocation(location);
    }

    private static double coordinate(String property) {
        try {
            return Double.parseDouble(System.getProperty(property, "0"));
        } catch (NumberFormatException e) {
            return 0d;
        }
    }
}
