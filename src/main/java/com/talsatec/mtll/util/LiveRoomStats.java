/*
 * Packs a room entry's four attributes into an insertion-ordered map and logs them through
 * EventTracker under one fixed event id.
 */
package com.talsatec.mtll.util;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Statistics of the live rooms: each entry into a room is recorded as the event
 * "kklive_room_entry" with the room's name and id, the kind of entry and the tab it came from.
 */
public class LiveRoomStats {

    public static void reportRoomEntry(Context context, String roomName, String roomId, String entryType, String tab) {
        // LinkedHashMap keeps the logged order room_name, room_id, entry, tab; a null argument is
        // logged as null.
        Map<String, String> properties = new LinkedHashMap<String, String>();
        properties.put("room_name", roomName);
        properties.put("room_id", roomId);
        properties.put("entry", entryType);
        properties.put("tab", tab);
        EventTracker.onEvent(context, "kklive_room_entry", properties);
    }
}
