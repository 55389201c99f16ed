/*
 * Stores one row per favourite picture file in SQLite, keyed by the file path, which the schema
 * makes unique. add writes every ImageItem field and replaces any row already holding that path.
 * contains and remove look a path up exactly, and getImages rebuilds ImageItems newest first by
 * the auto-increment id. The database is opened writable in the constructor and kept in db.
 */
package com.talsatec.mtll.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talsatec.mtll.model.ImageItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The favourite pictures ("收藏"), table favorites: one row per file copied into the favourite
 * folder, keyed by its path, newest first.
 */
public class DataCache extends SQLiteOpenHelper {

	static final String DB_NAME = "mtll_favorites.db";

	public SQLiteDatabase db;

	public DataCache(Context context) {
		super(context, DB_NAME, null, 1);
		// Opening writable here creates the table on first use.
		db = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// The UNIQUE constraint on path is what add's replace rule acts on; every other column may
		// repeat across rows.
		database.execSQL("CREATE TABLE favorites (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT NOT NULL UNIQUE,"
				+ " original_path TEXT, text TEXT, title TEXT, template_id INTEGER, tp_name TEXT, words TEXT, tag TEXT,"
				+ " type INTEGER, format INTEGER, input_max INTEGER, max_length INTEGER, no INTEGER,"
				+ " width INTEGER, height INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	}

	/**
	 * True when at least one row stores exactly this path.
	 */
	public boolean contains(String path) {
		Cursor cursor = db.rawQuery("select count(*) from favorites where path=?", new String[] { path });
		try {
			return cursor.moveToFirst() && cursor.getInt(0) > 0;
		} finally {
			cursor.close();
		}
	}

	/** Stores the item; an item already stored under that path is replaced. */
	public void add(ImageItem item) {
		ContentValues values = new ContentValues();
		values.put("path", item.getPath());
		values.put("original_path", item.getOriginalPath());
		values.put("text", item.getText());
		values.put("title", item.getTitle());
		values.put("template_id", item.getTemplateId());
		values.put("tp_name", item.getTpName());
		values.put("words", item.getWords());
		values.put("tag", item.getTag());
		values.put("type", item.getType());
		values.put("format", item.getFormat());
		values.put("input_max", item.getInputMax());
		values.put("max_length", item.getMaxLength());
		values.put("no", item.getNo());
		values.put("width", item.getWidth());
		values.put("height", item.getHeight());
		// CONFLICT_REPLACE deletes the old row and inserts a new one, so a re-added picture gets a
		// new id and moves to the top of getImages. Example: a (id 1) and b (id 2) list as b, a;
		// adding a again gives it id 3, and the list reads a, b.
		db.insertWithOnConflict("favorites", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void remove(String path) {
		// Removing a path that is not stored deletes nothing and raises no error.
		db.delete("favorites", "path=?", new String[] { path });
	}

	public List<ImageItem> getImages() {
		List<ImageItem> items = new ArrayList<ImageItem>();
		// id DESC puts the most recently added or replaced row first.
		Cursor c = db.query("favorites", null, null, null, null, null, "id DESC");
		try {
			while (c.moveToNext()) {
				ImageItem item = new ImageItem();
				item.setId(c.getInt(c.getColumnIndexOrThrow("id")));
				item.setPath(c.getString(c.getColumnIndexOrThrow("path")));
				item.setOriginalPath(c.getString(c.getColumnIndexOrThrow("original_path")));
				item.setText(c.getString(c.getColumnIndexOrThrow("text")));
				item.setTitle(c.getString(c.getColumnIndexOrThrow("title")));
				item.setTemplateId(c.getInt(c.getColumnIndexOrThrow("template_id")));
				item.setTpName(c.getString(c.getColumnIndexOrThrow("tp_name")));
				item.setWords(c.getString(c.getColumnIndexOrThrow("words")));
				item.setTag(c.getString(c.getColumnIndexOrThrow("tag")));
				item.setType(c.getInt(c.getColumnIndexOrThrow("type")));
				item.setFormat(c.getInt(c.getColumnIndexOrThrow("format")));
				item.setInputMax(c.getInt(c.getColumnIndexOrThrow("input_max")));
				item.setMaxLength(c.getInt(c.getColumnIndexOrThrow("max_length")));
				item.setNo(c.getInt(c.getColumnIndexOrThrow("no")));
				item.setWidth(c.getInt(c.getColumnIndexOrThrow("width")));
				item.setHeight(c.getInt(c.getColumnIndexOrThrow("height")));
				items.add(item);
			}
		} finally {
			c.close();
		}
		return items;
	}
}
