/*
 * Fetches item lists from three server endpoints and turns each JSON answer into ImageItem objects
 * through parse. search and loadData can also hand the list to ItemCache. search puts its cache
 * key into the holder's extra, so a screen can later load the same list with ItemCache.loadCached.
 * fetchPage pages through the picture search by offset, and merge joins two such lists without
 * repeating a path.
 */
package com.talsatec.mtll.util.data;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.talsatec.mtll.model.ImageItem;
import com.talsatec.mtll.model.ItemHolder;
import com.talsatec.mtll.util.HttpHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The search lists: a keyword's templates from the template server (first list), pages of 30
 * pictures from the picture search (further pages, by offset), and the two put together. The
 * servers answer with a JSON array of items (fields as in ImageItem: path, width, height, ...).
 */
public class PageLoader {

    public static final int PAGE_SIZE = 30;

    static final String TEMPLATE_SEARCH_URL = "http://f.picchat.example/search";
    static final String DATA_URL = "http://f.picchat.example/data";
    static final String PICTURE_SEARCH_URL = "http://image.search.example/search";

    private static final Gson gson = new Gson();

    /**
     * The templates found for keyword, of the input type and source type asked for. With keep, the
     * list is also kept in the cache; the holder's extra is its cache key.
     */
    public static ItemHolder search(Context context, String keyword, String type, String sourceType, boolean keep) {
        // Uri.Builder encodes each query value, so keywords with spaces or non-ASCII characters
        // reach the server intact.
        String url = Uri.parse(TEMPLATE_SEARCH_URL).buildUpon().appendQueryParameter("keyword", keyword)
                .appendQueryParameter("type", type).appendQueryParameter("source", sourceType).build().toString();
        ItemHolder holder = new ItemHolder();
        holder.setItems(parse(HttpHelper.request(url, "GET", null)));
        // The key repeats all three search values so that different searches do not share a cache
        // file; a null value appears as "null".
        String key = "search_" + keyword + "_" + type + "_" + sourceType;
        holder.setExtra(key);
        if (keep)
            new ItemCache(context).save(holder.getItems(), key);
        return holder;
    }

    /** The list the server keeps under dataKey; with keep it is also cached under that key. */
    public static List loadData(Context context, String dataKey, boolean keep) {
        String url = Uri.parse(DATA_URL).buildUpon().appendQueryParameter("key", dataKey).build().toString();
        List items = parse(HttpHelper.request(url, "GET", null));
        if (keep)
            new ItemCache(context).save(items, dataKey);
        return items;
    }

    /** The page of pictures for keyword starting at offset (PAGE_SIZE at most; empty past the end). */
    public static List fetchPage(String keyword, int offset) {
        String url = Uri.parse(PICTURE_SEARCH_URL).buildUpon().appendQueryParameter("word", keyword)
                .appendQueryParameter("pn", String.valueOf(offset))
                .appendQueryParameter("rn", String.valueOf(PAGE_SIZE)).build().toString();
        return parse(HttpHelper.request(url, "GET", null));
    }

    /**
     * first, then the items of second that first does not already show (same path). type is the
     * input type the lists were searched with.
     */
    public static List merge(String type, List first, List second) {
        // first is copied, so the caller's list is left as it was.
        List result = new ArrayList(first);
        Set<String> paths = new HashSet<String>();
        for (Object item : first) {
            if (item instanceof ImageItem)
                paths.add(((ImageItem) item).getPath());
        }
        for (Object item : second) {
            // HashSet.add returns false for a path already seen, so duplicates inside second are
            // dropped as well; items that are not ImageItem are always kept. For example, first
            // with paths a and b, and second with b, c and c, give a, b, c.
            if (!(item instanceof ImageItem) || paths.add(((ImageItem) item).getPath()))
                result.add(item);
        }
        return result;
    }

    /** The items of a JSON array; empty for no answer or an answer that is no array. */
    static List parse(String json) {
        List items = new ArrayList();
        // A null answer gives an empty list rather than a parse error.
        if (json == null)
            return items;
        try {
            JsonElement root = new JsonParser().parse(json);
            if (!root.isJsonArray())
                return items;
            JsonArray array = root.getAsJsonArray();
            for (JsonElement element : array)
                items.add(gson.fromJson(element, ImageItem.class));
        } catch (RuntimeException e) {
            // Clearing keeps a half-parsed answer from being shown as a full list.
            items.clear();
        }
        return items;
    }
}
