/*
 * Stores live rooms in one SQLite table and tags each row with a kind, so several lists share it.
 * saveRoom appends a row, containsRoom and deleteRoom match by room id and kind, and getRooms
 * reads one kind back newest first. saveRoom does no duplicate check, so a caller that wants one
 * row per room deletes it first, as KKLiveRepository.enterRoom does for kind 1.
 */
package com.talsatec.mtll.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talsatec.mtll.kklive.KKLiveRoomItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Live rooms kept on the device, table kklive_rooms; kind 1 is the recently entered list, kind 2
 * the favourites. Lists come newest first.
 */
public class LiveRoomStore extends SQLiteOpenHelper {

	static final String DB_NAME = "mtll_kklive.db";

	public SQLiteDatabase database;

	public LiveRoomStore(Context context) {
		super(context, DB_NAME, null, 1);
		// Opened writable once; this creates the table on first use.
		database = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE kklive_rooms (id INTEGER PRIMARY KEY AUTOINCREMENT, room_id TEXT, room_name TEXT,"
				+ " kind INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public boolean containsRoom(String roomId, int kind) {
		Cursor cursor = database.rawQuery("select count(*) from kklive_rooms where room_id=? and kind=?",
				new String[] { roomId, String.valueOf(kind) });
		try {
			return cursor.moveToFirst() && cursor.getInt(0) > 0;
		} finally {
			cursor.close();
		}
	}

	public void deleteRoom(String roomId, int kind) {
		// Removes every row with this room id and kind; rows of other kinds stay.
		database.delete("kklive_rooms", "room_id=? and kind=?", new String[] { roomId, String.valueOf(kind) });
	}

	public void saveRoom(KKLiveRoomItem room, int kind) {
		ContentValues values = new ContentValues();
		values.put("room_id", room.getRoomId());
		values.put("room_name", room.getRoomName());
		values.put("kind", kind);
		database.insert("kklive_rooms", null, values);
	}

	public List getRooms(int kind) {
		List<KKLiveRoomItem> rooms = new ArrayList<KKLiveRoomItem>();
		// id DESC lists the last saved row first, so re-saving a room after deleting it moves that
		// room to the top.
		Cursor c = database.query("kklive_rooms", null, "kind=?", new String[] { String.valueOf(kind) }, null, null,
				"id DESC");
		try {
			while (c.moveToNext()) {
				KKLiveRoomItem room = new KKLiveRoomItem();
				room.setId(c.getInt(c.getColumnIndexOrThrow("id")));
				room.setRoomId(c.getString(c.getColumnIndexOrThrow("room_id")));
				room.setRoomName(c.getString(c.getColumnIndexOrThrow("room_name")));
				rooms.add(room);
			}
		} finally {
			c.close();
		}
		return rooms;
	}
}
