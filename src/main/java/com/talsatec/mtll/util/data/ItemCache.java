/*
 * Saves lists of model objects as JSON files in a "lists" folder of the cache, and reads them
 * back. save writes the first item's class name and every item's Gson tree. read loads the class
 * by that name and parses each item into it. The file name is the MD5 of the key, so any key
 * string maps to a fixed-length name of hex digits.
 */
package com.talsatec.mtll.util.data;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talsatec.mtll.model.ItemHolder;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.utils.MD5Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists of items kept on storage under a key (a keyword, a user list), so a screen can show what
 * it had before the network answers. Each list is one JSON file with the items' class and fields.
 */
public class ItemCache {

    private static final Gson gson = new Gson();

    public ItemCache(Context context) {
    }

    /** Replaces what is kept under key with items. */
    public void save(List items, String key) {
        JsonObject root = new JsonObject();
        JsonArray array = new JsonArray();
        String type = null;
        for (Object item : items) {
            // Only the first item's class is stored, and read parses every entry into that class,
            // so a list of mixed types comes back as the first type.
            if (type == null)
                type = item.getClass().getName();
            array.add(gson.toJsonTree(item));
        }
        // An empty list leaves type null, which is written as a JSON null; read turns that into an
        // empty list.
        root.addProperty("class", type);
        root.add("items", array);
        FileUtils.writeBytes(root.toString().getBytes(), file(key));
    }

    /** The list kept under key (empty when there is none); type names the kind of list asked for. */
    public static ItemHolder loadCached(Context context, String key, String type) {
        ItemHolder holder = new ItemHolder();
        holder.setItems(read(key));
        return holder;
    }

    static List read(String key) {
        List items = new ArrayList();
        String text = FileUtils.readString(file(key));
        if (text.length() == 0)
            return items;
        try {
            JsonObject root = new JsonParser().parse(text).getAsJsonObject();
            if (!root.has("class") || root.get("class").isJsonNull())
                return items;
            Class<?> type = Class.forName(root.get("class").getAsString());
            for (JsonElement element : root.getAsJsonArray("items"))
                items.add(gson.fromJson(element, type));
        } catch (Exception e) {
            // Any failure, such as an unknown class name or broken JSON, clears what was parsed so
            // far, so the caller gets all the items or none.
            items.clear();
        }
        return items;
    }

    private static String file(String key) {
        // String.valueOf makes a null key hash as "null".
        return PathUtils.getCachePath() + "lists" + File.separator + MD5Util.encrypt32(String.valueOf(key)) + ".json";
    }
}
