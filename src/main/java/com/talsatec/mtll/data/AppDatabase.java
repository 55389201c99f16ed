/*
 * Keeps the user's channels in one SQLite table whose row order, by _id, is the strip order. The
 * constructor opens the database, which seeds it through onCreate on first run, and caches the
 * selected rows. That cache changes only on refresh, so callers refresh after insertClasses or
 * clearTable. insertClasses moves channels to the end by deleting and re-inserting them.
 */
package com.talsatec.mtll.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talsatec.mtll.model.ChannelInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's picture channels ("我的词条"), table classes. Selected rows make the channel strip in
 * their stored order; unselected rows are the ones offered for adding. The strip is kept in memory
 * and rebuilt by refresh().
 */
public class AppDatabase extends SQLiteOpenHelper {

	static final String DB_NAME = "mtll_classes.db";

	public SQLiteDatabase db;
	/**
	 * Selected rows as of the last refresh; getChannelList returns this list itself, not a copy.
	 */
	private List<ChannelInfo> channels;

	public AppDatabase(Context context) {
		super(context, DB_NAME, null, 1);
		// Opening writable runs onCreate when the file is new, so the seed rows exist before
		// refresh reads them.
		db = getWritableDatabase();
		refresh();
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE classes (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL,"
				+ " type INTEGER, source TEXT, data_key TEXT, selected INTEGER, fixed INTEGER, highlighted INTEGER)");
		// The recommendation channel is always first and cannot be removed.
		ChannelInfo recommend = new ChannelInfo();
		recommend.setName("推荐");
		recommend.setSelected(true);
		recommend.setFixed(true);
		recommend.setHighlighted(true);
		database.insert("classes", null, toValues(recommend));
		// Then the live rooms (type -1) on the strip, and picture channels offered for adding.
		ChannelInfo live = new ChannelInfo();
		live.setName("直播");
		live.setType(-1);
		live.setSelected(true);
		database.insert("classes", null, toValues(live));
		for (String name : new String[] { "早安", "晚安", "萌宠", "风景" }) {
			ChannelInfo channel = new ChannelInfo();
			channel.setName(name);
			database.insert("classes", null, toValues(channel));
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	}

	private static ContentValues toValues(ChannelInfo channel) {
		ContentValues values = new ContentValues();
		values.put("name", channel.getName());
		values.put("type", channel.getType());
		values.put("source", channel.getSourceType());
		values.put("data_key", channel.getDataKey());
		values.put("selected", channel.isSelected() ? 1 : 0);
		values.put("fixed", channel.isFixed() ? 1 : 0);
		values.put("highlighted", channel.isHighlighted() ? 1 : 0);
		return values;
	}

	private List<ChannelInfo> query(String selection, String[] args) {
		List<ChannelInfo> list = new ArrayList<ChannelInfo>();
		// Ordering by _id makes the list order the insertion order; AUTOINCREMENT never reuses an
		// id, so a re-inserted row sorts last.
		Cursor cursor = db.query("classes", null, selection, args, null, null, "_id");
		try {
			while (cursor.moveToNext()) {
				ChannelInfo channel = new ChannelInfo();
				channel.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
				channel.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
				channel.setSource(cursor.getString(cursor.getColumnIndexOrThrow("source")));
				channel.setDataKey(cursor.getString(cursor.getColumnIndexOrThrow("data_key")));
				channel.setSelected(cursor.getInt(cursor.getColumnIndexOrThrow("selected")) == 1);
				channel.setFixed(cursor.getInt(cursor.getColumnIndexOrThrow("fixed")) == 1);
				channel.setHighlighted(cursor.getInt(cursor.getColumnIndexOrThrow("highlighted")) == 1);
				list.add(channel);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/** Reloads the channel strip from the table. */
	public void refresh() {
		// Each call swaps in a new list, so a list taken earlier from getChannelList keeps the old
		// rows.
		channels = getSelectedClasses();
	}

	public List<ChannelInfo> getChannelList() {
		return channels;
	}

	public List<ChannelInfo> getSelectedClasses() {
		return query("selected=1", null);
	}

	public List<ChannelInfo> getUnselectedClasses() {
		return query("selected=0", null);
	}

	/** Whether the text is already one of the user's channels. */
	public boolean isFavorite(String name) {
		// Only selected rows count, so a name that is offered for adding but is not on the strip
		// gives false.
		Cursor cursor = db.rawQuery("select count(*) from classes where name=? and selected=1", new String[] { name });
		try {
			return cursor.moveToFirst() && cursor.getInt(0) > 0;
		} finally {
			cursor.close();
		}
	}

	/** Appends the channels in list order to the strip, each in place of a row of its name. */
	public void insertClasses(List classes) {
		// If any item fails, for instance one that is not a ChannelInfo, endTransaction rolls back
		// every delete and insert made so far.
		db.beginTransaction();
		try {
			for (Object item : classes) {
				ContentValues values = toValues((ChannelInfo) item);
				values.put("selected", 1);
				// Removing all rows of the name leaves no duplicate and gives the new row a higher
				// _id. Example: with 推荐 at _id 1, 直播 at _id 2 and highest _id 6, inserting [直播,
				// 推荐] gives them _ids 7 and 8, so the strip reads 直播, 推荐.
				db.delete("classes", "name=?", new String[] { values.getAsString("name") });
				db.insert("classes", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Takes every channel off the strip; they stay, offered for adding (ClassesActivity then inserts the strip). */
	public void clearTable(String table) {
		ContentValues values = new ContentValues();
		values.put("selected", 0);
		// There is no where clause, so every row of the named table is unselected; the rows stay,
		// and the cached list holds until refresh.
		db.update(table, values, null, null);
	}
}
