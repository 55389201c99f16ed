/*
 * Keeps chat lines in one SQLite table ordered by id. insert appends a line and answers its id,
 * and updateStatus changes one line's status by that id. getCount and load page through the
 * conversation oldest first. The database is opened writable once, in the constructor, and held
 * privately.
 */
package com.talsatec.mtll.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talsatec.mtll.model.ChatMessage;

import java.util.ArrayList;
import java.util.List;

/** The stress chat's conversation, table messages, in the order the lines were written. */
public class MessageStore extends SQLiteOpenHelper {

	static final String DB_NAME = "mtll_stress.db";

	private final SQLiteDatabase db;

	public MessageStore(Context context) {
		super(context, DB_NAME, null, 1);
		db = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, content TEXT,"
				+ " time INTEGER, status INTEGER, user_type INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	}

	/** Stores the line and answers its row id. */
	public int insert(ChatMessage message) {
		ContentValues values = new ContentValues();
		values.put("type", message.getType());
		values.put("content", message.getContent());
		values.put("time", message.getTime());
		values.put("status", message.getStatus());
		values.put("user_type", message.getUserType());
		// The long row id is narrowed to int; a failed insert gives -1.
		return (int) db.insert("messages", null, values);
	}

	public void updateStatus(int id, int status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		// An id with no row changes nothing.
		db.update("messages", values, "id=?", new String[] { String.valueOf(id) });
	}

	public int getCount() {
		Cursor cursor = db.rawQuery("select count(*) from messages", null);
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Up to count lines starting at row offset, oldest first. A negative offset (fewer rows than a
	 * page before it) shortens the page so it still ends where it would have.
	 */
	public List load(int count, int offset) {
		// A negative offset is the part of the page that falls before row 0. Example: count 20
		// with offset -5 becomes count 15 with offset 0, which returns rows 0 to 14, the same last
		// row that rows -5 to 14 would have had.
		if (offset < 0) {
			count += offset;
			offset = 0;
		}
		List<ChatMessage> list = new ArrayList<ChatMessage>();
		// A page wholly before row 0, or a count of 0, returns an empty list without querying.
		if (count <= 0) {
			return list;
		}
		// order by id gives insertion order, and offset counts from that order.
		Cursor c = db.rawQuery("select * from messages order by id limit ? offset ?",
				new String[] { String.valueOf(count), String.valueOf(offset) });
		try {
			while (c.moveToNext()) {
				ChatMessage message = new ChatMessage();
				message.setId(c.getInt(c.getColumnIndexOrThrow("id")));
				message.setType(c.getInt(c.getColumnIndexOrThrow("type")));
				message.setContent(c.getString(c.getColumnIndexOrThrow("content")));
				message.setTime(c.getLong(c.getColumnIndexOrThrow("time")));
				message.setStatus(c.getInt(c.getColumnIndexOrThrow("status")));
				message.setUserType(c.getInt(c.getColumnIndexOrThrow("user_type")));
				list.add(message);
			}
		} finally {
			c.close();
		}
		return list;
	}
}
