/*
 * Stores incoming messages in SQLite, one row per message addressed to a user. saveMessage appends
 * a row, and queryMessages reads back all rows for one recipient as ChatSessionItems, newest
 * first. The database is opened writable once, in the constructor.
 */
package com.talsatec.mtll.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talsatec.mtll.main.model.ChatSessionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Incoming chat cards kept on the device, table friend_request: the new-friend messages screen
 * lists a user's rows and clears them.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	static final String DB_NAME = "mtll_chat.db";

	public SQLiteDatabase db;

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, 1);
		db = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE friend_request (id INTEGER PRIMARY KEY AUTOINCREMENT, from_user TEXT,"
				+ " to_user TEXT, content TEXT, time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	}

	public long saveMessage(String fromUser, String toUser, String content, long time) {
		ContentValues values = new ContentValues();
		values.put("from_user", fromUser);
		values.put("to_user", toUser);
		values.put("content", content);
		values.put("time", time);
		// Answers the new row id, or -1 when the insert fails, as SQLiteDatabase.insert does.
		return db.insert("friend_request", null, values);
	}

	/** The user's stored messages, newest first. */
	public List queryMessages(String toUser) {
		List<ChatSessionItem> list = new ArrayList<ChatSessionItem>();
		// time DESC orders by the caller-supplied time, and id DESC breaks ties, so of two
		// messages with the same time the one saved later comes first. A recipient with no rows
		// gives an empty list.
		Cursor c = db.query("friend_request", null, "to_user=?", new String[] { toUser }, null, null, "time DESC, id DESC");
		try {
			while (c.moveToNext()) {
				ChatSessionItem item = new ChatSessionItem();
				item.setId(c.getLong(c.getColumnIndexOrThrow("id")));
				item.setFromUser(c.getString(c.getColumnIndexOrThrow("from_user")));
				item.setToUser(c.getString(c.getColumnIndexOrThrow("to_user")));
				item.setContent(c.getString(c.getColumnIndexOrThrow("content")));
				item.setTime(c.getLong(c.getColumnIndexOrThrow("time")));
				list.add(item);
			}
		} finally {
			c.close();
		}
		return list;
	}
}
