/*
 * Persists classify elements in table elements of classify.db; the nested Helper creates that
 * table together with the scenes table used by SceneStore. Rows are matched by title and type
 * through KEY. Nothing in the schema makes that pair unique, so callers look a row up with find,
 * insert only when it returns null, and update otherwise. Reads turn rows back into ClassifyItems
 * in _id order, and the limit field is stored in column max_new.
 */
package com.talsatec.mtll.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talsatec.mtll.data.model.ClassifyItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored classify elements (the items inside the scenes), keyed by title and type, with the
 * user's selection and the totals seen last time (to count what is new).
 */
public class ElementStore {

    /** The classify database: table elements (this store) and table scenes (SceneStore). */
    static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            // Every Helper uses the same file name and version, so ElementStore and SceneStore
            // each open their own helper on one database.
            super(context, "classify.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Both tables are made together, so whichever store opens the file first also creates
            // the other's table.
            db.execSQL("CREATE TABLE elements (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL,"
                    + " type TEXT NOT NULL, selected INTEGER NOT NULL DEFAULT 0, icon_url TEXT, download_url TEXT,"
                    + " total INTEGER NOT NULL DEFAULT 0, max_new INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE scenes (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL,"
                    + " origin TEXT NOT NULL, mode TEXT, icon_url TEXT, download_url TEXT,"
                    + " total INTEGER NOT NULL DEFAULT 0, max_new INTEGER NOT NULL DEFAULT 0,"
                    + " position INTEGER NOT NULL DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Raising the version drops both tables and recreates them empty, discarding every
            // stored element and scene.
            db.execSQL("DROP TABLE IF EXISTS elements");
            db.execSQL("DROP TABLE IF EXISTS scenes");
            onCreate(db);
        }
    }

    /**
     * Shared where clause; its two placeholders take title then type, in that order.
     */
    private static final String KEY = "title=? AND type=?";

    private final Helper helper;

    public ElementStore(Context context) {
        helper = new Helper(context);
    }

    private static ContentValues values(ClassifyItem item) {
        ContentValues values = new ContentValues();
        values.put("title", item.title);
        values.put("type", item.type);
        values.put("selected", item.checked ? 1 : 0);
        values.put("icon_url", item.iconUrl);
        values.put("download_url", item.downloadUrl);
        values.put("total", item.total);
        values.put("max_new", item.limit);
        return values;
    }

    public void insert(ClassifyItem item) {
        // Adds a row even when one with the same title and type exists, so a second insert leaves
        // two.
        helper.getWritableDatabase().insert("elements", null, values(item));
    }

    /** Stores the item's current values over the record with its title and type. */
    public void update(ClassifyItem item) {
        // Changes every row with this title and type; when none is stored it changes nothing and
        // adds no row.
        helper.getWritableDatabase().update("elements", values(item), KEY, new String[] { item.title, item.type });
    }

    /** Stores only the item's selection. */
    public void updateSelected(ClassifyItem item) {
        ContentValues values = new ContentValues();
        values.put("selected", item.checked ? 1 : 0);
        helper.getWritableDatabase().update("elements", values, KEY, new String[] { item.title, item.type });
    }

    /** The stored item with this title and type, or null. */
    public ClassifyItem find(String title, String type) {
        List<ClassifyItem> items = query(KEY, new String[] { title, type });
        // With duplicates, the first by _id, the earliest stored, is returned.
        return items.isEmpty() ? null : items.get(0);
    }

    /** All stored items, in the order they were stored. */
    public List<ClassifyItem> queryAll() {
        return query(null, null);
    }

    private List<ClassifyItem> query(String selection, String[] args) {
        List<ClassifyItem> items = new ArrayList<ClassifyItem>();
        // Ordering by _id keeps storage order for queryAll and makes find's choice deterministic.
        Cursor cursor = helper.getReadableDatabase().query("elements", null, selection, args, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                ClassifyItem item = new ClassifyItem();
                item.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                item.type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
                // Any nonzero selected value reads as checked.
                item.checked = cursor.getInt(cursor.getColumnIndexOrThrow("selected")) != 0;
                item.iconUrl = cursor.getString(cursor.getColumnIndexOrThrow("icon_url"));
                item.downloadUrl = cursor.getString(cursor.getColumnIndexOrThrow("download_url"));
                item.total = cursor.getInt(cursor.getColumnIndexOrThrow("total"));
                item.limit = cursor.getInt(cursor.getColumnIndexOrThrow("max_new"));
                items.add(item);
            }
        } finally {
            cursor.close();
        }
        return items;
    }
}
