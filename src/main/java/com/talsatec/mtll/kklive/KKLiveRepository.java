/*
 * Reads the live server's room list and opens rooms in WebPageInfoActivity with the signed-in
 * user's id, nickname and gender as extras. When the user is signed out, enterRoom parks the room
 * in MTApplication until sign-in. Otherwise it starts the room and records it as recent (kind 1)
 * through MTApplication.getDatabase().
 */
package com.talsatec.mtll.kklive;

import android.app.Activity;
import android.content.Intent;

import com.talsatec.mtll.activity.WebPageInfoActivity;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.main.activity.LoginActivity;
import com.talsatec.mtll.main.data.UserSession;
import com.talsatec.mtll.util.HttpHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The live rooms of the live server: the room list (GET {@link #ROOMS_URL}, answer
 * {"code":0,"rooms":[{"roomId","roomName"}...]}) and the way into a room.
 */
public class KKLiveRepository {

	public static final String ROOMS_URL = "http://kklive.example/room/list";
	public static final String ROOM_URL = "http://kklive.example/room/";

	/** The rooms on air now; an empty list when the server cannot be reached. Call off the main thread. */
	public static List fetchList() throws Exception {
		List rooms = new ArrayList();
		String reply = HttpHelper.request(ROOMS_URL, "GET", null);
		// A null or empty reply gives an empty list; a reply that is not a JSON object throws
		// JSONException to the caller.
		if (reply == null || reply.length() == 0) {
			return rooms;
		}
		JSONObject json = new JSONObject(reply);
		JSONArray array = json.optJSONArray("rooms");
		// A missing rooms array ends the loop at once, and optString fills an absent roomId or
		// roomName with an empty string.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			KKLiveRoomItem room = new KKLiveRoomItem();
			room.setRoomId(item.optString("roomId"));
			room.setRoomName(item.optString("roomName"));
			rooms.add(room);
		}
		return rooms;
	}

	/**
	 * Enters a room with the signed-in user. Signed out, the room waits in MTApplication and the sign-in
	 * opens (request 24); the favourites screen enters it once signed in. An entered room heads the
	 * recent list (list 1).
	 */
	public static void enterRoom(Activity activity, KKLiveRoomItem room) {
		Intent intent = new Intent(activity, WebPageInfoActivity.class);
		intent.putExtra("title", room.getRoomName());
		intent.putExtra("url", ROOM_URL + room.getRoomId());
		// The intent is built before this check, so the parked intent carries the title and URL
		// but no user extras yet.
		if (!UserSession.isLoggedIn()) {
			MTApplication.pendingRoom = room;
			MTApplication.pendingRoomIntent = intent;
			activity.startActivityForResult(new Intent(activity, LoginActivity.class), 24);
			return;
		}
		intent.putExtra("userid", String.valueOf(UserSession.getUser().getUserId()));
		intent.putExtra("usernickname", UserSession.getUser().getNickname());
		// Gender 1 is passed as 1; every other value is passed as 0.
		intent.putExtra("usergender", UserSession.getUser().getGender() == 1 ? 1 : 0);
		activity.startActivity(intent);
		// Deleting first keeps one recent row per room and gives the new row a higher id, which
		// puts it at the head. Example: recent list B, A; entering A again yields A, B.
		if (MTApplication.getDatabase().containsRoom(room.getRoomId(), 1)) {
			MTApplication.getDatabase().deleteRoom(room.getRoomId(), 1);
		}
		MTApplication.getDatabase().saveRoom(room, 1);
	}
}
