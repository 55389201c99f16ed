/*
 * Turns analytics events into debug log lines under the EventTracker tag, adding the properties'
 * toString when there are any; getMode only delegates to ChannelUtils.
 */
package com.talsatec.mtll.util;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * The app's analytics wrapper: every screen reports its events here (id plus optional
 * properties). Events are recorded locally, in the log.
 */
public class EventTracker {

    private static final String TAG = "EventTracker";

    public static void onEvent(Context context, String eventId) {
        onEvent(context, eventId, null);
    }

    /** properties may be a java.util.Properties, a HashMap or null. */
    public static void onEvent(Context context, String eventId, Map<?, ?> properties) {
        // A null or empty map logs the id alone; otherwise the map's toString follows, e.g.
        // "kklive_room_entry {room_name=A, room_id=7, entry=x, tab=y}".
        String entry = properties == null || properties.isEmpty() ? eventId : eventId + " " + properties;
        Log.d(TAG, entry);
    }

    /** The channel ("mode") this build was published through. */
    public static String getMode() {
        // The null context means no channel is read here, so this gives "default" until something
        // has called ChannelUtils with a context.
        return ChannelUtils.getChannel(null);
    }
}
