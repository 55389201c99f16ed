/*
 * Persists classify scenes in table scenes of the classify.db that ElementStore.Helper creates,
 * opening its own helper on that file. Rows are matched by title and origin, which the schema does
 * not make unique. insert adds a row, while update, updatePosition and delete act on every row
 * with the pair. queryAll returns scenes sorted by the stored position, which callers maintain
 * through updatePosition.
 */
package com.talsatec.mtll.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talsatec.mtll.data.model.ClassifyCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored classify scenes (categories), keyed by title and origin, with their place in the
 * user's order and the totals seen last time.
 */
public class SceneStore {

    /**
     * Placeholders take title then origin; key builds the arguments in that order.
     */
    private static final String KEY = "title=? AND origin=?";

    private final ElementStore.Helper helper;

    public SceneStore(Context context) {
        helper = new ElementStore.Helper(context);
    }

    private static ContentValues values(ClassifyCategory category) {
        ContentValues values = new ContentValues();
        values.put("title", category.title);
        values.put("origin", category.origin);
        values.put("mode", category.mode);
        values.put("icon_url", category.iconUrl);
        values.put("download_url", category.downloadUrl);
        values.put("total", category.total);
        // The category's limit is kept in column max_new.
        values.put("max_new", category.limit);
        values.put("position", category.position);
        return values;
    }

    private static String[] key(ClassifyCategory category) {
        return new String[] { category.title, category.origin };
    }

    public void insert(ClassifyCategory category) {
        helper.getWritableDatabase().insert("scenes", null, values(category));
    }

    /** Stores the category's current values over the record with its title and origin. */
    public void update(ClassifyCategory category) {
        // Writes all columns, position included; a category that is not stored yet is not added.
        helper.getWritableDatabase().update("scenes", values(category), KEY, key(category));
    }

    /** Stores only the category's position. */
    public void updatePosition(ClassifyCategory category) {
        ContentValues values = new ContentValues();
        values.put("position", category.position);
        // Only position changes, so reordering does not overwrite the totals that update stored.
        helper.getWritableDatabase().update("scenes", values, KEY, key(category));
    }

    public void delete(ClassifyCategory category) {
        helper.getWritableDatabase().delete("scenes", KEY, key(category));
    }

    /** All stored categories, by position. */
    public List<ClassifyCategory> queryAll() {
        List<ClassifyCategory> categories = new ArrayList<ClassifyCategory>();
        // position sorts first and _id breaks ties. Example: rows A (_id 1, position 2), B (_id 2,
        // position 0) and C (_id 3, position 0) come back as B, C, A.
        Cursor cursor = helper.getReadableDatabase().query("scenes", null, null, null, null, null, "position, _id");
        try {
            while (cursor.moveToNext()) {
                ClassifyCategory category = new ClassifyCategory();
                category.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                category.origin = cursor.getString(cursor.getColumnIndexOrThrow("origin"));
                category.mode = cursor.getString(cursor.getColumnIndexOrThrow("mode"));
                category.iconUrl = cursor.getString(cursor.getColumnIndexOrThrow("icon_url"));
                category.downloadUrl = cursor.getString(cursor.getColumnIndexOrThrow("download_url"));
                category.total = cursor.getInt(cursor.getColumnIndexOrThrow("total"));
                // max_new fills limit; newCount is not stored and comes back as 0.
                category.limit = cursor.getInt(cursor.getColumnIndexOrThrow("max_new"));
                category.position = cursor.getInt(cursor.getColumnIndexOrThrow("position"));
                categories.add(category);
            }
        } finally {
            cursor.close();
        }
        return categories;
    }
}
